package com.veltera.overgrownvegetation.registry;

import com.mojang.serialization.Codec;
import com.veltera.overgrownvegetation.port.component.DataComponentType;
import com.veltera.overgrownvegetation.port.network.ByteBufCodecs;
import com.veltera.overgrownvegetation.port.registries.DeferredBlock;
import com.veltera.overgrownvegetation.port.registries.DeferredHolder;
import com.veltera.overgrownvegetation.port.registries.DeferredItem;
import com.veltera.overgrownvegetation.survival.expedition.CureDraughtItem;
import com.veltera.overgrownvegetation.survival.expedition.SleepingBagBlock;
import com.veltera.overgrownvegetation.survival.expedition.SporeEaterMushroomBlock;
import com.veltera.overgrownvegetation.survival.vent.AirFilterItem;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;

/**
 * Expedition gear: the filter-grade data component, the spore-eater mushroom and
 * sleeping bag blocks, and the expedition items.
 */
public final class ModExpedition {
    /**
     * Holds only static registrations, so it is never instantiated.
     */
    private ModExpedition() {}

    /** Reserved entry point; calling it loads the class so its registrations run. */
    public static void init() {}

    /** Grade of an air filter; persisted and synced to clients. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Integer>> FILTER_GRADE =
        ModDataComponents.COMPONENTS.registerComponentType("filter_grade", builder -> builder
            .persistent(Codec.INT)
            .networkSynchronized(ByteBufCodecs.VAR_INT));

    /**
     * Spore-eater mushroom: a plant-like block with no collision that breaks instantly,
     * is randomly offset on X/Z and is destroyed when pushed.
     */
    public static final DeferredBlock<SporeEaterMushroomBlock> SPORE_EATER_MUSHROOM =
        ModBlocks.BLOCKS.registerBlock(
            "spore_eater_mushroom",
            SporeEaterMushroomBlock::new,
            BlockBehaviour.Properties.m_284310_()
                .m_284180_(MapColor.f_283919_)
                .m_60910_()
                .m_60966_()
                .m_60918_(SoundType.f_56711_)
                .m_222979_(BlockBehaviour.OffsetType.XZ)
                .m_278166_(PushReaction.DESTROY));

    /**
     * Sleeping bag: a soft, non-occluding block that is destroyed when pushed.
     */
    public static final DeferredBlock<SleepingBagBlock> SLEEPING_BAG = ModBlocks.BLOCKS.registerBlock(
        "sleeping_bag",
        SleepingBagBlock::new,
        BlockBehaviour.Properties.m_284310_()
            .m_284180_(MapColor.f_283748_)
            .m_60978_(0.2f)
            .m_60955_()
            .m_60918_(SoundType.f_56745_)
            .m_278166_(PushReaction.DESTROY));

    /**
     * Plain item with default properties, so it stacks to the default 64.
     */
    public static final DeferredItem<Item> ROASTED_SPORES =
        ModItems.ITEMS.registerSimpleItem("roasted_spores", new Item.Properties());

    /**
     * The item takes the block's registry name. SPORE_EATER_MUSHROOM must stay declared above this
     * line. Static fields initialize in textual order, so a later declaration would still be null
     * here.
     */
    public static final DeferredItem<BlockItem> SPORE_EATER_MUSHROOM_ITEM =
        ModItems.ITEMS.registerSimpleBlockItem(SPORE_EATER_MUSHROOM);

    /**
     * Plain item with default properties; it has no block and no behaviour of its own.
     */
    public static final DeferredItem<Item> HARD_BARK_SHARD =
        ModItems.ITEMS.registerSimpleItem("hard_bark_shard", new Item.Properties());

    /** Mycelial filter, stacking to 16. */
    public static final DeferredItem<AirFilterItem> MYCELIAL_FILTER = ModItems.ITEMS.registerItem(
        "mycelial_filter",
        AirFilterItem::new,
        new Item.Properties().m_41487_(16));

    /**
     * Plain item with default properties, so it stacks to the default 64.
     */
    public static final DeferredItem<Item> DORMANCY_SAC =
        ModItems.ITEMS.registerSimpleItem("dormancy_sac", new Item.Properties());

    /** Cure draught, stacking to 16. */
    public static final DeferredItem<CureDraughtItem> CURE_DRAUGHT = ModItems.ITEMS.registerItem(
        "cure_draught",
        CureDraughtItem::new,
        new Item.Properties().m_41487_(16));

    /** The sleeping bag's item; does not stack. */
    public static final DeferredItem<BlockItem> SLEEPING_BAG_ITEM = ModItems.ITEMS.registerItem(
        "sleeping_bag",
        properties -> new BlockItem(SLEEPING_BAG.get(), properties),
        new Item.Properties().m_41487_(1));

    /**
     * Items appear in the tab in call order, so reordering these lines reorders the tab. The
     * mushroom block item is listed, but the sleeping bag appears only through SLEEPING_BAG_ITEM.
     */
    public static void acceptItems(CreativeModeTab.Output output) {
        // Each get() requires the item to be registered, so call this only while tab contents are
        // built.
        output.m_246326_(ROASTED_SPORES.get());
        output.m_246326_(SPORE_EATER_MUSHROOM_ITEM.get());
        output.m_246326_(HARD_BARK_SHARD.get());
        output.m_246326_(DORMANCY_SAC.get());
        output.m_246326_(CURE_DRAUGHT.get());
        output.m_246326_(MYCELIAL_FILTER.get());
        output.m_246326_(SLEEPING_BAG_ITEM.get());
    }

}
