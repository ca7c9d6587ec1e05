// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.FireBlock (plain host stand-in, not the real class).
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

public class FireBlock extends BaseFireBlock {

    public static final IntegerProperty AGE = BlockStateProperties.AGE_15;
    public static final BooleanProperty NORTH = PipeBlock.NORTH;
    public static final BooleanProperty EAST = PipeBlock.EAST;
    public static final BooleanProperty SOUTH = PipeBlock.SOUTH;
    public static final BooleanProperty WEST = PipeBlock.WEST;
    public static final BooleanProperty UP = PipeBlock.UP;
    private final it.unimi.dsi.fastutil.objects.Object2IntMap<Block> igniteOdds = new it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap<>();
    private final it.unimi.dsi.fastutil.objects.Object2IntMap<Block> burnOdds = new it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap<>();

    public FireBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(defaultBlockState().setValue(AGE, 0).setValue(NORTH, false).setValue(EAST, false)
                .setValue(SOUTH, false).setValue(WEST, false).setValue(UP, false));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        super.m_7926_(builder);
        builder.add(AGE, NORTH, EAST, SOUTH, WEST, UP);
    }

    public BlockState getStateForPlacement(BlockGetter level, BlockPos pos) {
        BlockPos below = pos.below();
        BlockState b = level.getBlockState(below);
        if (canBurn(b) || b.isFaceSturdy(level, below, Direction.UP)) return defaultBlockState();
        BlockState s = defaultBlockState();
        for (Direction d : new Direction[]{Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST, Direction.UP}) {
            BooleanProperty p = PipeBlock.PROPERTY_BY_DIRECTION.get(d);
            s = s.setValue(p, canBurn(level.getBlockState(pos.relative(d))));
        }
        return s;
    }

    @Override
    public boolean m_7898_(BlockState state, LevelReader level, BlockPos pos) {
        BlockPos below = pos.below();
        if (level.getBlockState(below).isFaceSturdy(level, below, Direction.UP)) return true;
        for (Direction d : Direction.values()) if (canBurn(level.getBlockState(pos.relative(d)))) return true;
        return false;
    }

    protected boolean canBurn(BlockState state) {
        return state.hasProperty(BlockStateProperties.WATERLOGGED) && state.getValue(BlockStateProperties.WATERLOGGED) ? false : igniteOdds.getInt(state.getBlock()) > 0;
    }

    /** How readily the block catches fire and burns away. */
    public void setFlammable(Block block, int igniteOdds, int burnOdds) {
        this.igniteOdds.put(block, igniteOdds);
        this.burnOdds.put(block, burnOdds);
    }

    public int getIgniteOdds(BlockState state) { return igniteOdds.getInt(state.getBlock()); }
    /** How readily the block burns away once a fire beside it catches on it. */
    public int getBurnOdds(BlockState state) { return burnOdds.getInt(state.getBlock()); }

    /** A fire ticks 30 to 39 ticks after it is lit, and again as long after each tick. */
    @Override
    public void m_6807_(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean moving) {
        if (!oldState.is(this)) level.scheduleTick(pos, this, 30 + level.random.nextInt(10));
    }

    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) { m_213897_(state, level, pos, random); }

    /**
     * A scheduled fire tick: the fire ticks again later; with doFireTick on it goes out where it cannot stand, in rain
     * or when it is old with nothing to burn; it grows older, tries to catch on each neighbour by its flammability and
     * spreads into the air around it by the ignite odds there. A fire over a fire source never goes out.
     */
    @Override
    public void m_213897_(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        level.scheduleTick(pos, this, 30 + random.nextInt(10));
        if (!level.getGameRules().getBoolean(net.minecraft.world.level.GameRules.RULE_DOFIRETICK)) return;
        if (!state.canSurvive(level, pos)) { level.removeBlock(pos, false); return; }
        boolean endless = level.getBlockState(pos.below()).isFireSource(level, pos.below(), Direction.UP);
        int age = state.getValue(AGE);
        boolean fuel = false;
        for (Direction d : Direction.values()) fuel |= level.getBlockState(pos.relative(d)).isFlammable(level, pos.relative(d), d.getOpposite());
        if (!endless && (level.isRainingAt(pos) && random.nextInt(4) == 0 || !fuel && (age > 3 || random.nextInt(4) == 0))) {
            level.removeBlock(pos, false);
            return;
        }
        if (age < 15 && random.nextBoolean()) level.setBlock(pos, state = state.setValue(AGE, ++age), Block.UPDATE_INVISIBLE);
        for (Direction d : Direction.values()) tryCatchFire(level, pos.relative(d), 300, random, age, d.getOpposite());
        for (BlockPos p : BlockPos.betweenClosed(pos.offset(-1, -1, -1), pos.offset(1, 2, 1))) {
            int odds = getIgniteOdds(level, p);
            if (odds > 0 && random.nextInt(100 + age * 10) < odds && !level.isRainingAt(p)) {
                level.setBlock(p, getStateForPlacement(level, p).setValue(AGE, Math.min(15, age + 1)), Block.UPDATE_ALL);
            }
        }
    }

    /**
     * With odds of the block's flammability in chance, the block catches: it is told so, and is replaced by a fire a
     * little older (less likely the older the fire, never in rain) or else burns away.
     */
    private void tryCatchFire(Level level, BlockPos pos, int chance, RandomSource random, int age, Direction face) {
        BlockState state = level.getBlockState(pos);
        if (random.nextInt(chance) >= state.getFlammability(level, pos, face)) return;
        state.onCaughtFire(level, pos, face, null);
        if (random.nextInt(age + 10) < 5 && !level.isRainingAt(pos)) {
            level.setBlock(pos, getStateForPlacement(level, pos).setValue(AGE, Math.min(15, age + random.nextInt(5) / 4)), Block.UPDATE_ALL);
        } else {
            level.removeBlock(pos, false);
        }
    }

    /** The odds that fire starts in the empty place pos: the highest ignite odds of the blocks around it (0 if not empty). */
    private int getIgniteOdds(LevelReader level, BlockPos pos) {
        if (!level.isEmptyBlock(pos)) return 0;
        int odds = 0;
        for (Direction d : Direction.values()) {
            BlockPos n = pos.relative(d);
            BlockState s = level.getBlockState(n);
            if (!(s.hasProperty(BlockStateProperties.WATERLOGGED) && s.getValue(BlockStateProperties.WATERLOGGED))) {
                odds = Math.max(odds, s.getFireSpreadSpeed(level, n, d.getOpposite()));
            }
        }
        return odds;
    }
}
