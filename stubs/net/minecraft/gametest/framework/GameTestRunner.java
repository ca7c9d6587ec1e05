// Stand-in for Minecraft 1.20.1's net.minecraft.gametest.framework.GameTestRunner (plain host stand-in, not the real class).
package net.minecraft.gametest.framework;

/** Runs game tests. */
public class GameTestRunner {
}
