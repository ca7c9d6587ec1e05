// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.ai.goal.GoalSelector (plain host stand-in, not the real class).
package net.minecraft.world.entity.ai.goal;

import java.util.*;
import java.util.function.Predicate;
import java.util.stream.Stream;

/** Runs goals by priority: a goal starts when it can be used and its flags are free or held by a goal of
 *  lower importance (higher number) that may be interrupted. */
public class GoalSelector {
    private final Map<Goal.Flag, WrappedGoal> lockedFlags = new EnumMap<>(Goal.Flag.class);
    private final Set<WrappedGoal> availableGoals = new LinkedHashSet<>();
    /**
     * Nothing here adds to this set, so it stays empty; Minecraft's selector can disable control
     * flags.
     */
    private final EnumSet<Goal.Flag> disabledFlags = EnumSet.noneOf(Goal.Flag.class);
    private int tickCount;

    public GoalSelector() { }
    /**
     * The profiler is ignored; Minecraft's selector profiles its goal updates.
     */
    public GoalSelector(Object profiler) { }

    public void addGoal(int priority, Goal goal) { availableGoals.add(new WrappedGoal(priority, goal)); }
    public void m_25352_(int priority, Goal goal) { addGoal(priority, goal); }
    public void removeGoal(Goal goal) {
        for (WrappedGoal w : availableGoals) if (w.getGoal() == goal && w.isRunning()) w.stop();
        availableGoals.removeIf(w -> w.getGoal() == goal);
    }
    public void m_25363_(Goal goal) { removeGoal(goal); }
    public void m_262460_(Predicate<Goal> filter) { removeAllGoals(filter); }
    public void removeAllGoals(Predicate<Goal> filter) {
        for (WrappedGoal w : availableGoals) if (filter.test(w.getGoal()) && w.isRunning()) w.stop();
        availableGoals.removeIf(w -> filter.test(w.getGoal()));
    }
    public Set<WrappedGoal> getAvailableGoals() { return availableGoals; }
    public Set<WrappedGoal> m_148105_() { return getAvailableGoals(); }

    private boolean usesDisabled(WrappedGoal w) {
        for (Goal.Flag f : w.getFlags()) if (disabledFlags.contains(f)) return true;
        return false;
    }

    private boolean flagsFree(WrappedGoal w) {
        for (Goal.Flag f : w.getFlags()) {
            WrappedGoal holder = lockedFlags.get(f);
            if (holder != null && holder != w && !holder.canBeReplacedBy(w)) return false;
        }
        return true;
    }

    public void tick() {
        tickCount++;
        List<WrappedGoal> goals = new ArrayList<>(availableGoals);
        // stop running goals that may no longer run
        for (WrappedGoal w : goals) {
            if (w.isRunning() && (usesDisabled(w) || !w.canContinueToUse())) w.stop();
        }
        lockedFlags.entrySet().removeIf(e -> !e.getValue().isRunning());
        // start goals by priority
        goals.sort(Comparator.comparingInt(WrappedGoal::getPriority));
        for (WrappedGoal w : goals) {
            if (w.isRunning() || usesDisabled(w) || !flagsFree(w) || !w.canUse()) continue;
            for (Goal.Flag f : w.getFlags()) {
                WrappedGoal holder = lockedFlags.get(f);
                if (holder != null && holder != w) holder.stop();
                lockedFlags.put(f, w);
            }
            w.start();
        }
        tickRunningGoals(true);
    }

    public void tickRunningGoals(boolean tickAll) {
        for (WrappedGoal w : new ArrayList<>(availableGoals)) {
            if (w.isRunning() && (tickAll || w.requiresUpdateEveryTick())) w.tick();
        }
    }
}
