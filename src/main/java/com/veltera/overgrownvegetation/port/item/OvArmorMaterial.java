/*
 * Holds armor stats handed to the constructor and answers the ArmorMaterial queries from them.
 * Every field except id is final and is set once. The name from m_6082_ comes from the first layer
 * id. Only when the layer list is empty does it fall back to the id set later by bind, so bind
 * matters only for a material built with no layers.
 */
package com.veltera.overgrownvegetation.port.item;

import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.crafting.Ingredient;

import org.jetbrains.annotations.Nullable;

/**
 * データで定義された鎧素材。
 * <p>
 * 色付けレイヤーは {@link #layers} として持ち、材質 id は {@link #bind} で後から与えられる。
 * </p>
 */
public final class OvArmorMaterial implements ArmorMaterial {

    /** 色付けレイヤーの id。 */
    public record Layer(ResourceLocation id) {
    }

    /**
     * This is the defense per armor type. Any type missing from the map reads as 0 in m_7366_. The
     * constructor stores the map reference as given.
     */
    private final Map<ArmorItem.Type, Integer> defense;
    private final int enchantmentValue;
    private final SoundEvent equipSound;
    /**
     * The supplier is called on every m_6230_ call rather than once at construction, so the
     * ingredient is built only when first asked for.
     */
    private final Supplier<Ingredient> repairIngredient;
    private final List<Layer> layers;
    private final float toughness;
    private final float knockbackResistance;
    /** 材質 id。{@link #bind} で設定される。 */
    private volatile @Nullable ResourceLocation id;

    public OvArmorMaterial(Map<ArmorItem.Type, Integer> defense, int enchantmentValue,
                        SoundEvent equipSound, Supplier<Ingredient> repairIngredient,
                        List<Layer> layers, float toughness, float knockbackResistance) {
        this.defense = defense;
        this.enchantmentValue = enchantmentValue;
        this.equipSound = equipSound;
        this.repairIngredient = repairIngredient;
        this.layers = layers;
        this.toughness = toughness;
        this.knockbackResistance = knockbackResistance;
    }

    /** 材質 id を束縛する。 */
    public void bind(ResourceLocation id) {
        // The write is volatile, so a later m_6082_ call on another thread sees the bound id.
        // Repeated calls are allowed, and the last one wins.
        this.id = id;
    }

    public List<Layer> layers() {
        return layers;
    }

    public Map<ArmorItem.Type, Integer> defense() {
        return defense;
    }

    public int m_266425_(ArmorItem.Type type) {
        return 0; // 種類によらず常に 0
    }

    /** 種類ごとの防御値 (未定義なら 0)。 */
    public int m_7366_(ArmorItem.Type type) {
        // Example: with defense {HELMET=2}, a HELMET query gives 2 and a BOOTS query gives 0.
        return defense.getOrDefault(type, 0);
    }

    public int m_6646_() {
        return enchantmentValue;
    }

    public SoundEvent m_7344_() {
        return equipSound;
    }

    public Ingredient m_6230_() {
        return repairIngredient.get();
    }

    /** 材質名 = 最初の色付けレイヤー id (無ければ束縛した材質 id)。 */
    @Override
    public String m_6082_() {
        // Example: layers [a:b, c:d] give "a:b". With no layers and bind(x:y) called, the result
        // is "x:y". With no layers and no bind call, key is null and the result is "unknown".
        ResourceLocation key = !layers.isEmpty() ? layers.get(0).id() : id;
        return key == null ? "unknown" : key.toString();
    }

    public float m_6651_() {
        return toughness;
    }

    public float m_6649_() {
        return knockbackResistance;
    }
}
