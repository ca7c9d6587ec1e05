/*
 * Keeps a per-dimension map from vent position to bonus percent, filled by register and emptied by
 * unregister or clearAll, and turns it into in-range effects. bonusPercentAt sums the percents of
 * vents within the configured vent radius, and isInside and spawnMultiplierAt are both built on
 * that sum. On the server, a level-tick handler gives mining fatigue every 40 game ticks to
 * survival players near a vent with a positive percent. A heal handler cuts a player's healing to
 * 40% wherever isInside holds.
 */
package com.veltera.overgrownvegetation.nest;

import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.data.NestTable;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.event.entity.living.LivingHealEvent;
import com.veltera.overgrownvegetation.port.event.tick.LevelTickEvent;

/**
 * Per-dimension registry of nest air vents and what they do: players in range get mining fatigue and
 * heal less, and each vent adds its bonus percent to spawns around it.
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class NestVents {

    /** Fraction of healing a player keeps inside a vent's range. */
    private static final double HEAL_SCALE = 0.4;

    /**
     * Game ticks between fatigue refreshes; the 100-tick effect outlasts this, so it never lapses
     * while a player stays in range and lingers up to 100 ticks after leaving.
     */
    private static final int APPLY_INTERVAL = 40;
    private static final int EFFECT_DURATION = 100;

    /** Dimension to vent position to its bonus percent. */
    private static final Map<ResourceKey<Level>, Map<BlockPos, Integer>> VENTS = new ConcurrentHashMap<>();

    public static void register(Level level, BlockPos pos, int percent) {
        // The position is stored immutable so a mutable cursor passed in cannot shift the key
        // later; registering the same position again replaces its percent.
        VENTS.computeIfAbsent(level.dimension(), k -> new ConcurrentHashMap<>()).put(pos.immutable(), percent);
    }

    public static void unregister(Level level, BlockPos pos) {
        Map<BlockPos, Integer> map = VENTS.get(level.dimension());
        if (map != null) map.remove(pos);
    }

    public static Map<BlockPos, Integer> vents(Level level) {
        Map<BlockPos, Integer> map = VENTS.get(level.dimension());
        return map != null ? Collections.unmodifiableMap(map) : Map.of();
    }

    public static void clearAll() {
        VENTS.clear();
    }

    /** The summed bonus percent of every vent reaching {@code pos} in {@code level}, or zero if none. */
    public static double bonusPercentAt(Level level, BlockPos pos) {
        Map<BlockPos, Integer> map = VENTS.get(level.dimension());
        if (map == null || map.isEmpty()) return 0.0;
        // Range is a sphere tested with block-position distSqr. With vents of 25 and 10 both in
        // range, the sum is 35.0 and spawnMultiplierAt gives 1.35.
        double radius = DesignData.nest().ventRadius();
        double radiusSq = radius * radius;
        double sum = 0.0;
        for (Map.Entry<BlockPos, Integer> entry : map.entrySet()) {
            if (entry.getKey().distSqr(pos) <= radiusSq) sum += entry.getValue();
        }
        return sum;
    }

    public static boolean isInside(Level level, BlockPos pos) {
        // True only when the summed percent is positive, so a vent registered at zero does not
        // count.
        return bonusPercentAt(level, pos) > 0.0;
    }

    /** Spawn multiplier from the summed vent bonus: a 25% bonus gives 1.25. An uncovered spot gives 1.0. */
    public static double spawnMultiplierAt(Level level, BlockPos pos) {
        return 1.0 + bonusPercentAt(level, pos) / 100.0;
    }

    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        Map<BlockPos, Integer> map = VENTS.get(level.dimension());
        if (map == null || map.isEmpty()) return;
        // Map checks come first so dimensions without vents skip the modulo test.
        if (level.getGameTime() % APPLY_INTERVAL != 0L) return;
        NestTable t = DesignData.nest();
        // The cast makes the radius square a double product.
        double radiusSq = (double) t.ventRadius() * t.ventRadius();
        for (ServerPlayer player : level.players()) {
            if (player.isSpectator() || player.isCreative()) continue;
            BlockPos at = player.blockPosition();
            boolean inside = false;
            for (Map.Entry<BlockPos, Integer> entry : map.entrySet()) {
                // Here any one positive vent in range is enough, whatever the other vents'
                // percents add up to.
                if (entry.getValue() > 0 && entry.getKey().distSqr(at) <= radiusSq) {
                    inside = true;
                    break;
                }
            }
            if (inside) {
                // Amplifier 0 is the first level; the two true flags make it ambient and show its
                // particles.
                player.addEffect(new MobEffectInstance(MobEffects.DIG_SLOWDOWN, EFFECT_DURATION, 0, true, true));
            }
        }
    }

    @SubscribeEvent
    public static void onHeal(LivingHealEvent event) {
        LivingEntity entity = event.getEntity();
        if (!(entity instanceof Player)) return;
        // Only the server side adjusts healing, so the scale is applied once.
        if (entity.level().isClientSide) return;
        if (!isInside(entity.level(), entity.blockPosition())) return;
        // A heal of 5.0 becomes 2.0.
        event.setAmount((float) (event.getAmount() * HEAL_SCALE));
    }

    private NestVents() {}
}
