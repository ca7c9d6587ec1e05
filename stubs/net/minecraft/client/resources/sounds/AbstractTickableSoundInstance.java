// Stand-in for Minecraft 1.20.1's net.minecraft.client.resources.sounds.AbstractTickableSoundInstance (plain host stand-in, not the real class).
package net.minecraft.client.resources.sounds;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

public abstract class AbstractTickableSoundInstance extends AbstractSoundInstance {
    private boolean stopped;

    protected AbstractTickableSoundInstance(SoundEvent soundEvent, SoundSource source, RandomSource random) {
        super(soundEvent, source, random);
    }

    public abstract void m_7788_();

    public boolean m_7801_() { return stopped; }
    public boolean isStopped() { return m_7801_(); }

    protected final void m_119609_() {
        this.stopped = true;
        this.f_119578_ = false;
    }
}
