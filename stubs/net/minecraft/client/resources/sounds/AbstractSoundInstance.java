// Stand-in for Minecraft 1.20.1's net.minecraft.client.resources.sounds.AbstractSoundInstance (plain host stand-in, not the real class).
package net.minecraft.client.resources.sounds;

import net.minecraft.client.sounds.SoundManager;
import net.minecraft.client.sounds.WeighedSoundEvents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

public abstract class AbstractSoundInstance implements SoundInstance {
    protected Sound f_119570_;
    protected final SoundSource f_119571_;
    protected final ResourceLocation f_119572_;
    protected float f_119573_ = 1.0F;
    protected float f_119574_ = 1.0F;
    protected double f_119575_;
    protected double f_119576_;
    protected double f_119577_;
    protected boolean f_119578_;
    protected int f_119579_;
    protected SoundInstance.Attenuation f_119580_ = SoundInstance.Attenuation.LINEAR;
    protected boolean f_119582_;
    protected RandomSource f_235065_;

    protected AbstractSoundInstance(SoundEvent soundEvent, SoundSource source, RandomSource random) {
        this(soundEvent.getLocation(), source, random);
    }

    protected AbstractSoundInstance(ResourceLocation location, SoundSource source, RandomSource random) {
        this.f_119572_ = location;
        this.f_119571_ = source;
        this.f_235065_ = random;
    }

    @Override
    public ResourceLocation m_7904_() { return f_119572_; }

    /** Looks the sound event up and picks one of its sounds; with no such event the sound is the empty one. */
    @Override
    public WeighedSoundEvents m_6775_(SoundManager soundManager) {
        WeighedSoundEvents events = soundManager.m_120384_(f_119572_);
        // Unlike Minecraft, the intentionally-empty location gets no special case and is looked up
        // like any other id.
        f_119570_ = events == null ? SoundManager.f_120344_ : events.m_213718_(f_235065_);
        return events;
    }

    @Override
    public Sound m_5891_() { return f_119570_; }

    @Override
    public SoundSource m_8070_() { return f_119571_; }

    /**
     * Returns the stored volume alone, while Minecraft multiplies it by a sample of the picked
     * sound's volume.
     */
    public float getVolume() { return f_119573_; }
}
