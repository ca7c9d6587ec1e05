/*
 * Persists and advances earthquake events on the server. Each ActiveQuake waits for its forced
 * chunks and resolves a surface height, then moves by elapsed ticks through a warning shake,
 * wave-by-wave carving of a fissure, an eruption at the fissure's center floor and a one-time
 * finishing pass, and is removed once the eruption window ends. tick walks the active list and
 * hands per-quake work to advance, which builds a new EarthquakeFissure from the quake's fields
 * for each step that needs one. Erupted rift centers are kept in a saved list and mirrored into a
 * static volatile array, and a static flag reports whether any quake is erupting. Timings are read
 * from the common config on every call.
 */
package com.veltera.overgrownvegetation.quake;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.config.OvergrownVegetationConfig;
import com.veltera.overgrownvegetation.difficulty.DifficultySetting;
import com.veltera.overgrownvegetation.difficulty.WorldDifficultyData;
import com.veltera.overgrownvegetation.network.EarthquakeShakePayload;
import com.veltera.overgrownvegetation.phase.TreeCanopyGroundFinder;
import com.veltera.overgrownvegetation.port.network.PacketDistributor;
import com.veltera.overgrownvegetation.port.saved.OvSavedData;
import com.veltera.overgrownvegetation.raid.RaidChunkLoader;
import com.veltera.overgrownvegetation.registry.ModSounds;
import com.veltera.overgrownvegetation.spore.field.SporeFieldServer;
import com.veltera.overgrownvegetation.util.LoadedChunks;

import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

public final class EarthquakeData extends OvSavedData {

    private static final String ID = "overgrown_vegetation_earthquake";

    /**
     * The loader ignores the provider argument and rebuilds state from the tag alone; get passes
     * the loader and constructor on.
     */
    public static final OvSavedData.Factory<EarthquakeData> FACTORY =
            new OvSavedData.Factory<>(EarthquakeData::new, (tag, p) -> load(tag), null);

    /**
     * Shared by the whole server rather than per instance; tick rewrites it each call from the
     * quakes that remain, and it is cleared when the server stops.
     */
    private static volatile boolean eruptionActive = false;

    /**
     * Maximum wait for forced chunks before advance loads them itself; 200 ticks is ten seconds at
     * the normal 20 ticks per second.
     */
    private static final int FORCE_LOAD_WAIT_TICKS = 200;

    public static boolean isEruptionActive() {
        return eruptionActive;
    }

    /** サーバー停止で静的フラグを必ず落とす（別ワールドへの持ち越し防止）。 */
    @Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
    public static final class StopEvents {
        /**
         * Only eruptionActive is reset here; the RIFTS array is replaced only by clearCache, load
         * or a rift change.
         */
        private StopEvents() {}

        @SubscribeEvent
        public static void onServerStopped(ServerStoppedEvent event) {
            eruptionActive = false;
        }
    }

    /** 1本の進行中地割れ。 */
    static final class ActiveQuake {
        long id;
        /** 発生地点の X（サブブロック精度）。 */
        double ex;
        /** 発生地点の Z（サブブロック精度）。 */
        double ez;
        /** 基準Y（未解決は Integer.MIN_VALUE）。 */
        int ey = Integer.MIN_VALUE;
        float yaw;
        int length;
        int width;
        /**
         * Falls back to -30 in load when the saved tag has no floorY entry.
         */
        int floorY;
        long seed;
        /** 噴火地点（割れ目中心の床）。eruptY が Integer.MIN_VALUE なら未決定。 */
        int eruptX;
        int eruptY = Integer.MIN_VALUE;
        int eruptZ;
        /** 開始（警告開始）のゲームTick（未開始は -1）。 */
        long startGameTime = -1L;
        /** 掘削済みのウェーブ数（0..carveSpan）。 */
        int carvedWaves;
        /** 形成フェーズ完了済み。 */
        boolean finalizedFissure;
        /**
         * Saved with the quake, so the begin message is not broadcast again after a reload.
         */
        boolean announcedBegin;
        /** 噴火が始まったか。噴火地点は eruptX/eruptY/eruptZ に保存する。 */
        boolean eruptionStarted;
        /**
         * Negative means the fissure sound has not played; because it is saved, the sound is not
         * replayed after a reload.
         */
        long lastFissureSoundTime = -1L;
        /** 強制ロードしたチャンク（RaidChunkLoader 経由で解放）。 */
        long[] forcedChunks = new long[0];
        /** 掘削で共有する列マップ（形成完了で破棄）。 */
        EarthquakeFissure.ColumnIndex columnIndex;
        /** 強制ロードしたチャンクの読み込み待ち開始Tick（-1=未待機）。経過後は未ロードのチャンクを直接読み込んで続行。 */
        long forceWaitStart = -1L;
        /** 割れ目周辺チャンクの待機開始Tick（-1=未待機）。経過後は未ロードでも続行。 */
        long crackWaitStart = -1L;
    }

    /** 掘削ウェーブ数（形成Tick − プレシェイクTick、最低1）。 */
    static int carveSpan() {
        OvergrownVegetationConfig.Common c = OvergrownVegetationConfig.COMMON;
        // If quakeFormTicks is not larger than quakePreShakeTicks the difference is zero or
        // negative and the result clamps to 1, so division-free modulo and loop bounds stay
        // positive; e.g. 200 and 100 give 100 waves.
        return Math.max(1, c.quakeFormTicks.get() - c.quakePreShakeTicks.get());
    }

    /**
     * Quakes in start order; tick advances them in this order and drops each one whose advance
     * reports completion.
     */
    private final List<ActiveQuake> active = new ArrayList<>();
    /** 噴火した地割れ中心（床のブロック位置キー）。 */
    private final LongArrayList rifts = new LongArrayList();
    /**
     * Snapshot of rifts, replaced by a new array on every change instead of mutated, so static
     * readers always see a complete array without touching the instance.
     */
    private static volatile long[] RIFTS = new long[0];

    public static void clearCache() {
        RIFTS = new long[0];
    }

    public static long[] riftCenters() {
        return RIFTS;
    }

    /** 噴火中（噴火開始から継続時間内）の地割れの噴火地点チャンク群。 */
    public long[] eruptingChunks(long gameTime) {
        OvergrownVegetationConfig.Common c = OvergrownVegetationConfig.COMMON;
        // Eruption window end in ticks after start: e.g. preShake 100, span 100, eruptStart 40 and
        // duration 300 give 100 + 40 + 300 = 440, the same formula advance uses.
        long eruptEnd = c.quakePreShakeTicks.get() + Math.min(carveSpan(), c.quakeEruptStartTicks.get())
                + c.quakeEruptDurationTicks.get();
        LongArrayList out = new LongArrayList();
        for (ActiveQuake q : active) {
            // A quake counts only after its eruption point is set and while its elapsed time is
            // below the window end.
            if (q.eruptionStarted && q.eruptY != Integer.MIN_VALUE && gameTime - q.startGameTime < eruptEnd) {
                // The shift floors toward negative infinity, so eruptX -17 maps to chunk -2.
                out.add(ChunkPos.m_45589_(q.eruptX >> 4, q.eruptZ >> 4));
            }
        }
        return out.toLongArray();
    }

    /** テスト用: 割れ目中心を直接追加。 */
    public void addRiftForTests(BlockPos floor) {
        rifts.add(floor.m_121878_());
        RIFTS = rifts.toLongArray();
    }

    /** テスト用: 割れ目中心を直接除去。 */
    public void removeRiftForTests(BlockPos floor) {
        // rem removes one occurrence, so a floor added twice stays listed once.
        rifts.rem(floor.m_121878_());
        RIFTS = rifts.toLongArray();
    }

    private EarthquakeData() {}

    public static EarthquakeData get(ServerLevel level) {
        // Returns the stored instance under ID, or creates one with FACTORY's constructor when
        // none exists yet.
        return level.m_7654_().m_129783_().m_8895_()
                .m_164861_(FACTORY.load(), FACTORY.constructor(), ID);
    }

    private static EarthquakeData load(CompoundTag tag) {
        EarthquakeData d = new EarthquakeData();
        // 10 = CompoundTag
        ListTag list = tag.m_128437_("active", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag t = list.m_128728_(i);
            ActiveQuake q = new ActiveQuake();
            q.id = t.m_128454_("id");
            q.ex = t.m_128459_("ex");
            q.ez = t.m_128459_("ez");
            // Missing keys restore the Integer.MIN_VALUE sentinel, matching save, which omits ey
            // and the eruption coordinates while unresolved.
            q.ey = t.m_128441_("ey") ? t.m_128451_("ey") : Integer.MIN_VALUE;
            q.yaw = t.m_128457_("yaw");
            q.length = t.m_128451_("length");
            q.width = t.m_128451_("width");
            q.floorY = t.m_128441_("floorY") ? t.m_128451_("floorY") : -30;
            q.seed = t.m_128454_("seed");
            if (t.m_128441_("eruptY")) {
                q.eruptX = t.m_128451_("eruptX");
                q.eruptY = t.m_128451_("eruptY");
                q.eruptZ = t.m_128451_("eruptZ");
            }
            q.startGameTime = t.m_128441_("startGameTime") ? t.m_128454_("startGameTime") : -1L;
            q.carvedWaves = t.m_128451_("carvedWaves");
            q.finalizedFissure = t.m_128471_("finalizedFissure");
            q.announcedBegin = t.m_128471_("announcedBegin");
            q.eruptionStarted = t.m_128471_("eruptionStarted");
            q.lastFissureSoundTime = t.m_128441_("lastFissureSoundTime") ? t.m_128454_("lastFissureSoundTime") : -1L;
            // forceWaitStart, crackWaitStart and columnIndex are not read here, so after a reload
            // any chunk wait starts over and the column map is rebuilt.
            q.forcedChunks = t.m_128441_("forcedChunks") ? t.m_128467_("forcedChunks") : new long[0];
            d.active.add(q);
        }
        for (long r : tag.m_128467_("rifts")) {
            d.rifts.add(r);
        }
        // Loading overwrites the static cache with this instance's rifts.
        RIFTS = d.rifts.toLongArray();
        return d;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
        ListTag list = new ListTag();
        for (ActiveQuake q : active) {
            CompoundTag t = new CompoundTag();
            t.m_128356_("id", q.id);
            t.m_128347_("ex", q.ex);
            t.m_128347_("ez", q.ez);
            if (q.ey != Integer.MIN_VALUE) {
                t.m_128405_("ey", q.ey);
            }
            t.m_128350_("yaw", q.yaw);
            t.m_128405_("length", q.length);
            t.m_128405_("width", q.width);
            t.m_128405_("floorY", q.floorY);
            t.m_128356_("seed", q.seed);
            if (q.eruptY != Integer.MIN_VALUE) {
                t.m_128405_("eruptX", q.eruptX);
                t.m_128405_("eruptY", q.eruptY);
                t.m_128405_("eruptZ", q.eruptZ);
            }
            // A startGameTime of -1 is written as is and read back as -1, so an unstarted quake
            // stays unstarted.
            t.m_128356_("startGameTime", q.startGameTime);
            t.m_128405_("carvedWaves", q.carvedWaves);
            t.m_128379_("finalizedFissure", q.finalizedFissure);
            t.m_128379_("announcedBegin", q.announcedBegin);
            t.m_128379_("eruptionStarted", q.eruptionStarted);
            t.m_128356_("lastFissureSoundTime", q.lastFissureSoundTime);
            t.m_128388_("forcedChunks", q.forcedChunks);
            list.add(t);
        }
        tag.m_128365_("active", list);
        tag.m_128388_("rifts", rifts.toLongArray());
        return tag;
    }

    void begin(ActiveQuake quake) {
        active.add(quake);
        // The flag is set on every start so the new quake is included in the next save.
        m_77762_();
    }

    public boolean hasActive() {
        return !active.isEmpty();
    }

    public int stopAll(ServerLevel overworld) {
        int n = active.size();
        // Releases the forced chunks of each quake before the list is emptied; rifts and
        // eruptionActive are left alone, and the next tick clears the flag once the list is empty.
        for (ActiveQuake q : active) {
            RaidChunkLoader.release(overworld, q.forcedChunks);
        }
        active.clear();
        m_77762_();
        return n;
    }

    void tick(ServerLevel level) {
        // With no quakes the flag drops at once, even if the previous tick had an erupting quake.
        if (active.isEmpty()) {
            eruptionActive = false;
            return;
        }
        boolean changed = false;
        boolean eruptingNow = false;
        Iterator<ActiveQuake> it = active.iterator();
        while (it.hasNext()) {
            ActiveQuake q = it.next();
            if (advance(level, q)) {
                it.remove();
                changed = true;
            } else {
                // Any quake still in progress marks the data changed, because advance may have
                // updated its fields.
                changed = true;
                if (q.eruptionStarted) {
                    eruptingNow = true;
                }
            }
        }
        // Derived only from quakes that did not finish this tick, so a quake that finishes no
        // longer counts.
        eruptionActive = eruptingNow;
        if (changed) {
            m_77762_();
        }
    }

    /** @return 完了（消滅）なら true */
    private boolean advance(ServerLevel level, ActiveQuake q) {
        OvergrownVegetationConfig.Common c = OvergrownVegetationConfig.COMMON;
        long now = level.m_46467_();

        // 開始時: 強制ロードしたチャンクを待ってから基準Yを解決
        if (q.startGameTime < 0L) {
            // Start stage: runs until startGameTime is set, so ey and the elapsed-time clock are
            // fixed only after the chunk wait ends.
            if (!forcedChunksLoaded(level, q)) {
                if (q.forceWaitStart < 0) {
                    q.forceWaitStart = now;
                }
                // Waits up to FORCE_LOAD_WAIT_TICKS for the forced chunks; after that, any chunk still not
                // loaded is loaded synchronously so the quake cannot stall forever.
                if (now - q.forceWaitStart < FORCE_LOAD_WAIT_TICKS) {
                    // Returning false keeps the quake active while the timer runs; forceWaitStart
                    // is not saved, so a reload restarts the 200-tick wait.
                    return false;
                }
                // タイムアウト: 未ロードのチャンクを直接読み込む
                for (long packed : q.forcedChunks) {
                    if (level.m_7726_().m_7131_(ChunkPos.m_45592_(packed), ChunkPos.m_45602_(packed)) == null) {
                        level.m_6325_(ChunkPos.m_45592_(packed), ChunkPos.m_45602_(packed));
                    }
                }
            }
            // 発生地点のチャンクを読み込んでから地表の高さを解決
            int sx = Mth.m_14107_(q.ex);
            int sz = Mth.m_14107_(q.ez);
            // Loads the origin chunk so resolveSurface reads real terrain rather than an empty
            // column.
            level.m_6325_(sx >> 4, sz >> 4);
            q.ey = resolveSurface(level, sx, sz);
            q.startGameTime = now;
        }

        if (!q.announcedBegin) {
            level.m_7654_().m_6846_().m_240416_(
                    Component.m_237115_("message.overgrown_vegetation.quake.begin"), false);
            q.announcedBegin = true;
        }

        int preShake = c.quakePreShakeTicks.get();
        int formTicks = c.quakeFormTicks.get();
        // 掘削ウェーブはプレシェイク後から形成終了までの各Tickに1つずつ割り当てる
        int span = carveSpan();
        int formEnd = formTicks;

        // Elapsed ticks since the start stage ended; every phase below is keyed on this value, so
        // skipped ticks are caught up rather than lost.
        long t = now - q.startGameTime;
        long eruptEnd = preShake + Math.min(span, c.quakeEruptStartTicks.get())
                + (long) c.quakeEruptDurationTicks.get();

        // 画面揺れ: 形成終了＋フェードアウト＋20Tickまで10Tickごとに送信
        int fadeOut = c.quakeFadeOutTicks.get();
        int shakeDur = formEnd + fadeOut + 20;
        // The modulo uses world time rather than t, so sends land on multiples of 10 game ticks;
        // e.g. formEnd 200 and fadeOut 40 keep sending until t reaches 260.
        if (t <= shakeDur && now % 10L == 0L) {
            PacketDistributor.sendToPlayersInDimension(level, new EarthquakeShakePayload(
                    q.ex, q.ey, q.ez, (int) Math.max(0, t), preShake, span, fadeOut,
                    c.quakeShakeIntensity.get().floatValue(), c.quakeShakeRadius.get()));
        }

        // 地鳴り音を最初の1回だけ発生地点から再生し、最寄りプレイヤーまでの距離を記録する
        if (q.lastFissureSoundTime < 0L) {
            level.m_6263_(null, q.ex, q.ey, q.ez, ModSounds.EARTHQUAKE_FISSURE.get(), SoundSource.HOSTILE, 8.0F, 1.0F);
            q.lastFissureSoundTime = now;
            double nearest2 = Double.MAX_VALUE;
            for (ServerPlayer p : level.m_6907_()) {
                // Squared distance is compared, and the square root is taken only for the log
                // line; with no players the log shows "?".
                nearest2 = Math.min(nearest2, p.m_20275_(q.ex, q.ey, q.ez));
            }
            OvergrownVegetation.LOGGER.info("地割れ演出: 土砂崩れの音を発生地点 ({}, {}, {}) から再生(画面の揺れ始めと同時)。最寄りプレイヤーまで {} ブロック(減衰 1024)。",
                    Mth.m_14107_(q.ex), q.ey, Mth.m_14107_(q.ez),
                    nearest2 == Double.MAX_VALUE ? "?" : String.valueOf((int) Math.sqrt(nearest2)));
        }

        // --- 形成フェーズ: プレシェイク中は掘らずにアウトラインだけ表示 ---
        if (t < preShake) {
            // 警告期間の最後60Tickで4Tickごとにアウトラインを表示
            if (preShake - t <= 60 && now % 4L == 0L) {
                // Only the final 60 warning ticks show the outline, refreshed every 4 ticks; e.g.
                // preShake 100 shows it from t = 40.
                new EarthquakeFissure(level, q, span).warnOutline();
            }
        } else if (t < formEnd) {
            // 経過時間ぶんの掘削ウェーブをまとめて消化
            EarthquakeFissure fissure = new EarthquakeFissure(level, q, span);
            // Wave index that should be reached by now; waves run from the saved count up to it,
            // so if carvedWaves is 2 and due is 5, waves 2 to 5 run in one call, capped at span.
            int due = (int) (t - preShake);
            while (q.carvedWaves <= due && q.carvedWaves < span) {
                // With terrain damage off the wave counter still advances, so timing is unchanged
                // but no blocks are carved.
                if (terrainDamage(level)) {
                    fissure.carveWave(q.carvedWaves);
                }
                q.carvedWaves++;
            }
        }

        // --- 噴火開始: 割れ目中心の床に噴火地点を決める ---
        if (t >= preShake + Math.min(span, c.quakeEruptStartTicks.get()) && !q.eruptionStarted) {
            EarthquakeFissure fissure = new EarthquakeFissure(level, q, span);
            int[] c0 = fissure.centerFloorPoint();
            q.eruptX = c0[0];
            q.eruptY = c0[1];
            q.eruptZ = c0[2];
            q.eruptionStarted = true;
            // 割れ目中心を登録
            rifts.add(BlockPos.m_121882_(q.eruptX, q.eruptY, q.eruptZ));
            RIFTS = rifts.toLongArray();
            // 噴火地点のチャンクをスポア場に通知
            SporeFieldServer.onRiftErupt(q.eruptX >> 4, q.eruptZ >> 4);
            // 噴火音を各プレイヤーの位置で再生
            for (ServerPlayer p : level.m_6907_()) {
                level.m_6263_(null, p.m_20185_(), p.m_20186_(), p.m_20189_(),
                        SoundEvents.f_215771_, SoundSource.AMBIENT, 0.9F, 0.55F);
            }
            level.m_7654_().m_6846_().m_240416_(
                    Component.m_237115_("message.overgrown_vegetation.quake.erupt"), false);
        }

        // --- 噴火中: 一定間隔でスポア噴出とシダの発生 ---
        if (q.eruptionStarted && t < eruptEnd) {
            // Ticks since the eruption began; it is 0 on the tick that starts the eruption, so
            // spores and ferns fire at once when t lands exactly on the start.
            long dt = t - (preShake + Math.min(span, c.quakeEruptStartTicks.get()));
            EarthquakeFissure fissure = new EarthquakeFissure(level, q, span);
            // Intervals are clamped to at least 1 so a zero config value cannot cause division by
            // zero.
            if (dt % Math.max(1, c.quakeEruptIntervalTicks.get()) == 0L) {
                fissure.eruptSpores();
            }
            if (dt % Math.max(1, c.quakeEruptFernIntervalTicks.get()) == 0L) {
                fissure.spawnRandomFerns();
            }
        }

        // --- 形成完了（1回のみ）: 残りの掘削、仕上げ、バイオーム変換、強制ロードの張り替え ---
        if (t >= formEnd && !q.finalizedFissure) {
            EarthquakeFissure fissure = new EarthquakeFissure(level, q, span);
            // 割れ目周辺のチャンクが未ロードなら最大200Tick待ち、その後はそのまま続行する
            if (terrainDamage(level) && !crackChunksReady(level, fissure)) {
                if (q.crackWaitStart < 0) {
                    q.crackWaitStart = now;
                }
                // Returning early skips the completion check, so the quake cannot be removed
                // before finalizing; crackWaitStart is not saved, so a reload restarts the wait.
                if (now - q.crackWaitStart < 200L) {
                    return false;
                }
            }
            // Finishes any waves that elapsed time never reached, for example after a tick gap or
            // a short span.
            while (q.carvedWaves < span) {
                if (terrainDamage(level)) {
                    fissure.carveWave(q.carvedWaves);
                }
                q.carvedWaves++;
            }
            if (terrainDamage(level)) {
                fissure.dryFissure();
                fissure.settleWater();
                fissure.lineWithCorruption();
                fissure.spawnPeripheralCracks();
            }
            // Biome conversion depends only on its config switch, not on the terrain damage
            // setting.
            if (c.quakeConvertBiome.get()) {
                fissure.convertBiome();
            }
            q.finalizedFissure = true;
            // The column map is dropped because no more carving follows.
            q.columnIndex = null;
            RaidChunkLoader.release(level, q.forcedChunks);
            // 噴火ハザード範囲のチャンクを強制ロード（読み込みはしない）
            int eruptR = c.quakeEruptHazardRadiusChunks.get();
            // The hazard area is centered on the quake origin, not the erupt point, and the
            // previous forced set is released first so each quake holds one set at a time.
            q.forcedChunks = eruptR > 0
                    ? RaidChunkLoader.forceWithoutLoading(level,
                            new BlockPos(Mth.m_14107_(q.ex), q.ey, Mth.m_14107_(q.ez)), eruptR)
                    : new long[0];
        }

        // Removal needs both finalization and the end of the eruption window; if the window ends
        // before formEnd, the quake is removed on the same tick it finalizes.
        if (q.finalizedFissure && t >= eruptEnd) {
            RaidChunkLoader.release(level, q.forcedChunks);
            return true;
        }
        return false;
    }

    /** 割れ目に関わる各チャンクの近傍がすべてロード済みか。 */
    private static boolean crackChunksReady(ServerLevel level, EarthquakeFissure fissure) {
        // Chunk keys are collected into a set so each chunk is checked once; an empty set counts
        // as ready.
        LongOpenHashSet chunks = new LongOpenHashSet();
        fissure.crackChunks(chunks);
        LongIterator lit = chunks.iterator();
        while (lit.hasNext()) {
            long packed = lit.nextLong();
            if (!LoadedChunks.neighbourhoodLoaded(
                    level, ChunkPos.m_45592_(packed), ChunkPos.m_45602_(packed))) {
                return false;
            }
        }
        return true;
    }

    private static boolean forcedChunksLoaded(ServerLevel level, ActiveQuake q) {
        for (long packed : q.forcedChunks) {
            // A null result counts the chunk as not yet loaded, so one missing chunk keeps the
            // quake waiting.
            if (level.m_7726_().m_7131_(ChunkPos.m_45592_(packed), ChunkPos.m_45602_(packed)) == null) {
                return false;
            }
        }
        return true;
    }

    private static int resolveSurface(ServerLevel level, int x, int z) {
        // Prefers the canopy ground finder's surface and falls back to the motion-blocking
        // heightmap that ignores leaves when it finds nothing.
        BlockPos top = TreeCanopyGroundFinder
                .findSpawnSurface(level, x, z);
        if (top != null) {
            return top.m_123342_();
        }
        return level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
    }

    private static boolean terrainDamage(ServerLevel level) {
        // Gates carving and the finishing steps only; warnings, shaking, sounds and eruption still
        // run when it is off.
        return WorldDifficultyData.on(level.m_7654_(), DifficultySetting.TERRAIN_DAMAGE);
    }
}
