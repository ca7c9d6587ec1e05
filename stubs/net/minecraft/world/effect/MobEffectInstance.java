// Stand-in for Minecraft 1.20.1's net.minecraft.world.effect.MobEffectInstance (plain host stand-in, not the real class).
package net.minecraft.world.effect;

import net.minecraft.core.Holder;
import net.minecraft.world.entity.LivingEntity;

public class MobEffectInstance implements Comparable<MobEffectInstance> {
    private final MobEffect effect;
    private Holder<MobEffect> holder;
    private int duration;
    private int amplifier;
    private boolean ambient;
    private boolean visible;
    private boolean showIcon;

    public MobEffectInstance(MobEffect effect, int duration, int amplifier, boolean ambient, boolean visible, boolean showIcon) {
        this.effect = effect; this.duration = duration; this.amplifier = amplifier;
        this.ambient = ambient; this.visible = visible; this.showIcon = showIcon;
    }
    public MobEffectInstance(MobEffect effect, int duration, int amplifier, boolean ambient, boolean visible) { this(effect, duration, amplifier, ambient, visible, visible); }
    public MobEffectInstance(MobEffect effect, int duration, int amplifier) { this(effect, duration, amplifier, false, true); }
    public MobEffectInstance(MobEffect effect, int duration) { this(effect, duration, 0); }
    public MobEffectInstance(MobEffect effect) { this(effect, 0); }
    public MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier, boolean ambient, boolean visible, boolean showIcon) {
        this(effect.value(), duration, amplifier, ambient, visible, showIcon); this.holder = effect;
    }
    public MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier, boolean ambient, boolean visible) { this(effect, duration, amplifier, ambient, visible, visible); }
    public MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier) { this(effect, duration, amplifier, false, true); }
    public MobEffectInstance(Holder<MobEffect> effect, int duration) { this(effect, duration, 0); }
    public MobEffectInstance(MobEffectInstance other) {
        this(other.effect, other.duration, other.amplifier, other.ambient, other.visible, other.showIcon); this.holder = other.holder;
    }

    /** 1.21 form: the effect as a holder. */
    public Holder<MobEffect> getEffect() {
        if (holder == null) holder = Holder.m_205709_(effect);
        return holder;
    }
    public MobEffect m_19544_() { return effect; }
    public boolean is(Holder<MobEffect> other) { return other.value() == effect; }
    public String getDescriptionId() { return effect.getDescriptionId(); }
    public int getDuration() { return duration; }
    public int m_19557_() { return getDuration(); }
    public int getAmplifier() { return amplifier; }
    public int m_19564_() { return getAmplifier(); }
    public boolean isVisible() { return visible; }
    public boolean showIcon() { return showIcon; }
    public boolean isInfiniteDuration() { return duration == -1; }

    /** Merges a newer instance of the same effect: a higher amplifier or a longer duration wins. */
    public boolean update(MobEffectInstance other) {
        boolean changed = false;
        // Minecraft keeps a weaker but longer instance hidden and resumes it when this one ends;
        // this stub drops it, so amplifier 1 for 100 ticks updated with amplifier 0 for 600 ticks
        // just ends after 100.
        if (other.amplifier > amplifier) {
            amplifier = other.amplifier; duration = other.duration; changed = true;
        } else if (other.amplifier == amplifier && longerThan(other.duration, duration)) {
            duration = other.duration; changed = true;
        }
        // Minecraft only changes ambient when the new instance is non-ambient or the amplifier or
        // duration changed; here any differing flag is copied.
        if (other.ambient != ambient) { ambient = other.ambient; changed = true; }
        if (other.visible != visible) { visible = other.visible; changed = true; }
        if (other.showIcon != showIcon) { showIcon = other.showIcon; changed = true; }
        return changed;
    }
    private static boolean longerThan(int a, int b) { return a == -1 ? b != -1 : b != -1 && a > b; }

    /** Runs one tick; false when the effect is over. */
    public boolean tick(LivingEntity entity) {
        if (isInfiniteDuration() || duration > 0) {
            if (effect.shouldApplyEffectTickThisTick(duration, amplifier) && !effect.applyEffectTick(entity, amplifier)) return false;
            if (!isInfiniteDuration()) duration--;
        }
        return isInfiniteDuration() || duration > 0;
    }

    @Override public int compareTo(MobEffectInstance o) { return Integer.compare(o.amplifier, amplifier); }
    @Override public String toString() { return effect + " x " + (amplifier + 1) + ", Duration: " + duration; }
}
