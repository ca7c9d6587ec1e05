// Stand-in for Minecraft 1.20.1's net.minecraft.network.chat.ComponentContents (plain host stand-in, not the real class).
package net.minecraft.network.chat;

/** What a component holds before its siblings: plain text or a translation. */
public interface ComponentContents {
    /** The text of these contents alone. */
    String text();
}
