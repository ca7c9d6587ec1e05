package com.veltera.overgrownvegetation.port.registries;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraftforge.registries.RegistryObject;

/**
 * {@link DeferredHolder} for an {@link Item}.
 *
 * @see DeferredHolder
 * @see Item
 * @see DeferredRegister.Items
 */
public class DeferredItem<T extends Item> extends DeferredHolder<Item, T> implements ItemLike {
    protected DeferredItem(ResourceKey<Item> key, RegistryObject<T> forge) { super(key, forge); }

    @Override
    public Item m_5456_() { return this.get(); }

    /** Creates an {@link ItemStack} from this holder with a stack size of {@code 1}. */
    public ItemStack toStack() { return this.toStack(1); }

    /** Creates an {@link ItemStack} from this holder with a stack size of {@code count}. */
    public ItemStack toStack(int count) { return new ItemStack(this.get(), count); }
}
