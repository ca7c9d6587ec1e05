/*
 * Lets a scout hand prey to idle predator packmates. report gathers packmates within the recruit
 * range that are PredatorMob and have no live target. It then collects prey around the scout that
 * Predation accepts and gives each hunter the nearest candidate it can attack on land, measured
 * from the hunter itself. A candidate is assigned only if it lies within the hunter's chase depth.
 * The count it returns is the number of hunters whose target was set. searchRange and interval
 * only read config.
 */
package com.veltera.overgrownvegetation.entity;

import com.veltera.overgrownvegetation.config.OvergrownVegetationConfig;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

import org.jetbrains.annotations.Nullable;

/**
 * 虫群的猎物情报：侦察虫把范围内的猎物报给身边空闲的猎食同伴，
 * 每只猎食者被领向离自己最近的可达猎物。
 */
public final class InvaderPreyIntel {

    /**
     * 向侦察虫身边的猎群广播猎物情报。
     *
     * @return 被领向猎物的猎食者数
     */
    public static int report(ServerLevel level, Mob scout, double searchRange) {
        // The checks run cheapest first, so the entity search runs only when there are hunters to
        // tell.
        if (searchRange <= 0) {
            return 0;
        }
        List<Mob> hunters = hunters(scout);
        if (hunters.isEmpty()) {
            return 0;
        }
        // The prey box is centred on the scout, but nearestPrey measures from each hunter, so a
        // hunter far from the scout may get nothing.
        List<LivingEntity> prey = level.getEntitiesOfClass(LivingEntity.class,
                scout.getBoundingBox().inflate(searchRange),
                candidate -> Predation.isInvaderPrey(scout, candidate));
        if (prey.isEmpty()) {
            return 0;
        }
        int told = 0;
        for (Mob hunter : hunters) {
            // Hunters are handled independently, so several can be sent at the same prey.
            LivingEntity quarry = nearestPrey(hunter, prey, searchRange);
            if (quarry != null && Predation.isWithinChaseDepth(hunter, quarry)) {
                hunter.setTarget(quarry);
                told++;
            }
        }
        return told;
    }

    /** 侦察虫身边的猎食同伴中当前没有存活目标的那些 */
    private static List<Mob> hunters(Mob scout) {
        return InvaderPack.packMatesNear(scout, InvaderPack.recruitRange()).stream()
                .filter(mob -> mob instanceof PredatorMob)
                .filter(mob -> {
                    LivingEntity held = mob.getTarget();
                    return held == null || !held.isAlive();
                })
                .toList();
    }

    @Nullable
    private static LivingEntity nearestPrey(Mob hunter, List<LivingEntity> prey, double range) {
        LivingEntity best = null;
        // Starting at range squared drops prey beyond searchRange of the hunter. Because the test
        // is <=, prey exactly at the range still counts, and on equal distance a later list entry
        // replaces an earlier one.
        double bestSq = range * range;
        for (LivingEntity candidate : prey) {
            if (!candidate.isAlive() || !hunter.canAttack(candidate)
                    || !Predation.isLandTarget(hunter, candidate)) {
                continue;
            }
            double sq = hunter.distanceToSqr(candidate);
            if (sq <= bestSq) {
                bestSq = sq;
                best = candidate;
            }
        }
        return best;
    }

    public static double searchRange() {
        return OvergrownVegetationConfig.COMMON.invaderPreyIntelRange.get();
    }

    public static int interval() {
        return OvergrownVegetationConfig.COMMON.invaderPreyIntelIntervalTicks.get();
    }

    private InvaderPreyIntel() {
    }
}
