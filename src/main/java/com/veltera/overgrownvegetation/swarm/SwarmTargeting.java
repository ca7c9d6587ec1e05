package com.veltera.overgrownvegetation.swarm;

import com.veltera.overgrownvegetation.port.attachment.OvAttach;
import com.veltera.overgrownvegetation.config.OvergrownVegetationConfig;
import com.veltera.overgrownvegetation.data.MobStats;
import com.veltera.overgrownvegetation.effect.SporeInfectionDetection;
import com.veltera.overgrownvegetation.entity.PhyllosensInfluence;
import com.veltera.overgrownvegetation.entity.Predation;
import com.veltera.overgrownvegetation.entity.VelophyllTargetGoal;
import com.veltera.overgrownvegetation.phase.MobGroup;
import com.veltera.overgrownvegetation.raid.SmallRaidHunt;
import com.veltera.overgrownvegetation.registry.ModAttachments;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

/**
 * Swarm target search, target validity checks and retaliation.
 */
final class SwarmTargeting {
    static final double SIEGE_OUTSIDER_BASE_RANGE = 32.0;

    private SwarmTargeting() {}

    /** Restore a carried raid hunt (registration and cross-swarm merges). */
    static void onRegistered(Swarm s, Mob mob) {
        String hunt = OvAttach.getExistingData(mob, ModAttachments.HUNT_TARGET).orElse("");
        if (hunt.isEmpty()) return;
        // Every mob that joins carrying an abandoned hunt gives it up individually. The swarm
        // never adopts that hunt again.
        if (s.givenUpHunts.contains(hunt)) { // don't resurrect it per mob
            SmallRaidHunt.giveUp(mob);
            return;
        }
        // Only the first carrier sets the swarm quarry. A later carrier with a different hunt
        // keeps its attachment but does not change the quarry.
        if (s.huntTarget == null) {
            UUID id = SmallRaidHunt.parseTarget(hunt);
            if (id == null) {
                SmallRaidHunt.giveUp(mob);
                return;
            }
            s.huntTarget = id;
            s.huntLostTicks = 0;
            s.huntFailedLegs = 0;
        }
    }

    /** Swarm-wide quarry tracking: absence grace and the route-failure streak. */
    static void tickHunt(Swarm s, int elapsed, long now) {
        UUID hunt = s.huntTarget;
        if (hunt == null) return;
        boolean dropped;
        Player player = s.level().getPlayerByUUID(hunt);
        if (player == null) {
            s.huntLostTicks += elapsed;
            // The grace is exceeded only strictly past huntLostGraceTicks. Seeing the player again
            // resets the count.
            dropped = s.huntLostTicks > Swarm.table().huntLostGraceTicks();
        } else {
            s.huntLostTicks = 0;
            dropped = SmallRaidHunt.quarryOutOfPlay(player);
        }
        // The route-failure streak can end the hunt even while the quarry is online.
        dropped |= SmallRaidHunt.unreachable(s.huntFailedLegs);
        // A single member whose hunt has expired ends the hunt for the whole swarm.
        if (!dropped) for (Swarm.Member mmb : s.members.values()) {
            if (SmallRaidHunt.expired(mmb.mob, now)) {
                dropped = true;
                break;
            }
        }
        if (dropped) giveUpHunt(s);
    }

    /** Abandon the quarry: remember it swarm-wide, then give up on every member carrying it. */
    static void giveUpHunt(Swarm s) {
        UUID id = s.huntTarget;
        if (id == null) return;
        String given = id.toString();
        // Each abandoned quarry is recorded only once in the list.
        if (!s.givenUpHunts.contains(given)) s.givenUpHunts.add(given);
        s.huntTarget = null;
        s.huntFailedLegs = 0;
        // Clear the target only if it was held as this hunt quarry. The same player held under
        // another reason stays.
        if (s.target != null && s.targetReason == Swarm.TargetReason.HUNT && id.equals(s.target.getUUID())) {
            s.setTarget(null, Swarm.TargetReason.OTHER);
        }
        for (Mob mob : s.members()) {
            if (given.equals(OvAttach.getExistingData(mob, ModAttachments.HUNT_TARGET).orElse(""))) SmallRaidHunt.giveUp(mob);
        }
    }

    /**
     * Arbitrate the target: fresh search results are only recomputed every
     * target search interval. Invalidation between refreshes stays live:
     * keepReason runs on every call.
     */
    static void think(Swarm s, List<Swarm.Member> members, Mob vanguard, long now) {
        SwarmTable t = Swarm.table();
        if (s.retaliationPlayer != null && now >= s.retaliationUntil) {
            s.retaliationPlayer = null;
            // When retaliation memory lapses, the target is kept but downgraded to PLAYER. From
            // then on it must satisfy the player leash in keepReason.
            if (s.targetReason == Swarm.TargetReason.RETALIATION) s.targetReason = Swarm.TargetReason.PLAYER;
        }
        // Expired give-ups are pruned here, so hasGivenUp stops excluding those entities.
        s.gaveUpUntil.values().removeIf(until -> now >= until);
        // Keep a still-valid target even between searches; drop it the moment it
        // stops being valid (dead, unreachable, gave up).
        if (s.target != null) {
            Swarm.TargetReason kept = keepReason(s, s.target, s.targetReason, members, vanguard);
            if (kept == null) {
                // Drop the cache too, so rung 4 cannot pick the same invalid entity again before
                // the next other-search.
                if (s.cachedOther == s.target) s.cachedOther = null;
                s.setTarget(null, Swarm.TargetReason.OTHER);
            } else {
                s.targetReason = kept;
            }
        }
        if (now - s.lastTargetSearch < t.targetSearchIntervalTicks()) return;
        // When lastTargetSearch still equals this constant, the hunt is charged exactly one search
        // interval. Otherwise it is charged the real gap, clamped to Integer.MAX_VALUE so the int
        // cast cannot wrap. For example, now 1000 and a last search at 940 give 60.
        int dt = s.lastTargetSearch == -2305843009213693952L ? t.targetSearchIntervalTicks()
                : (int) Math.min(Integer.MAX_VALUE, now - s.lastTargetSearch);
        s.lastTargetSearch = now;
        tickHunt(s, dt, now);

        // Tether guidance is sampled live on every search.
        s.anyGuided = false;
        for (Swarm.Member me : members) {
            if (PhyllosensInfluence.isGuided(me.mob)) {
                s.anyGuided = true;
                break;
            }
        }

        // Siege and breach skip the hunt and watched rungs.
        boolean siege = isSiege(s);
        LivingEntity best = null;
        Swarm.TargetReason reason = null;
        // 0. Small-raid hunt quarry: persistent, but never acted on during a
        //    siege. Unlike the player rungs below this ignores follow range.
        if (s.huntTarget != null && !siege) {
            Player quarry = s.level().getPlayerByUUID(s.huntTarget);
            if (quarry != null && keepReason(s, quarry, Swarm.TargetReason.HUNT, members, vanguard) != null) {
                best = quarry;
                reason = Swarm.TargetReason.HUNT;
            }
        }
        // 1. A watched player, outside siege and spread modes. No range limit:
        //    any watched player holds the swarm.
        if (best == null && s.anyGuided && !siege && s.mode != Swarm.Mode.SPREAD) {
            Player watched = PhyllosensInfluence.nearestWatchedPlayer(s.level(), vanguard);
            if (watched != null && keepReason(s, watched, Swarm.TargetReason.WATCHED, members, vanguard) != null) {
                best = watched;
                reason = Swarm.TargetReason.WATCHED;
            }
        }
        // 2. The player who last hurt us.
        if (best == null && s.retaliationPlayer != null) {
            Player who = s.level().getPlayerByUUID(s.retaliationPlayer);
            if (who != null && keepReason(s, who, Swarm.TargetReason.RETALIATION, members, vanguard) != null) {
                best = who;
                reason = Swarm.TargetReason.RETALIATION;
            }
        }
        // 3. Nearest player in any member's follow-range leash.
        if (best == null) {
            Player p = nearestPlayerInRange(s, members, vanguard, siege);
            if (p != null) {
                best = p;
                reason = Swarm.TargetReason.PLAYER;
            }
        }
        // 4. Invader prey / other invader targets.
        if (best == null) {
            // Other targets are searched on their own, slower interval. Between searches the
            // cached result is only revalidated.
            if (now - s.lastOtherSearch >= t.otherSearchIntervalTicks()) {
                s.lastOtherSearch = now;
                s.cachedOther = searchOther(s, vanguard, siege);
            } else if (s.cachedOther != null
                    && keepReason(s, s.cachedOther, Swarm.TargetReason.OTHER, members, vanguard) == null) {
                s.cachedOther = null;
            }
            if (s.cachedOther != null) {
                best = s.cachedOther;
                reason = Swarm.TargetReason.OTHER;
            }
        }
        if (best == null) return;

        // Lower rank wins. An equal rank never replaces the current target, so a nearer player
        // under the same reason does not cause a switch.
        if (s.target == null || reason.rank < s.targetReason.rank) {
            s.setTarget(best, reason);
        }
    }

    /**
     * The reason under which a candidate still qualifies as the target, or null.
     * During a siege only the engage radius around the vanguard counts.
     */
    @Nullable
    static Swarm.TargetReason keepReason(Swarm s, LivingEntity cand, Swarm.TargetReason reason,
                                   List<Swarm.Member> members, Mob vanguard) {
        // A candidate in another dimension is never kept, even if it is alive.
        if (!cand.isAlive() || cand.isRemoved() || cand.level() != s.level()) return null;
        if (s.hasGivenUp(cand)) return null;
        if (!validKind(s, vanguard, cand)) return null;
        if (s.testBounds != null && !s.testBounds.contains(cand.position())) return null;
        SwarmTable t = Swarm.table();
        if (isSiege(s)) {
            // In siege only distance matters. The given reason is returned unchanged, including
            // HUNT without the UUID check, but think never offers a hunt quarry during a siege.
            double r = s.siegeEngageRadius() * t.leashMultiplier();
            return vanguard.distanceToSqr(cand) <= r * r ? reason : null;
        }
        return switch (reason) {
            // A hunt quarry holds regardless of range.
            case HUNT -> cand.getUUID().equals(s.huntTarget) ? reason : null;
            // A player who is no longer watched, or a swarm with no guided member, falls back to
            // PLAYER if the leash and land checks pass. The target survives under a weaker reason.
            case WATCHED -> cand instanceof Player wp && PhyllosensInfluence.isWatched(wp) && s.anyGuided
                    ? reason
                    : withinPlayerLeash(s, cand, members, t) && landReachable(s, vanguard, cand) ? Swarm.TargetReason.PLAYER : null;
            case RETALIATION, PLAYER -> withinPlayerLeash(s, cand, members, t) && landReachable(s, vanguard, cand)
                    ? reason : null;
            default -> {
                // A prey group widens the effective range leash to the prey search radius.
                double base = vanguard.getAttributeValue(Attributes.FOLLOW_RANGE);
                // For prey groups, the leash is the larger of the prey search radius and the
                // follow range.
                double range = Predation.isInvaderPreyGroup(cand) ? Math.max(t.preySearchRadius(), base) : base;
                // Spore infection adds bonus detection range.
                range += SporeInfectionDetection.bonusFor(vanguard, cand);
                range *= t.leashMultiplier();
                yield vanguard.distanceToSqr(cand) <= range * range
                        && landReachable(s, vanguard, cand) ? reason : null;
            }
        };
    }

    static boolean validKind(Swarm s, Mob vanguard, LivingEntity cand) {
        if (cand instanceof Player sp && (sp.isSpectator() || sp.isCreative())) return false;
        // Never attack a swarm member.
        if (cand instanceof Mob m && s.contains(m)) return false;
        boolean ok = Predation.isInvaderTarget(vanguard, cand) || Predation.isInvaderPreyGroup(cand);
        if (!ok) return false;
        // Air swarms only take targets the Velophyll target goal accepts.
        if (s.kind() == Swarm.Kind.AIR && !VelophyllTargetGoal.isAttackable(vanguard, cand)) {
            return false;
        }
        return true;
    }

    /** Air swarms reach anything; land swarms need a land target within chase depth. */
    private static boolean landReachable(Swarm s, Mob vanguard, LivingEntity cand) {
        if (s.kind() == Swarm.Kind.AIR) return true;
        return Predation.isLandTarget(vanguard, cand) && Predation.isWithinChaseDepth(vanguard, cand);
    }

    /** Some member's own follow-range leash reaches the candidate.
     * Spore infection grants bonus range. */
    private static boolean withinPlayerLeash(Swarm s, LivingEntity cand, List<Swarm.Member> members, SwarmTable t) {
        for (Swarm.Member m : members) {
            double range = (m.mob.getAttributeValue(Attributes.FOLLOW_RANGE)
                    + SporeInfectionDetection.bonusFor(m.mob, cand)) * t.leashMultiplier();
            if (m.mob.distanceToSqr(cand) <= range * range) return true;
        }
        return false;
    }

    @Nullable
    private static Player nearestPlayerInRange(Swarm s, List<Swarm.Member> members, Mob vanguard, boolean siege) {
        ServerLevel level = s.level();
        Player best = null;
        double bestD = Double.MAX_VALUE;
        // This is the unmultiplied engage radius. During a siege, keepReason keeps a target out to
        // the radius times leashMultiplier.
        double engageSq = s.siegeEngageRadius() * s.siegeEngageRadius();
        for (ServerPlayer p : level.players()) {
            if (!p.isAlive() || p.isSpectator() || p.isCreative()) continue;
            double d = vanguard.distanceToSqr(p);
            // The cheap distance test runs before the costlier checks. Only a strictly nearer
            // player replaces the best, so ties keep the first found.
            if (d >= bestD) continue;
            if (siege && d > engageSq) continue;
            if (s.hasGivenUp(p)) continue;
            if (s.testBounds != null && !s.testBounds.contains(p.position())) continue;
            // During a siege the engage radius above stands in for the follow-range leash.
            if (!siege && !inAnyFollowRange(members, p)) continue; // siege has no leash
            if (!validKind(s, vanguard, p) || !landReachable(s, vanguard, p)) continue;
            best = p;
            bestD = d;
        }
        return best;
    }

    private static boolean inAnyFollowRange(List<Swarm.Member> members, LivingEntity cand) {
        for (Swarm.Member m : members) {
            // Unlike withinPlayerLeash, this has no leash multiplier. So acquiring a player needs
            // the raw follow range, while keeping one uses the multiplied range. With follow range
            // 16 and a multiplier of 1.5, a player is acquired within 16 and kept out to 24.
            double range = m.mob.getAttributeValue(Attributes.FOLLOW_RANGE)
                    + SporeInfectionDetection.bonusFor(m.mob, cand);
            if (m.mob.distanceToSqr(cand) <= range * range) return true;
        }
        return false;
    }

    /** Nearest invader prey or other invader target near the vanguard. */
    @Nullable
    private static LivingEntity searchOther(Swarm s, Mob vanguard, boolean siege) {
        SwarmTable t = Swarm.table();
        double follow = vanguard.getAttributeValue(Attributes.FOLLOW_RANGE);
        // Prey groups are skipped in siege; other targets are capped by the engage radius there.
        double prey = siege ? 0.0 : t.preySearchRadius();
        double plain = siege ? Math.min(follow, s.siegeEngageRadius()) : follow;
        double range = Math.max(plain, prey);
        // A zero or negative follow range disables the search entirely.
        if (range <= 0) return null;
        // Air swarms scan as high as they scan wide; ground swarms keep the bounded column.
        double height = s.kind() == Swarm.Kind.AIR ? range : t.otherSearchHeight();
        // Entities outside this box are never offered. The spore bonus added below can only help
        // within it.
        AABB box = vanguard.getBoundingBox().inflate(range, height, range);
        List<LivingEntity> cands = s.level().getEntitiesOfClass(LivingEntity.class, box, e -> {
            if (e instanceof Player) return false; // handled by the player rungs
            if (!e.isAlive() || e == vanguard) return false;
            MobGroup g = MobGroup.of(e.getType());
            boolean group = g == MobGroup.GROUP_1 || g == MobGroup.GROUP_2 || g == MobGroup.GROUP_3;
            // Entities with no group pass through to the plain-target branch.
            if (g != null && !group) return false; // other groups are never targeted
            double d = vanguard.distanceToSqr(e);
            if (group) {
                double r = prey + SporeInfectionDetection.bonusFor(vanguard, e);
                if (prey <= 0 || d > r * r) return false;
            } else {
                double r = plain + SporeInfectionDetection.bonusFor(vanguard, e);
                if (d > r * r || !Predation.isInvaderTarget(vanguard, e)) return false;
                // In siege, outsiders count only near the objective block.
                if (isSiege(s) && !nearSiegeBlock(s, e)) return false;
            }
            if (s.hasGivenUp(e)) return false;
            if (s.testBounds != null && !s.testBounds.contains(e.position())) return false;
            return s.kind() == Swarm.Kind.AIR
                    ? VelophyllTargetGoal.isAttackable(vanguard, e)
                    : Predation.isLandTarget(vanguard, e) && Predation.isWithinChaseDepth(vanguard, e);
        });
        LivingEntity best = null;
        double bestD = Double.MAX_VALUE;
        for (LivingEntity e : cands) {
            double d = vanguard.distanceToSqr(e);
            if (d < bestD) {
                bestD = d;
                best = e;
            }
        }
        return best;
    }

    private static boolean isSiege(Swarm s) {
        return s.mode == Swarm.Mode.SIEGE || s.mode == Swarm.Mode.BREACH;
    }

    /** Within 32 blocks horizontally of the objective block; true without one. */
    private static boolean nearSiegeBlock(Swarm s, LivingEntity e) {
        BlockPos bp = s.targetBlock;
        if (bp == null) return true;
        double dx = e.getX() - (bp.getX() + 0.5);
        double dz = e.getZ() - (bp.getZ() + 0.5);
        // Only horizontal distance is measured, from the block centre, up to 32 blocks.
        return dx * dx + dz * dz <= SIEGE_OUTSIDER_BASE_RANGE * SIEGE_OUTSIDER_BASE_RANGE;
    }

    /** Is a candidate still within the member's engage envelope around it? */
    static boolean withinRole(Swarm.Member m, LivingEntity cand, double extra) {
        SwarmTable t = Swarm.table();
        Mob mob = m.mob;
        return switch (m.role) {
            case FRONT -> {
                // Shielders engage at mortar range, not melee.
                if (SwarmRole.isShielder(mob.getType())) {
                    double r = OvergrownVegetationConfig.COMMON.shielderMortarMaxRange.get() + extra;
                    yield mob.distanceToSqr(cand) <= r * r;
                }
                double r = t.engageRadius() + extra;
                if (mob.distanceToSqr(cand) > r * r) yield false;
                // Climbers ignore the vertical limit. Other front members also need the height
                // difference within groundDyLimit plus extra.
                yield SwarmRole.canClimb(mob.getType())
                        || Math.abs(cand.getY() - mob.getY()) <= t.groundDyLimit() + extra;
            }
            case RANGED_SCOUT -> {
                double r = MobStats.beam("phyllosens").range() + extra;
                yield mob.distanceToSqr(cand) <= r * r;
            }
            case AIR -> {
                double r = t.airHandRadius() + extra;
                // Air hands use horizontal distance only, so altitude never takes a target out of
                // range.
                double dx = mob.getX() - cand.getX(), dz = mob.getZ() - cand.getZ();
                yield dx * dx + dz * dz <= r * r;
            }
            // SUPPORT and any other roles always get false here.
            default -> false; // other roles never engage
        };
    }

    /** First contact: the hurt member answers its attacker and the swarm may retarget. */
    static void onMemberHurt(Swarm s, Mob mob, DamageSource src) {
        if (!(src.getEntity() instanceof LivingEntity attacker) || attacker == mob || !attacker.isAlive()) return;
        if (attacker instanceof Mob am && s.contains(am)) return; // friendly fire
        if (attacker instanceof Player ps && (ps.isCreative() || ps.isSpectator())) return;
        if (!mob.canAttack(attacker)) return;
        SwarmTable t = Swarm.table();
        long now = s.level().getGameTime();
        // Being hit clears any give-up on the attacker.
        s.gaveUpUntil.remove(attacker.getUUID());
        Swarm.Member m = s.member(mob);
        // Support members never answer locally. Others answer only if the attacker is inside their
        // role envelope, with no extra margin.
        if (m != null && m.role != SwarmRole.SUPPORT && withinRole(m, attacker, 0)) {
            m.localTarget = attacker;
            m.localUntil = now + t.localRetaliationTicks();
            m.handed = attacker;
            if (mob.getTarget() != attacker) mob.setTarget(attacker);
        }
        if (attacker instanceof Player) {
            s.retaliationPlayer = attacker.getUUID();
            s.retaliationUntil = now + t.retaliationMemoryTicks();
        }
        // A hit swarm engages its attacker, siege included.
        if (s.target == null
                || (attacker instanceof Player && Swarm.TargetReason.RETALIATION.rank < s.targetReason.rank)) {
            // Validity is judged from the vanguard, falling back to the hurt mob when there is no
            // vanguard.
            Mob hit = s.vanguard() != null ? s.vanguard() : mob;
            if (validKind(s, hit, attacker)) {
                s.setTarget(attacker, attacker instanceof Player ? Swarm.TargetReason.RETALIATION : Swarm.TargetReason.OTHER);
            }
        }
    }

}
