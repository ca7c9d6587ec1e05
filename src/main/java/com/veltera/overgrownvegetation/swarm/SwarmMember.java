package com.veltera.overgrownvegetation.swarm;

import com.veltera.overgrownvegetation.port.attachment.OvAttach;
import com.veltera.overgrownvegetation.registry.ModAttachments;

import net.minecraft.world.entity.Mob;

import org.jetbrains.annotations.Nullable;

/**
 * Membership questions about a single mob, answered through {@link SwarmManager}.
 */
public final class SwarmMember {

    private SwarmMember() {
    }

    public static boolean isInSwarm(Mob mob) {
        // True only when the runtime swarm lists the mob. A stored record alone does not count;
        // see hasSwarmAttachment.
        return SwarmManager.get(mob) != null;
    }

    public static @Nullable Swarm swarmOf(Mob mob) {
        return SwarmManager.get(mob);
    }

    public static boolean isVanguard(Mob mob) {
        var swarm = SwarmManager.get(mob);
        return swarm != null && swarm.isVanguard(mob);
    }

    public static boolean isFollower(Mob mob) {
        var swarm = SwarmManager.get(mob);
        return swarm != null && swarm.isFollower(mob);
    }

    /**
     * Whether the swarm currently steers the member: it is a follower, or the vanguard
     * is engaged, it has a handed or local target, or the swarm is in siege or breach mode.
     */
    public static boolean isSwarmSteered(Mob mob) {
        var swarm = SwarmManager.get(mob);
        if (swarm == null) {
            return false;
        }
        if (swarm.isFollower(mob)) {
            return true;
        }
        return swarm.isVanguardEngaged()
                || swarm.handedTarget(mob) != null
                || swarm.localTarget(mob) != null
                || swarm.mode() == Swarm.Mode.SIEGE
                || swarm.mode() == Swarm.Mode.BREACH;
    }

    public static @Nullable SwarmRole role(Mob mob) {
        var swarm = SwarmManager.get(mob);
        return swarm != null ? swarm.role(mob) : null;
    }

    /**
     * Whether the persistent record names a swarm. Reads the attachment, not the manager.
     */
    public static boolean hasSwarmAttachment(Mob mob) {
        // This can be true while isInSwarm is false, for example before the mob has been
        // registered.
        return OvAttach.getExistingData(mob, ModAttachments.SWARM)
                .map(membership -> !membership.isNone()).orElse(false);
    }

    /** Entity-tick hook; see {@link SwarmManager#memberTick}. */
    public static void tick(Mob mob) {
        // Only server-side mobs are acted on; see memberTick.
        SwarmManager.memberTick(mob);
    }
}
