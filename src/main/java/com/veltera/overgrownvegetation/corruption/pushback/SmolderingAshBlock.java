/*
 * A falling ash block that stores the ORIGIN value used by WitheredSoilBlock and keeps a revive
 * timer in ReviveTimers for its position. The timer is booked when the ash appears where a
 * different block stood. It is dropped when the ash is replaced by a different block. Once
 * ReviveTimers.due reports the position ready, the server-level hook replaces the ash with the
 * state from WitheredSoilBlock.reviveTo. The other random hook only emits particles, and only when
 * the block above is air.
 */
package com.veltera.overgrownvegetation.corruption.pushback;

import com.veltera.overgrownvegetation.registry.ModPushBack;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.FallingBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;

/**
 * 再生中の灰床。進行原点を {@link WitheredSoilBlock#ORIGIN} に引き継ぎ、
 * 再生の時刻が来ると {@link WitheredSoilBlock#reviveTo} の状態へ戻る。
 * 直上が空いていれば煙と灰の粒子を出して燻る。
 */
public class SmolderingAshBlock extends FallingBlock {

    /** 落下時の塵粒子の色(暗い灰色)。 */
    private static final int DUST_COLOR = -13355729;

    public SmolderingAshBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // The default state starts with ORIGIN 0, so the block has a defined value before from()
        // copies a real one.
        m_49959_(this.f_49792_.m_61090_().m_61124_(WitheredSoilBlock.ORIGIN, 0));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        // ORIGIN has to be declared here, or the constructor and from() would have no such
        // property to set on this block's states.
        builder.m_61104_(WitheredSoilBlock.ORIGIN);
    }

    /** 進行原点だけ引き継ぐ。 */
    public static BlockState from(BlockState from) {
        BlockState ash = ModPushBack.SMOLDERING_ASH.get().m_49966_();
        // The input goes through WitheredSoilBlock.from first, and ORIGIN is read from that
        // result. Every other property stays at the ash default.
        return ash.m_61124_(WitheredSoilBlock.ORIGIN, WitheredSoilBlock.from(from).m_61143_(WitheredSoilBlock.ORIGIN));
    }

    @Override
    public int m_6248_(BlockState state, BlockGetter level, BlockPos pos) {
        return DUST_COLOR;
    }

    // ---------- 再生の予約と燻り ----------

    @Override
    public void m_6807_(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        super.m_6807_(state, level, pos, oldState, movedByPiston);
        // The oldState check skips ash-to-ash changes, such as a new ORIGIN value, so a running
        // timer is not booked again. Booking happens only on a server level.
        if (!oldState.m_60713_(this) && level instanceof ServerLevel sl) {
            ReviveTimers.schedule(sl, pos);
        }
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // This mirrors the booking rule: the timer is forgotten only when the new state is a
        // different block, and that happens before the super call.
        if (!newState.m_60713_(this) && level instanceof ServerLevel sl) ReviveTimers.forget(sl, pos);
        super.m_6810_(state, level, pos, newState, movedByPiston);
    }

    @Override
    public void m_213898_(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // The timer is only checked when this method runs, so the revive happens at the first call
        // after the timer is due, not at the due moment itself. Flag 3 notifies neighbours and
        // clients.
        if (ReviveTimers.due(level, pos)) {
            level.m_7731_(pos, WitheredSoilBlock.reviveTo(level, pos, state), 3);
        }
    }

    /** 直上が空いているとき、ときどき煙と灰の粒子を出す。 */
    @Override
    public void m_214162_(BlockState state, Level level, BlockPos pos, RandomSource random) {
        super.m_214162_(state, level, pos, random);
        // 直上が空いているときだけ燻る。雪や灌木に埋まった見た目には出さない。
        if (!level.m_8055_(pos.m_7494_()).m_60795_()) return;
        // A random point over the top face, 1.02 above the block's base, so the particles start
        // just above its surface.
        double x = pos.m_123341_() + random.m_188500_();
        double z = pos.m_123343_() + random.m_188500_();
        double y = pos.m_123342_() + 1.02;
        // The two draws are independent, with bounds 14 and 90, so both kinds of particle can
        // appear in the same call.
        if (random.m_188503_(14) == 0) {
            level.m_7106_(ParticleTypes.f_123762_, x, y, z, 0, 0.015, 0);
        }
        if (random.m_188503_(90) == 0) {
            level.m_7106_(ParticleTypes.f_175834_, x, y, z, 0, 0.01, 0);
        }
    }
}
