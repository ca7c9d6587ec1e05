/*
 * Gives a multi-cell structure its extra cells. Each cell other than the core holds this invisible
 * block, and its state stores the cell's offset from the core, so the core's position can be
 * worked out from the block state alone. place() fills a structure's offset list around a core,
 * and clear() empties the cells whose parts point back to that same core. In between, outline,
 * collision, right-clicks, pick-block and breaking all find the core through corePos() and defer
 * to it. Pistons and pathfinding are refused so the stored offsets stay valid.
 */
package com.veltera.overgrownvegetation.block;

import com.mojang.serialization.MapCodec;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * 结构的“影子方块”。结构每多占用一格，就在那里放一个它；玩家破坏 / 右键结构的任意一格，
 * 都会落到这里，再转发给真正的核心。
 *
 * 本方块只记住“自己相对核心的偏移”，用三个 {@code IntegerProperty} 存进方块状态，不需要 BlockEntity。
 * 偏移按“+ {@link #OFFSET_ORIGIN}”存，好满足 {@code IntegerProperty} 必须从 0 起算的要求。
 *
 * 自身不渲染，也不参与寻路 / 活塞。
 */
public class SiegeStructurePartBlock extends Block {
    /**
     * Built by simpleCodec from the properties constructor and returned by codec(); all part
     * blocks share this one codec.
     */
    public static final MapCodec<SiegeStructurePartBlock> CODEC = simpleCodec(SiegeStructurePartBlock::new);

    /** 偏移量“+ origin”存入方块状态的基准偏移量：最大偏移量为 4，+ 4 = 8，因此状态范围为 0..8。 */
    public static final int OFFSET_ORIGIN = 4;
    /**
     * Same value as OFFSET_ORIGIN, so the largest accepted horizontal offset of ±4 maps exactly
     * onto the 0..8 range of OFFSET_X and OFFSET_Z.
     */
    public static final int MAX_HORIZONTAL = 4;
    public static final int MAX_UP = 5;

    public static final IntegerProperty OFFSET_X = IntegerProperty.create("offset_x", 0, 2 * OFFSET_ORIGIN);
    /**
     * Stored without the origin shift because stateFor() rejects any offset below the core; upward
     * offsets 0..5 are kept as they are.
     */
    public static final IntegerProperty OFFSET_Y = IntegerProperty.create("offset_y", 0, MAX_UP);
    public static final IntegerProperty OFFSET_Z = IntegerProperty.create("offset_z", 0, 2 * OFFSET_ORIGIN);

    public SiegeStructurePartBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // The default state decodes to offset (0, 0, 0), which is the core's own cell; placed
        // parts get their values from stateFor() instead.
        this.registerDefaultState(this.stateDefinition.any()
                .setValue(OFFSET_X, OFFSET_ORIGIN)
                .setValue(OFFSET_Y, 0)
                .setValue(OFFSET_Z, OFFSET_ORIGIN));
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(OFFSET_X, OFFSET_Y, OFFSET_Z);
    }

    /** 造出“位于相对核心偏移 {@code offset} 处”的影子方块。偏移超出硬上限的话返回 null。 */
    @Nullable
    public BlockState stateFor(BlockPos offset) {
        // These bounds mirror the property ranges, so setValue below is never given a value it
        // would reject with an exception. Example: offset (-2, 1, 3) passes and is stored as X=2,
        // Y=1, Z=7, while (5, 0, 0) or (0, -1, 0) returns null.
        if (Math.abs(offset.getX()) > MAX_HORIZONTAL || Math.abs(offset.getZ()) > MAX_HORIZONTAL
                || offset.getY() < 0 || offset.getY() > MAX_UP) {
            return null;
        }
        return this.defaultBlockState()
                .setValue(OFFSET_X, offset.getX() + OFFSET_ORIGIN)
                .setValue(OFFSET_Y, offset.getY())
                .setValue(OFFSET_Z, offset.getZ() + OFFSET_ORIGIN);
    }

    // ==================================================
    // 方块状态 <-> 偏移量
    // ==================================================

    /** 求出该影子方块对应的核心坐标：自己的坐标减去记录的偏移。 */
    public static BlockPos corePos(BlockState state, BlockPos pos) {
        // Inverse of stateFor(). Example: a part at (10, 64, 10) with X=2, Y=1, Z=7 yields (10+2,
        // 64-1, 10-3) = (12, 63, 7).
        return pos.offset(
                -(state.getValue(OFFSET_X) - OFFSET_ORIGIN),
                -state.getValue(OFFSET_Y),
                -(state.getValue(OFFSET_Z) - OFFSET_ORIGIN));
    }

    @Nullable
    private static SiegeStructureCore core(BlockGetter level, BlockState state, BlockPos pos) {
        // Null when the computed core cell has no block entity or one of another type, e.g. after
        // the core has been removed.
        return level.getBlockEntity(corePos(state, pos)) instanceof SiegeStructureCore core ? core : null;
    }

    // ==================================================
    // 外形 —— 与核心报的完全一致，于是瞄准 / 破坏的是结构的真实所占
    // ==================================================

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        SiegeStructureCore core = core(level, state, pos);
        // The outline comes from the core, keyed by this cell's position relative to the core's
        // structurePos(). A part without a core still shows a full cube, so it can be aimed at and
        // broken.
        return core == null ? Shapes.block() : core.structureShapes(pos.subtract(core.structurePos()));
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        SiegeStructureCore core = core(level, state, pos);
        // Unlike the outline, a part without a core has no collision at all.
        return core == null ? Shapes.empty() : core.structureShapes(pos.subtract(core.structurePos()));
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.INVISIBLE;     // 只渲染核心那一份模型
    }

    @Override
    protected boolean isPathfindable(BlockState state, PathComputationType type) {
        // No path type may cross the structure's cells.
        return false;
    }

    @Override
    public PushReaction getPistonPushReaction(BlockState state) {
        // BLOCK makes pistons treat the part as immovable; a moved part's stored offset would
        // point at the wrong cell.
        return PushReaction.BLOCK;
    }

    // ==================================================
    // 交互 —— 右键结构任意一格 = 右键核心
    // ==================================================

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
            BlockHitResult hit) {
        // Right-clicks are passed to the core's block state with the hit moved onto the core, so
        // the core handles them as if it had been clicked directly; returns PASS if the core cell
        // is air.
        BlockPos core = corePos(state, pos);
        BlockState coreState = level.getBlockState(core);
        if (coreState.isAir()) {
            return InteractionResult.PASS;
        }
        return coreState.useWithoutItem(level, player, hit.withPosition(core));
    }

    @Override
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
            Player player, InteractionHand hand, BlockHitResult hit) {
        // Same forwarding as useWithoutItem, for clicks made while holding an item.
        BlockPos core = corePos(state, pos);
        BlockState coreState = level.getBlockState(core);
        if (coreState.isAir()) {
            return null; // on to useWithoutItem, as PASS_TO_DEFAULT_BLOCK_INTERACTION did
        }
        return coreState.useItemOn(stack, level, player, hand, hit.withPosition(core));
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        BlockPos core = corePos(state, pos);
        // Server side only. Creative players break the core without drops and other players get
        // its drops. After this runs the core's block entity is gone, so the check in onRemove no
        // longer matches.
        if (!level.isClientSide && level.getBlockEntity(core) instanceof SiegeStructureCore) {
            level.destroyBlock(core, !player.isCreative(), player);
        }
        return super.playerWillDestroy(level, pos, state, player);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // Runs only when the block actually changes, not when this block only changes state, and
        // only on the server. It covers removals that did not go through playerWillDestroy, and in
        // that case the core always drops.
        if (!state.is(newState.getBlock()) && !level.isClientSide) {
            BlockPos core = corePos(state, pos);
            if (level.getBlockEntity(core) instanceof SiegeStructureCore) {
                // 影子被移除时连同核心一起拆掉，核心照常掉落。
                level.destroyBlock(core, true);
            }
        }
        super.onRemove(state, level, pos, newState, movedByPiston);
    }

    @Override
    public ItemStack getCloneItemStack(LevelReader level, BlockPos pos, BlockState state) {
        // Pick-block gives the default stack of the core block's item, or nothing if the core cell
        // is air.
        BlockState coreState = level.getBlockState(corePos(state, pos));
        return coreState.isAir() ? ItemStack.EMPTY : coreState.getBlock().asItem().getDefaultInstance();
    }

    // ==================================================
    // 搭建 / 拆解
    // ==================================================

    /** 在核心周围把所有影子方块放下来。只会替换可替换的那一格。 */
    public static void place(Level level, BlockPos core, List<BlockPos> structure, SiegeStructurePartBlock part) {
        // Parts are only placed on the server; clients receive them through the block update.
        if (level.isClientSide) {
            return;
        }
        for (BlockPos offset : structure) {
            if (offset.equals(BlockPos.ZERO)) {
                continue;                               // 位置 0 是核心自己，不是影子
            }
            // Offsets that stateFor() rejects, and cells holding anything that cannot be replaced,
            // are skipped without notice, so the structure can end up with gaps.
            BlockPos at = core.offset(offset);
            BlockState state = part.stateFor(offset);
            if (state != null && level.getBlockState(at).canBeReplaced()) {
                // UPDATE_CLIENTS without UPDATE_NEIGHBORS sends the change to clients without
                // updating neighbours, and UPDATE_SUPPRESS_DROPS stops the replaced block (e.g.
                // grass) from dropping items.
                level.setBlock(at, state, Block.UPDATE_CLIENTS | Block.UPDATE_SUPPRESS_DROPS);
            }
        }
    }

    /**
     * 把所有影子方块收回去。只认“自己的核心就是 {@code core}”的影子，别的结构的影子不会被误删。
     * 这里不碰位置 0 的核心。
     */
    public static void clear(Level level, BlockPos core, List<BlockPos> structure) {
        // Server side only, like place().
        if (level.isClientSide) {
            return;
        }
        for (BlockPos offset : structure) {
            if (offset.equals(BlockPos.ZERO)) {
                continue;
            }
            BlockPos at = core.offset(offset);
            BlockState state = level.getBlockState(at);
            if (state.getBlock() instanceof SiegeStructurePartBlock && corePos(state, at).equals(core)) {
                // Same flags as place(): no neighbour updates and no drops, so the removed part
                // leaves nothing behind.
                level.setBlock(at, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS | Block.UPDATE_SUPPRESS_DROPS);
            }
        }
    }
}
