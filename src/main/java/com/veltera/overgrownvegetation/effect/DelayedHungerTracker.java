/*
 * Keeps a per-player tick countdown in the DELAYED_HUNGER attachment and applies Hunger when it
 * runs out. schedule writes the counter, and the server-side entity tick decrements it once per
 * tick. A new schedule call while a countdown is running overwrites it, restarting the wait rather
 * than adding to it. Hunger's duration and amplifier are read from DesignData when it fires, not
 * when it is scheduled.
 */
package com.veltera.overgrownvegetation.effect;

import com.veltera.overgrownvegetation.port.attachment.OvAttach;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.registry.ModAttachments;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import com.veltera.overgrownvegetation.port.event.tick.EntityTickEvent;

// ---------------------------------------------------------------------------
// DelayedHungerTracker — arms the large fruit's delayed Hunger.
// ---------------------------------------------------------------------------

/** Per-player countdown for the large fruit's deferred Hunger effect. */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class DelayedHungerTracker {

    /** Schedule Hunger to land after the given number of ticks. */
    public static void schedule(Player player, int ticks) {
        // A zero or negative delay leaves any running countdown untouched.
        if (ticks <= 0) {
            return;
        }
        OvAttach.setData(player, ModAttachments.DELAYED_HUNGER, ticks);
    }

    /** Count down and, when it reaches zero, apply the Hunger. */
    @SubscribeEvent
    public static void onEntityTick(EntityTickEvent.Post event) {
        if (!(event.getEntity() instanceof Player player) || player.level().isClientSide()) {
            return;
        }
        int remaining = OvAttach.getData(player, ModAttachments.DELAYED_HUNGER);
        if (remaining <= 0) {
            return;
        }
        // Example: schedule(player, 3) counts 3→2 and 2→1 on two ticks, then reaches 0 and applies
        // Hunger on the third.
        remaining--;
        if (remaining > 0) {
            OvAttach.setData(player, ModAttachments.DELAYED_HUNGER, remaining);
            return;
        }
        // Storing 0 makes later ticks return early at the remaining <= 0 check.
        OvAttach.setData(player, ModAttachments.DELAYED_HUNGER, 0);

        int duration = DesignData.effects().largeFruitHungerTicks();
        // A zero duration still uses up the countdown but adds no effect.
        if (duration > 0) {
            player.addEffect(new MobEffectInstance(MobEffects.HUNGER, duration,
                    DesignData.effects().largeFruitHungerAmplifier(), false, true, true));
        }
    }

    private DelayedHungerTracker() {
    }
}
