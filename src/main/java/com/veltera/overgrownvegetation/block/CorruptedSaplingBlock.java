/*
 * Sapling that roots only on overgrown ground and, when it grows, picks a tree from the region's
 * blended variant at its column. Random ticks and the placement and removal hooks keep
 * SaplingOfflineGrowth's record of sapling positions in step with the world, while m_222000_
 * drives growth. Its first call only bumps the stage. Later calls give up near a ring ward;
 * otherwise they publish the sapling state to GiantTreeFeature for the length of growTree.
 * growTree either hands off to the inherited TreeGrower path or places the variant's configured
 * feature itself, putting the sapling back if placement fails.
 */
package com.veltera.overgrownvegetation.block;

import com.veltera.overgrownvegetation.corruption.OvergrownLayerData;
import com.veltera.overgrownvegetation.corruption.OvergrowthRegionMap;
import com.veltera.overgrownvegetation.corruption.pushback.RingWards;
import com.veltera.overgrownvegetation.port.world.TreeGrower;
import com.veltera.overgrownvegetation.registry.ModBlocks;
import com.veltera.overgrownvegetation.registry.OvergrowthVariant;
import com.veltera.overgrownvegetation.worldgen.GiantTreeFeature;
import com.veltera.overgrownvegetation.worldgen.SaplingOfflineGrowth;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.SaplingBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;

/**
 * 侵食地専用の苗木。変種の木を使う苗木は、半径7マス以内にリングワードがあると成長しない。
 */
public class CorruptedSaplingBlock extends SaplingBlock {

    public CorruptedSaplingBlock(TreeGrower treeGrower, BlockBehaviour.Properties properties) {
        super(treeGrower, properties);
    }

    /** 侵食地(草ブロック/土/侵食に覆われた地面)のみ植えられる。 */
    @Override
    protected boolean m_6266_(BlockState state, BlockGetter level, BlockPos pos) {
        // Overgrown grass or dirt is accepted outright; any other block qualifies only through
        // isCoveredGround, so a bare sturdy block without the overgrown layer is rejected.
        return state.m_60713_(ModBlocks.OVERGROWN_GRASS_BLOCK.get())
                || state.m_60713_(ModBlocks.OVERGROWN_DIRT.get())
                || isCoveredGround(level, pos, state);
    }

    /** 上面が頑丈で、侵食レイヤーに覆われている地面か。 */
    public static boolean isCoveredGround(BlockGetter level, BlockPos pos, BlockState state) {
        // Both checks must hold, and the sturdy-top test runs first, so OvergrownLayerData is
        // consulted only for blocks with a sturdy top face.
        return state.m_60783_(level, pos, Direction.UP)
                && OvergrownLayerData.isCovered(level, pos);
    }

    /** ランダムティックごとに位置を記録し、4/7の確率で成長を進める。 */
    @Override
    public void m_213898_(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // オフライン成長の対象として位置を記録する
        SaplingOfflineGrowth.ensureRecorded(level, pos);
        // m_188503_(7) yields one of seven values, and 0 through 3 pass, which gives the 4-in-7
        // chance; the recording above happens on every tick regardless of this roll.
        if (random.m_188503_(7) < 4) {
            this.m_222000_(level, pos, state, random);
        }
    }

    /**
     * 抽選を経ずに、段階1として即座に成長を試みる。
     */
    public void growNow(ServerLevel level, BlockPos pos, BlockState state, RandomSource random) {
        // Forcing f_55973_ to 1 makes m_222000_ skip its stage-0 branch, so a call here goes
        // straight to the ring-ward check and tree placement, and a nearby ring ward can still
        // block it.
        this.m_222000_(level, pos, state.m_61124_(f_55973_, 1), random);
    }

    /**
     * 別のブロックから苗木になったとき、オフライン成長の対象として記録する。
     */
    @Override
    public void m_6807_(BlockState state, Level level, BlockPos pos,
                        BlockState oldState, boolean isMoving) {
        super.m_6807_(state, level, pos, oldState, isMoving);
        // The oldState check stops a state change within this same block from recording again;
        // only a fresh change from another block, on a server level, registers the position.
        if (!oldState.m_60713_(this) && level instanceof ServerLevel serverLevel) {
            SaplingOfflineGrowth.record(serverLevel, pos);
        }
    }

    /** 苗木以外のブロックへ置き換わるときだけ記録から外す。 */
    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos,
                        BlockState newState, boolean isMoving) {
        // A change to another state of this same sapling, such as a stage change, keeps the
        // record; only a different block on a server level removes it.
        if (!newState.m_60713_(this) && level instanceof ServerLevel serverLevel) {
            SaplingOfflineGrowth.forget(serverLevel, pos);
        }
        super.m_6810_(state, level, pos, newState, isMoving);
    }

    /** 地域の変種に応じた木を育てるかどうか。ジャイアントは false。 */
    protected boolean usesVariantTree() {
        // Also sets the ring-ward radius in m_222000_: 7 when this returns true, 0 when a subclass
        // returns false.
        return true;
    }

    @Override
    public void m_222000_(ServerLevel level, BlockPos pos, BlockState state, RandomSource random) {
        // At stage 0 the state is only advanced with m_61122_ and written back with flag 4; the
        // tree is attempted on a later call, once f_55973_ is no longer 0.
        if (state.m_61143_(f_55973_) == 0) {
            level.m_7731_(pos, state.m_61122_(f_55973_), 4);
            return;
        }
        // The ring-ward check comes before the state is published to GiantTreeFeature, so a
        // blocked sapling leaves that shared value untouched.
        if (RingWards.nearAny(level, pos, usesVariantTree() ? 7 : 0)) {
            return;
        }
        // 成長中の苗木の状態をGiantTreeFeatureへ渡しておく
        GiantTreeFeature.setGrowingSapling(state);
        // The finally block clears the shared sapling state even when growTree throws, so a later
        // placement not driven by a sapling never sees a stale state.
        try {
            growTree(level, pos, state, random);
        } finally {
            GiantTreeFeature.setGrowingSapling(null);
        }
    }

    /** 侵食地の変種の木を育てる。 */
    private void growTree(ServerLevel level, BlockPos pos, BlockState state, RandomSource random) {
        if (!usesVariantTree()) {
            // 変種を使わない苗木は通常の手順で育つ
            super.m_222000_(level, pos, state, random);
            return;
        }
        // The variant is sampled at the sapling's x and z with a last argument of 1; a null result
        // or JUNGLE falls through to the inherited TreeGrower growth.
        OvergrowthVariant variant = OvergrowthRegionMap.blendedVariantAt(
                level, pos.m_123341_(), pos.m_123343_(), 1);
        // ジャングル以外の変種ならその変種の木、それ以外は通常の木を育てる
        if (variant != null && variant != OvergrowthVariant.JUNGLE) {
            growVariantTree(level, pos, state, random, variant.treeFeature());
            return;
        }
        super.m_222000_(level, pos, state, random);
    }

    /** 変種のconfigured_featureで木を生成する。生成に失敗したら苗木を戻す。 */
    private static void growVariantTree(ServerLevel level, BlockPos pos, BlockState planted,
                                        RandomSource random,
                                        ResourceKey<ConfiguredFeature<?, ?>> key) {
        Holder<ConfiguredFeature<?, ?>> feature =
                level.m_9598_().m_175515_(Registries.f_256911_)
                        .m_203636_(key)
                        .orElse(null);
        // If the registry has no entry for the key, the sapling stays as it is and nothing grows.
        if (feature == null) {
            return;
        }
        BlockState waterCheck = level.m_6425_(pos).m_76188_();
        // The sapling is replaced before placement, so the feature runs with waterCheck at pos
        // instead of the sapling.
        level.m_7731_(pos, waterCheck, 4);
        if (feature.m_203334_().m_224953_(level, level.m_7726_().m_8481_(), random, pos)) {
            // The change from planted to waterCheck is announced with flag 2 only when the feature
            // left that state in place; if the tree now occupies pos, nothing more is sent.
            if (level.m_8055_(pos) == waterCheck) {
                level.m_7260_(pos, planted, waterCheck, 2);
            }
        } else {
            // If placement fails, the original planted state, stage included, goes back at pos.
            level.m_7731_(pos, planted, 4);
        }
    }
}
