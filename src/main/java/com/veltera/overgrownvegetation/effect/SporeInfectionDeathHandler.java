/*
 * Decides what an infected non-player mob leaves behind when it dies on the server. Each guard
 * returns before any world change, and the outcomes are tried in order: Nether reanimation first,
 * then a species corpse block, then a blight fern. A corpse block is placed directly only when
 * CorpseCollapse.begin returns false.
 */
package com.veltera.overgrownvegetation.effect;

import com.veltera.overgrownvegetation.corpse.CorpseCollapse;
import com.veltera.overgrownvegetation.corpse.NetherReanimation;
import com.veltera.overgrownvegetation.entity.BlightFernPlacement;
import com.veltera.overgrownvegetation.registry.ModMobEffects;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.event.entity.living.LivingDeathEvent;

/** What an infected mob becomes when it dies, in priority order. */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class SporeInfectionDeathHandler {

    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        // If an earlier handler cancelled the death, the mob stays alive, so no remains are made.
        if (event.isCanceled()) {
            return;
        }
        LivingEntity entity = event.getEntity();
        if (entity instanceof Player) {
            return; // players never leave a corpse here
        }
        // The infection is checked at the moment of death, so a mob whose effect already ended
        // leaves nothing here.
        if (!entity.hasEffect(ModMobEffects.SPORE_INFECTION.get())) {
            return;
        }
        // On the client side the level is not a ServerLevel, so nothing is placed there.
        if (!(entity.level() instanceof ServerLevel level)) {
            return;
        }
        BlockPos pos = entity.blockPosition();
        if (!level.isLoaded(pos)) {
            return; // never force-load a chunk
        }
        // A true result ends handling, so a reanimated body gets neither a corpse nor a fern.
        if (NetherReanimation.begin(entity)) {
            return; // reanimation takes over this body
        }
        // Null means a baby of any species except zombie, or an unmapped type; those fall through
        // to the fern.
        BlockState corpse = SpeciesCorpses.corpseStateFor(entity);
        if (corpse != null) {
            if (!CorpseCollapse.begin(entity, corpse)) {
                // This replaces the block at the death position, sends the change to clients and
                // notifies neighbouring blocks.
                level.setBlock(pos, corpse, Block.UPDATE_CLIENTS | Block.UPDATE_NEIGHBORS);
            }
        } else {
            spawnBlightFern(level, pos);
        }
    }

    private static void spawnBlightFern(ServerLevel level, BlockPos pos) {
        BlightFernPlacement.spawnFromDeath(level, pos);
    }

    private SporeInfectionDeathHandler() {}
}
