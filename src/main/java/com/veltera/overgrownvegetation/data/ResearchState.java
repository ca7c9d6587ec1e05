/*
 * Tracks a research point balance and an insertion-ordered set of unlocked IDs, and serializes
 * both through CODEC as a points integer and an unlocked string list.
 */
package com.veltera.overgrownvegetation.data;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** Research points and the set of unlocked IDs. */
public final class ResearchState {
    /**
     * Missing fields decode as 0 points and an empty list; duplicate IDs in the list collapse when
     * added to the set.
     */
    public static final Codec<ResearchState> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.INT.optionalFieldOf("points", 0).forGetter(ResearchState::points),
            Codec.STRING.listOf().optionalFieldOf("unlocked", List.of()).forGetter(s -> List.copyOf(s.unlocked))
    ).apply(i, ResearchState::new));

    private int points;
    private final Set<String> unlocked = new java.util.LinkedHashSet<>();

    public ResearchState() {}

    public ResearchState(int points, List<String> unlocked) {
        this.points = points;
        this.unlocked.addAll(unlocked);
    }

    public int points() { return points; }
    /**
     * Results below zero clamp to 0, so 3 points plus -5 gives 0, not -2.
     */
    public void addPoints(int extra) { this.points = Math.max(0, this.points + extra); }
    public void spendPoints(int cost) { this.points = Math.max(0, this.points - cost); }

    /** The live set of unlocked IDs, not a copy. */
    public Set<String> unlocked() { return unlocked; }

    public boolean isUnlocked(String id) { return unlocked.contains(id); }
    public void unlock(String id) { unlocked.add(id); }

    /**
     * The new instance fills its own set, so unlocking on the copy leaves this one unchanged.
     */
    public ResearchState copy() {
        return new ResearchState(points, List.copyOf(unlocked));
    }
}
