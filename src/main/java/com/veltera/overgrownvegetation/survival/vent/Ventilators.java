/*
 * Keeps a per-dimension registry of loaded ventilator block entities, filled by add and remove and
 * wiped when the server stops. running prunes removed or level-less entries and returns those that
 * are running; snapshot, covers and runningChunks add the guarding machines reported by
 * AbsentWards. snapshot builds parallel position and budget arrays for a later calculation, and
 * apply returns each result by position, to AbsentWards when the machine there is away and
 * otherwise to the loaded block entity.
 */
package com.veltera.overgrownvegetation.survival.vent;

import com.veltera.overgrownvegetation.corruption.pushback.AbsentWards;
import com.veltera.overgrownvegetation.data.SporeFieldTable;
import com.veltera.overgrownvegetation.data.VentSpec;

import it.unimi.dsi.fastutil.doubles.DoubleArrayList;
import it.unimi.dsi.fastutil.longs.LongArrayList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 換気機の名簿。
 *
 * <p>ディメンションごとに読み込み中の{@link VentBlockEntity}を同一性で保持する。
 * 並行コレクションは使わず、素のHashMap/HashSetを使う。
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class Ventilators {
    /**
     * Sets are created lazily per dimension key on first add and are never removed, only emptied.
     */
    private static final Map<ResourceKey<Level>, Set<VentBlockEntity>> LOADED = new HashMap<>();

    private Ventilators() {}

    static void add(ServerLevel level, VentBlockEntity vent) {
        // An identity set counts two entities separately even if equals says they match, and
        // remove needs the same instance.
        LOADED.computeIfAbsent(level.m_46472_(), k -> Collections.newSetFromMap(new IdentityHashMap<>()))
                .add(vent);
    }

    /**
     * Does nothing for a dimension that never had an add.
     */
    static void remove(ServerLevel level, VentBlockEntity vent) {
        Set<VentBlockEntity> set = LOADED.get(level.m_46472_());
        if (set != null) {
            set.remove(vent);
        }
    }

    /** サーバー停止で名簿を丸ごと捨てる。 */
    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        LOADED.clear();
    }

    /** 名簿から削除済み・レベルなしのBEを落として、稼働中の換気機だけ返す。 */
    public static List<VentBlockEntity> running(ServerLevel level) {
        Set<VentBlockEntity> set = LOADED.get(level.m_46472_());
        if (set == null || set.isEmpty()) {
            return List.of();
        }
        List<VentBlockEntity> out = new ArrayList<>();
        // Pruning changes the registry itself, so an entity removed without a remove call is
        // dropped here.
        set.removeIf(v -> v.m_58901_() || v.m_58904_() == null);
        for (VentBlockEntity v : set) {
            if (v.running()) {
                out.add(v);
            }
        }
        return out;
    }

    /**
     * 稼働中の換気機と見張り中の子機の座標・予算を並列配列で返す。
     * オーバーワールド以外では空。
     */
    public static Snapshot snapshot(ServerLevel level, int intervalTicks, SporeFieldTable spores) {
        // Other dimensions get the shared empty snapshot.
        if (level.m_46472_() != Level.f_46428_) return Snapshot.NONE;
        List<VentBlockEntity> vents = running(level);
        List<AbsentWards.Machine> machines = AbsentWards.guardingVents(level);
        if (vents.isEmpty() && machines.isEmpty()) return Snapshot.NONE;
        LongArrayList pos = new LongArrayList();
        DoubleArrayList budget = new DoubleArrayList();
        for (VentBlockEntity v : vents) {
            // Index i of pos and budget always describe the same ventilator.
            pos.add(v.m_58899_().m_121878_());
            budget.add(v.budgetUnits(intervalTicks, spores));
        }
        // 名簿側で既に数えた座標は重ねない。
        for (AbsentWards.Machine m : machines) {
            // contains is a linear scan, so this step grows with the product of the two counts.
            if (pos.contains(m.pos)) continue;
            pos.add(m.pos);
            budget.add(AbsentWards.awayBudget(level, m, intervalTicks, spores));
        }
        return new Snapshot(pos.toLongArray(), budget.toDoubleArray());
    }

    /**
     * 計算結果を書き戻す。不在中の子機は{@link AbsentWards#applyAway}へ、
     * 読み込み済みの換気機はBEへ渡す。
     */
    public static void apply(ServerLevel level, long[] ventPos, double[] appliedMin, int intervalTicks, SporeFieldTable spores) {
        // ventPos and appliedMin must be parallel, with appliedMin at least as long as ventPos.
        for (int i = 0; i < ventPos.length; i++) {
            BlockPos p = BlockPos.m_122022_(ventPos[i]);
            AbsentWards.Machine away = AbsentWards.find(level, p, true);
            if (away != null && away.isAway(level.m_46467_())) {
                AbsentWards.applyAway(level, p, appliedMin[i], intervalTicks, spores);
            } else if (level.m_46749_(p) && level.m_7702_(p) instanceof VentBlockEntity v) {
                v.onExtracted(appliedMin[i], intervalTicks, spores);
            }
        }
    }

    /**
     * 指定チャンクが稼働中の換気機または見張り中の子機の半径内にあるか。
     * lowerFloorかつオーバーワールドのときだけ判定する。
     */
    public static boolean covers(ServerLevel level, int chunkX, int chunkZ, VentSpec spec) {
        if (!spec.lowerFloor() || level.m_46472_() != Level.f_46428_) return false;
        // Reads the registry without pruning, so removed and non-running entries are skipped in
        // the loop instead.
        Set<VentBlockEntity> set = LOADED.getOrDefault(level.m_46472_(), Set.of());
        // Compares squared distances so no square root is needed: radius 2 gives limit 4, an
        // offset of (1, 1) gives 2 and is covered, (2, 1) gives 5 and is not.
        double limit = spec.radiusChunks() * spec.radiusChunks();
        for (VentBlockEntity v : set) {
            if (v.m_58901_() || !v.running()) continue;
            // The shift is floor division by 16 even for negatives, so x = -1 is chunk -1.
            int cx = v.m_58899_().m_123341_() >> 4;
            int cz = v.m_58899_().m_123343_() >> 4;
            int dx = cx - chunkX;
            int dz = cz - chunkZ;
            if (dx * dx + dz * dz <= limit) return true;
        }
        for (AbsentWards.Machine m : AbsentWards.guardingVents(level)) {
            int cx = BlockPos.m_121983_(m.pos) >> 4;
            int cz = BlockPos.m_122015_(m.pos) >> 4;
            int dx = cx - chunkX;
            int dz = cz - chunkZ;
            if (dx * dx + dz * dz <= limit) return true;
        }
        return false;
    }

    /** 稼働中の換気機と見張り中の子機のチャンク座標(重複除去なし)。 */
    public static long[] runningChunks(ServerLevel level) {
        List<VentBlockEntity> vents = running(level);
        List<AbsentWards.Machine> machines = AbsentWards.guardingVents(level);
        // Unlike snapshot, a position reported by both sources appears twice, and several machines
        // in one chunk each add an entry.
        long[] out = new long[vents.size() + machines.size()];
        for (int i = 0; i < vents.size(); i++) {
            BlockPos p = vents.get(i).m_58899_();
            out[i] = ChunkPos.m_45589_(p.m_123341_() >> 4, p.m_123343_() >> 4);
        }
        for (int i = 0; i < machines.size(); i++) {
            long pos = machines.get(i).pos;
            out[vents.size() + i] = ChunkPos.m_45589_(BlockPos.m_121983_(pos) >> 4, BlockPos.m_122015_(pos) >> 4);
        }
        return out;
    }

    /** 換気機の座標と予算(並列配列)。 */
    public record Snapshot(long[] pos, double[] budget) {
        /**
         * Shared empty result returned when there is nothing to compute.
         */
        public static final Snapshot NONE = new Snapshot(new long[0], new double[0]);
    }
}
