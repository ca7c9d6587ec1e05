package com.veltera.overgrownvegetation.difficulty;

import java.util.OptionalDouble;

import net.minecraft.gametest.framework.GameTestServer;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraftforge.server.ServerLifecycleHooks;

/** The opt-in feature gate. Each feature is stored per world as an EXPERIMENTAL_* difficulty override.
 * An unset feature is off, except on a GameTest server, where it counts as on. */
public final class ExperimentalFeatures {
    /**
     * Every gated experimental feature. enabled(Feature)/set switch one on its own; enabled(MinecraftServer) is the nether
     * gate. The ids name the /ov experimental subcommands.
     */
    public enum Feature {
        NETHER("nether", DifficultySetting.EXPERIMENTAL_NETHER),
        WORLD_EVENTS("events", DifficultySetting.EXPERIMENTAL_EVENTS),
        CREEPING_WALL("wall", DifficultySetting.EXPERIMENTAL_WALL),
        RESEARCH("research", DifficultySetting.EXPERIMENTAL_RESEARCH),
        ARMOR_ATTACHMENTS("attachments", DifficultySetting.EXPERIMENTAL_ATTACHMENTS);

        private final String id;
        private final DifficultySetting setting;

        Feature(String id, DifficultySetting setting) {
            this.id = id;
            this.setting = setting;
        }

        public String id() { return id; }
        public DifficultySetting setting() { return setting; }
    }

    public static boolean enabled(MinecraftServer server, Feature feature) {
        OptionalDouble override = WorldDifficultyData.get(server).override(feature.setting());
        // Stored as 1.0 or 0.0; any value of 0.5 or more counts as on. Unset is on only on a
        // GameTest server.
        return override.isPresent() ? override.getAsDouble() >= 0.5D : server instanceof GameTestServer;
    }

    /** Logical-side answer: the server for server worlds, the clientMask mirror for client worlds. */
    public static boolean enabled(Level level, Feature feature) {
        // Client levels never read world data, only the last mask the server sent.
        if (level.m_5776_()) return clientEnabled(feature);
        MinecraftServer server = level.m_7654_();
        // A server level with no server reports off.
        return server != null && enabled(server, feature);
    }

    /** Side-agnostic check: a running logical server answers directly; otherwise the clientMask mirror answers. */
    public static boolean enabledAnywhere(Feature feature) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server != null && server.m_18695_()) return enabled(server, feature);
        return clientEnabled(feature);
    }

    /** The latest flag mask received from the server. */
    private static volatile int clientMask;

    /** One bit per Feature, by ordinal — what ExperimentalPayload carries. */
    public static int mask(MinecraftServer server) {
        // Bit n is the Feature with ordinal n, so reordering Feature changes what a mask means and
        // both sides must agree; an int holds at most 32 features.
        int mask = 0;
        for (Feature feature : Feature.values()) {
            if (enabled(server, feature)) mask |= 1 << feature.ordinal();
        }
        return mask;
    }

    public static boolean clientEnabled(Feature feature) { return (clientMask & (1 << feature.ordinal())) != 0; }

    /** Accept a mask from the server; true when it actually changed. */
    public static boolean acceptClient(int mask) {
        // Compared before the write so repeats of the same mask report no change.
        boolean changed = clientMask != mask;
        clientMask = mask;
        return changed;
    }

    /**
     * Accept the single on/off flag of {@code ExperimentalFeaturesPayload}: every feature on or every
     * feature off ({@link #acceptClient}). True when the mask changed.
     */
    public static boolean setClient(boolean enabled) {
        return acceptClient(enabled ? (1 << Feature.values().length) - 1 : 0);
    }

    /**
     * Whether the allied-base worldgen runs. Worldgen threads read the world book through
     * {@link WorldDifficultyData#ofFromAnyThread}; the gate is the main experimental flag (the
     * {@code experimental} setting). Off without a server.
     */
    public static boolean worldgenEnabled() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return false;
        // On the server thread the full rule applies (unset is on for a GameTest server).
        if (server.m_18695_()) return enabled(server, Feature.NETHER);
        return WorldDifficultyData.ofFromAnyThread(server, Feature.NETHER.setting()) >= 0.5D;
    }

    /** Whether the experimental features lock {@code recipeId} here: an attachment recipe while attachments are off. */
    public static boolean locksRecipe(Level level, net.minecraft.resources.ResourceLocation recipeId) {
        return ExperimentalRecipes.ATTACHMENT_RECIPES.contains(recipeId)
                && !enabled(level, Feature.ARMOR_ATTACHMENTS);
    }

    /** A research node is hidden when one of the recipes it unlocks is locked by {@link #locksRecipe}. */
    public static boolean hidesNode(MinecraftServer server, com.veltera.overgrownvegetation.data.ResearchTable.Node node) {
        for (String unlock : node.unlocks()) {
            net.minecraft.resources.ResourceLocation id = net.minecraft.resources.ResourceLocation.m_135820_(unlock);
            if (id != null && locksRecipe(server.m_129783_(), id)) return true;
        }
        return false;
    }

    private ExperimentalFeatures() {}

    /** Nether gate. */
    public static boolean enabled(MinecraftServer server) { return enabled(server, Feature.NETHER); }
    public static boolean enabled(Level level) { return enabled(level, Feature.NETHER); }

    public static void set(MinecraftServer server, Feature feature, boolean value) {
        // Writes the flag, then broadcasts the recomputed mask.
        WorldDifficultyData.get(server).set(feature.setting(), value ? 1.0D : 0.0D);
        ExperimentalSync.sendAll(server);
    }

    public static void reset(MinecraftServer server, Feature feature) {
        // Removing the override brings back the default: off, or on for a GameTest server.
        WorldDifficultyData.get(server).reset(feature.setting());
        ExperimentalSync.sendAll(server);
    }

    public static void setAll(MinecraftServer server, boolean value) {
        for (Feature feature : Feature.values())
            WorldDifficultyData.get(server).set(feature.setting(), value ? 1.0D : 0.0D);
        // One broadcast after every flag is written, not one per feature.
        ExperimentalSync.sendAll(server);
    }

    /** Single-feature shortcuts for the nether gate. */
    public static void set(MinecraftServer server, boolean value) { set(server, Feature.NETHER, value); }
    public static void reset(MinecraftServer server) { reset(server, Feature.NETHER); }
}
