// Stand-in for Forge 1.20.1's net.minecraftforge.event.BuildCreativeModeTabContentsEvent (plain host stand-in, not the real class).
package net.minecraftforge.event;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraftforge.common.util.MutableHashedLinkedMap;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.event.IModBusEvent;

/** Posted on the mod bus while a creative tab fills its entries. */
public class BuildCreativeModeTabContentsEvent extends Event implements IModBusEvent {
    /**
     * Forge's event hands this tab out through getTab(); this stub keeps it but has no getter for
     * it.
     */
    private final CreativeModeTab tab;
    private final ResourceKey<CreativeModeTab> tabKey;
    private final FeatureFlagSet flags;
    private final MutableHashedLinkedMap<ItemStack, CreativeModeTab.TabVisibility> entries;
    private final boolean hasPermissions;

    public BuildCreativeModeTabContentsEvent(CreativeModeTab tab, ResourceKey<CreativeModeTab> tabKey, FeatureFlagSet flags,
            boolean hasPermissions, MutableHashedLinkedMap<ItemStack, CreativeModeTab.TabVisibility> entries) {
        this.tab = tab;
        this.tabKey = tabKey;
        this.flags = flags;
        this.hasPermissions = hasPermissions;
        this.entries = entries;
    }

    public ResourceKey<CreativeModeTab> getTabKey() {
        return tabKey;
    }

    public FeatureFlagSet getFlags() {
        return flags;
    }

    public boolean hasPermissions() {
        return hasPermissions;
    }

    public MutableHashedLinkedMap<ItemStack, CreativeModeTab.TabVisibility> getEntries() {
        return entries;
    }

    public void accept(ItemStack stack, CreativeModeTab.TabVisibility visibility) {
        if (stack.m_41613_() != 1) throw new IllegalArgumentException("The stack count must be 1");
        entries.put(stack, visibility);
    }

    public void accept(ItemStack stack) {
        accept(stack, CreativeModeTab.TabVisibility.PARENT_AND_SEARCH_TABS);
    }

    public void accept(ItemLike item) {
        accept(new ItemStack(item));
    }
}
