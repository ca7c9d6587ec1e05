// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.MultifaceBlock (plain host stand-in, not the real class).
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

/**
 * This stub has no updateShape, so a face whose support goes away is not dropped as in Minecraft,
 * and it has no isFaceSupported check, so all six faces are placeable.
 */
public abstract class MultifaceBlock extends Block {

    private static final Direction[] DIRECTIONS = Direction.values();

    public MultifaceBlock(BlockBehaviour.Properties properties) {
        super(properties);
        BlockState s = defaultBlockState();
        for (Direction d : DIRECTIONS) s = s.setValue(getFaceProperty(d), false);
        registerDefaultState(s);
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        super.m_7926_(builder);
        // Adds every one of the six face properties, while Minecraft adds only those its
        // isFaceSupported allows.
        for (Direction d : DIRECTIONS) builder.add(getFaceProperty(d));
    }

    public MultifaceSpreader getSpreader() { return m_213612_(); }
    public abstract MultifaceSpreader m_213612_();

    public static BooleanProperty getFaceProperty(Direction d) { return PipeBlock.PROPERTY_BY_DIRECTION.get(d); }
    public static BooleanProperty m_153933_(Direction d) { return getFaceProperty(d); }

    public static boolean hasFace(BlockState state, Direction d) {
        BooleanProperty p = getFaceProperty(d);
        return state.hasProperty(p) && state.getValue(p);
    }

    /** Whether a face can lie against the block on that side: its face there is sturdy. */
    public static boolean canAttachTo(BlockGetter level, Direction dir, BlockPos pos, BlockState state) {
        return Block.isFaceFull(state.getBlockSupportShape(level, pos), dir.getOpposite()) || state.isFaceSturdy(level, pos, dir.getOpposite());
    }
    public static boolean m_153829_(BlockGetter level, Direction dir, BlockPos pos, BlockState state) { return canAttachTo(level, dir, pos, state); }

    /** The state with one more face on dir, or null where the face cannot go. */
    public BlockState getStateForPlacement(BlockState current, BlockGetter level, BlockPos pos, Direction dir) { return m_153940_(current, level, pos, dir); }
    public BlockState m_153940_(BlockState current, BlockGetter level, BlockPos pos, Direction dir) {
        if (hasFace(current, dir)) return null;
        BlockState base;
        if (current.is(this)) base = current;
        else if (current.getFluidState().is(Fluids.WATER) && defaultBlockState().hasProperty(BlockStateProperties.WATERLOGGED))
            base = defaultBlockState().setValue(BlockStateProperties.WATERLOGGED, true);
        else base = defaultBlockState();
        BlockPos n = pos.relative(dir);
        return canAttachTo(level, dir, n, level.getBlockState(n)) ? base.setValue(getFaceProperty(dir), true) : null;
    }

    @Override
    public boolean m_7898_(BlockState state, LevelReader level, BlockPos pos) {
        boolean any = false;
        for (Direction d : DIRECTIONS) {
            if (hasFace(state, d)) {
                BlockPos n = pos.relative(d);
                if (!canAttachTo(level, d, n, level.getBlockState(n))) return false;
                any = true;
            }
        }
        return any;
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        VoxelShape s = net.minecraft.world.phys.shapes.Shapes.empty();
        if (hasFace(state, Direction.UP)) s = net.minecraft.world.phys.shapes.Shapes.or(s, Block.box(0, 15, 0, 16, 16, 16));
        if (hasFace(state, Direction.DOWN)) s = net.minecraft.world.phys.shapes.Shapes.or(s, Block.box(0, 0, 0, 16, 1, 16));
        if (hasFace(state, Direction.NORTH)) s = net.minecraft.world.phys.shapes.Shapes.or(s, Block.box(0, 0, 0, 16, 16, 1));
        if (hasFace(state, Direction.SOUTH)) s = net.minecraft.world.phys.shapes.Shapes.or(s, Block.box(0, 0, 15, 16, 16, 16));
        if (hasFace(state, Direction.WEST)) s = net.minecraft.world.phys.shapes.Shapes.or(s, Block.box(0, 0, 0, 1, 16, 16));
        if (hasFace(state, Direction.EAST)) s = net.minecraft.world.phys.shapes.Shapes.or(s, Block.box(15, 0, 0, 16, 16, 16));
        return s;
    }

    @Override
    public BlockState m_5573_(BlockPlaceContext ctx) {
        Level level = ctx.getLevel();
        BlockPos pos = ctx.getClickedPos();
        BlockState current = level.getBlockState(pos);
        for (Direction d : ctx.getNearestLookingDirections()) {
            BlockState s = getStateForPlacement(current, level, pos, d);
            if (s != null) return s;
        }
        return null;
    }
}
