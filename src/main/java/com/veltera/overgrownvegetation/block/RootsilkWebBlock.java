/*
 * Corruption webs are placed through placeAt, which checks chunk loading, the corruption switch,
 * spore-device inhibition and the cell contents. Once added on a non-client level, a web schedules
 * a tick 1200 to 2400 ticks ahead. Each such tick either reschedules, when onCorruption finds a
 * corrupted neighbor, or removes the web with particles and a sound. Entities inside get fixed
 * motion factors, and shears multiply the mining speed.
 */
package com.veltera.overgrownvegetation.block;

import com.veltera.overgrownvegetation.corruption.CorruptionSwitch;
import com.veltera.overgrownvegetation.corruption.OvergrownLayerData;
import com.veltera.overgrownvegetation.perf.ChunkEdgeGuard;
import com.veltera.overgrownvegetation.registry.ModG1;
import com.veltera.overgrownvegetation.spore.SporeDeviceData;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ToolActions;

/** Corruption cobweb: slows entities like a vanilla cobweb and withers away unless it touches corruption. */
public class RootsilkWebBlock extends Block {
    /**
     * The horizontal and vertical factors are handed to every entity inside the web; vertical
     * motion is cut far harder than horizontal.
     */
    static final double STUCK_H = 0.25;
    static final double STUCK_V = 0.05;
    /**
     * The delay is WITHER_MIN plus a draw from 0 to WITHER_MAX - WITHER_MIN inclusive, so it
     * ranges from 1200 to 2400 ticks with both ends possible.
     */
    public static final int WITHER_MIN = 1200; // 60 s
    public static final int WITHER_MAX = 2400; // 2 min
    /** Mining speed multiplier when using shears. */
    static final float SHEARS_SPEED = 15f;

    public RootsilkWebBlock(BlockBehaviour.Properties props) {
        super(props);
    }

    /** Places a web at pos if the cell is open and corruption is allowed there. */
    public static boolean placeAt(ServerLevel level, BlockPos pos) {
        // Every failed gate returns false without touching the level, and the loaded-chunk guard
        // runs before the state is read.
        if (!ChunkEdgeGuard.isLoaded(level, pos) || level.m_151570_(pos)
                || CorruptionSwitch.isOff()
                || SporeDeviceData.inhibits(level, pos, SporeDeviceData.Inhibit.CORRUPTION))
            return false;
        // The state is read only after all the world-level gates have passed.
        var at = level.m_8055_(pos);
        // only air or replaceable cells that hold no fluid
        if (!at.m_60795_() && !at.m_247087_() || !at.m_60819_().m_76178_())
            return false;
        // never replace another web
        if (at.m_60713_(ModG1.ROOTSILK_WEB.get()))
            return false;
        // The default web state is written with flags 3 and a sound plays, and the true return
        // tells the caller that a web went in.
        level.m_7731_(pos, ModG1.ROOTSILK_WEB.get().m_49966_(), 3);
        level.m_5594_(null, pos, SoundEvents.f_144176_, SoundSource.BLOCKS, 0.9f, 0.8f);
        return true;
    }

    @Override
    public void m_7892_(BlockState state, Level level, BlockPos pos, Entity entity) {
        // The same fixed vector applies on each call, whatever the entity's speed.
        entity.m_7601_(state, new Vec3(STUCK_H, STUCK_V, STUCK_H));
    }

    @Override
    public void m_6807_(BlockState state, Level level, BlockPos pos, BlockState old, boolean moving) {
        super.m_6807_(state, level, pos, old, moving);
        // Only the non-client side schedules. The first delay uses the level's own random, since
        // this hook receives no RandomSource.
        if (!level.m_5776_())
            level.m_186460_(pos, this,
                    WITHER_MIN + level.f_46441_.m_188503_(WITHER_MAX - WITHER_MIN + 1));
    }

    @Override
    public void m_213897_(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // while touching corruption the web holds: reschedule instead of withering
        if (onCorruption(level, pos)) {
            // It reuses the placement range, so a web resting on corruption keeps rechecking every
            // 1200 to 2400 ticks for as long as it stays there.
            level.m_186460_(pos, this,
                    WITHER_MIN + random.m_188503_(WITHER_MAX - WITHER_MIN + 1));
            return;
        }
        // otherwise it withers away into nothing
        level.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, state),
                pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5,
                8, 0.25, 0.25, 0.25, 0.02);
        level.m_5594_(null, pos, SoundEvents.f_144152_, SoundSource.BLOCKS, 0.6f, 0.7f);
        level.m_7471_(pos, false);
    }

    /** At least one of the six loaded neighbors is a corrupted cell
     *  ({@code OvergrownLayerData.isCorruptedCell}). */
    public static boolean onCorruption(ServerLevel level, BlockPos pos) {
        // All six neighbors are checked, and the first corrupted one returns at once. An unloaded
        // neighbor is skipped, so on a chunk edge that side counts as not corrupted.
        for (var dir : Direction.values()) {
            var around = pos.m_121945_(dir);
            if (ChunkEdgeGuard.isLoaded(level, around)
                    && OvergrownLayerData.isCorruptedCell(level, around, level.m_8055_(around)))
                return true;
        }
        return false;
    }

    /** Shears cut through the web much faster. */
    @Override
    public float m_5880_(BlockState state, Player player, BlockGetter getter, BlockPos pos) {
        float speed = super.m_5880_(state, player, getter, pos);
        // For example, a base speed of 0.05 becomes 0.75 when the stack from m_21205_ reports it
        // can perform the shears dig action; otherwise the speed is unchanged.
        return player.m_21205_().canPerformAction(ToolActions.SHEARS_DIG) ? speed * SHEARS_SPEED : speed;
    }

    @Override
    public boolean isFlammable(BlockState state, BlockGetter level, BlockPos pos, Direction face) {
        return true;
    }

    /**
     * The fire values are constants for every state, position and face: flammability 60 and spread
     * speed 30.
     */
    @Override
    public int getFlammability(BlockState state, BlockGetter level, BlockPos pos, Direction face) {
        return 60;
    }

    @Override
    public int getFireSpreadSpeed(BlockState state, BlockGetter level, BlockPos pos, Direction face) {
        return 30;
    }
}
