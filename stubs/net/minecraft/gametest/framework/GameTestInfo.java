// Stand-in for Minecraft 1.20.1's net.minecraft.gametest.framework.GameTestInfo (plain host stand-in, not the real class).
package net.minecraft.gametest.framework;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.AABB;

/**
 * One running game test: its level, structure origin and size, the tasks it scheduled and how it ended.
 * tick() runs the due tasks, the per-tick tasks and the success conditions.
 */
public class GameTestInfo {
    private final String testName;
    private final ServerLevel level;
    private final BlockPos origin;
    private final BlockPos size;
    private final int timeoutTicks;
    private final List<GameTestListener> listeners = new ArrayList<>();
    private final List<Delayed> delayed = new ArrayList<>();
    private final List<Runnable> eachTick = new ArrayList<>();
    private final List<Runnable> successConditions = new ArrayList<>();
    private long tick;
    private boolean done;
    private Throwable error;

    public GameTestInfo(String testName, ServerLevel level, BlockPos origin, BlockPos size, int timeoutTicks) {
        this.testName = testName;
        this.level = level;
        this.origin = origin;
        this.size = size;
        this.timeoutTicks = timeoutTicks;
    }

    public String getTestName() { return testName; }
    public ServerLevel getLevel() { return level; }
    public BlockPos getStructureBlockPos() { return origin; }
    public AABB getStructureBounds() {
        return new AABB(origin.getX(), origin.getY(), origin.getZ(), origin.getX() + size.getX(), origin.getY() + size.getY(), origin.getZ() + size.getZ());
    }
    public long getTick() { return tick; }
    public boolean isDone() { return done; }
    public Throwable getError() { return error; }
    public void addListener(GameTestListener l) { listeners.add(l); }

    void runAfter(long delay, Runnable task) { delayed.add(new Delayed(tick + delay, task)); }
    void runEachTick(Runnable task) { eachTick.add(task); }
    void succeedWhen(Runnable condition) { successConditions.add(condition); }

    public void succeed() {
        if (done) return;
        done = true;
        for (GameTestListener l : new ArrayList<>(listeners)) l.testPassed(this, null);
    }

    public void fail(Throwable t) {
        if (done) return;
        done = true;
        error = t;
        for (GameTestListener l : new ArrayList<>(listeners)) l.testFailed(this, null);
    }

    /** One tick of the test. */
    public void tick() {
        if (done) return;
        // The tick count is this class's own counter, raised by one per call, whereas the game's
        // class measures it from the level's game time since the test started.
        tick++;
        try {
            for (Iterator<Delayed> it = new ArrayList<>(delayed).iterator(); it.hasNext(); ) {
                Delayed d = it.next();
                if (d.at <= tick) {
                    delayed.remove(d);
                    d.task.run();
                    if (done) return;
                }
            }
            for (Runnable r : new ArrayList<>(eachTick)) r.run();
            for (Runnable c : new ArrayList<>(successConditions)) {
                try {
                    c.run();
                    succeed();
                    return;
                } catch (GameTestAssertException notYet) {
                    if (tick >= timeoutTicks) throw notYet;
                }
            }
            // A timeout fails the test with GameTestAssertException here, whereas the game raises
            // GameTestTimeoutException.
            if (tick >= timeoutTicks && !done) fail(new GameTestAssertException("Timed out after " + timeoutTicks + " ticks"));
        } catch (RuntimeException e) {
            fail(e);
        }
    }

    private record Delayed(long at, Runnable task) { }
}
