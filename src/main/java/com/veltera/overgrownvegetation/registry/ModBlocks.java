/*
 * Declares the mod's block entries in one deferred register, plus holders for block ids that other
 * registry classes create. Each DeferredBlock field adds one entry to BLOCKS as it initialises. An
 * entry pairs an id with a factory, either a constructor reference or a lambda that receives the
 * built properties, and a properties chain. That chain starts from OvBlockProps.ofFullCopy of a
 * Blocks constant or from BlockBehaviour.Properties.m_284310_(), sometimes through the private
 * factory methods near the end. Static fields initialise in textual order, so a field built
 * eagerly may only read values declared above it, while values inside a factory lambda are read
 * only when the lambda runs. register must be called with the mod event bus for the entries to
 * reach the game; it first records aliases from old ids, and the list methods return fixed
 * groupings of the holders, one for creative tab order and four for kinds of growth.
 */
package com.veltera.overgrownvegetation.registry;

import com.veltera.overgrownvegetation.block.SporeVentBlock;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.block.AerialRootBlock;
import com.veltera.overgrownvegetation.block.AerialRootPillarBlock;
import com.veltera.overgrownvegetation.block.ArboraEggBlock;
import com.veltera.overgrownvegetation.block.ArboraStoragePodBlock;
import com.veltera.overgrownvegetation.block.BarbedWireBlock;
import com.veltera.overgrownvegetation.block.BeamShieldBlock;
import com.veltera.overgrownvegetation.block.BeardLichenBlock;
import com.veltera.overgrownvegetation.block.BlightFernRootedBlock;
import com.veltera.overgrownvegetation.block.BracketFungusBlock;
import com.veltera.overgrownvegetation.block.BranchJointBlock;
import com.veltera.overgrownvegetation.block.CaveMyceliumBlock;
import com.veltera.overgrownvegetation.block.CaveSheetBlock;
import com.veltera.overgrownvegetation.block.CaveSporePoolBlock;
import com.veltera.overgrownvegetation.block.CharaBlock;
import com.veltera.overgrownvegetation.block.CordaitesButtressBlock;
import com.veltera.overgrownvegetation.block.CorruptedCorpseBlock;
import com.veltera.overgrownvegetation.block.CorruptedGeoGrowthBlock;
import com.veltera.overgrownvegetation.block.CorruptedGroundGrowthBlock;
import com.veltera.overgrownvegetation.block.CorruptedHangingGrowthBlock;
import com.veltera.overgrownvegetation.block.CorruptedLianaBlock;
import com.veltera.overgrownvegetation.block.CorruptedSaplingBlock;
import com.veltera.overgrownvegetation.block.CorruptedTallGrowthBlock;
import com.veltera.overgrownvegetation.block.CorruptedWallGrowthBlock;
import com.veltera.overgrownvegetation.block.DanglingRootsBlock;
import com.veltera.overgrownvegetation.block.DanglingRootsPlantBlock;
import com.veltera.overgrownvegetation.block.DecontaminatorBlock;
import com.veltera.overgrownvegetation.block.ExtinguishedTorchBlock;
import com.veltera.overgrownvegetation.block.FactorExtractorBlock;
import com.veltera.overgrownvegetation.block.FallenLogBlock;
import com.veltera.overgrownvegetation.block.FloatingFilmBlock;
import com.veltera.overgrownvegetation.block.FloorCarpetBlock;
import com.veltera.overgrownvegetation.block.FoxfireBlock;
import com.veltera.overgrownvegetation.block.GiantOvergrownSaplingBlock;
import com.veltera.overgrownvegetation.block.GlowTasselBlock;
import com.veltera.overgrownvegetation.block.GlowTasselPlantBlock;
import com.veltera.overgrownvegetation.block.GunTurretBlock;
import com.veltera.overgrownvegetation.block.HardenedGiantTrunkBlock;
import com.veltera.overgrownvegetation.block.HorsetailBlock;
import com.veltera.overgrownvegetation.block.InertBlock;
import com.veltera.overgrownvegetation.block.LargeUndevelopedFruitBlock;
import com.veltera.overgrownvegetation.block.LavaFernMatBlock;
import com.veltera.overgrownvegetation.block.LeyRootBlock;
import com.veltera.overgrownvegetation.block.LianaSegmentBlock;
import com.veltera.overgrownvegetation.block.LithopleuraHuskBlock;
import com.veltera.overgrownvegetation.block.LycopsidPlantBlock;
import com.veltera.overgrownvegetation.block.MedullosaBlock;
import com.veltera.overgrownvegetation.block.OvergrownBarrelBlock;
import com.veltera.overgrownvegetation.block.OvergrownBushBlock;
import com.veltera.overgrownvegetation.block.OvergrownChestBlock;
import com.veltera.overgrownvegetation.block.OvergrownDirtBlock;
import com.veltera.overgrownvegetation.block.OvergrownDoorBlock;
import com.veltera.overgrownvegetation.block.OvergrownEndPortalFrameBlock;
import com.veltera.overgrownvegetation.block.OvergrownGlowVines;
import com.veltera.overgrownvegetation.block.OvergrownGlowVinesBlock;
import com.veltera.overgrownvegetation.block.OvergrownGlowVinesPlantBlock;
import com.veltera.overgrownvegetation.block.OvergrownGrassBlock;
import com.veltera.overgrownvegetation.block.OvergrownHuskBlock;
import com.veltera.overgrownvegetation.block.OvergrownLeavesBlock;
import com.veltera.overgrownvegetation.block.OvergrownLogBlock;
import com.veltera.overgrownvegetation.block.OvergrownMossLayerBlock;
import com.veltera.overgrownvegetation.block.OvergrownTrunkBlock;
import com.veltera.overgrownvegetation.block.PoweredArmorTableBlock;
import com.veltera.overgrownvegetation.block.PrototaxitesTopBlock;
import com.veltera.overgrownvegetation.block.RepellentLampBlock;
import com.veltera.overgrownvegetation.block.ResearchTableBlock;
import com.veltera.overgrownvegetation.block.SiegeCannonBlock;
import com.veltera.overgrownvegetation.block.SiegeStructurePartBlock;
import com.veltera.overgrownvegetation.block.SigillariaConeBlock;
import com.veltera.overgrownvegetation.block.SigillariaFringeBlock;
import com.veltera.overgrownvegetation.block.SmallWallGrowthBlock;
import com.veltera.overgrownvegetation.block.SporeDeviceBlock;
import com.veltera.overgrownvegetation.block.SporeDeviceKind;
import com.veltera.overgrownvegetation.block.SporeKelpFrondBlock;
import com.veltera.overgrownvegetation.block.SporeKelpStalkBlock;
import com.veltera.overgrownvegetation.block.SporeNodeBlock;
import com.veltera.overgrownvegetation.block.SporeSacBlock;
import com.veltera.overgrownvegetation.block.StigmariaBlock;
import com.veltera.overgrownvegetation.block.StrangledStemBlock;
import com.veltera.overgrownvegetation.block.SunkenCarpetBlock;
import com.veltera.overgrownvegetation.block.TreeFernFrondBlock;
import com.veltera.overgrownvegetation.block.TreeFernLeavesBlock;
import com.veltera.overgrownvegetation.block.TreeFernTrunkBlock;
import com.veltera.overgrownvegetation.block.TubeTreePlumeBlock;
import com.veltera.overgrownvegetation.block.TubeTreeStemBlock;
import com.veltera.overgrownvegetation.block.UndevelopedBushBlock;
import com.veltera.overgrownvegetation.block.WallFormGrowthBlock;
import com.veltera.overgrownvegetation.block.WaterRootsBlock;
import com.veltera.overgrownvegetation.block.WoodPlanksBlock;
import com.veltera.overgrownvegetation.port.registries.DeferredBlock;
import com.veltera.overgrownvegetation.port.registries.DeferredHolder;
import com.veltera.overgrownvegetation.port.registries.DeferredRegister;
import com.veltera.overgrownvegetation.port.world.OvBlockProps;
import com.veltera.overgrownvegetation.port.world.TreeGrower;
import com.veltera.overgrownvegetation.td.TargetBlock;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.valueproviders.UniformInt;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DropExperienceBlock;
import net.minecraft.world.level.block.FenceBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.WallBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraftforge.eventbus.api.IEventBus;

/**
 * Block registry for the Overgrown Vegetation mod.
 */
public final class ModBlocks {

    /**
     * Single register behind every registerBlock, registerSimpleBlock and register call below,
     * netherCorpse included; the string is the namespace of the ids it creates, and the two
     * feature keys further down repeat the same literal in their ResourceLocation. Holders made by
     * registered() do not pass through it.
     */
    public static final DeferredRegister.Blocks BLOCKS =
            DeferredRegister.createBlocks("overgrown_vegetation");

    // ========== Overgrown Ground ==========

    public static final DeferredBlock<Block> OVERGROWN_GRASS_BLOCK = BLOCKS.registerBlock(
            "overgrown_grass_block",
            OvergrownGrassBlock::new,
            OvBlockProps.ofFullCopy(Blocks.f_50440_)
                    .m_284180_(MapColor.f_283784_)
                    .m_60977_());
    /**
     * Same shape as the grass entry above: a constructor reference, so the register calls
     * OvergrownDirtBlock's one-argument constructor with the finished chain, and the same trailing
     * m_60977_ call.
     */
    public static final DeferredBlock<Block> OVERGROWN_DIRT = BLOCKS.registerBlock(
            "overgrown_dirt",
            OvergrownDirtBlock::new,
            OvBlockProps.ofFullCopy(Blocks.f_50493_)
                    .m_284180_(MapColor.f_283784_)
                    .m_60977_());
    /**
     * registerSimpleBlock takes no factory, so the block class for these plain ground entries
     * comes from the register rather than from this file; between them only the Blocks constant
     * given to ofFullCopy differs.
     */
    public static final DeferredBlock<Block> OVERGROWN_STONE = BLOCKS.registerSimpleBlock(
            "overgrown_stone",
            OvBlockProps.ofFullCopy(Blocks.f_50069_).m_284180_(MapColor.f_283784_));
    public static final DeferredBlock<Block> OVERGROWN_DEEPSLATE = BLOCKS.registerSimpleBlock(
            "overgrown_deepslate",
            OvBlockProps.ofFullCopy(Blocks.f_152550_).m_284180_(MapColor.f_283784_));
    public static final DeferredBlock<Block> OVERGROWN_COBBLED_DEEPSLATE = BLOCKS.registerSimpleBlock(
            "overgrown_cobbled_deepslate",
            OvBlockProps.ofFullCopy(Blocks.f_152551_).m_284180_(MapColor.f_283784_));
    /**
     * Every overgrown ground entry in this group passes MapColor.f_283784_ to m_284180_, the value
     * shared by the overgrown ore, tree and growth entries as well.
     */
    public static final DeferredBlock<Block> OVERGROWN_BRICKS = BLOCKS.registerSimpleBlock(
            "overgrown_bricks",
            OvBlockProps.ofFullCopy(Blocks.f_50076_).m_284180_(MapColor.f_283784_));

    // ========== Ore Blocks ==========

    public static final DeferredBlock<Block> OVERGROWN_DIAMOND_ORE = BLOCKS.registerBlock(
            "overgrown_diamond_ore", p -> new DropExperienceBlock(p, UniformInt.m_146622_(3, 7)),
            OvBlockProps.ofFullCopy(Blocks.f_50089_).m_284180_(MapColor.f_283784_));
    /**
     * DropExperienceBlock receives a UniformInt made by m_146622_ from the bounds 0 and 2, as the
     * stone coal ore does; the diamond, emerald and climax ores pass 3 and 7, while lapis and the
     * giant-tree ores pass 2 and 5.
     */
    public static final DeferredBlock<Block> OVERGROWN_DEEPSLATE_COAL_ORE = BLOCKS.registerBlock(
            "overgrown_deepslate_coal_ore", p -> new DropExperienceBlock(p, UniformInt.m_146622_(0, 2)),
            OvBlockProps.ofFullCopy(Blocks.f_152469_).m_284180_(MapColor.f_283784_));
    /**
     * Registered through registerSimpleBlock with no factory, so no UniformInt bounds are attached
     * here, unlike the coal, diamond, emerald and lapis variants.
     */
    public static final DeferredBlock<Block> OVERGROWN_DEEPSLATE_COPPER_ORE = BLOCKS.registerSimpleBlock(
            "overgrown_deepslate_copper_ore",
            OvBlockProps.ofFullCopy(Blocks.f_152506_).m_284180_(MapColor.f_283784_));
    /**
     * Same bounds 3 and 7 as the stone diamond ore, but the chain starts from Blocks.f_152474_,
     * the source the deepslate climax ores further down also use.
     */
    public static final DeferredBlock<Block> OVERGROWN_DEEPSLATE_DIAMOND_ORE = BLOCKS.registerBlock(
            "overgrown_deepslate_diamond_ore", p -> new DropExperienceBlock(p, UniformInt.m_146622_(3, 7)),
            OvBlockProps.ofFullCopy(Blocks.f_152474_).m_284180_(MapColor.f_283784_));
    /**
     * Emerald ores take the same 3 and 7 bounds as diamond; only the Blocks constant at the start
     * of the chain sets them apart.
     */
    public static final DeferredBlock<Block> OVERGROWN_DEEPSLATE_EMERALD_ORE = BLOCKS.registerBlock(
            "overgrown_deepslate_emerald_ore", p -> new DropExperienceBlock(p, UniformInt.m_146622_(3, 7)),
            OvBlockProps.ofFullCopy(Blocks.f_152479_).m_284180_(MapColor.f_283784_));
    /**
     * Gold and iron, like copper, go through registerSimpleBlock and carry no UniformInt in this
     * file.
     */
    public static final DeferredBlock<Block> OVERGROWN_DEEPSLATE_GOLD_ORE = BLOCKS.registerSimpleBlock(
            "overgrown_deepslate_gold_ore",
            OvBlockProps.ofFullCopy(Blocks.f_152467_).m_284180_(MapColor.f_283784_));
    public static final DeferredBlock<Block> OVERGROWN_DEEPSLATE_IRON_ORE = BLOCKS.registerSimpleBlock(
            "overgrown_deepslate_iron_ore",
            OvBlockProps.ofFullCopy(Blocks.f_152468_).m_284180_(MapColor.f_283784_));
    /**
     * Lapis uses the 2 and 5 bounds, the middle of the three bound pairs used by the experience
     * ores here.
     */
    public static final DeferredBlock<Block> OVERGROWN_DEEPSLATE_LAPIS_ORE = BLOCKS.registerBlock(
            "overgrown_deepslate_lapis_ore", p -> new DropExperienceBlock(p, UniformInt.m_146622_(2, 5)),
            OvBlockProps.ofFullCopy(Blocks.f_152472_).m_284180_(MapColor.f_283784_));
    /**
     * Unlike the other experience ores this uses InertBlock, which still receives a UniformInt
     * (bounds 1 and 5); the chain ends with m_60953_ and a function that returns 0 for any state,
     * so every state of this block yields the same constant there.
     */
    public static final DeferredBlock<Block> OVERGROWN_DEEPSLATE_REDSTONE_ORE = BLOCKS.registerBlock(
            "overgrown_deepslate_redstone_ore", p -> new InertBlock(p, UniformInt.m_146622_(1, 5)),
            OvBlockProps.ofFullCopy(Blocks.f_152473_)
                    .m_284180_(MapColor.f_283784_)
                    .m_60953_(s -> 0));
    /**
     * Stone coal ore repeats the 0 and 2 bounds of its deepslate form; the two differ in the
     * Blocks constant copied, f_49997_ against f_152469_.
     */
    public static final DeferredBlock<Block> OVERGROWN_COAL_ORE = BLOCKS.registerBlock(
            "overgrown_coal_ore", p -> new DropExperienceBlock(p, UniformInt.m_146622_(0, 2)),
            OvBlockProps.ofFullCopy(Blocks.f_49997_).m_284180_(MapColor.f_283784_));
    public static final DeferredBlock<Block> OVERGROWN_COPPER_ORE = BLOCKS.registerSimpleBlock(
            "overgrown_copper_ore",
            OvBlockProps.ofFullCopy(Blocks.f_152505_).m_284180_(MapColor.f_283784_));
    /**
     * Stone emerald ore mirrors the deepslate emerald entry above with Blocks.f_50264_ as its
     * source.
     */
    public static final DeferredBlock<Block> OVERGROWN_EMERALD_ORE = BLOCKS.registerBlock(
            "overgrown_emerald_ore", p -> new DropExperienceBlock(p, UniformInt.m_146622_(3, 7)),
            OvBlockProps.ofFullCopy(Blocks.f_50264_).m_284180_(MapColor.f_283784_));
    public static final DeferredBlock<Block> OVERGROWN_GOLD_ORE = BLOCKS.registerSimpleBlock(
            "overgrown_gold_ore", OvBlockProps.ofFullCopy(Blocks.f_49995_).m_284180_(MapColor.f_283784_));
    public static final DeferredBlock<Block> OVERGROWN_IRON_ORE = BLOCKS.registerSimpleBlock(
            "overgrown_iron_ore", OvBlockProps.ofFullCopy(Blocks.f_49996_).m_284180_(MapColor.f_283784_));
    /**
     * Lapis bounds 2 and 5 again, so both lapis entries share one pair while differing in source
     * block.
     */
    public static final DeferredBlock<Block> OVERGROWN_LAPIS_ORE = BLOCKS.registerBlock(
            "overgrown_lapis_ore", p -> new DropExperienceBlock(p, UniformInt.m_146622_(2, 5)),
            OvBlockProps.ofFullCopy(Blocks.f_50059_).m_284180_(MapColor.f_283784_));
    /**
     * Built like the deepslate redstone ore: InertBlock with bounds 1 and 5 and an m_60953_
     * function that answers 0 for every state.
     */
    public static final DeferredBlock<Block> OVERGROWN_REDSTONE_ORE = BLOCKS.registerBlock(
            "overgrown_redstone_ore", p -> new InertBlock(p, UniformInt.m_146622_(1, 5)),
            OvBlockProps.ofFullCopy(Blocks.f_50173_)
                    .m_284180_(MapColor.f_283784_)
                    .m_60953_(s -> 0));

    // ========== Nether Overgrown Blocks ==========

    public static final DeferredBlock<Block> OVERGROWN_NETHERRACK = BLOCKS.registerSimpleBlock(
            "overgrown_netherrack",
            OvBlockProps.ofFullCopy(Blocks.f_50134_)
                    .m_284180_(MapColor.f_283784_)
                    .m_60918_(SoundType.f_56710_));
    /**
     * Only entry in this file passing a value to m_60956_; the 1.0f is applied after the chain
     * from Blocks.f_50135_ and the shared MapColor.
     */
    public static final DeferredBlock<Block> OVERGROWN_SOUL_SAND = BLOCKS.registerSimpleBlock(
            "overgrown_soul_sand",
            OvBlockProps.ofFullCopy(Blocks.f_50135_)
                    .m_284180_(MapColor.f_283784_)
                    .m_60956_(1.0f));
    /**
     * Declared in the Nether group but starts from Blocks.f_50259_; it shares the m_60918_ sound
     * SoundType.f_56710_ with the netherrack, nylium and nether overgrown block.
     */
    public static final DeferredBlock<Block> OVERGROWN_END_STONE = BLOCKS.registerSimpleBlock(
            "overgrown_end_stone",
            OvBlockProps.ofFullCopy(Blocks.f_50259_)
                    .m_284180_(MapColor.f_283784_)
                    .m_60918_(SoundType.f_56710_));

    /**
     * No sound or extra call beyond the MapColor, so the chain is the ofFullCopy result of
     * Blocks.f_50136_ with m_284180_ applied.
     */
    public static final DeferredBlock<Block> OVERGROWN_SOUL_SOIL = BLOCKS.registerSimpleBlock(
            "overgrown_soul_soil",
            OvBlockProps.ofFullCopy(Blocks.f_50136_)
                    .m_284180_(MapColor.f_283784_));

    /**
     * Both crust entries start from Blocks.f_50137_, pass MapColor.f_283927_ and use
     * registerSimpleBlock, so as far as this file sets them the two ids differ in name only.
     */
    public static final DeferredBlock<Block> COOLED_CRUST = BLOCKS.registerSimpleBlock(
            "cooled_crust",
            OvBlockProps.ofFullCopy(Blocks.f_50137_)
                    .m_284180_(MapColor.f_283927_));

    public static final DeferredBlock<Block> HEAT_CRYSTAL_CRUST = BLOCKS.registerSimpleBlock(
            "heat_crystal_crust",
            OvBlockProps.ofFullCopy(Blocks.f_50137_)
                    .m_284180_(MapColor.f_283927_));

    /**
     * The chain here matches OVERGROWN_NETHERRACK call for call, with the same source block,
     * MapColor and sound.
     */
    public static final DeferredBlock<Block> OVERGROWN_NYLIUM = BLOCKS.registerSimpleBlock(
            "overgrown_nylium",
            OvBlockProps.ofFullCopy(Blocks.f_50134_)
                    .m_284180_(MapColor.f_283784_)
                    .m_60918_(SoundType.f_56710_));

    /**
     * Same start as the netherrack entry with one more call at the end, m_60913_ with 1.0f and
     * 4.0f.
     */
    public static final DeferredBlock<Block> NETHER_OVERGROWN_BLOCK = BLOCKS.registerSimpleBlock(
            "nether_overgrown_block",
            OvBlockProps.ofFullCopy(Blocks.f_50134_)
                    .m_284180_(MapColor.f_283784_)
                    .m_60918_(SoundType.f_56710_)
                    .m_60913_(1.0f, 4.0f));
    /**
     * A fresh m_284310_() chain rather than a copy of a Blocks constant, with plain Block::new;
     * PEAT and PEAT_POOL_BOTTOM below use this same chain and factory, so the three entries differ
     * only by id.
     */
    public static final DeferredBlock<Block> NETHER_PEAT = BLOCKS.registerBlock(
            "nether_peat",
            Block::new,
            BlockBehaviour.Properties.m_284310_()
                    .m_284180_(MapColor.f_283748_)
                    .m_60978_(0.6f)
                    .m_60918_(SoundType.f_222469_));

    // ========== Nether Stems ==========

    public static final DeferredBlock<Block> NETHER_ROOT = BLOCKS.registerBlock(
            "nether_root",
            RotatedPillarBlock::new,
            OvBlockProps.ofFullCopy(Blocks.f_50695_)
                    .m_284180_(MapColor.f_283774_)
                    .m_60918_(SoundType.f_154672_)
                    .m_60978_(2.0f));
    /**
     * Shares the source Blocks.f_50695_ with NETHER_ROOT above but has no m_60918_ or m_60978_
     * call, and its class is StrangledStemBlock rather than the plain RotatedPillarBlock.
     */
    public static final DeferredBlock<Block> STRANGLED_STEM = BLOCKS.registerBlock(
            "strangled_stem",
            StrangledStemBlock::new,
            OvBlockProps.ofFullCopy(Blocks.f_50695_)
                    .m_284180_(MapColor.f_283771_));

    /**
     * PushReaction.DESTROY makes a piston that pushes this block break it instead of moving it;
     * most plant-like entries in this file end their chain with the same value.
     */
    public static final DeferredBlock<Block> LAVA_FERN_MAT = BLOCKS.registerBlock(
            "lava_fern_mat",
            LavaFernMatBlock::new,
            BlockBehaviour.Properties.m_284310_()
                    .m_284180_(MapColor.f_283748_)
                    .m_60966_()
                    .m_60918_(SoundType.f_56741_)
                    .m_60955_()
                    .m_278166_(PushReaction.DESTROY));

    /** Tube tree stem — the base emits light level 3. */
    public static final DeferredBlock<Block> TUBE_TREE_STEM = BLOCKS.registerBlock(
            "tube_tree_stem",
            TubeTreeStemBlock::new,
            BlockBehaviour.Properties.m_284310_()
                    .m_284180_(MapColor.f_283779_)
                    .m_60978_(1.0f)
                    .m_60918_(SoundType.f_56724_)
                    .m_60955_()
                    .m_60953_(s -> s.m_61143_(TubeTreeStemBlock.BASE) ? 3 : 0));
    /**
     * The m_60953_ function is the method reference TubeTreePlumeBlock::lightOf, so the value for
     * each state is decided in that class; the stem above inlines its own check instead, giving 3
     * when TubeTreeStemBlock.BASE is true and 0 when it is false.
     */
    public static final DeferredBlock<Block> TUBE_TREE_PLUME = BLOCKS.registerBlock(
            "tube_tree_plume",
            TubeTreePlumeBlock::new,
            BlockBehaviour.Properties.m_284310_()
                    .m_284180_(MapColor.f_283869_)
                    .m_60978_(0.2f)
                    .m_60918_(SoundType.f_56752_)
                    .m_60955_()
                    .m_60953_(TubeTreePlumeBlock::lightOf)
                    .m_278166_(PushReaction.DESTROY));

    // ========== Block Entities ==========

    public static final DeferredBlock<Block> OVERGROWN_END_PORTAL_FRAME = BLOCKS.registerBlock(
            "overgrown_end_portal_frame",
            OvergrownEndPortalFrameBlock::new,
            OvBlockProps.ofFullCopy(Blocks.f_50258_)
                    .m_284180_(MapColor.f_283784_)
                    .m_60953_(s -> 0));

    // ========== Overgrown Tree Blocks ==========

    public static final DeferredBlock<Block> OVERGROWN_LOG = BLOCKS.registerBlock(
            "overgrown_log", OvergrownLogBlock::new,
            OvBlockProps.ofFullCopy(Blocks.f_49999_).m_284180_(MapColor.f_283784_));
    /**
     * m_60922_ receives a four-argument lambda that ignores its arguments and returns false;
     * leaves, fronds, kelp and the medullosa crown pass the same inline lambda, while the giant
     * trunk entries pass noGiantTreeSpawn, which gives the same result.
     */
    public static final DeferredBlock<Block> OVERGROWN_BRANCH = BLOCKS.registerBlock(
            "overgrown_branch", BranchJointBlock::new,
            OvBlockProps.ofFullCopy(Blocks.f_49999_).m_284180_(MapColor.f_283784_)
                    .m_60955_()
                    .m_60922_((s, world, pos, entityType) -> false));
    /**
     * RotatedPillarBlock is the game's class for blocks with an axis; here it backs the wood, and
     * below the giant log, root arch log and sigillaria log, each with no custom class.
     */
    public static final DeferredBlock<Block> OVERGROWN_WOOD = BLOCKS.registerBlock(
            "overgrown_wood", RotatedPillarBlock::new,
            OvBlockProps.ofFullCopy(Blocks.f_50011_).m_284180_(MapColor.f_283784_));
    // ========== Giant Trunk ==========
    public static final DeferredBlock<Block> GIANT_OVERGROWN_LOG = BLOCKS.registerBlock(
            "giant_overgrown_log", RotatedPillarBlock::new,
            OvBlockProps.ofFullCopy(Blocks.f_49999_).m_284180_(MapColor.f_283784_).m_60922_(ModBlocks::noGiantTreeSpawn));

    /**
     * This chain carries m_60910_, m_60966_, m_60955_ and PushReaction.DESTROY like
     * crossGrowthProperties, but not m_280170_ or OffsetType.XZ, so it is not placed with the
     * per-position XZ offset those growths get.
     */
    public static final DeferredBlock<Block> BLIGHT_FERN_ROOTED = BLOCKS.registerBlock(
            "blight_fern_rooted", BlightFernRootedBlock::new,
            BlockBehaviour.Properties.m_284310_()
                    .m_284180_(MapColor.f_283784_)
                    .m_60910_()
                    .m_60966_()
                    .m_60955_()
                    .m_60918_(SoundType.f_56752_)
                    .m_278166_(PushReaction.DESTROY));

    /**
     * PushReaction.BLOCK keeps pistons from moving this block at all, the opposite of the DESTROY
     * used by plants; LITHOPLEURA_HUSK and the Nether corpses use BLOCK too.
     */
    public static final DeferredBlock<Block> OVERGROWN_HUSK = BLOCKS.registerBlock(
            "overgrown_husk", OvergrownHuskBlock::new,
            BlockBehaviour.Properties.m_284310_()
                    .m_284180_(MapColor.f_283915_)
                    .m_60913_(2.0f, 6.0f)
                    .m_60918_(SoundType.f_154669_)
                    .m_60988_()
                    .m_278166_(PushReaction.BLOCK));

    /**
     * The 50.0f first value passed to m_60913_ is the largest first value that method gets
     * anywhere in this file; the second value, 1200.0f, is shared with the siege cannon, beam
     * shield and structure part.
     */
    public static final DeferredBlock<Block> HARDENED_GIANT_TRUNK = BLOCKS.registerBlock(
            "hardened_giant_trunk", HardenedGiantTrunkBlock::new,
            OvBlockProps.ofFullCopy(Blocks.f_49999_)
                    .m_284180_(MapColor.f_283748_)
                    .m_60999_()
                    .m_60913_(50.0f, 1200.0f)
                    .m_60922_(ModBlocks::noGiantTreeSpawn));

    /**
     * registerSimpleBlock accepts a chain that already carries m_60922_, so the no-spawn rule
     * applies here without a custom block class.
     */
    public static final DeferredBlock<Block> GIANT_OVERGROWN_CAMBIUM = BLOCKS.registerSimpleBlock(
            "giant_overgrown_cambium",
            OvBlockProps.ofFullCopy(Blocks.f_49999_)
                    .m_284180_(MapColor.f_283784_)
                    .m_60922_(ModBlocks::noGiantTreeSpawn));

    /**
     * Same no-spawn method and MapColor as GIANT_OVERGROWN_LOG, also a RotatedPillarBlock; the two
     * entries differ by id only.
     */
    public static final DeferredBlock<Block> ROOT_ARCH_LOG = BLOCKS.registerBlock(
            "root_arch_log", RotatedPillarBlock::new,
            OvBlockProps.ofFullCopy(Blocks.f_49999_)
                    .m_284180_(MapColor.f_283784_)
                    .m_60922_(ModBlocks::noGiantTreeSpawn));
    /**
     * OvergrownLeavesBlock with this exact chain also backs GIANT_CANOPY_LEAVES, SIGILLARIA_LEAVES
     * and OVERGROWN_SWAMP_LEAVES, so these four entries differ only by id.
     */
    public static final DeferredBlock<Block> OVERGROWN_LEAVES = BLOCKS.registerBlock(
            "overgrown_leaves", OvergrownLeavesBlock::new,
            OvBlockProps.ofFullCopy(Blocks.f_50050_).m_284180_(MapColor.f_283784_)
                    .m_60922_((s, world, pos, entityType) -> false));
    public static final DeferredBlock<Block> GIANT_CANOPY_LEAVES = BLOCKS.registerBlock(
            "giant_canopy_leaves", OvergrownLeavesBlock::new,
            OvBlockProps.ofFullCopy(Blocks.f_50050_).m_284180_(MapColor.f_283784_)
                    .m_60922_((s, world, pos, entityType) -> false));

    /**
     * The class is SigillariaFringeBlock, shared with SIGILLARIA_LEAVES_FRINGE below, and the two
     * chains match call for call, including m_60910_, m_60955_ and the false spawn lambda.
     */
    public static final DeferredBlock<Block> OVERGROWN_LEAVES_TUFT = BLOCKS.registerBlock(
            "overgrown_leaves_tuft", SigillariaFringeBlock::new,
            OvBlockProps.ofFullCopy(Blocks.f_50050_)
                    .m_284180_(MapColor.f_283784_)
                    .m_60910_()
                    .m_60955_()
                    .m_60922_((s, world, pos, entityType) -> false));

    /**
     * Starts from Blocks.f_50011_, the source of OVERGROWN_WOOD, and adds m_60955_ and the false
     * spawn lambda on top of the shared MapColor.
     */
    public static final DeferredBlock<Block> CORDAITES_BUTTRESS = BLOCKS.registerBlock(
            "cordaites_buttress", CordaitesButtressBlock::new,
            OvBlockProps.ofFullCopy(Blocks.f_50011_)
                    .m_284180_(MapColor.f_283784_)
                    .m_60955_()
                    .m_60922_((s, world, pos, entityType) -> false));

    /**
     * MapColor.f_283856_ is the value the sigillaria, tree fern, cordaites plank and medullosa
     * trunk entries also pass.
     */
    public static final DeferredBlock<Block> STIGMARIA = BLOCKS.registerBlock(
            "stigmaria", StigmariaBlock::new,
            OvBlockProps.ofFullCopy(Blocks.f_50011_)
                    .m_284180_(MapColor.f_283856_)
                    .m_60955_()
                    .m_60922_((s, world, pos, entityType) -> false));

    // ---------- Sigillaria Tree Blocks ----------

    public static final DeferredBlock<Block> SIGILLARIA_LOG = BLOCKS.registerBlock(
            "sigillaria_log", RotatedPillarBlock::new,
            OvBlockProps.ofFullCopy(Blocks.f_49999_)
                    .m_284180_(MapColor.f_283856_));

    /**
     * BranchJointBlock again, as for OVERGROWN_BRANCH; the two branch chains differ only in the
     * MapColor value.
     */
    public static final DeferredBlock<Block> SIGILLARIA_BRANCH = BLOCKS.registerBlock(
            "sigillaria_branch", BranchJointBlock::new,
            OvBlockProps.ofFullCopy(Blocks.f_49999_)
                    .m_284180_(MapColor.f_283856_)
                    .m_60955_()
                    .m_60922_((s, world, pos, entityType) -> false));

    public static final DeferredBlock<Block> SIGILLARIA_LEAVES = BLOCKS.registerBlock(
            "sigillaria_leaves", OvergrownLeavesBlock::new,
            OvBlockProps.ofFullCopy(Blocks.f_50050_).m_284180_(MapColor.f_283784_)
                    .m_60922_((s, world, pos, entityType) -> false));
    public static final DeferredBlock<Block> SIGILLARIA_LEAVES_FRINGE = BLOCKS.registerBlock(
            "sigillaria_leaves_fringe", SigillariaFringeBlock::new,
            OvBlockProps.ofFullCopy(Blocks.f_50050_)
                    .m_284180_(MapColor.f_283784_)
                    .m_60910_()
                    .m_60955_()
                    .m_60922_((s, world, pos, entityType) -> false));

    /**
     * m_60977_ also appears on the saplings, door, chest, barrel, grass, dirt, hanging spore sac
     * and undeveloped bush; this cone pairs it with m_60910_, a small m_60978_ of 0.2f and
     * PushReaction.DESTROY.
     */
    public static final DeferredBlock<Block> SIGILLARIA_CONE = BLOCKS.registerBlock(
            "sigillaria_cone", SigillariaConeBlock::new,
            BlockBehaviour.Properties.m_284310_()
                    .m_284180_(MapColor.f_283856_)
                    .m_60910_()
                    .m_60978_(0.2f)
                    .m_60955_()
                    .m_60977_()
                    .m_60918_(SoundType.f_56757_)
                    .m_278166_(PushReaction.DESTROY));

    // ---------- Tree Fern Blocks ----------
    public static final DeferredBlock<Block> TREE_FERN_TRUNK = BLOCKS.registerBlock(
            "tree_fern_trunk", TreeFernTrunkBlock::new,
            OvBlockProps.ofFullCopy(Blocks.f_49999_)
                    .m_284180_(MapColor.f_283856_)
                    .m_60918_(SoundType.f_154672_));

    /**
     * Tree fern leaves use TreeFernLeavesBlock but otherwise the same chain as OVERGROWN_LEAVES.
     */
    public static final DeferredBlock<Block> TREE_FERN_LEAVES = BLOCKS.registerBlock(
            "tree_fern_leaves", TreeFernLeavesBlock::new,
            OvBlockProps.ofFullCopy(Blocks.f_50050_)
                    .m_284180_(MapColor.f_283784_)
                    .m_60922_((s, world, pos, entityType) -> false));
    /**
     * Same chain as the two fringe entries, with TreeFernFrondBlock as the class.
     */
    public static final DeferredBlock<Block> TREE_FERN_FROND = BLOCKS.registerBlock(
            "tree_fern_frond", TreeFernFrondBlock::new,
            OvBlockProps.ofFullCopy(Blocks.f_50050_)
                    .m_284180_(MapColor.f_283784_)
                    .m_60910_()
                    .m_60955_()
                    .m_60922_((s, world, pos, entityType) -> false));

    // ========== Saplings ==========
    public static final ResourceKey<ConfiguredFeature<?, ?>>
            OVERGROWN_TREE_FEATURE = ResourceKey.m_135785_(
                    Registries.f_256911_,
                    ResourceLocation.fromNamespaceAndPath(
                            "overgrown_vegetation", "overgrown_tree"));

    /**
     * Built eagerly during class initialisation, so OVERGROWN_TREE_FEATURE must stay declared
     * above it; declared below, the field would still be null here and Optional.of would throw a
     * NullPointerException. Only the third Optional slot carries a key; what each slot means is
     * defined in TreeGrower.
     */
    private static final TreeGrower OVERGROWN_TREE_GROWER = new TreeGrower(
            "overgrown_vegetation_overgrown_tree",
            Optional.empty(),
            Optional.of(OVERGROWN_TREE_FEATURE),
            Optional.empty());

    /**
     * The lambda reads OVERGROWN_TREE_GROWER only when the register calls it, and passes the
     * grower first and the properties second, the reverse order of the one-argument factories used
     * elsewhere.
     */
    public static final DeferredBlock<Block> OVERGROWN_SAPLING = BLOCKS.registerBlock(
            "overgrown_sapling", p -> new CorruptedSaplingBlock(OVERGROWN_TREE_GROWER, p),
            OvBlockProps.ofFullCopy(Blocks.f_50746_)
                    .m_284180_(MapColor.f_283784_)
                    .m_60977_());

    // ---------- Giant Tree Sapling & Feature ----------
    public static final ResourceKey<ConfiguredFeature<?, ?>>
            GIANT_OVERGROWN_TREE_FEATURE = ResourceKey.m_135785_(
                    Registries.f_256911_,
                    ResourceLocation.fromNamespaceAndPath(
                            "overgrown_vegetation", "overgrown_tree_giant"));

    /**
     * Same layout as OVERGROWN_TREE_GROWER with its own name string and
     * GIANT_OVERGROWN_TREE_FEATURE in the third slot; that key must likewise be declared first.
     */
    private static final TreeGrower GIANT_OVERGROWN_TREE_GROWER = new TreeGrower(
            "overgrown_vegetation_giant_overgrown_tree",
            Optional.empty(),
            Optional.of(GIANT_OVERGROWN_TREE_FEATURE),
            Optional.empty());

    /**
     * Apart from the class and the grower handed to it, this chain matches OVERGROWN_SAPLING, both
     * starting from Blocks.f_50746_ and ending in m_60977_.
     */
    public static final DeferredBlock<Block> GIANT_OVERGROWN_SAPLING = BLOCKS.registerBlock(
            "giant_overgrown_sapling", p -> new GiantOvergrownSaplingBlock(
                    GIANT_OVERGROWN_TREE_GROWER, p),
            OvBlockProps.ofFullCopy(Blocks.f_50746_)
                    .m_284180_(MapColor.f_283784_)
                    .m_60977_());

    // ========== Functional Blocks ==========
    public static final DeferredBlock<Block> OVERGROWN_DOOR = BLOCKS.registerBlock(
            "overgrown_door", OvergrownDoorBlock::new,
            OvBlockProps.ofFullCopy(Blocks.f_50154_).m_284180_(MapColor.f_283784_).m_60977_());
    /**
     * Chest and barrel each start from their own Blocks constant with the shared MapColor and
     * m_60977_; any behaviour beyond that chain lives in OvergrownChestBlock and
     * OvergrownBarrelBlock.
     */
    public static final DeferredBlock<Block> OVERGROWN_CHEST = BLOCKS.registerBlock(
            "overgrown_chest", OvergrownChestBlock::new,
            OvBlockProps.ofFullCopy(Blocks.f_50087_).m_284180_(MapColor.f_283784_).m_60977_());
    public static final DeferredBlock<Block> OVERGROWN_BARREL = BLOCKS.registerBlock(
            "overgrown_barrel", OvergrownBarrelBlock::new,
            OvBlockProps.ofFullCopy(Blocks.f_50618_).m_284180_(MapColor.f_283784_).m_60977_());

    // ========== Building Blocks ==========
    public static final DeferredBlock<Block> OVERGROWN_PLANKS = BLOCKS.registerSimpleBlock(
            "overgrown_planks", OvBlockProps.ofFullCopy(Blocks.f_50705_).m_284180_(MapColor.f_283784_));

    // ---------- Fossil Tree Planks ----------
    public static final DeferredBlock<Block> CORDAITES_PLANKS = BLOCKS.registerBlock(
            "cordaites_planks", WoodPlanksBlock::new,
            OvBlockProps.ofFullCopy(Blocks.f_50705_)
                    .m_284180_(MapColor.f_283856_));

    /**
     * WoodPlanksBlock backs all four fossil and giant plank entries, which start from the same
     * Blocks.f_50705_ and differ only in MapColor: cordaites and sigillaria pass f_283856_, giant
     * bark f_283774_ and giant planks f_283825_.
     */
    public static final DeferredBlock<Block> SIGILLARIA_PLANKS = BLOCKS.registerBlock(
            "sigillaria_planks", WoodPlanksBlock::new,
            OvBlockProps.ofFullCopy(Blocks.f_50705_)
                    .m_284180_(MapColor.f_283856_));

    public static final DeferredBlock<Block> GIANT_BARK_PLANKS = BLOCKS.registerBlock(
            "giant_bark_planks", WoodPlanksBlock::new,
            OvBlockProps.ofFullCopy(Blocks.f_50705_)
                    .m_284180_(MapColor.f_283774_));
    public static final DeferredBlock<Block> GIANT_PLANKS = BLOCKS.registerBlock(
            "giant_planks", WoodPlanksBlock::new,
            OvBlockProps.ofFullCopy(Blocks.f_50705_)
                    .m_284180_(MapColor.f_283825_));

    // ---------- Overgrown Building Set ----------
    public static final DeferredBlock<Block> OVERGROWN_STAIRS = BLOCKS.registerBlock(
            "overgrown_stairs",
            p -> new StairBlock(Blocks.f_50705_.m_49966_(), p),
            OvBlockProps.ofFullCopy(Blocks.f_50086_).m_284180_(MapColor.f_283784_));
    /**
     * SlabBlock and the stair and fence classes below are game classes that take the properties
     * directly, so a constructor reference suffices except where StairBlock also needs a base
     * state.
     */
    public static final DeferredBlock<Block> OVERGROWN_SLAB = BLOCKS.registerBlock(
            "overgrown_slab", SlabBlock::new,
            OvBlockProps.ofFullCopy(Blocks.f_50398_).m_284180_(MapColor.f_283784_));
    /**
     * StairBlock needs a base BlockState, obtained through m_49966_() on Blocks.f_50652_ when the
     * factory runs; OVERGROWN_STAIRS does the same with Blocks.f_50705_, so neither stair takes
     * its base state from an overgrown entry in this file.
     */
    public static final DeferredBlock<Block> OVERGROWN_STONE_STAIRS = BLOCKS.registerBlock(
            "overgrown_stone_stairs",
            p -> new StairBlock(Blocks.f_50652_.m_49966_(), p),
            OvBlockProps.ofFullCopy(Blocks.f_50157_).m_284180_(MapColor.f_283784_));
    /**
     * FenceBlock and WallBlock are plain game classes; the overgrown look comes only from the id
     * and the shared MapColor in this chain.
     */
    public static final DeferredBlock<Block> OVERGROWN_FENCE = BLOCKS.registerBlock(
            "overgrown_fence", FenceBlock::new,
            OvBlockProps.ofFullCopy(Blocks.f_50132_).m_284180_(MapColor.f_283784_));
    public static final DeferredBlock<Block> OVERGROWN_WALL = BLOCKS.registerBlock(
            "overgrown_wall", WallBlock::new,
            OvBlockProps.ofFullCopy(Blocks.f_50274_).m_284180_(MapColor.f_283784_));

    // ========== Special Blocks ==========
    public static final DeferredBlock<Block> OVERGROWN_GROWTH = BLOCKS.registerSimpleBlock(
            "overgrown_growth",
            BlockBehaviour.Properties.m_284310_()
                    .m_284180_(MapColor.f_283784_)
                    .m_60910_()
                    .m_60966_()
                    .m_280170_()
                    .m_60955_()
                    .m_60918_(SoundType.f_56740_)
                    .m_222979_(BlockBehaviour.OffsetType.XZ)
                    .m_278166_(PushReaction.DESTROY));
    /**
     * The two (s, world, pos) -> false lambdas given to m_60971_ and m_60960_ answer false for
     * every state and position; AERIAL_ROOT_PILLAR passes the same pair. m_278183_ is called on no
     * other entry in this file.
     */
    public static final DeferredBlock<Block> OVERGROWN_BUSH = BLOCKS.registerBlock(
            "overgrown_bush", OvergrownBushBlock::new,
            BlockBehaviour.Properties.m_284310_()
                    .m_284180_(MapColor.f_283784_)
                    .m_60978_(0.2f)
                    .m_60918_(SoundType.f_56740_)
                    .m_60910_()
                    .m_60955_()
                    .m_60971_((s, world, pos) -> false)
                    .m_60960_((s, world, pos) -> false)
                    .m_278183_()
                    .m_278166_(PushReaction.DESTROY));
    /**
     * This chain is the starting point of OVERGROWN_TRUNK_BLOCK below, which reads it back through
     * OVERGROWN_BLOCK.get().
     */
    public static final DeferredBlock<Block> OVERGROWN_BLOCK = BLOCKS.registerSimpleBlock(
            "overgrown_block",
            OvBlockProps.ofFullCopy(Blocks.f_50069_)
                    .m_284180_(MapColor.f_283784_)
                    .m_60913_(1.5f, 6.0f));
    /**
     * Uses register with a no-argument supplier instead of registerBlock, because the properties
     * come from OVERGROWN_BLOCK.get(), which can only succeed once that block exists; the supplier
     * delays the call until the register runs it, and OVERGROWN_BLOCK is added to BLOCKS earlier
     * in this class.
     */
    public static final DeferredBlock<Block> OVERGROWN_TRUNK_BLOCK = BLOCKS.register(
            "overgrown_trunk_block",
            () -> new OvergrownTrunkBlock(OvBlockProps.ofFullCopy(OVERGROWN_BLOCK.get())));

    // ========== Extinguished Torches ==========
    public static final DeferredBlock<Block> EXTINGUISHED_TORCH = BLOCKS.register(
            "extinguished_torch", () -> new ExtinguishedTorchBlock(
                    OvBlockProps.ofFullCopy(Blocks.f_50081_).m_60953_(s -> 0)));
    /**
     * Also a supplier through register, building the nested ExtinguishedTorchBlock.Wall from
     * Blocks.f_50082_; both torches pass s -> 0 to m_60953_, the same value for every state.
     */
    public static final DeferredBlock<Block> EXTINGUISHED_WALL_TORCH = BLOCKS.register(
            "extinguished_wall_torch", () -> new ExtinguishedTorchBlock.Wall(
                    OvBlockProps.ofFullCopy(Blocks.f_50082_).m_60953_(s -> 0)));

    /**
     * Same m_60913_ pair, 1.5f and 6.0f, as OVERGROWN_BLOCK, but starting from Blocks.f_50404_;
     * the plain OVERGROWN_SLAB starts from Blocks.f_50398_ instead.
     */
    public static final DeferredBlock<Block> OVERGROWN_BLOCK_SLAB = BLOCKS.registerBlock(
            "overgrown_block_slab", SlabBlock::new,
            OvBlockProps.ofFullCopy(Blocks.f_50404_)
                    .m_284180_(MapColor.f_283784_)
                    .m_60913_(1.5f, 6.0f));

    // ========== Small Ground Growths ==========

    public static final DeferredBlock<Block> OVERGROWN_SPORE_BLOOM = BLOCKS.registerBlock(
            "overgrown_spore_bloom",
            CorruptedGroundGrowthBlock::new,
            crossGrowthProperties(SoundType.f_56711_));
    /**
     * crossGrowthProperties takes only the sound, so ground growths that share a class, such as
     * the spore bloom and this zenmai, differ in sound alone.
     */
    public static final DeferredBlock<Block> OVERGROWN_ZENMAI = BLOCKS.registerBlock(
            "overgrown_zenmai",
            CorruptedGroundGrowthBlock::new,
            crossGrowthProperties(SoundType.f_56757_));
    /**
     * Calls chained after crossGrowthProperties returns apply to this entry's chain only; here
     * that is m_60977_.
     */
    public static final DeferredBlock<Block> UNDEVELOPED_BUSH = BLOCKS.registerBlock(
            "undeveloped_bush",
            UndevelopedBushBlock::new,
            crossGrowthProperties(SoundType.f_56757_).m_60977_());

    // ========== Side Growths ==========

    public static final DeferredBlock<Block> WALL_FERN = BLOCKS.registerBlock(
            "wall_fern",
            CorruptedWallGrowthBlock::new,
            wallGrowthProperties(SoundType.f_56740_));

    /**
     * Same class, helper and sound as WALL_FERN, so the two entries differ only by id.
     */
    public static final DeferredBlock<Block> WALL_FERN_LARGE = BLOCKS.registerBlock(
            "wall_fern_large",
            CorruptedWallGrowthBlock::new,
            wallGrowthProperties(SoundType.f_56740_));

    /**
     * WallFormGrowthBlock::flush and WallFormGrowthBlock::hanging are two members of one class
     * that accept the properties, so that class backs both WALL_LYCOPSID and HANGING_MOSS.
     */
    public static final DeferredBlock<Block> WALL_LYCOPSID = BLOCKS.registerBlock(
            "wall_lycopsid",
            WallFormGrowthBlock::flush,
            wallGrowthProperties(SoundType.f_56760_));

    /**
     * register points two old ids at wall_lycopsid and one at hanging_moss, so renaming either of
     * these ids means updating those aliases too.
     */
    public static final DeferredBlock<Block> HANGING_MOSS = BLOCKS.registerBlock(
            "hanging_moss",
            WallFormGrowthBlock::hanging,
            wallGrowthProperties(SoundType.f_154668_));

    /**
     * SmallWallGrowthBlock backs both the spore sacs and the bracket fungus on walls; only the
     * sound passed to wallGrowthProperties differs.
     */
    public static final DeferredBlock<Block> WALL_SPORE_SACS = BLOCKS.registerBlock(
            "wall_spore_sacs",
            SmallWallGrowthBlock::new,
            wallGrowthProperties(SoundType.f_222466_));

    public static final DeferredBlock<Block> WALL_BRACKET_FUNGUS = BLOCKS.registerBlock(
            "wall_bracket_fungus",
            SmallWallGrowthBlock::new,
            wallGrowthProperties(SoundType.f_56711_));

    // ========== Aerial Roots ==========

    public static final DeferredBlock<Block> AERIAL_ROOT = BLOCKS.registerBlock(
            "aerial_root",
            AerialRootBlock::new,
            BlockBehaviour.Properties.m_284310_()
                    .m_284180_(MapColor.f_283774_)
                    .m_60910_()
                    .m_60978_(0.2f)
                    .m_60955_()
                    .m_60918_(SoundType.f_154673_)
                    .m_278166_(PushReaction.DESTROY));

    /**
     * Unlike AERIAL_ROOT this chain has no m_60910_ call and a larger m_60978_ of 1.0f, and it
     * shares the two false position lambdas with OVERGROWN_BUSH.
     */
    public static final DeferredBlock<Block> AERIAL_ROOT_PILLAR = BLOCKS.registerBlock(
            "aerial_root_pillar",
            AerialRootPillarBlock::new,
            BlockBehaviour.Properties.m_284310_()
                    .m_284180_(MapColor.f_283774_)
                    .m_60978_(1.0f)
                    .m_60955_()
                    .m_60971_((s, world, pos) -> false)
                    .m_60960_((s, world, pos) -> false)
                    .m_60918_(SoundType.f_56712_));

    // ========== Hanging Growths ==========

    public static final DeferredBlock<Block> BEARD_LICHEN = BLOCKS.registerBlock(
            "beard_lichen",
            BeardLichenBlock::new,
            BlockBehaviour.Properties.m_284310_()
                    .m_284180_(MapColor.f_283916_)
                    .m_60910_()
                    .m_60966_()
                    .m_60955_()
                    .m_60918_(SoundType.f_154669_)
                    .m_278166_(PushReaction.DESTROY));

    /**
     * SporeSacBlock on a fresh chain with m_60977_ and PushReaction.DESTROY; no offset type is
     * set, unlike the cross-growth hanging plants below.
     */
    public static final DeferredBlock<Block> HANGING_SPORE_SAC = BLOCKS.registerBlock(
            "hanging_spore_sac",
            SporeSacBlock::new,
            BlockBehaviour.Properties.m_284310_()
                    .m_284180_(MapColor.f_283832_)
                    .m_60910_()
                    .m_60966_()
                    .m_60955_()
                    .m_60977_()
                    .m_60918_(SoundType.f_56711_)
                    .m_278166_(PushReaction.DESTROY));
    /**
     * The CorruptedHangingGrowthBlock entries use crossGrowthProperties and so keep OffsetType.XZ;
     * hangingGrowthBlocks returns exactly these three.
     */
    public static final DeferredBlock<Block> OVERGROWN_WEEPING_TENDRIL = BLOCKS.registerBlock(
            "overgrown_weeping_tendril",
            CorruptedHangingGrowthBlock::new,
            crossGrowthProperties(SoundType.f_56714_));

    /**
     * Repeats most of the cross-growth calls by hand, without m_280170_, and sets OffsetType.XZ
     * itself.
     */
    public static final DeferredBlock<Block> LARGE_UNDEVELOPED_FRUIT = BLOCKS.registerBlock(
            "large_undeveloped_fruit",
            LargeUndevelopedFruitBlock::new,
            BlockBehaviour.Properties.m_284310_()
                    .m_284180_(MapColor.f_283784_)
                    .m_60910_()
                    .m_60966_()
                    .m_60955_()
                    .m_60918_(SoundType.f_56757_)
                    .m_222979_(BlockBehaviour.OffsetType.XZ)
                    .m_278166_(PushReaction.DESTROY));
    public static final DeferredBlock<Block> OVERGROWN_DRIP_MOSS = BLOCKS.registerBlock(
            "overgrown_drip_moss",
            CorruptedHangingGrowthBlock::new,
            crossGrowthProperties(SoundType.f_154669_));

    /**
     * Third hanging growth; SoundType.f_154664_ is shared with GLOW_TASSEL and GLOW_TASSEL_TIP.
     */
    public static final DeferredBlock<Block> OVERGROWN_SPORE_TENDRIL = BLOCKS.registerBlock(
            "overgrown_spore_tendril",
            CorruptedHangingGrowthBlock::new,
            crossGrowthProperties(SoundType.f_154664_));

    // ========== Tall Growths ==========

    public static final DeferredBlock<Block> OVERGROWN_TALL_FERN = BLOCKS.registerBlock(
            "overgrown_tall_fern",
            CorruptedTallGrowthBlock::new,
            crossGrowthProperties(SoundType.f_56740_));

    /**
     * Tall growths keep the XZ offset from crossGrowthProperties; tallGrowthBlocks returns the
     * tall fern and this reed.
     */
    public static final DeferredBlock<Block> OVERGROWN_SPORE_REED = BLOCKS.registerBlock(
            "overgrown_spore_reed",
            CorruptedTallGrowthBlock::new,
            crossGrowthProperties(SoundType.f_56711_));
    /**
     * m_222979_ is called again after crossGrowthProperties set XZ, so the last OffsetType in this
     * chain is NONE; topGrowthBlocks lists this CorruptedGeoGrowthBlock with the two
     * CorruptedGroundGrowthBlock entries.
     */
    public static final DeferredBlock<Block> OVERGROWN_CURLED_FERN = BLOCKS.registerBlock(
            "overgrown_curled_fern",
            CorruptedGeoGrowthBlock::new,
            crossGrowthProperties(SoundType.f_56740_)
                    .m_222979_(BlockBehaviour.OffsetType.NONE));

    // ========== Ground Cover & Peat ==========

    public static final DeferredBlock<Block> OVERGROWN_MOSS_LAYER = BLOCKS.registerBlock(
            "overgrown_moss_layer",
            OvergrownMossLayerBlock::new,
            BlockBehaviour.Properties.m_284310_()
                    .m_284180_(MapColor.f_283784_)
                    .m_60910_()
                    .m_60966_()
                    .m_60955_()
                    .m_60918_(SoundType.f_154669_)
                    .m_278166_(PushReaction.DESTROY));

    /**
     * Same NONE override as the curled fern; CLUBMOSS is built identically, and LYCOPSID_CARPET
     * and PEAT_LITTER pair the same override with FloorCarpetBlock.
     */
    public static final DeferredBlock<Block> SELAGINELLA = BLOCKS.registerBlock(
            "selaginella",
            LycopsidPlantBlock::new,
            crossGrowthProperties(SoundType.f_154669_)
                    .m_222979_(BlockBehaviour.OffsetType.NONE));

    public static final DeferredBlock<Block> CLUBMOSS = BLOCKS.registerBlock(
            "clubmoss",
            LycopsidPlantBlock::new,
            crossGrowthProperties(SoundType.f_154669_)
                    .m_222979_(BlockBehaviour.OffsetType.NONE));

    public static final DeferredBlock<Block> LYCOPSID_CARPET = BLOCKS.registerBlock(
            "lycopsid_carpet",
            FloorCarpetBlock::new,
            crossGrowthProperties(SoundType.f_154668_)
                    .m_222979_(BlockBehaviour.OffsetType.NONE));

    /**
     * CorruptedTallGrowthBlock with the XZ offset left in place, unlike the other lycopsid entries
     * above, which switch to NONE.
     */
    public static final DeferredBlock<Block> LYCOPSID_UPRIGHT = BLOCKS.registerBlock(
            "lycopsid_upright",
            CorruptedTallGrowthBlock::new,
            crossGrowthProperties(SoundType.f_154669_));

    /**
     * PEAT, PEAT_POOL_BOTTOM and NETHER_PEAT share this chain and Block::new, differing only by
     * id.
     */
    public static final DeferredBlock<Block> PEAT = BLOCKS.registerBlock(
            "peat",
            Block::new,
            BlockBehaviour.Properties.m_284310_()
                    .m_284180_(MapColor.f_283748_)
                    .m_60978_(0.6f)
                    .m_60918_(SoundType.f_222469_));

    public static final DeferredBlock<Block> PEAT_POOL_BOTTOM = BLOCKS.registerBlock(
            "peat_pool_bottom",
            Block::new,
            BlockBehaviour.Properties.m_284310_()
                    .m_284180_(MapColor.f_283748_)
                    .m_60978_(0.6f)
                    .m_60918_(SoundType.f_222469_));
    /**
     * Ground-growth class again, with SoundType.f_56722_, a sound no other entry here passes.
     */
    public static final DeferredBlock<Block> PEAT_SPROUTS = BLOCKS.registerBlock(
            "peat_sprouts",
            CorruptedGroundGrowthBlock::new,
            crossGrowthProperties(SoundType.f_56722_));

    public static final DeferredBlock<Block> PEAT_LITTER = BLOCKS.registerBlock(
            "peat_litter",
            FloorCarpetBlock::new,
            crossGrowthProperties(SoundType.f_154668_)
                    .m_222979_(BlockBehaviour.OffsetType.NONE));

    // ========== Fallen Trees ==========

    public static final DeferredBlock<Block> FALLEN_LOG = BLOCKS.registerBlock(
            "fallen_log",
            FallenLogBlock::new,
            BlockBehaviour.Properties.m_284310_()
                    .m_284180_(MapColor.f_283856_)
                    .m_60978_(2.0f)
                    .m_60918_(SoundType.f_56736_));

    // ========== Bracket Fungus ==========

    public static final DeferredBlock<Block> BRACKET_FUNGUS = BLOCKS.registerBlock(
            "bracket_fungus",
            BracketFungusBlock::new,
            BlockBehaviour.Properties.m_284310_()
                    .m_284180_(MapColor.f_283843_)
                    .m_60978_(0.3f)
                    .m_60955_()
                    .m_60918_(SoundType.f_56711_)
                    .m_278166_(PushReaction.DESTROY));

    // ========== Medullosa ==========

    public static final DeferredBlock<Block> MEDULLOSA_TRUNK = BLOCKS.registerBlock(
            "medullosa_trunk",
            MedullosaBlock::new,
            BlockBehaviour.Properties.m_284310_()
                    .m_284180_(MapColor.f_283856_)
                    .m_60978_(1.0f)
                    .m_60955_()
                    .m_60918_(SoundType.f_56754_)
                    .m_278166_(PushReaction.DESTROY));

    /**
     * Same MedullosaBlock class as MEDULLOSA_TRUNK; the crown differs in MapColor, an m_60978_ of
     * 0.2f instead of 1.0f, its sound, and the false spawn lambda the trunk lacks.
     */
    public static final DeferredBlock<Block> MEDULLOSA_CROWN = BLOCKS.registerBlock(
            "medullosa_crown",
            MedullosaBlock::new,
            BlockBehaviour.Properties.m_284310_()
                    .m_284180_(MapColor.f_283784_)
                    .m_60978_(0.2f)
                    .m_60955_()
                    .m_60918_(SoundType.f_154674_)
                    .m_278166_(PushReaction.DESTROY)
                    .m_60922_((s, world, pos, entityType) -> false));

    // ========== Horsetail ==========

    public static final DeferredBlock<Block> HORSETAIL = BLOCKS.registerBlock(
            "horsetail",
            HorsetailBlock::new,
            crossGrowthProperties(SoundType.f_56754_));

    // ========== Water Plants ==========

    public static final DeferredBlock<Block> CHARA = BLOCKS.registerBlock(
            "chara",
            CharaBlock::new,
            waterCrossGrowthProperties(SoundType.f_56752_));

    /**
     * A fresh chain with the SoundType.f_154673_ also used by the aerial roots, ceiling root net,
     * ley root and dangling roots.
     */
    public static final DeferredBlock<Block> WATER_ROOTS = BLOCKS.registerBlock(
            "water_roots",
            WaterRootsBlock::new,
            BlockBehaviour.Properties.m_284310_()
                    .m_284180_(MapColor.f_283774_)
                    .m_60910_()
                    .m_60966_()
                    .m_60955_()
                    .m_60918_(SoundType.f_154673_)
                    .m_278166_(PushReaction.DESTROY));

    // ========== Floating Surface Films ==========

    public static final DeferredBlock<Block> ALGAE_FILM = BLOCKS.registerBlock(
            "algae_film",
            FloatingFilmBlock::new,
            filmProperties());

    /**
     * All three floating films use FloatingFilmBlock and call filmProperties separately, so the
     * entries differ only by id.
     */
    public static final DeferredBlock<Block> SPORE_FILM = BLOCKS.registerBlock(
            "spore_film",
            FloatingFilmBlock::new,
            filmProperties());

    public static final DeferredBlock<Block> SEA_SPORE_BAND = BLOCKS.registerBlock(
            "sea_spore_band",
            FloatingFilmBlock::new,
            filmProperties());

    // ========== Sunken Carpet ==========

    public static final DeferredBlock<Block> SUNKEN_LEAF_LITTER = BLOCKS.registerBlock(
            "sunken_leaf_litter",
            SunkenCarpetBlock::new,
            sunkenCarpetProperties());

    /**
     * Both sunken carpets use SunkenCarpetBlock and sunkenCarpetProperties, differing only by id.
     */
    public static final DeferredBlock<Block> SUNKEN_TWIGS = BLOCKS.registerBlock(
            "sunken_twigs",
            SunkenCarpetBlock::new,
            sunkenCarpetProperties());

    // ========== Spore Kelp ==========

    public static final DeferredBlock<Block> SPORE_KELP_STALK = BLOCKS.registerBlock(
            "spore_kelp_stalk",
            SporeKelpStalkBlock::new,
            BlockBehaviour.Properties.m_284310_()
                    .m_284180_(MapColor.f_283784_)
                    .m_60978_(0.5f)
                    .m_60918_(SoundType.f_56752_)
                    .m_60922_((s, world, pos, entityType) -> false));

    /**
     * Starts from a fresh chain with m_60910_ and PushReaction.DESTROY, which the kelp stalk above
     * lacks; both carry the false spawn lambda.
     */
    public static final DeferredBlock<Block> SPORE_KELP_FROND = BLOCKS.registerBlock(
            "spore_kelp_frond",
            SporeKelpFrondBlock::new,
            BlockBehaviour.Properties.m_284310_()
                    .m_284180_(MapColor.f_283784_)
                    .m_60910_()
                    .m_60966_()
                    .m_60955_()
                    .m_60918_(SoundType.f_56752_)
                    .m_278166_(PushReaction.DESTROY)
                    .m_60922_((s, world, pos, entityType) -> false));

    // ========== Glow Vines & Cave Hanging Plants ==========

    /** Overgrown glow vines — light level 14. */
    public static final DeferredBlock<Block> OVERGROWN_GLOW_VINES = BLOCKS.registerBlock(
            "overgrown_glow_vines",
            OvergrownGlowVinesBlock::new,
            OvBlockProps.ofFullCopy(Blocks.f_152538_)
                    .m_284180_(MapColor.f_283784_)
                    .m_60953_(OvergrownGlowVines.emission(14)));

    /**
     * OvergrownGlowVines.emission(14) is evaluated once, while this field initialises, and the
     * function it returns goes to m_60953_; the entry above calls it with the same 14 and starts
     * from Blocks.f_152538_, this one from Blocks.f_152539_.
     */
    public static final DeferredBlock<Block> OVERGROWN_GLOW_VINES_PLANT = BLOCKS.registerBlock(
            "overgrown_glow_vines_plant",
            OvergrownGlowVinesPlantBlock::new,
            OvBlockProps.ofFullCopy(Blocks.f_152539_)
                    .m_284180_(MapColor.f_283784_)
                    .m_60953_(OvergrownGlowVines.emission(14)));

    /**
     * s -> 1 is a constant function: every state of the net gives 1.
     */
    public static final DeferredBlock<Block> CEILING_ROOT_NET = BLOCKS.registerBlock(
            "ceiling_root_net",
            CaveSheetBlock::new,
            BlockBehaviour.Properties.m_284310_()
                    .m_284180_(MapColor.f_283784_)
                    .m_60910_()
                    .m_60966_()
                    .m_60955_()
                    .m_60918_(SoundType.f_154673_)
                    .m_60953_(s -> 1)
                    .m_278166_(PushReaction.DESTROY));

    /**
     * Here the id glow_tassel gets GlowTasselPlantBlock and glow_tassel_tip gets GlowTasselBlock;
     * only the tip passes a function to m_60953_ (s -> 3), so this entry's chain leaves that
     * setting untouched.
     */
    public static final DeferredBlock<Block> GLOW_TASSEL = BLOCKS.registerBlock(
            "glow_tassel",
            GlowTasselPlantBlock::new,
            BlockBehaviour.Properties.m_284310_()
                    .m_284180_(MapColor.f_283784_)
                    .m_60910_()
                    .m_60966_()
                    .m_60955_()
                    .m_60918_(SoundType.f_154664_)
                    .m_278166_(PushReaction.DESTROY));

    /** Glow tassel tip — light level 3. */
    public static final DeferredBlock<Block> GLOW_TASSEL_TIP = BLOCKS.registerBlock(
            "glow_tassel_tip",
            GlowTasselBlock::new,
            BlockBehaviour.Properties.m_284310_()
                    .m_284180_(MapColor.f_283784_)
                    .m_60910_()
                    .m_60966_()
                    .m_60955_()
                    .m_60918_(SoundType.f_154664_)
                    .m_60953_(s -> 3)
                    .m_278166_(PushReaction.DESTROY));

    /**
     * LeyRootBlock::emission is the m_60953_ function, so the value for each state is computed
     * inside that class rather than here.
     */
    public static final DeferredBlock<Block> LEY_ROOT = BLOCKS.registerBlock(
            "ley_root",
            LeyRootBlock::new,
            BlockBehaviour.Properties.m_284310_()
                    .m_284180_(MapColor.f_283784_)
                    .m_60910_()
                    .m_60966_()
                    .m_60955_()
                    .m_60918_(SoundType.f_154673_)
                    .m_60953_(LeyRootBlock::emission)
                    .m_278166_(PushReaction.DESTROY));

    // ========== Pale Cave Inhabitants ==========

    public static final DeferredBlock<Block> FOXFIRE = BLOCKS.registerBlock(
            "foxfire",
            FoxfireBlock::new,
            crossGrowthProperties(SoundType.f_56711_)
                    .m_60953_(s -> 3));

    /**
     * Four pale cave entries share CorruptedGroundGrowthBlock and crossGrowthProperties and differ
     * only in sound; FOXFIRE above adds a constant s -> 3 function to the same helper chain.
     */
    public static final DeferredBlock<Block> PALE_CAVE_FERN = BLOCKS.registerBlock(
            "pale_cave_fern",
            CorruptedGroundGrowthBlock::new,
            crossGrowthProperties(SoundType.f_56740_));

    public static final DeferredBlock<Block> PALE_CAVE_CAPS = BLOCKS.registerBlock(
            "pale_cave_caps",
            CorruptedGroundGrowthBlock::new,
            crossGrowthProperties(SoundType.f_56711_));

    public static final DeferredBlock<Block> PALE_CAVE_MOSS = BLOCKS.registerBlock(
            "pale_cave_moss",
            CorruptedGroundGrowthBlock::new,
            crossGrowthProperties(SoundType.f_154669_));

    public static final DeferredBlock<Block> CAVE_HORSETAIL = BLOCKS.registerBlock(
            "cave_horsetail",
            CorruptedGroundGrowthBlock::new,
            crossGrowthProperties(SoundType.f_56754_));

    /**
     * This fresh chain has m_280170_ and m_60910_ but uses m_60978_ with 0.2f where most growths
     * call m_60966_.
     */
    public static final DeferredBlock<Block> CAVE_MYCELIUM = BLOCKS.registerBlock(
            "cave_mycelium",
            CaveMyceliumBlock::new,
            BlockBehaviour.Properties.m_284310_()
                    .m_284180_(MapColor.f_283779_)
                    .m_280170_()
                    .m_60910_()
                    .m_60978_(0.2f)
                    .m_60955_()
                    .m_60918_(SoundType.f_154676_)
                    .m_278166_(PushReaction.DESTROY));

    /**
     * DANGLING_ROOTS and DANGLING_ROOTS_PLANT below have identical chains; only the block class
     * differs.
     */
    public static final DeferredBlock<Block> DANGLING_ROOTS = BLOCKS.registerBlock(
            "dangling_roots",
            DanglingRootsBlock::new,
            BlockBehaviour.Properties.m_284310_()
                    .m_284180_(MapColor.f_283762_)
                    .m_60910_()
                    .m_60966_()
                    .m_60955_()
                    .m_60918_(SoundType.f_154673_)
                    .m_278166_(PushReaction.DESTROY));

    /**
     * DanglingRootsPlantBlock backs the _plant id, matching the glow vine pair, where the
     * ...PlantBlock class also backs the _plant id.
     */
    public static final DeferredBlock<Block> DANGLING_ROOTS_PLANT = BLOCKS.registerBlock(
            "dangling_roots_plant",
            DanglingRootsPlantBlock::new,
            BlockBehaviour.Properties.m_284310_()
                    .m_284180_(MapColor.f_283762_)
                    .m_60910_()
                    .m_60966_()
                    .m_60955_()
                    .m_60918_(SoundType.f_154673_)
                    .m_278166_(PushReaction.DESTROY));

    /**
     * This chain has no m_284180_ call, and m_222994_ is called on no other entry in this file.
     */
    public static final DeferredBlock<Block> CAVE_SPORE_POOL = BLOCKS.registerBlock(
            "cave_spore_pool",
            CaveSporePoolBlock::new,
            BlockBehaviour.Properties.m_284310_()
                    .m_280170_()
                    .m_60910_()
                    .m_60955_()
                    .m_222994_()
                    .m_60966_()
                    .m_278166_(PushReaction.DESTROY));

    // ========== Prototaxites ==========

    public static final DeferredBlock<Block> PROTOTAXITES_STEM = BLOCKS.registerBlock(
            "prototaxites_stem", Block::new,
            BlockBehaviour.Properties.m_284310_()
                    .m_284180_(MapColor.f_283774_)
                    .m_60978_(1.5f)
                    .m_60918_(SoundType.f_56763_));
    /**
     * PrototaxitesTopBlock takes a boolean after the properties: false here and true for
     * PROTOTAXITES_CAP, so one class serves both ids.
     */
    public static final DeferredBlock<Block> PROTOTAXITES_KNOB = BLOCKS.registerBlock(
            "prototaxites_knob", p -> new PrototaxitesTopBlock(p, false),
            BlockBehaviour.Properties.m_284310_()
                    .m_284180_(MapColor.f_283774_)
                    .m_60978_(1.5f)
                    .m_60955_()
                    .m_60918_(SoundType.f_56763_));

    public static final DeferredBlock<Block> PROTOTAXITES_CAP = BLOCKS.registerBlock(
            "prototaxites_cap", p -> new PrototaxitesTopBlock(p, true),
            BlockBehaviour.Properties.m_284310_()
                    .m_284180_(MapColor.f_283774_)
                    .m_60978_(1.5f)
                    .m_60955_()
                    .m_60918_(SoundType.f_56763_));
    // ========== Overgrown Liana ==========

    public static final DeferredBlock<Block> OVERGROWN_LIANA = BLOCKS.registerBlock(
            "overgrown_liana",
            CorruptedLianaBlock::new,
            BlockBehaviour.Properties.m_284310_()
                    .m_284180_(MapColor.f_283784_)
                    .m_60910_()
                    .m_60978_(0.2f)
                    .m_60955_()
                    .m_60918_(SoundType.f_56760_)
                    .m_278166_(PushReaction.DESTROY));

    /**
     * LianaSegmentBlock with a chain identical to OVERGROWN_LIANA's; of the two, displayOrder
     * lists only OVERGROWN_LIANA.
     */
    public static final DeferredBlock<Block> OVERGROWN_LIANA_SEGMENT = BLOCKS.registerBlock(
            "overgrown_liana_segment",
            LianaSegmentBlock::new,
            BlockBehaviour.Properties.m_284310_()
                    .m_284180_(MapColor.f_283784_)
                    .m_60910_()
                    .m_60978_(0.2f)
                    .m_60955_()
                    .m_60918_(SoundType.f_56760_)
                    .m_278166_(PushReaction.DESTROY));

    /**
     * Evaluated eagerly during class initialisation from Blocks.f_50069_, with the
     * MapColor.f_283889_ and SoundType.f_154669_ that netherCorpse also passes.
     */
    private static final BlockBehaviour.Properties CORPSE_PROPERTIES =
            OvBlockProps.ofFullCopy(Blocks.f_50069_)
                    .m_284180_(MapColor.f_283889_)
                    .m_60913_(1.5f, 6.0f)
                    .m_60918_(SoundType.f_154669_)
                    .m_60955_();

    /** Spawn predicate that never allows mobs to spawn on the block. */
    private static boolean noGiantTreeSpawn(BlockState state,
                                             BlockGetter world,
                                             BlockPos pos,
                                             EntityType<?> type) {
        // Ignores all four arguments and returns false; its four-parameter shape fits m_60922_, so
        // the giant trunk entries can pass ModBlocks::noGiantTreeSpawn where other entries write
        // the lambda inline.
        return false;
    }

    // ========== Overgrown Corpses ==========
    // The thirteen G1 species' corpses are registered by ModG1 (one per G1Species, id
    // assetName() + "_corpse"); these holders name the same ids. The Nether species have no G1
    // species, so their corpses are registered here and become a blight fern when they resolve.

    public static final DeferredHolder<Block, Block> OVERGROWN_COW_CORPSE = registered("overgrown_cow_corpse");
    /**
     * Each of these holders only names an id through registered(); nothing in this class adds the
     * block, so the block under each id must be created by the registry class the comment above
     * names.
     */
    public static final DeferredHolder<Block, Block> OVERGROWN_PIG_CORPSE = registered("overgrown_pig_corpse");
    public static final DeferredHolder<Block, Block> OVERGROWN_SHEEP_CORPSE = registered("overgrown_sheep_corpse");
    public static final DeferredHolder<Block, Block> OVERGROWN_CHICKEN_CORPSE = registered("overgrown_chicken_corpse");
    public static final DeferredHolder<Block, Block> OVERGROWN_CREEPER_CORPSE = registered("overgrown_creeper_corpse");
    public static final DeferredHolder<Block, Block> OVERGROWN_SPIDER_CORPSE = registered("overgrown_spider_corpse");
    public static final DeferredHolder<Block, Block> OVERGROWN_VILLAGER_CORPSE = registered("overgrown_villager_corpse");
    public static final DeferredHolder<Block, Block> OVERGROWN_ZOMBIE_CORPSE = registered("overgrown_zombie_corpse");
    public static final DeferredHolder<Block, Block> OVERGROWN_BABY_ZOMBIE_CORPSE = registered("overgrown_baby_zombie_corpse");
    public static final DeferredHolder<Block, Block> OVERGROWN_SKELETON_CORPSE = registered("overgrown_skeleton_corpse");
    public static final DeferredHolder<Block, Block> OVERGROWN_ENDERMAN_CORPSE = registered("overgrown_enderman_corpse");
    public static final DeferredHolder<Block, Block> OVERGROWN_IRON_GOLEM_CORPSE = registered("overgrown_iron_golem_corpse");
    public static final DeferredHolder<Block, Block> OVERGROWN_WARDEN_CORPSE = registered("overgrown_warden_corpse");

    /**
     * netherCorpse adds each of these to BLOCKS straight away, unlike the holders above, so this
     * class creates these ids itself.
     */
    public static final DeferredBlock<Block> OVERGROWN_PIGLIN_CORPSE = netherCorpse("overgrown_piglin_corpse");
    public static final DeferredBlock<Block> OVERGROWN_PIGLIN_BRUTE_CORPSE = netherCorpse("overgrown_piglin_brute_corpse");
    public static final DeferredBlock<Block> OVERGROWN_ZOMBIFIED_PIGLIN_CORPSE = netherCorpse("overgrown_zombified_piglin_corpse");
    public static final DeferredBlock<Block> OVERGROWN_WITHER_SKELETON_CORPSE = netherCorpse("overgrown_wither_skeleton_corpse");
    public static final DeferredBlock<Block> OVERGROWN_HOGLIN_CORPSE = netherCorpse("overgrown_hoglin_corpse");
    public static final DeferredBlock<Block> OVERGROWN_ZOGLIN_CORPSE = netherCorpse("overgrown_zoglin_corpse");
    /**
     * NETHER_CORPSES is built from the seven fields above and must stay after them: List.of throws
     * a NullPointerException if a field it reads is still null.
     */
    public static final DeferredBlock<Block> OVERGROWN_STRIDER_CORPSE = netherCorpse("overgrown_strider_corpse");

    /** The Nether corpses above; ModG1's corpse block entity accepts them as well. */
    public static final List<DeferredBlock<Block>> NETHER_CORPSES = List.of(
            OVERGROWN_PIGLIN_CORPSE, OVERGROWN_PIGLIN_BRUTE_CORPSE, OVERGROWN_ZOMBIFIED_PIGLIN_CORPSE, OVERGROWN_WITHER_SKELETON_CORPSE, OVERGROWN_HOGLIN_CORPSE, OVERGROWN_ZOGLIN_CORPSE, OVERGROWN_STRIDER_CORPSE);

    // ========== Climax & Giant Tree Ores ==========

    /** Ore inside giant trees (GiantTreeFeature) and nest walls. */
    public static final DeferredBlock<Block> CHLOROPHYLLITE_ORE = BLOCKS.registerBlock(
            "chlorophyllite_ore", p -> new DropExperienceBlock(p, UniformInt.m_146622_(2, 5)),
            OvBlockProps.ofFullCopy(Blocks.f_50089_).m_284180_(MapColor.f_283784_));
    /**
     * Same 2 and 5 bounds and Blocks.f_50089_ source as CHLOROPHYLLITE_ORE above.
     */
    public static final DeferredBlock<Block> HARDENED_SAP_CRYSTAL_ORE = BLOCKS.registerBlock(
            "hardened_sap_crystal_ore", p -> new DropExperienceBlock(p, UniformInt.m_146622_(2, 5)),
            OvBlockProps.ofFullCopy(Blocks.f_50089_).m_284180_(MapColor.f_283784_));
    /** Climax ores (ClimaxOrePlacer), each with its deepslate form. */
    public static final DeferredBlock<Block> PHLOEMITE_ORE = BLOCKS.registerBlock(
            "phloemite_ore", p -> new DropExperienceBlock(p, UniformInt.m_146622_(3, 7)),
            OvBlockProps.ofFullCopy(Blocks.f_50089_).m_284180_(MapColor.f_283784_));
    /**
     * Each climax ore pairs a Blocks.f_50089_ stone form with a Blocks.f_152474_ deepslate form,
     * all four with bounds 3 and 7.
     */
    public static final DeferredBlock<Block> DEEPSLATE_PHLOEMITE_ORE = BLOCKS.registerBlock(
            "deepslate_phloemite_ore", p -> new DropExperienceBlock(p, UniformInt.m_146622_(3, 7)),
            OvBlockProps.ofFullCopy(Blocks.f_152474_).m_284180_(MapColor.f_283784_));
    public static final DeferredBlock<Block> THYLAKITE_ORE = BLOCKS.registerBlock(
            "thylakite_ore", p -> new DropExperienceBlock(p, UniformInt.m_146622_(3, 7)),
            OvBlockProps.ofFullCopy(Blocks.f_50089_).m_284180_(MapColor.f_283784_));
    public static final DeferredBlock<Block> DEEPSLATE_THYLAKITE_ORE = BLOCKS.registerBlock(
            "deepslate_thylakite_ore", p -> new DropExperienceBlock(p, UniformInt.m_146622_(3, 7)),
            OvBlockProps.ofFullCopy(Blocks.f_152474_).m_284180_(MapColor.f_283784_));

    // ========== Climax Ground ==========

    /** Underground ley vein (LeyVeinPlacer); energy crystals grow on it. */
    public static final DeferredBlock<Block> LEY_VEIN = BLOCKS.registerSimpleBlock(
            "ley_vein",
            OvBlockProps.ofFullCopy(Blocks.f_50069_).m_284180_(MapColor.f_283784_).m_60953_(s -> 6));
    /**
     * Simple block starting from Blocks.f_152492_; unlike LEY_VEIN above it has no m_60953_ call,
     * while LEY_VEIN and GLOWING_MYCELIUM both pass s -> 6.
     */
    public static final DeferredBlock<Block> ENERGY_CRYSTAL = BLOCKS.registerSimpleBlock(
            "energy_crystal",
            OvBlockProps.ofFullCopy(Blocks.f_152492_).m_284180_(MapColor.f_283784_));
    /**
     * Starts from Blocks.SAND and otherwise only sets the shared MapColor, through
     * registerSimpleBlock.
     */
    public static final DeferredBlock<Block> OVERGROWN_SAND = BLOCKS.registerSimpleBlock(
            "overgrown_sand",
            OvBlockProps.ofFullCopy(Blocks.SAND).m_284180_(MapColor.f_283784_));
    public static final DeferredBlock<Block> OVERGROWN_SWAMP_LEAVES = BLOCKS.registerBlock(
            "overgrown_swamp_leaves", OvergrownLeavesBlock::new,
            OvBlockProps.ofFullCopy(Blocks.f_50050_).m_284180_(MapColor.f_283784_)
                    .m_60922_((s, world, pos, entityType) -> false));
    /** Glowing floor of caves and nests (NestGrowthQueue). */
    public static final DeferredBlock<Block> GLOWING_MYCELIUM = BLOCKS.registerSimpleBlock(
            "glowing_mycelium",
            OvBlockProps.ofFullCopy(Blocks.f_50195_).m_284180_(MapColor.f_283784_).m_60953_(s -> 6));

    // ========== Organs (OrganPlacer) ==========

    public static final DeferredBlock<Block> ORGAN_NODE = BLOCKS.registerSimpleBlock(
            "organ_node",
            OvBlockProps.ofFullCopy(Blocks.f_50451_).m_284180_(MapColor.f_283784_));
    /** Registered by OrganBlocks under this id. */
    public static final DeferredHolder<Block, Block> ORGAN_VINE = registered("organ_vine");
    /**
     * ORGAN_NODE and SPORE_GLAND share Blocks.f_50451_ and registerSimpleBlock; ORGAN_VINE between
     * them is only a holder made by registered().
     */
    public static final DeferredBlock<Block> SPORE_GLAND = BLOCKS.registerSimpleBlock(
            "spore_gland",
            OvBlockProps.ofFullCopy(Blocks.f_50451_).m_284180_(MapColor.f_283784_));

    // ========== Nest, Hive & Husk ==========

    public static final DeferredBlock<Block> ARBORA_EGG = BLOCKS.registerBlock(
            "arbora_egg", ArboraEggBlock::new,
            BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283784_)
                    .m_60978_(0.5F).m_60918_(SoundType.f_222466_).m_60955_()
                    .m_278166_(PushReaction.DESTROY));
    /**
     * Same start as ARBORA_EGG with a larger m_60978_ of 1.0F and no PushReaction call.
     */
    public static final DeferredBlock<Block> ARBORA_STORAGE_POD = BLOCKS.registerBlock(
            "arbora_storage_pod", ArboraStoragePodBlock::new,
            BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283784_)
                    .m_60978_(1.0F).m_60918_(SoundType.f_222466_).m_60955_());
    /**
     * SPORE_NODE and SPORE_VENT below have identical chains; they differ in class and in holder
     * type.
     */
    public static final DeferredBlock<Block> SPORE_NODE = BLOCKS.registerBlock(
            "spore_node", SporeNodeBlock::new,
            BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283784_)
                    .m_60913_(1.5F, 3.0F).m_60918_(SoundType.f_154669_).m_60955_());
    /**
     * Typed DeferredBlock<SporeVentBlock> instead of DeferredBlock<Block>, so a caller gets a
     * SporeVentBlock from the holder without a cast; SIEGE_STRUCTURE_PART does the same. Generic
     * types do not widen, so such a holder cannot be placed as is in the
     * List<DeferredBlock<Block>> that displayOrder returns.
     */
    public static final DeferredBlock<SporeVentBlock> SPORE_VENT = BLOCKS.registerBlock(
            "spore_vent", SporeVentBlock::new,
            BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283784_)
                    .m_60913_(1.5F, 3.0F).m_60918_(SoundType.f_154669_).m_60955_());
    /** The shell a lithopleura leaves behind. */
    public static final DeferredBlock<Block> LITHOPLEURA_HUSK = BLOCKS.registerBlock(
            "lithopleura_husk", LithopleuraHuskBlock::new,
            BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283784_)
                    .m_60913_(1.2F, 3.0F).m_60918_(SoundType.f_154669_).m_60955_()
                    .m_278166_(PushReaction.BLOCK));

    // ========== Human Defences & Workshops ==========

    public static final DeferredBlock<Block> GUN_TURRET = BLOCKS.registerBlock(
            "gun_turret", GunTurretBlock::new,
            BlockBehaviour.Properties.m_284310_().m_60913_(5.0F, 6.0F).m_60999_().m_60955_());
    /**
     * The m_60953_ function follows the block state: for a state where RepellentLampBlock.isActive
     * returns true it gives 15, otherwise 0.
     */
    public static final DeferredBlock<Block> REPELLENT_LAMP = BLOCKS.registerBlock(
            "repellent_lamp", RepellentLampBlock::new,
            BlockBehaviour.Properties.m_284310_().m_60913_(2.0F, 6.0F).m_60955_()
                    .m_60953_(s -> RepellentLampBlock.isActive(s) ? 15 : 0));
    /**
     * m_60910_ appears here as on the plants, on a chain with m_60978_ of 2.0F and no MapColor.
     */
    public static final DeferredBlock<Block> BARBED_WIRE = BLOCKS.registerBlock(
            "barbed_wire", BarbedWireBlock::new,
            BlockBehaviour.Properties.m_284310_().m_60910_().m_60978_(2.0F).m_60955_());
    /**
     * TargetBlock comes from the td package rather than the block package; its chain pairs
     * m_60913_(3.0F, 6.0F) with m_60999_.
     */
    public static final DeferredBlock<Block> TARGET_BLOCK = BLOCKS.registerBlock(
            "target_block", TargetBlock::new,
            BlockBehaviour.Properties.m_284310_().m_60913_(3.0F, 6.0F).m_60999_());
    /** The two spore devices share one block class and block entity (SporeDeviceKind). */
    public static final DeferredBlock<Block> SPORE_PURIFIER = BLOCKS.registerBlock(
            "spore_purifier", p -> new SporeDeviceBlock(SporeDeviceKind.PURIFIER, p),
            BlockBehaviour.Properties.m_284310_().m_60913_(3.0F, 6.0F).m_60955_());
    /**
     * Same chain as SPORE_PURIFIER; the SporeDeviceKind constant passed first to SporeDeviceBlock
     * is the only difference between the two entries.
     */
    public static final DeferredBlock<Block> SPORE_DIFFUSER = BLOCKS.registerBlock(
            "spore_diffuser", p -> new SporeDeviceBlock(SporeDeviceKind.DIFFUSER, p),
            BlockBehaviour.Properties.m_284310_().m_60913_(3.0F, 6.0F).m_60955_());
    /**
     * The decontaminator, factor extractor and powered armor table share the chain m_60913_(3.0F,
     * 6.0F) plus m_60955_ with the spore devices.
     */
    public static final DeferredBlock<Block> DECONTAMINATOR = BLOCKS.registerBlock(
            "decontaminator", DecontaminatorBlock::new,
            BlockBehaviour.Properties.m_284310_().m_60913_(3.0F, 6.0F).m_60955_());
    public static final DeferredBlock<Block> FACTOR_EXTRACTOR = BLOCKS.registerBlock(
            "factor_extractor", FactorExtractorBlock::new,
            BlockBehaviour.Properties.m_284310_().m_60913_(3.0F, 6.0F).m_60955_());
    /**
     * Starts from Blocks.f_50705_, the source of the plank entries, rather than a fresh
     * m_284310_() chain like the other workshop blocks.
     */
    public static final DeferredBlock<Block> RESEARCH_TABLE = BLOCKS.registerBlock(
            "research_table", ResearchTableBlock::new,
            OvBlockProps.ofFullCopy(Blocks.f_50705_).m_60955_());
    public static final DeferredBlock<Block> POWERED_ARMOR_TABLE = BLOCKS.registerBlock(
            "powered_armor_table", PoweredArmorTableBlock::new,
            BlockBehaviour.Properties.m_284310_().m_60913_(3.0F, 6.0F).m_60955_());

    // ========== Siege Structures ==========

    public static final DeferredBlock<Block> SIEGE_CANNON = BLOCKS.registerBlock(
            "siege_cannon", SiegeCannonBlock::new,
            BlockBehaviour.Properties.m_284310_().m_60913_(5.0F, 1200.0F).m_60955_());
    /**
     * Siege cannon, beam shield and structure part share m_60913_(5.0F, 1200.0F) and m_60955_.
     */
    public static final DeferredBlock<Block> BEAM_SHIELD = BLOCKS.registerBlock(
            "beam_shield", BeamShieldBlock::new,
            BlockBehaviour.Properties.m_284310_().m_60913_(5.0F, 1200.0F).m_60955_());
    /** Filler of a siege structure's footprint; its core is the block entity at the centre. */
    public static final DeferredBlock<SiegeStructurePartBlock> SIEGE_STRUCTURE_PART = BLOCKS.registerBlock(
            "siege_structure_part", SiegeStructurePartBlock::new,
            BlockBehaviour.Properties.m_284310_().m_60913_(5.0F, 1200.0F).m_60955_());

    /** A holder for a block that another registry class registers under this id. */
    private static DeferredHolder<Block, Block> registered(String id) {
        // Builds a holder from the block registry key Registries.f_256747_ and
        // OvergrownVegetation.id(id); BLOCKS is not touched, so calling this twice with one id
        // yields two holders naming one entry rather than a second registration.
        return DeferredHolder.create(Registries.f_256747_, OvergrownVegetation.id(id));
    }

    /**
     * ModG1's corpse properties; the plain CorruptedCorpseBlock (a block model), since only the G1
     * species have the Geo corpse models.
     */
    private static DeferredBlock<Block> netherCorpse(String id) {
        // Each call adds a new entry to BLOCKS and builds its chain inline rather than reading
        // CORPSE_PROPERTIES; the two share MapColor and sound, but the m_60913_ pair here is 1.2F
        // and 3.0F against 1.5f and 6.0f there.
        return BLOCKS.registerBlock(id, CorruptedCorpseBlock::new,
                BlockBehaviour.Properties.m_284310_()
                        .m_284180_(MapColor.f_283889_)
                        .m_60913_(1.2F, 3.0F)
                        .m_60918_(SoundType.f_154669_)
                        .m_60955_().m_278166_(PushReaction.BLOCK));
    }

    // ========== Shared Block Property Factories ==========

    /** Cross-model plant with XZ offset. */
    private static BlockBehaviour.Properties crossGrowthProperties(SoundType sound) {
        // Callers may chain further calls on the result: OVERGROWN_CURLED_FERN and the lycopsid
        // entries add OffsetType.NONE, UNDEVELOPED_BUSH adds m_60977_ and FOXFIRE adds m_60953_.
        return BlockBehaviour.Properties.m_284310_()
                .m_284180_(MapColor.f_283784_)
                .m_60910_()
                .m_60966_()
                .m_280170_()
                .m_60955_()
                .m_60918_(sound)
                .m_222979_(BlockBehaviour.OffsetType.XZ)
                .m_278166_(PushReaction.DESTROY);
    }

    /** Wall or ceiling plant; no offset type so it does not shift in the XZ plane. */
    private static BlockBehaviour.Properties wallGrowthProperties(SoundType sound) {
        // Same calls as crossGrowthProperties without the m_222979_ offset call; every entry in
        // the Side Growths section uses it.
        return BlockBehaviour.Properties.m_284310_()
                .m_284180_(MapColor.f_283784_)
                .m_60910_()
                .m_60966_()
                .m_280170_()
                .m_60955_()
                .m_60918_(sound)
                .m_278166_(PushReaction.DESTROY);
    }

    /** Underwater cross-model plant. */
    private static BlockBehaviour.Properties waterCrossGrowthProperties(SoundType sound) {
        // The call sequence matches crossGrowthProperties call for call; CHARA is the one entry
        // that uses it.
        return BlockBehaviour.Properties.m_284310_()
                .m_284180_(MapColor.f_283784_)
                .m_60910_()
                .m_60966_()
                .m_280170_()
                .m_60955_()
                .m_60918_(sound)
                .m_222979_(BlockBehaviour.OffsetType.XZ)
                .m_278166_(PushReaction.DESTROY);
    }

    /** Floating surface film. */
    private static BlockBehaviour.Properties filmProperties() {
        // Unlike the cross, wall and sunken helpers it has no m_280170_ call, and the sound is
        // fixed at SoundType.f_56752_ rather than passed in.
        return BlockBehaviour.Properties.m_284310_()
                .m_284180_(MapColor.f_283784_)
                .m_60910_()
                .m_60966_()
                .m_60955_()
                .m_60918_(SoundType.f_56752_)
                .m_278166_(PushReaction.DESTROY);
    }

    /** Sunken carpet on the water floor. */
    private static BlockBehaviour.Properties sunkenCarpetProperties() {
        // Passes MapColor.f_283748_, the value the peat entries use, where the other helpers pass
        // f_283784_; the sound is fixed at SoundType.f_56752_.
        return BlockBehaviour.Properties.m_284310_()
                .m_284180_(MapColor.f_283748_)
                .m_60910_()
                .m_60966_()
                .m_280170_()
                .m_60955_()
                .m_60918_(SoundType.f_56752_)
                .m_278166_(PushReaction.DESTROY);
    }

    /** Ordered list of blocks for creative tab display. */
    public static List<DeferredBlock<Block>> displayOrder() {
        // Returns an unmodifiable list whose order is the display order; List.of rejects null
        // elements, and every field read here is assigned during class initialisation, which is
        // complete before this static method can run. A registered block that is not in this list
        // is not returned here.
        return List.of(
                // --- Ground ---
                OVERGROWN_GRASS_BLOCK, OVERGROWN_DIRT, OVERGROWN_STONE,
                OVERGROWN_DEEPSLATE, OVERGROWN_COBBLED_DEEPSLATE, OVERGROWN_BRICKS,

                // --- Ores ---
                OVERGROWN_DIAMOND_ORE, OVERGROWN_DEEPSLATE_COAL_ORE,
                OVERGROWN_DEEPSLATE_COPPER_ORE, OVERGROWN_DEEPSLATE_DIAMOND_ORE,
                OVERGROWN_DEEPSLATE_EMERALD_ORE, OVERGROWN_DEEPSLATE_GOLD_ORE,
                OVERGROWN_DEEPSLATE_IRON_ORE, OVERGROWN_DEEPSLATE_LAPIS_ORE,
                OVERGROWN_DEEPSLATE_REDSTONE_ORE, OVERGROWN_COAL_ORE,
                OVERGROWN_COPPER_ORE, OVERGROWN_EMERALD_ORE, OVERGROWN_GOLD_ORE,
                OVERGROWN_IRON_ORE, OVERGROWN_LAPIS_ORE, OVERGROWN_REDSTONE_ORE,

                // --- Nether ---
                OVERGROWN_NETHERRACK, OVERGROWN_SOUL_SAND, OVERGROWN_SOUL_SOIL,
                COOLED_CRUST, HEAT_CRYSTAL_CRUST,
                OVERGROWN_NYLIUM, NETHER_OVERGROWN_BLOCK, NETHER_PEAT, NETHER_ROOT, STRANGLED_STEM, LAVA_FERN_MAT,
                TUBE_TREE_STEM, OVERGROWN_END_STONE,

                // --- Tree blocks ---
                OVERGROWN_LOG, OVERGROWN_WOOD, OVERGROWN_BRANCH, CORDAITES_BUTTRESS,
                CORDAITES_PLANKS, GIANT_OVERGROWN_LOG, GIANT_OVERGROWN_CAMBIUM,
                HARDENED_GIANT_TRUNK, GIANT_BARK_PLANKS, GIANT_PLANKS,
                OVERGROWN_LEAVES, OVERGROWN_LEAVES_TUFT,
                SIGILLARIA_LOG, SIGILLARIA_BRANCH, STIGMARIA, SIGILLARIA_LEAVES, SIGILLARIA_LEAVES_FRINGE, SIGILLARIA_CONE, SIGILLARIA_PLANKS,
                TREE_FERN_TRUNK, TREE_FERN_LEAVES, TREE_FERN_FROND,
                OVERGROWN_BUSH, OVERGROWN_SAPLING,

                // --- Building blocks and plants ---
                OVERGROWN_PLANKS, OVERGROWN_STAIRS, OVERGROWN_SLAB,
                OVERGROWN_STONE_STAIRS, OVERGROWN_FENCE, OVERGROWN_WALL,
                OVERGROWN_GROWTH, OVERGROWN_BLOCK, OVERGROWN_BLOCK_SLAB,
                OVERGROWN_SPORE_BLOOM, OVERGROWN_ZENMAI, UNDEVELOPED_BUSH,
                WALL_FERN, WALL_FERN_LARGE, WALL_LYCOPSID, HANGING_MOSS,
                WALL_SPORE_SACS, WALL_BRACKET_FUNGUS,
                AERIAL_ROOT, AERIAL_ROOT_PILLAR,
                BEARD_LICHEN, HANGING_SPORE_SAC,
                OVERGROWN_WEEPING_TENDRIL, OVERGROWN_DRIP_MOSS,
                OVERGROWN_SPORE_TENDRIL, OVERGROWN_TALL_FERN, OVERGROWN_SPORE_REED,
                OVERGROWN_CURLED_FERN, OVERGROWN_MOSS_LAYER, SELAGINELLA, CLUBMOSS, LYCOPSID_CARPET, LYCOPSID_UPRIGHT,
                PEAT, PEAT_POOL_BOTTOM,
                PEAT_SPROUTS, PEAT_LITTER,
                FALLEN_LOG, BRACKET_FUNGUS,
                MEDULLOSA_TRUNK, MEDULLOSA_CROWN,
                HORSETAIL,
                CHARA, WATER_ROOTS,
                ALGAE_FILM, SPORE_FILM, SEA_SPORE_BAND,
                SUNKEN_LEAF_LITTER, SUNKEN_TWIGS,
                SPORE_KELP_STALK, SPORE_KELP_FROND,
                // --- Glow Vines & Cave Hanging Plants ---
                CEILING_ROOT_NET,
                LEY_ROOT,
                // --- Pale Cave ---
                FOXFIRE, PALE_CAVE_FERN, PALE_CAVE_CAPS,
                PALE_CAVE_MOSS, CAVE_HORSETAIL, CAVE_MYCELIUM, DANGLING_ROOTS,
                // --- Prototaxites ---
                PROTOTAXITES_STEM, PROTOTAXITES_KNOB, PROTOTAXITES_CAP,

                // --- Overgrown Liana ---
                OVERGROWN_LIANA
        );
    }

    // ========== Growth Block Helpers ==========

    public static List<DeferredBlock<Block>> topGrowthBlocks() {
        // OVERGROWN_CURLED_FERN is a CorruptedGeoGrowthBlock with OffsetType.NONE, while the spore
        // bloom and zenmai are CorruptedGroundGrowthBlock with XZ, so this group mixes two classes
        // and two offset types.
        return List.of(OVERGROWN_SPORE_BLOOM, OVERGROWN_ZENMAI, OVERGROWN_CURLED_FERN);
    }

    /**
     * All six side growths in declaration order, backed by three classes:
     * CorruptedWallGrowthBlock, WallFormGrowthBlock through its two factories, and
     * SmallWallGrowthBlock.
     */
    public static List<DeferredBlock<Block>> sideGrowthBlocks() {
        return List.of(WALL_FERN, WALL_FERN_LARGE, WALL_LYCOPSID,
                HANGING_MOSS, WALL_SPORE_SACS, WALL_BRACKET_FUNGUS);
    }

    /**
     * The three CorruptedHangingGrowthBlock entries, in declaration order.
     */
    public static List<DeferredBlock<Block>> hangingGrowthBlocks() {
        return List.of(OVERGROWN_WEEPING_TENDRIL, OVERGROWN_DRIP_MOSS,
                OVERGROWN_SPORE_TENDRIL);
    }

    /**
     * The two CorruptedTallGrowthBlock entries from the Tall Growths section; LYCOPSID_UPRIGHT
     * shares that class but is declared under Ground Cover and is not part of this group.
     */
    public static List<DeferredBlock<Block>> tallGrowthBlocks() {
        return List.of(OVERGROWN_TALL_FERN, OVERGROWN_SPORE_REED);
    }

    /** Registers all block registry entries with the mod event bus.
     *  Also registers aliases for renamed blocks. */
    public static void register(IEventBus modEventBus) {
        // Registry name migrations — old name → new name.
        BLOCKS.addAlias(OvergrownVegetation.id("overgrown_creeping_vine"),
                OvergrownVegetation.id("wall_lycopsid"));
        // Two old ids map to the same wall_lycopsid target, so a lookup by either old name lands
        // on one block.
        BLOCKS.addAlias(OvergrownVegetation.id("overgrown_thorn_vine"),
                OvergrownVegetation.id("wall_lycopsid"));
        // The third alias, from overgrown_shelf_lichen to hanging_moss; every alias is recorded
        // before BLOCKS is handed to the bus below.
        BLOCKS.addAlias(OvergrownVegetation.id("overgrown_shelf_lichen"),
                OvergrownVegetation.id("hanging_moss"));
        // By the time this static method runs, class initialisation has added each DeferredBlock
        // field's entry to BLOCKS, so the whole set goes to the bus in this one call; holders from
        // registered() are not part of it.
        BLOCKS.register(modEventBus);
    }

    /**
     * Private and empty, so the class cannot be instantiated from outside and serves only as a
     * container for its static members.
     */
    private ModBlocks() {}
}
