// Stand-in for Minecraft 1.20.1's net.minecraft.stats.Stats (plain host stand-in, not the real class).
package net.minecraft.stats;

import net.minecraft.resources.ResourceLocation;

/** The custom statistics the code awards. */
public final class Stats {
    private Stats() {}
    /** Opening a barrel. */
    public static final ResourceLocation OPEN_BARREL = new ResourceLocation("minecraft", "open_barrel");
    public static final ResourceLocation f_12971_ = OPEN_BARREL;
}
