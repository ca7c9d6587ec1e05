// Stand-in for Minecraft 1.20.1's net.minecraft.commands.CommandSource (plain host stand-in, not the real class).
package net.minecraft.commands;

import net.minecraft.network.chat.Component;

/** Where command output goes (the console, a player). */
public interface CommandSource {
    /** Prints nothing. */
    CommandSource NULL = new CommandSource() {
        @Override public void sendSystemMessage(Component message) { }
        @Override public boolean acceptsSuccess() { return false; }
        @Override public boolean acceptsFailure() { return false; }
        @Override public boolean shouldInformAdmins() { return false; }
    };

    void sendSystemMessage(Component message);
    boolean acceptsSuccess();
    boolean acceptsFailure();
    boolean shouldInformAdmins();
}
