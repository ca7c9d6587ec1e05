/*
 * Registers the allied base's structure type and structure piece type through two deferred
 * registers under the overgrown_vegetation namespace, and holds resource keys for the data-defined
 * structure and structure set. The register method attaches both registers to the mod event bus.
 * AlliedBasePiece's constructors read ALLIED_BASE_PIECE through get(), and
 * AlliedBaseStructure.type() reads ALLIED_BASE.
 */
package com.veltera.overgrownvegetation.base.gen;

import com.veltera.overgrownvegetation.OvergrownVegetation;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;
import net.minecraftforge.eventbus.api.IEventBus;
import com.veltera.overgrownvegetation.port.registries.DeferredHolder;
import com.veltera.overgrownvegetation.port.registries.DeferredRegister;

/**
 * Registrations for the allied base's world-gen types:
 *
 * <ul>
 *     <li>STRUCTURE TYPE {@code overgrown_vegetation:allied_base};</li>
 *     <li>STRUCTURE PIECE TYPE {@code overgrown_vegetation:allied_base};</li>
 *     <li>keys of the data-side structure and structure set.</li>
 * </ul>
 */
public final class BaseStructures {
    public static final DeferredRegister<StructureType<?>> TYPES =
            DeferredRegister.create(Registries.STRUCTURE_TYPE, "overgrown_vegetation");
    public static final DeferredRegister<StructurePieceType> PIECES =
            DeferredRegister.create(Registries.STRUCTURE_PIECE, "overgrown_vegetation");

    /**
     * The supplier returns a lambda that serves as the StructureType, whose single method hands
     * out the structure's MapCodec adapted to a full Codec.
     */
    public static final DeferredHolder<StructureType<?>, StructureType<AlliedBaseStructure>> ALLIED_BASE =
            TYPES.register("allied_base", () -> () -> AlliedBaseStructure.CODEC.codec());

    /**
     * The cast to ContextlessType picks AlliedBasePiece's CompoundTag constructor, so saved pieces
     * are rebuilt from NBT alone, without the serialization context.
     */
    public static final DeferredHolder<StructurePieceType, StructurePieceType> ALLIED_BASE_PIECE =
            PIECES.register("allied_base", () -> ((StructurePieceType.ContextlessType) AlliedBasePiece::new));

    /** The data-side structure. */
    public static final ResourceKey<Structure> ALLIED_BASE_STRUCTURE =
            ResourceKey.create(Registries.STRUCTURE, OvergrownVegetation.id("allied_base"));

    /** The data-side structure set; its random-spread placement drives the
     *  cadence check in {@link AlliedBaseStructure}. */
    public static final ResourceKey<StructureSet> ALLIED_BASE_SET =
            ResourceKey.create(Registries.STRUCTURE_SET, OvergrownVegetation.id("allied_bases"));

    public static void register(IEventBus modEventBus) {
        TYPES.register(modEventBus);
        PIECES.register(modEventBus);
    }

    /**
     * Holds only static members, so it is never instantiated.
     */
    private BaseStructures() {
    }
}
