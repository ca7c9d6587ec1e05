package com.veltera.overgrownvegetation.entity;

import com.veltera.overgrownvegetation.ModTags;
import com.veltera.overgrownvegetation.ally.AllyEntities;
import com.veltera.overgrownvegetation.config.OvergrownVegetationConfig;
import com.veltera.overgrownvegetation.data.MobStats;
import com.veltera.overgrownvegetation.item.PlantArmor;
import com.veltera.overgrownvegetation.phase.MobGroup;
import com.veltera.overgrownvegetation.phase.ParasitizedMob;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * One place that answers the faction questions for the mob-vs-mob ecosystem.
 * Goals that need to know "do I hunt this?" or "is this thing in my territory?"
 * ask here, so predation, aggro and kill-credit agree.
 *
 * <p>{@link ParasitizedMob}, {@link BlightFernEntity} and
 * {@link OvergrownNexusEntity} are never intruders or invader targets.
 */
public final class Predation {

    /** Whether a {@code preyId} is prey for a {@code predatorId}. */
    public static boolean isPrey(EntityType<?> predatorId, EntityType<?> preyId) {
        return MobStats.preysOn(predatorId, preyId);
    }

    /** Whether {@code prey} is prey for {@code predator} (entity form). */
    public static boolean isPredatorOf(LivingEntity predator, LivingEntity prey) {
        return isPrey(predator.getType(), prey.getType());
    }

    /**
     * Is {@code candidate} a foreign mob that {@code self} may attack?
     *
     * Players are never intruders here. {@link AllyEntities} members always are;
     * otherwise any living {@link Enemy} counts.
     */
    public static boolean isIntruder(LivingEntity self, LivingEntity candidate) {
        // An entity never counts as an intruder to itself, and a dead one never counts.
        if (candidate == self || !candidate.isAlive()) return false;
        // These exclusions run before the ally-tag check, so putting one of these types in the
        // ally tag still never makes it an intruder.
        if (candidate instanceof ParasitizedMob
                || candidate instanceof BlightFernEntity
                || candidate instanceof OvergrownNexusEntity) return false;
        // Players are rejected before the ally tag is read, so the tag cannot make a player an
        // intruder.
        if (candidate instanceof Player) return false;
        if (candidate.getType().is(AllyEntities.ALLIES)) return true;
        return candidate instanceof Enemy;
    }

    /**
     * Is {@code candidate} a target for an invading mob?
     *
     * Players are targets unless they are in creative, spectating or hosts;
     * other mobs are targets only if they belong to no {@link MobGroup}.
     */
    public static boolean isInvaderTarget(LivingEntity self, LivingEntity candidate) {
        if (candidate == self || !candidate.isAlive()) return false;
        // Players are decided here on game mode and host status alone, before any group or
        // plant-mob rule applies.
        if (candidate instanceof Player player) {
            return !player.isCreative() && !player.isSpectator() && !PlantArmor.isHost(player);
        }
        if (candidate instanceof ParasitizedMob
                || candidate instanceof BlightFernEntity
                || candidate instanceof OvergrownNexusEntity) return false;
        // A null group means the mob belongs to no group. Any grouped mob is skipped, including
        // other invaders.
        return MobGroup.of(candidate.getType()) == null;
    }

    /** Is {@code target} prey for a GROUP_4 mob? */
    public static boolean isInvaderPrey(LivingEntity self, LivingEntity target) {
        if (target == self || !target.isAlive()) return false;
        // Only a GROUP_4 attacker has invader prey. Any other attacker gets false whatever the
        // target is.
        if (MobGroup.of(self.getType()) != MobGroup.GROUP_4) return false;
        return isInvaderPreyGroup(target);
    }

    public static boolean isInvaderPreyGroup(LivingEntity target) {
        MobGroup group = MobGroup.of(target.getType());
        return group == MobGroup.GROUP_1 || group == MobGroup.GROUP_2 || group == MobGroup.GROUP_3;
    }

    /**
     * Whether {@code target} is no deeper below the surface than the configured
     * limit, measured relative to {@code self}. A limit of zero or less disables
     * the check.
     */
    public static boolean isWithinChaseDepth(LivingEntity self, LivingEntity target) {
        double max = OvergrownVegetationConfig.COMMON.landMobMaxTargetDepth.get();
        // Zero or a negative limit turns the depth check off.
        if (max <= 0) return true;
        // Depth is positive below the surface. For example, with the target 10 blocks down and
        // self 3 blocks down, the difference is 7, which passes only if the limit is at least 7. A
        // target above the surface has negative depth.
        return depthBelowSurface(target) - depthBelowSurface(self) <= max;
    }

    private static double depthBelowSurface(LivingEntity entity) {
        // Leaves are ignored in this heightmap, so standing under a canopy does not count as being
        // underground. Mth.floor rounds negative coordinates down to the correct column.
        int surface = entity.level().getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                Mth.floor(entity.getX()), Mth.floor(entity.getZ()));
        return surface - entity.getY();
    }

    /**
     * Is {@code candidate} reachable for a land mob? Targets out of the water
     * always are; targets in the water only for ranged attackers that are in the
     * water themselves.
     */
    public static boolean isLandTarget(LivingEntity self, LivingEntity candidate) {
        if (!AquaticOvergrownMob.inWaterOrAtSurface(candidate)) return true;
        // Both conditions are required: the attacker must be tagged as ranged and must itself be
        // in the water.
        return self.getType().is(ModTags.RANGED_ATTACKER)
                && AquaticOvergrownMob.inWaterOrAtSurface(self);
    }

    /**
     * Target gate for aquatic mobs: alive, of another type, in the water, and
     * either a GROUP_1–3 mob or an {@link #isIntruder intruder}.
     */
    public static boolean isWaterborneTarget(LivingEntity self, LivingEntity candidate) {
        if (candidate == self || !candidate.isAlive()) return false;
        // Aquatic mobs never target their own type.
        if (candidate.getType() == self.getType()) return false;
        if (!AquaticOvergrownMob.inWaterOrAtSurface(candidate)) return false;
        MobGroup group = MobGroup.of(candidate.getType());
        // These groups are accepted before the intruder rules are applied, so none of the intruder
        // exclusions apply to them.
        if (group == MobGroup.GROUP_1 || group == MobGroup.GROUP_2 || group == MobGroup.GROUP_3) {
            return true;
        }
        // Players and plant mobs fall through to here and are rejected.
        return isIntruder(self, candidate);
    }

    private Predation() {
    }
}
