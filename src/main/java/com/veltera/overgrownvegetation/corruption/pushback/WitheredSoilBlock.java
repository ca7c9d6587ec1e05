/*
 * Replaces overgrown soil with a withered block that records in ORIGIN which of the three
 * overgrown blocks it replaced, then turns itself back into something else after a configured
 * delay. withers tests whether a state can be replaced, and from builds the withered state.
 * m_6807_ arms a one-shot timer, and m_213897_ calls reviveTo when that timer fires. reviveTo
 * reads the chunk or biome state at that moment, so the result can differ from what was originally
 * replaced.
 */
package com.veltera.overgrownvegetation.corruption.pushback;

import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.phase.PhaseData;
import com.veltera.overgrownvegetation.registry.ModBiomes;
import com.veltera.overgrownvegetation.registry.ModBlocks;
import com.veltera.overgrownvegetation.registry.ModPushBack;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

public class WitheredSoilBlock extends Block {

    /** 0=元OvergrownGrassBlock 1=元OvergrownDirt 2=元OvergrownBlock。復帰時のブロックを決める */
    public static final IntegerProperty ORIGIN = IntegerProperty.m_61631_("origin", 0, 2);

    public WitheredSoilBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Default ORIGIN is 0, so a state not built through from revives as if it had replaced the
        // grass variant.
        m_49959_(m_49965_().m_61090_().m_61124_(ORIGIN, 0));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<net.minecraft.world.level.block.Block, BlockState> builder) {
        builder.m_61104_(ORIGIN);
    }

    // ===========================================
    // 変換
    // ===========================================

    /** 侵食ブロック（草・土・本体）なら枯らして置き換えられる */
    public static boolean withers(BlockState state) {
        return state.m_60713_(ModBlocks.OVERGROWN_GRASS_BLOCK.get())
                || state.m_60713_(ModBlocks.OVERGROWN_DIRT.get())
                || state.m_60713_(ModBlocks.OVERGROWN_BLOCK.get());
    }

    /**
     * Does not check withers itself: anything other than the grass or dirt variant, including
     * unrelated blocks, gets ORIGIN 2.
     */
    public static BlockState from(BlockState original) {
        int origin = original.m_60713_(ModBlocks.OVERGROWN_GRASS_BLOCK.get()) ? 0
                : original.m_60713_(ModBlocks.OVERGROWN_DIRT.get()) ? 1 : 2;
        return ModPushBack.WITHERED_SOIL.get().m_49966_().m_61124_(ORIGIN, origin);
    }

    // ===========================================
    // 復帰タイマー
    // ===========================================

    @Override
    public void m_6807_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved) {
        super.m_6807_(state, level, pos, newState, moved);
        // The timer is armed only on a ServerLevel and only when the state passed as newState is
        // not this block.
        if (!newState.m_60713_(this) && level instanceof ServerLevel) {
            // reviveDays is converted at 24000 ticks per day, floored to at least 1 and capped at
            // Integer.MAX_VALUE. For example, 0.5 days gives 12000 ticks, 0 or a negative value
            // gives 1, and 1e6 days (2.4e10 ticks) is capped.
            int delay = (int) Math.min(Integer.MAX_VALUE,
                    Math.max(1L, (long) (DesignData.pushBack().spray.reviveDays * 24000D)));
            level.m_186460_(pos, this, delay);
        }
    }

    /**
     * 復帰先は「設置時点」ではなく「復帰時点」の侵食状態で決める。
     */
    @Override
    public void m_213897_(BlockState state, ServerLevel level, BlockPos pos, RandomSource rand) {
        level.m_7731_(pos, reviveTo(level, pos, state), 3);
    }

    /** 復帰先を決める。 */
    public static BlockState reviveTo(ServerLevel level, BlockPos pos, BlockState state) {
        int origin = state.m_61143_(ORIGIN);
        // In the level equal to Level.f_46428_, the answer comes from PhaseData's per-chunk key,
        // built from block x and z shifted right by 4 (x = -1 falls in chunk -1, x = 16 in chunk
        // 1). Everywhere else it comes from the biome at pos.
        boolean green = level.m_46472_() == Level.f_46428_
                ? PhaseData.get(level).isOvergrownKey(
                        ChunkPos.m_45589_(pos.m_123341_() >> 4, pos.m_123343_() >> 4))
                : ModBiomes.isOvergrownLike(level.m_204166_(pos));
        if (green) {
            return (origin == 0 ? ModBlocks.OVERGROWN_GRASS_BLOCK
                    : origin == 1 ? ModBlocks.OVERGROWN_DIRT
                    : ModBlocks.OVERGROWN_BLOCK).get().m_49966_();
        }
        // substrate is true only when the block above is not air and m_280555_ holds for it. With
        // origin 1 or 2 the result is the dirt state regardless of what is above.
        boolean substrate = !level.m_8055_(pos.m_7494_()).m_60795_()
                && level.m_8055_(pos.m_7494_()).m_280555_();
        // 元が草ブロックで上が固体で塞がれていなければ草、それ以外は土に戻す
        return origin == 0 && !substrate ? Blocks.f_50440_.m_49966_() : Blocks.f_50493_.m_49966_();
    }
}
