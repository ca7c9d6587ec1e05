package com.veltera.overgrownvegetation.entity;

import javax.annotation.Nullable;

import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.event.VanillaGameEvent;

/**
 * Hearing for the Voramnes: step and landing vibrations caused by living entities are passed
 * to every registered Voramnes in the same level. Creative and spectator players make no noise,
 * neither does sneaking or a block that dampens vibrations; a ridden mob is heard as its rider.
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class VoramnesSenses {
    private VoramnesSenses() {}

    /** Fall distance at or above which a landing is loud. */
    public static final float LOUD_LANDING = 0.8f;
    /** Range a loud emitter is heard at. */
    public static final double LOUD_RANGE = 24.0;
    /** Range a quiet but still detectable emitter is heard at. */
    public static final double QUIET_RANGE = 6.0;

    /** The Voramnes currently listening; weakly held. */
    private static final java.util.Set<VoramnesEntity> LISTENERS =
            java.util.Collections.newSetFromMap(new java.util.WeakHashMap<>());

    static void register(VoramnesEntity v) { LISTENERS.add(v); }

    static void unregister(VoramnesEntity v) { LISTENERS.remove(v); }
    /** Maximum vertical offset for a vibration. */
    public static final double MAX_DY = 12.0;

    /**
     * Noise radius of a movement vibration: landings are loud after a long enough fall,
     * steps are loud while sprinting, sneaking is silent.
     */
    public static double noiseRange(Entity entity, boolean landing, @Nullable BlockState state) {
        // Checked first, so a dampening block silences even a ridden mount.
        if (state != null && state.is(BlockTags.DAMPENS_VIBRATIONS)) return 0.0;

        // A ridden mob carries its player rider: judge the rider, not the mount's legs.
        if (!(entity instanceof Player) && entity instanceof LivingEntity mount
                && mount.getControllingPassenger() instanceof Player rider)
            return silentPlayer(rider) ? 0.0 : LOUD_RANGE;

        // Players and unridden mobs get here. A ridden mob has already returned 24, whatever its
        // rider's sneaking or fall distance.
        if (entity instanceof LivingEntity living) {
            if (living instanceof Player player && silentPlayer(player)) return 0.0; // creatives/spectators don't trip it
            // Either shift or crouching counts as sneaking.
            if (!living.isShiftKeyDown() && !living.isCrouching()) {
                if (landing) {
                    // Example: a fall of 0.8 or more is heard at 24 blocks, a shorter drop at 6.
                    return living.f_19789_ >= LOUD_LANDING ? LOUD_RANGE : QUIET_RANGE;
                }
                return living.isSprinting() ? LOUD_RANGE : QUIET_RANGE;
            }
            return 0.0; // sneaking is silent
        }
        return 0.0;
    }

    /**
     * The entity a vibration is attributed to: the player riding a mob, otherwise the living
     * entity itself; null for anything not living.
     */
    @Nullable
    public static LivingEntity noiseMaker(Entity entity) {
        // Uses the same rider rule as noiseRange, so the range and the entity it is charged to
        // agree.
        if (!(entity instanceof Player) && entity instanceof LivingEntity mount
                && mount.getControllingPassenger() instanceof Player rider) {
            return rider;
        }
        return entity instanceof LivingEntity living ? living : null;
    }

    /** Creative and spectator players make no noise. */
    private static boolean silentPlayer(Player p) {
        return p.isCreative() || p.isSpectator();
    }

    /**
     * GameEvent vibration bridge: a step or ground hit by a living entity (other than a
     * Voramnes) is passed to every listener in the same level.
     */
    @SubscribeEvent
    public static void onVanillaGameEvent(VanillaGameEvent event) {
        // A cheap early out while no Voramnes listens; client levels are ignored.
        if (LISTENERS.isEmpty() || !(event.getLevel() instanceof ServerLevel level)) return;
        GameEvent gameEvent = event.getVanillaEvent();
        boolean landing = gameEvent == GameEvent.HIT_GROUND;
        if (!landing && gameEvent != GameEvent.STEP) return;
        Entity cause = event.getCause();
        // The cause is passed on unresolved. noiseMaker maps a ridden mount to its rider. A
        // Voramnes never hears its own kind.
        if (!(cause instanceof LivingEntity) || cause instanceof VoramnesEntity) return;
        Vec3 pos = event.getEventPosition();
        BlockState state = event.getContext().affectedState();
        for (VoramnesEntity listener : LISTENERS) {
            // Listeners in other dimensions or already removed are skipped.
            if (listener.level() == level && !listener.isRemoved()) {
                listener.onVibration(pos, cause, landing, state);
            }
        }
    }
}
