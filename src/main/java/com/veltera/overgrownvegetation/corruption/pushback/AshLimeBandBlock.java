/*
 * Defines a thin band block that clings to a supporting face and registers with RingWards when it
 * first appears on the server, then unregisters once replaced by another block. The ward direction
 * is derived from FACING. wear counts each stop in HITS until the configured limit, then destroys
 * the band. Placement, survival and neighbour updates share one support rule, so a band that loses
 * its support turns to air.
 */
package com.veltera.overgrownvegetation.corruption.pushback;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * 灰石灰の帯。床に撒けば柱の帯（その列の上下を守る）、壁に塗れば前方の3x3x3を守る向きつきの帯として
 * {@link RingWards} に登録する。侵食を止めるたびに {@link #wear} で擦り減り、帯の耐久回数
 * （{@code bandHits}）に届くと崩れる。
 */
public class AshLimeBandBlock extends Block {

    /** 支えのブロックのある側。DOWN は床。UP には置かない。 */
    public static final DirectionProperty FACING = BlockStateProperties.f_61372_;
    /** 止めた回数 */
    public static final IntegerProperty HITS = IntegerProperty.m_61631_("hits", 0, 63);

    /** HITS の上限＋1。帯の耐久回数はここで頭打ちになる */
    private static final int MAX_HITS = 64;

    /** 支えの面に貼りつく厚さ1の帯 */
    private static final Map<Direction, VoxelShape> SHAPES = new EnumMap<>(Direction.class);

    static {
        // FACING names the support side, so DOWN is a slab on the bottom and NORTH a slab against
        // the north face.
        SHAPES.put(Direction.UP, m_49796_(0, 15, 0, 16, 16, 16));
        SHAPES.put(Direction.DOWN, m_49796_(0, 0, 0, 16, 1, 16));
        SHAPES.put(Direction.NORTH, m_49796_(0, 0, 0, 16, 16, 1));
        SHAPES.put(Direction.SOUTH, m_49796_(0, 0, 15, 16, 16, 16));
        SHAPES.put(Direction.WEST, m_49796_(0, 0, 0, 1, 16, 16));
        SHAPES.put(Direction.EAST, m_49796_(15, 0, 0, 16, 16, 16));
    }

    public AshLimeBandBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // The default band lies on the floor, unworn.
        m_49959_(m_49965_().m_61090_().m_61124_(FACING, Direction.DOWN).m_61124_(HITS, 0));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(FACING, HITS);
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPES.get(state.m_61143_(FACING));
    }

    @Nullable
    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        // The band goes on the clicked face; the underside of a ceiling takes none.
        Direction facing = context.m_43719_().m_122424_();
        if (facing == Direction.UP) return null;
        BlockState state = m_49966_().m_61124_(FACING, facing);
        // Placement is refused when the support side cannot hold the band.
        return state.m_60710_(context.m_43725_(), context.m_8083_()) ? state : null;
    }

    @Override
    public boolean m_7898_(BlockState state, LevelReader level, BlockPos pos) {
        Direction facing = state.m_61143_(FACING);
        if (facing == Direction.UP) return false;
        BlockPos support = pos.m_121945_(facing);
        // The support block must present a sturdy face toward the band.
        return level.m_8055_(support).m_60783_(level, support, facing.m_122424_());
    }

    @Override
    public BlockState m_7417_(BlockState state, Direction direction, BlockState neighborState,
                              LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        // Only a change on the support side can break the band; returning air removes it, and
        // onRemove then unregisters it.
        if (direction == state.m_61143_(FACING) && !state.m_60710_(level, pos)) {
            return Blocks.f_50016_.m_49966_();
        }
        return super.m_7417_(state, direction, neighborState, level, pos, neighborPos);
    }

    /** RingWards の帯の向き: 床の帯は DOWN（列の帯）、壁の帯は壁から前へ向く */
    private static Direction bandDirection(BlockState state) {
        Direction facing = state.m_61143_(FACING);
        // A band on a north wall has FACING NORTH and wards toward SOUTH, away from the wall.
        return facing == Direction.DOWN ? Direction.DOWN : facing.m_122424_();
    }

    @Override
    public void m_6807_(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean moved) {
        super.m_6807_(state, level, pos, oldState, moved);
        // Wear changes only HITS, which must not register the band again.
        if (level instanceof ServerLevel sl && !oldState.m_60713_(this)) {
            RingWards.addBand(sl, pos, bandDirection(state));
        }
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved) {
        // Only a change to another block unregisters; a HITS change keeps the band.
        if (level instanceof ServerLevel sl && !newState.m_60713_(this)) {
            RingWards.removeBand(sl, pos);
        }
        super.m_6810_(state, level, pos, newState, moved);
    }

    /** 帯を1回擦り減らす。耐久回数に届いたら崩す（帯でなければ何もしない） */
    public static void wear(Level level, BlockPos pos) {
        BlockState state = level.m_8055_(pos);
        if (!(state.m_60734_() instanceof AshLimeBandBlock)) return;
        int hits = state.m_61143_(HITS) + 1;
        // At least one hit, and no more than HITS can count.
        int limit = Math.max(1, Math.min(MAX_HITS, RingWards.table().bandHits));
        // With bandHits 5, a band stores four stops and breaks on the fifth; limits above 64 are
        // capped because HITS holds at most 63.
        if (hits >= limit) {
            // The worn-out band crumbles without a drop; m_6810_ takes it off the wards.
            level.m_46961_(pos, false);
        } else {
            // Rewriting only HITS keeps the block the same, so onPlace and onRemove leave the ward
            // registration alone.
            level.m_7731_(pos, state.m_61124_(HITS, hits), 3);
        }
    }
}
