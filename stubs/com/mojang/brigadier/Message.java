// Stand-in for Brigadier's com.mojang.brigadier.Message (plain host stand-in, not the real class).
package com.mojang.brigadier;

/** A text message. */
public interface Message {
    String getString();
}
