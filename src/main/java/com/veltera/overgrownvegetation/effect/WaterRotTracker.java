package com.veltera.overgrownvegetation.effect;

import com.veltera.overgrownvegetation.port.attachment.OvAttach;
import com.veltera.overgrownvegetation.ModTags;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.data.EffectTable;
import com.veltera.overgrownvegetation.entity.AquaticOvergrownMob;
import com.veltera.overgrownvegetation.phase.MobGroup;
import com.veltera.overgrownvegetation.registry.ModAttachments;
import com.veltera.overgrownvegetation.registry.ModMobEffects;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import com.veltera.overgrownvegetation.port.event.tick.EntityTickEvent;

/**
 * Tracks time spent in water for grouped, non-immune mobs and applies water rot once the soak
 * time is reached.
 *
 * <p>Accumulation is cadence-corrected: each check adds the check interval to the soak counter,
 * so {@code soakTicks} is honoured to within one check interval regardless of
 * {@code checkIntervalTicks}. Leaving the water resets the counter; a mob already rotting in
 * water has its effect refreshed.</p>
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class WaterRotTracker {

    /**
     * Runs on both sides after each entity tick; only living, non-player entities on the server
     * continue.
     */
    @SubscribeEvent
    public static void onEntityTick(EntityTickEvent.Post event) {
        if (!(event.getEntity() instanceof LivingEntity living)) {
            return;
        }
        if (living instanceof Player) {
            // Players never take water rot.
            return;
        }
        if (!(living.level() instanceof ServerLevel)) {
            return;
        }
        if (!living.isAlive()) {
            return;
        }

        EffectTable.WaterRotSpec spec = DesignData.effects().waterRot();
        int interval = Math.max(1, spec.checkIntervalTicks());
        if (interval > 1 && Math.floorMod(living.f_19797_ + living.getId(), interval) != 0) {
            return;
        }

        boolean submerged = living.isInWater();
        boolean alreadyRotting = living.hasEffect(ModMobEffects.WATER_ROT);

        // Only grouped, non-immune mobs soak, and only while enabled.
        if (!spec.enabled()
                || !submerged && !alreadyRotting
                || isWaterRotImmune(living)
                || MobGroup.of(living) == null) {
            resetSoak(living);
            return;
        }

        // Out of water: the soak clock restarts.
        if (!submerged) {
            resetSoak(living);
            return;
        }
        // Still in water while rotting: refresh the effect.
        if (alreadyRotting) {
            apply(living, spec);
            resetSoak(living);
            return;
        }

        // In water: accumulate.
        int soaked = soak(living) + interval;
        if (soaked >= spec.soakTicks()) {
            setSoak(living, 0);
            apply(living, spec);
        } else {
            setSoak(living, soaked);
        }
    }

    private static void apply(LivingEntity living, EffectTable.WaterRotSpec spec) {
        // Amplifier 0, not ambient, particles and icon shown; a linger of 0 or less still gives 1
        // tick.
        living.addEffect(new MobEffectInstance(ModMobEffects.WATER_ROT,
                Math.max(1, spec.lingerTicks()), 0, false, true, true));
    }

    /**
     * Whether this mob never takes water rot: aquatic overgrown mobs and entity types in the
     * water rot immune tag.
     */
    public static boolean isWaterRotImmune(LivingEntity living) {
        return living instanceof AquaticOvergrownMob || living.getType().is(ModTags.WATER_ROT_IMMUNE);
    }

    private static int soak(LivingEntity living) {
        return OvAttach.getData(living, ModAttachments.WATER_SOAK);
    }

    private static void setSoak(LivingEntity living, int value) {
        OvAttach.setData(living, ModAttachments.WATER_SOAK, value);
    }

    /**
     * The guards avoid creating an attachment, and avoid writing one that is already 0.
     */
    private static void resetSoak(LivingEntity living) {
        if (OvAttach.hasData(living, ModAttachments.WATER_SOAK)
                && OvAttach.getData(living, ModAttachments.WATER_SOAK) != 0) {
            OvAttach.setData(living, ModAttachments.WATER_SOAK, 0);
        }
    }

    private WaterRotTracker() {
    }
}
