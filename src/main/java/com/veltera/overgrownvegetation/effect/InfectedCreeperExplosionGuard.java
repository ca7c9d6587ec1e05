package com.veltera.overgrownvegetation.effect;

import com.veltera.overgrownvegetation.registry.ModMobEffects;

import net.minecraft.world.entity.monster.Creeper;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.event.level.ExplosionEvent;
import com.veltera.overgrownvegetation.port.event.tick.EntityTickEvent;

// Infected creepers never detonate. The tick hook reverses the swell every tick so the fuse
// can't advance; the explosion-start hook cancels any explosion an infected creeper still sources.

@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class InfectedCreeperExplosionGuard {

    @SubscribeEvent
    public static void onCreeperTick(EntityTickEvent.Post event) {
        if (event.getEntity() instanceof Creeper creeper && !creeper.level().isClientSide()) {
            // Only a swelling creeper (direction > 0) is flipped. Setting -1 makes the fuse count
            // back down instead of just stopping.
            if (creeper.hasEffect(ModMobEffects.SPORE_INFECTION) && creeper.getSwellDir() > 0) {
                creeper.setSwellDir(-1);
            }
        }
    }

    @SubscribeEvent
    public static void onExplosionStart(ExplosionEvent.Start event) {
        // Catches explosions an infected creeper still sources despite the tick guard. Explosions
        // from any other source go ahead.
        if (event.getExplosion().getDirectSourceEntity() instanceof Creeper creeper
                && creeper.hasEffect(ModMobEffects.SPORE_INFECTION)) {
            event.setCanceled(true);
        }
    }

    private InfectedCreeperExplosionGuard() {
    }
}
