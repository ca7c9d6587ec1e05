package com.veltera.overgrownvegetation.client;

import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.difficulty.Peaceful;
import com.veltera.overgrownvegetation.item.ArmorAccessory;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;

/** Client-side readers for the armor accessories. */
public final class ArmorAccessoryClient {

    private ArmorAccessoryClient() {}

    /**
     * Night-vision strength for {@code entity} from a worn night-vision accessory; 0 when none is worn.
     */
    public static float nightVisionScale(LivingEntity entity) {
        int worn = 0;
        if (ArmorAccessory.NIGHT_VISION.wornBy(entity)) worn++;
        // The result is the configured strength, not scaled by how many pieces are worn.
        if (worn == 0) return 0f;
        return (float) DesignData.gear().accessories().nightVision();
    }

    /**
     * Whether {@code entity} should read as a sensed enemy by the local player wearing an
     * enemy-sense accessory (within the tuned range).
     */
    public static boolean sensesEnemy(Entity entity) {
        LocalPlayer player = Minecraft.getInstance().player;
        // There is no player while no world is loaded. Self, non-living and dead entities never
        // count.
        if (player == null || entity == player || !(entity instanceof LivingEntity living)
                || !living.isAlive()) return false;
        if (!ArmorAccessory.ENEMY_SENSE.wornBy(player)) return false;
        double range = DesignData.gear().accessories().enemySenseRadius();
        // Squared distances avoid a square root. For example, range 16 compares against 256.
        if (entity.distanceToSqr(player) > range * range) return false;
        // Either the Enemy interface or the Peaceful type list qualifies.
        return entity instanceof Enemy || Peaceful.isEnemy(entity.getType());
    }
}
