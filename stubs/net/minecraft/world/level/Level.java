// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.Level (plain host stand-in, not the real class).
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.phys.AABB;

/**
 * A level held in memory: chunks of block states (through its chunk source), block entities in the chunks,
 * entities by id, scheduled block and fluid ticks, game time and weather.
 */
public abstract class Level extends net.minecraftforge.common.capabilities.CapabilityProvider<Level> implements LevelAccessor, AutoCloseable {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, new ResourceLocation("overworld"));
    public static final ResourceKey<Level> f_46428_ = OVERWORLD;
    public static final ResourceKey<Level> NETHER = ResourceKey.create(Registries.DIMENSION, new ResourceLocation("the_nether"));
    public static final ResourceKey<Level> f_46429_ = NETHER;
    public static final ResourceKey<Level> END = ResourceKey.create(Registries.DIMENSION, new ResourceLocation("the_end"));
    public static final ResourceKey<Level> f_46430_ = END;

    public final boolean isClientSide;
    public final boolean f_46443_;
    public final RandomSource random;
    public final RandomSource f_46441_;

    private final ResourceKey<Level> dimension;
    private final DimensionType dimensionType;
    private final LevelData levelData;
    private final WorldBorder worldBorder = new WorldBorder();
    private ChunkSource defaultChunkSource;
    private final Map<Integer, Entity> entitiesById = new LinkedHashMap<>();
    private final Map<UUID, Entity> entitiesByUuid = new HashMap<>();
    private final PriorityQueue<ScheduledTick> scheduledTicks = new PriorityQueue<>();
    private long tickSequence;
    private net.minecraft.world.damagesource.DamageSources damageSources;
    protected float rainLevel;
    protected float thunderLevel;

    protected Level(LevelData levelData, ResourceKey<Level> dimension, DimensionType dimensionType, boolean isClientSide, long seed) {
        super(Level.class);
        this.levelData = levelData;
        this.dimension = dimension;
        this.dimensionType = dimensionType;
        this.isClientSide = isClientSide;
        this.f_46443_ = isClientSide;
        this.random = RandomSource.create(seed);
        this.f_46441_ = this.random;
    }

    // ---- identity and time ----
    public ResourceKey<Level> dimension() { return dimension; }
    public ResourceKey<Level> m_46472_() { return dimension(); }
    @Override public DimensionType dimensionType() { return dimensionType; }
    @Override public DimensionType m_6042_() { return dimensionType(); }
    @Override public boolean isClientSide() { return isClientSide; }
    @Override public boolean m_5776_() { return isClientSide(); }
    @Override public LevelData getLevelData() { return levelData; }
    @Override public RandomSource getRandom() { return random; }
    @Override public RandomSource m_213780_() { return getRandom(); }
    @Override public MinecraftServer getServer() { return null; }
    @Override public MinecraftServer m_7654_() { return getServer(); }
    @Override public WorldBorder getWorldBorder() { return worldBorder; }
    @Override public net.minecraft.core.RegistryAccess registryAccess() { MinecraftServer s = getServer(); return s != null ? s.registryAccess() : net.minecraft.core.RegistryAccess.BUILTIN; }
    public net.minecraft.world.damagesource.DamageSources damageSources() {
        if (damageSources == null) damageSources = new net.minecraft.world.damagesource.DamageSources(registryAccess());
        return damageSources;
    }
    public net.minecraft.world.damagesource.DamageSources m_269111_() { return damageSources(); }
    @Override public net.minecraft.world.Difficulty getDifficulty() { MinecraftServer s = getServer(); return s != null ? s.getDifficulty() : net.minecraft.world.Difficulty.NORMAL; }
    public net.minecraft.world.Difficulty m_46791_() { return getDifficulty(); }
    /** The local difficulty: the level's, growing with the time of day and the moon (chunks are not counted as lived in). */
    @Override public net.minecraft.world.DifficultyInstance getCurrentDifficultyAt(BlockPos pos) {
        return new net.minecraft.world.DifficultyInstance(getDifficulty(), getDayTime(), 0L, getMoonBrightness());
    }
    public int getMoonPhase() { return (int) (getDayTime() / 24000L % 8L + 8L) % 8; }
    public int m_46940_() { return getMoonPhase(); }
    /** The part of the day (0 at noon... 0.5 at midnight), from the time of day. */
    public float getTimeOfDay(float partialTick) {
        // A fixed dimension time is ignored here. Minecraft's dimension type puts its fixed time,
        // when it has one, in place of the day time in this formula.
        double d = (getDayTime() % 24000L) / 24000.0D - 0.25D;
        d = d - Math.floor(d);
        double e = 0.5D - Math.cos(d * Math.PI) / 2.0D;
        return (float) ((d * 2.0D + e) / 3.0D);
    }
    public float m_46942_(float partialTick) { return getTimeOfDay(partialTick); }
    public float getSunAngle(float partialTick) { return getTimeOfDay(partialTick) * ((float) Math.PI * 2F); }
    public float m_46490_(float partialTick) { return getSunAngle(partialTick); }
    public static boolean isInWorldBounds(BlockPos pos) { return pos.getY() >= -20000000 && pos.getY() < 20000000 && pos.getX() >= -30000000 && pos.getZ() >= -30000000 && pos.getX() < 30000000 && pos.getZ() < 30000000; }
    public boolean m_46739_(BlockPos pos) { return !isOutsideBuildHeight(pos) && isInWorldBounds(pos); }
    public float getMoonBrightness() { return MOON_BRIGHTNESS_PER_PHASE[(int) (getDayTime() / 24000L % 8L + 8L) % 8]; }
    private static final float[] MOON_BRIGHTNESS_PER_PHASE = {1.0F, 0.75F, 0.5F, 0.25F, 0.0F, 0.25F, 0.5F, 0.75F};
    public net.minecraft.world.item.crafting.RecipeManager getRecipeManager() { MinecraftServer s = getServer(); return s != null ? s.getRecipeManager() : null; }
    public net.minecraft.world.item.crafting.RecipeManager m_7465_() { return getRecipeManager(); }
    public net.minecraft.core.RegistryAccess m_9598_() { return registryAccess(); }
    @Override public int getSeaLevel() { return 63; }
    @Override public int m_5736_() { return getSeaLevel(); }
    @Override public int getHeight() { return dimensionType.height(); }
    @Override public int m_141928_() { return getHeight(); }
    @Override public int getMinBuildHeight() { return dimensionType.minY(); }
    @Override public int m_141937_() { return getMinBuildHeight(); }

    @Override public long getGameTime() { return levelData.getGameTime(); }
    public long m_46467_() { return getGameTime(); }
    public long getDayTime() { return levelData.getDayTime(); }
    public long m_46468_() { return getDayTime(); }
    @Override public long dayTime() { return getDayTime(); }
    /**
     * Day here is a time window. Minecraft instead needs a dimension without fixed time and a sky
     * darkness under 4, which rain and thunder also raise.
     */
    public boolean isDay() { long t = getDayTime() % 24000L; return t < 12300L || t > 23850L; }
    public boolean m_46461_() { return isDay(); }
    public boolean isNight() { return !isDay(); }

    public boolean isRaining() { return levelData.isRaining(); }
    public boolean m_46471_() { return isRaining(); }
    public boolean isThundering() { return levelData.isThundering(); }
    public boolean m_46470_() { return isThundering(); }
    /**
     * Rain jumps between 0 and 1 and the partial tick is ignored. Minecraft blends the previous
     * and current rain levels, which fade in and out over many ticks.
     */
    public float getRainLevel(float partialTick) { return levelData.isRaining() ? 1.0F : 0.0F; }
    public float m_46722_(float partialTick) { return getRainLevel(partialTick); }
    public float getThunderLevel(float partialTick) { return levelData.isThundering() ? 1.0F : 0.0F; }
    public float m_46661_(float partialTick) { return getThunderLevel(partialTick); }
    public boolean isRainingAt(BlockPos pos) {
        // The biome is not consulted here. Minecraft also needs the biome's precipitation at pos
        // to be rain, so snowy or dry biomes give false there.
        return isRaining() && canSeeSky(pos) && getHeight(Heightmap.Types.MOTION_BLOCKING, pos.getX(), pos.getZ()) <= pos.getY();
    }
    public boolean m_46758_(BlockPos pos) { return isRainingAt(pos); }

    public GameRules getGameRules() { return levelData.getGameRules(); }
    public GameRules m_46469_() { return getGameRules(); }

    // ---- chunks ----
    @Override
    public ChunkSource getChunkSource() {
        if (defaultChunkSource == null) defaultChunkSource = new ChunkSource(this, null);
        return defaultChunkSource;
    }
    @Override public ChunkSource m_7726_() { return getChunkSource(); }

    @Override public LevelChunk getChunk(int x, int z) { return getChunkSource().getChunk(x, z, true); }
    @Override public LevelChunk m_6325_(int x, int z) { return getChunk(x, z); }
    public net.minecraft.world.level.chunk.ChunkAccess getChunk(int x, int z, net.minecraft.world.level.chunk.ChunkStatus status, boolean load) { return getChunkSource().getChunk(x, z, load); }
    public net.minecraft.world.level.chunk.ChunkAccess m_6522_(int x, int z, net.minecraft.world.level.chunk.ChunkStatus status, boolean load) { return getChunk(x, z, status, load); }
    public LevelChunk getChunkAt(BlockPos pos) { return getChunk(pos.getX() >> 4, pos.getZ() >> 4); }
    public LevelChunk m_46745_(BlockPos pos) { return getChunkAt(pos); }
    @Override public boolean hasChunk(int x, int z) { return getChunkSource().hasChunk(x, z); }
    @Override public boolean m_7232_(int x, int z) { return hasChunk(x, z); }

    @Override
    public int getHeight(Heightmap.Types type, int x, int z) {
        if (x < -30000000 || z < -30000000 || x >= 30000000 || z >= 30000000) return getSeaLevel() + 1;
        // An unloaded chunk is loaded here to read its heightmap. Minecraft returns the minimum
        // build height for a chunk that is not loaded.
        return getChunk(x >> 4, z >> 4).getHeight(type, x & 15, z & 15) + 1;
    }

    /** The biome stored in the chunk at the position's quarter cell. */
    @Override
    public Holder<Biome> getBiome(BlockPos pos) { return getNoiseBiome(pos.getX() >> 2, pos.getY() >> 2, pos.getZ() >> 2); }
    @Override public Holder<Biome> m_204166_(BlockPos pos) { return getBiome(pos); }

    // ---- light ----
    /**
     * Sky light: full above the highest motion-blocking block of the column, none below it. Block light: the
     * brightest source within 15 blocks, less one per block of distance (walls are not reckoned).
     */
    @Override
    public int getBrightness(LightLayer layer, BlockPos pos) {
        if (layer == LightLayer.SKY) {
            if (!dimensionType.hasSkyLight()) return 0;
            return pos.getY() >= getHeight(Heightmap.Types.MOTION_BLOCKING, pos.getX(), pos.getZ()) ? 15 : 0;
        }
        int best = 0;
        int cx = pos.getX() >> 4, cz = pos.getZ() >> 4;
        for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
            LevelChunk c = getChunkSource().getChunkNow(cx + dx, cz + dz);
            if (c == null) continue;
            for (long l : c.lightSources()) {
                int d = Math.abs(BlockPos.getX(l) - pos.getX()) + Math.abs(BlockPos.getY(l) - pos.getY()) + Math.abs(BlockPos.getZ(l) - pos.getZ());
                if (d >= 15) continue;
                int v = c.getBlockState(BlockPos.of(l)).getLightEmission() - d;
                if (v > best) best = v;
            }
        }
        return best;
    }
    @Override public int m_45517_(LightLayer layer, BlockPos pos) { return getBrightness(layer, pos); }
    @Override public boolean canSeeSky(BlockPos pos) { return getBrightness(LightLayer.SKY, pos) >= 15; }
    @Override public boolean m_45527_(BlockPos pos) { return canSeeSky(pos); }

    // ---- blocks ----
    @Override
    public BlockState getBlockState(BlockPos pos) {
        if (isOutsideBuildHeight(pos)) return Blocks.VOID_AIR.defaultBlockState();
        return getChunk(pos.getX() >> 4, pos.getZ() >> 4).getBlockState(pos);
    }
    @Override public BlockState m_8055_(BlockPos pos) { return getBlockState(pos); }

    @Override
    public FluidState getFluidState(BlockPos pos) {
        if (isOutsideBuildHeight(pos)) return net.minecraft.world.level.material.Fluids.EMPTY.defaultFluidState();
        return getBlockState(pos).getFluidState();
    }
    @Override public FluidState m_6425_(BlockPos pos) { return getFluidState(pos); }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        if (isOutsideBuildHeight(pos)) return null;
        return getChunk(pos.getX() >> 4, pos.getZ() >> 4).getBlockEntity(pos);
    }
    @Override public BlockEntity m_7702_(BlockPos pos) { return getBlockEntity(pos); }

    public void setBlockEntity(BlockEntity be) {
        BlockPos pos = be.getBlockPos();
        if (isOutsideBuildHeight(pos)) return;
        getChunkAt(pos).addAndRegisterBlockEntity(be);
    }
    public void removeBlockEntity(BlockPos pos) { getChunkAt(pos).removeBlockEntity(pos); }

    @Override
    public boolean isStateAtPosition(BlockPos pos, Predicate<BlockState> test) { return test.test(getBlockState(pos)); }

    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags) { return setBlock(pos, state, flags, 512); }
    @Override public boolean m_7731_(BlockPos pos, BlockState state, int flags) { return setBlock(pos, state, flags); }

    /** Writes the state into its chunk and runs the host's follow-ups (placing, neighbour and shape updates) by flags. */
    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        if (isOutsideBuildHeight(pos)) return false;
        if (!isClientSide && isDebug()) return false;
        pos = pos.immutable();
        LevelChunk chunk = getChunkAt(pos);
        BlockState old = chunk.setBlockState(pos, state, (flags & Block.UPDATE_MOVE_BY_PISTON) != 0);
        if (old == null) return false;
        BlockState now = getBlockState(pos);
        if (now == state) {
            // Neighbour and shape updates run, but the flag that sends the change to clients never
            // reaches sendBlockUpdated, and comparators hear nothing of analog-output changes.
            // Minecraft does both.
            if ((flags & Block.UPDATE_NEIGHBORS) != 0) {
                updateNeighborsAt(pos, old.getBlock());
            }
            if ((flags & Block.UPDATE_KNOWN_SHAPE) == 0 && recursionLeft > 0) {
                int f = flags & ~(Block.UPDATE_NEIGHBORS | Block.UPDATE_SUPPRESS_DROPS);
                old.updateIndirectNeighbourShapes(this, pos, f, recursionLeft - 1);
                state.updateNeighbourShapes(this, pos, f, recursionLeft - 1);
                state.updateIndirectNeighbourShapes(this, pos, f, recursionLeft - 1);
            }
            onBlockStateChange(pos, old, now);
        }
        return true;
    }
    @Override public boolean m_6933_(BlockPos pos, BlockState state, int flags, int recursionLeft) { return setBlock(pos, state, flags, recursionLeft); }

    public void onBlockStateChange(BlockPos pos, BlockState oldState, BlockState newState) {}

    public boolean isDebug() { return false; }
    public boolean m_46659_() { return isDebug(); }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) { return setBlock(pos, state, Block.UPDATE_ALL); }
    public boolean m_46597_(BlockPos pos, BlockState state) { return setBlockAndUpdate(pos, state); }

    @Override
    public boolean removeBlock(BlockPos pos, boolean isMoving) {
        FluidState fluid = getFluidState(pos);
        return setBlock(pos, fluid.createLegacyBlock(), Block.UPDATE_ALL | (isMoving ? Block.UPDATE_MOVE_BY_PISTON : 0));
    }
    @Override public boolean m_7471_(BlockPos pos, boolean isMoving) { return removeBlock(pos, isMoving); }

    @Override
    public boolean destroyBlock(BlockPos pos, boolean dropBlock, Entity breaker, int recursionLeft) {
        BlockState state = getBlockState(pos);
        if (state.isAir()) return false;
        FluidState fluid = getFluidState(pos);
        if (dropBlock && this instanceof ServerLevel server) {
            BlockEntity be = state.hasBlockEntity() ? getBlockEntity(pos) : null;
            Block.dropResources(state, server, pos, be, breaker, net.minecraft.world.item.ItemStack.EMPTY);
        }
        boolean done = setBlock(pos, fluid.createLegacyBlock(), Block.UPDATE_ALL, recursionLeft);
        if (done) gameEvent(breaker, GameEvent.BLOCK_DESTROY, pos);
        return done;
    }
    @Override public boolean m_7740_(BlockPos pos, boolean dropBlock, Entity breaker, int recursionLeft) { return destroyBlock(pos, dropBlock, breaker, recursionLeft); }

    public void setBlocksDirty(BlockPos pos, BlockState oldState, BlockState newState) {}
    public void m_6550_(BlockPos pos, BlockState oldState, BlockState newState) { setBlocksDirty(pos, oldState, newState); }
    public void destroyBlockProgress(int breakerId, BlockPos pos, int progress) {}
    public void m_6801_(int breakerId, BlockPos pos, int progress) { destroyBlockProgress(breakerId, pos, progress); }

    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {}
    public void m_7260_(BlockPos pos, BlockState oldState, BlockState newState, int flags) { sendBlockUpdated(pos, oldState, newState, flags); }

    /** Tells the six neighbours that the block at pos changed. */
    public void updateNeighborsAt(BlockPos pos, Block changed) {
        // Neighbours are told in Direction order (down, up, north, south, west, east), nested
        // updates recurse, and no Forge NeighborNotifyEvent is posted. Minecraft with Forge posts
        // that cancelable event, queues nested updates and uses the order west, east, down, up,
        // north, south.
        for (Direction d : Direction.values()) neighborChanged(pos.relative(d), changed, pos);
    }

    public void neighborChanged(BlockPos pos, Block changed, BlockPos from) {
        if (isClientSide || isOutsideBuildHeight(pos) || !hasChunkAt(pos)) return;
        getBlockState(pos).neighborChanged(this, pos, changed, from, false);
    }

    @Override
    public void blockUpdated(BlockPos pos, Block block) { updateNeighborsAt(pos, block); }

    /** Whether a neighbouring block gives redstone power towards pos (the stand-in's blocks give none unless they report a signal). */
    public boolean hasNeighborSignal(BlockPos pos) {
        for (Direction d : Direction.values()) {
            BlockPos n = pos.relative(d);
            // Only the neighbour's own signal counts here. Minecraft also counts power a solid
            // neighbour conducts from blocks strongly powering it.
            if (getBlockState(n).getSignal(this, n, d) > 0) return true;
        }
        return false;
    }

    // ---- ticks ----
    @Override public net.minecraft.world.ticks.LevelTickAccess<Block> getBlockTicks() {
        return (pos, block) -> scheduledTicks.stream().anyMatch(t -> t.block == block && t.pos.equals(pos));
    }
    @Override
    public void scheduleTick(BlockPos pos, Block block, int delay) {
        // Each call queues another tick even when the same block or fluid is already pending at
        // pos. Minecraft keeps one pending tick per position and block or fluid and ignores later
        // requests.
        scheduledTicks.add(new ScheduledTick(pos.immutable(), block, null, getGameTime() + delay, tickSequence++));
    }
    @Override
    public void scheduleTick(BlockPos pos, Fluid fluid, int delay) {
        scheduledTicks.add(new ScheduledTick(pos.immutable(), null, fluid, getGameTime() + delay, tickSequence++));
    }

    /** Runs the block and fluid ticks that are due (server levels call this once a tick). */
    protected void runScheduledTicks() {
        if (!(this instanceof ServerLevel server)) return;
        long now = getGameTime();
        List<ScheduledTick> due = new ArrayList<>();
        while (!scheduledTicks.isEmpty() && scheduledTicks.peek().due <= now) due.add(scheduledTicks.poll());
        for (ScheduledTick t : due) {
            // A due tick in an unloaded chunk is dropped for good here. Minecraft stores pending
            // ticks with their chunk and runs them once it is loaded again.
            if (!hasChunkAt(t.pos)) continue;
            BlockState state = getBlockState(t.pos);
            if (t.block != null && state.is(t.block)) {
                state.tick(server, t.pos, random);
            } else if (t.fluid != null) {
                FluidState fs = getFluidState(t.pos);
                if (fs.getType() == t.fluid) fs.tick(this, t.pos);
            }
        }
    }

    /** Random ticks in every loaded chunk section, then the tickers of the loaded block entities. */
    protected void tickChunks(int randomTickSpeed) {
        if (!(this instanceof ServerLevel server)) return;
        // Every loaded chunk is random-ticked here. Minecraft random-ticks only entity-ticking
        // chunks with a player within 128 blocks.
        for (LevelChunk chunk : getChunkSource().loadedChunks()) {
            if (randomTickSpeed > 0) {
                LevelChunkSection[] sections = chunk.getSections();
                for (int i = 0; i < sections.length; i++) {
                    LevelChunkSection section = sections[i];
                    if (section.hasOnlyAir()) continue;
                    int baseY = getSectionYFromSectionIndex(i) << 4;
                    for (int n = 0; n < randomTickSpeed; n++) {
                        int lx = random.nextInt(16), ly = random.nextInt(16), lz = random.nextInt(16);
                        BlockState s = section.getBlockState(lx, ly, lz);
                        // Only the block state is random-ticked. Minecraft's server also
                        // random-ticks the state's fluid when that fluid ticks randomly, as lava
                        // does to start fires.
                        if (s.isRandomlyTicking()) {
                            s.randomTick(server, new BlockPos(chunk.getPos().getMinBlockX() + lx, baseY + ly, chunk.getPos().getMinBlockZ() + lz), random);
                        }
                    }
                }
            }
            for (BlockEntity be : new ArrayList<>(chunk.getBlockEntities().values())) {
                if (be.isRemoved() || !chunk.hasTicker(be.getBlockPos())) continue;
                tickBlockEntity(be);
            }
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void tickBlockEntity(BlockEntity be) {
        BlockState state = getBlockState(be.getBlockPos());
        if (!(state.getBlock() instanceof net.minecraft.world.level.block.EntityBlock eb)) return;
        BlockEntityTicker ticker = eb.getTicker(this, state, be.getType());
        if (ticker != null) ticker.tick(this, be.getBlockPos(), state, be);
    }

    private record ScheduledTick(BlockPos pos, Block block, Fluid fluid, long due, long seq) implements Comparable<ScheduledTick> {
        @Override
        public int compareTo(ScheduledTick o) {
            int c = Long.compare(due, o.due);
            return c != 0 ? c : Long.compare(seq, o.seq);
        }
    }

    // ---- entities ----
    /** Adds the entity to the level (posting EntityJoinLevelEvent, which may refuse it). */
    @Override
    public boolean addFreshEntity(Entity entity) {
        if (entity.isRemoved()) return false;
        if (entitiesByUuid.containsKey(entity.getUUID())) return false;
        if (net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.EntityJoinLevelEvent(entity, this, false))) return false;
        entitiesById.put(entity.getId(), entity);
        entitiesByUuid.put(entity.getUUID(), entity);
        entity.onAddedToLevel();
        return true;
    }
    @Override public boolean m_7967_(Entity entity) { return addFreshEntity(entity); }

    /** Drops removed entities from the level (posting EntityLeaveLevelEvent). */
    protected void purgeRemovedEntities() {
        Iterator<Entity> it = entitiesById.values().iterator();
        while (it.hasNext()) {
            Entity e = it.next();
            if (e.isRemoved()) {
                it.remove();
                entitiesByUuid.remove(e.getUUID());
                net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.EntityLeaveLevelEvent(e, this));
                e.onRemovedFromLevel();
            }
        }
    }

    /** The entities held by the level, live ones first in the order they were added. */
    protected List<Entity> entityList() {
        List<Entity> out = new ArrayList<>();
        for (Entity e : entitiesById.values()) if (!e.isRemoved()) out.add(e);
        return out;
    }

    /** Forge: the parts of the level's live multipart entities. */
    public Collection<net.minecraftforge.entity.PartEntity<?>> getPartEntities() {
        List<net.minecraftforge.entity.PartEntity<?>> out = new ArrayList<>();
        for (Entity e : entitiesById.values()) {
            if (e.isRemoved() || !e.isMultipartEntity() || e.getParts() == null) continue;
            for (net.minecraftforge.entity.PartEntity<?> p : e.getParts()) out.add(p);
        }
        return out;
    }

    public Entity getEntity(int id) {
        Entity e = entitiesById.get(id);
        return e == null || e.isRemoved() ? null : e;
    }
    public Entity m_6815_(int id) { return getEntity(id); }

    protected Entity entityByUuid(UUID id) {
        Entity e = entitiesByUuid.get(id);
        return e == null || e.isRemoved() ? null : e;
    }

    @Override
    public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> filter) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : entitiesById.values()) {
            if (e == except || e.isRemoved()) continue;
            // Parts of multipart entities are not returned here or by the other lookups below.
            // Minecraft with Forge adds them when they pass the same box and filter tests.
            if (e.getBoundingBox().intersects(box) && (filter == null || filter.test(e))) out.add(e);
        }
        return out;
    }
    @Override public List<Entity> m_6249_(Entity except, AABB box, Predicate<? super Entity> filter) { return getEntities(except, box, filter); }

    @Override
    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : entitiesById.values()) {
            if (e.isRemoved() || !type.isInstance(e)) continue;
            T t = type.cast(e);
            if (e.getBoundingBox().intersects(box) && (filter == null || filter.test(t))) out.add(t);
        }
        return out;
    }
    @Override public <T extends Entity> List<T> m_6443_(Class<T> type, AABB box, Predicate<? super T> filter) { return getEntitiesOfClass(type, box, filter); }

    public <T extends Entity> List<T> getEntities(net.minecraft.world.level.entity.EntityTypeTest<Entity, T> test, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : entitiesById.values()) {
            if (e.isRemoved()) continue;
            T t = test.tryCast(e);
            if (t != null && e.getBoundingBox().intersects(box) && (filter == null || filter.test(t))) out.add(t);
        }
        return out;
    }
    public <T extends Entity> List<T> m_142425_(net.minecraft.world.level.entity.EntityTypeTest<Entity, T> test, AABB box, Predicate<? super T> filter) { return getEntities(test, box, filter); }

    /** Up to limit entities of the test's type in the box that the filter accepts, added to out. */
    public <T extends Entity> void getEntities(net.minecraft.world.level.entity.EntityTypeTest<Entity, T> test, AABB box, Predicate<? super T> filter, List<? super T> out, int limit) {
        for (Entity e : entitiesById.values()) {
            if (e.isRemoved()) continue;
            T t = test.tryCast(e);
            if (t != null && e.getBoundingBox().intersects(box) && filter.test(t)) {
                out.add(t);
                if (out.size() >= limit) return;
            }
        }
    }
    public <T extends Entity> void getEntities(net.minecraft.world.level.entity.EntityTypeTest<Entity, T> test, AABB box, Predicate<? super T> filter, List<? super T> out) {
        getEntities(test, box, filter, out, Integer.MAX_VALUE);
    }

    @Override
    public List<? extends Player> players() {
        List<Player> out = new ArrayList<>();
        for (Entity e : entitiesById.values()) if (!e.isRemoved() && e instanceof Player p) out.add(p);
        return out;
    }
    @Override public List<? extends Player> m_6907_() { return players(); }

    public Player getNearestPlayer(double x, double y, double z, double maxDist, Predicate<Entity> filter) {
        Player best = null;
        double bestD = Double.MAX_VALUE;
        for (Player p : players()) {
            if (filter != null && !filter.test(p)) continue;
            double d = p.distanceToSqr(x, y, z);
            if ((maxDist < 0.0D || d < maxDist * maxDist) && d < bestD) { best = p; bestD = d; }
        }
        return best;
    }
    public Player getNearestPlayer(double x, double y, double z, double maxDist, boolean creativeToo) {
        // Here true lets every player count and false leaves out creative players and spectators.
        // In Minecraft, true leaves out creative players and spectators and false leaves out only
        // spectators, which also changes the Entity overload below.
        return getNearestPlayer(x, y, z, maxDist, e -> creativeToo || !((Player) e).isCreative() && !e.isSpectator());
    }
    public Player m_45924_(double x, double y, double z, double maxDist, boolean creativeToo) { return getNearestPlayer(x, y, z, maxDist, creativeToo); }
    public Player getNearestPlayer(Entity from, double maxDist) { return getNearestPlayer(from.getX(), from.getY(), from.getZ(), maxDist, false); }

    public Player m_5788_(double x, double y, double z, double maxDist, Predicate<Entity> filter) { return getNearestPlayer(x, y, z, maxDist, filter); }

    public boolean hasNearbyAlivePlayer(double x, double y, double z, double range) {
        // A negative range matches almost no one here: range -1 squares to 1, so only players
        // within one block count. Minecraft treats a negative range as unlimited.
        for (Player p : players()) if (!p.isSpectator() && p.isAlive() && p.distanceToSqr(x, y, z) < range * range) return true;
        return false;
    }
    public boolean m_45914_(double x, double y, double z, double range) { return hasNearbyAlivePlayer(x, y, z, range); }

    /** The entity of the list nearest to the point that the conditions accept for the looker. */
    public <T extends net.minecraft.world.entity.LivingEntity> T getNearestEntity(List<? extends T> list, net.minecraft.world.entity.ai.targeting.TargetingConditions conditions,
                                                                                 net.minecraft.world.entity.LivingEntity looker, double x, double y, double z) {
        T best = null;
        double bestD = -1.0D;
        for (T e : list) {
            if (!conditions.test(looker, e)) continue;
            double d = e.distanceToSqr(x, y, z);
            if (bestD == -1.0D || d < bestD) { bestD = d; best = e; }
        }
        return best;
    }
    public <T extends net.minecraft.world.entity.LivingEntity> T m_45982_(List<? extends T> list, net.minecraft.world.entity.ai.targeting.TargetingConditions conditions,
                                                                         net.minecraft.world.entity.LivingEntity looker, double x, double y, double z) {
        return getNearestEntity(list, conditions, looker, x, y, z);
    }
    public Player getNearestPlayer(net.minecraft.world.entity.ai.targeting.TargetingConditions conditions, net.minecraft.world.entity.LivingEntity looker) {
        return getNearestEntity(players(), conditions, looker, looker.getX(), looker.getY(), looker.getZ());
    }
    public Player getNearestPlayer(net.minecraft.world.entity.ai.targeting.TargetingConditions conditions, net.minecraft.world.entity.LivingEntity looker, double x, double y, double z) {
        return getNearestEntity(players(), conditions, looker, x, y, z);
    }
    public Player m_45946_(net.minecraft.world.entity.ai.targeting.TargetingConditions conditions, net.minecraft.world.entity.LivingEntity looker) { return getNearestPlayer(conditions, looker); }
    public <T extends net.minecraft.world.entity.LivingEntity> T getNearestEntity(Class<? extends T> type, net.minecraft.world.entity.ai.targeting.TargetingConditions conditions,
                                                                                 net.minecraft.world.entity.LivingEntity looker, double x, double y, double z, AABB box) {
        return getNearestEntity(getEntitiesOfClass(type, box, e -> true), conditions, looker, x, y, z);
    }
    public <T extends net.minecraft.world.entity.LivingEntity> T m_45963_(Class<? extends T> type, net.minecraft.world.entity.ai.targeting.TargetingConditions conditions,
                                                                         net.minecraft.world.entity.LivingEntity looker, double x, double y, double z, AABB box) {
        return getNearestEntity(type, conditions, looker, x, y, z, box);
    }

    // ---- explosions ----
    public Explosion explode(Entity source, double x, double y, double z, float radius, ExplosionInteraction interaction) {
        return explode(source, null, null, x, y, z, radius, false, interaction);
    }
    public Explosion explode(Entity source, double x, double y, double z, float radius, boolean fire, ExplosionInteraction interaction) {
        return explode(source, null, null, x, y, z, radius, fire, interaction);
    }
    /** Makes and sets off an explosion (posting ExplosionEvent.Start, which may stop it). */
    public Explosion explode(Entity source, net.minecraft.world.damagesource.DamageSource damage, Object calculator,
                             double x, double y, double z, float radius, boolean fire, ExplosionInteraction interaction) {
        Explosion.BlockInteraction bi = switch (interaction) {
            case NONE -> Explosion.BlockInteraction.KEEP;
            // MOB reads the mobGriefing rule directly. Minecraft with Forge posts a mob-griefing
            // event for the source entity, whose answer can override the rule.
            case BLOCK, MOB -> getGameRules().getBoolean(GameRules.RULE_MOBGRIEFING) || interaction == ExplosionInteraction.BLOCK ? Explosion.BlockInteraction.DESTROY_WITH_DECAY : Explosion.BlockInteraction.KEEP;
            case TNT -> Explosion.BlockInteraction.DESTROY_WITH_DECAY;
        };
        Explosion e = new Explosion(this, source, damage, x, y, z, radius, fire, bi);
        if (net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.level.ExplosionEvent.Start(this, e))) return e;
        // A client-side level skips the blast here. Minecraft's base level explodes on either side
        // and finalizes with particles on.
        if (!isClientSide) {
            e.explode();
            e.finalizeExplosion(false);
        }
        return e;
    }

    public Player getPlayerByUUID(UUID id) {
        for (Player p : players()) if (p.getUUID().equals(id)) return p;
        return null;
    }

    // ---- effects that only a client shows ----
    @Override public void playSound(Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {}
    public void playSound(Player except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {}
    public void m_6263_(Player except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) { playSound(except, x, y, z, sound, source, volume, pitch); }
    public void playSound(Player except, Entity at, SoundEvent sound, SoundSource source, float volume, float pitch) {}
    public void playLocalSound(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch, boolean distanceDelay) {}
    public void m_7785_(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch, boolean distanceDelay) { playLocalSound(x, y, z, sound, source, volume, pitch, distanceDelay); }
    @Override public void addParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {}
    @Override public void levelEvent(Player except, int type, BlockPos pos, int data) {}
    public void globalLevelEvent(int type, BlockPos pos, int data) {}
    public void m_6798_(int type, BlockPos pos, int data) { globalLevelEvent(type, pos, data); }
    /**
     * Game events are dropped, so listeners such as sculk sensors never hear them. Minecraft's
     * server level passes them to nearby listeners.
     */
    @Override public void gameEvent(Entity source, GameEvent event, BlockPos pos) {}
    /** Hands the event byte to the entity's own handler (the stand-in has no clients to send it to). */
    public void broadcastEntityEvent(Entity entity, byte event) { entity.m_7822_(event); }
    public void m_7605_(Entity entity, byte event) { broadcastEntityEvent(entity, event); }

    /**
     * Nothing is closed here. Minecraft's level closes its chunk source.
     */
    @Override
    public void close() {}

    @Override
    public String toString() { return getClass().getSimpleName() + "[" + dimension.location() + "]"; }

    public enum ExplosionInteraction {
        NONE, BLOCK, MOB, TNT
    }
}
