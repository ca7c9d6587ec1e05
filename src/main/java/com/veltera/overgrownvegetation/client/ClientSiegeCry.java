/*
 * Turns each siege boss cry payload into a layered sequence of vanilla sounds, each scheduled a
 * set number of ticks after the cry. onPayload queues the layers in PENDING, stamped against the
 * shared ticks counter. onClientTick advances that counter only while unpaused, so delays freeze
 * during a pause. flush then plays and removes every entry that is due. Whether the whole cry is
 * positional is fixed once, when the payload arrives.
 */
package com.veltera.overgrownvegetation.client;

import com.veltera.overgrownvegetation.config.OvergrownVegetationConfig;
import com.veltera.overgrownvegetation.network.SiegeBossCryPayload;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import com.veltera.overgrownvegetation.port.event.tick.ClientTickEvent;

/**
 * Plays a siege boss cry as a layered, delayed sequence of vanilla sounds,
 * so no bundled audio assets are needed. Players near the boss hear it
 * positionally; players further away hear it as a UI sound.
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE,
        value = Dist.CLIENT)
public final class ClientSiegeCry {

    /**
     * Blocks from the player to the cry origin, inclusive, within which layers play at that origin
     * instead of as UI sounds.
     */
    private static final double POSITIONAL_DISTANCE = 16.0;
    /**
     * Floor for every computed pitch, on both the positional and the UI path.
     */
    private static final float MIN_PITCH = 0.5F;

    private ClientSiegeCry() {}

    /**
     * Pitch and volume are multipliers before the config is applied; delay is in ticks after the
     * cry arrives.
     */
    private record Layer(SoundEvent sound, float pitch, float volume, int delay) {}

    /**
     * playAt is an absolute value of ticks, not a delay.
     */
    private record Pending(long playAt, SoundEvent sound, float pitch, float volume,
                           boolean positional, Vec3 at) {}

    /** Sounds waiting for their delay; {@link #ticks} counts unpaused client ticks. */
    private static final List<Pending> PENDING = new ArrayList<>();
    private static long ticks;

    /**
     * Drops the cry when there is no level or player, since distance needs the player's position.
     */
    public static void onPayload(SiegeBossCryPayload payload) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null || minecraft.player == null) {
            return;
        }

        // Measured once against the player's current position; a player who moves during a long
        // death sequence keeps the initial choice.
        boolean nearby = minecraft.player.position().distanceTo(payload.at()) <= POSITIONAL_DISTANCE;
        OvergrownVegetationConfig.Common config = OvergrownVegetationConfig.COMMON;
        float configuredVolume = config.siegeCryVolume.get().floatValue();
        float configuredPitch = config.siegeCryPitch.get().floatValue();
        for (Layer layer : layers(payload)) {
            // Example with severity 0.5 and configured pitch 0.5: the second ravager roar gets 0.9
            // × 0.72 = 0.648, then × 0.5 = 0.324, which is raised to 0.5.
            PENDING.add(new Pending(ticks + layer.delay(), layer.sound(),
                    Math.max(MIN_PITCH, layer.pitch() * configuredPitch),
                    layer.volume() * configuredVolume, nearby, payload.at()));
        }
        // Layers with delay 0 have playAt equal to ticks, so they sound in this call rather than
        // on the next tick.
        flush(minecraft);
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        // Leaving the level discards queued layers so they cannot play in a later world; ticks
        // keeps counting.
        if (minecraft.level == null) {
            PENDING.clear();
            return;
        }
        if (minecraft.isPaused()) {
            return;
        }
        ticks++;
        flush(minecraft);
    }

    private static void flush(Minecraft minecraft) {
        if (PENDING.isEmpty() || minecraft.level == null) {
            return;
        }
        // Removing only the entries that played keeps later layers queued in their original order.
        PENDING.removeIf(pending -> {
            if (pending.playAt() > ticks) {
                return false;
            }
            if (pending.positional()) {
                minecraft.getSoundManager().play(new SimpleSoundInstance(
                        pending.sound(), SoundSource.HOSTILE, pending.volume(),
                        pending.pitch(), minecraft.level.random,
                        pending.at().x, pending.at().y, pending.at().z));
            } else {
                // Distant listeners get a further 15% lower pitch, floored again at MIN_PITCH, and
                // 10% less volume.
                minecraft.getSoundManager().play(SimpleSoundInstance.forUI(
                        pending.sound(), Math.max(MIN_PITCH, pending.pitch() * 0.85F),
                        pending.volume() * 0.90F));
            }
            return true;
        });
    }

    private static Layer[] layers(SiegeBossCryPayload payload) {
        // Out-of-range severities are clamped, so pitch never drops below 0.8 of the base.
        float severity = Mth.clamp(payload.severity(), 0.0F, 1.0F);
        // Death cries ignore severity and spread seven layers over 120 ticks.
        if (payload.death()) {
            return new Layer[] {
                    new Layer(SoundEvents.ENDER_DRAGON_DEATH, 1.0F, 1.0F, 0),
                    new Layer(SoundEvents.WARDEN_DEATH, 1.05F, 0.90F, 0),
                    new Layer(SoundEvents.ENDER_DRAGON_GROWL, 0.95F, 0.85F, 18),
                    new Layer(SoundEvents.RAVAGER_ROAR, 0.85F, 0.80F, 40),
                    new Layer(SoundEvents.WARDEN_DEATH, 0.80F, 0.75F, 64),
                    new Layer(SoundEvents.ENDER_DRAGON_GROWL, 0.72F, 0.60F, 90),
                    new Layer(SoundEvents.ENDER_DRAGON_DEATH, 0.70F, 0.50F, 120)};
        }

        // Higher severity lowers the pitch of every layer.
        float pitch = 1.0F - severity * 0.20F;
        // Severity 0 gives pitch 1.0; severity 1 gives 0.8, so the first roar plays at 0.64.
        return new Layer[] {
                new Layer(SoundEvents.ENDER_DRAGON_HURT, 1.0F - severity * 0.20F, 1.0F, 0),
                new Layer(SoundEvents.RAVAGER_ROAR, pitch * 0.80F, 0.75F, 0),
                new Layer(SoundEvents.ENDER_DRAGON_HURT, pitch * 0.90F, 0.80F, 9),
                new Layer(SoundEvents.RAVAGER_ROAR, pitch * 0.72F, 0.60F, 20),
                new Layer(SoundEvents.ENDER_DRAGON_GROWL, pitch * 0.80F, 0.50F, 32)};
    }
}
