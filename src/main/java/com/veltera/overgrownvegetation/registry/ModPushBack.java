/*
 * Registers four blocks with their block items, a plain item, the wither draught item and its
 * entity type, and the ley stake's block entity type, all through the shared registers of other
 * registry classes. Static fields run in order, so each block item follows its block, and the
 * block entity type reads LEY_STAKE only inside its supplier. On the mod bus, the class gives ley
 * stake block entities an energy-storage capability. acceptItems lists six of the items for a
 * creative tab.
 */
package com.veltera.overgrownvegetation.registry;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.corruption.pushback.AshLimeBandBlock;
import com.veltera.overgrownvegetation.corruption.pushback.LeyStakeBlock;
import com.veltera.overgrownvegetation.corruption.pushback.LeyStakeBlockEntity;
import com.veltera.overgrownvegetation.corruption.pushback.SmolderingAshBlock;
import com.veltera.overgrownvegetation.corruption.pushback.WitherDraughtEntity;
import com.veltera.overgrownvegetation.corruption.pushback.WitherDraughtItem;
import com.veltera.overgrownvegetation.corruption.pushback.WitheredSoilBlock;
import com.veltera.overgrownvegetation.port.registries.DeferredBlock;
import com.veltera.overgrownvegetation.port.registries.DeferredHolder;
import com.veltera.overgrownvegetation.port.registries.DeferredItem;

import net.minecraft.world.entity.MobCategory;
import net.minecraftforge.fml.common.Mod;

// Pushback content: lime bands, ley stakes, burnt and withered soil, lime and the
// wither draught item and its thrown entity.
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class ModPushBack {
    private ModPushBack() {
    }

    public static void init() {
    }

    /**
     * PushReaction.DESTROY makes a piston break this block instead of moving it.
     */
    public static final DeferredBlock<AshLimeBandBlock> ASH_LIME_BAND = ModBlocks.BLOCKS.registerBlock("ash_lime_band", AshLimeBandBlock::new,
            net.minecraft.world.level.block.state.BlockBehaviour.Properties.m_284310_()
                    .m_284180_(net.minecraft.world.level.material.MapColor.f_283942_)
                    .m_60966_().m_60910_().m_60955_()
                    .m_278166_(net.minecraft.world.level.material.PushReaction.DESTROY)
                    .m_60918_(net.minecraft.world.level.block.SoundType.f_56746_));
    // Emits light level 4 while powered.
    public static final DeferredBlock<LeyStakeBlock> LEY_STAKE = ModBlocks.BLOCKS.registerBlock("ley_stake", LeyStakeBlock::new,
            net.minecraft.world.level.block.state.BlockBehaviour.Properties.m_284310_()
                    .m_284180_(net.minecraft.world.level.material.MapColor.f_283906_)
                    .m_60913_(2.5f, 6.0f).m_60955_()
                    .m_60953_(state -> state.m_61143_(LeyStakeBlock.POWERED) ? 4 : 0)
                    .m_60918_(net.minecraft.world.level.block.SoundType.f_154663_));
    /**
     * Registered under the id burnt_soil, not smoldering_ash, so data and lookups by id must use
     * burnt_soil. Its m_60953_ function returns 3 for every state, while LEY_STAKE's returns 4 or
     * 0 depending on POWERED.
     */
    public static final DeferredBlock<SmolderingAshBlock> SMOLDERING_ASH = ModBlocks.BLOCKS.registerBlock("burnt_soil", SmolderingAshBlock::new,
            net.minecraft.world.level.block.state.BlockBehaviour.Properties.m_284310_()
                    .m_284180_(net.minecraft.world.level.material.MapColor.f_283927_)
                    .m_60978_(0.5f).m_60977_().m_60953_(state -> 3)
                    .m_60918_(net.minecraft.world.level.block.SoundType.f_56746_));
    /**
     * This one sets fewer properties than the others: only a map colour, the 0.5 value and a sound
     * type.
     */
    public static final DeferredBlock<WitheredSoilBlock> WITHERED_SOIL = ModBlocks.BLOCKS.registerBlock("withered_soil", WitheredSoilBlock::new,
            net.minecraft.world.level.block.state.BlockBehaviour.Properties.m_284310_()
                    .m_284180_(net.minecraft.world.level.material.MapColor.f_283762_)
                    .m_60978_(0.5f).m_60918_(net.minecraft.world.level.block.SoundType.f_154672_));

    /**
     * These reference the block fields by simple name outside any lambda, so they must stay below
     * the blocks; moving one above its block is a compile-time forward-reference error.
     */
    public static final DeferredItem<net.minecraft.world.item.BlockItem> ASH_LIME_BAND_ITEM = ModItems.ITEMS.registerSimpleBlockItem(ASH_LIME_BAND);
    public static final DeferredItem<net.minecraft.world.item.BlockItem> LEY_STAKE_ITEM = ModItems.ITEMS.registerSimpleBlockItem(LEY_STAKE);
    public static final DeferredItem<net.minecraft.world.item.BlockItem> SMOLDERING_ASH_ITEM = ModItems.ITEMS.registerSimpleBlockItem(SMOLDERING_ASH);
    public static final DeferredItem<net.minecraft.world.item.BlockItem> WITHERED_SOIL_ITEM = ModItems.ITEMS.registerSimpleBlockItem(WITHERED_SOIL);

    /**
     * Uses a dedicated item class with its own properties, unlike the simple block items above.
     */
    public static final DeferredItem<WitherDraughtItem> WITHER_DRAUGHT = ModItems.ITEMS.registerItem("wither_draught", WitherDraughtItem::new,
            new net.minecraft.world.item.Item.Properties().m_41487_(16));
    /**
     * A plain item with no block or special behaviour.
     */
    public static final DeferredItem<net.minecraft.world.item.Item> LIME = ModItems.ITEMS.registerSimpleItem("lime");

    /**
     * Built with the vanilla EntityType.Builder rather than OvEntityType, and given the full
     * namespaced id string. It shares the id wither_draught with the item, which is allowed
     * because the two are in different registries.
     */
    public static final DeferredHolder<net.minecraft.world.entity.EntityType<?>, net.minecraft.world.entity.EntityType<WitherDraughtEntity>> WITHER_DRAUGHT_ENTITY =
            ModEntities.ENTITY_TYPES.register("wither_draught", () -> net.minecraft.world.entity.EntityType.Builder
                    .<WitherDraughtEntity>m_20704_(WitherDraughtEntity::new, MobCategory.MISC)
                    .m_20699_(0.25f, 0.25f).m_20702_(4).m_20717_(10)
                    .m_20712_(OvergrownVegetation.id("wither_draught").toString()));

    /**
     * The type is bound to the single LEY_STAKE block; LEY_STAKE.get() runs only when this
     * supplier is invoked, so the block holder must be resolvable by the time block entity types
     * are created.
     */
    public static final DeferredHolder<net.minecraft.world.level.block.entity.BlockEntityType<?>, net.minecraft.world.level.block.entity.BlockEntityType<LeyStakeBlockEntity>> LEY_STAKE_BE =
            ModBlockEntities.BLOCK_ENTITY_TYPES.register("ley_stake", () -> net.minecraft.world.level.block.entity.BlockEntityType.Builder
                    .m_155273_(LeyStakeBlockEntity::new, LEY_STAKE.get()).m_58966_(null));

    // Ley stakes expose their energy port as a block energy-storage capability on every side.
    @net.minecraftforge.eventbus.api.SubscribeEvent
    public static void registerCapabilities(com.veltera.overgrownvegetation.port.capabilities.RegisterCapabilitiesEvent event) {
        // This handler runs only if that event is posted on the mod bus; the lambda ignores side
        // and returns be.energyPort() for the given block entity.
        event.registerBlockEntity(
                com.veltera.overgrownvegetation.port.capabilities.Capabilities.EnergyStorage.BLOCK, LEY_STAKE_BE.get(),
                (be, side) -> be.energyPort());
    }

    /**
     * Items reach the output in this order. Every get() needs the item holders to be registered,
     * so this is called after registration.
     */
    public static void acceptItems(net.minecraft.world.item.CreativeModeTab.Output output) {
        output.m_246326_(LIME.get());
        output.m_246326_(ASH_LIME_BAND_ITEM.get());
        output.m_246326_(LEY_STAKE_ITEM.get());
        output.m_246326_(SMOLDERING_ASH_ITEM.get());
        output.m_246326_(WITHER_DRAUGHT.get());
        output.m_246326_(WITHERED_SOIL_ITEM.get());
    }
}
