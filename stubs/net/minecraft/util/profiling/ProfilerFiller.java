// Stand-in for Minecraft 1.20.1's net.minecraft.util.profiling.ProfilerFiller (plain host stand-in, not the real class).
package net.minecraft.util.profiling;

/** Profiling sections (nothing is measured in the stand-in). */
public interface ProfilerFiller {
    ProfilerFiller EMPTY = new ProfilerFiller() { };
    default void push(String name) { }
    default void pop() { }
}
