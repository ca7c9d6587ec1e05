/*
 * Registers three items as static fields and lists them in the HUMANITY creative tab in field
 * order; only HK416 is limited to stacks of one. Its init also calls AllyEntities.init, so a
 * single call loads both classes together with their registrations.
 */
package com.veltera.overgrownvegetation.ally;

import com.veltera.overgrownvegetation.registry.ModCreativeTabs;
import com.veltera.overgrownvegetation.registry.ModItems;

import net.minecraft.world.item.Item;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import com.veltera.overgrownvegetation.port.registries.DeferredItem;

/**
 * 士兵相关物品：HK416、修复材料、军功币。
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class AllyItems
{
    /** HK416，不可堆叠。 */
    public static final DeferredItem<Item> HK416 = ModItems.ITEMS.registerItem("hk416",
            Hk416Item::new, new Item.Properties().stacksTo(1));

    public static final DeferredItem<Item> REPAIR_MATERIAL = ModItems.ITEMS.registerItem("repair_material",
            Item::new, new Item.Properties());

    public static final DeferredItem<Item> MILITARY_SCRIP = ModItems.ITEMS.registerItem("military_scrip",
            Item::new, new Item.Properties());

    /**
     * Calling this static method first loads AllyItems, which registers the three fields, and then
     * loads AllyEntities.
     */
    public static void init()
    {
        AllyEntities.init();
    }

    @SubscribeEvent
    public static void addToCreativeTab(final BuildCreativeModeTabContentsEvent event)
    {
        // Only the HUMANITY tab receives these items, and the order of the calls below is the
        // order in which they appear there.
        if (event.getTabKey() == ModCreativeTabs.HUMANITY.getKey())
        {
            event.accept(HK416.get());
            event.accept(REPAIR_MATERIAL.get());
            event.accept(MILITARY_SCRIP.get());
        }
    }

    private AllyItems() {}
}
