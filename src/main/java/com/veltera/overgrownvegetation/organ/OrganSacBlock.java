/*
 * Sac tissue that bursts once into a spore cloud. The overrides for an entity on the block, a
 * player and a projectile hit all call burst, which marks the block WITHERED so that later calls
 * do nothing until OrganRoles.regrowSacs clears the flag. A burst plays a sound and particles,
 * doses each non-plant-side living entity nearby with BURST_DOSE exposure, and leaves a small
 * deposit in the spore field.
 */
package com.veltera.overgrownvegetation.organ;

import com.veltera.overgrownvegetation.registry.ModParticles;
import com.veltera.overgrownvegetation.spore.PlantSideRules;
import com.veltera.overgrownvegetation.spore.SporeExposureTracker;
import com.veltera.overgrownvegetation.spore.field.SporeFieldServer;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;

/**
 * Sac that bursts into a spore cloud when stepped on, attacked or hit.
 */
public class OrganSacBlock extends OrganTissueBlock {
    /** Exposure dose dealt by a burst. */
    public static final double BURST_DOSE = 6.0;
    /** Radius of a burst. */
    public static final double BURST_RADIUS = 3.0;

    public OrganSacBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public void m_141947_(Level level, BlockPos pos, BlockState state,
            Entity entity) {
        // Plant-side and sneaking entities pass; anything else bursts the sac.
        if (entity instanceof LivingEntity living && !living.m_20161_()
                && !PlantSideRules.isPlantSide(living)) {
            burst(level, pos, state);
        }
        // super is called whether or not the sac burst, keeping the parent's handling of this
        // event.
        super.m_141947_(level, pos, state, entity);
    }

    @Override
    public void m_6256_(BlockState state, Level level, BlockPos pos,
            Player player) {
        burst(level, pos, state);
        super.m_6256_(state, level, pos, player);
    }

    @Override
    public void m_5581_(Level level, BlockState state, BlockHitResult hit,
            Projectile projectile) {
        // The position comes from the hit result, since this callback receives no position
        // parameter.
        burst(level, hit.m_82425_(), state);
    }

    public static boolean burst(Level level, BlockPos pos, BlockState state) {
        // Only the server bursts, and a sac already WITHERED returns false, so one sac gives one
        // burst until it is regrown.
        if (!(level instanceof ServerLevel serverLevel)
                || state.m_61143_(WITHERED)) {
            return false;
        }
        // The block is flagged withered before any effects run, with update flags 3.
        serverLevel.m_7731_(pos, state.m_61124_(WITHERED, true), 3);
        serverLevel.m_5594_(null, pos, SoundEvents.f_12389_,
                SoundSource.BLOCKS, 1.0F, 0.6F);
        // Spawns 18 particles centered on the top of the block with a small spread.
        serverLevel.m_8767_(ModParticles.SPORE_BURST_CLOUD.get(),
                pos.m_123341_() + 0.5, pos.m_123342_() + 1.0,
                pos.m_123343_() + 0.5, 18, 0.8, 0.6, 0.8, 0.02);
        // Targets are living entities in the block's box widened by BURST_RADIUS; plant-side ones
        // are skipped, just as they are on contact.
        List<LivingEntity> nearby = serverLevel.m_45976_(LivingEntity.class,
                new AABB(pos).m_82400_(BURST_RADIUS));
        for (LivingEntity target : nearby) {
            if (PlantSideRules.isPlantSide(target)) {
                continue;
            }
            SporeExposureTracker.addExposure(target, BURST_DOSE, true);
        }
        // A fixed 0.05 is deposited into the spore field at the block, in addition to the direct
        // dose.
        SporeFieldServer.depositPoint(serverLevel, pos, 0.05);
        return true;
    }
}
