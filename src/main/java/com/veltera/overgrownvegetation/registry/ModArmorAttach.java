/*
 * Declares the armor-attachment registrations as static fields. These are two persistent,
 * network-synced container components, four items with their stack limits, the attachment bench
 * block and its item, and two menu types. Using the class, for example by calling init, runs every
 * initializer, which queues these entries on the shared registers in ModDataComponents, ModItems,
 * ModBlocks and ModMenus. acceptItems decides which items appear in a creative tab.
 */
package com.veltera.overgrownvegetation.registry;

import com.veltera.overgrownvegetation.difficulty.ExperimentalFeatures;
import com.veltera.overgrownvegetation.gear.attach.ArmorAttachmentItem;
import com.veltera.overgrownvegetation.gear.attach.AttachBenchBlock;
import com.veltera.overgrownvegetation.gear.attach.AttachBenchMenu;
import com.veltera.overgrownvegetation.gear.attach.BeltPouchMenu;
import com.veltera.overgrownvegetation.gear.attach.MouthClothItem;
import com.veltera.overgrownvegetation.gear.attach.MouthClothRecipe;
import com.veltera.overgrownvegetation.port.component.DataComponentType;
import com.veltera.overgrownvegetation.port.component.ItemContainerContents;
import com.veltera.overgrownvegetation.port.network.RegistryFriendlyByteBuf;
import com.veltera.overgrownvegetation.port.registries.DeferredBlock;
import com.veltera.overgrownvegetation.port.registries.DeferredHolder;
import com.veltera.overgrownvegetation.port.registries.DeferredItem;

import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraftforge.common.extensions.IForgeMenuType;

/**
 * 防具アタッチメント関連(口布・収納ベルト・樹皮板・帯・装着台とそのメニュー)の登録。
 * 口布以外は実験機能が有効な場合だけクリエイティブタブに出す。
 */
public final class ModArmorAttach {

    private ModArmorAttach() {}

    /** 口布のレシピを初期化する。 */
    public static void init() {
        // The class is initialized before this static method body runs, so every registration
        // field below is queued before the recipe setup.
        MouthClothRecipe.init();
    }

    /** 防具に付けたアタッチメントの中身。 */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<ItemContainerContents>> ATTACHMENTS =
            ModDataComponents.COMPONENTS.registerComponentType("armor_attachments",
                    b -> b.persistent(ItemContainerContents.CODEC)
                            .networkSynchronized(ItemContainerContents.STREAM_CODEC).cacheEncoding());
    /** 収納ベルトの中身。 */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<ItemContainerContents>> BELT_CONTENTS =
            ModDataComponents.COMPONENTS.registerComponentType("belt_contents",
                    b -> b.persistent(ItemContainerContents.CODEC)
                            .networkSynchronized(ItemContainerContents.STREAM_CODEC).cacheEncoding());

    /** 口布。 */
    public static final DeferredItem<MouthClothItem> MOUTH_CLOTH = ModItems.ITEMS.registerItem(
            "mouth_cloth",
            MouthClothItem::new,
            new Item.Properties().m_41487_(1));

    /** 収納ベルト。 */
    public static final DeferredItem<ArmorAttachmentItem> STORAGE_BELT = ModItems.ITEMS.registerItem(
            "storage_belt", ArmorAttachmentItem::new,
            new Item.Properties().m_41487_(1));

    /** 樹皮の板。 */
    public static final DeferredItem<ArmorAttachmentItem> BARK_PLATE = ModItems.ITEMS.registerItem(
            "bark_plate", ArmorAttachmentItem::new, new Item.Properties().m_41487_(16));

    /** 導管の帯。 */
    public static final DeferredItem<ArmorAttachmentItem> CONDUIT_SASH = ModItems.ITEMS.registerItem(
            "conduit_sash", ArmorAttachmentItem::new, new Item.Properties().m_41487_(1));

    /** 装着台(設置型)。 */
    public static final DeferredBlock<AttachBenchBlock> BENCH = ModBlocks.BLOCKS.registerBlock(
            "attachment_bench", AttachBenchBlock::new,
            BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283825_).m_60978_(2.5f)
                    .m_60918_(SoundType.f_56736_).m_278183_());
    /**
     * A plain BlockItem for the bench, so placing the item places the bench block.
     */
    public static final DeferredItem<BlockItem> BENCH_ITEM = ModItems.ITEMS.registerSimpleBlockItem(BENCH);

    /**
     * The bench menu takes only an id and the player inventory, and it is enabled by the vanilla
     * feature flag set.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<AttachBenchMenu>> BENCH_MENU =
            ModMenus.MENUS.register("attachment_bench", () -> new MenuType<>(AttachBenchMenu::new, FeatureFlags.f_244377_));
    /**
     * Created through IForgeMenuType so the client factory receives the extra bytes sent when the
     * menu opens. The buffer is wrapped with registry access from the inventory's player's level,
     * so BeltPouchMenu.client can decode registry-based contents.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<BeltPouchMenu>> BELT_MENU =
            ModMenus.MENUS.register("belt_pouch", () -> IForgeMenuType.create((id, inv, buf) ->
                    BeltPouchMenu.client(id, inv, new RegistryFriendlyByteBuf(buf, () -> inv.f_35978_.m_9236_().m_9598_()))));

    /** クリエイティブタブへ項目を追加する。 */
    public static void acceptItems(CreativeModeTab.Output out) {
        // 口布は常に出す。残りは防具アタッチメントの実験機能が有効な場合のみ。
        out.m_246326_(MOUTH_CLOTH.get());
        // The check runs each time the tab is built; while the feature is off everywhere, only the
        // mouth cloth is added.
        if (!ExperimentalFeatures.enabledAnywhere(ExperimentalFeatures.Feature.ARMOR_ATTACHMENTS)) return;
        // The order of these calls is the order the items appear in the tab.
        out.m_246326_(BENCH_ITEM.get());
        out.m_246326_(STORAGE_BELT.get());
        out.m_246326_(BARK_PLATE.get());
        out.m_246326_(CONDUIT_SASH.get());
    }
}
