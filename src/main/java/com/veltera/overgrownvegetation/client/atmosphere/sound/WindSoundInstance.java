/*
 * Plays the code-synthesized wind as a streamed sound: m_6775_ builds its own Sound for the near
 * or far id, getStream supplies a new WindAudioStream, and each tick defers to ForestWindSound to
 * decide stopping, volume and, for the far variant only, position. Near and far instances differ
 * in id, in f_119582_, and in whether position is refreshed.
 */
package com.veltera.overgrownvegetation.client.atmosphere.sound;

import java.util.concurrent.CompletableFuture;

import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.AudioStream;
import net.minecraft.client.sounds.SoundBufferLibrary;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.client.sounds.WeighedSoundEvents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.valueproviders.ConstantFloat;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * コードで合成した風音をストリームとして流すサウンド。
 */
@OnlyIn(Dist.CLIENT)
final class WindSoundInstance extends AbstractTickableSoundInstance {

    private static final ResourceLocation NEAR_ID =
            ResourceLocation.fromNamespaceAndPath("overgrown_vegetation", "canopy_wind_near");
    private static final ResourceLocation FAR_ID =
            ResourceLocation.fromNamespaceAndPath("overgrown_vegetation", "canopy_wind_far");

    /**
     * Shared across all instances, so each stream gets a distinct seed in creation order.
     */
    private static int seeds = 1;

    private final boolean far;
    private final ResourceLocation id;

    WindSoundInstance(boolean far) {
        super(SoundEvent.m_262824_(far ? FAR_ID : NEAR_ID), SoundSource.AMBIENT, SoundInstance.m_235150_());
        this.far = far;
        this.id = far ? FAR_ID : NEAR_ID;
        this.f_119578_ = true;
        this.f_119579_ = 0;
        this.f_119573_ = 0f;
        this.f_119582_ = !far;
        // まわりはリスナー相対、遠くだけ実座標に置く
        this.f_119580_ = Attenuation.NONE;
    }

    boolean isFar() {
        return far;
    }

    // sounds.json に頼らず、ストリーム再生の Sound をコードで組み立てる
    @Override
    public WeighedSoundEvents m_6775_(SoundManager soundManager) {
        // Stores the built Sound in f_119570_ and returns an event set for the same id, with null
        // as its second argument.
        f_119570_ = new Sound(id.toString(), ConstantFloat.m_146458_(1f), ConstantFloat.m_146458_(1f), 1,
                Sound.Type.FILE, true, false, 16);
        return new WeighedSoundEvents(id, null);
    }

    @Override
    public CompletableFuture<AudioStream> getStream(SoundBufferLibrary library, Sound sound, boolean preload) {
        // Each call builds a fresh stream; seeds++ yields 1, 2, … so seeds run base + 7919, base +
        // 15838 and so on.
        return CompletableFuture.completedFuture(new WindAudioStream(far, 0x51ED2700 + (seeds++) * 7919));
    }

    @Override
    public boolean m_7784_() {
        return true;
    }

    @Override
    public void m_7788_() {
        // Once ForestWindSound says stop, m_119609_ is called and the tick returns before touching
        // volume or position.
        if (ForestWindSound.shouldStop(this)) {
            m_119609_();
            return;
        }
        f_119573_ = ForestWindSound.volume(far);
        if (far) {
            f_119575_ = ForestWindSound.farX();
            f_119576_ = ForestWindSound.farY();
            f_119577_ = ForestWindSound.farZ();
        }
    }
}
