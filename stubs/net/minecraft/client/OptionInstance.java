// Stand-in for Minecraft 1.20.1's net.minecraft.client.OptionInstance (plain host stand-in, not the real class).
package net.minecraft.client;

import com.mojang.serialization.Codec;
import java.util.List;
import java.util.Objects;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;

public class OptionInstance<T> {
    private final Component caption;
    private final TooltipSupplier<T> tooltip;
    private final Function<T, Component> toString;
    private final ValueSet<T> values;
    private final T initialValue;
    private final Consumer<T> onValueUpdate;
    private T value;

    public OptionInstance(String captionKey, TooltipSupplier<T> tooltip, CaptionBasedToString<T> toString,
                          ValueSet<T> values, T initialValue, Consumer<T> onValueUpdate) {
        this.caption = Component.translatable(captionKey);
        this.tooltip = tooltip;
        this.toString = v -> toString.toString(this.caption, v);
        this.values = values;
        this.initialValue = initialValue;
        this.onValueUpdate = onValueUpdate;
        this.value = initialValue;
    }

    public static OptionInstance<Boolean> m_257874_(String captionKey, TooltipSupplier<Boolean> tooltip,
                                                    boolean initialValue, Consumer<Boolean> onValueUpdate) {
        return new OptionInstance<>(captionKey, tooltip,
                (caption, v) -> Options.m_231921_(caption, Component.translatable(v ? "options.on" : "options.off")),
                new Enum<>(List.of(Boolean.TRUE, Boolean.FALSE), Codec.BOOL), initialValue, onValueUpdate);
    }
    public static OptionInstance<Boolean> createBoolean(String captionKey, TooltipSupplier<Boolean> tooltip,
                                                        boolean initialValue, Consumer<Boolean> onValueUpdate) {
        return m_257874_(captionKey, tooltip, initialValue, onValueUpdate);
    }

    public static <T> TooltipSupplier<T> m_231535_(Component text) {
        Tooltip shown = Tooltip.m_257550_(text);
        return v -> shown;
    }

    public T m_231551_() { return value; }
    public T get() { return m_231551_(); }

    /**
     * Throws on null and accepts any other value, even one outside the value set; Minecraft checks
     * the value against its value set and falls back to the initial value when it does not fit.
     */
    public void m_231514_(T newValue) {
        T checked = Objects.requireNonNull(newValue);
        if (!checked.equals(value)) {
            value = checked;
            onValueUpdate.accept(checked);
        }
    }
    public void set(T newValue) { m_231514_(newValue); }

    public ValueSet<T> values() { return values; }

    @FunctionalInterface
    public interface TooltipSupplier<T> {
        Tooltip apply(T value);
    }

    @FunctionalInterface
    public interface CaptionBasedToString<T> {
        Component toString(Component caption, T value);
    }

    public interface ValueSet<T> {
        Codec<T> codec();
    }

    public record Enum<T>(List<T> values, Codec<T> codec) implements ValueSet<T> {
    }
}
