/*
 * Turns chunks that fire has removed from the overgrowth ledger into the BURNT_WASTELAND biome,
 * and restores their biome once the configured burnt time has passed. A static listener registered
 * with LedgerShrink calls flip, which paints the chunk and stamps it in since with the PhaseData
 * clock. onLevelTick moves expired entries from since into pendingRevert and reverts up to four
 * loaded chunks per pass. onChunkLoad reverts pending chunks as they load. get caches one instance
 * per server, and save/load persist it.
 */
package com.veltera.overgrownvegetation.corruption.pushback;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.corruption.OvergrownBiomeConverter;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.phase.PhaseData;
import com.veltera.overgrownvegetation.port.event.tick.LevelTickEvent;
import com.veltera.overgrownvegetation.port.saved.OvSavedData;
import com.veltera.overgrownvegetation.registry.ModBiomes;

import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 燃えた荒地。火で台帳から外れたチャンクを焼けた荒地(BURNT_WASTELAND)に塗り、
 * 一定日数が過ぎたら元のバイオームへ戻す。
 *
 * <p>状態はオーバーワールドに1つの SavedData で持つ。未ロードのまま期限が来たチャンクは
 * pendingRevert に残し、ロードされた時に戻す。
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class BurntLand extends OvSavedData {

    public static final String ID = "overgrown_vegetation_burnt_land";

    /** 元のバイオームへ戻るまでの tick 数。 */
    public static long revertTicks() {
        // Days are converted at 24000 ticks each, and the cast truncates the result, so burntDays
        // 2.5 gives 60000 ticks.
        return (long) (DesignData.pushBack().fire.burntDays * 24000.0);
    }

    public static final OvSavedData.Factory<BurntLand> FACTORY = new OvSavedData.Factory<>(
            BurntLand::new, (tag, provider) -> load(tag), null);

    /** 荒地チャンク → 焼け始めた時刻(PhaseData の時計)。 */
    private final Long2LongOpenHashMap since = new Long2LongOpenHashMap();

    static {
        // 火で台帳から外れたチャンクは焼けた荒地にする。
        LedgerShrink.addListener((level, chunk, cause) -> cause == LedgerShrink.Cause.FIRE && flip(level, chunk));
    }

    /** クラス初期化でリスナー登録を確実に行わせる。 */
    public static void init() {
    }

    /** 戻し判定の間隔(tick)。 */
    private static final int CHECK_INTERVAL = 200;

    /** 台帳からは外したが、まだ元のバイオームへ戻していないチャンク(ロード時に戻す)。 */
    private final LongOpenHashSet pendingRevert = new LongOpenHashSet();

    /** サーバ1つに1インスタンスのキャッシュ。 */
    @Nullable
    private static BurntLand cached;
    @Nullable
    private static MinecraftServer cachedServer;

    public static BurntLand get(MinecraftServer server) {
        BurntLand c = cached;
        // A cache hit requires the very same server object. A different server falls through and
        // fetches its own data instead of reusing the previous server's instance.
        if (c != null && cachedServer == server) return c;
        // On a miss, the instance is obtained through FACTORY's loader and constructor under ID,
        // then cached together with the server it came from.
        BurntLand d = server.m_129783_().m_8895_().m_164861_(FACTORY.load(), FACTORY.constructor(), ID);
        cached = d;
        cachedServer = server;
        return d;
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        cached = null;
        cachedServer = null;
    }

    private static BurntLand load(CompoundTag tag) {
        BurntLand d = new BurntLand();
        long[] chunks = tag.m_128467_("chunks");
        long[] since = tag.m_128467_("since");
        // chunks and since are parallel arrays written by save. If their lengths differ, the extra
        // entries of the longer one are dropped.
        for (int i = 0; i < Math.min(chunks.length, since.length); i++) {
            d.since.put(chunks[i], since[i]);
        }
        for (long k : tag.m_128467_("pendingRevert")) {
            d.pendingRevert.add(k);
        }
        return d;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
        // Both arrays are filled in one pass in the same order, so index i of chunks pairs with
        // index i of since, which load relies on.
        long[] chunks = new long[since.size()];
        long[] times = new long[since.size()];
        int i = 0;
        for (var e : since.long2LongEntrySet()) {
            chunks[i] = e.getLongKey();
            times[i++] = e.getLongValue();
        }
        tag.m_128388_("chunks", chunks);
        tag.m_128388_("since", times);
        tag.m_128388_("pendingRevert", pendingRevert.toLongArray());
        return tag;
    }

    /** この位置のチャンクがいま焼けた荒地か。 */
    public static boolean isBurnt(ServerLevel level, BlockPos pos) {
        if (level.m_46472_() != Level.f_46428_) return false;
        // Shifting block coordinates right by 4 gives chunk coordinates, rounding toward negative
        // infinity: block x -1 is chunk -1, and block x 31 is chunk 1.
        return isBurntKey(level.m_7654_(), ChunkPos.m_45589_(pos.m_123341_() >> 4, pos.m_123343_() >> 4));
    }

    /** 同上のチャンクキー版。 */
    public static boolean isBurntKey(MinecraftServer server, long chunkKey) {
        BurntLand bl = get(server);
        // The emptiness test is only a fast exit. A chunk counts as burnt only while it is in
        // since, so an expired chunk already moved to pendingRevert reads as not burnt even before
        // its biome is restored.
        return !bl.since.isEmpty() && bl.since.containsKey(chunkKey);
    }

    /** チャンクを焼けた荒地へ転じる。オーバーワールド以外なら何もせず false。 */
    public static boolean flip(ServerLevel level, LevelChunk chunk) {
        if (level.m_46472_() != Level.f_46428_) return false;
        BurntLand bl = get(level.m_7654_());
        long key = chunk.m_7697_().m_45588_();
        OvergrownBiomeConverter.paintWhole(level, chunk, ModBiomes.BURNT_WASTELAND);
        // The PhaseData clock is used because onLevelTick measures age against that same clock.
        // Flipping an already burnt chunk restarts its timer.
        bl.since.put(key, PhaseData.get(level).clock(level.m_7654_()));
        // Dropping a pending revert keeps a chunk that burns again from being restored when it
        // next loads.
        bl.pendingRevert.remove(key);
        bl.m_77762_();
        OvergrownVegetation.LOGGER.info("焼けた荒地: チャンク {}({} 日で元のバイオームへ)",
                chunk.m_7697_(), revertTicks() / 24000.0);
        return true;
    }

    /**
     * 元のバイオームへ戻し、台帳と pendingRevert から外す。
     * 中央が荒地のままで、再び腐食台帳に載っていない時だけバイオームを戻す。
     */
    public static void revert(ServerLevel level, LevelChunk chunk) {
        BurntLand bl = get(level.m_7654_());
        long key = chunk.m_7697_().m_45588_();
        // The biome is sampled at a position derived from the chunk position and the level's
        // m_5736_ value. If that biome is no longer BURNT_WASTELAND, or the chunk is overgrown
        // again, the biome is left alone, but the bookkeeping below is still cleared.
        var holder = level.m_204166_(chunk.m_7697_().m_151394_(level.m_5736_()));
        if (holder.m_203565_(ModBiomes.BURNT_WASTELAND) && !PhaseData.get(level).isOvergrownChunk(chunk.m_7697_())) {
            OvergrownBiomeConverter.restoreOriginal(level, chunk);
        }
        boolean known = bl.since.containsKey(key);
        bl.since.remove(key);
        // The non-short-circuit | makes pendingRevert.remove run even when the chunk was still in
        // since. The data is flagged only if either collection actually changed.
        if (known | bl.pendingRevert.remove(key)) bl.m_77762_();
    }

    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level) || level.m_46472_() != Level.f_46428_) return;
        // The check runs only when the level's m_46467_ value is a multiple of 200.
        if ((level.m_46467_() % CHECK_INTERVAL) != 0) return;
        BurntLand bl = get(level.m_7654_());
        if (bl.since.isEmpty()) return;
        long now = PhaseData.get(level).clock(level.m_7654_());
        int n = 0;
        // 期限を過ぎたチャンクを台帳から外す。ロード済みなら最大4つまでその場で戻し、残りはロード時に戻す。
        for (var it = bl.since.long2LongEntrySet().fastIterator(); it.hasNext() && n < 4; ) {
            var e = it.next();
            // Example: with revertTicks 72000, a chunk stamped at clock 1000 is skipped until now
            // reaches 73000.
            if (now - e.getLongValue() < revertTicks()) continue;
            long key = e.getLongKey();
            LevelChunk chunk = level.m_7726_().m_7131_(ChunkPos.m_45592_(key), ChunkPos.m_45602_(key));
            // The key goes into pendingRevert before any revert. An unloaded chunk is then still
            // restored by onChunkLoad, and revert removes the key again for a chunk that is loaded
            // now.
            it.remove();
            bl.m_77762_();
            bl.pendingRevert.add(key);
            // Unloaded chunks do not count toward the limit of four, so one pass can move any
            // number of expired unloaded entries.
            if (chunk == null) continue;
            revert(level, chunk);
            n++;
        }
    }

    @SubscribeEvent
    public static void onChunkLoad(ChunkEvent.Load event) {
        if (!(event.getLevel() instanceof ServerLevel level) || level.m_46472_() != Level.f_46428_) return;
        BurntLand bl = get(level.m_7654_());
        // Only LevelChunk instances are scheduled below. Other chunk types stay pending.
        if (bl.pendingRevert.isEmpty() || !bl.pendingRevert.contains(event.getChunk().m_7697_().m_45588_())) return;
        // ロード処理中には戻さず、サーバのタスクとして後で戻す。
        if (event.getChunk() instanceof LevelChunk chunk) {
            level.m_7654_().execute(() -> revert(level, chunk));
        }
    }

    /** テスト用: 焼け始めを n tick 前へずらす。 */
    public static void ageForTests(ServerLevel level, ChunkPos pos, long ticks) {
        BurntLand bl = get(level.m_7654_());
        if (bl.since.containsKey(pos.m_45588_())) {
            bl.since.put(pos.m_45588_(), bl.since.get(pos.m_45588_()) - ticks);
        }
    }

    /** テスト用: 戻し判定を即時に走らせる。 */
    public static void checkNowForTests(ServerLevel level, ChunkPos pos) {
        BurntLand bl = get(level.m_7654_());
        long now = PhaseData.get(level).clock(level.m_7654_());
        // Unlike onLevelTick, this path never adds to pendingRevert. An unexpired entry, or one
        // whose chunk is not loaded, stays in since unchanged.
        if (!bl.since.containsKey(pos.m_45588_()) || now - bl.since.get(pos.m_45588_()) < revertTicks()) return;
        LevelChunk chunk = level.m_7726_().m_7131_(pos.f_45578_, pos.f_45579_);
        if (chunk == null) return;
        bl.since.remove(pos.m_45588_());
        revert(level, chunk);
    }
}
