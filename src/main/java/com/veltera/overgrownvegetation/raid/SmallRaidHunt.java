/*
 * Holds the rules for when a raid mob stops hunting a player, and the cleanup when it does. The
 * hunt target is a UUID string stored on the mob, where an empty string means no hunt.
 * shouldGiveUp combines the lifetime, lost-time, out-of-play and failed-leg checks, using counters
 * that a goal keeps and passes in.
 */
package com.veltera.overgrownvegetation.raid;

import com.veltera.overgrownvegetation.port.attachment.OvAttach;
import com.veltera.overgrownvegetation.registry.ModAttachments;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;

/**
 * 追猎阶段的判定规则——何时放弃追猎（超时、猎物出局、丢失过久、连续寻路失败），以及放弃时的数据清理。
 */
public final class SmallRaidHunt {

    /** 找不到猎物多久（tick）后放弃。 */
    public static final int LOST_GRACE_TICKS = 40 * 30;
    /** 连续几腿寻路失败即认定不可达，弃猎。 */
    public static final int UNREACHABLE_LEGS = 6;
    /** 腿失败的位移下限（格）。 */
    public static final double LEG_MIN_MOVE = 1.0;
    /** 追猎总寿命（tick，20 分钟），超过即弃。 */
    public static final long MAX_HUNT_TICKS = 24000L;

    private SmallRaidHunt() {
    }

    public static boolean hasHunt(LivingEntity mob) {
        return !OvAttach.getExistingData(mob, ModAttachments.HUNT_TARGET).orElse("").isEmpty();
    }

    public static @Nullable UUID parseTarget(String raw) {
        try {
            return UUID.fromString(raw);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /** 猎物出局——已死、旁观或创造模式。 */
    public static boolean quarryOutOfPlay(Player quarry) {
        return !quarry.isAlive() || quarry.isSpectator() || quarry.isCreative();
    }

    public static boolean lostTooLong(int lostTicks) {
        // 1200 ticks is 60 seconds at 20 ticks per second; the first call with 1201 gives up.
        return lostTicks > LOST_GRACE_TICKS;
    }

    /** 一腿是否失败——寻路未成功，或水平位移平方不足下限；movedSqr < 0 表示没有上一腿起点，跳过位移判定。 */
    public static boolean legFailed(boolean moved, double movedSqr) {
        // Example: a leg that moved 0.8 blocks gives movedSqr 0.64, below 1.0, so it fails even
        // though a path was found.
        return !moved || (movedSqr >= 0.0 && movedSqr < LEG_MIN_MOVE * LEG_MIN_MOVE);
    }

    public static boolean unreachable(int failedLegs) {
        return failedLegs >= UNREACHABLE_LEGS;
    }

    /** 追猎活得太久——从 SMALL_RAID 标记时刻起算，未标记则不过期。 */
    public static boolean expired(Mob mob, long gameTime) {
        final long taggedAt = EventMobs.taggedAt(mob, EventMobs.Kind.SMALL_RAID);
        // A negative taggedAt means untagged. A hunt tagged at 1000 expires once gameTime passes
        // 25000.
        return taggedAt >= 0L && gameTime - taggedAt > MAX_HUNT_TICKS;
    }

    /**
     * 放弃判定——超过寿限即弃；找不到猎物（{@code quarry == null}）时按丢失时长判定；
     * 否则猎物出局或连续寻路失败即弃。
     */
    public static boolean shouldGiveUp(Mob mob, long gameTime, @Nullable Player quarry, int lostTicks, int failedLegs) {
        if (expired(mob, gameTime)) {
            return true;
        }
        if (quarry == null) {
            return lostTooLong(lostTicks);
        }
        return quarryOutOfPlay(quarry) || unreachable(failedLegs);
    }

    /** 弃猎——清空追猎目标并通知 {@link EventMobs}。 */
    public static void giveUp(Mob mob) {
        // Writing the empty string is what makes hasHunt false afterwards.
        OvAttach.setData(mob, ModAttachments.HUNT_TARGET, "");
        EventMobs.onHuntCleared(mob);
    }
}
