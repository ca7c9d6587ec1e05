// Stand-in for Minecraft 1.20.1's net.minecraft.client.resources.sounds.UnderwaterAmbientSoundInstances (plain host stand-in, not the real class).
package net.minecraft.client.resources.sounds;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;

/** The ambient sounds played while the player is under water. */
public class UnderwaterAmbientSoundInstances {
    /** A one-off underwater sound. */
    public static class SubSound extends AbstractTickableSoundInstance {
        private final LocalPlayer player;

        protected SubSound(LocalPlayer player, SoundEvent soundEvent) {
            super(soundEvent, SoundSource.AMBIENT, SoundInstance.m_235150_());
            this.player = player;
        }

        @Override
        public void m_7788_() {
            if (player.isRemoved()) m_119609_();
        }
    }

    /** The looping underwater ambience. */
    public static class UnderwaterAmbientSoundInstance extends AbstractTickableSoundInstance {
        private final LocalPlayer player;

        public UnderwaterAmbientSoundInstance(LocalPlayer player, SoundEvent soundEvent) {
            super(soundEvent, SoundSource.AMBIENT, SoundInstance.m_235150_());
            this.player = player;
            this.f_119578_ = true;
        }

        @Override
        public void m_7788_() {
            if (player.isRemoved()) m_119609_();
        }
    }
}
