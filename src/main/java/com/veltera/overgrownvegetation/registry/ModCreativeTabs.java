/*
 * Declares two creative tabs in one deferred register under the mod id. PLANTS carries a generator
 * lambda that lists entries in a fixed sequence: five static groups of corrupted blocks, the rest
 * of ModBlocks.displayOrder() with those groups filtered out, then eggs, materials, tools and
 * items contributed by other registry classes. HUMANITY has no content lambda in its builder and
 * is ordered after PLANTS through PLANTS.getKey(); both are built in suppliers, so that reference
 * is read only when the register invokes it. CORRUPTED_ORDER is computed from the group lists
 * during static initialization and must stay declared after them, since Java runs static
 * initializers in textual order. register() attaches the lot to the mod event bus.
 */
package com.veltera.overgrownvegetation.registry;

import com.veltera.overgrownvegetation.ally.AllyItems;
import com.veltera.overgrownvegetation.gear.ModGear;
import com.veltera.overgrownvegetation.organ.OrganBlocks;
import com.veltera.overgrownvegetation.port.registries.DeferredBlock;
import com.veltera.overgrownvegetation.port.registries.DeferredHolder;
import com.veltera.overgrownvegetation.port.registries.DeferredRegister;

import java.util.List;
import java.util.stream.Stream;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.eventbus.api.IEventBus;

/**
 * The mod's creative tab, {@link #PLANTS}: the corrupted block groups come
 * first, then the remaining blocks in display order, then spawn eggs and items.
 * Its icon is the overgrown sapling.
 */
public final class ModCreativeTabs {

    /**
     * Single register for both tabs; it is attached to a bus only through register(IEventBus)
     * below.
     */
    public static final DeferredRegister<CreativeModeTab> TABS =
            DeferredRegister.create(Registries.f_279569_, "overgrown_vegetation");

    /** Overgrown soil blocks. */
    private static final List<DeferredBlock<Block>> CORRUPTED_SOIL = List.of(
            ModBlocks.OVERGROWN_GRASS_BLOCK,
            ModBlocks.OVERGROWN_DIRT
    );

    /** Overgrown stone, deepslate and brick blocks with their stairs, wall and slab. */
    private static final List<DeferredBlock<Block>> CORRUPTED_STONE = List.of(
            ModBlocks.OVERGROWN_STONE,
            ModBlocks.OVERGROWN_STONE_STAIRS,
            ModBlocks.OVERGROWN_WALL,
            ModBlocks.OVERGROWN_DEEPSLATE,
            ModBlocks.OVERGROWN_COBBLED_DEEPSLATE,
            ModBlocks.OVERGROWN_BRICKS,
            ModBlocks.OVERGROWN_BLOCK,
            ModBlocks.OVERGROWN_BLOCK_SLAB
    );

    /** Overgrown ores, each followed by its deepslate variant. */
    private static final List<DeferredBlock<Block>> CORRUPTED_ORES = List.of(
            ModBlocks.OVERGROWN_COAL_ORE,             ModBlocks.OVERGROWN_DEEPSLATE_COAL_ORE,
            ModBlocks.OVERGROWN_IRON_ORE,             ModBlocks.OVERGROWN_DEEPSLATE_IRON_ORE,
            ModBlocks.OVERGROWN_COPPER_ORE,           ModBlocks.OVERGROWN_DEEPSLATE_COPPER_ORE,
            ModBlocks.OVERGROWN_GOLD_ORE,             ModBlocks.OVERGROWN_DEEPSLATE_GOLD_ORE,
            ModBlocks.OVERGROWN_REDSTONE_ORE,         ModBlocks.OVERGROWN_DEEPSLATE_REDSTONE_ORE,
            ModBlocks.OVERGROWN_EMERALD_ORE,          ModBlocks.OVERGROWN_DEEPSLATE_EMERALD_ORE,
            ModBlocks.OVERGROWN_LAPIS_ORE,            ModBlocks.OVERGROWN_DEEPSLATE_LAPIS_ORE,
            ModBlocks.OVERGROWN_DIAMOND_ORE,          ModBlocks.OVERGROWN_DEEPSLATE_DIAMOND_ORE
    );

    /** Wood blocks: cordaites, then sigillaria, then tree fern, then the overgrown planks set. */
    private static final List<DeferredBlock<Block>> CORRUPTED_WOOD = List.of(
            // Cordaites.
            ModBlocks.OVERGROWN_LOG,           ModBlocks.OVERGROWN_WOOD,
            ModBlocks.OVERGROWN_BRANCH,        ModBlocks.CORDAITES_BUTTRESS,
            ModBlocks.OVERGROWN_LEAVES,        ModBlocks.OVERGROWN_LEAVES_TUFT,
            ModBlocks.CORDAITES_PLANKS,
            ModBlocks.SIGILLARIA_LOG,          ModBlocks.SIGILLARIA_BRANCH,
            ModBlocks.STIGMARIA,               ModBlocks.SIGILLARIA_LEAVES,
            ModBlocks.SIGILLARIA_LEAVES_FRINGE, ModBlocks.SIGILLARIA_CONE,
            ModBlocks.SIGILLARIA_PLANKS,
            ModBlocks.TREE_FERN_TRUNK,         ModBlocks.TREE_FERN_LEAVES,
            ModBlocks.TREE_FERN_FROND,
            // Overgrown planks set at the end.
            ModBlocks.OVERGROWN_PLANKS,        ModBlocks.OVERGROWN_STAIRS,
            ModBlocks.OVERGROWN_SLAB,          ModBlocks.OVERGROWN_FENCE
    );

    /** Overgrown Nether and End blocks. */
    private static final List<DeferredBlock<Block>> CORRUPTED_NETHER_END = List.of(
            ModBlocks.OVERGROWN_NETHERRACK,
            ModBlocks.OVERGROWN_NYLIUM,
            ModBlocks.NETHER_OVERGROWN_BLOCK,
            ModBlocks.OVERGROWN_SOUL_SAND,
            ModBlocks.OVERGROWN_SOUL_SOIL,
            ModBlocks.OVERGROWN_END_STONE
    );

    /** All corrupted groups flattened; blocks in here are skipped when the
     *  display-order list is added, so none appears twice. */
    private static final List<DeferredBlock<Block>> CORRUPTED_ORDER = Stream.of(
            CORRUPTED_SOIL, CORRUPTED_STONE, CORRUPTED_ORES, CORRUPTED_WOOD, CORRUPTED_NETHER_END
    ).flatMap(List::stream).toList();

    /**
     * Everything in the builder runs inside a supplier, and the display lambda runs later again,
     * so every get() below happens when the tab's contents are generated rather than at class
     * load. The order described in the class comment is simply the order of the calls in this
     * lambda; the comments inside it mark the sections.
     */
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> PLANTS = TABS.register("plants",
            () -> CreativeModeTab.builder()
                    .m_257941_(Component.m_237115_("itemGroup.overgrown_vegetation.plants"))
                    .m_257737_(() -> new ItemStack(ModBlocks.OVERGROWN_SAPLING.get()))
                    .withTabsBefore(CreativeModeTabs.f_256731_)
                    .m_257501_((params, out) -> {
                        // Corrupted block groups first.
                        CORRUPTED_SOIL.forEach(b -> out.m_246326_(b.get()));
                        // Stone follows soil; each group list keeps its own order, since forEach
                        // walks a List from first to last.
                        CORRUPTED_STONE.forEach(b -> out.m_246326_(b.get()));
                        // Ores arrive in pairs, each overworld ore directly followed by its
                        // deepslate form, for example coal ore then deepslate coal ore.
                        CORRUPTED_ORES.forEach(b -> out.m_246326_(b.get()));
                        // Wood goes cordaites, sigillaria, tree fern, then the overgrown planks,
                        // stairs, slab and fence, as CORRUPTED_WOOD lists them.
                        CORRUPTED_WOOD.forEach(b -> out.m_246326_(b.get()));
                        // Overgrown door, chest and barrel after the wood blocks.
                        out.m_246326_(ModItems.OVERGROWN_DOOR_ITEM.get());
                        out.m_246326_(ModItems.OVERGROWN_CHEST_ITEM.get());
                        out.m_246326_(ModItems.OVERGROWN_BARREL_ITEM.get());
                        // Nether and End blocks come after the door, chest and barrel even though
                        // CORRUPTED_ORDER lists them beside the other groups; that list governs
                        // only the filter that follows. The filter uses List.contains on the
                        // holder objects, so a block in any group list is skipped by the
                        // displayOrder pass, and one in no group still appears once through
                        // displayOrder. Moving a block into a group list therefore moves it
                        // instead of doubling it.
                        CORRUPTED_NETHER_END.forEach(b -> out.m_246326_(b.get()));
                        // Remaining blocks in display order, minus those already added above.
                        ModBlocks.displayOrder().stream()
                                .filter(b -> !CORRUPTED_ORDER.contains(b))
                                .forEach(b -> out.m_246326_(b.get()));
                        // The giant sapling item follows the display-order blocks and comes from
                        // ModItems, not from any block list.
                        out.m_246326_(ModItems.GIANT_OVERGROWN_SAPLING_ITEM.get());
                        // Spawn eggs and related items.
                        out.m_246326_(ModItems.HIVE_NODE_SPAWN_EGG.get());
                        out.m_246326_(ModItems.BLIGHT_FERN_SPAWN_EGG.get());
                        out.m_246326_(ModItems.BLIGHT_FERN_ROOTED_ITEM.get());
                        out.m_246326_(ModItems.FALCIMNES_SPAWN_EGG.get());
                        out.m_246326_(ModItems.ARBORA_SPAWN_EGG.get());
                        // ModG1 adds its eggs through acceptEggs, then its rootsilk web item is
                        // added directly, right after them.
                        ModG1.acceptEggs(out);
                        out.m_246326_(ModG1.ROOTSILK_WEB_ITEM.get());
                        // Each mob family adds its own eggs.
                        ModPhyllosens.acceptEggs(out);
                        // Each family call adds its own eggs, and the order of these calls is the
                        // order their egg blocks appear; ModCrawlers, for example, adds nine eggs
                        // at this point.
                        ModRunners.acceptEggs(out);
                        ModLeapers.acceptEggs(out);
                        ModCrawlers.acceptEggs(out);
                        ModFlyers.acceptEggs(out);
                        ModDrift.acceptEggs(out);
                        ModCritterFlyers.acceptEggs(out);
                        ModLizards.acceptEggs(out);
                        // Items close the tab: materials and mob drops first.
                        out.m_246326_(ModItems.SPORE.get());
                        out.m_246326_(ModItems.OVERGROWN_GLOWBERRY.get());
                        out.m_246326_(ModItems.VINE_FRUIT.get());
                        out.m_246326_(ModItems.UNDEVELOPED_SEED.get());
                        out.m_246326_(ModItems.LARGE_UNDEVELOPED_FRUIT_ITEM.get());
                        out.m_246326_(ModItems.PLANT_FIBER.get());
                        out.m_246326_(ModItems.SPORE_GLAND_TISSUE.get());
                        out.m_246326_(ModItems.SPORE_SAC.get());
                        out.m_246326_(ModItems.OVERGROWN_ROTTEN_FLESH.get());
                        out.m_246326_(ModItems.OVERGROWN_BEEF.get());
                        out.m_246326_(ModItems.OVERGROWN_LEATHER.get());
                        out.m_246326_(ModItems.OVERGROWN_PORKCHOP.get());
                        out.m_246326_(ModItems.OVERGROWN_MUTTON.get());
                        out.m_246326_(ModItems.OVERGROWN_WOOL.get());
                        out.m_246326_(ModItems.OVERGROWN_CHICKEN.get());
                        out.m_246326_(ModItems.OVERGROWN_FEATHER.get());
                        out.m_246326_(ModItems.OVERGROWN_BONE.get());
                        out.m_246326_(ModItems.OVERGROWN_SPIDER_EYE.get());
                        out.m_246326_(ModItems.OVERGROWN_ENDER_PEARL.get());
                        // Tools.
                        out.m_246326_(ModItems.SPORE_METER.get());
                        out.m_246326_(ModItems.PROTECTIVE_MASK.get());
                        out.m_246326_(ModItems.PHASE_METER.get());
                        out.m_246326_(ModItems.PACK_SCANNER.get());
                        // Every syringe in SPORE_INFECTION_SYRINGES is added here, in that
                        // collection's iteration order, after the fixed tools.
                        ModItems.SPORE_INFECTION_SYRINGES.forEach(s -> out.m_246326_(s.get()));
                        // Each system adds its own items.
                        ModLey.acceptItems(out);
                        ModVent.acceptItems(out);
                        ModPushBack.acceptItems(out);
                        ModDecon.acceptItems(out);
                        ModExpedition.acceptItems(out);
                        ModGear.acceptItems(out);
                        ModResearch.acceptItems(out);
                        ModArmorAttach.acceptItems(out);
                        OrganBlocks.acceptItems(out);
                        // The infection probe is the final entry of the tab.
                        out.m_246326_(ModItems.INFECTION_PROBE.get());
                    })
                    .m_257652_());

    /**
     * The human side's tab: soldiers, weapons, base blocks and purifying gear. It lists nothing
     * itself; AllyItems, AllyEntities, BaseBlocks and PurifyRegistry fill it through
     * BuildCreativeModeTabContentsEvent when its key comes up.
     */
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> HUMANITY = TABS.register("humanity",
            () -> CreativeModeTab.builder()
                    .m_257941_(Component.m_237115_("itemGroup.overgrown_vegetation.humanity"))
                    .m_257737_(() -> new ItemStack(AllyItems.HK416.get()))
                    .withTabsBefore(PLANTS.getKey())
                    .m_257652_());

    /**
     * Attaches TABS to the given mod event bus; without this call neither PLANTS nor HUMANITY is
     * registered.
     */
    public static void register(IEventBus modEventBus) {
        TABS.register(modEventBus);
    }

    /**
     * Private constructor: the class holds only static members.
     */
    private ModCreativeTabs() {}
}
