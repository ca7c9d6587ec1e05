// Stand-in for Minecraft 1.20.1's net.minecraft.gametest.framework.GameTestAssertException (plain host stand-in, not the real class).
package net.minecraft.gametest.framework;

/** A failed game test check. */
public class GameTestAssertException extends RuntimeException {
    public GameTestAssertException(String message) { super(message); }
}
