/*
 * Bush that slows living entities inside it: horizontal motion is scaled by the configured bush
 * multiplier and vertical motion by a fixed 0.75. Entities that are not living are ignored.
 * Plant-side entities are also ignored, unless they are players. The configuration is read on
 * every call, so a change to the multiplier applies at once.
 */
package com.veltera.overgrownvegetation.block;

import com.veltera.overgrownvegetation.config.OvergrownVegetationConfig;
import com.veltera.overgrownvegetation.spore.PlantSideRules;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Bush that slows living entities moving through it by the configured
 * multiplier; plant-side entities other than players are exempt.
 */
public class OvergrownBushBlock extends Block {

    /** Vertical factor of the slowdown. */
    private static final double VERTICAL_MULTIPLIER = 0.75D;

    public OvergrownBushBlock(BlockBehaviour.Properties props) {
        super(props);
    }

    @Override
    public VoxelShape m_7947_(BlockState state, BlockGetter level, BlockPos pos) {
        return Shapes.m_83144_();
    }

    @Override
    public void m_7892_(BlockState state, Level level, BlockPos pos, Entity entity) {
        // Items, projectiles and other non-living entities pass through at normal speed.
        if (!(entity instanceof LivingEntity living)) return;
        // Players are slowed even when PlantSideRules counts them as plant-side.
        if (!(living instanceof Player) && PlantSideRules.isPlantSide(living)) return;
        double s = OvergrownVegetationConfig.COMMON.bushSlowMultiplier.get();
        // A multiplier of 1.0 or more is treated as no slowdown, so nothing is applied.
        if (s >= 1.0D) return;
        // A configured 0.4 gives (0.4, 0.75, 0.4).
        entity.m_7601_(state, new Vec3(s, VERTICAL_MULTIPLIER, s));
    }
}
