// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.state.BlockBehaviour (plain host stand-in, not the real class).
package net.minecraft.world.level.block.state;

import com.mojang.serialization.MapCodec;
import java.util.Map;
import java.util.function.Function;
import java.util.function.ToIntFunction;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * What a block does. Each behaviour has two names: the one that states call (the plain name) hands on to the
 * runtime name, whose body is the default, so that an override under either name is reached.
 */
public abstract class BlockBehaviour {
    protected final Properties properties;
    protected final Properties f_60439_;
    protected final boolean hasCollision;
    protected final boolean f_60443_;
    protected final boolean isRandomlyTicking;
    protected final boolean f_60445_;
    protected final SoundType soundType;
    protected final SoundType f_60446_;
    protected final float explosionResistance;
    protected final float f_60444_;
    protected final float friction;
    protected final float speedFactor;
    protected final float jumpFactor;
    protected final boolean noLootTable;

    protected BlockBehaviour(Properties properties) {
        this.properties = properties;
        this.f_60439_ = properties;
        this.hasCollision = properties.hasCollision;
        this.f_60443_ = properties.hasCollision;
        this.isRandomlyTicking = properties.isRandomlyTicking;
        this.f_60445_ = properties.isRandomlyTicking;
        this.soundType = properties.soundType;
        this.f_60446_ = properties.soundType;
        this.explosionResistance = properties.explosionResistance;
        this.f_60444_ = properties.explosionResistance;
        this.friction = properties.friction;
        this.speedFactor = properties.speedFactor;
        this.jumpFactor = properties.jumpFactor;
        this.noLootTable = properties.noLootTable;
    }

    public Properties properties() { return properties; }

    protected MapCodec<? extends Block> codec() { return null; }

    // ---- shapes ----
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) { return m_5940_(state, level, pos, ctx); }
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) { return Shapes.block(); }
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) { return m_5939_(state, level, pos, ctx); }
    public VoxelShape m_5939_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return hasCollision ? state.getShape(level, pos, ctx) : Shapes.empty();
    }
    protected VoxelShape getVisualShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) { return m_5909_(state, level, pos, ctx); }
    public VoxelShape m_5909_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) { return getCollisionShape(state, level, pos, ctx); }
    protected VoxelShape getOcclusionShape(BlockState state, BlockGetter level, BlockPos pos) { return m_7952_(state, level, pos); }
    public VoxelShape m_7952_(BlockState state, BlockGetter level, BlockPos pos) { return state.getShape(level, pos); }
    protected VoxelShape getBlockSupportShape(BlockState state, BlockGetter level, BlockPos pos) { return m_7947_(state, level, pos); }
    public VoxelShape m_7947_(BlockState state, BlockGetter level, BlockPos pos) { return getCollisionShape(state, level, pos, CollisionContext.empty()); }

    protected VoxelShape getInteractionShape(BlockState state, BlockGetter level, BlockPos pos) { return m_6079_(state, level, pos); }
    public VoxelShape m_6079_(BlockState state, BlockGetter level, BlockPos pos) { return Shapes.empty(); }

    protected RenderShape getRenderShape(BlockState state) { return m_7514_(state); }
    public RenderShape m_7514_(BlockState state) { return RenderShape.MODEL; }
    protected boolean propagatesSkylightDown(BlockState state, BlockGetter level, BlockPos pos) { return m_7420_(state, level, pos); }
    public boolean m_7420_(BlockState state, BlockGetter level, BlockPos pos) {
        return !isShapeFullBlock(state.getShape(level, pos)) && state.getFluidState().isEmpty();
    }
    protected int getLightBlock(BlockState state, BlockGetter level, BlockPos pos) { return m_7753_(state, level, pos); }
    public int m_7753_(BlockState state, BlockGetter level, BlockPos pos) {
        if (state.isSolidRender(level, pos)) return 15;
        return state.propagatesSkylightDown(level, pos) ? 0 : 1;
    }
    protected boolean skipRendering(BlockState state, BlockState adjacent, Direction dir) { return m_6104_(state, adjacent, dir); }
    public boolean m_6104_(BlockState state, BlockState adjacent, Direction dir) { return false; }

    /**
     * This uses ONLY_FIRST, which only asks whether the shape covers the cube. The real test uses
     * NOT_SAME, which also fails when the shape sticks out of the cube. So a shape filling x and z
     * and running y from 0 to 1.5 counts as full here but not in the real class.
     */
    static boolean isShapeFullBlock(VoxelShape shape) {
        return !Shapes.joinIsNotEmpty(Shapes.block(), shape, net.minecraft.world.phys.shapes.BooleanOp.ONLY_FIRST);
    }

    // ---- life of a placed block ----
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) { return m_7898_(state, level, pos); }
    public boolean m_7898_(BlockState state, LevelReader level, BlockPos pos) { return true; }
    protected BlockState updateShape(BlockState state, Direction dir, BlockState neighbor, LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        return m_7417_(state, dir, neighbor, level, pos, neighborPos);
    }
    public BlockState m_7417_(BlockState state, Direction dir, BlockState neighbor, LevelAccessor level, BlockPos pos, BlockPos neighborPos) { return state; }
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block changed, BlockPos from, boolean moving) {
        m_6861_(state, level, pos, changed, from, moving);
    }
    public void m_6861_(BlockState state, Level level, BlockPos pos, Block changed, BlockPos from, boolean moving) {}
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean moving) { m_6807_(state, level, pos, oldState, moving); }
    public void m_6807_(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean moving) {}
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moving) { m_6810_(state, level, pos, newState, moving); }
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moving) {
        if (state.hasBlockEntity() && !state.is(newState.getBlock())) level.removeBlockEntity(pos);
    }
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) { m_213897_(state, level, pos, random); }
    public void m_213897_(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {}
    protected void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) { m_213898_(state, level, pos, random); }
    public void m_213898_(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) { tick(state, level, pos, random); }
    protected boolean isRandomlyTicking(BlockState state) { return m_6724_(state); }
    public boolean m_6724_(BlockState state) { return isRandomlyTicking; }
    protected void entityInside(BlockState state, Level level, BlockPos pos, Entity entity) { m_7892_(state, level, pos, entity); }
    public void m_7892_(BlockState state, Level level, BlockPos pos, Entity entity) {}
    protected void onProjectileHit(Level level, BlockState state, BlockHitResult hit, Projectile projectile) { m_5581_(level, state, hit, projectile); }
    public void m_5581_(Level level, BlockState state, BlockHitResult hit, Projectile projectile) {}
    protected void attack(BlockState state, Level level, BlockPos pos, Player player) { m_6256_(state, level, pos, player); }
    public void m_6256_(BlockState state, Level level, BlockPos pos, Player player) {}

    // ---- interaction ----
    /**
     * The host's one use call: the use with the held item first, then (main hand only) the use without an item
     * when the item use has no result (null).
     */
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        InteractionResult r = useItemOn(player.getItemInHand(hand), state, level, pos, player, hand, hit);
        if (r != null) return r;
        return hand == InteractionHand.MAIN_HAND ? useWithoutItem(state, level, pos, player, hit) : InteractionResult.PASS;
    }
    /** The use with the held item; null hands the click on to the use without an item. */
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        return null;
    }
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        return InteractionResult.PASS;
    }
    /** The menu the block opens for a player, or null (plain blocks open none). */
    public net.minecraft.world.MenuProvider m_7246_(BlockState state, Level level, BlockPos pos) { return null; }
    /** The redstone power the block gives towards dir (plain blocks give none). */
    protected int getSignal(BlockState state, BlockGetter level, BlockPos pos, Direction dir) { return 0; }
    protected boolean canBeReplaced(BlockState state, BlockPlaceContext ctx) { return m_6864_(state, ctx); }
    public boolean m_6864_(BlockState state, BlockPlaceContext ctx) {
        return state.canBeReplaced() && (ctx.getItemInHand().isEmpty() || !ctx.getItemInHand().is(((Block) this).asItem()));
    }
    protected boolean isPathfindable(BlockState state, BlockGetter level, BlockPos pos, PathComputationType type) { return m_7357_(state, level, pos, type); }
    public boolean m_7357_(BlockState state, BlockGetter level, BlockPos pos, PathComputationType type) { return isPathfindable(state, type); }
    /**
     * This drops level and pos. The shape test runs against an empty getter at the origin, and
     * WATER reads the state's own fluid. The real method uses the given level and pos, so a shape
     * that depends on neighbours, or water at pos, can give a different answer.
     */
    protected boolean isPathfindable(BlockState state, PathComputationType type) {
        BlockGetter level = EmptyBlockGetter.INSTANCE;
        BlockPos pos = BlockPos.ZERO;
        switch (type) {
            case LAND: return !state.isCollisionShapeFullBlock(level, pos);
            case WATER: return state.getFluidState().is(net.minecraft.tags.FluidTags.WATER);
            default: return !state.isCollisionShapeFullBlock(level, pos);
        }
    }
    protected float getDestroyProgress(BlockState state, Player player, BlockGetter level, BlockPos pos) { return m_5880_(state, player, level, pos); }
    public float m_5880_(BlockState state, Player player, BlockGetter level, BlockPos pos) {
        float speed = state.getDestroySpeed(level, pos);
        if (speed == -1.0F) return 0.0F;
        int div = !state.requiresCorrectToolForDrops() || player.hasCorrectToolForDrops(state) ? 30 : 100;
        return player.getDestroySpeed(state) / speed / div;
    }

    // ---- fluids, rotation ----
    protected FluidState getFluidState(BlockState state) { return m_5888_(state); }
    public FluidState m_5888_(BlockState state) { return Fluids.EMPTY.defaultFluidState(); }
    protected BlockState rotate(BlockState state, Rotation rotation) { return m_6843_(state, rotation); }
    public BlockState m_6843_(BlockState state, Rotation rotation) { return state; }
    protected BlockState mirror(BlockState state, Mirror mirror) { return m_6943_(state, mirror); }
    public BlockState m_6943_(BlockState state, Mirror mirror) { return state; }
    protected long getSeed(BlockState state, BlockPos pos) {
        long h = (long) (pos.getX() * 3129871) ^ (long) pos.getZ() * 116129781L ^ (long) pos.getY();
        h = h * h * 42317861L + h * 11L;
        return h >> 16;
    }

    public static Properties properties(BlockBehaviour b) { return b.properties; }

    /** The settings a block is made with. */
    public static class Properties {
        MapColor mapColor = MapColor.NONE;
        boolean hasCollision = true;
        SoundType soundType = SoundType.STONE;
        ToIntFunction<BlockState> lightEmission = s -> 0;
        float explosionResistance;
        float destroyTime;
        boolean requiresCorrectToolForDrops;
        boolean isRandomlyTicking;
        float friction = 0.6F;
        float speedFactor = 1.0F;
        float jumpFactor = 1.0F;
        boolean canOcclude = true;
        boolean isAir;
        boolean replaceable;
        boolean liquid;
        boolean forceSolidOn;
        boolean forceSolidOff;
        boolean dynamicShape;
        boolean ignitedByLava;
        boolean noLootTable;
        Block dropsLike;
        PushReaction pushReaction = PushReaction.NORMAL;
        OffsetType offsetType = OffsetType.NONE;
        StatePredicate isRedstoneConductor = (s, g, p) -> s.isCollisionShapeFullBlock(g, p);
        StatePredicate isSuffocating = (s, g, p) -> s.blocksMotion() && s.isCollisionShapeFullBlock(g, p);
        StatePredicate isViewBlocking = (s, g, p) -> s.blocksMotion() && s.isCollisionShapeFullBlock(g, p);
        StatePredicate hasPostProcess = (s, g, p) -> false;
        StatePredicate emissiveRendering = (s, g, p) -> false;
        /**
         * The real default also needs the state's light emission below 14. Here a sturdy top face
         * is enough, so a glowing block allows spawns in this stub.
         */
        StateArgumentPredicate<EntityType<?>> isValidSpawn = (s, g, p, t) -> s.isFaceSturdy(g, p, Direction.UP);

        protected Properties() {}

        public static Properties of() { return new Properties(); }
        public static Properties m_284310_() { return of(); }

        /** A copy of another block's settings. */
        public static Properties copy(BlockBehaviour block) {
            Properties o = block.properties, p = new Properties();
            p.mapColor = o.mapColor; p.hasCollision = o.hasCollision; p.soundType = o.soundType; p.lightEmission = o.lightEmission;
            p.explosionResistance = o.explosionResistance; p.destroyTime = o.destroyTime;
            p.requiresCorrectToolForDrops = o.requiresCorrectToolForDrops; p.isRandomlyTicking = o.isRandomlyTicking;
            p.friction = o.friction; p.speedFactor = o.speedFactor; p.jumpFactor = o.jumpFactor; p.canOcclude = o.canOcclude;
            p.isAir = o.isAir; p.replaceable = o.replaceable; p.liquid = o.liquid; p.forceSolidOn = o.forceSolidOn;
            p.forceSolidOff = o.forceSolidOff; p.dynamicShape = o.dynamicShape; p.ignitedByLava = o.ignitedByLava;
            p.pushReaction = o.pushReaction; p.offsetType = o.offsetType; p.isRedstoneConductor = o.isRedstoneConductor;
            p.isSuffocating = o.isSuffocating; p.isViewBlocking = o.isViewBlocking; p.hasPostProcess = o.hasPostProcess;
            p.emissiveRendering = o.emissiveRendering; p.isValidSpawn = o.isValidSpawn; p.noLootTable = o.noLootTable;
            p.dropsLike = o.dropsLike;
            return p;
        }
        public static Properties m_60926_(BlockBehaviour block) { return copy(block); }
        public static Properties ofFullCopy(BlockBehaviour block) { return copy(block); }

        public Properties mapColor(MapColor c) { this.mapColor = c; return this; }
        public Properties m_284180_(MapColor c) { return mapColor(c); }
        /**
         * The function is ignored and the colour stays as it was. The real method stores the
         * function and colours each state by it.
         */
        public Properties mapColor(Function<BlockState, MapColor> f) { return this; }
        public Properties noCollission() { this.hasCollision = false; this.canOcclude = false; return this; }
        public Properties m_60910_() { return noCollission(); }
        public Properties noOcclusion() { this.canOcclude = false; return this; }
        public Properties m_60955_() { return noOcclusion(); }
        public Properties friction(float f) { this.friction = f; return this; }
        public Properties speedFactor(float f) { this.speedFactor = f; return this; }
        public Properties m_60956_(float f) { return speedFactor(f); }
        public Properties jumpFactor(float f) { this.jumpFactor = f; return this; }
        public Properties m_60967_(float f) { return jumpFactor(f); }
        public Properties sound(SoundType s) { this.soundType = s; return this; }
        public Properties m_60918_(SoundType s) { return sound(s); }
        public Properties lightLevel(ToIntFunction<BlockState> f) { this.lightEmission = f; return this; }
        public Properties m_60953_(ToIntFunction<BlockState> f) { return lightLevel(f); }
        public Properties strength(float destroy, float resist) { this.destroyTime = destroy; this.explosionResistance = Math.max(0.0F, resist); return this; }
        public Properties m_60913_(float destroy, float resist) { return strength(destroy, resist); }
        public Properties instabreak() { return strength(0.0F); }
        public Properties m_60966_() { return instabreak(); }
        public Properties strength(float f) { return strength(f, f); }
        public Properties m_60978_(float f) { return strength(f); }
        public Properties destroyTime(float f) { this.destroyTime = f; return this; }
        public Properties explosionResistance(float f) { this.explosionResistance = Math.max(0.0F, f); return this; }
        public Properties randomTicks() { this.isRandomlyTicking = true; return this; }
        public Properties m_60977_() { return randomTicks(); }
        public Properties dynamicShape() { this.dynamicShape = true; return this; }
        public Properties m_60988_() { return dynamicShape(); }
        public Properties noLootTable() { this.noLootTable = true; return this; }
        public Properties m_222994_() { return noLootTable(); }
        public Properties dropsLike(Block b) { this.dropsLike = b; return this; }
        public Properties ignitedByLava() { this.ignitedByLava = true; return this; }
        public Properties m_278183_() { return ignitedByLava(); }
        public Properties liquid() { this.liquid = true; return this; }
        public Properties forceSolidOn() { this.forceSolidOn = true; return this; }
        public Properties m_280606_() { return forceSolidOn(); }
        public Properties forceSolidOff() { this.forceSolidOff = true; return this; }
        public Properties m_280170_() { return forceSolidOff(); }
        public Properties pushReaction(PushReaction r) { this.pushReaction = r; return this; }
        public Properties m_278166_(PushReaction r) { return pushReaction(r); }
        public Properties air() { this.isAir = true; return this; }
        public Properties isValidSpawn(StateArgumentPredicate<EntityType<?>> p) { this.isValidSpawn = p; return this; }
        public Properties m_60922_(StateArgumentPredicate<EntityType<?>> p) { return isValidSpawn(p); }
        public Properties isRedstoneConductor(StatePredicate p) { this.isRedstoneConductor = p; return this; }
        public Properties m_60924_(StatePredicate p) { return isRedstoneConductor(p); }
        public Properties isSuffocating(StatePredicate p) { this.isSuffocating = p; return this; }
        public Properties m_60960_(StatePredicate p) { return isSuffocating(p); }
        public Properties isViewBlocking(StatePredicate p) { this.isViewBlocking = p; return this; }
        public Properties m_60971_(StatePredicate p) { return isViewBlocking(p); }
        public Properties hasPostProcess(StatePredicate p) { this.hasPostProcess = p; return this; }
        public Properties m_60982_(StatePredicate p) { return hasPostProcess(p); }
        public Properties emissiveRendering(StatePredicate p) { this.emissiveRendering = p; return this; }
        public Properties requiresCorrectToolForDrops() { this.requiresCorrectToolForDrops = true; return this; }
        public Properties m_60999_() { return requiresCorrectToolForDrops(); }
        public Properties offsetType(OffsetType t) { this.offsetType = t; return this; }
        public Properties m_222979_(OffsetType t) { return offsetType(t); }
        public Properties replaceable() { this.replaceable = true; return this; }
        /**
         * The instrument is dropped, whereas the real method stores it for the block's note sound.
         */
        public Properties instrument(net.minecraft.world.level.block.state.properties.NoteBlockInstrument instrument) { return this; }
        public Properties m_280658_(net.minecraft.world.level.block.state.properties.NoteBlockInstrument instrument) { return instrument(instrument); }
        public float destroyTime() { return destroyTime; }
    }

    /** A block with one combination of property values; its calls go to the block. */
    public abstract static class BlockStateBase extends StateHolder<Block, BlockState> {
        private final int lightEmission;
        private final boolean isAir;
        private final boolean canOcclude;
        private final float destroySpeed;
        private final boolean requiresCorrectToolForDrops;

        protected BlockStateBase(Block owner, Map<Property<?>, Comparable<?>> values) {
            super(owner, values);
            Properties p = owner.properties;
            this.lightEmission = p.lightEmission.applyAsInt(asState());
            this.isAir = p.isAir;
            this.canOcclude = p.canOcclude;
            this.destroySpeed = p.destroyTime;
            this.requiresCorrectToolForDrops = p.requiresCorrectToolForDrops;
        }

        protected abstract BlockState asState();

        public Block getBlock() { return owner; }
        public Block m_60734_() { return getBlock(); }
        public boolean is(Block block) { return owner == block; }
        public boolean m_60713_(Block block) { return is(block); }
        public boolean is(TagKey<Block> tag) { return BuiltInRegistries.BLOCK.wrapAsHolder(owner).is(tag); }
        public boolean m_204336_(TagKey<Block> tag) { return is(tag); }
        public boolean isAir() { return isAir; }
        public boolean m_60795_() { return isAir(); }
        public boolean hasBlockEntity() { return owner instanceof net.minecraft.world.level.block.EntityBlock; }
        public boolean m_155947_() { return hasBlockEntity(); }
        public FluidState getFluidState() { return owner.getFluidState(asState()); }
        public FluidState m_60819_() { return getFluidState(); }
        public boolean isRandomlyTicking() { return owner.isRandomlyTicking(asState()); }
        public int getLightEmission() { return lightEmission; }
        public int m_60791_() { return getLightEmission(); }
        public boolean canOcclude() { return canOcclude; }
        public boolean m_60815_() { return canOcclude(); }
        public float getDestroySpeed(BlockGetter level, BlockPos pos) { return destroySpeed; }
        public float m_60800_(BlockGetter level, BlockPos pos) { return getDestroySpeed(level, pos); }
        public boolean requiresCorrectToolForDrops() { return requiresCorrectToolForDrops; }
        public SoundType getSoundType() { return owner.getSoundType(asState()); }
        public SoundType m_60827_() { return getSoundType(); }
        public PushReaction getPistonPushReaction() {
            PushReaction r = owner.getPistonPushReaction(asState());
            return r != null ? r : owner.properties.pushReaction;
        }
        public RenderShape getRenderShape() { return owner.getRenderShape(asState()); }
        public RenderShape m_60799_() { return getRenderShape(); }
        public boolean ignitedByLava() { return owner.properties.ignitedByLava; }
        public boolean liquid() { return owner.properties.liquid; }
        public boolean canBeReplaced() { return owner.properties.replaceable; }
        public boolean m_247087_() { return canBeReplaced(); }
        public boolean canBeReplaced(BlockPlaceContext ctx) { return owner.canBeReplaced(asState(), ctx); }
        public boolean m_60629_(BlockPlaceContext ctx) { return canBeReplaced(ctx); }

        /** Whether the block stops movement: it has a collision shape and is not a liquid-like filler. */
        public boolean blocksMotion() {
            Block b = getBlock();
            return b != net.minecraft.world.level.block.Blocks.COBWEB && b != net.minecraft.world.level.block.Blocks.BAMBOO_SAPLING && isSolid();
        }
        public boolean m_280555_() { return blocksMotion(); }
        public boolean isSolid() {
            Properties p = owner.properties;
            if (p.forceSolidOn) return true;
            if (p.forceSolidOff || isAir) return false;
            VoxelShape s = getCollisionShape(EmptyBlockGetter.INSTANCE, BlockPos.ZERO);
            if (s.isEmpty()) return false;
            net.minecraft.world.phys.AABB b = s.bounds();
            return b.getSize() >= 0.7291666666666666D || b.getYsize() >= 1.0D;
        }

        // shapes
        public VoxelShape getShape(BlockGetter level, BlockPos pos) { return getShape(level, pos, CollisionContext.empty()); }
        public VoxelShape m_60808_(BlockGetter level, BlockPos pos) { return getShape(level, pos); }
        public VoxelShape getShape(BlockGetter level, BlockPos pos, CollisionContext ctx) { return owner.getShape(asState(), level, pos, ctx); }
        public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) { return getCollisionShape(level, pos, CollisionContext.empty()); }
        public VoxelShape m_60812_(BlockGetter level, BlockPos pos) { return getCollisionShape(level, pos); }
        public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos, CollisionContext ctx) { return owner.getCollisionShape(asState(), level, pos, ctx); }
        public VoxelShape m_60742_(BlockGetter level, BlockPos pos, CollisionContext ctx) { return getCollisionShape(level, pos, ctx); }
        public VoxelShape getVisualShape(BlockGetter level, BlockPos pos, CollisionContext ctx) { return owner.getVisualShape(asState(), level, pos, ctx); }
        public VoxelShape getInteractionShape(BlockGetter level, BlockPos pos) { return owner.getInteractionShape(asState(), level, pos); }
        public VoxelShape getOcclusionShape(BlockGetter level, BlockPos pos) { return owner.getOcclusionShape(asState(), level, pos); }
        public VoxelShape getBlockSupportShape(BlockGetter level, BlockPos pos) { return owner.getBlockSupportShape(asState(), level, pos); }
        public boolean isCollisionShapeFullBlock(BlockGetter level, BlockPos pos) { return isShapeFullBlock(getCollisionShape(level, pos)); }
        public boolean m_60838_(BlockGetter level, BlockPos pos) { return isCollisionShapeFullBlock(level, pos); }
        /**
         * Here only a shape rising above y 1 counts, and only when the shape is not full. The real
         * state also counts a shape below 0 or outside 0 to 1 on x or z, and every dynamic-shape
         * block. Because isShapeFullBlock here calls a cube reaching y 1.5 full, that cube is not
         * large in this stub.
         */
        public boolean hasLargeCollisionShape() { return !isShapeFullBlock(getCollisionShape(EmptyBlockGetter.INSTANCE, BlockPos.ZERO)) && (owner.properties.dynamicShape || getCollisionShape(EmptyBlockGetter.INSTANCE, BlockPos.ZERO).max(Direction.Axis.Y) > 1.0D); }
        public boolean m_60779_() { return hasLargeCollisionShape(); }
        public boolean isSolidRender(BlockGetter level, BlockPos pos) { return canOcclude && isShapeFullBlock(getOcclusionShape(level, pos)); }
        public boolean m_60804_(BlockGetter level, BlockPos pos) { return isSolidRender(level, pos); }
        public boolean propagatesSkylightDown(BlockGetter level, BlockPos pos) { return owner.propagatesSkylightDown(asState(), level, pos); }
        public int getLightBlock(BlockGetter level, BlockPos pos) { return owner.getLightBlock(asState(), level, pos); }
        public int m_60739_(BlockGetter level, BlockPos pos) { return getLightBlock(level, pos); }

        /** Whether the face of the block's support shape covers the whole side. */
        public boolean isFaceSturdy(BlockGetter level, BlockPos pos, Direction dir) {
            // Here each box must cover the whole face on its own. So two boxes side by side, x 0
            // to 0.5 and x 0.5 to 1, give false unless toAabbs joins them. The real check tests
            // the union of the shape's face against the full square.
            VoxelShape s = getBlockSupportShape(level, pos);
            if (s.isEmpty()) return false;
            double e = 1.0E-7D;
            for (net.minecraft.world.phys.AABB b : s.toAabbs()) {
                boolean onFace = switch (dir) {
                    case DOWN -> b.minY <= e;
                    case UP -> b.maxY >= 1.0D - e;
                    case NORTH -> b.minZ <= e;
                    case SOUTH -> b.maxZ >= 1.0D - e;
                    case WEST -> b.minX <= e;
                    case EAST -> b.maxX >= 1.0D - e;
                };
                if (!onFace) continue;
                boolean covers = switch (dir.getAxis()) {
                    case X -> b.minY <= e && b.maxY >= 1 - e && b.minZ <= e && b.maxZ >= 1 - e;
                    case Y -> b.minX <= e && b.maxX >= 1 - e && b.minZ <= e && b.maxZ >= 1 - e;
                    case Z -> b.minX <= e && b.maxX >= 1 - e && b.minY <= e && b.maxY >= 1 - e;
                };
                if (covers) return true;
            }
            return false;
        }
        public boolean m_60783_(BlockGetter level, BlockPos pos, Direction dir) { return isFaceSturdy(level, pos, dir); }

        /**
         * The limits 0.25 and 0.2 are fixed here. The real state asks the block for its maximum
         * horizontal and vertical offsets, which some blocks override.
         */
        public Vec3 getOffset(BlockGetter level, BlockPos pos) {
            OffsetType t = owner.properties.offsetType;
            if (t == OffsetType.NONE) return Vec3.ZERO;
            long seed = net.minecraft.util.Mth.getSeed(pos.getX(), 0, pos.getZ());
            double x = ((double) ((float) (seed & 15L) / 15.0F) - 0.5D) * 0.5D;
            double z = ((double) ((float) (seed >> 8 & 15L) / 15.0F) - 0.5D) * 0.5D;
            double y = t == OffsetType.XYZ ? ((double) ((float) (seed >> 4 & 15L) / 15.0F) - 1.0D) * 0.2D : 0.0D;
            return new Vec3(Math.max(-0.25D, Math.min(0.25D, x)), y, Math.max(-0.25D, Math.min(0.25D, z)));
        }
        public Vec3 m_60824_(BlockGetter level, BlockPos pos) { return getOffset(level, pos); }
        public long getSeed(BlockPos pos) { return owner.getSeed(asState(), pos); }
        public long m_60726_(BlockPos pos) { return getSeed(pos); }

        // predicates from the properties
        public boolean isRedstoneConductor(BlockGetter level, BlockPos pos) { return owner.properties.isRedstoneConductor.test(asState(), level, pos); }
        public boolean m_60796_(BlockGetter level, BlockPos pos) { return isRedstoneConductor(level, pos); }
        public boolean isSuffocating(BlockGetter level, BlockPos pos) { return owner.properties.isSuffocating.test(asState(), level, pos); }
        public boolean m_60828_(BlockGetter level, BlockPos pos) { return isSuffocating(level, pos); }
        public boolean isViewBlocking(BlockGetter level, BlockPos pos) { return owner.properties.isViewBlocking.test(asState(), level, pos); }
        public boolean m_60831_(BlockGetter level, BlockPos pos) { return isViewBlocking(level, pos); }
        public boolean hasPostProcess(BlockGetter level, BlockPos pos) { return owner.properties.hasPostProcess.test(asState(), level, pos); }
        public boolean m_60835_(BlockGetter level, BlockPos pos) { return hasPostProcess(level, pos); }
        public boolean isValidSpawn(BlockGetter level, BlockPos pos, EntityType<?> type) { return owner.properties.isValidSpawn.test(asState(), level, pos, type); }
        public boolean m_60643_(BlockGetter level, BlockPos pos, EntityType<?> type) { return isValidSpawn(level, pos, type); }
        public boolean skipRendering(BlockState adjacent, Direction dir) { return owner.skipRendering(asState(), adjacent, dir); }
        public SoundType getSoundType(LevelReader level, BlockPos pos, Entity entity) { return owner.getSoundType(asState(), level, pos, entity); }
        public boolean isPortalFrame(BlockGetter level, BlockPos pos) { return is(net.minecraft.world.level.block.Blocks.OBSIDIAN); }
        public int getFlammability(BlockGetter level, BlockPos pos, Direction face) { return owner.getFlammability(asState(), level, pos, face); }
        public boolean isFlammable(BlockGetter level, BlockPos pos, Direction face) { return owner.isFlammable(asState(), level, pos, face); }
        public int getFireSpreadSpeed(BlockGetter level, BlockPos pos, Direction face) { return owner.getFireSpreadSpeed(asState(), level, pos, face); }
        public boolean isFireSource(LevelReader level, BlockPos pos, Direction face) { return owner.isFireSource(asState(), level, pos, face); }
        public void onCaughtFire(Level level, BlockPos pos, Direction face, net.minecraft.world.entity.LivingEntity igniter) { owner.onCaughtFire(asState(), level, pos, face, igniter); }
        /**
         * isSignalSource and hasAnalogOutputSignal are fixed to false here. The real state asks
         * the block, so blocks that give power still report false in this stub even though
         * getSignal reaches them.
         */
        public boolean isSignalSource() { return false; }
        public boolean m_60803_() { return isSignalSource(); }
        public boolean hasAnalogOutputSignal() { return false; }
        public boolean m_60807_() { return hasAnalogOutputSignal(); }
        public boolean isPathfindable(BlockGetter level, BlockPos pos, PathComputationType type) { return owner.isPathfindable(asState(), level, pos, type); }
        public int getSignal(BlockGetter level, BlockPos pos, Direction dir) { return owner.getSignal(asState(), level, pos, dir); }
        public net.minecraft.world.MenuProvider m_60750_(Level level, BlockPos pos) { return owner.m_7246_(asState(), level, pos); }
        /** Forge: whether a sleeper may lie in this block as in a bed. */
        public boolean isBed(BlockGetter level, BlockPos pos, net.minecraft.world.entity.LivingEntity sleeper) { return owner.isBed(asState(), level, pos, sleeper); }

        // behaviour
        public boolean canSurvive(LevelReader level, BlockPos pos) { return owner.canSurvive(asState(), level, pos); }
        public boolean m_60710_(LevelReader level, BlockPos pos) { return canSurvive(level, pos); }
        public BlockState updateShape(Direction dir, BlockState neighbor, LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
            return owner.updateShape(asState(), dir, neighbor, level, pos, neighborPos);
        }

        /** Asks each neighbour to update its shape for this state (the host's shape update). */
        public void updateNeighbourShapes(LevelAccessor level, BlockPos pos, int flags, int recursionLeft) {
            // This walks Direction.values(), which runs down, up, north, south, west, east. The
            // real state updates neighbours in the order west, east, north, south, down, up, so
            // chained shape updates can run in a different order.
            for (Direction d : Direction.values()) {
                BlockPos n = pos.relative(d);
                BlockState old = level.getBlockState(n);
                BlockState now = old.updateShape(d.getOpposite(), asState(), level, n, pos);
                Block.updateOrDestroy(old, now, level, n, flags, recursionLeft);
            }
        }
        /**
         * This is empty here. The real state hands the call to the block, and redstone wire
         * overrides it.
         */
        public void updateIndirectNeighbourShapes(LevelAccessor level, BlockPos pos, int flags, int recursionLeft) {}
        public void neighborChanged(Level level, BlockPos pos, Block changed, BlockPos from, boolean moving) { owner.neighborChanged(asState(), level, pos, changed, from, moving); }
        public void onPlace(Level level, BlockPos pos, BlockState old, boolean moving) { owner.onPlace(asState(), level, pos, old, moving); }
        public void onRemove(Level level, BlockPos pos, BlockState newState, boolean moving) { owner.onRemove(asState(), level, pos, newState, moving); }
        public void tick(ServerLevel level, BlockPos pos, RandomSource random) { owner.tick(asState(), level, pos, random); }
        public void randomTick(ServerLevel level, BlockPos pos, RandomSource random) { owner.randomTick(asState(), level, pos, random); }
        public void entityInside(Level level, BlockPos pos, Entity entity) { owner.entityInside(asState(), level, pos, entity); }
        public void onProjectileHit(Level level, BlockState state, BlockHitResult hit, Projectile projectile) { owner.onProjectileHit(level, state, hit, projectile); }
        public void attack(Level level, BlockPos pos, Player player) { owner.attack(asState(), level, pos, player); }
        public InteractionResult use(Level level, Player player, InteractionHand hand, BlockHitResult hit) {
            return owner.m_6227_(asState(), level, hit.getBlockPos(), player, hand, hit);
        }
        public InteractionResult useWithoutItem(Level level, Player player, BlockHitResult hit) { return owner.useWithoutItem(asState(), level, hit.getBlockPos(), player, hit); }
        public InteractionResult useItemOn(ItemStack stack, Level level, Player player, InteractionHand hand, BlockHitResult hit) {
            return owner.useItemOn(stack, asState(), level, hit.getBlockPos(), player, hand, hit);
        }
        public float getDestroyProgress(Player player, BlockGetter level, BlockPos pos) { return owner.getDestroyProgress(asState(), player, level, pos); }
        public BlockState rotate(Rotation rotation) { return owner.rotate(asState(), rotation); }
        public BlockState m_60717_(Rotation rotation) { return rotate(rotation); }
        public BlockState mirror(Mirror mirror) { return owner.mirror(asState(), mirror); }
    }

    @FunctionalInterface
    public interface StatePredicate {
        boolean test(BlockState state, BlockGetter level, BlockPos pos);
    }

    @FunctionalInterface
    public interface StateArgumentPredicate<A> {
        boolean test(BlockState state, BlockGetter level, BlockPos pos, A arg);
    }

    public enum OffsetType {
        NONE, XZ, XYZ
    }
}
