// Stand-in for Minecraft 1.20.1's net.minecraft.network.chat.Component (plain host stand-in, not the real class).
package net.minecraft.network.chat;

import com.mojang.brigadier.Message;
import java.util.List;
import net.minecraft.network.chat.contents.LiteralContents;
import net.minecraft.network.chat.contents.TranslatableContents;

/** A chat text: contents, style and appended siblings. */
public interface Component extends Message {
    ComponentContents getContents();
    default ComponentContents m_214077_() { return getContents(); }
    List<Component> getSiblings();
    Style getStyle();

    /** The plain text of the contents and all siblings. */
    @Override default String getString() {
        StringBuilder sb = new StringBuilder(getContents().text());
        for (Component c : getSiblings()) sb.append(c.getString());
        return sb.toString();
    }

    /**
     * Each sibling is copied in turn, so the copy shares no sibling objects, while Minecraft's
     * copy only duplicates the sibling list and shares the sibling components themselves.
     */
    default MutableComponent copy() {
        MutableComponent m = MutableComponent.create(getContents()).setStyle(getStyle());
        for (Component c : getSiblings()) m.append(c.copy());
        return m;
    }
    default MutableComponent m_6881_() { return copy(); }

    static MutableComponent literal(String text) { return MutableComponent.create(new LiteralContents(text)); }
    static MutableComponent m_237113_(String text) { return literal(text); }
    static MutableComponent empty() { return literal(""); }
    static MutableComponent m_237119_() { return empty(); }
    static MutableComponent translatable(String key) { return MutableComponent.create(new TranslatableContents(key, null, new Object[0])); }
    static MutableComponent m_237115_(String key) { return translatable(key); }
    static MutableComponent translatable(String key, Object... args) { return MutableComponent.create(new TranslatableContents(key, null, args)); }
    static MutableComponent m_237110_(String key, Object... args) { return translatable(key, args); }
    static MutableComponent translatableWithFallback(String key, String fallback) { return MutableComponent.create(new TranslatableContents(key, fallback, new Object[0])); }
    static MutableComponent translatableWithFallback(String key, String fallback, Object... args) { return MutableComponent.create(new TranslatableContents(key, fallback, args)); }
}
