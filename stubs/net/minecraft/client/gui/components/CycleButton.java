// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.components.CycleButton (plain host stand-in, not the real class).
package net.minecraft.client.gui.components;

import java.util.List;
import java.util.function.Function;
import net.minecraft.network.chat.Component;

/**
 * Each press always steps forward one value, wrapping at the end, while the game steps backward
 * when Shift is held.
 */
public class CycleButton<T> extends AbstractButton {
    private final List<T> values;
    private final Function<T, Component> toString;
    private final OnValueChange<T> onValueChange;
    private int index;
    private T value;

    public CycleButton(int x, int y, int width, int height, Component message, List<T> values, int initialIndex,
                       Function<T, Component> toString, OnValueChange<T> onValueChange) {
        super(x, y, width, height, message);
        this.values = values;
        this.index = initialIndex;
        this.value = values.get(initialIndex);
        this.toString = toString;
        this.onValueChange = onValueChange;
    }

    public T m_168883_() { return value; }
    public T getValue() { return m_168883_(); }

    @Override
    public void m_5691_() {
        index = (index + 1) % values.size();
        value = values.get(index);
        m_93666_(toString.apply(value));
        onValueChange.m_168965_(this, value);
    }

    @FunctionalInterface
    public interface OnValueChange<T> {
        void m_168965_(CycleButton<T> button, T value);
    }
}
