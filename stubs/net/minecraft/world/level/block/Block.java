// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.Block (plain host stand-in, not the real class).
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class Block extends BlockBehaviour implements ItemLike {
    public static final int UPDATE_NEIGHBORS = 1;
    public static final int UPDATE_CLIENTS = 2;
    public static final int UPDATE_INVISIBLE = 4;
    public static final int UPDATE_IMMEDIATE = 8;
    public static final int UPDATE_KNOWN_SHAPE = 16;
    public static final int UPDATE_SUPPRESS_DROPS = 32;
    public static final int UPDATE_MOVE_BY_PISTON = 64;
    public static final int UPDATE_NONE = 4;
    public static final int UPDATE_ALL = 3;
    public static final int UPDATE_ALL_IMMEDIATE = 11;

    /** Every state of every block made so far, by id (the index into this list). */
    private static final List<BlockState> BLOCK_STATE_REGISTRY = new ArrayList<>();
    private static final java.util.Map<BlockState, Integer> BLOCK_STATE_IDS = new java.util.IdentityHashMap<>();

    protected final StateDefinition<Block, BlockState> stateDefinition;
    protected final StateDefinition<Block, BlockState> f_49792_;
    private BlockState defaultBlockState;

    public Block(BlockBehaviour.Properties properties) {
        super(properties);
        StateDefinition.Builder<Block, BlockState> builder = new StateDefinition.Builder<>(this);
        createBlockStateDefinition(builder);
        this.stateDefinition = builder.create(Block::defaultBlockState, BlockState::new);
        this.f_49792_ = this.stateDefinition;
        // Ids are handed out as each block is constructed, so a state's id follows construction
        // order; Minecraft fills its id registry only after the blocks are registered.
        synchronized (BLOCK_STATE_REGISTRY) {
            for (BlockState st : stateDefinition.getPossibleStates()) {
                BLOCK_STATE_IDS.put(st, BLOCK_STATE_REGISTRY.size());
                BLOCK_STATE_REGISTRY.add(st);
            }
        }
        registerDefaultState(stateDefinition.any());
    }

    // ---- states ----
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) { m_7926_(builder); }
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {}

    protected final void registerDefaultState(BlockState state) { this.defaultBlockState = state; }
    protected final void m_49959_(BlockState state) { registerDefaultState(state); }
    public final BlockState defaultBlockState() { return defaultBlockState; }
    public final BlockState m_49966_() { return defaultBlockState(); }
    public StateDefinition<Block, BlockState> getStateDefinition() { return stateDefinition; }
    public StateDefinition<Block, BlockState> m_49965_() { return getStateDefinition(); }

    public BlockState getStateForPlacement(BlockPlaceContext ctx) { return m_5573_(ctx); }
    public BlockState m_5573_(BlockPlaceContext ctx) { return defaultBlockState(); }

    public static int getId(BlockState state) {
        if (state == null) return 0;
        synchronized (BLOCK_STATE_REGISTRY) {
            Integer i = BLOCK_STATE_IDS.get(state);
            return i == null ? 0 : i;
        }
    }
    public static int m_49956_(BlockState state) { return getId(state); }
    public static BlockState stateById(int id) {
        synchronized (BLOCK_STATE_REGISTRY) {
            return id >= 0 && id < BLOCK_STATE_REGISTRY.size() ? BLOCK_STATE_REGISTRY.get(id) : Blocks.AIR.defaultBlockState();
        }
    }

    // ---- shapes ----
    /** A box in sixteenths of a block. */
    public static VoxelShape box(double x1, double y1, double z1, double x2, double y2, double z2) {
        return Shapes.box(x1 / 16.0D, y1 / 16.0D, z1 / 16.0D, x2 / 16.0D, y2 / 16.0D, z2 / 16.0D);
    }
    public static VoxelShape m_49796_(double x1, double y1, double z1, double x2, double y2, double z2) { return box(x1, y1, z1, x2, y2, z2); }

    /** A codec that makes the block from its properties alone. */
    protected static <B extends Block> com.mojang.serialization.MapCodec<B> simpleCodec(java.util.function.Function<BlockBehaviour.Properties, B> factory) {
        return new com.mojang.serialization.MapCodec<>() {
            @Override public <T> com.mojang.serialization.DataResult<B> decode(com.mojang.serialization.DynamicOps<T> ops, java.util.Map<String, T> input) {
                return com.mojang.serialization.DataResult.success(factory.apply(BlockBehaviour.Properties.of()));
            }
            @Override public <T> com.mojang.serialization.DataResult<java.util.Map<String, T>> encode(B input, com.mojang.serialization.DynamicOps<T> ops, java.util.Map<String, T> prefix) {
                return com.mojang.serialization.DataResult.success(prefix);
            }
        };
    }

    public static boolean isShapeFullBlock(VoxelShape shape) { return !Shapes.joinIsNotEmpty(Shapes.block(), shape, BooleanOp.ONLY_FIRST); }
    public static boolean m_49916_(VoxelShape shape) { return isShapeFullBlock(shape); }

    /** Whether the shape covers the whole face on that side. */
    public static boolean isFaceFull(VoxelShape shape, Direction face) {
        // A face counts only when one single box spans it; Minecraft compares the whole face
        // shape, so a face covered by two half boxes is full there but not here.
        double e = 1.0E-7D;
        for (net.minecraft.world.phys.AABB b : shape.toAabbs()) {
            boolean on = switch (face) {
                case DOWN -> b.minY <= e; case UP -> b.maxY >= 1 - e; case NORTH -> b.minZ <= e;
                case SOUTH -> b.maxZ >= 1 - e; case WEST -> b.minX <= e; case EAST -> b.maxX >= 1 - e;
            };
            boolean covers = switch (face.getAxis()) {
                case X -> b.minY <= e && b.maxY >= 1 - e && b.minZ <= e && b.maxZ >= 1 - e;
                case Y -> b.minX <= e && b.maxX >= 1 - e && b.minZ <= e && b.maxZ >= 1 - e;
                case Z -> b.minX <= e && b.maxX >= 1 - e && b.minY <= e && b.maxY >= 1 - e;
            };
            if (on && covers) return true;
        }
        return false;
    }

    /**
     * Minecraft calls isFaceSturdy with SupportType.CENTER here and SupportType.RIGID in
     * canSupportRigidBlock; this stub uses the three-argument form in both.
     */
    public static boolean canSupportCenter(LevelReader level, BlockPos pos, Direction dir) {
        return level.getBlockState(pos).isFaceSturdy(level, pos, dir);
    }
    public static boolean canSupportRigidBlock(BlockGetter level, BlockPos pos) {
        return level.getBlockState(pos).isFaceSturdy(level, pos, Direction.UP);
    }

    /**
     * A neighbour hides this face only when its whole occlusion shape is a full block; Minecraft
     * compares the two facing sides, so a slab can hide a face there but never here.
     */
    public static boolean shouldRenderFace(BlockState state, BlockGetter level, BlockPos pos, Direction face, BlockPos neighborPos) {
        BlockState other = level.getBlockState(neighborPos);
        if (state.skipRendering(other, face)) return false;
        return !other.canOcclude() || !isShapeFullBlock(other.getOcclusionShape(level, neighborPos));
    }

    // ---- shape updates ----
    /** The state with its shape updated against all six neighbours. */
    public static BlockState updateFromNeighbourShapes(BlockState state, LevelAccessor level, BlockPos pos) {
        BlockState s = state;
        // Directions come in enum order DOWN, UP, NORTH, SOUTH, WEST, EAST; Minecraft uses WEST,
        // EAST, NORTH, SOUTH, DOWN, UP, which matters when one update changes what the next sees.
        for (Direction d : Direction.values()) {
            BlockPos n = pos.relative(d);
            s = s.updateShape(d, level.getBlockState(n), level, pos, n);
        }
        return s;
    }

    public static void updateOrDestroy(BlockState old, BlockState now, LevelAccessor level, BlockPos pos, int flags) {
        updateOrDestroy(old, now, level, pos, flags, 512);
    }
    public static void updateOrDestroy(BlockState old, BlockState now, LevelAccessor level, BlockPos pos, int flags, int recursionLeft) {
        if (now == old) return;
        if (now.isAir()) {
            if (!level.isClientSide()) level.destroyBlock(pos, (flags & UPDATE_SUPPRESS_DROPS) == 0, null, recursionLeft);
        } else {
            level.setBlock(pos, now, flags & ~UPDATE_SUPPRESS_DROPS, recursionLeft);
        }
    }

    /** Lifts entities standing in the new state's shape on top of it; answers the new state. */
    public static BlockState pushEntitiesUp(BlockState old, BlockState now, LevelAccessor level, BlockPos pos) {
        VoxelShape shape = Shapes.joinUnoptimized(old.getCollisionShape(level, pos), now.getCollisionShape(level, pos), BooleanOp.ONLY_SECOND).move(pos.getX(), pos.getY(), pos.getZ());
        if (shape.isEmpty()) return now;
        // Each entity whose y is below the top of the whole added shape moves to 0.001 above that
        // top; Minecraft instead lifts each entity by how far its own box collides with the shape.
        for (Entity e : level.getEntities(null, shape.bounds(), x -> true)) {
            double top = shape.max(Direction.Axis.Y);
            if (e.getY() < top) e.teleportTo(e.getX(), top + 1.0E-3D, e.getZ());
        }
        return now;
    }
    public static BlockState m_49897_(BlockState old, BlockState now, LevelAccessor level, BlockPos pos) { return pushEntitiesUp(old, now, level, pos); }

    // ---- drops ----
    public static List<ItemStack> getDrops(BlockState state, ServerLevel level, BlockPos pos, BlockEntity be) {
        return getDrops(state, level, pos, be, null, ItemStack.EMPTY);
    }
    /** What breaking the block drops: the stand-in has no loot tables, so a block drops its own item. */
    public static List<ItemStack> getDrops(BlockState state, ServerLevel level, BlockPos pos, BlockEntity be, Entity breaker, ItemStack tool) {
        List<ItemStack> out = new ArrayList<>();
        if (state.getBlock().noLootTable) return out;
        Item item = state.getBlock().asItem();
        if (item != null && item != net.minecraft.world.item.Items.AIR) out.add(new ItemStack(item));
        return out;
    }

    public static void dropResources(BlockState state, Level level, BlockPos pos) {
        if (level instanceof ServerLevel server) dropResources(state, server, pos, null, null, ItemStack.EMPTY);
    }
    public static void dropResources(BlockState state, LevelAccessor level, BlockPos pos, BlockEntity be) {
        if (level instanceof ServerLevel server) dropResources(state, server, pos, be, null, ItemStack.EMPTY);
    }
    public static void dropResources(BlockState state, Level level, BlockPos pos, BlockEntity be, Entity breaker, ItemStack tool) {
        if (level instanceof ServerLevel server) {
            for (ItemStack s : getDrops(state, server, pos, be, breaker, tool)) popResource(level, pos, s);
        }
    }
    public static void m_49881_(BlockState state, Level level, BlockPos pos, BlockEntity be, Entity breaker, ItemStack tool) { dropResources(state, level, pos, be, breaker, tool); }

    /** Drops the stack as an item entity near the centre of the block. */
    public static void popResource(Level level, BlockPos pos, ItemStack stack) {
        // Items drop even when the doTileDrops game rule is off; Minecraft checks that rule first.
        if (level.isClientSide || stack.isEmpty()) return;
        double x = pos.getX() + 0.5D + (level.random.nextDouble() - 0.5D) * 0.5D;
        double y = pos.getY() + 0.5D + (level.random.nextDouble() - 0.5D) * 0.5D - 0.125D;
        double z = pos.getZ() + 0.5D + (level.random.nextDouble() - 0.5D) * 0.5D;
        ItemEntity e = new ItemEntity(level, x, y, z, stack);
        e.setDefaultPickUpDelay();
        level.addFreshEntity(e);
    }
    public static void m_49840_(Level level, BlockPos pos, ItemStack stack) { popResource(level, pos, stack); }
    public static void popResourceFromFace(Level level, BlockPos pos, Direction face, ItemStack stack) {
        if (level.isClientSide || stack.isEmpty()) return;
        double x = pos.getX() + 0.5D + face.getStepX() * 0.6D;
        double y = pos.getY() + 0.5D + face.getStepY() * 0.6D;
        double z = pos.getZ() + 0.5D + face.getStepZ() * 0.6D;
        ItemEntity e = new ItemEntity(level, x, y, z, stack);
        e.setDefaultPickUpDelay();
        level.addFreshEntity(e);
    }

    // ---- item, names ----
    @Override
    public Item asItem() { return m_5456_(); }
    @Override
    public Item m_5456_() { return Item.byBlock(this); }
    public Holder.Reference<Block> builtInRegistryHolder() {
        return BuiltInRegistries.BLOCK.getHolderOrThrow(BuiltInRegistries.BLOCK.getResourceKey(this).orElseThrow());
    }
    public String getDescriptionId() { return m_7705_(); }
    public String m_7705_() {
        var id = BuiltInRegistries.BLOCK.getKey(this);
        return id == null ? "block.unregistered" : "block." + id.getNamespace() + "." + id.getPath().replace('/', '.');
    }
    public Component getName() { return Component.translatable(getDescriptionId()); }
    public Component m_49954_() { return getName(); }

    public float getJumpFactor() { return jumpFactor; }
    public float m_49964_() { return getJumpFactor(); }
    public float getExplosionResistance() { return explosionResistance; }
    public float defaultDestroyTime() { return properties.destroyTime(); }
    public float m_155943_() { return defaultDestroyTime(); }
    public SoundType getSoundType(BlockState state) { return soundType; }

    // ---- what happens to a placed block ----
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) { m_6402_(level, pos, state, placer, stack); }
    public void m_6402_(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {}
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) { m_5707_(level, pos, state, player); return state; }
    public void m_5707_(Level level, BlockPos pos, BlockState state, Player player) {}
    /**
     * Only drops items; Minecraft's playerDestroy also counts the mined-block statistic and adds
     * 0.005 food exhaustion to the player.
     */
    public void m_6240_(Level level, Player player, BlockPos pos, BlockState state, BlockEntity be, ItemStack tool) {
        dropResources(state, level, pos, be, player, tool);
    }
    public void wasExploded(Level level, BlockPos pos, Explosion explosion) { m_7592_(level, pos, explosion); }
    public void m_7592_(Level level, BlockPos pos, Explosion explosion) {}
    public void m_141947_(Level level, BlockPos pos, BlockState state, Entity entity) {}
    public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) { m_214162_(state, level, pos, random); }
    public void m_214162_(BlockState state, Level level, BlockPos pos, RandomSource random) {}
    public ItemStack getCloneItemStack(BlockGetter level, BlockPos pos, BlockState state) { return m_7397_(level, pos, state); }
    public ItemStack m_7397_(BlockGetter level, BlockPos pos, BlockState state) {
        return level instanceof LevelReader reader ? getCloneItemStack(reader, pos, state) : new ItemStack(this);
    }
    public ItemStack getCloneItemStack(LevelReader level, BlockPos pos, BlockState state) { return new ItemStack(this); }

    // ---- Forge's block extensions ----
    /** Forge's own push reaction for the state; null leaves it to the block's settings. */
    public net.minecraft.world.level.material.PushReaction getPistonPushReaction(BlockState state) { return null; }
    public int getFlammability(BlockState state, BlockGetter level, BlockPos pos, Direction face) { return ((FireBlock) Blocks.FIRE).getBurnOdds(state); }
    public int getFireSpreadSpeed(BlockState state, BlockGetter level, BlockPos pos, Direction face) { return ((FireBlock) Blocks.FIRE).getIgniteOdds(state); }
    public boolean isFlammable(BlockState state, BlockGetter level, BlockPos pos, Direction face) { return getFlammability(state, level, pos, face) > 0; }
    public void onCaughtFire(BlockState state, Level level, BlockPos pos, Direction face, LivingEntity igniter) {}
    public int getLightEmission(BlockState state, BlockGetter level, BlockPos pos) { return state.getLightEmission(); }
    public SoundType getSoundType(BlockState state, LevelReader level, BlockPos pos, Entity entity) { return getSoundType(state); }
    /**
     * Always false here; Forge's default answers true for the upward face of a block in the
     * dimension's infiniburn tag.
     */
    public boolean isFireSource(BlockState state, LevelReader level, BlockPos pos, Direction face) { return false; }
    public boolean isBed(BlockState state, BlockGetter level, BlockPos pos, Entity sleeper) { return this instanceof BedBlock; }
    public float getExplosionResistance(BlockState state, BlockGetter level, BlockPos pos, Explosion explosion) { return getExplosionResistance(); }
    public int getExpDrop(BlockState state, LevelReader level, RandomSource random, BlockPos pos, int fortune, int silkTouch) { return 0; }
    public boolean hidesNeighborFace(BlockGetter level, BlockPos pos, BlockState state, BlockState neighborState, Direction dir) { return false; }
    public boolean supportsExternalFaceHiding(BlockState state) { return true; }
    public ItemStack getCloneItemStack(BlockState state, net.minecraft.world.phys.HitResult target, BlockGetter level, BlockPos pos, Player player) {
        return getCloneItemStack(level, pos, state);
    }

    @Override
    public String toString() {
        var id = BuiltInRegistries.BLOCK.getKey(this);
        return "Block{" + (id == null ? getClass().getSimpleName() : id.toString()) + "}";
    }
}
