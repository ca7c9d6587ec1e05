// Stand-in for Minecraft 1.20.1's net.minecraft.util.thread.BlockableEventLoop (plain host stand-in, not the real class).
package net.minecraft.util.thread;

import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.function.Supplier;

/** A thread's task queue: tasks sent from elsewhere wait for runAllTasks on the owning thread. */
public abstract class BlockableEventLoop<R extends Runnable> implements Executor {
    private final String name;
    private final Queue<R> pendingRunnables = new ConcurrentLinkedQueue<>();

    protected BlockableEventLoop(String name) { this.name = name; }

    protected abstract R wrapRunnable(Runnable runnable);
    protected abstract Thread getRunningThread();

    public String name() { return name; }
    public boolean isSameThread() { return Thread.currentThread() == getRunningThread(); }
    public boolean m_18695_() { return isSameThread(); }

    /** Runs the task now on the owning thread, else queues it. */
    @Override public void execute(Runnable task) {
        if (isSameThread()) task.run();
        else tell(wrapRunnable(task));
    }
    public void tell(R task) { pendingRunnables.add(task); }
    public void m_6937_(R task) { tell(task); }
    public CompletableFuture<Void> submit(Runnable task) {
        return CompletableFuture.supplyAsync(() -> { task.run(); return null; }, t -> tell(wrapRunnable(t)));
    }
    public <V> CompletableFuture<V> submit(Supplier<V> task) {
        return CompletableFuture.supplyAsync(task, t -> tell(wrapRunnable(t)));
    }

    /** Runs queued tasks until the condition holds (waiting briefly when none is queued). */
    public void managedBlock(java.util.function.BooleanSupplier done) {
        while (!done.getAsBoolean()) {
            R task = pendingRunnables.poll();
            if (task != null) task.run();
            else java.util.concurrent.locks.LockSupport.parkNanos(100_000L);
        }
    }

    /** Runs every queued task. */
    public void runAllTasks() {
        R task;
        while ((task = pendingRunnables.poll()) != null) task.run();
    }
}
