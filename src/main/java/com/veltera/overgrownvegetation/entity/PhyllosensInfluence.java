/*
 * Applies the Phyllosens aura from a source entity. markPlayers gives eligible players in range
 * the watch effect, and guideAllies gives eligible grouped mobs in range the guidance effect.
 * nearestWatchedPlayer then picks the closest eligible player still carrying the watch effect.
 * Eligibility lives in isWatchable and canBeGuided, which the loops reuse. A zero or negative
 * configured duration or range makes either broadcast return 0 without touching anyone.
 */
package com.veltera.overgrownvegetation.entity;

import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.item.PlantArmor;
import com.veltera.overgrownvegetation.phase.MobGroup;
import com.veltera.overgrownvegetation.registry.ModMobEffects;
import com.veltera.overgrownvegetation.registry.ModPhyllosens;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;

/**
 * 大蕨眼的气场：给范围内玩家打注视标记，给同阵营生物加引导效果。
 */
public final class PhyllosensInfluence {

    /** 给范围内可注视的玩家加注视效果（快到期时才续），返回命中的玩家数。 */
    public static int markPlayers(ServerLevel level, LivingEntity self, double range) {
        int ticks = DesignData.effects().phyllosensWatchTicks();
        if (ticks <= 0 || range <= 0.0) return 0;

        // The squared range is compared with distanceToSqr so no square root is taken per player;
        // level.players() already holds only this level's players, so no area query is needed.
        double rangeSq = range * range;
        int marked = 0;
        for (ServerPlayer player : level.players()) {
            if (!isWatchable(player)) continue;
            if (self.distanceToSqr(player) > rangeSq) continue;
            // 只在没有或剩余不够长时续挂
            MobEffectInstance existing = player.getEffect(ModPhyllosens.PHYLLOSENS_WATCH);
            // Refresh happens only when the remaining time is below the full duration minus 20
            // ticks. With ticks = 200, an instance at 185 is kept, while one at 179 is replaced by
            // a fresh 200.
            if (existing == null || existing.getDuration() < ticks - 20) {
                // Amplifier 0, ambient, particles hidden, icon shown.
                player.addEffect(new MobEffectInstance(ModPhyllosens.PHYLLOSENS_WATCH,
                    ticks, 0, true, false, true));
            }
            // This counts even when the existing effect was left alone, so the return value is
            // players in range, not players newly marked.
            marked++;
        }
        return marked;
    }

    /** 给范围内可引导的生物加引导效果，返回命中的数量。 */
    public static int guideAllies(ServerLevel level, LivingEntity self, double range) {
        int ticks = DesignData.effects().phyllosensGuidanceTicks();
        if (ticks <= 0 || range <= 0.0) return 0;

        double rangeSq = range * range;
        // The inflated box only prefilters candidates; the distanceToSqr check below trims its
        // corners to a sphere measured between entity positions.
        AABB area = self.getBoundingBox().inflate(range);
        int guided = 0;
        for (LivingEntity living : level.getEntitiesOfClass(LivingEntity.class, area)) {
            if (self.distanceToSqr(living) > rangeSq) continue;
            if (!canBeGuided(living)) continue;
            // Unlike markPlayers, the effect is reapplied on every call, whatever duration
            // remains.
            living.addEffect(new MobEffectInstance(ModMobEffects.PHYLLOSENS_GUIDANCE,
                ticks, 0, true, false, true));
            guided++;
        }
        return guided;
    }

    /** 活着、非创造/旁观、非宿主的玩家。 */
    public static boolean isWatchable(Player player) {
        return player.isAlive() && !player.isCreative() && !player.isSpectator()
            && !PlantArmor.isHost(player);
    }

    /** 可寻路、非大蕨眼、存活、属于某个 MobGroup 且能移动的生物。 */
    public static boolean canBeGuided(LivingEntity living) {
        // Any PhyllosensEntity is rejected, which also stops a Phyllosens caller from guiding
        // itself.
        if (!(living instanceof PathfinderMob) || living instanceof PhyllosensEntity) return false;
        if (!living.isAlive()) return false;
        if (MobGroup.of(living) == null) return false;
        // A mob whose movement speed attribute is 0 or less is skipped.
        return living.getAttributeValue(Attributes.MOVEMENT_SPEED) > 0.0;
    }

    public static boolean isGuided(LivingEntity living) {
        return living.hasEffect(ModMobEffects.PHYLLOSENS_GUIDANCE);
    }

    public static boolean isWatched(Player player) {
        return player.hasEffect(ModPhyllosens.PHYLLOSENS_WATCH);
    }

    /** 最近的已被注视标记的玩家；没有则为 null。 */
    @Nullable
    public static Player nearestWatchedPlayer(ServerLevel level, LivingEntity self) {
        Player best = null;
        double bestDist = Double.MAX_VALUE;
        for (ServerPlayer player : level.players()) {
            if (!isWatchable(player) || !isWatched(player)) continue;
            double dist = self.distanceToSqr(player);
            // The strict comparison keeps the earliest player in level.players() order on a tie.
            // With no eligible watched player, best stays null.
            if (dist < bestDist) {
                bestDist = dist;
                best = player;
            }
        }
        return best;
    }

    private PhyllosensInfluence() {}
}
