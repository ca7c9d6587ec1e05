// Stand-in for Minecraft 1.20.1's net.minecraft.advancements.Advancement (plain host stand-in, not the real class).
package net.minecraft.advancements;

import net.minecraft.resources.ResourceLocation;

/** An advancement: its id and display (null when it is not shown). */
public class Advancement {
    private final ResourceLocation id;
    private final DisplayInfo display;

    public Advancement(ResourceLocation id, DisplayInfo display) {
        this.id = id;
        this.display = display;
    }

    public ResourceLocation getId() { return id; }
    public ResourceLocation m_138327_() { return getId(); }
    public DisplayInfo getDisplay() { return display; }
    public DisplayInfo m_138320_() { return getDisplay(); }
}
