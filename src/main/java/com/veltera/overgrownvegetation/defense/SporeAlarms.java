package com.veltera.overgrownvegetation.defense;

import com.veltera.overgrownvegetation.data.DesignData;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Server-side registry of every placed spore alarm, per level, used to warn the players that
 * are near an alarm.
 */
public final class SporeAlarms {
    private static final Map<ResourceKey<Level>, Set<BlockPos>> ALARMS = new ConcurrentHashMap<>();

    public static void register(final Level level, final BlockPos pos) {
        ALARMS.computeIfAbsent(level.dimension(), ignored -> ConcurrentHashMap.newKeySet()).add(pos.immutable());
    }

    public static void unregister(final Level level, final BlockPos pos) {
        final Set<BlockPos> alarms = ALARMS.get(level.dimension());
        if (alarms != null) {
            alarms.remove(pos);
        }
    }

    public static Set<BlockPos> alarms(final Level level) {
        final Set<BlockPos> alarms = ALARMS.get(level.dimension());
        // The result is a read-only view of the live set, not a copy, so later registrations show
        // through it.
        return alarms != null ? Collections.unmodifiableSet(alarms) : Set.of();
    }

    public static void clearAll() {
        ALARMS.clear();
    }

    /**
     * Per-player notification: every player within {@link DesignData.Defense#alarmRadius()} of
     * at least one alarm gets the message, with bearing and rounded distance to {@code source}
     * when it is given. The alarm nearest each warned player rings a bell, each distinct alarm
     * at most once per call; players out of range of every alarm get nothing.
     */
    public static void warn(final ServerLevel level, final Component message, @Nullable final Vec3 source) {
        final Set<BlockPos> alarms = alarms(level);
        if (alarms.isEmpty()) {
            return;
        }
        final double radius = DesignData.defense().alarmRadius();
        final double radiusSq = radius * radius;
        // Alarm positions already rung during this call.
        final Set<BlockPos> rung = new HashSet<>();
        for (final ServerPlayer player : level.players()) {
            BlockPos nearestAlarm = null;
            // Only alarms within the radius can qualify. The comparison is <=, so among
            // equidistant alarms the last one iterated wins.
            double bestSq = radiusSq;
            for (final BlockPos alarm : alarms) {
                final double distance = player.distanceToSqr(alarm.getX() + 0.5, alarm.getY() + 0.5, alarm.getZ() + 0.5);
                if (distance <= bestSq) {
                    bestSq = distance;
                    nearestAlarm = alarm;
                }
            }
            if (nearestAlarm == null) {
                continue;
            }
            // The bearing and distance run from the player to the source. Math.round rounds halves
            // up, so 12.5 blocks shows as 13.
            final Component line = source != null
                    ? Component.translatable("message.overgrown_vegetation.alarm.prefix_with_bearing", message,
                    bearing(player.position(), source), (int) Math.round(player.position().distanceTo(source)))
                    : Component.translatable("message.overgrown_vegetation.alarm.prefix", message);
            player.sendSystemMessage(line);
            // Sound the alarm nearest this player once per distinct alarm this pass.
            if (rung.add(nearestAlarm)) {
                level.playSound(null, nearestAlarm, net.minecraft.sounds.SoundEvents.BELL_BLOCK,
                        net.minecraft.sounds.SoundSource.BLOCKS, 2.0F, 0.8F);
            }
        }
    }

    /** Where {@code to} lies from {@code from} as a {@code bearing.*} translation key. */
    public static Component bearing(final Vec3 from, final Vec3 to) {
        // +X is Minecraft east, +Z is south, so z-negative is north (the compass's up).
        final double dx = to.x - from.x;
        final double dz = to.z - from.z;
        // atan2(0, 0) would give 0 and report "n", so near-coincident points report "here"
        // instead.
        if (Math.abs(dx) < 1.0e-3 && Math.abs(dz) < 1.0e-3) {
            return Component.translatable("message.overgrown_vegetation.bearing.here");
        }
        // Angles run clockwise from north. dx = 1, dz = 0 gives 90 (e), and dx = -1 gives -90,
        // which the double modulo maps to 270 (w).
        final double bearing = (Math.toDegrees(Math.atan2(dx, -dz)) % 360.0 + 360.0) % 360.0;
        final String[] keys = {"n", "ne", "e", "se", "s", "sw", "w", "nw"};
        return Component.translatable("message.overgrown_vegetation.bearing."
                + keys[(int) Math.floor((bearing + 22.5) / 45.0) % 8]);
    }

    private SporeAlarms() {
    }
}
