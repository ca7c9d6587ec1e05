// Stand-in for Minecraft 1.20.1's net.minecraft.world.RandomizableContainer (plain host stand-in, not the real class).
package net.minecraft.world;

import net.minecraft.resources.ResourceLocation;

/** A container that fills itself from a loot table when first opened. */
public interface RandomizableContainer extends Container {
    ResourceLocation getLootTable();
    void setLootTable(ResourceLocation table);
}
