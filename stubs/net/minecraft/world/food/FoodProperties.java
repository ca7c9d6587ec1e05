// Stand-in for Minecraft 1.20.1's net.minecraft.world.food.FoodProperties (plain host stand-in, not the real class).
package net.minecraft.world.food;

import java.util.ArrayList;
import java.util.List;
import com.mojang.datafixers.util.Pair;
import java.util.function.Supplier;
import net.minecraft.world.effect.MobEffectInstance;

public class FoodProperties {
    private final int nutrition;
    private final float saturationModifier;
    private final boolean isMeat, canAlwaysEat, fastFood;
    private final List<Pair<Supplier<MobEffectInstance>, Float>> effects;

    /** 1.21 record form. */
    public FoodProperties(int nutrition, float saturation, boolean canAlwaysEat, float eatSeconds, java.util.Optional<net.minecraft.world.item.ItemStack> usingConvertsTo, List<PossibleEffect> effects) {
        // Minecraft keeps the given saturation as it is; this stub divides it by twice the
        // nutrition, so nutrition 0 with saturation 1.5 gives saturation() 0.
        this.nutrition = nutrition; this.saturationModifier = nutrition == 0 ? 0.0F : saturation / (nutrition * 2.0F);
        // Minecraft keeps eatSeconds as given; here it only chooses between 0.8 and 1.6, so 3.2
        // reads back as 1.6.
        this.isMeat = false; this.canAlwaysEat = canAlwaysEat; this.fastFood = eatSeconds < 1.6F;
        List<Pair<Supplier<MobEffectInstance>, Float>> list = new ArrayList<>();
        for (PossibleEffect e : effects) list.add(Pair.of(e.effectSupplier(), e.probability()));
        this.effects = List.copyOf(list);
    }
    FoodProperties(Builder b) {
        this.nutrition = b.nutrition; this.saturationModifier = b.saturationModifier; this.isMeat = b.isMeat;
        this.canAlwaysEat = b.canAlwaysEat; this.fastFood = b.fastFood; this.effects = List.copyOf(b.effects);
    }
    public boolean isMeat() { return isMeat; }
    public boolean canAlwaysEat() { return canAlwaysEat; }
    /** 1.21 record-style accessors. */
    public int nutrition() { return nutrition; }
    public float saturation() { return nutrition * saturationModifier * 2.0F; }
    public float eatSeconds() { return fastFood ? 0.8F : 1.6F; }
    /**
     * The record form's usingConvertsTo argument is ignored here, unlike Minecraft, which returns
     * it.
     */
    public java.util.Optional<net.minecraft.world.item.ItemStack> usingConvertsTo() { return java.util.Optional.empty(); }
    public List<PossibleEffect> effects() {
        List<PossibleEffect> out = new ArrayList<>();
        for (Pair<Supplier<MobEffectInstance>, Float> p : effects) out.add(new PossibleEffect(p.getFirst(), p.getSecond()));
        return out;
    }
    public record PossibleEffect(Supplier<MobEffectInstance> effectSupplier, float probability) {
        public MobEffectInstance effect() { return effectSupplier.get(); }
    }
    public List<Pair<MobEffectInstance, Float>> getEffects() {
        List<Pair<MobEffectInstance, Float>> out = new ArrayList<>();
        for (Pair<Supplier<MobEffectInstance>, Float> p : effects) out.add(Pair.of(p.getFirst().get(), p.getSecond()));
        return out;
    }

    public static class Builder {
        private int nutrition;
        private float saturationModifier;
        private boolean isMeat, canAlwaysEat, fastFood;
        private final List<Pair<Supplier<MobEffectInstance>, Float>> effects = new ArrayList<>();

        public Builder nutrition(int n) { this.nutrition = n; return this; }
        public Builder m_38760_(int n) { return nutrition(n); }
        public Builder saturationMod(float s) { this.saturationModifier = s; return this; }
        public Builder m_38758_(float s) { return saturationMod(s); }
        public Builder meat() { this.isMeat = true; return this; }
        public Builder alwaysEat() { this.canAlwaysEat = true; return this; }
        public Builder m_38765_() { return alwaysEat(); }
        public Builder fast() { this.fastFood = true; return this; }
        public Builder effect(Supplier<MobEffectInstance> effect, float chance) { effects.add(Pair.of(effect, chance)); return this; }
        public Builder effect(MobEffectInstance effect, float chance) { return effect(() -> new MobEffectInstance(effect), chance); }
        public FoodProperties build() { return new FoodProperties(this); }
        public FoodProperties m_38767_() { return build(); }
    }
}
