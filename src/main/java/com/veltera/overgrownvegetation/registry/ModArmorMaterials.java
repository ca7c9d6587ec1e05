/*
 * Creates a deferred register for armor materials and queues three materials whose values are
 * computed inside their registration suppliers, so nothing is built until the register runs them.
 * Each supplier fills a per-slot defense map, an enchantment value, the equip sound, a lazily
 * resolved repair ingredient, and one texture layer named after the material. It also sets
 * toughness and knockback resistance. None of them exist until register is called with the mod
 * event bus.
 */
package com.veltera.overgrownvegetation.registry;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.port.item.OvArmorMaterial;
import com.veltera.overgrownvegetation.port.registries.DeferredHolder;
import com.veltera.overgrownvegetation.port.registries.DeferredRegister;
import com.veltera.overgrownvegetation.port.registries.NeoForgeRegistries;

import java.util.EnumMap;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.ItemLike;
import net.minecraftforge.eventbus.api.IEventBus;

public final class ModArmorMaterials {
    private ModArmorMaterials() {}

    public static final DeferredRegister<ArmorMaterial> ARMOR_MATERIALS =
            DeferredRegister.create(NeoForgeRegistries.Keys.ARMOR_MATERIAL, "overgrown_vegetation");

    /** 保護マスクの素材。防御は頭部のみ1、他の部位は0。 */
    public static final DeferredHolder<ArmorMaterial, ArmorMaterial> PROTECTIVE_MASK = ARMOR_MATERIALS.register("protective_mask",
            () -> {
                // EnumMap keyed by armor slot; the loop below fills every slot, so the map has no
                // gaps.
                var defense = new EnumMap<ArmorItem.Type, Integer>(ArmorItem.Type.class);
                // The helmet slot gets 1 and every other slot gets 0.
                for (var type : ArmorItem.Type.values()) defense.put(type, type == ArmorItem.Type.HELMET ? 1 : 0);
                // Enchantment value 10; the final two zeros are toughness and knockback
                // resistance, the same positions the powered armor fills from its spec.
                return new OvArmorMaterial(
                        defense,
                        10,
                        SoundEvents.f_11678_,
                        () -> Ingredient.m_43929_(new ItemLike[] { Items.f_42454_ }),
                        List.of(new OvArmorMaterial.Layer(OvergrownVegetation.id("protective_mask"))),
                        0f, 0f);
            });

    /**
     * 植物装甲の素材。防御と最大体力は段階ごとの修飾子(PlantArmorItem)が与えるので、素材の防御は全部位0。
     */
    public static final DeferredHolder<ArmorMaterial, ArmorMaterial> PLANT_ARMOR = ARMOR_MATERIALS.register("plant_armor",
            () -> {
                var defense = new EnumMap<ArmorItem.Type, Integer>(ArmorItem.Type.class);
                for (var type : ArmorItem.Type.values()) defense.put(type, 0);
                // Enchantment value 0; the repair ingredient supplier calls
                // ModItems.PLANT_FIBER.get() only when it is invoked, not while this material is
                // created.
                return new OvArmorMaterial(
                        defense,
                        0,
                        SoundEvents.f_11678_,
                        () -> Ingredient.m_43929_(new ItemLike[] { ModItems.PLANT_FIBER.get() }),
                        List.of(new OvArmorMaterial.Layer(OvergrownVegetation.id("plant_armor"))),
                        0f, 0f);
            });

    /** 動力装甲の素材。値は設計データの装甲表 "powered_armor" から、登録時に読む。 */
    public static final DeferredHolder<ArmorMaterial, ArmorMaterial> POWERED_ARMOR = ARMOR_MATERIALS.register("powered_armor",
            () -> {
                // The design table is read only when the register runs this supplier, not when the
                // class loads.
                var spec = DesignData.gear().armor("powered_armor");
                var defense = new EnumMap<ArmorItem.Type, Integer>(ArmorItem.Type.class);
                // Each slot's defense comes from the spec's value for that slot type.
                for (var type : ArmorItem.Type.values()) defense.put(type, spec.defense(type));
                // Enchantment value, toughness and knockback resistance all come from the same
                // spec, and the chlorophyllite alloy item is resolved lazily as the repair
                // ingredient.
                return new OvArmorMaterial(
                        defense,
                        spec.enchantmentValue(),
                        SoundEvents.f_11678_,
                        () -> Ingredient.m_43929_(new ItemLike[] { ModItems.CHLOROPHYLLITE_ALLOY.get() }),
                        List.of(new OvArmorMaterial.Layer(OvergrownVegetation.id("powered_armor"))),
                        spec.toughness(), spec.knockbackResistance());
            });

    public static void register(IEventBus modBus) {
        // Attaches the register to the mod bus so the three suppliers run during registration.
        ARMOR_MATERIALS.register(modBus);
    }
}
