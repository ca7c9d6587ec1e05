package com.veltera.overgrownvegetation.raid;

import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.data.PhaseTable;
import com.veltera.overgrownvegetation.difficulty.Peaceful;
import com.veltera.overgrownvegetation.phase.PhaseData;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import com.veltera.overgrownvegetation.port.saved.OvSavedData;

/**
 * Persistent scheduling for small raids: the next game time one fires and the
 * phase it was rolled for. Stored in the overworld's {@code DataStorage}.
 */
public final class SmallRaidData extends OvSavedData {

  private static final String ID = "overgrown_vegetation_small_raid";

  public static final Factory<SmallRaidData> FACTORY =
      new Factory<>(SmallRaidData::new, (tag, registries) -> load(tag), null);

  /** Game-time tick to start the next band at; {@code -1} = unscheduled. */
  private long nextGameTime = -1;
  /** The phase the schedule above was rolled for — a phase change re-rolls within the new pool. */
  private int scheduledPhase = -1;

  private SmallRaidData() {}

  public static SmallRaidData get(ServerLevel anyLevel) {
    ServerLevel overworld = anyLevel.getServer().overworld();
    // Always uses overworld storage, so there is one schedule per server whichever level is
    // passed.
    return OvSavedData.computeIfAbsent(overworld.getDataStorage(), FACTORY, ID);
  }

  private static SmallRaidData load(CompoundTag tag) {
    SmallRaidData d = new SmallRaidData();
    // Missing keys load as -1, meaning unscheduled.
    d.nextGameTime = tag.contains("nextGameTime") ? tag.getLong("nextGameTime") : -1;
    d.scheduledPhase = tag.contains("scheduledPhase") ? tag.getInt("scheduledPhase") : -1;
    return d;
  }

  @Override
  public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
    tag.putLong("nextGameTime", nextGameTime);
    tag.putInt("scheduledPhase", scheduledPhase);
    return tag;
  }

  public long getNextGameTime() {
    return nextGameTime;
  }

  /**
   * Starts a band when a scheduled {@code nextGameTime} elapses, or rolls a new
   * schedule when none exists or the phase changed. While Peaceful, a pending
   * countdown is pushed back instead of firing.
   */
  public void tick(ServerLevel overworld) {
    PhaseTable pt = DesignData.phases();
    int phase = PhaseData.get(overworld).getPhase();
    // The schedule is cleared, but marked dirty only when one was actually pending.
    if (phase < 1 || !pt.smallRaidEnabled(phase)) {
      if (nextGameTime >= 0) { // cancel any pending schedule
        nextGameTime = -1;
        scheduledPhase = -1;
        setDirty();
      }
      return;
    }

    long now = overworld.getGameTime();
    if (Peaceful.is(overworld)) {
      // Each Peaceful call adds 100 ticks to a future schedule. An overdue one is left as is and
      // fires once Peaceful ends.
      if (nextGameTime > now) {
        nextGameTime += 100L; // push the countdown back while Peaceful
        setDirty();
      }
      return;
    }
    // Also rerolls after a load where scheduledPhase is -1.
    if (nextGameTime < 0 || scheduledPhase != phase) {
      schedule(overworld, phase, now); // first use, or a phase change → fresh schedule
      setDirty();
      return;
    }
    if (now < nextGameTime) {
      return;
    }
    // Success rolls a fresh interval from now. Failure retries after 1200 ticks, which is 60 s.
    if (SmallRaidController.tryStart(overworld, phase)) {
      schedule(overworld, phase, now);
    } else {
      nextGameTime = now + 1200L; // no raid started: retry in 60 s
    }
    setDirty();
  }

  /** Makes the next band due now. */
  public void triggerNow(ServerLevel overworld) {
    nextGameTime = overworld.getGameTime();
    // Records the current phase so the next tick doesn't see a phase change and reroll over the
    // trigger.
    scheduledPhase = PhaseData.get(overworld).getPhase();
    setDirty();
  }

  private void schedule(ServerLevel overworld, int phase, long now) {
    PhaseTable pt = DesignData.phases();
    int min = pt.smallRaidMinIntervalTicks(phase);
    int max = pt.smallRaidMaxIntervalTicks(phase);
    // Uses long so max - min can't overflow int.
    long span = (long) max - min;
    // Uniform in min..max inclusive. For example, min 6000 and max 12000 give span 6000, and
    // nextDouble * 6001 truncates to 0..6000. When max is not above min, the interval is exactly
    // min.
    long chosen = min + (span <= 0 ? 0 : (long) (overworld.random.nextDouble() * (span + 1)));
    nextGameTime = now + chosen;
    scheduledPhase = phase;
  }
}
