/*
 * Loads a schedule from a hand-built tag: HORIZON_SHADOW waiting, due on day 0 with a give-up day
 * of 5, and a SPORE_PILLARS omen playing from 12500 to 23000, with the last step at 22599. A step
 * at 22600, inside the omen, must leave the event waiting. A step at 23000, the omen's end, must
 * make HORIZON_SHADOW active. The Env gives phase 7, no rain and full fog at every time.
 */
package com.veltera.overgrownvegetation.worldevent;

import static org.junit.jupiter.api.Assertions.assertEquals;

import net.minecraft.nbt.CompoundTag;

import org.junit.jupiter.api.Test;

/** A waiting fog event starts only after the playing omen, never hidden under it. */
class WorldEventScheduleTest {

    @Test
    void aFogEventWaitsOutAPlayingOmen() {
        CompoundTag tag = new CompoundTag();
        tag.putString("state", "WAITING");
        tag.putString("kind", WorldEventKind.HORIZON_SHADOW.id);
        tag.putLong("nextDueDay", 0);
        tag.putLong("giveUpDay", 5);
        // Start and end are both NONE, so the loaded event has no start or end time yet.
        tag.putLong("start", WorldEventSchedule.NONE);
        tag.putLong("end", WorldEventSchedule.NONE);
        // lastT is one tick before the first step, so the first step advances by exactly one tick.
        tag.putLong("lastT", 22_599);
        tag.putInt("lastPhase", 7);
        tag.putString("omens", WorldEventKind.SPORE_PILLARS.id);
        tag.putLong("omenStart", 12_500);
        tag.putLong("omenEnd", 23_000);
        tag.putBoolean("omenOn", true);
        WorldEventSchedule schedule = WorldEventSchedule.load(tag);
        WorldEventSchedule.Env foggy = new WorldEventSchedule.Env() {
            @Override public int phase() { return 7; }
            @Override public boolean raining() { return false; }
            @Override public double fog(long worldTime) { return 1.0; }
        };
        schedule.step(22_600, 22_600, WorldEventTable.DEFAULT, foggy);
        assertEquals(WorldEventSchedule.State.WAITING, schedule.state(), "the fog event started under the omen");
        schedule.step(23_000, 23_000, WorldEventTable.DEFAULT, foggy);
        assertEquals(WorldEventKind.HORIZON_SHADOW, schedule.active());
    }
}
