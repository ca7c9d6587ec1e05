// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.SoundType (plain host stand-in, not the real class).
package net.minecraft.world.level.block;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;

/** The sounds of a block: break, step, place, hit and fall, with volume and pitch. */
public class SoundType {
    /**
     * Each constant in this stub has volume and pitch 1 and builds its sounds from its own field
     * name, unlike the library, whose constants use registered SoundEvents values.
     */
    public static final SoundType STONE = of("stone");
    public static final SoundType CHAIN = of("chain");
    public static final SoundType LANTERN = of("lantern");
    public static final SoundType WOOL = of("wool");
    public static final SoundType f_154654_ = of("f_154654_");
    public static final SoundType f_154655_ = of("f_154655_");
    public static final SoundType f_154656_ = of("f_154656_");
    public static final SoundType f_154663_ = of("f_154663_");
    public static final SoundType f_154664_ = of("f_154664_");
    public static final SoundType f_154668_ = of("f_154668_");
    public static final SoundType f_154669_ = of("f_154669_");
    public static final SoundType f_154672_ = of("f_154672_");
    public static final SoundType f_154673_ = of("f_154673_");
    public static final SoundType f_154674_ = of("f_154674_");
    public static final SoundType f_154676_ = of("f_154676_");
    public static final SoundType f_154677_ = of("f_154677_");
    public static final SoundType f_222466_ = of("f_222466_");
    public static final SoundType f_222467_ = of("f_222467_");
    public static final SoundType f_222469_ = of("f_222469_");
    public static final SoundType f_244244_ = of("f_244244_");
    public static final SoundType f_56710_ = of("f_56710_");
    public static final SoundType f_56711_ = of("f_56711_");
    public static final SoundType f_56712_ = of("f_56712_");
    public static final SoundType f_56713_ = of("f_56713_");
    public static final SoundType f_56714_ = of("f_56714_");
    public static final SoundType f_56719_ = of("f_56719_");
    public static final SoundType f_56722_ = of("f_56722_");
    public static final SoundType f_56724_ = of("f_56724_");
    public static final SoundType f_56736_ = of("f_56736_");
    public static final SoundType f_56740_ = of("f_56740_");
    public static final SoundType f_56741_ = of("f_56741_");
    public static final SoundType f_56745_ = of("f_56745_");
    public static final SoundType f_56746_ = of("f_56746_");
    public static final SoundType f_56750_ = of("f_56750_");
    public static final SoundType f_56751_ = of("f_56751_");
    public static final SoundType f_56752_ = of("f_56752_");
    public static final SoundType f_56754_ = of("f_56754_");
    public static final SoundType f_56757_ = of("f_56757_");
    public static final SoundType f_56760_ = of("f_56760_");
    public static final SoundType f_56762_ = of("f_56762_");
    public static final SoundType f_56763_ = of("f_56763_");

    private final float volume;
    private final float pitch;
    private final SoundEvent breakSound;
    private final SoundEvent stepSound;
    private final SoundEvent placeSound;
    private final SoundEvent hitSound;
    /**
     * The fall sound is stored but has no getter in this stub, unlike the library class.
     */
    private final SoundEvent fallSound;

    public SoundType(float volume, float pitch, SoundEvent breakSound, SoundEvent stepSound, SoundEvent placeSound, SoundEvent hitSound, SoundEvent fallSound) {
        this.volume = volume;
        this.pitch = pitch;
        this.breakSound = breakSound;
        this.stepSound = stepSound;
        this.placeSound = placeSound;
        this.hitSound = hitSound;
        this.fallSound = fallSound;
    }

    private static SoundType of(String name) {
        return new SoundType(1.0F, 1.0F, event(name, "break"), event(name, "step"), event(name, "place"), event(name, "hit"), event(name, "fall"));
    }

    private static SoundEvent event(String name, String what) {
        return SoundEvent.createVariableRangeEvent(new ResourceLocation("block." + name + "." + what));
    }

    public float getVolume() { return volume; }
    public float m_56773_() { return getVolume(); }
    public float getPitch() { return pitch; }
    public float m_56774_() { return getPitch(); }
    public SoundEvent getBreakSound() { return breakSound; }
    public SoundEvent getStepSound() { return stepSound; }
    public SoundEvent m_56776_() { return getStepSound(); }
    public SoundEvent getPlaceSound() { return placeSound; }
    public SoundEvent getHitSound() { return hitSound; }
    public SoundEvent m_56778_() { return getHitSound(); }
}
