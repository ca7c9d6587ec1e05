package com.veltera.overgrownvegetation.client;

import com.veltera.overgrownvegetation.config.OvergrownVegetationConfig;
import com.veltera.overgrownvegetation.network.ShellFiredPayload;
import com.veltera.overgrownvegetation.network.ShellImpactPayload;
import com.veltera.overgrownvegetation.siege.CannonBallistics;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import com.veltera.overgrownvegetation.port.event.tick.ClientTickEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Client-side store of in-flight cannon shells (their trajectories, for per-frame positions) and
 * of impact flashes; impacts far from the local player also get a quiet one-shot sound.
 *
 * @see ClientSiegeBarrage
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class ClientShells {
    /** How long an impact flash lasts, in game ticks. */
    public static final int FLASH_TICKS = 18;
    /** Impacts farther than this from the player also play a quiet one-shot sound. */
    private static final double FAR_SOUND_DISTANCE = 48.0;

    /** One spawned shell's flight; kind/velocity are fixed at spawn, so rendering just evaluates the arc. */
    public record Shell(int id, int kind, Vec3 origin, Vec3 velocity, double gravity, long startGameTime) {
        public Vec3 positionAt(final double elapsedTicks) {
            return CannonBallistics.positionAt(this.origin, this.velocity, this.gravity, elapsedTicks);
        }

        public Vec3 velocityAt(final double elapsedTicks) {
            return CannonBallistics.velocityAt(this.velocity, this.gravity, elapsedTicks);
        }
    }

    /** One impact flash; {@code shellKind} is the kind of the shell that caused it, or 0 if unknown. */
    public record Flash(Vec3 pos, long startGameTime, int kind, int part, int shellKind) {}

    /**
     * Keyed by shell id; a fired payload reusing an id replaces the earlier shell.
     */
    private static final Map<Integer, Shell> SHELLS = new LinkedHashMap<>();
    private static final List<Flash> FLASHES = new ArrayList<>();

    /** Interpolated flight position for {@code id} at a (possibly fractional) game time, or null if unknown. */
    public static @Nullable Vec3 position(
        final int id,
        final long gameTime,
        final float partialTick
    ) {
        final Shell shell = SHELLS.get(id);
        if (shell == null) return null;
        // Before its start time, a shell is shown at its origin.
        final double elapsed = gameTime - shell.startGameTime + partialTick;
        return elapsed < 0 ? shell.origin : shell.positionAt(elapsed);
    }

    public static void onFired(final ShellFiredPayload payload) {
        SHELLS.put(payload.id(), new Shell(payload.id(), payload.kind(), payload.origin(),
                payload.velocity(), payload.gravity(), payload.startGameTime()));
    }

    public static void onImpact(final ShellImpactPayload payload) {
        // The shell is removed before any early return, so it stops being tracked even when no
        // flash follows.
        final Shell shell = SHELLS.remove(payload.id()); // null if the shell was never tracked
        final int shellKind = shell == null ? 0 : shell.kind;
        // An impact of kind 0 only ends tracking; no flash or sound is added.
        if (payload.kind() == 0) return; // shell already removed, nothing further to show
        final Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;

        FLASHES.add(new Flash(payload.pos(), mc.level.getGameTime(), payload.kind(), payload.part(), shellKind));
        // forUI sounds are not positional, so kind 3 booms at the same loudness wherever the
        // player is.
        if (payload.kind() == 3) {
            // Kind 3: always a muffled boom, regardless of distance.
            mc.getSoundManager().play(SimpleSoundInstance.forUI(
                    SoundEvents.GENERIC_EXPLODE.value(), 0.45F, 0.9F));
        } else if (mc.player != null && mc.player.position().distanceTo(payload.pos()) > FAR_SOUND_DISTANCE) {
            // Far-off impacts get a quiet, low-pitched one-shot.
            mc.getSoundManager().play(SimpleSoundInstance.forUI(
                    SoundEvents.GENERIC_EXPLODE.value(), 0.6F, 0.35F));
        }
    }

    /** Expire shells past their lifetime, and finished flashes. */
    @SubscribeEvent
    public static void onClientTick(final ClientTickEvent.Post event) {
        final Minecraft mc = Minecraft.getInstance();
        // With no level loaded, every shell and flash is dropped.
        if (mc.level == null) {
            clear();
            return;
        }
        if (SHELLS.isEmpty() && FLASHES.isEmpty()) return;
        final long gameTime = mc.level.getGameTime();
        // Grace period past the configured lifetime before a stranded shell is dropped.
        final int maxAge = OvergrownVegetationConfig.COMMON.cannonShellLifetimeTicks.get() + 60;
        final Iterator<Shell> shells = SHELLS.values().iterator();
        while (shells.hasNext()) {
            if (gameTime - shells.next().startGameTime > maxAge) {
                shells.remove();
            }
        }
        final Iterator<Flash> flashes = FLASHES.iterator();
        while (flashes.hasNext()) {
            // A flash stays for ages 0 to 18 and is removed on the first tick past FLASH_TICKS.
            if (gameTime - flashes.next().startGameTime > FLASH_TICKS) {
                flashes.remove();
            }
        }
    }

    @SubscribeEvent
    public static void onLoggingOut(final ClientPlayerNetworkEvent.LoggingOut event) {
        clear();
    }

    public static void clear() {
        SHELLS.clear();
        FLASHES.clear();
    }

    public static Collection<Shell> shells() {
        // This is the live map view, so a caller sees later additions and removals.
        return SHELLS.values();
    }

    public static List<Flash> flashes() {
        // The live list, which this class changes on every tick and impact.
        return FLASHES;
    }

    private ClientShells() {}
}
