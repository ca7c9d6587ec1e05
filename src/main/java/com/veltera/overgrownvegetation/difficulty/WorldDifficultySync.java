package com.veltera.overgrownvegetation.difficulty;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.network.WorldDifficultySyncPayload;
import com.veltera.overgrownvegetation.port.network.PacketDistributor;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Sends the world settings to players and applies the edits they send back: checks edit rights,
 * reports and logs what changed, and refreshes what depends on the settings.
 */
public final class WorldDifficultySync {

    private WorldDifficultySync() {
    }

    /** Whether this player may edit the world's settings: permission level 2 or the singleplayer owner. */
    public static boolean canEdit(ServerPlayer player) {
        // Either condition is enough to edit.
        return player.m_20310_(2) || player.f_8924_.m_7779_(player.m_36316_());
    }

    /** Sends the current settings, with their defaults, to the player. */
    public static void sendTo(ServerPlayer player) {
        PacketDistributor.sendToPlayer(player, payloadFor(player.f_8924_, canEdit(player)));
    }

    /**
     * The payload with every setting's default, the world's current values and the mob roster.
     */
    public static WorldDifficultySyncPayload payloadFor(net.minecraft.server.MinecraftServer server, boolean canEdit) {
        Map<DifficultySetting, Double> defaults = new EnumMap<>(DifficultySetting.class);
        for (DifficultySetting s : DifficultySetting.values()) defaults.put(s, s.defaultValue());
        // Every setting's default is included, and the roster is rebuilt on each call.
        return new WorldDifficultySyncPayload(canEdit, defaults, WorldDifficultyData.get(server).snapshot(), MobStrength.roster());
    }

    /** Applies the settings a player sent; refused with a message if the player may not edit. */
    public static void apply(ServerPlayer player, DifficultyValues values) {
        if (!canEdit(player)) {
            player.m_213846_(Component.m_237115_("gui.overgrown_vegetation.world_difficulty.denied")
                    .m_130940_(ChatFormatting.RED));
            return;
        }
        List<String> changed = new ArrayList<>();
        List<Component> told = applyAll(player.f_8924_, values, changed);
        // A refused edit has already returned above, so this only skips edits that changed
        // nothing.
        if (told.isEmpty()) return;              // Nothing changed: no message, no log.
        player.m_213846_(Component.m_237115_("gui.overgrown_vegetation.world_difficulty.applied")
                .m_130940_(ChatFormatting.GREEN));
        for (Component line : told) player.m_213846_(line.m_6881_().m_130940_(ChatFormatting.GRAY));
        OvergrownVegetation.LOGGER.info("{} changed the world settings: {}", player.m_36316_().getName(), String.join(", ", changed));
    }

    /**
     * Replaces the world's settings with {@code candidate}. Returns one chat line per change and adds a
     * log entry per change to {@code changed}. Only when something changed are the mob stats reapplied,
     * the raid settings pushed and the experimental settings sent to everyone.
     */
    public static List<Component> applyAll(MinecraftServer server, DifficultyValues candidate, List<String> changed) {
        WorldDifficultyData data = WorldDifficultyData.get(server);
        // The snapshot is taken before replaceAll, because replaceAll overwrites values in place.
        DifficultyValues prior = data.snapshot();
        Map<DifficultySetting, Double> beforeValues = new EnumMap<>(DifficultySetting.class);
        // Effective values are captured, so clearing an override equal to its default is not
        // reported as a change.
        for (DifficultySetting s : DifficultySetting.values()) beforeValues.put(s, data.value(s));
        ModDifficulty beforeTier = data.tier();
        // This replaces everything, per-mob values included. The candidate is not checked here.
        data.replaceAll(candidate);
        List<Component> lines = new ArrayList<>();
        ModDifficulty afterTier = data.tier();
        // The tier line comes first, then one line per setting in enum order.
        if (afterTier != beforeTier) {
            lines.add(Component.m_237110_("gui.overgrown_vegetation.world_difficulty.changed_line",
                    Component.m_237115_("gui.overgrown_vegetation.world_difficulty.tier"),
                    beforeTier.displayName(), afterTier.displayName()));
            changed.add("tier " + beforeTier.id() + " -> " + afterTier.id());
        }
        for (DifficultySetting s : DifficultySetting.values()) {
            double before = beforeValues.get(s);
            double after = data.value(s);
            if (s.same(after, before)) continue;  // Unchanged settings are not reported.
            lines.add(Component.m_237110_("gui.overgrown_vegetation.world_difficulty.changed_line",
                    Component.m_237115_(s.translationKey()), s.display(before), s.display(after)));
            changed.add(s.id() + " " + s.format(before) + " -> " + s.format(after));
        }
        // Per-mob changes are reported as one line.
        boolean mobsChanged = !prior.mobOverrides().equals(data.snapshot().mobOverrides());
        if (mobsChanged) {
            lines.add(Component.m_237115_("gui.overgrown_vegetation.world_difficulty.mob_details_changed"));
            changed.add("mob details");
        }
        // An edit that changes nothing skips the reapply, which walks every loaded entity of every
        // level.
        if (!lines.isEmpty()) refresh(server);
        return lines;
    }

    /** Refreshes what depends on the settings after a change, from the screen or the command. */
    public static void refresh(MinecraftServer server) {
        // Mob stats are reapplied first, then the raid knobs are pushed, then the experimental
        // settings are sent.
        MobStrength.reapplyAll(server);
        RaidSettings.push(server);
        ExperimentalSync.sendAll(server);
    }
}
