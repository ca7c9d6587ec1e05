/*
 * Keeps raid scheduling state and the list of running raids in one instance, which get always
 * reads from the overworld's data storage. tick first removes raids whose Nexus is gone and
 * shrinks their force-loaded chunk sets. It then stops early when peaceful, when raids are
 * disabled, or when the phase is below the minimum. A phase above lastRaidPhase triggers a
 * promotion attempt that takes priority over the periodic timer; otherwise the timer is scheduled
 * once and fires when it runs out, and a failure is retried after raidRetryTicks. onPhaseAdvanced
 * lets phase changes try the promotion at once.
 */
package com.veltera.overgrownvegetation.raid;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.config.OvergrownVegetationConfig;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.difficulty.Peaceful;
import com.veltera.overgrownvegetation.phase.PhaseData;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import com.veltera.overgrownvegetation.port.saved.OvSavedData;

/**
 * リード全体の進行状態（{@link SavedData}）。オーバーワールドのデータストレージに一つだけ置かれる。
 *
 * <p>進行中のリードを Nexus の UUID 単位で保持し、発生タイミング（フェーズ昇進トリガと定期トリガ）を管理する。
 * <ul>
 *   <li><b>フェーズ昇進トリガ</b>: 最後にリードを出したフェーズより現在フェーズが進んでいれば即座に試行する
 *       （失敗時は {@code raidRetryTicks} 後に再試行）。
 *   <li><b>定期トリガ</b>: {@code raidPeriodicMin/MaxTicks} の範囲の乱数間隔で試行する
 *       （失敗時は {@code raidRetryTicks} 後に再試行）。</li>
 * </ul>
 */
public final class RaidData extends OvSavedData {
    /**
     * Storage key passed to computeIfAbsent in get; a different value makes get look up a
     * different entry.
     */
    private static final String ID = "overgrown_vegetation_raid";

    /** SavedData のファクトリ。 */
    public static final OvSavedData.Factory<RaidData> FACTORY =
            new OvSavedData.Factory<>(RaidData::new, (tag, lookup) -> load(tag), null);

    /**
     * 進行中のリード一件（Nexus の UUID／基点／開始ゲーム時刻／強制ロード中のチャンク）。
     */
    public record ActiveRaid(UUID nexusId, BlockPos origin, long startGameTime, long[] forcedChunks) {}

    /** フェーズ昇進リードを最後に出したフェーズ。この値を超える {@code getPhase()} がトリガ。 */
    private int lastRaidPhase;
    /** 次回の定期リード試行ゲーム時刻。未スケジュールは -1。 */
    private long nextPeriodicGameTime = -1L;
    /** 失敗した昇進リードの再試行ゲーム時刻（保存しない）。 */
    private long promotionRetryGameTime = -1L;
    /** 進行中リードの一覧。 */
    private final List<ActiveRaid> activeRaids = new ArrayList<>();

    /**
     * Private, so instances come only from the factory or from load.
     */
    private RaidData() {
    }

    /**
     * Always uses the overworld's storage, whatever level is passed, so every dimension shares one
     * instance.
     */
    public static RaidData get(ServerLevel level) {
        return OvSavedData.computeIfAbsent(level.getServer().overworld().getDataStorage(),
                FACTORY, ID);
    }

    /**
     * Missing keys fall back to defaults: lastRaidPhase becomes 0, nextPeriodicGameTime becomes -1
     * (unscheduled), origin becomes BlockPos.ZERO and forcedChunks becomes empty.
     * promotionRetryGameTime is not read, so it stays -1 and a pending promotion is tried on the
     * first eligible tick.
     */
    private static RaidData load(CompoundTag tag) {
        RaidData data = new RaidData();
        data.lastRaidPhase = tag.getInt("lastRaidPhase");
        data.nextPeriodicGameTime = tag.contains("nextPeriodicGameTime")
                ? tag.getLong("nextPeriodicGameTime") : -1L;
        // 10 is the compound tag type, so only compound entries are read.
        ListTag list = tag.getList("activeRaids", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag e = list.getCompound(i);
            UUID id = e.getUUID("nexusId");
            BlockPos origin = NbtUtils.readBlockPos(e, "origin").orElse(BlockPos.ZERO);
            long start = e.getLong("startGameTime");
            long[] chunks = e.contains("forcedChunks") ? e.getLongArray("forcedChunks") : new long[0];
            data.activeRaids.add(new ActiveRaid(id, origin, start, chunks));
        }
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        tag.putInt("lastRaidPhase", lastRaidPhase);
        // Written even when it is -1, so load restores the unscheduled state as well.
        tag.putLong("nextPeriodicGameTime", nextPeriodicGameTime);
        ListTag list = new ListTag();
        for (ActiveRaid entry : activeRaids) {
            CompoundTag e = new CompoundTag();
            e.putUUID("nexusId", entry.nexusId());
            e.put("origin", NbtUtils.writeBlockPos(entry.origin()));
            e.putLong("startGameTime", entry.startGameTime());
            e.putLongArray("forcedChunks", entry.forcedChunks());
            list.add(e);
        }
        tag.put("activeRaids", list);
        return tag;
    }

    /** 進行中リードの一覧。 */
    public List<ActiveRaid> getActiveRaids() {
        // Returns the live list rather than a copy; changes made through it do not call setDirty.
        return activeRaids;
    }

    public int getActiveRaidCount() {
        return activeRaids.size();
    }

    /** 進行中リードを一件追加する。 */
    public void addRaid(ActiveRaid raid) {
        // Duplicate nexusIds are not rejected; onNexusRemoved removes every entry that matches.
        activeRaids.add(raid);
        setDirty();
    }

    /**
     * 指定 Nexus のリードを片付ける。
     *
     * <p>{@link EventMobs} の origin を解放し、該当リードの強制ロードチャンクを解放して一覧から取り除く。
     * 取り除いたものがあり {@code broadcast} が真なら、終了メッセージを全プレイヤーへ流す。
     */
    public void onNexusRemoved(ServerLevel level, UUID nexusId, boolean broadcast) {
        // Runs even when no listed raid has this id.
        EventMobs.releaseOrigin(level.getServer(), EventMobs.Kind.NEXUS, nexusId.toString());
        boolean removed = false;
        // Walks the whole list instead of stopping at the first match, so every entry for the id
        // has its chunks released.
        Iterator<ActiveRaid> it = activeRaids.iterator();
        while (it.hasNext()) {
            ActiveRaid entry = it.next();
            if (entry.nexusId().equals(nexusId)) {
                RaidChunkLoader.release(level, entry.forcedChunks());
                it.remove();
                removed = true;
            }
        }
        // When nothing matched, nothing is marked dirty and no message is sent, so repeated calls
        // are quiet.
        if (removed) {
            setDirty();
            if (broadcast) {
                level.getServer().getPlayerList().broadcastSystemMessage(
                        Component.translatable("message.overgrown_vegetation.raid.ended"), false);
            }
        }
    }

    /**
     * リード進行を更新する。終わったリードの片付けと強制ロード範囲の縮小は、
     * 平和度や設定による早期 return より前に必ず行う。
     */
    public void tick(ServerLevel level) {
        OvergrownVegetationConfig.Common c = OvergrownVegetationConfig.COMMON;

        // Runs before the peaceful and config checks, so forced chunks of finished raids are still
        // released while raids are off.
        pruneFinishedRaids(level);
        shrinkForcedAreas(level);

        // 平和度の間は定期試行の予定時刻を後ろへずらし続け、リードは発生させない。
        if (Peaceful.is(level)) {
            // Only a schedule still in the future is pushed back, by 100 ticks per call, so it
            // stays ahead of the clock; -1 or a time already passed is left as is.
            if (nextPeriodicGameTime > level.getGameTime()) {
                nextPeriodicGameTime += 100L;
                setDirty();
            }
            return;
        }

        if (!c.raidEnabled.get()) {
            return;
        }
        int activationPhase = DesignData.phases().raidMinPhase();
        int phase = PhaseData.get(level).getPhase();
        if (phase < activationPhase) {
            return;
        }

        long now = level.getGameTime();
        // フェーズが最後にリードを出したフェーズより進んでいれば、定期試行より優先して昇進リードを試みる。
        if (lastRaidPhase < phase) {
            // promotionRetryGameTime starts at -1, so the first attempt is immediate. The method
            // returns whatever the outcome, so periodic attempts wait while a promotion is
            // pending.
            if (now >= promotionRetryGameTime) {
                tryPromotionRaid(level, phase, now);
            }
            return;
        }
        if (nextPeriodicGameTime < 0L) {
            // 初回は次回の定期試行時刻を決めるだけ。
            scheduleNextPeriodic(level, now);
            setDirty();
            return;
        }
        if (now < nextPeriodicGameTime) {
            return;
        }
        // The concurrency cap is checked before tryStartRaid, and reaching it counts as a failure.
        // For example, with a cap of 2, two active raids and raidRetryTicks 600, the next try is
        // at now + 600.
        if (activeRaids.size() < c.raidMaxConcurrent.get()
                && RaidController.tryStartRaid(level, null)) {
            scheduleNextPeriodic(level, now);
        } else {
            nextPeriodicGameTime = now + c.raidRetryTicks.get();
        }
        setDirty();
    }

    /**
     * フェーズが進んだときに、最後にリードを出したフェーズより先であれば昇進リードを試みる。
     * リード無効、または発生フェーズ未満なら何もしない。
     */
    public static void onPhaseAdvanced(ServerLevel level, int phase) {
        // The config and phase are checked before get, so nothing is loaded when raids cannot
        // start.
        if (!OvergrownVegetationConfig.COMMON.raidEnabled.get()) {
            return;
        }
        int activationPhase = DesignData.phases().raidMinPhase();
        if (phase < activationPhase) {
            return;
        }
        RaidData data = get(level);
        if (data.lastRaidPhase < phase) {
            data.tryPromotionRaid(level, phase, level.getGameTime());
        }
    }

    /** フェーズ昇進リードの試行と、成否に応じた次回スケジュール更新。 */
    private void tryPromotionRaid(ServerLevel level, int phase, long now) {
        // This path does not check raidMaxConcurrent.
        if (RaidController.tryStartRaid(level, null)) {
            // The phase is recorded only on success, so a failed promotion stays pending and is
            // tried again after raidRetryTicks.
            lastRaidPhase = phase;
            scheduleNextPeriodic(level, now);
        } else {
            // On failure the periodic time is set to the same point as the promotion retry. A
            // later success reschedules the periodic timer from that moment.
            nextPeriodicGameTime = now + OvergrownVegetationConfig.COMMON.raidRetryTicks.get();
            promotionRetryGameTime = nextPeriodicGameTime;
        }
        setDirty();
    }

    /** 設定の間隔範囲から乱数で次回の定期試行時刻を決める。 */
    private void scheduleNextPeriodic(ServerLevel level, long now) {
        OvergrownVegetationConfig.Common c = OvergrownVegetationConfig.COMMON;
        int min = c.raidPeriodicMinTicks.get();
        // max is clamped to at least min, and min is widened to long before subtracting. For
        // example, min 1000 and max 1500 give span 500 and an offset of floor(nextDouble × 501),
        // so the time lands between now + 1000 and now + 1500. If max < min, the time is exactly
        // now + min.
        int max = Math.max(min, c.raidPeriodicMaxTicks.get());
        long span = max - (long) min;
        nextPeriodicGameTime = now + min + (span <= 0 ? 0 : (long) (level.random.nextDouble() * (span + 1)));
    }

    /**
     * Nexus が居なくなったリードを取り除く。基点のチャンクとエンティティが読み込まれているときだけ
     * 確定させ、強制ロードチャンクと {@link EventMobs} の origin を解放する。
     */
    private void pruneFinishedRaids(ServerLevel level) {
        // A raid whose Nexus is missing while its origin is unloaded is kept and checked again on
        // later ticks.
        if (activeRaids.removeIf(raid -> {
            Entity nexus = level.getEntity(raid.nexusId());
            if (nexus == null || !nexus.isAlive()) {
                // 基点が未ロードだと Nexus が見えないだけの可能性があるので、ロード済みのときだけ片付ける。
                if (level.hasChunkAt(raid.origin())
                        && level.areEntitiesLoaded(ChunkPos.asLong(raid.origin()))) {
                    RaidChunkLoader.release(level, raid.forcedChunks());
                    EventMobs.releaseOrigin(level.getServer(), EventMobs.Kind.NEXUS, raid.nexusId().toString());
                    return true;
                }
                return false;
            }
            return false;
        })) {
            setDirty();
        }
    }

    /**
     * 各リードの強制ロードチャンクのうち、基点を中心とした設定半径の外にあるものを解放する。
     */
    private void shrinkForcedAreas(ServerLevel level) {
        // releaseOutside returning a different array reference is treated as a change; the same
        // reference leaves the entry alone.
        int radius = OvergrownVegetationConfig.COMMON.raidForceLoadRadius.get();
        boolean changed = false;
        for (int i = 0; i < activeRaids.size(); i++) {
            ActiveRaid raid = activeRaids.get(i);
            long[] shrunk = RaidChunkLoader.releaseOutside(
                    level, raid.forcedChunks(), new ChunkPos(raid.origin()), radius);
            if (shrunk != raid.forcedChunks()) {
                // The record is immutable, so it is replaced at the same index.
                activeRaids.set(i, new ActiveRaid(
                        raid.nexusId(), raid.origin(), raid.startGameTime(), shrunk));
                changed = true;
            }
        }
        if (changed) {
            setDirty();
        }
    }

    /** {@code from} から基点が最も近い進行中リード。無ければ null。 */
    @Nullable
    public ActiveRaid nearestRaid(BlockPos from) {
        // Compares squared distances; on a tie the earlier entry wins, and an empty list yields
        // null.
        ActiveRaid best = null;
        double bestDist = Double.MAX_VALUE;
        for (ActiveRaid r : activeRaids) {
            double d = r.origin().distSqr(from);
            if (d < bestDist) {
                bestDist = d;
                best = r;
            }
        }
        return best;
    }

    /**
     * 全リードを即時終了する。読み込まれている Nexus を消し、各リードの強制ロードチャンクと
     * {@link EventMobs} の origin を解放して一覧を空にする。
     */
    public void stopAllRaids(ServerLevel level) {
        // Only Nexus entities that are currently loaded are discarded; chunk and origin release
        // below covers every entry either way.
        for (ActiveRaid raid : new ArrayList<>(activeRaids)) {
            Entity nexus = level.getEntity(raid.nexusId());
            if (nexus != null) {
                nexus.discard();
            }
        }
        if (!activeRaids.isEmpty()) {
            for (ActiveRaid raid : activeRaids) {
                RaidChunkLoader.release(level, raid.forcedChunks());
                EventMobs.releaseOrigin(
                        level.getServer(), EventMobs.Kind.NEXUS, raid.nexusId().toString());
            }
            activeRaids.clear();
            setDirty();
        }
        // Logged on every call, even when no raid was running.
        OvergrownVegetation.LOGGER.info("全てのレイドを停止しました。");
    }
}
