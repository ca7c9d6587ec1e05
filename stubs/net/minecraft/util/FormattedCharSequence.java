// Stand-in for Minecraft 1.20.1's net.minecraft.util.FormattedCharSequence (plain host stand-in, not the real class).
package net.minecraft.util;

/** A styled text cut for drawing (drawing happens in a client only). */
@FunctionalInterface
public interface FormattedCharSequence {
    FormattedCharSequence EMPTY = () -> "";
    static FormattedCharSequence forward(String text, net.minecraft.network.chat.Style style) { return () -> text; }
    /** The plain characters. */
    String text();
}
