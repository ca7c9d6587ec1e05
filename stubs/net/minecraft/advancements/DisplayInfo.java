// Stand-in for Minecraft 1.20.1's net.minecraft.advancements.DisplayInfo (plain host stand-in, not the real class).
package net.minecraft.advancements;

import net.minecraft.network.chat.Component;

/** How an advancement is shown. */
public class DisplayInfo {
    private final Component title;
    private final Component description;
    private final boolean hidden;

    public DisplayInfo(Component title, Component description, boolean hidden) {
        this.title = title;
        this.description = description;
        this.hidden = hidden;
    }

    public Component getDescription() { return description; }
    public boolean isHidden() { return hidden; }
    public boolean m_14997_() { return isHidden(); }
}
