// Stand-in for Minecraft 1.20.1's net.minecraft.gametest.framework.GameTestListener (plain host stand-in, not the real class).
package net.minecraft.gametest.framework;

/** Hears how a game test goes. */
public interface GameTestListener {
    void testStructureLoaded(GameTestInfo info);
    void testPassed(GameTestInfo info, GameTestRunner runner);
    void testFailed(GameTestInfo info, GameTestRunner runner);
    void testAddedForRerun(GameTestInfo oldTest, GameTestInfo newTest, GameTestRunner runner);
}
