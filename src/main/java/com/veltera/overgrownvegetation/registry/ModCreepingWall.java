package com.veltera.overgrownvegetation.registry;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.block.WallRemainsBlock;
import com.veltera.overgrownvegetation.block.WallRemainsBlockEntity;
import com.veltera.overgrownvegetation.port.registries.DeferredBlock;
import com.veltera.overgrownvegetation.port.registries.DeferredHolder;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;

/**
 * The wall-remains block, its block entity and the creeping-wall damage type.
 */
public final class ModCreepingWall {
    /**
     * Holds only static registrations, so it is never instantiated.
     */
    private ModCreepingWall() {}

    /** Reserved entry point; calling it loads the class so its registrations run. */
    public static void init() {}

    /**
     * WallRemains: a non-occluding block that pistons cannot push.
     */
    public static final DeferredBlock<WallRemainsBlock> WALL_REMAINS =
        ModBlocks.BLOCKS.registerBlock(
            "wall_remains",
            WallRemainsBlock::new,
            BlockBehaviour.Properties.m_284310_()
                .m_284180_(MapColor.f_283784_)
                .m_60913_(1.5F, 6.0F)
                .m_60918_(SoundType.f_154669_)
                .m_60955_()
                .m_278166_(PushReaction.BLOCK));

    /** WallRemains' block-entity type. */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<WallRemainsBlockEntity>> WALL_REMAINS_BE =
        ModBlockEntities.BLOCK_ENTITY_TYPES.register(
            "wall_remains",
            () -> BlockEntityType.Builder.m_155273_(WallRemainsBlockEntity::new,
                    ModCreepingWall.WALL_REMAINS.get())
                .m_58966_(null));

    /** Damage type dealt by the creeping wall. */
    public static final ResourceKey<DamageType> CREEPING_WALL =
        ResourceKey.m_135785_(Registries.f_268580_, OvergrownVegetation.id("creeping_wall"));

    /** The creeping-wall {@link DamageSource}, built from the level's damage-type registry. */
    public static DamageSource creepingWall(ServerLevel level) {
        // The key is looked up in this level's registries on every call, with nothing cached. A
        // creeping_wall damage-type entry has to be present there. No direct or causing entity is
        // attached, so the damage credits no attacker.
        return new DamageSource(level.m_9598_().m_175515_(Registries.f_268580_).m_246971_(CREEPING_WALL));
    }
}
