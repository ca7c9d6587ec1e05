/*
 * Registers the phyllosens entity type, a watch effect and a spawn egg, each into another registry
 * class's shared deferred register. On the mod bus, it also supplies the entity's attribute set.
 * init() both loads the class and registers PhyllosensCall.
 */
package com.veltera.overgrownvegetation.registry;

import com.veltera.overgrownvegetation.data.MobStats;
import com.veltera.overgrownvegetation.effect.PhyllosensWatchEffect;
import com.veltera.overgrownvegetation.entity.PhyllosensCall;
import com.veltera.overgrownvegetation.entity.PhyllosensEntity;
import com.veltera.overgrownvegetation.port.entity.OvEntityType;
import com.veltera.overgrownvegetation.port.registries.DeferredHolder;
import com.veltera.overgrownvegetation.port.registries.DeferredItem;
import com.veltera.overgrownvegetation.port.registries.DeferredSpawnEggItem;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraftforge.fml.common.Mod;

// Phyllosens registrations: entity, watch effect and spawn egg.
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class ModPhyllosens {
    private ModPhyllosens() {
    }

    /**
     * Calling this static method first initializes the class, so the three holders below are added
     * to their registers before PhyllosensCall.register() runs.
     */
    public static void init() {
        PhyllosensCall.register();
    }

    /**
     * Width 2.6 and height 13.0 are passed to MobStats with the id. Unlike the lizard types, no
     * spawn-dimension scale or eye height is set.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<PhyllosensEntity>> PHYLLOSENS =
            ModEntities.ENTITY_TYPES.register("phyllosens", () ->
                    OvEntityType.Builder.of(PhyllosensEntity::new, MobCategory.MONSTER)
                            .sized(MobStats.width("phyllosens", 2.6f), MobStats.height("phyllosens", 13.0f))
                            .clientTrackingRange(12)
                            .build("phyllosens"));

    /**
     * Added to ModMobEffects.MOB_EFFECTS rather than a register of its own, so this class must be
     * loaded before that register creates its entries.
     */
    public static final DeferredHolder<MobEffect, PhyllosensWatchEffect> PHYLLOSENS_WATCH =
            ModMobEffects.MOB_EFFECTS.register("phyllosens_watch",
                    () -> new PhyllosensWatchEffect(MobEffectCategory.HARMFUL, 0xACE300));

    public static final DeferredItem<DeferredSpawnEggItem> PHYLLOSENS_SPAWN_EGG =
            ModItems.ITEMS.registerItem("phyllosens_spawn_egg", p -> new DeferredSpawnEggItem(
                    PHYLLOSENS, 0x4A3B2A, 0xACE300, p));

    public static void acceptEggs(net.minecraft.world.item.CreativeModeTab.Output output) {
        output.m_246326_(PHYLLOSENS_SPAWN_EGG.get());
    }

    /**
     * It pairs the type with the set made by calling m_22265_ on
     * PhyllosensEntity.createAttributes().
     */
    @net.minecraftforge.eventbus.api.SubscribeEvent
    public static void onEntityAttributeCreation(net.minecraftforge.event.entity.EntityAttributeCreationEvent event) {
        event.put(PHYLLOSENS.get(), PhyllosensEntity.createAttributes().m_22265_());
    }
}
