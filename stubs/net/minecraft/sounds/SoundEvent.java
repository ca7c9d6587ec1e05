// Stand-in for Minecraft 1.20.1's net.minecraft.sounds.SoundEvent (plain host stand-in, not the real class).
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

/** A sound id with its hearing range. */
public class SoundEvent {
    private static final float DEFAULT_RANGE = 16.0F;
    private final ResourceLocation location;
    private final float range;
    private final boolean fixedRange;

    private SoundEvent(ResourceLocation location, float range, boolean fixedRange) {
        this.location = location;
        this.range = range;
        this.fixedRange = fixedRange;
    }

    public static SoundEvent createVariableRangeEvent(ResourceLocation id) { return new SoundEvent(id, DEFAULT_RANGE, false); }
    public static SoundEvent m_262824_(ResourceLocation id) { return createVariableRangeEvent(id); }
    public static SoundEvent createFixedRangeEvent(ResourceLocation id, float range) { return new SoundEvent(id, range, true); }
    public static SoundEvent m_262856_(ResourceLocation id, float range) { return createFixedRangeEvent(id, range); }

    public ResourceLocation getLocation() { return location; }
    public ResourceLocation m_11660_() { return getLocation(); }
    /** How far the sound is heard at the given volume. */
    public float getRange(float volume) {
    
        if (fixedRange) return range;
        return volume > 1.0F ? DEFAULT_RANGE * volume : DEFAULT_RANGE;
    }
    public float m_215668_(float volume) { return getRange(volume); }
    @Override public String toString() { return "SoundEvent[" + location + "]"; }
}
