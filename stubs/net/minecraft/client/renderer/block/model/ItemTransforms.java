// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.block.model.ItemTransforms (plain host stand-in, not the real class).
package net.minecraft.client.renderer.block.model;

/** How an item model is placed in each display context; the default places it as modelled. */
public class ItemTransforms {
    public static final ItemTransforms f_111786_ = new ItemTransforms();
}
