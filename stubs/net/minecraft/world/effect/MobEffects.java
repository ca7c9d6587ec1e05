// Stand-in for Minecraft 1.20.1's net.minecraft.world.effect.MobEffects (plain host stand-in, not the real class).
package net.minecraft.world.effect;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

/** Vanilla effects: 1.21 names as holders, 1.20.1 runtime names as the effects themselves. */
public class MobEffects {
    private static MobEffect register(String id, MobEffect effect) {
        return Registry.register(BuiltInRegistries.MOB_EFFECT, new ResourceLocation("minecraft", id), effect);
    }
    private static Holder<MobEffect> holder(MobEffect effect) { return BuiltInRegistries.MOB_EFFECT.wrapAsHolder(effect); }

    /**
     * Each effect here is a bare MobEffect with no attribute modifiers and no tick action. Unlike
     * in Minecraft, slowness, strength and weakness change no attributes, and regeneration, poison
     * and hunger do nothing per tick.
     */
    public static final MobEffect f_19597_ = register("slowness", new MobEffect(MobEffectCategory.HARMFUL, 0x5A6C81) { });
    public static final MobEffect f_19599_ = register("mining_fatigue", new MobEffect(MobEffectCategory.HARMFUL, 0x4A4217) { });
    public static final MobEffect f_19600_ = register("strength", new MobEffect(MobEffectCategory.BENEFICIAL, 0x932423) { });
    public static final MobEffect f_19605_ = register("regeneration", new MobEffect(MobEffectCategory.BENEFICIAL, 0xCD5CAB) { });
    public static final MobEffect f_19606_ = register("resistance", new MobEffect(MobEffectCategory.BENEFICIAL, 0x99453A) { });
    public static final MobEffect f_19610_ = register("blindness", new MobEffect(MobEffectCategory.HARMFUL, 0x1F1F23) { });
    public static final MobEffect f_19611_ = register("night_vision", new MobEffect(MobEffectCategory.BENEFICIAL, 0x1F1FA1) { });
    public static final MobEffect f_19612_ = register("hunger", new MobEffect(MobEffectCategory.HARMFUL, 0x587653) { });
    public static final MobEffect f_19613_ = register("weakness", new MobEffect(MobEffectCategory.HARMFUL, 0x484D48) { });
    public static final MobEffect f_19614_ = register("poison", new MobEffect(MobEffectCategory.HARMFUL, 0x4E9331) { });
    public static final MobEffect f_19619_ = register("glowing", new MobEffect(MobEffectCategory.NEUTRAL, 0x94A061) { });
    public static final MobEffect f_19620_ = register("levitation", new MobEffect(MobEffectCategory.HARMFUL, 0xCEFFFF) { });
    public static final MobEffect f_19591_ = register("slow_falling", new MobEffect(MobEffectCategory.BENEFICIAL, 0xFFEFD1) { });
    public static final MobEffect f_216964_ = register("darkness", new MobEffect(MobEffectCategory.HARMFUL, 0x292721) { });

    public static final Holder<MobEffect> MOVEMENT_SLOWDOWN = holder(f_19597_);
    public static final Holder<MobEffect> DIG_SLOWDOWN = holder(f_19599_);
    public static final Holder<MobEffect> DAMAGE_BOOST = holder(f_19600_);
    public static final Holder<MobEffect> REGENERATION = holder(f_19605_);
    public static final Holder<MobEffect> DAMAGE_RESISTANCE = holder(f_19606_);
    public static final Holder<MobEffect> BLINDNESS = holder(f_19610_);
    public static final Holder<MobEffect> NIGHT_VISION = holder(f_19611_);
    public static final Holder<MobEffect> HUNGER = holder(f_19612_);
    public static final Holder<MobEffect> WEAKNESS = holder(f_19613_);
    public static final Holder<MobEffect> POISON = holder(f_19614_);
    public static final Holder<MobEffect> GLOWING = holder(f_19619_);
    public static final Holder<MobEffect> DARKNESS = holder(f_216964_);
}
