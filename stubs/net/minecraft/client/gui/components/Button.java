// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.components.Button (plain host stand-in, not the real class).
package net.minecraft.client.gui.components;

import java.util.function.Supplier;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * The createNarration function is only stored, since narration here writes the plain message,
 * while the game builds a button's narration text through that function.
 */
public class Button extends AbstractButton {
    protected static final CreateNarration f_252438_ = Supplier::get;

    protected final OnPress onPress;
    protected final CreateNarration createNarration;

    protected Button(int x, int y, int width, int height, Component message, OnPress onPress, CreateNarration createNarration) {
        super(x, y, width, height, message);
        this.onPress = onPress;
        this.createNarration = createNarration;
    }

    public static Builder m_253074_(Component message, OnPress onPress) { return new Builder(message, onPress); }
    public static Builder builder(Component message, OnPress onPress) { return m_253074_(message, onPress); }

    @Override
    public void m_5691_() { onPress.m_93750_(this); }

    @FunctionalInterface
    public interface OnPress {
        void m_93750_(Button button);
    }

    @FunctionalInterface
    public interface CreateNarration {
        MutableComponent m_253229_(Supplier<MutableComponent> defaultNarration);
    }

    public static class Builder {
        private final Component message;
        private final OnPress onPress;
        private Tooltip tooltip;
        private int x;
        private int y;
        private int width = 150;
        private int height = 20;
        private CreateNarration createNarration = f_252438_;

        public Builder(Component message, OnPress onPress) {
            this.message = message;
            this.onPress = onPress;
        }

        public Builder m_252794_(int x, int y) { this.x = x; this.y = y; return this; }
        public Builder pos(int x, int y) { return m_252794_(x, y); }
        public Builder m_252780_(int width) { this.width = width; return this; }
        public Builder width(int width) { return m_252780_(width); }
        public Builder m_253046_(int width, int height) { this.width = width; this.height = height; return this; }
        public Builder size(int width, int height) { return m_253046_(width, height); }
        public Builder m_252987_(int x, int y, int width, int height) { return m_252794_(x, y).m_253046_(width, height); }
        public Builder bounds(int x, int y, int width, int height) { return m_252987_(x, y, width, height); }
        public Builder m_257505_(Tooltip tooltip) { this.tooltip = tooltip; return this; }
        public Builder tooltip(Tooltip tooltip) { return m_257505_(tooltip); }

        public Button m_253136_() {
            Button button = new Button(x, y, width, height, message, onPress, createNarration);
            button.m_257544_(tooltip);
            return button;
        }
        public Button build() { return m_253136_(); }
    }
}
