/*
 * Retrofits spore purifiers into existing bases once the overworld has been at phase PHASE or
 * above for DELAY_TICKS. A server tick handler checks every 20 ticks. The start time comes from
 * the phase history, or failing that from phase2Seen stored on the shared BaseSites. When it is
 * due, each site that has no purifiers and is neither outdated nor fallen is marked and given a
 * chunk-by-chunk PURIFY job; installNow does the same work at once. Nearby players are told when
 * an install finishes, except for generated sites.
 */
package com.veltera.overgrownvegetation.base.build;

import com.veltera.overgrownvegetation.phase.PhaseData;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import com.veltera.overgrownvegetation.port.event.tick.ServerTickEvent;

/**
 * フェーズ {@value #PHASE} に達してから {@link #DELAY_TICKS} 経つと、既存の基地へ胞子除去装置を後付けする。
 *
 * <p>到達時刻はフェーズ履歴 ({@link PhaseData#phaseReachedClock}) から読む。
 * 履歴が無いときは、基地側でフェーズ到達を最初に確認した時刻を起点にする。
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class BasePurifiers {

    /** 後付けが始まるフェーズ。 */
    public static final int PHASE = 2;

    /** フェーズ {@value #PHASE} に達してから後付けまでの遅延 (1日 = 24000 tick)。 */
    public static final long DELAY_TICKS = 24000L;

    /** 今のフェーズで後付けが許されるか。 */
    public static boolean allowed(ServerLevel level) {
        return PhaseData.get(level).getPhase() >= PHASE;
    }

    /**
     * フェーズ {@value #PHASE} 以上への最も早い到達時刻 (世界クロック tick)。未到達なら -1。
     */
    public static long since(long[] reachedClocks) {
        long oldest = -1;
        // Reads indices from PHASE upward and treats negative entries as not reached; {_, _, -1,
        // 500, 300} gives 300.
        for (int p = PHASE; p < reachedClocks.length; p++) {
            long t = reachedClocks[p];
            if (t >= 0 && (oldest < 0 || t < oldest)) {
                oldest = t;
            }
        }
        return oldest;
    }

    /** 後付けを始める時か。 */
    public static boolean due(int phase, long since, long now) {
        // A negative since always blocks; since = 5000 and now = 30000 give 25000 elapsed, which
        // meets the 24000 delay.
        return phase >= PHASE && since >= 0 && now - since >= DELAY_TICKS;
    }

    /** 到達時刻。履歴を優先し、無ければ基地側で記録した確認時刻を使う。 */
    static long since(ServerLevel level, BaseSites sites) {
        PhaseData phases = PhaseData.get(level);
        // Below PHASE the result is -1 without reading the history.
        if (phases.getPhase() < PHASE) {
            return -1;
        }
        // Reads reach times for phases 0 through 10 only.
        long[] reached = new long[11];
        for (int p = 0; p < reached.length; p++) {
            reached[p] = phases.phaseReachedClock(p);
        }
        long history = since(reached);
        // Falls back to the recorded sighting time, which may itself be -1.
        return history >= 0 ? history : sites.phase2Seen;
    }

    /** 20 tick ごとに後付けの時期を確認する。 */
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        BaseSites sites = BaseSites.get(server);
        // Servers with no bases return before the tick-count test.
        if (sites.all().isEmpty()) {
            return;
        }
        if (server.getTickCount() % 20 != 0) {
            return;
        }
        check(server, sites);
    }

    private static void check(MinecraftServer server, BaseSites sites) {
        ServerLevel overworld = server.overworld();
        // The phase is always read from the overworld, whatever dimension a site is in.
        int phase = PhaseData.get(overworld).getPhase();
        if (phase < PHASE) {
            // フェーズが下がったら確認時刻を消し、再到達時にそこから数え直す。
            if (sites.phase2Seen >= 0) {
                sites.phase2Seen = -1;
                sites.changed();
            }
            return;
        }
        long clockNow = PhaseData.clockNow(overworld);
        // With no history, the first check at or above PHASE stamps the current clock, so the
        // delay counts from this check; since is then read again with the new value.
        if (since(overworld, sites) < 0) {
            sites.phase2Seen = clockNow;
            sites.changed();
        }
        if (!due(phase, since(overworld, sites), clockNow)) {
            return;
        }
        for (BaseSite site : sites.all()) {
            // begin sets purifiers, so a site that was started is skipped on later checks.
            if (site.purifiers || site.outdated() || site.fallen) {
                continue;
            }
            begin(server, sites, site);
        }
    }

    /** 後付けをチャンク単位のジョブとして始める。 */
    public static void begin(MinecraftServer server, BaseSites sites, BaseSite site) {
        // The flag is set before the job starts, so the next 20-tick check does not start it
        // again.
        site.purifiers = true;
        BaseChunkJobs.start(server.getLevel(site.dimension), sites, site, BaseChunkJobs.Job.PURIFY);
    }

    /** 全チャンクを読み込んで今すぐ後付けし、残っているジョブを取り消す。 */
    public static void installNow(ServerLevel level, BaseSites sites, BaseSite site) {
        site.purifiers = true;
        // getChunk loads or generates each chunk so placement can write into it.
        for (ChunkPos chunk : BaseConstruction.chunks(site, site.level())) {
            level.getChunk(chunk.x, chunk.z);
            BasePlacer.placePurifiers(level, site, site.level(), chunk);
        }
        // Cancels any pending PURIFY job for the site so its chunks are not processed again later.
        BaseChunkJobs.cancel(sites, site, BaseChunkJobs.Job.PURIFY);
        sites.changed();
        // Unlike finished, this announces even for generated sites.
        announce(level, site);
    }

    /** 後付けジョブの完了時。生成時に置かれた基地には知らせない。 */
    static void finished(ServerLevel level, BaseSite site) {
        if (site.generated) {
            return;
        }
        announce(level, site);
    }

    /** 基地から 256 ブロック以内のプレイヤーへ設置を知らせる。 */
    private static void announce(ServerLevel level, BaseSite site) {
        for (ServerPlayer p : level.players()) {
            // Compares squared distances, so the limit is 256 * 256 = 65536.
            if (p.blockPosition().distSqr(site.center) < 256.0 * 256.0) {
                p.sendSystemMessage(Component.translatable(
                        "message.overgrown_vegetation.base.purifiers_installed", site.id));
            }
        }
    }

    /** 1行の診断文。 */
    static String describe(ServerLevel level, BaseSites sites, BaseSite site) {
        int phase = PhaseData.get(level).getPhase();
        long since = since(level, sites);
        long now = PhaseData.clockNow(level);
        // While installing, the line shows pending chunks against the site's total and how many
        // jobs are ready.
        String purify = site.installingPurifiers()
                ? "後付けの途中(残り " + site.purifyPendingChunks() + " / "
                        + BaseConstruction.chunks(site, site.level()).size()
                        + " チャンク。読み込まれたチャンクから置く・列に "
                        + BaseChunkJobs.readyCount(site) + ")"
                : site.purifiers ? "あり" : "なし";
        String trigger;
        if (phase < PHASE) {
            trigger = "フェーズ " + phase + "(フェーズ " + PHASE + " になるまで置かない)";
        } else if (since < 0) {
            trigger = "フェーズ " + phase;
        } else {
            // The remaining time is clamped at zero; 30000 ticks elapsed shows 0 remaining.
            trigger = "フェーズ " + phase + "・フェーズ " + PHASE + " 以上になって " + (now - since)
                    + " tick" + (site.purifiers ? ""
                            : "(後付けまで残り " + Math.max(0, DELAY_TICKS - (now - since)) + " tick)");
        }
        return "基地 #" + site.id + ": 胞子除去装置 " + purify + "・" + trigger;
    }

    private BasePurifiers() {
    }
}
