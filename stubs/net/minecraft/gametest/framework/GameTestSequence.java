// Stand-in for Minecraft 1.20.1's net.minecraft.gametest.framework.GameTestSequence (plain host stand-in, not the real class).
package net.minecraft.gametest.framework;

/** Steps run one after another, each a number of ticks after the previous one. */
public class GameTestSequence {
    private final GameTestInfo parent;
    private long at;

    GameTestSequence(GameTestInfo parent) {
        this.parent = parent;
        this.at = parent.getTick();
    }

    public GameTestSequence thenExecuteAfter(int ticks, Runnable step) {
        at += ticks;
        parent.runAfter(at - parent.getTick(), step);
        return this;
    }

    public void thenSucceed() { parent.runAfter(at - parent.getTick(), parent::succeed); }
}
