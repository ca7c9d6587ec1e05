// Stand-in for Minecraft 1.20.1's net.minecraft.tags.ItemTags (plain host stand-in, not the real class).
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

/** Item tag keys (ids in the minecraft namespace, named after their fields). */
public final class ItemTags {
    private ItemTags() {}

    private static TagKey<Item> create(String name) { return TagKey.create(Registries.ITEM, new ResourceLocation("minecraft", name)); }
    public static TagKey<Item> create(ResourceLocation id) { return TagKey.create(Registries.ITEM, id); }

    public static final TagKey<Item> COALS = create("coals");
}
