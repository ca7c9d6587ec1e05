// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.ChestBlock (plain host stand-in, not the real class).
package net.minecraft.world.level.block;

import java.util.Map;
import java.util.function.Supplier;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.*;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public class ChestBlock extends AbstractChestBlock<net.minecraft.world.level.block.entity.ChestBlockEntity> implements SimpleWaterloggedBlock {

    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;
    public static final DirectionProperty f_51478_ = FACING;
    public static final EnumProperty<ChestType> TYPE = BlockStateProperties.CHEST_TYPE;
    public static final EnumProperty<ChestType> f_51479_ = TYPE;
    public static final BooleanProperty WATERLOGGED = BlockStateProperties.WATERLOGGED;

    /**
     * The block entity type supplier is ignored in this stub, unlike Minecraft, which hands it to
     * the parent class and uses it when pairing the two halves.
     */
    public ChestBlock(BlockBehaviour.Properties properties, Supplier<net.minecraft.world.level.block.entity.BlockEntityType<? extends net.minecraft.world.level.block.entity.ChestBlockEntity>> type) {
        super(properties);
        registerDefaultState(defaultBlockState().setValue(FACING, Direction.NORTH).setValue(TYPE, ChestType.SINGLE).setValue(WATERLOGGED, false));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        super.m_7926_(builder);
        builder.add(FACING, TYPE, WATERLOGGED);
    }

    /** The side on which the other half of a double chest stands. */
    public static Direction getConnectedDirection(BlockState state) {
        Direction d = state.getValue(FACING);
        return state.getValue(TYPE) == ChestType.LEFT ? d.getClockWise() : d.getCounterClockWise();
    }
    public static Direction m_51584_(BlockState state) { return getConnectedDirection(state); }

    /** How far the lid is open, as a combiner over one or both halves. */
    public static DoubleBlockCombiner.Combiner<net.minecraft.world.level.block.entity.ChestBlockEntity, it.unimi.dsi.fastutil.floats.Float2FloatFunction> opennessCombiner(net.minecraft.world.level.block.entity.LidBlockEntity lid) {
        return new DoubleBlockCombiner.Combiner<>() {
            @Override public it.unimi.dsi.fastutil.floats.Float2FloatFunction acceptDouble(net.minecraft.world.level.block.entity.ChestBlockEntity a, net.minecraft.world.level.block.entity.ChestBlockEntity b) {
                return t -> Math.max(a.getOpenNess(t), b.getOpenNess(t));
            }
            @Override public it.unimi.dsi.fastutil.floats.Float2FloatFunction acceptSingle(net.minecraft.world.level.block.entity.ChestBlockEntity a) { return a::getOpenNess; }
            @Override public it.unimi.dsi.fastutil.floats.Float2FloatFunction acceptNone() { return lid::getOpenNess; }
        };
    }
    public static DoubleBlockCombiner.Combiner<net.minecraft.world.level.block.entity.ChestBlockEntity, it.unimi.dsi.fastutil.floats.Float2FloatFunction> m_51517_(net.minecraft.world.level.block.entity.LidBlockEntity lid) { return opennessCombiner(lid); }

    @Override
    public net.minecraft.world.level.block.entity.BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new net.minecraft.world.level.block.entity.ChestBlockEntity(pos, state);
    }

    @Override
    public RenderShape m_7514_(BlockState state) { return RenderShape.ENTITYBLOCK_ANIMATED; }

    /** The chest entity at pos, with its other half when the chest is double. */
    @Override
    public DoubleBlockCombiner.NeighborCombineResult<? extends net.minecraft.world.level.block.entity.ChestBlockEntity> combine(BlockState state, Level level, BlockPos pos, boolean ignoreBlocked) {
        // ignoreBlocked is never read and nothing above the chest is checked, unlike Minecraft,
        // where a chest under a solid block or a sitting cat gives acceptNone unless ignoreBlocked
        // is true.
        net.minecraft.world.level.block.entity.ChestBlockEntity self = level.getBlockEntity(pos) instanceof net.minecraft.world.level.block.entity.ChestBlockEntity c ? c : null;
        net.minecraft.world.level.block.entity.ChestBlockEntity other = null;
        if (self != null && state.getValue(TYPE) != ChestType.SINGLE) {
            BlockPos o = pos.relative(getConnectedDirection(state));
            if (level.getBlockEntity(o) instanceof net.minecraft.world.level.block.entity.ChestBlockEntity c2 && level.getBlockState(o).is(this)) other = c2;
        }
        final net.minecraft.world.level.block.entity.ChestBlockEntity a = self, b = other;
        return new DoubleBlockCombiner.NeighborCombineResult<>() {
            @Override public <T> T apply(DoubleBlockCombiner.Combiner<? super net.minecraft.world.level.block.entity.ChestBlockEntity, T> c) {
                if (a == null) return c.acceptNone();
                return b == null ? c.acceptSingle(a) : c.acceptDouble(a, b);
            }
        };
    }

    /**
     * Always the single-chest box in this stub, unlike Minecraft, where each half of a double
     * chest reaches out to the side of its other half.
     */
    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) { return Block.box(1, 0, 1, 15, 14, 15); }

    @Override
    public FluidState m_5888_(BlockState state) {
        return state.getValue(WATERLOGGED) ? Fluids.WATER.getSource(false) : super.m_5888_(state);
    }
}
