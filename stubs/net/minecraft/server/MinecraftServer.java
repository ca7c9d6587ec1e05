// Stand-in for Minecraft 1.20.1's net.minecraft.server.MinecraftServer (plain host stand-in, not the real class).
package net.minecraft.server;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.util.thread.BlockableEventLoop;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** The server: its levels, players, commands and the tick that runs them; console output goes to standard out. */
public class MinecraftServer extends BlockableEventLoop<TickTask> implements CommandSource {
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final Path worldDirectory;
    private final Commands commands = new Commands();
    private final PlayerList playerList;
    private final Thread serverThread;
    private int tickCount;
    private final com.mojang.datafixers.DataFixer fixerUpper = new com.mojang.datafixers.DataFixer() { };
    private final net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager structureManager =
            new net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager();
    private net.minecraft.world.Difficulty difficulty = net.minecraft.world.Difficulty.NORMAL;
    private final net.minecraft.world.item.crafting.RecipeManager recipeManager = new net.minecraft.world.item.crafting.RecipeManager();
    /** The nanoseconds each of the last 100 ticks took, at index tick % 100. */
    public final long[] tickTimes = new long[100];
    public final long[] f_129748_ = tickTimes;
    private volatile boolean running = true;
    /** Ticks between autosaves (five minutes). */
    private static final int AUTOSAVE_INTERVAL = 6000;
    private static final net.minecraft.server.level.TicketType<net.minecraft.world.level.ChunkPos> SPAWN_TICKET =
            net.minecraft.server.level.TicketType.create("start", (a, b) -> 0);

    public MinecraftServer(Path worldDirectory) {
        super("Server");
        this.worldDirectory = worldDirectory;
        this.serverThread = Thread.currentThread();
        this.playerList = new PlayerList(this);
    }

    /** Adds a level (the start creates them); the overworld's level data is read from the world's level.dat when there is one. */
    public void addLevel(ServerLevel level) {
        levels.put(level.dimension(), level);
        if (level.dimension() != Level.OVERWORLD || !(level.getLevelData() instanceof net.minecraft.world.level.storage.PrimaryLevelData data)) return;
        try {
            net.minecraft.nbt.CompoundTag root = net.minecraft.nbt.NbtIo.read(levelDat());
            if (root != null) data.load(root.getCompound("Data"));
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    private File levelDat() { return worldDirectory.resolve("level.dat").toFile(); }

    /** Puts the spawn on the overworld's surface and keeps the spawn area loaded: 11 chunks each way, as a dedicated server does. */
    public void prepareLevels() {
        ServerLevel level = overworld();
        level.setDefaultSpawnPos(new net.minecraft.core.BlockPos(0, level.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING, 0, 0), 0), 0.0F);
        net.minecraft.world.level.ChunkPos spawn = new net.minecraft.world.level.ChunkPos(level.getSharedSpawnPos());
        level.getChunkSource().addRegionTicket(SPAWN_TICKET, spawn, 11, spawn);
    }

    /** Saves every level (its saved data under the world folder), then the overworld's level data to level.dat. */
    public void saveAllLevels() {
        for (ServerLevel level : getAllLevels()) level.save();
        if (overworld() == null || !(overworld().getLevelData() instanceof net.minecraft.world.level.storage.PrimaryLevelData data)) return;
        net.minecraft.nbt.CompoundTag root = new net.minecraft.nbt.CompoundTag();
        root.put("Data", data.createTag());
        try {
            java.nio.file.Files.createDirectories(worldDirectory);
            net.minecraft.nbt.NbtIo.write(root, levelDat());
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    /** Stops the server's side of the game: saves every level, then unloads it (Forge's LevelEvent.Unload). */
    public void stopServer() {
        saveAllLevels();
        for (ServerLevel level : getAllLevels()) net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.level.LevelEvent.Unload(level));
    }

    @Override protected TickTask wrapRunnable(Runnable r) { return new TickTask(tickCount, r); }
    @Override public Thread getRunningThread() { return serverThread; }

    public ServerLevel getLevel(ResourceKey<Level> key) { return levels.get(key); }
    public ServerLevel overworld() { return levels.get(Level.OVERWORLD); }
    public ServerLevel m_129783_() { return overworld(); }
    public Iterable<ServerLevel> getAllLevels() { return new ArrayList<>(levels.values()); }
    public Iterable<ServerLevel> m_129785_() { return getAllLevels(); }
    public ServerLevel m_129880_(ResourceKey<Level> key) { return getLevel(key); }
    public PlayerList getPlayerList() { return playerList; }
    public PlayerList m_6846_() { return getPlayerList(); }
    public net.minecraft.world.item.crafting.RecipeManager getRecipeManager() { return recipeManager; }
    public net.minecraft.world.item.crafting.RecipeManager m_129894_() { return getRecipeManager(); }
    public boolean isSpawningAnimals() { return true; }
    public boolean isSpawningMonsters() { return true; }
    public Commands getCommands() { return commands; }
    public int getTickCount() { return tickCount; }
    public int m_129921_() { return getTickCount(); }
    public RegistryAccess registryAccess() { return RegistryAccess.BUILTIN; }
    public RegistryAccess m_206579_() { return registryAccess(); }
    public boolean isRunning() { return running; }
    public void halt(boolean wait) { running = false; }
    /** The server's folder, the one that holds the world folder (1.21 gives it as a Path, 1.20.1 as a File). */
    public Path getServerDirectory() { Path p = worldDirectory.toAbsolutePath().getParent(); return p != null ? p : worldDirectory.toAbsolutePath(); }
    public File m_6237_() { return getServerDirectory().toFile(); }
    /** Whether the profile owns a single-player world: never, on a dedicated server. */
    public boolean m_7779_(com.mojang.authlib.GameProfile profile) { return false; }
    /** A folder of the world's save. */
    public Path getWorldPath(net.minecraft.world.level.storage.LevelResource resource) { return worldDirectory.resolve(resource.getId()).normalize(); }
    public Path m_129843_(net.minecraft.world.level.storage.LevelResource resource) { return getWorldPath(resource); }
    public long[] getTickTimesNanos() { return tickTimes; }
    public long getAverageTickTimeNanos() {
        long sum = 0L;
        for (long t : tickTimes) sum += t;
        return sum / tickTimes.length;
    }
    public com.mojang.datafixers.DataFixer getFixerUpper() { return fixerUpper; }
    public net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager getStructureManager() { return structureManager; }
    /** Sets every level's difficulty (forced: it can't be changed from the client afterwards). */
    public void setDifficulty(net.minecraft.world.Difficulty difficulty, boolean forced) { this.difficulty = difficulty; }
    public net.minecraft.world.Difficulty getDifficulty() { return difficulty; }

    /** A console source at the overworld spawn with owner permission. */
    public CommandSourceStack createCommandSourceStack() {
        ServerLevel level = overworld();
        return new CommandSourceStack(this, Vec3.atLowerCornerOf(level.getSharedSpawnPos()), net.minecraft.world.phys.Vec2.ZERO, level, 4, "Server", Component.literal("Server"), this, null);
    }

    /** One server tick, between Forge's START and END server tick events: queued tasks, then each level between its own. */
    public void tickServer(BooleanSupplier hasTimeLeft) {
        long start = System.nanoTime();
        tickCount++;
        net.minecraftforge.event.ForgeEventFactory.onPreServerTick(hasTimeLeft, this);
        runAllTasks();
        for (ServerLevel level : new ArrayList<>(levels.values())) {
            net.minecraftforge.event.ForgeEventFactory.onPreLevelTick(level, hasTimeLeft);
            level.tick(hasTimeLeft);
            net.minecraftforge.event.ForgeEventFactory.onPostLevelTick(level, hasTimeLeft);
        }
        if (tickCount % AUTOSAVE_INTERVAL == 0) saveAllLevels();
        net.minecraftforge.event.ForgeEventFactory.onPostServerTick(hasTimeLeft, this);
        tickTimes[tickCount % 100] = System.nanoTime() - start;
    }

    @Override public void sendSystemMessage(Component message) { System.out.println(message.getString()); }
    @Override public boolean acceptsSuccess() { return true; }
    @Override public boolean acceptsFailure() { return true; }
    @Override public boolean shouldInformAdmins() { return true; }
}
