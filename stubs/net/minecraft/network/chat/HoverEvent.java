// Stand-in for Minecraft 1.20.1's net.minecraft.network.chat.HoverEvent (plain host stand-in, not the real class).
package net.minecraft.network.chat;

/** What hovering over a text shows. */
public class HoverEvent {
    private final Action<?> action;
    private final Object value;
    public <T> HoverEvent(Action<T> action, T value) { this.action = action; this.value = value; }
    public Action<?> getAction() { return action; }
    @SuppressWarnings("unchecked")
    public <T> T getValue(Action<T> a) { return action == a ? (T) value : null; }
    @Override public boolean equals(Object o) { return o instanceof HoverEvent e && e.action == action && java.util.Objects.equals(e.value, value); }
    @Override public int hashCode() { return 31 * action.hashCode() + java.util.Objects.hashCode(value); }

    /** A hover action with the type of its value. */
    public static final class Action<T> {
        public static final Action<Component> SHOW_TEXT = new Action<>("show_text");
        public static final Action<Component> f_130831_ = SHOW_TEXT;
        private final String name;
        private Action(String name) { this.name = name; }
        public String getName() { return name; }
        @Override public String toString() { return "<action " + name + ">"; }
    }
}
