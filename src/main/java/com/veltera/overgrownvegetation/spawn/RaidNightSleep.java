/*
 * Refuses sleep with the vanilla not-safe result when a raid is due tonight near a recognized
 * base. The handler runs last, skips events that already have a result, and acts only for server
 * players in one dimension. raidTonight decides from base records, running raids and the
 * director's mood. vanillaWouldAllow replays the bed checks, so the refusal only replaces a sleep
 * that would otherwise succeed.
 */
package com.veltera.overgrownvegetation.spawn;

import com.veltera.overgrownvegetation.director.BaseMemory;
import com.veltera.overgrownvegetation.director.ForestDirector;
import com.veltera.overgrownvegetation.front.FrontRaids;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.ForgeEventFactory;
import net.minecraftforge.event.entity.player.PlayerSleepInBedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 襲撃が予告された夜は、認識済み基地の近くで寝られない。
 *
 * 結果がまだ付いていない案件だけを、バニラの就寝条件をなぞって許可されるか確かめ、
 * 許可されるものを「安全な夜でない」へ格下げする。
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class RaidNightSleep {

    private RaidNightSleep() {}

    /** 襲撃予告で眠りを止める、基地中心からの水平半径。 */
    public static final double RANGE = 128.0;

    /** LOWESTで最後に見る: 他の購読者が結果を付けなかった案件だけ止める。 */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onCanSleep(PlayerSleepInBedEvent e) {
        // A result set earlier by another handler is left alone.
        if (e.getResultStatus() != null) return;
        if (!(e.getEntity() instanceof ServerPlayer sp)) return;
        if (sp.m_9236_().m_46472_() != Level.f_46428_) return;
        if (!raidTonight(sp.m_20194_(), sp.m_20185_(), sp.m_20189_())) return;
        if (!vanillaWouldAllow(sp, e.getPos())) return;
        e.setResult(Player.BedSleepingProblem.NOT_SAFE); // 案内文もバニラの既存文
    }

    /**
     * バニラの就寝判定の骨格をなぞり、許可されるかを問う
     * (寝台でのリスポーン地点設定もバニラと同じく行う)。
     */
    private static boolean vanillaWouldAllow(ServerPlayer sp, BlockPos pos) {
        BlockState bs = sp.m_9236_().m_8055_(pos);
        // A bed state without a facing property counts as allowed, so sleep in such beds is
        // refused too on a raid night.
        if (!bs.m_61138_(HorizontalDirectionalBlock.f_54117_)) return true; // 向きの無い寝台は判定しない
        Direction facing = bs.m_61143_(HorizontalDirectionalBlock.f_54117_);
        // A player who is already sleeping or no longer alive fails here.
        if (sp.m_5803_() || !sp.m_6084_()) return false;
        // A flag of the current dimension type must be set.
        if (!sp.m_9236_().m_6042_().f_63858_()) return false;
        // The player must be within reach of either bed half; the second half is one block
        // opposite the facing direction.
        if (!reachable(sp, pos) && !reachable(sp, pos.m_121945_(facing.m_122424_()))) return false;
        BlockPos up = pos.m_7494_();
        // The space above both halves must pass the free-space test in freeAt.
        if (!freeAt(sp, up) || !freeAt(sp, up.m_121945_(facing.m_122424_()))) return false;
        // The respawn point is set before the time check, so it is updated even when that check
        // then fails.
        sp.m_9158_(sp.m_9236_().m_46472_(), pos, sp.m_146908_(), false, true);
        // The final answer comes from the Forge sleeping-time event, so other handlers can decide
        // whether it is a time to sleep.
        return ForgeEventFactory.fireSleepingTimeCheck(sp, Optional.of(pos));
    }

    /** 寝台まで手が届く距離か。 */
    private static boolean reachable(ServerPlayer sp, BlockPos p) {
        Vec3 c = Vec3.m_82539_(p);
        // Reach is a box around the block center, 3 blocks on each horizontal axis and 2
        // vertically.
        return Math.abs(sp.m_20185_() - c.m_7096_()) <= 3 && Math.abs(sp.m_20186_() - c.m_7098_()) <= 2
                && Math.abs(sp.m_20189_() - c.m_7094_()) <= 3;
    }

    private static boolean freeAt(ServerPlayer sp, BlockPos p) {
        return !sp.m_9236_().m_8055_(p).m_60828_(sp.m_9236_(), p);
    }

    /** 付近の認識済み基地に今夜の襲撃が来るか。 */
    public static boolean raidTonight(MinecraftServer server, double x, double z) {
        // dayEnd is today's day number plus the rest of the current day; for example, day 5 at
        // time 0.75 gives 5.25, and anything scheduled up to that value counts as tonight.
        double dayEnd = BaseMemory.today(server) + (1.0 - BaseMemory.timeOfDay(server)); // ≒翌夜明け直前
        ForestDirector d = ForestDirector.get(server.m_129783_());
        boolean attached = false;
        for (BaseMemory.Base b : BaseMemory.get(server).bases()) {
            if (b.stage() != BaseMemory.Stage.RECOGNIZED) continue;
            double ddx = b.centerX() - x, ddz = b.centerZ() - z;
            // Squared distances are compared, so a base counts when its center is within 128
            // blocks horizontally (16384 squared).
            if (ddx * ddx + ddz * ddz > RANGE * RANGE) continue;
            attached = true;
            if (BaseMemory.firstRaidPending(b) && b.nextWaveDay() <= dayEnd) return true; // 初回襲撃の予定日
            if (FrontRaids.raidOn(server, b.id())) return true; // 襲撃中
        }
        // With no recognized base in range the mood is never consulted, so a large raid does not
        // block sleep here.
        if (!attached) return false;
        ForestDirector.Mood mood = d.mood();
        if (mood == ForestDirector.Mood.LARGE) return true;
        // 前触れの期限が夜明けまでに切れるなら予告圏
        return (mood == ForestDirector.Mood.HOARD || mood == ForestDirector.Mood.LARGE_OMEN)
                && d.moodUntil() <= dayEnd;
    }
}
