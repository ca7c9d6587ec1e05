package com.veltera.overgrownvegetation.registry;

import com.veltera.overgrownvegetation.block.BlightFernRootedBlockEntity;
import com.veltera.overgrownvegetation.block.CorruptedLianaBlockEntity;
import com.veltera.overgrownvegetation.block.OvergrownBarrelBlockEntity;
import com.veltera.overgrownvegetation.block.OvergrownChestBlockEntity;
import com.veltera.overgrownvegetation.block.OvergrownHuskBlockEntity;
import com.veltera.overgrownvegetation.port.registries.DeferredHolder;
import com.veltera.overgrownvegetation.port.registries.DeferredRegister;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraftforge.eventbus.api.IEventBus;

/**
 * Block entity types.
 */
public final class ModBlockEntities {
    /**
     * Every block entity type here is registered under the overgrown_vegetation namespace.
     */
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITY_TYPES =
            DeferredRegister.create(Registries.f_256922_, "overgrown_vegetation");

    /**
     * The block is read inside the supplier, so it is fetched only when this type is built, after
     * the block holder has been filled. The id overgrown_liana is paired with the
     * CorruptedLianaBlockEntity class.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<CorruptedLianaBlockEntity>> OVERGROWN_LIANA =
            BLOCK_ENTITY_TYPES.register(
                    "overgrown_liana",
                    () -> BlockEntityType.Builder.m_155273_(CorruptedLianaBlockEntity::new, ModBlocks.OVERGROWN_LIANA.get())
                            .m_58966_(null));

    /**
     * Same pattern as above: one type bound to exactly one block.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<BlightFernRootedBlockEntity>> BLIGHT_FERN_ROOTED =
            BLOCK_ENTITY_TYPES.register(
                    "blight_fern_rooted",
                    () -> BlockEntityType.Builder.m_155273_(BlightFernRootedBlockEntity::new, ModBlocks.BLIGHT_FERN_ROOTED.get())
                            .m_58966_(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<OvergrownHuskBlockEntity>> OVERGROWN_HUSK =
            BLOCK_ENTITY_TYPES.register(
                    "overgrown_husk",
                    () -> BlockEntityType.Builder.m_155273_(OvergrownHuskBlockEntity::new, ModBlocks.OVERGROWN_HUSK.get())
                            .m_58966_(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<OvergrownChestBlockEntity>> OVERGROWN_CHEST =
            BLOCK_ENTITY_TYPES.register(
                    "overgrown_chest",
                    () -> BlockEntityType.Builder.m_155273_(OvergrownChestBlockEntity::new, ModBlocks.OVERGROWN_CHEST.get())
                            .m_58966_(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<OvergrownBarrelBlockEntity>> OVERGROWN_BARREL =
            BLOCK_ENTITY_TYPES.register(
                    "overgrown_barrel",
                    () -> BlockEntityType.Builder.m_155273_(OvergrownBarrelBlockEntity::new, ModBlocks.OVERGROWN_BARREL.get())
                            .m_58966_(null));

    /**
     * Must be attached to the mod event bus during setup, or none of these holders are ever
     * filled.
     */
    public static void register(IEventBus modEvents) {
        BLOCK_ENTITY_TYPES.register(modEvents);
    }

    /**
     * Static registrations only; never instantiated.
     */
    private ModBlockEntities() {
    }
}
