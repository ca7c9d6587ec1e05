/*
 * Defines a block that has to stand on a solid face, slows and harms living things inside it, and
 * spreads on its own. Contact and random-tick handling read the hedge table from DesignData on
 * each call, so changed values apply at once. Random ticks roll growChance and hand the spreading
 * to ThornHedges.grow.
 */
package com.veltera.overgrownvegetation.director;

import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.data.HedgeTable;
import com.veltera.overgrownvegetation.spore.PlantSideRules;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * とげの生け垣。植物側でない生き物を遅くし、一定間隔でダメージを与える。
 * しっかりした面の上にしか置けず、ランダムティックで広がる。
 */
public class ThornHedgeBlock extends Block {

    /**
     * Inset by 1 on each horizontal side and 14 of 16 units tall.
     */
    private static final VoxelShape SHAPE = Block.m_49796_(1, 0, 1, 15, 14, 15);

    public ThornHedgeBlock(BlockBehaviour.Properties props) { super(props); }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level,
                              BlockPos pos, CollisionContext ctx) {
        return SHAPE;
    }

    @Override
    public boolean m_7898_(BlockState state, LevelReader level, BlockPos pos) {
        BlockPos below = pos.m_7495_();
        /* 下のブロックの上面がしっかりしているときだけ残れる。 */
        return level.m_8055_(below).m_60783_(level, below, Direction.UP);
    }

    @Override
    public BlockState m_7417_(BlockState state, Direction dir, BlockState neighbor,
                              LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        // When a neighbour changes and the state fails its m_60710_ check, the block is swapped
        // for the default state of Blocks.f_50016_; otherwise the normal update result is kept.
        return state.m_60710_(level, pos)
                ? super.m_7417_(state, dir, neighbor, level, pos, neighborPos)
                : Blocks.f_50016_.m_49966_();
    }

    @Override
    public void m_7892_(BlockState state, Level level, BlockPos pos, Entity entity) {
        if (!(entity instanceof LivingEntity victim)) return;
        LivingEntity mob = victim;
        final HedgeTable h = DesignData.director().hedge;
        // Plant-side creatures pass freely only when plantSidePasses is set. Otherwise they are
        // slowed like everyone else but still never damaged, because of the plantSide return
        // below.
        boolean plantSide = PlantSideRules.isPlantSide(mob);
        if (plantSide && h.plantSidePasses) return;
        // A slow of 1 or more skips this step; otherwise h.slow is passed for both horizontal axes
        // and a fixed 0.75 for the vertical one.
        if (h.slow < 1) entity.m_7601_(state, new Vec3(
                h.slow, 0.75, h.slow));
        // Damage is only applied on a ServerLevel, whose damage sources the hit uses.
        if (plantSide || !(level instanceof ServerLevel server)) return;
        if (h.damage <= 0) return;
        // Adding the entity's m_19879_ value to the level time staggers hits, so entities in the
        // same hedge are struck on different ticks; floorMod keeps the remainder non-negative.
        // Example: interval 20, time 1003 and value 17 give 1020 mod 20 = 0, so this tick hits.
        if (Math.floorMod(level.m_46467_() + entity.m_19879_(), (long) h.damageIntervalTicks) != 0) return;
        mob.m_6469_(server.m_269111_().m_269555_(), (float) h.damage);
    }

    @Override
    public boolean m_6724_(BlockState state) { return true; }

    @Override
    public void m_213898_(BlockState state, ServerLevel level, BlockPos pos,
                          RandomSource rand) {
        HedgeTable h = DesignData.director().hedge;
        if (!h.enabled) return;
        // The draw lies in 0..1, so a growChance of 0.1 lets about one random tick in ten reach
        // ThornHedges.grow, and a chance of 0 or less never grows.
        if (rand.m_188500_() >= h.growChance) return;
        ThornHedges.grow(level, pos, rand);
    }
}
