// Stand-in for Minecraft 1.20.1's net.minecraft.network.chat.contents.LiteralContents (plain host stand-in, not the real class).
package net.minecraft.network.chat.contents;

import net.minecraft.network.chat.ComponentContents;

/** Plain text contents. */
public record LiteralContents(String text) implements ComponentContents {
    @Override public String toString() { return "literal{" + text + "}"; }
}
