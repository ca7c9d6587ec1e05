/*
 * Reorders the mod's plants tab to follow the ItemTable order after other listeners have filled
 * it, and classifies items into sections. onBuildTab copies the tab's entries, sorts the copy by
 * each item's index in the table, and rewrites the map only when that order differs. sectionOf
 * builds item sets from the PLANTS and MATERIALS supplier lists. It then checks spawn eggs, those
 * sets and finally block classes.
 */
package com.veltera.overgrownvegetation.registry;

import com.veltera.overgrownvegetation.data.ItemTable;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.BushBlock;
import net.minecraft.world.level.block.GrowingPlantBlock;
import net.minecraft.world.level.block.MultifaceBlock;
import net.minecraft.world.level.block.VineBlock;
import net.minecraftforge.common.util.MutableHashedLinkedMap;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 本modのクリエイティブタブ内の表示順を{@link ItemTable}の並び順に揃える。
 * タブ構築後の実エントリを整列し、順序が変わる場合だけ入れ替える。表に並び順が無いタブは
 * 登録順のまま触らない。アイテムの部門分類({@link #sectionOf})も提供する。
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class CreativeTabOrder {

    /** 部門種別。 */
    public enum Section { BLOCK, MACHINE, PLANT, MATERIAL, SPAWN_EGG, GEAR, OTHER }

    /** 植物部門に分類するアイテム。 */
    private static final List<Supplier<? extends ItemLike>> PLANTS = List.of(
            // 成長育成
            ModBlocks.OVERGROWN_GROWTH,
            ModBlocks.OVERGROWN_SPORE_BLOOM,
            ModBlocks.OVERGROWN_ZENMAI,
            // 陸上ブッシュ
            ModBlocks.UNDEVELOPED_BUSH,
            ModBlocks.OVERGROWN_BUSH,
            ModBlocks.OVERGROWN_SAPLING,
            ModItems.GIANT_OVERGROWN_SAPLING_ITEM,
            // 壁生・垂れ下がり
            ModBlocks.WALL_FERN,
            ModBlocks.WALL_FERN_LARGE,
            ModBlocks.WALL_LYCOPSID,
            ModBlocks.HANGING_MOSS,
            ModBlocks.WALL_SPORE_SACS,
            ModBlocks.WALL_BRACKET_FUNGUS,
            ModBlocks.AERIAL_ROOT,
            ModBlocks.AERIAL_ROOT_PILLAR,
            ModBlocks.BEARD_LICHEN,
            ModBlocks.HANGING_SPORE_SAC,
            ModBlocks.OVERGROWN_WEEPING_TENDRIL,
            ModBlocks.OVERGROWN_DRIP_MOSS,
            ModBlocks.OVERGROWN_SPORE_TENDRIL,
            // 丈の高いブッシュ
            ModBlocks.OVERGROWN_TALL_FERN,
            ModBlocks.OVERGROWN_SPORE_REED,
            ModBlocks.OVERGROWN_CURLED_FERN,
            // 直立・匍匐
            ModBlocks.OVERGROWN_MOSS_LAYER,
            ModBlocks.SELAGINELLA,
            ModBlocks.CLUBMOSS,
            ModBlocks.LYCOPSID_CARPET,
            ModBlocks.LYCOPSID_UPRIGHT,
            // 泥炭沼
            ModBlocks.PEAT,
            ModBlocks.PEAT_POOL_BOTTOM,
            ModBlocks.PEAT_SPROUTS,
            ModBlocks.PEAT_LITTER,
            ModBlocks.FALLEN_LOG,
            ModBlocks.BRACKET_FUNGUS,
            ModBlocks.MEDULLOSA_TRUNK,
            ModBlocks.MEDULLOSA_CROWN,
            ModBlocks.HORSETAIL,
            // 海・湖
            ModBlocks.CHARA,
            ModBlocks.WATER_ROOTS,
            ModBlocks.ALGAE_FILM,
            ModBlocks.SPORE_FILM,
            ModBlocks.SEA_SPORE_BAND,
            ModBlocks.SUNKEN_LEAF_LITTER,
            ModBlocks.SUNKEN_TWIGS,
            ModBlocks.SPORE_KELP_STALK,
            ModBlocks.SPORE_KELP_FROND,
            ModBlocks.CEILING_ROOT_NET,
            ModBlocks.LEY_ROOT,
            // 地下洞窟
            ModBlocks.FOXFIRE,
            ModBlocks.PALE_CAVE_FERN,
            ModBlocks.PALE_CAVE_CAPS,
            ModBlocks.PALE_CAVE_MOSS,
            ModBlocks.CAVE_HORSETAIL,
            ModBlocks.CAVE_MYCELIUM,
            ModBlocks.DANGLING_ROOTS,
            // 巨大菌
            ModBlocks.PROTOTAXITES_STEM,
            ModBlocks.PROTOTAXITES_KNOB,
            ModBlocks.PROTOTAXITES_CAP,
            ModBlocks.OVERGROWN_LIANA
    );

    /** 素材部門に分類するアイテム。 */
    private static final List<Supplier<? extends ItemLike>> MATERIALS = List.of(
            ModItems.LARGE_UNDEVELOPED_FRUIT_ITEM
    );

    private CreativeTabOrder() {}

    /** 本modの対象タブなら並び順表のキーを返す。対象外は null。 */
    @Nullable
    private static String tabKeyOf(BuildCreativeModeTabContentsEvent event) {
        // Tab keys are compared by reference; only the registered plants tab matches and maps to
        // the table key "plants".
        if (event.getTabKey() == ModCreativeTabs.PLANTS.getKey()) return "plants";
        // Every other tab, vanilla ones included, keeps its registration order.
        return null;
    }

    /**
     * タブ構築後の実エントリを並び順表に沿って整列し、順序が同じなら触らず、
     * 異なれば既存エントリを除去して整列後の順に可視性ごと再登録する。
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onBuildTab(BuildCreativeModeTabContentsEvent event) {
        // Running at the lowest priority means entries added by listeners at higher priorities are
        // already present and get sorted too.
        String tabKey = tabKeyOf(event);
        if (tabKey == null) return;
        ItemTable order = ItemTable.get();
        // 並び順の表にこのタブが無ければ登録順のまま。
        if (!order.hasOrder(tabKey)) return;

        // The map is linked, so its iteration order is the display order.
        MutableHashedLinkedMap<ItemStack, CreativeModeTab.TabVisibility> entries = event.getEntries();
        List<Map.Entry<ItemStack, CreativeModeTab.TabVisibility>> existing = new ArrayList<>();
        // This snapshot is taken before anything is removed, so the map is never changed while it
        // is being iterated, and the snapshot later drives the removal.
        for (var e : entries) existing.add(Map.entry(e.getKey(), e.getValue()));

        List<Map.Entry<ItemStack, CreativeModeTab.TabVisibility>> sorted = new ArrayList<>(existing);
        // List.sort is stable, so entries with the same table index keep their registration order
        // relative to each other.
        sorted.sort(Comparator.comparingInt(e ->
                order.indexIn(tabKey, idOf(e.getKey().m_41720_()))));

        boolean unchanged = true;
        for (int i = 0; i < sorted.size(); i++) {
            // The sorted list holds the same ItemStack objects, so comparing references is enough
            // to detect a moved entry.
            if (sorted.get(i).getKey() != existing.get(i).getKey()) {
                unchanged = false;
                break;
            }
        }
        if (unchanged) return;

        // Removing every entry first lets the puts rebuild the linked order from scratch, each
        // entry with its original visibility.
        for (var e : existing) entries.remove(e.getKey());
        for (var e : sorted) entries.put(e.getKey(), e.getValue());
    }

    private static ResourceLocation idOf(Item item) {
        // Yields the item's registry id, which is the key the order table is searched by.
        return BuiltInRegistries.f_257033_.m_7981_(item);
    }

    /**
     * アイテムを部門へ分類する。スポーンエッグ、植物一覧、素材一覧の順に照合し、
     * 残りのブロックアイテムは植物系ブロック(茂み・蔦・多面・伸長植物)なら植物、
     * それ以外は建材とする。それ以外のアイテムは素材。
     */
    public static Section sectionOf(Item item) {
        // A new Lookup is built on every call, so both supplier lists are resolved again each
        // time.
        return new Lookup().section(item);
    }

    /** 植物・素材一覧をアイテムの集合にしたもの。 */
    private static final class Lookup {
        private final Set<Item> plants = items(PLANTS);
        private final Set<Item> materials = items(MATERIALS);

        Section section(Item item) {
            // Spawn eggs are checked first, so one is classed as a spawn egg even if it appears in
            // a list.
            if (item instanceof SpawnEggItem) return Section.SPAWN_EGG;
            // The explicit lists take precedence over the block-class test, so a listed block item
            // is a plant regardless of its block class.
            if (plants.contains(item)) return Section.PLANT;
            if (materials.contains(item)) return Section.MATERIAL;
            if (item instanceof BlockItem bi) {
                Block block = bi.m_40614_();
                // Unlisted block items count as plants when their block extends one of these four
                // plant classes; every other block item counts as a building block.
                return block instanceof BushBlock
                        || block instanceof VineBlock
                        || block instanceof MultifaceBlock
                        || block instanceof GrowingPlantBlock
                        ? Section.PLANT : Section.BLOCK;
            }
            // Any other item that is neither a block item nor listed, such as a tool, falls to
            // material.
            return Section.MATERIAL;
        }

        private static Set<Item> items(
                List<Supplier<? extends ItemLike>> list) {
            var set = new HashSet<Item>();
            // Each entry is converted to its item, so listed blocks are stored as their block
            // items, and duplicates collapse in the set.
            for (var s : list) set.add(s.get().m_5456_());
            return set;
        }
    }
}
