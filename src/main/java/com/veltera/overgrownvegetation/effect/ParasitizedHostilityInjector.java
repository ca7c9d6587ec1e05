/*
 * Gives every non-parasitized hostile mob that joins a server level an extra target goal, at
 * priority 2, that hunts only ParasitizedMob entities. The goal swaps the usual class-based search
 * for an EntityTypeTest that keeps only living parasitized entities. It then sorts those
 * candidates by squared distance and takes the first one that passes the goal's own targeting
 * conditions.
 */
package com.veltera.overgrownvegetation.effect;

import com.veltera.overgrownvegetation.phase.ParasitizedMob;

import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;

@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ParasitizedHostilityInjector {

    @SubscribeEvent
    public static void onEntityJoinLevel(EntityJoinLevelEvent event) {
        // Goals are only added on the server side.
        if (event.getLevel().isClientSide()) {
            return;
        }
        if (!(event.getEntity() instanceof Mob mob)) {
            return;
        }
        // Non-Enemy mobs and parasitized mobs get no goal, so parasitized mobs are never given
        // this hunter goal.
        if (!(mob instanceof Enemy) || mob instanceof ParasitizedMob) {
            return;
        }
        // Non-parasitized hostile mobs also target parasitized mobs.
        mob.targetSelector.addGoal(2, new ParasitizedOnlyTargetGoal(mob));
    }

    /**
     * getEntities keeps only the entities for which tryCast is non-null, and getBaseClass narrows
     * the lookup to living entities.
     */
    private static final EntityTypeTest<Entity, LivingEntity> PARASITIZED_ONLY = new EntityTypeTest<>() {
        @Override
        public @Nullable LivingEntity tryCast(Entity entity) {
            return entity instanceof LivingEntity living && entity instanceof ParasitizedMob ? living : null;
        }

        @Override
        public Class<? extends Entity> getBaseClass() {
            return LivingEntity.class;
        }
    };

    /**
     * A {@link NearestAttackableTargetGoal} that scans only for {@link ParasitizedMob}
     * entities, validating candidates with the goal's own targeting conditions.
     */
    private static final class ParasitizedOnlyTargetGoal extends NearestAttackableTargetGoal<LivingEntity> {

        ParasitizedOnlyTargetGoal(Mob mob) {
            // Arguments: a random interval of 10, mustSee true, mustReach false, and a predicate
            // that feeds the goal's targetConditions selector.
            super(mob, LivingEntity.class, 10, true, false, entity -> entity instanceof ParasitizedMob);
        }

        @Override
        protected void findTarget() {
            // The always-true filter accepts every entity the type test returns; targetConditions
            // are applied later, in nearestPassing.
            target = nearestPassing(mob.level().getEntities(
                    PARASITIZED_ONLY, getTargetSearchArea(getFollowDistance()), only -> true),
                    mob.getX(), mob.getEyeY(), mob.getZ());
        }

        /**
         * Distance-ordered selection that skips candidates failing the target conditions,
         * falling back to the level's nearest-entity lookup for lists of at most one entry
         * or when a distance is NaN (which would corrupt the sort).
         */
        private @Nullable LivingEntity nearestPassing(List<LivingEntity> list, double x, double y, double z) {
            int size = list.size();
            // With zero or one candidate, the level's nearest-entity lookup applies
            // targetConditions itself and returns null on an empty list.
            if (size <= 1) {
                return mob.level().getNearestEntity(list, targetConditions, mob, x, y, z);
            }
            double[] distances = new double[size];
            for (int i = 0; i < size; i++) {
                double distance = list.get(i).distanceToSqr(x, y, z);
                // A single NaN distance sends the whole list to the vanilla lookup, so the
                // comparator never sees NaN.
                if (Double.isNaN(distance)) {
                    return mob.level().getNearestEntity(list, targetConditions, mob, x, y, z);
                }
                distances[i] = distance;
            }
            // Indices are boxed because Arrays.sort with a comparator needs objects, and sorting
            // indices leaves the list intact. Example: distances [9, 1, 4] give the order [1, 2,
            // 0].
            Integer[] order = new Integer[size];
            for (int i = 0; i < size; i++) {
                order[i] = i;
            }
            Arrays.sort(order, (a, b) -> Double.compare(distances[a], distances[b]));
            for (int index : order) {
                LivingEntity candidate = list.get(index);
                // The first candidate that passes in ascending order is the nearest valid target.
                if (targetConditions.test(this.mob, candidate)) {
                    return candidate;
                }
            }
            // When no candidate passes, the goal is left with no target.
            return null;
        }
    }

    private ParasitizedHostilityInjector() {}
}
