package com.veltera.overgrownvegetation.port.registries;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.registries.RegistryObject;

/**
 * {@link DeferredHolder} for a {@link Block}, that is also an {@link ItemLike}.
 *
 * @see DeferredHolder
 * @see Block
 * @see DeferredRegister.Blocks
 */
public class DeferredBlock<T extends Block> extends DeferredHolder<Block, T> implements ItemLike {
    protected DeferredBlock(ResourceKey<Block> key, RegistryObject<T> forge) { super(key, forge); }

    /**
     * Resolves the block through get() and returns that block's own item, so the holder must be
     * resolvable when this is called.
     */
    @Override
    public Item m_5456_() { return this.get().m_5456_(); }

    /** Creates an {@link ItemStack} from this holder with a stack size of {@code 1}. */
    public ItemStack toStack() { return this.toStack(1); }

    /** Creates an {@link ItemStack} from this holder with a stack size of {@code count}. */
    public ItemStack toStack(int count) { return new ItemStack(this, count); }
}
