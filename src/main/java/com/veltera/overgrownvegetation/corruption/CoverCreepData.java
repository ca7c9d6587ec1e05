/*
 * Records which eligible blocks are being crept over, storing each as a packed start tick and side
 * mask in its chunk's COVER_CREEP attachment, and mirrors changes to clients. Records appear when
 * such a block is placed beside cover or a corrupted block, or when cover lands next to one via
 * onCovered and spreadFrom. Each new record schedules its chunk in CoverCreepChain, which later
 * covers finished records. Neighbor updates, uncovering and the chain remove records, and
 * uncovering stamps COVER_PEELED to hold creep off for a grace period. Server-side changes queue
 * in PENDING until flush; sendAll and accept handle snapshots and client application.
 */
package com.veltera.overgrownvegetation.corruption;

import com.veltera.overgrownvegetation.ModTags;
import com.veltera.overgrownvegetation.network.CoverCreepPayload;
import com.veltera.overgrownvegetation.port.attachment.OvAttach;
import com.veltera.overgrownvegetation.port.network.PacketDistributor;
import com.veltera.overgrownvegetation.registry.ModAttachments;

import it.unimi.dsi.fastutil.longs.Long2LongMap;
import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 被覆の拡がり状態を持つやつ。チャンクの
 * {@link com.veltera.overgrownvegetation.registry.ModAttachments#COVER_CREEP}
 * に位置ごとの <b>拡がり開始tick &lt;&lt; 6 ｜ 向きビット</b> を保存する
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class CoverCreepData {

    /**
     * クライアントへ未送信の変更（値が {@link #REMOVED_MARK} なら削除）
     */
    private static final Map<ResourceKey<Level>, Map<net.minecraft.world.level.ChunkPos, Long2LongOpenHashMap>>
            PENDING = new HashMap<>();
    /**
     * 削除または記録なしを表す値
     */
    private static final long REMOVED_MARK = Long.MIN_VALUE;
    /**
     * 被覆がはがれた位置に再び拡がらない猶予tick
     */
    public static final long PEEL_GRACE_TICKS = 12_000L;
    private CoverCreepData() {
    }

    public static long startTick(long entry) {
        // The arithmetic shift keeps the sign. Example: entry 64005 gives start tick 1000, and
        // sides gives 64005 & 63 = 5.
        return entry >> 6;
    }

    public static int sides(long entry) {
        return (int) (entry & 63L);
    }

    public static boolean eligible(BlockState state) {
        // Corrupted blocks are excluded here, so they only ever act as sources and never receive
        // creep records.
        return !state.m_60795_()
                && state.m_60799_() == RenderShape.MODEL
                && state.m_60815_()
                && !state.m_204336_(ModTags.CORRUPTED);
    }

    /**
     * 拡がりの元になるブロック（汚染ブロック）か
     */
    public static boolean source(BlockState state) {
        return state.m_204336_(ModTags.CORRUPTED) && state.m_60815_();
    }

    @SubscribeEvent
    public static void onPlaced(BlockEvent.EntityPlaceEvent event) {
        if (event.getLevel() instanceof ServerLevel level) {
            placed(level, event.getPos(), event.getPlacedBlock());
        }
    }

    /**
     * 置かれたブロックが被覆や汚染ブロックに隣接していれば拡がりを登録する
     *
     * @return 登録したか
     */
    public static boolean placed(ServerLevel level, BlockPos pos, BlockState state) {
        // A block that is already covered, or that was uncovered less than PEEL_GRACE_TICKS ago,
        // is not registered.
        if (!eligible(state) || OvergrownLayerData.isCovered(level, pos)) {
            return false;
        }
        if (inPeelGrace(level, level.m_6325_(pos.m_123341_() >> 4, pos.m_123343_() >> 4), pos)) {
            return false;
        }
        int sides = 0;
        for (Direction side : CoverCreep.FROM) {
            BlockPos neighbor = pos.m_121945_(side);
            // A side counts when that neighbor is covered or is itself a corrupted source block.
            if (OvergrownLayerData.isCovered(level, neighbor) || source(level.m_8055_(neighbor))) {
                sides |= 1 << side.ordinal();
            }
        }
        if (sides == 0) {
            return false;
        }
        LevelChunk chunk = level.m_6325_(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
        // Example: placed at tick 1000 with cover below and to the north gives 1000 << 6 | 5 =
        // 64005. Unlike spreadFrom, put replaces any existing record, restarting its timer.
        long entry = level.m_46467_() << 6 | sides;
        OvAttach.getData(chunk, ModAttachments.COVER_CREEP.get()).put(pos.m_121878_(), entry);
        chunk.m_8092_(true);
        // Queued so the next flush tells tracking clients; the chunk becomes due once the creep
        // duration from now has passed.
        pending(level, chunk.m_7697_()).put(pos.m_121878_(), entry);
        CoverCreepChain.track(level, chunk.m_7697_().m_45588_(), level.m_46467_() + CoverCreepChain.durationTicks());
        return true;
    }

    /**
     * 拡がりを次へつなぐブロックか
     */
    public static boolean chains(BlockState state) {
        // Also requires CorruptionRegistry.coversInPlace to accept the state, so a merely eligible
        // block does not pass creep on.
        return eligible(state) && CorruptionRegistry.coversInPlace(state);
    }

    /**
     * 被覆された位置から周りのブロックへ拡がりを登録する
     */
    public static void spreadFrom(ServerLevel level, BlockPos stamped) {
        if (CorruptionSwitch.isOff()) {
            return;
        }
        long now = level.m_46467_();
        for (Direction side : CoverCreep.FROM) {
            // Each FROM direction gives one candidate neighbor of the covered block; the bit
            // recorded for it is that direction's ordinal bit, as in placed.
            BlockPos pos = stamped.m_121945_(side.m_122424_());
            LevelChunk chunk = level.m_7726_().m_7131_(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
            // Neighbors in chunks that m_7131_ does not return, or positions rejected by
            // m_151570_, are skipped.
            if (chunk == null || level.m_151570_(pos)) {
                continue;
            }
            BlockState state = chunk.m_8055_(pos);
            if (!chains(state) || OvergrownLayerData.isCovered(chunk, pos, state)
                    || inPeelGrace(level, chunk, pos)
                    || !CorruptionRegistry.canCorrupt(level, pos, state)) {
                continue;
            }
            Long2LongOpenHashMap store = OvAttach.getData(chunk, ModAttachments.COVER_CREEP.get());
            long key = pos.m_121878_();
            int bit = 1 << side.ordinal();
            long entry;
            // Only a new record schedules the chunk. Merging a bit keeps the original start tick,
            // so a second covered side never delays the record's due time.
            if (!store.containsKey(key)) {
                entry = now << 6 | bit;
                CoverCreepChain.track(level, chunk.m_7697_().m_45588_(), now + CoverCreepChain.durationTicks());
            } else {
                /* 既に拡がり中なら向きビットだけ足す */
                long existing = store.get(key);
                if ((existing & bit) != 0L) {
                    // Sides already recorded are skipped, so nothing is rewritten or queued for
                    // clients again.
                    continue;
                }
                entry = existing | bit;
            }
            store.put(key, entry);
            chunk.m_8092_(true);
            pending(level, chunk.m_7697_()).put(key, entry);
        }
    }

    /**
     * 位置の拡がり記録（無ければ {@link #REMOVED_MARK}）
     */
    public static long get(Level level, BlockPos pos) {
        LevelChunk chunk = level.m_7726_().m_7131_(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
        if (chunk == null) {
            return REMOVED_MARK;
        }
        Long2LongOpenHashMap store = OvAttach.getExistingData(chunk, ModAttachments.COVER_CREEP.get()).orElse(null);
        // REMOVED_MARK doubles as the answer for a missing chunk, a missing attachment or an
        // absent position.
        return store == null ? REMOVED_MARK : store.getOrDefault(pos.m_121878_(), REMOVED_MARK);
    }

    /**
     * 被覆がはがれたとき、拡がり記録を消してはがれた時刻を残す
     */
    public static void onUncovered(ServerLevel level, BlockPos pos) {
        // The removal is queued for clients, but the peel stamp written below is kept server-side
        // only and is not queued.
        remove(level, pos);
        LevelChunk chunk = level.m_7726_().m_7131_(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
        if (chunk != null) {
            OvAttach.getData(chunk, ModAttachments.COVER_PEELED.get())
                    .put(pos.m_121878_(), level.m_46467_());
            chunk.m_8092_(true);
        }
    }

    /**
     * はがれてから猶予内の位置か（猶予切れの記録はここで消す）
     */
    public static boolean inPeelGrace(ServerLevel level, LevelChunk chunk, BlockPos pos) {
        Long2LongOpenHashMap store = OvAttach.getExistingData(chunk, ModAttachments.COVER_PEELED.get()).orElse(null);
        if (store == null || !store.containsKey(pos.m_121878_())) {
            return false;
        }
        // Example: a block peeled at tick 5000 stays in grace through tick 16999. At 17000 the
        // difference equals 12000, so the stamp is deleted and false is returned.
        if (level.m_46467_() - store.get(pos.m_121878_()) < PEEL_GRACE_TICKS) {
            return true;
        }
        store.remove(pos.m_121878_());
        chunk.m_8092_(true);
        return false;
    }

    /**
     * テスト用に拡がり開始tickを過去へずらす
     */
    public static void ageForTest(ServerLevel level, BlockPos pos, long ticks) {
        LevelChunk chunk = level.m_6325_(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
        Long2LongOpenHashMap store = OvAttach.getData(chunk, ModAttachments.COVER_CREEP.get());
        if (store.containsKey(pos.m_121878_())) {
            long entry = store.get(pos.m_121878_());
            // Example: start 1000 aged by 300 becomes start 700 with the same sides; scheduling
            // with Long.MIN_VALUE makes the chunk due on the next sweep.
            store.put(pos.m_121878_(), (startTick(entry) - ticks) << 6 | sides(entry));
            CoverCreepChain.track(level, chunk.m_7697_().m_45588_(), Long.MIN_VALUE);
        }
    }

    public static void onCovered(ServerLevel level, BlockPos pos) {
        // Clears the covered block's own record and queues its removal for clients.
        remove(level, pos);
        /* 被覆された位置からさらに拡がる */
        spreadFrom(level, pos);
    }

    @SubscribeEvent
    public static void onNeighborNotify(BlockEvent.NeighborNotifyEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        BlockPos pos = event.getPos();
        /* 拡がり中のブロックが対象外に変わったら記録を消す */
        if (get(level, pos) != REMOVED_MARK && !eligible(event.getState())) {
            remove(level, pos);
        }
    }

    static void remove(ServerLevel level, BlockPos pos) {
        LevelChunk chunk = level.m_7726_().m_7131_(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
        if (chunk == null) {
            return;
        }
        Long2LongOpenHashMap store = OvAttach.getExistingData(chunk, ModAttachments.COVER_CREEP.get()).orElse(null);
        // Nothing is queued when no record existed, so clients receive removals only for records
        // that really existed.
        if (store == null || !store.containsKey(pos.m_121878_())) {
            return;
        }
        store.remove(pos.m_121878_());
        chunk.m_8092_(true);

        pending(level, chunk.m_7697_()).put(pos.m_121878_(), REMOVED_MARK);
    }

    private static Long2LongOpenHashMap pending(ServerLevel level,
            net.minecraft.world.level.ChunkPos cp) {
        // The last write per position wins, so a record added and then removed before the next
        // flush reaches clients only as a removal.
        return PENDING.computeIfAbsent(level.m_46472_(), d -> new HashMap<>())
                .computeIfAbsent(cp, c -> new Long2LongOpenHashMap());
    }

    /**
     * 未送信の変更を、チャンクを見ているプレイヤーへ削除と追加に分けて送る
     */
    public static void flush(ServerLevel level) {
        // The whole level's queue is taken at once; changes for chunks that m_7131_ does not
        // return are dropped, not kept for later.
        Map<net.minecraft.world.level.ChunkPos, Long2LongOpenHashMap> byChunk = PENDING.remove(level.m_46472_());
        if (byChunk == null) {
            return;
        }
        for (Map.Entry<net.minecraft.world.level.ChunkPos, Long2LongOpenHashMap> entry : byChunk.entrySet()) {
            net.minecraft.world.level.ChunkPos cp = entry.getKey();
            if (level.m_7726_().m_7131_(cp.f_45578_, cp.f_45579_) == null) {
                continue; /* 読み込まれていないチャンクには送らない */
            }
            LongOpenHashSet removed = new LongOpenHashSet();
            Long2LongOpenHashMap added = new Long2LongOpenHashMap();
            for (Long2LongMap.Entry e : entry.getValue().long2LongEntrySet()) {
                if (e.getLongValue() == REMOVED_MARK) {
                    removed.add(e.getLongKey());
                } else {
                    added.put(e.getLongKey(), e.getLongValue());
                }
            }
            // Removals go out before additions, as separate payloads flagged replace=false and
            // remove=true.
            if (!removed.isEmpty()) {
                PacketDistributor.sendToPlayersTrackingChunk(level, cp,
                        new CoverCreepPayload(cp, removed.toLongArray(), new long[0], false, true));
            }
            if (!added.isEmpty()) {
                PacketDistributor.sendToPlayersTrackingChunk(level, cp,
                        new CoverCreepPayload(cp, added.keySet().toLongArray(), added.values().toLongArray(),
                                false, false));
            }
        }
    }

    /**
     * チャンクの拡がり状態をまるごとプレイヤーへ送る
     */
    public static void sendAll(ServerPlayer player, LevelChunk chunk) {
        Long2LongOpenHashMap store = OvAttach.getExistingData(chunk, ModAttachments.COVER_CREEP.get()).orElse(null);
        if (store == null || store.isEmpty()) {
            return;
        }
        // A full snapshot flagged replace=true; a chunk with no records sends nothing.
        PacketDistributor.sendToPlayer(player,
                new CoverCreepPayload(chunk.m_7697_(), store.keySet().toLongArray(),
                        store.values().toLongArray(), true, false));
    }

    /**
     * クライアント側で受け取った変更を反映する。{@code replace} なら置き換え、{@code remove} なら削除
     */
    public static void accept(LevelChunk chunk, CoverCreepPayload payload) {
        Long2LongOpenHashMap store = OvAttach.getData(chunk, ModAttachments.COVER_CREEP.get());
        // A removal payload uses only positions, and its values are ignored.
        if (payload.remove()) {
            for (long p : payload.positions()) {
                store.remove(p);
            }
            return;
        }
        if (payload.replace()) {
            store.clear();
        }
        // Pairs positions[i] with values[i] and stops at the end of the shorter array.
        for (int i = 0; i < payload.positions().length && i < payload.values().length; i++) {
            store.put(payload.positions()[i], payload.values()[i]);
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Queued changes are dropped on stop, so nothing carries over into the next server.
        PENDING.clear();
    }
}
