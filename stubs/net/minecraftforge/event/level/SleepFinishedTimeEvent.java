// Stand-in for Forge 1.20.1's net.minecraftforge.event.level.SleepFinishedTimeEvent (plain host stand-in, not the real class).
package net.minecraftforge.event.level;

import net.minecraft.server.level.ServerLevel;

/** Posted when everyone slept; listeners may change the time the level wakes at. */
public class SleepFinishedTimeEvent extends LevelEvent {
    private long newTime;
    private final long minTime;

    public SleepFinishedTimeEvent(ServerLevel level, long newTime, long minTime) {
        super(level);
        this.newTime = newTime;
        this.minTime = minTime;
    }

    public long getNewTime() {
        return newTime;
    }
}
