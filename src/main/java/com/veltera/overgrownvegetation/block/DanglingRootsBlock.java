/*
 * Tip of a downward-growing root strand, paired with DanglingRootsPlantBlock as its body through
 * m_7777_. Support comes from hangsFrom, which both blocks share. While the space below is open
 * air, the tip also has a chance to show a drip particle.
 */
package com.veltera.overgrownvegetation.block;

import com.veltera.overgrownvegetation.registry.ModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.GrowingPlantHeadBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * 天井から垂れる垂れ根の先端(頭)ブロック。下が空気の間だけ伸びる。
 */
public class DanglingRootsBlock extends GrowingPlantHeadBlock {

    /**
     * The box spans 4 to 12 on both horizontal axes and 2 to 16 vertically, leaving a gap under
     * the tip that the body's full-height box does not have.
     */
    private static final VoxelShape SHAPE = Block.m_49796_(4, 2, 4, 12, 16, 12);
    /**
     * Compared against a float from m_188501_ on each display tick, so about three ticks in ten
     * emit a drip when the block below is air.
     */
    private static final float DRIP_CHANCE = 0.3f;

    public DanglingRootsBlock(BlockBehaviour.Properties props) {
        super(props, Direction.DOWN, SHAPE, false, 0.0);
    }

    @Override
    protected int m_213627_(RandomSource random) {
        return 1; // 骨粉では1マスずつ伸びる
    }

    @Override
    protected boolean m_5971_(BlockState state) {
        return state.m_60795_(); // 下が空気ブロックの間だけ伸ばす
    }

    @Override
    protected Block m_7777_() {
        // Pairs this tip with DANGLING_ROOTS_PLANT as its body, and DanglingRootsPlantBlock names
        // DANGLING_ROOTS in return.
        return ModBlocks.DANGLING_ROOTS_PLANT.get();
    }

    @Override
    public boolean m_6724_(BlockState state) {
        return false;
    }

    @Override
    public boolean m_7898_(BlockState state, LevelReader level, BlockPos pos) {
        // Both tip and body call hangsFrom, so they accept the same supports.
        return hangsFrom(level, pos);
    }

    /** 下が空気なら、一定の確率で先端から滴のパーティクルを出す。 */
    @Override
    public void m_214162_(BlockState state, Level level, BlockPos pos, RandomSource random) {
        // Even when the chance passes, nothing is emitted unless the block directly below is air.
        if (random.m_188501_() < DRIP_CHANCE && level.m_8055_(pos.m_7495_()).m_60795_()) {
            // The offsets of 0.35 plus up to 0.3 keep the drip between 0.35 and 0.65 across the
            // block, inside the 4-to-12 column; a random value of 0.5 lands it at the exact
            // centre, and y sits 0.1 above the bottom.
            level.m_7106_(ParticleTypes.f_123803_,
                    pos.m_123341_() + 0.35D + random.m_188500_() * 0.3D, pos.m_123342_() + 0.1D,
                    pos.m_123343_() + 0.35D + random.m_188500_() * 0.3D, 0.0D, 0.0D, 0.0D);
        }
    }

    /** 上が垂れ根か、下面が頑丈なブロックならぶら下がれる。 */
    static boolean hangsFrom(LevelReader level, BlockPos pos) {
        var above = pos.m_7494_();
        var aboveState = level.m_8055_(above);
        // Take a strand three blocks long under stone: the top block passes through m_60783_ on
        // the stone's downward face, and each lower block passes because the block above is a root
        // tip or body.
        return aboveState.m_60713_(ModBlocks.DANGLING_ROOTS.get())
                || aboveState.m_60713_(ModBlocks.DANGLING_ROOTS_PLANT.get())
                || aboveState.m_60783_(level, above, Direction.DOWN);
    }
}
