// Stand-in for Forge 1.20.1's net.minecraftforge.fml.util.thread.EffectiveSide (plain host stand-in, not the real class).
package net.minecraftforge.fml.util.thread;

import net.minecraftforge.fml.LogicalSide;

public class EffectiveSide {
    /** No client runs in the stand-in host, so every thread is on the logical server. */
    public static LogicalSide get() {
        return LogicalSide.SERVER;
    }
}
