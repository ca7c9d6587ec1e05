/*
 * Holds static checks that the swarm goals share. They cover swarm membership equality, whether a
 * point lies under an active repellent lamp, whether a breach target overrides lamps, event-mob
 * and portal rules, an all-Arbora check and a horizontal squared distance. Each check reads live
 * state (attachments, lamp lookups, loaded chunks, design data) when called and keeps nothing
 * between calls.
 */
package com.veltera.overgrownvegetation.swarm.goal;

import com.veltera.overgrownvegetation.port.attachment.OvAttach;
import com.veltera.overgrownvegetation.block.RepellentLampBlock;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.defense.RepellentLamps;
import com.veltera.overgrownvegetation.raid.EventMobs;
import com.veltera.overgrownvegetation.registry.ModAttachments;
import com.veltera.overgrownvegetation.swarm.Swarm;
import com.veltera.overgrownvegetation.swarm.SwarmMember;
import com.veltera.overgrownvegetation.swarm.SwarmMembership;
import com.veltera.overgrownvegetation.swarm.SwarmRole;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * 蜂群 AI 的共享判定。
 */
public final class SwarmGoals {
    private SwarmGoals() {}

    /** 强攻点附近判灯时额外放宽的半径。 */
    private static final double BREACH_LAMP_MARGIN = 3.0;

    /**
     * 两只实体是不是同一群的。
     *
     * 没有归属的一律不算；客户端一律不算。
     */
    public static boolean sameSwarm(Entity a, Entity b) {
        // Both entities must be Mobs on the server side. A missing attachment or a none membership
        // on either side gives false, so two unassigned mobs never match.
        if (!(a instanceof Mob mobA) || !(b instanceof Mob mobB) || a.level().isClientSide()) {
            return false;
        }
        SwarmMembership mine = OvAttach.getExistingData(mobA, ModAttachments.SWARM).orElse(null);
        if (mine == null || mine.isNone()) {
            return false;
        }
        SwarmMembership other = OvAttach.getExistingData(mobB, ModAttachments.SWARM).orElse(null);
        return other != null && !other.isNone() && mine.id().equals(other.id());
    }

    /**
     * 这一点是不是落在某盏活动驱避灯的半径内。
     */
    public static boolean insideLamp(Level level, Vec3 point) {
        // Uses the same lampRadius as breachIgnoresLamps, but without BREACH_LAMP_MARGIN.
        double radius = DesignData.defense().lampRadius();
        return RepellentLamps.nearestActive(level, point, radius) != null;
    }

    /**
     * 强攻模式下，强攻点本身是驱避灯，或在某盏灯的范围（加余量）内时，忽略灯的阻挡。
     */
    public static boolean breachIgnoresLamps(@Nullable Swarm swarm) {
        if (swarm == null || swarm.mode() != Swarm.Mode.BREACH) {
            return false;
        }
        BlockPos breachPos = swarm.breachPos();
        if (breachPos == null) {
            return false;
        }
        ServerLevel level = swarm.level();
        // 只查已加载的区块，不触发区块加载
        LevelChunk chunk = level.getChunkSource().getChunkNow(
                breachPos.getX() >> 4, breachPos.getZ() >> 4);
        if (chunk == null) {
            return false;
        }
        // A lamp block at the breach position counts, judged by block type alone. Otherwise any
        // active lamp within lampRadius plus 3 blocks of the block's center counts.
        if (chunk.getBlockState(breachPos).getBlock() instanceof RepellentLampBlock) {
            return true;
        }
        return RepellentLamps.nearestActive(level, Vec3.atCenterOf(breachPos),
                DesignData.defense().lampRadius() + BREACH_LAMP_MARGIN) != null;
    }

    /**
     * 这只实体是不是事件怪：需持久化，且带任一事件标记。
     */
    public static boolean hasEventTag(Mob mob) {
        if (!mob.isPersistenceRequired()) {
            return false;
        }
        // One kind with a non-negative taggedAt result is enough.
        for (EventMobs.Kind kind : EventMobs.Kind.values()) {
            if (EventMobs.taggedAt(mob, kind) >= 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * 这只怪是否不该穿过传送门：蜂群成员或事件怪。
     */
    public static boolean blocksPortal(Mob mob) {
        return SwarmMember.hasSwarmAttachment(mob) || hasEventTag(mob);
    }

    /**
     * 地面群，且所有活跃成员都是 Arbora。
     */
    public static boolean allArbora(Swarm swarm) {
        if (swarm.kind() != Swarm.Kind.GROUND) {
            // 只有地面群算
            return false;
        }
        // An empty list of active members yields true.
        for (Mob member : swarm.activeMembers()) {
            if (!SwarmRole.isArbora(member.getType())) {
                return false;
            }
        }
        return true;
    }

    /** 两点的水平距离平方。 */
    static double horizontalSq(Vec3 a, Vec3 b) {
        // Y is ignored, and callers compare the result with squared thresholds, so no square root
        // is needed. For (0,64,0) and (3,70,4) it gives 9 + 16 = 25.
        double dx = a.x - b.x;
        double dz = a.z - b.z;
        return dx * dx + dz * dz;
    }
}
