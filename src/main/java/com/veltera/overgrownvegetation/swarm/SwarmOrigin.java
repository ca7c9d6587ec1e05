package com.veltera.overgrownvegetation.swarm;

import com.mojang.serialization.Codec;
import com.veltera.overgrownvegetation.raid.EventMobs;

import java.util.Locale;

import net.minecraft.world.entity.MobSpawnType;

import org.jetbrains.annotations.Nullable;

/**
 * Where a swarm was born. Persisted on the membership attachment.
 */
public enum SwarmOrigin {

    NATURAL("natural"),
    DEFENSE("defense"),
    SMALL_RAID("small_raid"),
    RAID("raid"),
    SIEGE("siege"),
    SUMMON("summon"),
    TD("td"),
    TEST("test"),
    BENCH("bench");

    /**
     * Unknown strings decode to NATURAL instead of failing. Encoding writes the lowercase key.
     */
    public static final Codec<SwarmOrigin> CODEC = Codec.STRING.xmap(SwarmOrigin::byKey, SwarmOrigin::key);

    private final String key;

    SwarmOrigin(String key) {
        this.key = key;
    }

    public String key() {
        return key;
    }

    /** Case-insensitive lookup; unknown or null keys give {@link #NATURAL}. */
    public static SwarmOrigin byKey(@Nullable String key) {
        if (key != null) {
            // All keys are lowercase, so lowering the input makes the match case-insensitive.
            var lower = key.toLowerCase(Locale.ROOT);
            for (var value : values()) {
                if (value.key.equals(lower)) {
                    return value;
                }
            }
        }
        return NATURAL;
    }

    public boolean keepsStragglers() {
        // True for event and command origins. NATURAL, DEFENSE and SUMMON give false.
        return switch (this) {
            case SMALL_RAID, RAID, SIEGE, TD, TEST, BENCH -> true;
            default -> false;
        };
    }

    /** False for raids and sieges, true for every other origin. */
    public boolean huntsInitialTarget() {
        return this != RAID && this != SIEGE;
    }

    /** False for the command-spawned TEST and BENCH swarms. */
    public boolean mergesRemnants() {
        return this != TEST && this != BENCH;
    }

    /** False for the command-spawned TEST and BENCH swarms. */
    public boolean despawns() {
        return this != TEST && this != BENCH;
    }

    /**
     * RAID maps to NEXUS. NATURAL, DEFENSE, SUMMON, TEST and BENCH have no event kind.
     */
    public @Nullable EventMobs.Kind eventKind() {
        return switch (this) {
            case SMALL_RAID -> EventMobs.Kind.SMALL_RAID;
            case RAID -> EventMobs.Kind.NEXUS;
            case SIEGE -> EventMobs.Kind.SIEGE;
            case TD -> EventMobs.Kind.TD;
            default -> null;
        };
    }

    public MobSpawnType spawnType() {
        // DEFENSE and every event origin spawn as EVENT.
        return switch (this) {
            case NATURAL -> MobSpawnType.NATURAL;
            case SUMMON -> MobSpawnType.MOB_SUMMONED;
            case TEST, BENCH -> MobSpawnType.COMMAND;
            default -> MobSpawnType.EVENT;
        };
    }
}
