/*
 * Registers one entity type and one spawn egg per SoldierKind when the class is first loaded, and
 * keeps both in enum maps keyed by kind so that type and spawnEgg can look them up. On the mod
 * event bus it then gives each type its kind's attribute set and adds every egg to the HUMANITY
 * creative tab. The ally tag and the bullet damage-type keys are only declared here as constants.
 */
package com.veltera.overgrownvegetation.ally;

import com.veltera.overgrownvegetation.registry.ModCreativeTabs;
import com.veltera.overgrownvegetation.registry.ModEntities;
import com.veltera.overgrownvegetation.registry.ModItems;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.Item;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import com.veltera.overgrownvegetation.port.registries.DeferredSpawnEggItem;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import com.veltera.overgrownvegetation.port.registries.DeferredHolder;
import com.veltera.overgrownvegetation.port.registries.DeferredItem;

/**
 * 士兵实体类型 + 刷怪蛋 + 属性登记。
 *
 * <p>注册名为 {@code soldier_} + {@link SoldierKind#id}，刷怪蛋再加 {@code _spawn_egg} 后缀。
 * 蛋放进 HUMANITY 创造栏。</p>
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class AllyEntities
{
    /** 阵营标签：{@code overgrown_vegetation:allies}。 */
    public static final TagKey<EntityType<?>> ALLIES =
            TagKey.create(Registries.ENTITY_TYPE, ResourceLocation.fromNamespaceAndPath("overgrown_vegetation", "allies"));

    /** 士兵子弹的伤害类型。 */
    public static final ResourceKey<DamageType> BULLET =
            ResourceKey.create(Registries.DAMAGE_TYPE, ResourceLocation.fromNamespaceAndPath("overgrown_vegetation", "soldier_bullet"));

    /**
     * Both maps are written only by the static block, which fills them with one entry per
     * SoldierKind; everything after that only reads them.
     */
    private static final Map<SoldierKind, DeferredHolder<EntityType<?>, EntityType<SoldierEntity>>> TYPES =
            new EnumMap<>(SoldierKind.class);
    private static final Map<SoldierKind, DeferredItem<Item>> EGGS = new EnumMap<>(SoldierKind.class);

    /** 刷怪蛋配色（背景/花纹），按 {@link SoldierKind} 的序号取。 */
    private static final int[][] EGG_COLORS = {
            {0xA59473, 0x5E5A3F},
            {0x7E7552, 0xB03030},
            {0x6F6B4B, 0xE8D000},
            {0x1E1E22, 0x4A4A55},
    };

    /**
     * Each pass registers the pair of names soldier_<id> and soldier_<id>_spawn_egg, so a kind
     * whose id is x gets soldier_x and soldier_x_spawn_egg.
     */
    static
    {
        for (final SoldierKind kind : SoldierKind.values())
        {
            // The same name is used both for the registry entry and for the builder's build call,
            // which keeps the type id and the egg name in step.
            final String name = "soldier_" + kind.id;
            // The factory lambda captures kind, so every entity this type creates is built with
            // that same kind.
            final DeferredHolder<EntityType<?>, EntityType<SoldierEntity>> type = ModEntities.ENTITY_TYPES.register(name,
                    () -> EntityType.Builder.<SoldierEntity>of((t, l) -> new SoldierEntity(t, l, kind), MobCategory.MISC)
                            .sized(0.6F, 1.8F).eyeHeight(1.62F).clientTrackingRange(10).build(name));
            TYPES.put(kind, type);
            // Colours are chosen by ordinal, so EGG_COLORS needs one row for each SoldierKind
            // constant, in declaration order; colors[0] is the background and colors[1] the
            // pattern.
            final int[] colors = EGG_COLORS[kind.ordinal()];
            EGGS.put(kind, ModItems.ITEMS.register(name + "_spawn_egg",
                    () -> new DeferredSpawnEggItem(type, colors[0], colors[1], new Item.Properties())));
        }
    }

    /**
     * The body is empty: calling it loads the class, which runs the static block and with it every
     * registration.
     */
    public static void init() {}

    /**
     * Resolves the registered type through the holder that the static block stored for this kind.
     */
    public static EntityType<SoldierEntity> type(final SoldierKind kind)
    {
        return TYPES.get(kind).get();
    }

    public static Item spawnEgg(final SoldierKind kind)
    {
        return EGGS.get(kind).get();
    }

    @SubscribeEvent
    public static void onAttributes(final EntityAttributeCreationEvent event)
    {
        for (final SoldierKind kind : SoldierKind.values())
        {
            // Each kind gets its own attribute set from SoldierEntity.attributes, built fresh for
            // each type.
            event.put(type(kind), SoldierEntity.attributes(kind).build());
        }
    }

    @SubscribeEvent
    public static void addToCreativeTab(final BuildCreativeModeTabContentsEvent event)
    {
        // Any other tab is left untouched; the eggs are added in SoldierKind declaration order.
        if (event.getTabKey() == ModCreativeTabs.HUMANITY.getKey())
        {
            for (final SoldierKind kind : SoldierKind.values())
            {
                event.accept(EGGS.get(kind).get());
            }
        }
    }

    private AllyEntities() {}
}
