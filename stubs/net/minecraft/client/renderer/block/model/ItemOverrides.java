// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.block.model.ItemOverrides (plain host stand-in, not the real class).
package net.minecraft.client.renderer.block.model;

/** Picks another model for an item stack from its properties; the empty one keeps the model. */
public class ItemOverrides {
    public static final ItemOverrides f_111734_ = new ItemOverrides();
    public static final ItemOverrides EMPTY = f_111734_;
}
