/*
 * Keeps corrupting-faction mobs out of peaceful difficulty. Spawn code can ask blocksSpawn whether
 * to refuse a spawn, and the despawn handler forces existing enemies out after they drop their
 * preserved equipment.
 */
package com.veltera.overgrownvegetation.difficulty;

import com.veltera.overgrownvegetation.ModTags;
import com.veltera.overgrownvegetation.phase.MobGroup;

import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.LevelAccessor;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.event.entity.living.MobSpawnEvent;

@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class Peaceful {
    private Peaceful() {
    }

    /**
     * Difficulty is read on each call, so a change of difficulty takes effect at once.
     */
    public static boolean is(LevelAccessor level) {
        return level.getDifficulty() == Difficulty.PEACEFUL;
    }

    /** A mob of the corrupting factions, unless tagged as allowed in peaceful. */
    public static boolean isEnemy(EntityType<?> type) {
        return MobGroup.of(type) != null && !type.is(ModTags.PEACEFUL_ALLOWED);
    }

    public static boolean blocksSpawn(LevelAccessor level, EntityType<?> type) {
        // Outside peaceful this never blocks, whatever the type.
        return is(level) && isEnemy(type);
    }

    /** In peaceful, enemies despawn after dropping their preserved equipment. */
    @SubscribeEvent
    public static void onMobDespawn(MobSpawnEvent.AllowDespawn event) {
        Mob mob = event.getEntity();
        if (is(mob.level()) && isEnemy(mob.getType())) {
            // Dropping comes before allowing the despawn, so the equipment stays in the world.
            mob.dropPreservedEquipment();
            // Other mobs keep the event's default result.
            event.setResult(MobSpawnEvent.AllowDespawn.Result.ALLOW);
        }
    }
}
