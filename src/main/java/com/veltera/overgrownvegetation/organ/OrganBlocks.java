/*
 * Registers the organ blocks, the root crystal blocks and item, and the block items for those
 * blocks in two deferred registers under the overgrown_vegetation namespace. Each block field
 * pairs a block class or factory with a Properties chain, and several light levels are functions
 * of the state that read OrganTissueBlock.WITHERED through alive(). The static block adds one
 * block item for each block in its inline list and in STRUCTURE_BLOCKS. acceptItems puts the same
 * blocks plus ROOT_CRYSTAL into a creative tab, and register() attaches both registers and
 * OrganEntities to the event bus.
 */
package com.veltera.overgrownvegetation.organ;

import com.veltera.overgrownvegetation.corruption.cave.CaveBlisterBlock;
import com.veltera.overgrownvegetation.corruption.cliff.CliffSacBlock;
import com.veltera.overgrownvegetation.port.registries.DeferredBlock;
import com.veltera.overgrownvegetation.port.registries.DeferredItem;
import com.veltera.overgrownvegetation.port.registries.DeferredRegister;

import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.AmethystClusterBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraftforge.eventbus.api.IEventBus;

/**
 * 器官ブロックとそのアイテムの登録。
 */
public final class OrganBlocks {

    private OrganBlocks() {}

    /**
     * Entries are only queued in these registers; they reach the game registries after register()
     * hooks the registers onto the event bus.
     */
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("overgrown_vegetation");
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("overgrown_vegetation");

    /**
     * Static fields initialize in declaration order, and STRUCTURE_BLOCKS and the static block
     * read these fields, so each block must be declared above the code that lists it or that list
     * would capture null.
     */
    public static final DeferredBlock<Block> ORGAN_SAC = BLOCKS.registerBlock("organ_sac",
            OrganSacBlock::new, BlockBehaviour.Properties
                    .m_284310_()
                    .m_284180_(MapColor.f_283916_)
                    .m_60978_(1.2F)
                    .m_60918_(SoundType.f_56750_));

    public static final DeferredBlock<Block> ORGAN_EGG_MASS = BLOCKS.registerBlock("organ_egg_mass",
            OrganTissueBlock::new, BlockBehaviour.Properties
                    .m_284310_()
                    .m_284180_(MapColor.f_283919_)
                    .m_60978_(1.0F)
                    .m_60918_(SoundType.f_222466_));

    /**
     * The light function calls alive(), so a live core gives 15 and a withered one 4; this only
     * works if OrganCoreBlock's states define OrganTissueBlock.WITHERED.
     */
    public static final DeferredBlock<Block> ORGAN_CORE = BLOCKS.registerBlock("organ_core",
            OrganCoreBlock::new, BlockBehaviour.Properties
                    .m_284310_()
                    .m_284180_(MapColor.f_283832_)
                    .m_60913_(12.0F, 30.0F)
                    .m_60918_(SoundType.f_56713_)
                    // 枯れると光量が落ちる
                    .m_60953_(s -> alive(s) ? 15 : 4)
                    // ピストンで動かせない
                    .m_278166_(PushReaction.BLOCK));

    /**
     * Like ORGAN_CORE, the light here goes through alive(), so OrganVeinBlock's states must define
     * WITHERED too; a live vein gives 9.
     */
    public static final DeferredBlock<Block> ORGAN_VEIN = BLOCKS.registerBlock("organ_vein",
            OrganVeinBlock::new, BlockBehaviour.Properties
                    .m_284310_()
                    .m_284180_(MapColor.f_283916_)
                    .m_60910_()               // 当たり判定なし
                    .m_60978_(0.2F)
                    .m_60955_()
                    .m_60918_(SoundType.f_154676_)
                    .m_60953_(s -> alive(s) ? 9 : 0)  // 枯れると消灯
                    .m_278166_(PushReaction.DESTROY));

    /**
     * ORGAN_VINE, ORGAN_STALK and the other tissue entries share OrganTissueBlock and differ only
     * in their Properties chains; this one is destroyed rather than moved when pushed.
     */
    public static final DeferredBlock<Block> ORGAN_VINE = BLOCKS.registerBlock("organ_vine",
            OrganTissueBlock::new, BlockBehaviour.Properties
                    .m_284310_()
                    .m_284180_(MapColor.f_283784_)
                    .m_60978_(1.0F)
                    .m_60918_(SoundType.f_56712_)
                    .m_278166_(PushReaction.DESTROY));

    public static final DeferredBlock<Block> ORGAN_STALK = BLOCKS.registerBlock("organ_stalk",
            OrganTissueBlock::new, BlockBehaviour.Properties
                    .m_284310_()
                    .m_284180_(MapColor.f_283784_)
                    .m_60978_(1.6F)
                    .m_60918_(SoundType.f_56712_));

    public static final DeferredBlock<Block> ORGAN_RIB = BLOCKS.registerBlock("organ_rib",
            OrganRibBlock::new, BlockBehaviour.Properties
                    .m_284310_()
                    .m_284180_(MapColor.f_283819_)
                    .m_60978_(2.0F)
                    .m_60918_(SoundType.f_56736_));

    public static final DeferredBlock<Block> ORGAN_SHELL = BLOCKS.registerBlock("organ_shell",
            OrganTissueBlock::new, BlockBehaviour.Properties
                    .m_284310_()
                    .m_284180_(MapColor.f_283771_)
                    .m_60913_(3.0F, 6.0F)
                    .m_60918_(SoundType.f_244244_));

    public static final DeferredBlock<Block> ORGAN_PITH = BLOCKS.registerBlock("organ_pith",
            OrganTissueBlock::new, BlockBehaviour.Properties
                    .m_284310_()
                    .m_284180_(MapColor.f_283916_)
                    .m_60978_(0.8F)
                    .m_60918_(SoundType.f_56719_));

    /** 同じブロック同士の面は描画しない膜。 */
    public static final DeferredBlock<Block> ORGAN_MEMBRANE = BLOCKS.registerBlock("organ_membrane",
            p -> new OrganTissueBlock(p) {
                // Inside the anonymous class this is the membrane block itself, so a face is
                // hidden only against another membrane; against honey or any other block the
                // choice falls to OrganTissueBlock's own check.
                @Override
                public boolean m_6104_(BlockState self, BlockState other, Direction side) {
                    return other.m_60713_(this) || super.m_6104_(self, other, side);
                }
            },
            BlockBehaviour.Properties
                    .m_284310_()
                    .m_284180_(MapColor.f_283916_)
                    .m_60978_(0.4F)
                    .m_60918_(SoundType.f_56750_)
                    .m_60955_()
                    .m_60960_((s, g, p) -> false)
                    .m_60971_((s, g, p) -> false)
                    .m_60924_((s, g, p) -> false));
    public static final DeferredBlock<Block> ORGAN_HYPHA_FLOOR = BLOCKS.registerBlock("organ_hypha_floor",
            OrganTissueBlock::new, BlockBehaviour.Properties
                    .m_284310_()
                    .m_284180_(MapColor.f_283784_)
                    .m_60978_(1.0F)
                    .m_60918_(SoundType.f_154669_));
    public static final DeferredBlock<Block> ORGAN_SHELF = BLOCKS.registerBlock("organ_shelf",
            OrganTissueBlock::new, BlockBehaviour.Properties
                    .m_284310_()
                    .m_284180_(MapColor.f_283784_)
                    .m_60978_(1.2F)
                    .m_60918_(SoundType.f_56711_));

    /** 同じブロック同士の面は描画しない蜜の組織。 */
    public static final DeferredBlock<Block> ORGAN_HONEY = BLOCKS.registerBlock("organ_honey",
            p -> new OrganTissueBlock(p) {
                // Same rule as ORGAN_MEMBRANE but bound to the honey block instance, so a honey
                // face touching a membrane is still decided by the superclass.
                @Override
                public boolean m_6104_(BlockState self, BlockState other, Direction side) {
                    return other.m_60713_(this) || super.m_6104_(self, other, side);
                }
            },
            BlockBehaviour.Properties
                    .m_284310_()
                    .m_284180_(MapColor.f_283832_)
                    .m_60978_(0.6F)
                    .m_60918_(SoundType.f_56751_)
                    .m_60955_()
                    .m_60953_(s -> alive(s) ? 6 : 0)  // 枯れると消灯
                    .m_60960_((s, g, p) -> false)
                    .m_60971_((s, g, p) -> false));

    /** 構造ブロック（ブロックアイテムとクリエイティブタブにまとめて登録する）。 */
    private static final List<DeferredBlock<Block>> STRUCTURE_BLOCKS = List.of(
            ORGAN_RIB, ORGAN_SHELL, ORGAN_PITH, ORGAN_MEMBRANE,
            ORGAN_HYPHA_FLOOR, ORGAN_SHELF, ORGAN_HONEY);

    /** 枯れていない（WITHERED でない）か。 */
    private static boolean alive(BlockState s) {
        // Reads WITHERED from whatever state is passed, so it is only meaningful for blocks whose
        // state definition includes that property; a false result makes the light lambdas pick
        // their withered value.
        return !s.m_61143_(OrganTissueBlock.WITHERED);
    }

    /**
     * TANGLED_ROOT sits in the inline lists of the static block and acceptItems, not in
     * STRUCTURE_BLOCKS, yet gets the same item and tab treatment.
     */
    public static final DeferredBlock<Block> TANGLED_ROOT = BLOCKS.registerBlock("tangled_root",
            TangledRootBlock::new, BlockBehaviour.Properties
                    .m_284310_()
                    .m_284180_(MapColor.f_283819_)
                    .m_60978_(1.0F)
                    .m_60918_(SoundType.f_222467_)
                    .m_60955_()
                    .m_60960_((s, g, p) -> false)
                    .m_60971_((s, g, p) -> false)
                    .m_60924_((s, g, p) -> false));

    public static final DeferredBlock<Block> ORGAN_FLESH = BLOCKS.registerBlock("organ_flesh",
            OrganTissueBlock::new, BlockBehaviour.Properties
                    .m_284310_()
                    .m_284180_(MapColor.f_283784_)
                    .m_60978_(1.5F)
                    .m_60918_(SoundType.f_56719_));

    /**
     * CLIFF_SAC and CAVE_BLISTER use block classes from the corruption packages but are registered
     * here in the same register and namespace as the organ blocks.
     */
    public static final DeferredBlock<Block> CLIFF_SAC = BLOCKS.registerBlock("cliff_sac",
            CliffSacBlock::new, BlockBehaviour.Properties
                    .m_284310_()
                    .m_284180_(MapColor.f_283916_)
                    .m_60978_(0.8F)
                    .m_60918_(SoundType.f_56750_));

    /**
     * WOVEN_VINE is a plain Block, so all of its behavior comes from this Properties chain.
     */
    public static final DeferredBlock<Block> WOVEN_VINE = BLOCKS.registerBlock("woven_vine",
            Block::new, BlockBehaviour.Properties
                    .m_284310_()
                    .m_284180_(MapColor.f_283784_)
                    .m_60978_(1.5F)
                    .m_60918_(SoundType.f_222467_));

    /**
     * The light is the constant 4 for every state, unlike the organ blocks whose light depends on
     * WITHERED.
     */
    public static final DeferredBlock<Block> CAVE_BLISTER = BLOCKS.registerBlock("cave_blister",
            CaveBlisterBlock::new, BlockBehaviour.Properties
                    .m_284310_()
                    .m_284180_(MapColor.f_283916_)
                    .m_60978_(0.8F)
                    .m_60918_(SoundType.f_56750_)
                    .m_60953_(s -> 4));

    /**
     * Uses the vanilla AmethystClusterBlock with a fixed light of 6 and is destroyed rather than
     * moved when pushed.
     */
    public static final DeferredBlock<Block> ROOT_CRYSTAL_CLUSTER = BLOCKS
            .registerBlock("root_crystal_cluster", p -> new AmethystClusterBlock(7, 3, p),
                    BlockBehaviour.Properties.m_284310_()
                            .m_284180_(MapColor.f_283916_)
                            .m_280606_()
                            .m_60955_()
                            .m_60978_(1.5F)
                            .m_60918_(SoundType.f_154655_)
                            .m_60953_(s -> 6)
                            .m_278166_(PushReaction.DESTROY));

    /**
     * A plain Block with a constant light of 8, registered next to the cluster that shares its map
     * color.
     */
    public static final DeferredBlock<Block> ROOT_CRYSTAL_BLOCK = BLOCKS
            .registerBlock("root_crystal_block", Block::new, BlockBehaviour.Properties.m_284310_()
                    .m_284180_(MapColor.f_283916_)
                    .m_60978_(3.0F)
                    .m_60918_(SoundType.f_154654_)
                    .m_60953_(s -> 8));

    /**
     * ROOT_CRYSTAL is the only item here with no block behind it; acceptItems adds it to the tab
     * last.
     */
    public static final DeferredItem<Item> ROOT_CRYSTAL = ITEMS.registerSimpleItem("root_crystal",
            new Item.Properties());

    static {
        // 各ブロックのブロックアイテムを登録する
        for (DeferredBlock<Block> b : List.of(ORGAN_SAC, ORGAN_EGG_MASS, ORGAN_CORE,
                ORGAN_VEIN, ORGAN_VINE, ORGAN_STALK,
                ROOT_CRYSTAL_CLUSTER, ROOT_CRYSTAL_BLOCK,
                TANGLED_ROOT, ORGAN_FLESH, CLIFF_SAC,
                WOVEN_VINE, CAVE_BLISTER))
            ITEMS.registerSimpleBlockItem(b);
        // Block items for STRUCTURE_BLOCKS are registered in this second loop; a block left out of
        // both lists gets no item at all.
        for (DeferredBlock<Block> b : STRUCTURE_BLOCKS)
            ITEMS.registerSimpleBlockItem(b);
    }

    /** クリエイティブタブへの追加。 */
    public static void acceptItems(CreativeModeTab.Output output) {
        // This list repeats the static block's list by hand, so a block added to one must also be
        // added to the other or it ends up with an item but no tab entry.
        for (DeferredBlock<Block> b : List.of(ORGAN_SAC, ORGAN_EGG_MASS, ORGAN_CORE,
                ORGAN_VEIN, ORGAN_VINE, ORGAN_STALK,
                ROOT_CRYSTAL_CLUSTER, ROOT_CRYSTAL_BLOCK,
                TANGLED_ROOT, ORGAN_FLESH, CLIFF_SAC,
                WOVEN_VINE, CAVE_BLISTER))
            output.m_246326_(b.get());
        // get() resolves the deferred entries, so acceptItems only works once registration has
        // finished.
        for (DeferredBlock<Block> b : STRUCTURE_BLOCKS)
            output.m_246326_(b.get());
        // Tab order follows the code: the inline block list, then STRUCTURE_BLOCKS, then the
        // crystal item.
        output.m_246326_(ROOT_CRYSTAL.get());
    }

    /**
     * OrganEntities is registered through this call as well, so one call attaches blocks, items
     * and the entity register to the given bus.
     */
    public static void register(IEventBus bus) {
        BLOCKS.register(bus);
        ITEMS.register(bus);
        OrganEntities.register(bus);
    }
}
