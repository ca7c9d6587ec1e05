// Stand-in for Minecraft 1.20.1's net.minecraft.world.inventory.InventoryMenu (plain host stand-in, not the real class).
package net.minecraft.world.inventory;

import net.minecraft.resources.ResourceLocation;

public class InventoryMenu {
    public static final ResourceLocation BLOCK_ATLAS = new ResourceLocation("minecraft", "textures/atlas/blocks.png");
}
