package com.veltera.overgrownvegetation.registry;

import com.veltera.overgrownvegetation.difficulty.ExperimentalFeatures;
import com.veltera.overgrownvegetation.port.capabilities.Capabilities;
import com.veltera.overgrownvegetation.port.capabilities.RegisterCapabilitiesEvent;
import com.veltera.overgrownvegetation.port.registries.DeferredBlock;
import com.veltera.overgrownvegetation.port.registries.DeferredHolder;
import com.veltera.overgrownvegetation.port.registries.DeferredItem;
import com.veltera.overgrownvegetation.research.ResearchBenchBlock;
import com.veltera.overgrownvegetation.research.ResearchBenchBlockEntity;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The Research Bench with its block item and block entity, plus the Research
 * Lens and the Ley Resonator. All of them sit behind the experimental
 * {@link ExperimentalFeatures.Feature#RESEARCH RESEARCH} gate in the Creative
 * inventory.
 */
@Mod.EventBusSubscriber(
        modid = "overgrown_vegetation",
        bus = Mod.EventBusSubscriber.Bus.MOD)
public final class ModResearch {
    private ModResearch() {}

    /**
     * Called only to load this class so its static registrations run.
     */
    public static void init() {
    }

    /**
     * BENCH must stay declared above BENCH_ITEM and BENCH_BE. Static fields initialise in source
     * order, and both of those read this field.
     */
    public static final DeferredBlock<ResearchBenchBlock> BENCH = ModBlocks.BLOCKS.registerBlock("research_bench",
            ResearchBenchBlock::new,
            BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283825_).m_60978_(2.5F)
                    .m_60918_(SoundType.f_56736_));
    public static final DeferredItem<BlockItem> BENCH_ITEM = ModItems.ITEMS.registerSimpleBlockItem(BENCH);

    /**
     * BENCH.get() runs inside the supplier, so the bench block is looked up only when the
     * block-entity register fires, not while this class loads. The builder's build step is passed
     * null, so the type is built without a data-fixer type.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<ResearchBenchBlockEntity>> BENCH_BE =
            ModBlockEntities.BLOCK_ENTITY_TYPES.register("research_bench",
                    () -> BlockEntityType.Builder.m_155273_(
                            ResearchBenchBlockEntity::new, BENCH.get()).m_58966_(null));

    /**
     * Research Lens — a simple, non-occluding block.
     */
    public static final DeferredBlock<Block> LENS = ModBlocks.BLOCKS.registerSimpleBlock("research_lens",
            BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283906_).m_60978_(2.0F)
                    .m_60918_(SoundType.f_56762_).m_60955_());
    public static final DeferredItem<BlockItem> LENS_ITEM = ModItems.ITEMS.registerSimpleBlockItem(LENS);

    /**
     * Ley Resonator — a simple, non-occluding block that always emits light level 6.
     */
    public static final DeferredBlock<Block> RESONATOR = ModBlocks.BLOCKS.registerSimpleBlock("ley_resonator",
            BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283772_).m_60978_(3.0F)
                    .m_60918_(SoundType.f_154654_).m_60953_(s -> 6).m_60955_());
    public static final DeferredItem<BlockItem> RESONATOR_ITEM = ModItems.ITEMS.registerSimpleBlockItem(RESONATOR);

    @SubscribeEvent
    public static void registerCapabilities(RegisterCapabilitiesEvent event) {
        // The bench offers its energy port on every face; the side argument is ignored.
        event.registerBlockEntity(Capabilities.EnergyStorage.BLOCK, BENCH_BE.get(),
                (be, side) -> be.energyPort());
    }

    /**
     * Bench, Lens, and Resonator only appear in the Creative inventory while
     * the experimental Research feature is enabled.
     */
    public static void acceptItems(CreativeModeTab.Output output) {
        // The gate is checked each time the tab contents are built. While RESEARCH is off, none of
        // the three items is added, though all of them stay registered.
        if (!ExperimentalFeatures
                .enabledAnywhere(ExperimentalFeatures.Feature.RESEARCH)) return;
        // Items appear in the tab in call order.
        output.m_246326_(BENCH_ITEM.get());
        output.m_246326_(LENS_ITEM.get());
        output.m_246326_(RESONATOR_ITEM.get());
    }

}
