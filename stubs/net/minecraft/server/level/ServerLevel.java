// Stand-in for Minecraft 1.20.1's net.minecraft.server.level.ServerLevel (plain host stand-in, not the real class).
package net.minecraft.server.level;

import java.util.List;
import java.util.function.BooleanSupplier;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.storage.ServerLevelData;

/** A level on the server: held in memory, ticked by its server. */
public class ServerLevel extends Level implements net.minecraft.world.level.WorldGenLevel {
    private final net.minecraft.world.TickRateManager tickRateManager = new net.minecraft.world.TickRateManager();
    public net.minecraft.world.TickRateManager tickRateManager() { return tickRateManager; }
    private final MinecraftServer server;
    private final ServerLevelData serverLevelData;
    private final ServerChunkCache chunkSource;
    private final DimensionDataStorage dataStorage;
    private BlockPos spawnPos = BlockPos.ZERO;
    private final long seed;
    private final it.unimi.dsi.fastutil.longs.LongSet forcedChunks = new it.unimi.dsi.fastutil.longs.LongOpenHashSet();
    private final net.minecraft.world.entity.ai.village.poi.PoiManager poiManager = new net.minecraft.world.entity.ai.village.poi.PoiManager();
    public boolean noSave;
    private final net.minecraft.world.level.portal.PortalForcer portalForcer = new net.minecraft.world.level.portal.PortalForcer(this);

    public ServerLevel(MinecraftServer server, ServerLevelData levelData, ResourceKey<Level> dimension, DimensionType dimensionType,
                       ChunkGenerator generator, long seed) {
        super(levelData, dimension, dimensionType, false, seed);
        this.server = server;
        this.serverLevelData = levelData;
        this.seed = seed;
        this.chunkSource = new ServerChunkCache(this, generator);
        // The overworld's saved data lies in <world>/data, another dimension's in <world>/dimensions/<namespace>/<path>/data.
        java.nio.file.Path folder = server.getWorldPath(net.minecraft.world.level.storage.LevelResource.ROOT);
        if (dimension != Level.OVERWORLD) folder = folder.resolve("dimensions").resolve(dimension.location().getNamespace()).resolve(dimension.location().getPath());
        this.dataStorage = new DimensionDataStorage(folder.resolve("data").toFile());
    }

    /** Saves the level: Forge's LevelEvent.Save, then its saved data (nothing when saving is off). */
    public void save() {
        if (noSave) return;
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.level.LevelEvent.Save(this));
        dataStorage.save();
    }

    @Override public MinecraftServer getServer() { return server; }
    @Override public long getSeed() { return seed; }
    @Override public ServerLevel getLevel() { return this; }
    @Override public ServerChunkCache getChunkSource() { return chunkSource; }
    @Override public ServerChunkCache m_7726_() { return getChunkSource(); }

    public DimensionDataStorage getDataStorage() { return dataStorage; }
    public DimensionDataStorage m_8895_() { return getDataStorage(); }
    public StructureTemplateManager getStructureManager() { return server.getStructureManager(); }
    public StructureTemplateManager m_215082_() { return getStructureManager(); }
    public boolean noSave() { return noSave; }
    public boolean m_7441_() { return noSave(); }

    public BlockPos getSharedSpawnPos() { return spawnPos; }
    public BlockPos m_220360_() { return getSharedSpawnPos(); }
    /**
     * The angle argument is ignored in this stub, and the position is kept only in this object.
     * The real class writes both the position and the angle to the level data.
     */
    public void setDefaultSpawnPos(BlockPos pos, float angle) { this.spawnPos = pos.immutable(); }

    /** Keeps the chunk loaded or lets it go (every chunk of the stand-in stays loaded once made). */
    public boolean setChunkForced(int x, int z, boolean forced) {
        chunkSource.updateChunkForced(new net.minecraft.world.level.ChunkPos(x, z), forced);
        long key = net.minecraft.world.level.ChunkPos.asLong(x, z);
        if (forced) forcedChunks.add(key); else forcedChunks.remove(key);
        // This stub returns true even when the chunk was already in that state. The real class
        // returns whether the forced set actually changed.
        return true;
    }
    public boolean m_8602_(int x, int z, boolean forced) { return setChunkForced(x, z, forced); }

    /** Particles are drawn by clients only; returns how many players in the level are within 32 blocks. */
    public <T extends ParticleOptions> int sendParticles(T type, double x, double y, double z, int count,
                                                         double dx, double dy, double dz, double speed) {
        // No packet goes out in this stub; only the count of nearby players is kept. The real
        // ServerLevel sends a particle packet to each player it counts here.
        int n = 0;
        for (ServerPlayer p : players()) if (p.distanceToSqr(x, y, z) < 32.0 * 32.0) n++;
        return n;
    }
    public <T extends ParticleOptions> int m_8767_(T type, double x, double y, double z, int count,
                                                   double dx, double dy, double dz, double speed) {
        return sendParticles(type, x, y, z, count, dx, dy, dz, speed);
    }
    /** Particles for one player; whether the player is near enough (512 blocks when forced, else 32). */
    public <T extends ParticleOptions> boolean sendParticles(ServerPlayer player, T type, boolean force, double x, double y, double z,
                                                             int count, double dx, double dy, double dz, double speed) {
        if (player.level() != this) return false;
        double range = force ? 512.0 : 32.0;
        return player.distanceToSqr(x, y, z) < range * range;
    }
    public <T extends ParticleOptions> boolean m_8624_(ServerPlayer player, T type, boolean force, double x, double y, double z,
                                                      int count, double dx, double dy, double dz, double speed) {
        return sendParticles(player, type, force, x, y, z, count, dx, dy, dz, speed);
    }

    @SuppressWarnings("unchecked")
    @Override public List<ServerPlayer> players() { return (List<ServerPlayer>) super.players(); }
    @Override public List<ServerPlayer> m_6907_() { return players(); }

    public Iterable<Entity> getAllEntities() { return entityList(); }
    public Iterable<Entity> m_8583_() { return getAllEntities(); }
    public Entity getEntity(java.util.UUID id) { return entityByUuid(id); }
    public Entity m_8791_(java.util.UUID id) { return getEntity(id); }
    /** The live entities the test accepts that pass the filter. */
    public <T extends Entity> List<? extends T> getEntities(net.minecraft.world.level.entity.EntityTypeTest<Entity, T> test,
                                                            java.util.function.Predicate<? super T> filter) {
        List<T> out = new java.util.ArrayList<>();
        for (Entity e : entityList()) {
            T t = test.tryCast(e);
            if (t != null && filter.test(t)) out.add(t);
        }
        return out;
    }
    public <T extends Entity> List<? extends T> m_143280_(net.minecraft.world.level.entity.EntityTypeTest<Entity, T> test,
                                                          java.util.function.Predicate<? super T> filter) {
        return getEntities(test, filter);
    }
    /** Every chunk of the stand-in's level ticks its entities. */
    public boolean isPositionEntityTicking(BlockPos pos) { return true; }
    public boolean m_143340_(BlockPos pos) { return isPositionEntityTicking(pos); }
    /**
     * This stub always returns true. The real class checks whether that chunk's entities have
     * finished loading.
     */
    public boolean areEntitiesLoaded(long chunkPos) { return true; }
    public it.unimi.dsi.fastutil.longs.LongSet getForcedChunks() { return forcedChunks; }

    public net.minecraft.world.level.portal.PortalForcer getPortalForcer() { return portalForcer; }
    public net.minecraft.world.level.portal.PortalForcer m_8871_() { return getPortalForcer(); }
    public net.minecraft.world.entity.ai.village.poi.PoiManager getPoiManager() { return poiManager; }
    public net.minecraft.world.entity.ai.village.poi.PoiManager m_8904_() { return getPoiManager(); }
    /**
     * This stub always returns null, even for the End. In the real class, the End level holds its
     * dragon fight here.
     */
    public net.minecraft.world.level.dimension.end.EndDragonFight getDragonFight() { return null; }
    public net.minecraft.world.level.dimension.end.EndDragonFight m_8586_() { return getDragonFight(); }
    /** Sets the weather and how long it lasts (clear ticks, or rain/thunder ticks). */
    public void setWeatherParameters(int clearTime, int weatherTime, boolean raining, boolean thundering) {
        serverLevelData.setClearWeatherTime(clearTime);
        serverLevelData.setRainTime(weatherTime);
        serverLevelData.setThunderTime(weatherTime);
        serverLevelData.setRaining(raining);
        serverLevelData.setThundering(thundering);
    }
    public void m_8606_(int clearTime, int weatherTime, boolean raining, boolean thundering) {
        setWeatherParameters(clearTime, weatherTime, raining, thundering);
    }

    /** Counts the sleeping players again (nothing skips the night in the stand-in). */
    public void updateSleepingPlayerList() { }
    public void m_8878_() { updateSleepingPlayerList(); }

    /** Ticks one entity that rides nothing, then its passengers. */
    public void tickNonPassenger(Entity e) {
        if (e.isRemoved()) return;
        e.tick();
        for (Entity p : e.getPassengers()) tickPassenger(e, p);
    }

    private void tickPassenger(Entity vehicle, Entity passenger) {
        if (passenger.isRemoved() || passenger.getVehicle() != vehicle) return;
        passenger.tick();
        for (Entity p : passenger.getPassengers()) tickPassenger(passenger, p);
    }

    /** Hears of a block state change: the point of interest of the old state goes, the new state's comes. */
    public void onBlockStateChange(BlockPos pos, net.minecraft.world.level.block.state.BlockState oldState,
                                   net.minecraft.world.level.block.state.BlockState newState) {
        var oldType = net.minecraft.world.entity.ai.village.poi.PoiTypes.forState(oldState);
        var newType = net.minecraft.world.entity.ai.village.poi.PoiTypes.forState(newState);
        if (oldType.equals(newType)) return;
        if (oldType.isPresent()) poiManager.remove(pos);
        newType.ifPresent(type -> poiManager.add(pos, type));
    }

    /** One game tick: time, scheduled ticks, random ticks and block entities, then entities. */
    public void tick(BooleanSupplier hasTimeLeft) {
        // The other dimensions share the overworld's level data, so its tick alone moves the clock.
        if (dimension() == Level.OVERWORLD) {
            serverLevelData.setGameTime(serverLevelData.getGameTime() + 1L);
            if (getGameRules().getBoolean(GameRules.RULE_DAYLIGHT)) serverLevelData.setDayTime(serverLevelData.getDayTime() + 1L);
        }
        runScheduledTicks();
        tickChunks(getGameRules().getInt(GameRules.RULE_RANDOMTICKING));
        List<Entity> entities = entityList();
        for (Entity e : entities) {
            if (!e.isPassenger()) tickNonPassenger(e);
        }
        purgeRemovedEntities();
    }
}
