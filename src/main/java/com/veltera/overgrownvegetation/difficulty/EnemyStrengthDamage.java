/*
 * Scales the damage that enemy attacks deal by the server's enemy strength, in the Forge hurt
 * event at high priority. An attack counts as an enemy one when its damage source carries the
 * siege boss attack tag or its causing mob belongs to a mob group.
 */
package com.veltera.overgrownvegetation.difficulty;

import com.veltera.overgrownvegetation.ModTags;
import com.veltera.overgrownvegetation.phase.MobGroup;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Mob;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.event.entity.living.LivingHurtEvent;

@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class EnemyStrengthDamage {
    private EnemyStrengthDamage() {
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onIncomingDamage(LivingHurtEvent event) {
        // Only runs on the server, where the level gives access to the server-wide difficulty
        // data.
        if (!(event.getEntity().level() instanceof ServerLevel level) || !isEnemyAttack(event.getSource())) {
            return;
        }
        // MobStrength already scales its target mobs' attacks by the same MOB_ATTACK; not twice.
        if (event.getSource().getEntity() instanceof Mob mob && MobStrength.isTarget(mob.getType())) {
            return;
        }
        double strength = WorldDifficultyData.enemyStrength(level.getServer());
        // A multiplier of exactly 1.0 leaves the amount untouched.
        if (strength == 1.0) {
            return;
        }
        // For example, 6 damage at strength 1.5 becomes 9.
        event.setAmount((float) (event.getAmount() * strength));
    }

    public static boolean isEnemyAttack(DamageSource source) {
        if (source.is(ModTags.SIEGE_BOSS_ATTACK)) {
            return true;
        }
        // A null group means the mob is not an enemy, and sources with no causing mob never count
        // here.
        return source.getEntity() instanceof Mob mob && MobGroup.of(mob) != null;
    }
}
