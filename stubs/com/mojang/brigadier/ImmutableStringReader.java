// Stand-in for Brigadier's com.mojang.brigadier.ImmutableStringReader (plain host stand-in, not the real class).
package com.mojang.brigadier;

/** A read-only view of a string reader. */
public interface ImmutableStringReader {
    String getString();
    int getCursor();
    int getRemainingLength();
    String getRemaining();
    boolean canRead();
    boolean canRead(int length);
    char peek();
}
