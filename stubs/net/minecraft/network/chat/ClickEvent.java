// Stand-in for Minecraft 1.20.1's net.minecraft.network.chat.ClickEvent (plain host stand-in, not the real class).
package net.minecraft.network.chat;

/** What clicking a text does. */
public class ClickEvent {
    private final Action action;
    private final String value;
    public ClickEvent(Action action, String value) { this.action = action; this.value = value; }
    public Action getAction() { return action; }
    public String getValue() { return value; }
    @Override public boolean equals(Object o) { return o instanceof ClickEvent e && e.action == action && e.value.equals(value); }
    @Override public int hashCode() { return 31 * action.hashCode() + value.hashCode(); }

    /** The click actions. */
    public enum Action { OPEN_URL, OPEN_FILE, RUN_COMMAND, SUGGEST_COMMAND, CHANGE_PAGE, COPY_TO_CLIPBOARD }
}
