// Stand-in for Minecraft 1.20.1's net.minecraft.server.TickTask (plain host stand-in, not the real class).
package net.minecraft.server;

/** A task queued for a server tick. */
public class TickTask implements Runnable {
    private final int tick;
    private final Runnable runnable;
    public TickTask(int tick, Runnable runnable) { this.tick = tick; this.runnable = runnable; }
    public int getTick() { return tick; }
    @Override public void run() { runnable.run(); }
}
