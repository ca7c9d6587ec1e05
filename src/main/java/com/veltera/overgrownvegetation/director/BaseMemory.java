/*
 * Keeps a per-chunk memory of player presence and structure counts, keyed by packed chunk longs,
 * and fades it as days pass using a forgetting window chosen by each cell's stage. The update pass
 * joins nearby cells into clusters and fits each existing base to its nearest cluster. Clusters
 * with enough score become new bases, and scouted bases that qualify are promoted to recognized.
 * The other instance methods are event hooks from scouting and raiding that move the schedule
 * fields (nextScoutDay, nextWaveDay, purse, saving) and call m_77762_() after changing state. The
 * transient cell stage is rebuilt by each update and by load, and it decides how fast each cell is
 * forgotten.
 */
package com.veltera.overgrownvegetation.director;

import com.veltera.overgrownvegetation.data.AssaultTable;
import com.veltera.overgrownvegetation.data.BaseMemoryTable;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.phase.PhaseData;
import com.veltera.overgrownvegetation.port.saved.OvSavedData;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ThreadLocalRandom;

import javax.annotation.Nullable;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.Vec3;

/**
 * 森が覚えている拠点。
 *
 * プレイヤーの気配と建造物をチャンクごとに覚え、時間とともに薄くする。隣り合うチャンクの
 * まとまりを拠点とみなし、覚えた → 偵察済み → 認識 と段を上げ、偵察と襲撃の予定を持つ。
 */
public final class BaseMemory extends OvSavedData {

    private static final String ID = "overgrown_vegetation_base_memory";

    /**
     * New instances come from the private constructor, and saved data is read through load(tag),
     * which ignores the provider argument.
     */
    public static final Factory<BaseMemory> FACTORY =
            new Factory<>(BaseMemory::new, (CompoundTag tag, HolderLookup.Provider provider) -> load(tag), null);

    /** 拠点への認知の深さ。浅い順。 */
    public enum Stage {
        /** 覚えた: 気配から拠点とみなした。 */
        REMEMBERED("覚えた"),
        /** 偵察済み: 偵察が入った。 */
        SCOUTED("偵察済み"),
        /** 認識: 襲撃の対象になった。 */
        RECOGNIZED("認識");

        public final String label;

        Stage(String label) {
            this.label = label;
        }

        /**
         * An unknown or missing name falls back to REMEMBERED, so a stage string that cannot be
         * read reloads as the shallowest stage instead of throwing.
         */
        static Stage byName(String name) {
            for (Stage stage : values()) {
                if (stage.name().equals(name)) return stage;
            }
            return REMEMBERED;
        }
    }

    /** 気配の濃淡を持つチャンク1枚(16×16)。段は保存せず、拾う拍で導出する。 */
    static final class Cell {
        /**
         * Accumulated presence in hours, capped at presenceCapHours by addPresence and faded by
         * touch and by update's alignment step.
         */
        double presence;
        int structures;
        /**
         * Day of the last touch; every decay factor is measured from here, so moving it without
         * rescaling presence changes how much has been forgotten.
         */
        double lastSeen;
        /** 属する拠点の段。忘却日数の選択に使う。 */
        @Nullable
        transient Stage stage;
    }

    /** 記憶される拠点。 */
    public static final class Base {

        private final int id;
        /**
         * New bases start remembered at the day the update pass creates them, which also sets
         * stageSince.
         */
        private Stage stage = Stage.REMEMBERED;
        private double stageSince;
        private double centerX;
        private double centerZ;
        private double score;
        private double lastSeen;
        private int cells;
        private int structures;

        /** 偵察済みになってから認識へ上がるまでの日数(偵察済みになった時に乱数で決める)。 */
        private double recognizeAfter;
        /** 偵察を済ませた回数。 */
        private int scoutsDone;
        /** 倒された偵察の数。 */
        private int scoutKills;
        /** 次に偵察を放つ日。 */
        private double nextScoutDay;
        /** 次の襲撃を送る日。 */
        private double nextWaveDay;
        /** 襲撃を見送って貯め始めた日(NaN は貯めていない)。 */
        private double saveStart = Double.NaN;
        /** 財布へ最後に積んだ日。 */
        private double purseCreditedAt;
        /** 襲撃に使う財布。 */
        private double purse;
        /**
         * Stays zero until waveSent runs; firstRaidPending reads zero as "first raid not yet
         * sent".
         */
        private int wavesSent;
        /** 退けられた襲撃の数。 */
        private int repelled;
        /** 守りの弱い向き(-1 はまだ測っていない)。 */
        private int weakSector = -1;
        /** 守りを測った日。 */
        private double defenseAt = Double.NEGATIVE_INFINITY;
        /** 向きごとの守り。 */
        @Nullable
        private double[] defense;
        /** 見張りの場所。 */
        final List<WatcherSite> watchers = new ArrayList<>();
        /** 見張りの記録日(偵察済みになると負の無限大へ戻す)。 */
        double watcherSeenDay = Double.NEGATIVE_INFINITY;
        /** 次に見張りを植える日。 */
        double nextPlantDay;
        /** 刈られた若い見張りの数。 */
        int watchersCutYoung;
        /** 刈られた育った見張りの数。 */
        int watchersCutGrown;

        Base(int id) {
            this.id = id;
        }

        public int id() { return id; }
        public Stage stage() { return stage; }
        public double stageSince() { return stageSince; }
        public double centerX() { return centerX; }
        public double centerZ() { return centerZ; }
        public double score() { return score; }
        public double lastSeen() { return lastSeen; }
        public int cells() { return cells; }
        public int structures() { return structures; }
        public double recognizeAfter() { return recognizeAfter; }
        public int scoutsDone() { return scoutsDone; }
        public int scoutKills() { return scoutKills; }
        public double nextScoutDay() { return nextScoutDay; }
        public double nextWaveDay() { return nextWaveDay; }
        public boolean saving() { return !Double.isNaN(saveStart); }
        public double saveStart() { return saveStart; }
        public double purseCreditedAt() { return purseCreditedAt; }
        public double purse() { return purse; }
        public int wavesSent() { return wavesSent; }
        public int repelled() { return repelled; }
        public int weakSector() { return weakSector; }
        public List<WatcherSite> watchers() { return Collections.unmodifiableList(watchers); }
        public double watcherSeenDay() { return watcherSeenDay; }
        public double nextPlantDay() { return nextPlantDay; }
        public int watchersCutYoung() { return watchersCutYoung; }
        public int watchersCutGrown() { return watchersCutGrown; }

        @Nullable
        public double[] defense() { return defense; }

        public double defenseAt() { return defenseAt; }

        /** 守りの形・弱い向き・測った日を書く。 */
        public void setDefense(double[] defense, int weakSector, double defenseAt) {
            this.defense = defense;
            this.weakSector = weakSector;
            this.defenseAt = defenseAt;
        }

        /**
         * 弱い向きへ中心から reach 離れた1点。弱い向きがまだなければ null。
         */
        @Nullable
        public Vec3 weakPoint(double reach, double y) {
            // -1 is the "not yet measured" sentinel set by the field default and by load when Weak
            // is absent.
            if (weakSector < 0) return null;
            int sectors = DesignData.director().base.weakSectors;
            double angle = BaseDefense.angleOf(weakSector, sectors);
            return new Vec3(centerX + Math.cos(angle) * reach, y, centerZ + Math.sin(angle) * reach);
        }

        /** 偵察済みの拠点が認識に上がるまでの日数(偵察済み以外は NaN)。 */
        public double daysToRecognize(double today) {
            // Uses the stored stage start plus the rolled delay, clamped at zero once overdue; for
            // example stageSince 10, recognizeAfter 3 and today 12 give 1.0, and today 14 gives
            // 0.0.
            return stage == Stage.SCOUTED ? Math.max(0.0, stageSince + recognizeAfter - today) : Double.NaN;
        }

        void setStage(Stage stage, double day) {
            this.stage = stage;
            this.stageSince = day;
        }
    }

    private final Long2ObjectOpenHashMap<Cell> cells = new Long2ObjectOpenHashMap<>();
    private final List<Base> bases = new ArrayList<>();
    private int nextId = 1;
    private long forgotten;

    private BaseMemory() {}

    public static BaseMemory get(MinecraftServer server) {
        // Passes the factory's loader and constructor together with ID, so all callers with the
        // same server share one instance.
        return server.m_129783_().m_8895_()
                .m_164861_(FACTORY.load(), FACTORY.constructor(), ID);
    }

    /** テスト用の地図(世界に登録しない素の地図)。 */
    public static BaseMemory createForTests() {
        return new BaseMemory();
    }

    /** 記憶の時刻(日単位)。フェーズの時計から取る。 */
    public static double today(MinecraftServer server) {
        // The phase clock is clamped at zero and divided by 24000 ticks per day; for example a
        // clock of 36000 gives day 1.5.
        return Math.max(0, PhaseData.get(server.m_129783_()).clock(server)) / 24000.0;
    }

    /** その瞬間の一日の中の時刻(0〜1)。 */
    public static double timeOfDay(MinecraftServer server) {
        // floorMod keeps the result in [0, 1) even for a negative tick count; for example 30000
        // ticks gives 6000 and then 0.25.
        return Math.floorMod(server.m_129783_().m_46468_(), 24000L) / 24000.0;
    }

    private static BaseMemoryTable table() {
        return DesignData.director().base;
    }

    /** 気配を足す(上限で頭打ち)。 */
    public void addPresence(long cellKey, double hours, double day) {
        // touch fades the old presence before the new hours are added, and negative hours are
        // ignored, so presence can only grow here and never beyond the cap.
        Cell cell = touch(cellKey, day);
        cell.presence = Math.min(table().presenceCapHours, cell.presence + Math.max(0.0, hours));
        m_77762_();
    }

    public void setStructures(long cellKey, int count, double day) {
        // The count is clamped to [0, structureCap] and replaces the stored value rather than
        // adding to it; touch still fades the cell's presence first.
        touch(cellKey, day).structures = Math.max(0, Math.min(table().structureCap, count));
        m_77762_();
    }

    public double presenceAt(long cellKey) {
        Cell cell = cells.get(cellKey);
        return cell == null ? 0.0 : cell.presence;
    }

    /** セルを取り出す。既にあれば経過日数分だけ気配を薄くしてから返す。 */
    private Cell touch(long cellKey, double day) {
        // A new cell starts with zero presence and lastSeen set to day, so nothing is faded on
        // creation. An existing cell is faded by table.keep over the elapsed days, using the
        // window of its current transient stage.
        Cell cell = cells.get(cellKey);
        if (cell == null) {
            cell = new Cell();
            cell.lastSeen = day;
            cells.put(cellKey, cell);
            return cell;
        }
        double keep = table().keep(day - cell.lastSeen, forgetDays(cell.stage));
        cell.presence *= keep;
        // Math.max stops lastSeen from moving backward when an earlier day is passed, so a late
        // call cannot make the cell look newer than it was.
        cell.lastSeen = Math.max(cell.lastSeen, day);
        return cell;
    }

    /** 段ごとの忘却日数。認識された拠点は別の日数で忘れる。 */
    private static double forgetDays(@Nullable Stage stage) {
        BaseMemoryTable table = table();
        // A null stage, meaning a cell outside every base, uses the remembered window, the same as
        // REMEMBERED and SCOUTED.
        return stage == Stage.RECOGNIZED ? table.forgetRecognizedDays : table.forgetRememberedDays;
    }

    /** 1チャンクの点(気配と建造物を合わせ、経過日数で薄めたもの)。 */
    static double cellScore(Cell cell, double day) {
        BaseMemoryTable table = table();
        // Structures count as structureHours each of presence; with presence 2, structureHours 0.5
        // and 4 structures the mass is 4 before fading.
        double mass = cell.presence + table.structureHours * cell.structures;
        return mass * table.keep(day - cell.lastSeen, forgetDays(cell.stage));
    }

    /** 外から渡された一日の中の時刻(NaN は日刻から求める)。 */
    private double timeOfDayNow = Double.NaN;

    public void update(double day) {
        update(day, true);
    }

    /** recognize が false なら認識への昇格を行わない。 */
    public void update(double day, boolean recognize) {
        update(day, recognize, Double.NaN);
    }

    /**
     * 拾う拍: セルをまとまりに分け、既存の拠点へ対応付け、新しい拠点を覚え、認識への昇格を決める。
     */
    public void update(double day, boolean recognize, double timeOfDay) {
        // Stored on the instance so step 5 can use the caller's time of day when scheduling the
        // first raid.
        timeOfDayNow = timeOfDay;
        BaseMemoryTable table = table();
        // 1) 近いチャンク同士をつないだまとまりを集める。
        LongOpenHashSet visited = new LongOpenHashSet();
        List<LongArrayList> components = new ArrayList<>();
        // Cells are linked when both chunk offsets are within clusterChunks, so the search covers
        // a square that includes diagonals, and links chain; with 2, cells separated by one empty
        // chunk still join.
        int scan = table.clusterChunks;
        // A snapshot of the keys is taken; a seed already reached from an earlier seed is skipped.
        for (long seed : cells.keySet().toLongArray()) {
            if (!visited.add(seed)) continue;
            LongArrayList component = new LongArrayList();
            LongArrayList stack = new LongArrayList();
            stack.add(seed);
            while (!stack.isEmpty()) {
                // The depth-first search uses an explicit stack rather than recursion, so a large
                // component cannot overflow the call stack.
                long key = stack.removeLong(stack.size() - 1);
                component.add(key);
                int cx = ChunkPos.m_45592_(key);
                int cz = ChunkPos.m_45602_(key);
                for (int dx = -scan; dx <= scan; dx++) {
                    for (int dz = -scan; dz <= scan; dz++) {
                        long neighbor = ChunkPos.m_45589_(cx + dx, cz + dz);
                        if (cells.containsKey(neighbor) && visited.add(neighbor)) {
                            stack.add(neighbor);
                        }
                    }
                }
            }
            components.add(component);
        }

        // 2) まとまりの最新の日にセルをそろえ、忘れきったまとまりは消し、残りの重心を立てる。
        List<Cluster> clusters = new ArrayList<>();
        for (LongArrayList component : components) {
            double newest = Double.NEGATIVE_INFINITY;
            // The newest lastSeen in the component is the shared reference day for fading and for
            // the removal test below.
            for (long key : component) newest = Math.max(newest, cells.get(key).lastSeen);
            // どこかのセルが認識なら、まとまり全体を認識の忘却日数で判定する。
            Stage carried = null;
            for (long key : component) {
                Cell cell = cells.get(key);
                if (cell.stage == Stage.RECOGNIZED) carried = Stage.RECOGNIZED;
                // Older cells are rescaled so that fading them from newest gives the same value as
                // fading from their own lastSeen. For example, keep factors of 0.5 (own) and 0.8
                // (newest) scale presence by 0.625, and the later factor 0.8 brings it back to 0.5
                // of the original. The 1e-9 floor prevents division by zero.
                if (cell.lastSeen < newest) {
                    cell.presence *= table.keep(day - cell.lastSeen, forgetDays(cell.stage))
                            / Math.max(1e-9, table.keep(day - newest, forgetDays(cell.stage)));
                    cell.lastSeen = newest;
                }
            }
            // The whole component is judged by its newest day, and one recognized cell puts every
            // cell under the recognized window; once the factor reaches zero all of its cells are
            // deleted.
            if (table.keep(day - newest, forgetDays(carried)) <= 0.0) {
                for (long key : component) cells.remove(key);
                continue;
            }
            Cluster cluster = new Cluster();
            // Scores are summed after the alignment above, and each cell is still faded with its
            // own stage's window inside cellScore.
            for (long key : component) cluster.add(key, cells.get(key), day);
            clusters.add(cluster);
        }

        // 3) 既存の拠点を範囲内で最も近いまとまりへ対応付ける。見つからない拠点は忘れる。
        List<Base> next = new ArrayList<>();
        // Each cluster can be taken by only one base; bases claim clusters in list order, so an
        // earlier base wins a contested cluster.
        boolean[] used = new boolean[clusters.size()];
        for (Base base : bases) {
            int pick = -1;
            // Distances are compared squared against matchBlocks squared; with <= a later cluster
            // at an equal distance replaces an earlier one.
            double nearest = table.matchBlocks * table.matchBlocks;
            for (int i = 0; i < clusters.size(); i++) {
                if (used[i] || clusters.get(i).weight <= 0.0) continue;
                double dx = clusters.get(i).cx() - base.centerX;
                double dz = clusters.get(i).cz() - base.centerZ;
                double dist = dx * dx + dz * dz;
                if (dist <= nearest) {
                    nearest = dist;
                    pick = i;
                }
            }
            // A base with no free cluster within range is dropped from memory and counted in
            // forgotten.
            if (pick < 0) {
                forgotten++;
                continue;
            }
            used[pick] = true;
            clusters.get(pick).applyTo(base);
            next.add(base);
        }
        // 4) 残ったまとまりのうち点が足りるものを新しい拠点として覚える。初回の偵察は少し待つ。
        for (int i = 0; i < clusters.size(); i++) {
            if (used[i]) continue;
            Cluster cluster = clusters.get(i);
            // A leftover cluster below rememberScore does not create a base, but its cells stay
            // and can build up enough score in later passes.
            if (cluster.score < table.rememberScore) continue;
            Base base = new Base(nextId++);
            base.stageSince = day;
            // The first scout waits scoutFirstDays after the base is first remembered.
            base.nextScoutDay = day + table().scoutFirstDays;
            cluster.applyTo(base);
            next.add(base);
        }
        // The list is rebuilt with matched bases first, in their old order, followed by new bases
        // in cluster order.
        bases.clear();
        bases.addAll(next);

        // 5) 偵察済みの拠点を、条件がそろえば認識へ上げ、最初の襲撃を夜の窓へ置く。
        for (Base base : bases) {
            // When Watchers is active its confirmation replaces the elapsed-days check; otherwise
            // the base must have spent at least recognizeAfter days in its current stage.
            boolean dwelt = Watchers.active() ? Watchers.confirms(base) : day - base.stageSince >= base.recognizeAfter;
            // Promotion needs the recognize flag, the SCOUTED stage, the dwell test and approval
            // from every registered confirmer, checked in that order, so confirmers are only asked
            // about bases that pass the other tests.
            boolean promote = recognize && base.stage == Stage.SCOUTED && dwelt && confirmed(base, day);
            if (!promote) continue;
            base.setStage(Stage.RECOGNIZED, day);
            // The first raid goes into the next night window, with a fresh ThreadLocalRandom roll
            // picking a point inside the window.
            base.nextWaveDay = firstRaidDay(day, Double.isNaN(this.timeOfDayNow) ? day - Math.floor(day) : this.timeOfDayNow, ThreadLocalRandom.current().nextDouble());
        }

        // 6) セルの段を、属する拠点の段で付け直す。
        for (Cell cell : cells.values()) cell.stage = null;
        // All stages were cleared just above, so cells that are not in a matched or new base's
        // cluster keep a null stage and fall back to the remembered window from here on.
        for (Base base : bases) {
            for (long key : clusterOf(base, clusters)) {
                Cell cell = cells.get(key);
                if (cell != null) cell.stage = base.stage;
            }
        }
        m_77762_();
    }

    private static LongArrayList clusterOf(Base base, List<Cluster> clusters) {
        // Matches by identity on the base that applyTo recorded, and returns an empty list when no
        // cluster claims the base.
        for (Cluster cluster : clusters) if (cluster.base == base) return cluster.keys;
        return new LongArrayList();
    }

    /** 拾う拍の作業台(保存しない): まとまりのセル・点・重み付き重心。 */
    private static final class Cluster {
        final LongArrayList keys = new LongArrayList();
        double score;
        double weight;
        double sx;
        double sz;
        double lastSeen = Double.NEGATIVE_INFINITY;
        int structures;
        @Nullable Base base;

        /**
         * Each cell pulls the centroid from its chunk centre block; chunk x 3 gives 3*16+8 = 56.
         * The 1e-3 weight floor lets cells with zero score still count and keeps weight above zero
         * for any non-empty cluster.
         */
        void add(long cellKey, Cell cell, double day) {
            keys.add(cellKey);
            double mass = cellScore(cell, day);
            score += mass;
            double w = Math.max(1e-3, mass);
            weight += w;
            sx += (ChunkPos.m_45592_(cellKey) * 16.0 + 8.0) * w;
            sz += (ChunkPos.m_45602_(cellKey) * 16.0 + 8.0) * w;
            lastSeen = Math.max(lastSeen, cell.lastSeen);
            structures += cell.structures;
        }

        /**
         * Score-weighted mean of chunk centres in block coordinates; divides by weight, which add
         * keeps positive.
         */
        double cx() { return sx / weight; }
        double cz() { return sz / weight; }

        /**
         * Recording the base here lets step 6 of update find which cell keys belong to it.
         */
        void applyTo(Base base) {
            this.base = base;
            base.centerX = cx();
            base.centerZ = cz();
            base.score = score;
            base.lastSeen = lastSeen;
            base.cells = keys.size();
            base.structures = structures;
        }
    }

    /** 認識への昇格の追加確認。 */
    public interface Confirmer {
        /** この日に認識へ上げてよいか。 */
        boolean confirm(Base base, double day);
    }

    /**
     * Static, so the registered confirmers are shared by every instance; with none registered,
     * confirmed returns true.
     */
    private static final List<Confirmer> CONFIRMERS = new ArrayList<>();

    /** 確認者を登録する。すべてが認めた時だけ認識へ上がる。 */
    public static void registerConfirmer(Confirmer confirmer) {
        CONFIRMERS.add(confirmer);
    }

    private static boolean confirmed(Base base, double day) {
        for (Confirmer confirmer : CONFIRMERS) {
            if (!confirmer.confirm(base, day)) return false;
        }
        return true;
    }

    /** 偵察済みの拠点の認識をこの日数だけ遅らせる。 */
    public void delayRecognition(int id, double days) {
        Base base = byId(id);
        if (base == null || base.stage != Stage.SCOUTED) return;
        // Moving stageSince forward delays the dwell test by the same number of days; negative
        // days are treated as zero and only SCOUTED bases are affected.
        base.stageSince += Math.max(0.0, days);
        m_77762_();
    }

    /**
     * 拠点の段を戻す。totalLoss なら拠点と周りのセルごと忘れ、そうでなければ一段下げる。
     */
    public void setBack(int id, double day, boolean totalLoss) {
        Base base = byId(id);
        if (base == null) return;
        if (totalLoss) {
            // 拠点と、対応付けの範囲内にあるセルを消す。
            bases.remove(base);
            // A total loss deletes every cell whose chunk centre lies within matchBlocks of the
            // base centre, including cells from other clusters, so the next update cannot rebuild
            // the base from leftovers.
            double reach = table().matchBlocks * table().matchBlocks;
            cells.long2ObjectEntrySet().removeIf(entry -> {
                double dx = ChunkPos.m_45592_(entry.getLongKey()) * 16.0 + 8.0 - base.centerX;
                double dz = ChunkPos.m_45602_(entry.getLongKey()) * 16.0 + 8.0 - base.centerZ;
                return dx * dx + dz * dz <= reach;
            });
            forgotten++;
        } else if (base.stage == Stage.RECOGNIZED) {
            // A partial loss lowers the stage by one step and restarts stageSince; a REMEMBERED
            // base is left unchanged, but m_77762_() still runs.
            base.setStage(Stage.SCOUTED, day);
        } else if (base.stage == Stage.SCOUTED) {
            base.setStage(Stage.REMEMBERED, day);
        }
        m_77762_();
    }

    /** テスト用: 確認者を外す。 */
    public static void clearConfirmersForTests() {
        CONFIRMERS.clear();
    }

    @Nullable
    public Base byId(int id) {
        for (Base base : bases) if (base.id == id) return base;
        return null;
    }

    /** 偵察を放つ時か(認識済みの拠点にはもう送らない)。 */
    public static boolean wantsScout(Base base, double day) {
        // RECOGNIZED bases never want scouts; the other two stages are scouted once nextScoutDay
        // arrives.
        return (base.stage == Stage.REMEMBERED || base.stage == Stage.SCOUTED) && day >= base.nextScoutDay;
    }

    /** 偵察を送った。次に送る日を決める。 */
    public void scoutSent(Base base, double day, RandomSource random, boolean quietNight) {
        base.nextScoutDay = day + scoutInterval(random, quietNight);
        m_77762_();
    }

    /** 偵察先が見つからなかった: 少し後にやり直す。 */
    public void scoutNotFound(Base base, double day) {
        base.nextScoutDay = day + table().scoutRetryDays;
        m_77762_();
    }

    /**
     * 覚えた拠点を偵察済みへ上げ、認識までの日数を乱数で決める。認識へはこれでは上がらない。
     */
    private static void markScouted(Base base, double day, RandomSource random) {
        // Only REMEMBERED bases move up, so a second scout returning or dying keeps the first
        // recognizeAfter roll. For example min 2, max 5 and roll 0.4 give 3.2 days.
        if (base.stage != Stage.REMEMBERED) return;
        BaseMemoryTable table = table();
        base.setStage(Stage.SCOUTED, day);
        base.recognizeAfter = table.recognizeMinDays
                + random.m_188500_() * (table.recognizeMaxDays - table.recognizeMinDays);
        // Resetting the watcher record makes the watcher bookkeeping start fresh for the new
        // SCOUTED stage.
        base.watcherSeenDay = Double.NEGATIVE_INFINITY;
    }

    /** 次の偵察までの間隔(静かな夜は別の幅を使う)。 */
    public static double scoutInterval(RandomSource random, boolean quietNight) {
        BaseMemoryTable table = table();
        double min = quietNight ? table.scoutQuietIntervalMinDays : table.scoutIntervalMinDays;
        double max = quietNight ? table.scoutQuietIntervalMaxDays : table.scoutIntervalMaxDays;
        // Uniform draw in [min, max) from the range chosen by quietNight.
        return min + random.m_188500_() * (max - min);
    }

    /** 偵察が生還した。 */
    public void onScouted(int id, double day, RandomSource random) {
        Base base = byId(id);
        if (base == null) return;
        markScouted(base, day, random);
        base.scoutsDone++;
        m_77762_();
    }

    /** 偵察が倒された: 認識を早める。 */
    public void onScoutKilled(int id, double day, RandomSource random) {
        Base base = byId(id);
        if (base == null) return;
        markScouted(base, day, random);
        // Moving stageSince back by killAdvanceDays brings the dwell test closer; this also
        // applies to bases that were already SCOUTED before this kill, but never to RECOGNIZED
        // ones.
        if (base.stage == Stage.SCOUTED) base.stageSince -= table().killAdvanceDays;
        base.scoutKills++;
        m_77762_();
    }

    /** 最初の襲撃の日(一日の中の時刻は日刻から求める)。 */
    public static double firstRaidDay(double day, double roll) {
        // Uses the fraction of the day number as the time of day.
        return firstRaidDay(day, day - Math.floor(day), roll);
    }

    /** 次の夜の窓の中で roll が指す日刻。 */
    public static double firstRaidDay(double day, double timeOfDay, double roll) {
        AssaultTable assault = DesignData.director().assault;
        double start = assault.nightStartTicks / 24000.0;
        double end = assault.nightEndTicks / 24000.0;
        // Waits until the next nightStart, skipping to the following night when the time is at or
        // past the start; with start 0.5, time 0.2 waits 0.3 and time 0.7 waits 0.8. The clamped
        // roll then picks a point across the window from start to end.
        double wait = timeOfDay < start ? start - timeOfDay : 1.0 - timeOfDay + start;
        return day + wait + Math.max(0.0, Math.min(1.0, roll)) * (end - start);
    }

    /**
     * 最初の襲撃をやり直す。wait 後の時刻がまだ夜の窓の中ならそのまま、外なら次の夜の窓へ置く。
     */
    public void firstRaidRetry(Base base, double day, double wait, double time, double roll) {
        AssaultTable assault = DesignData.director().assault;
        double lastLight = assault.nightLastTicks / 24000.0;
        // The retry point's time of day is tested against the window from nightStart to nightLast;
        // inside it the raid keeps day + wait, outside it moves into the next night window counted
        // from there.
        double target = time + wait;
        double tod = target - Math.floor(target);
        base.nextWaveDay = tod >= assault.nightStartTicks / 24000.0 && tod <= lastLight ? day + wait : firstRaidDay(day + wait, tod, roll);
        m_77762_();
    }

    /** 襲撃の予定だけを次の日付へ送り直す。 */
    public void retryWave(Base base, double nextDay) {
        base.nextWaveDay = nextDay;
        m_77762_();
    }

    /** まだ最初の襲撃を送っていない。 */
    public static boolean firstRaidPending(Base base) {
        // wavesSent is only incremented by waveSent, so a base loaded from an older save without
        // WS also counts as pending.
        return base.wavesSent == 0;
    }

    /** 襲撃を送る時か(認識された拠点だけ)。 */
    public static boolean wantsWave(Base base, double day) {
        return base.stage == Stage.RECOGNIZED && day >= base.nextWaveDay;
    }

    /** 襲撃を送った。次の間合いを決める。 */
    public void waveSent(Base base, double day, RandomSource random) {
        waveSent(base, day, random, 1.0);
    }

    /** 襲撃を送った。次の間合いを引き、送った回数を数える。 */
    public void waveSent(Base base, double day, RandomSource random, double strength) {
        BaseMemoryTable table = table();
        // The next wave is a uniform draw between waveIntervalMinDays and waveIntervalMaxDays
        // counted from day, the same draw as nextInterval.
        base.nextWaveDay = day + (table.waveIntervalMinDays
                + random.m_188500_() * (table.waveIntervalMaxDays - table.waveIntervalMinDays));
        base.wavesSent++;
        m_77762_();
    }

    /** 襲撃の間隔を1つ引く。 */
    public double nextInterval(RandomSource random) {
        BaseMemoryTable table = table();
        return table.waveIntervalMinDays
                + random.m_188500_() * (table.waveIntervalMaxDays - table.waveIntervalMinDays);
    }

    public void setNextWaveDay(Base base, double day) {
        base.nextWaveDay = day;
        m_77762_();
    }

    /**
     * 襲撃を見送った: まだ貯めていなければ貯め始めた日と財布の日を刻み、次の襲撃の日を寄せる。
     */
    public void skipWave(Base base, double creditedAt, double saveStart, double nextWave) {
        // Only the first skip of a saving run stamps saveStart and the purse credit day; later
        // skips keep the originals until endSaving clears saveStart to NaN.
        if (!base.saving()) {
            base.saveStart = saveStart;
            base.purseCreditedAt = creditedAt;
        }
        // The next wave is never placed before the credit day.
        base.nextWaveDay = Math.max(creditedAt, nextWave);
        m_77762_();
    }

    /** 貯めるのをやめる。 */
    public void endSaving(Base base) {
        base.saveStart = Double.NaN;
        m_77762_();
    }

    /** 貯め始めた日を戻す(NaN なら何もしない)。 */
    public void restoreSaving(Base base, double saveStart) {
        if (Double.isNaN(saveStart)) return;
        base.saveStart = saveStart;
        m_77762_();
    }

    /** 財布に積み、積んだ日を刻む。 */
    public void addPurse(Base base, double amount, double creditedAt) {
        // Negative amounts are ignored and the balance is floored at zero; the credit day is
        // stamped even when nothing is added.
        base.purse = Math.max(0, base.purse + Math.max(0.0, amount));
        base.purseCreditedAt = creditedAt;
        m_77762_();
    }

    /** 財布から払う。払えた額を返す。 */
    public double spendPurse(Base base, double amount) {
        // Pays at most what is held; with purse 30 and a request of 50, 30 is returned and the
        // purse drops to 0. A zero payment does not call m_77762_().
        double taken = Math.min(base.purse, Math.max(0.0, amount));
        base.purse -= taken;
        if (taken > 0.0) m_77762_();
        return taken;
    }

    /** 退けられた襲撃を数える。 */
    public void addRepelled(Base base) {
        base.repelled++;
        m_77762_();
    }

    /** 財布の額を直接据える。 */
    public void setPurse(Base base, double amount) {
        // Negative amounts are stored as zero.
        base.purse = Math.max(0, amount);
        m_77762_();
    }

    /** 次の襲撃の日を据える。 */
    public void waveNow(Base base, double day) {
        base.nextWaveDay = day;
        m_77762_();
    }

    public List<Base> bases() {
        // Returns the internal list itself, so changes made by callers alter the stored bases.
        return bases;
    }

    /** 半径内で最も近い拠点。 */
    @Nullable
    public Base nearest(double x, double z, double maxRange) {
        Base best = null;
        // Compared squared against maxRange squared; with <= a later base at an equal distance
        // wins.
        double bestDistance = maxRange * maxRange;
        for (Base base : bases) {
            double dx = base.centerX - x;
            double dz = base.centerZ - z;
            double distance = dx * dx + dz * dz;
            if (distance <= bestDistance) {
                bestDistance = distance;
                best = base;
            }
        }
        return best;
    }

    public int cellCount() {
        return cells.size();
    }

    public long forgottenCount() {
        return forgotten;
    }

    /** 記憶の中身を読み物の行にする。 */
    public List<String> describe(double today) {
        List<String> lines = new ArrayList<>();
        BaseMemoryTable table = table();
        lines.add(String.format(Locale.ROOT,
                "拠点の記憶: 拠点 %d・覚えている升 %d・これまでに忘れた拠点 %d(覚える点 %.0f。今日 = %.2f 日目)",
                bases.size(), cells.size(), forgotten, table.rememberScore, today));
        for (Base base : bases) {
            double idle = Math.max(0.0, today - base.lastSeen);
            // This is the forgetting window in days for display, not a decay factor.
            double keep = base.stage == Stage.RECOGNIZED
                    ? table.forgetRecognizedDays : table.forgetRememberedDays;
            lines.add(String.format(Locale.ROOT,
                    "  #%d %s(%.0f, %.0f): 点 %.1f・升 %d・置き物 %d・いない %.2f 日(%.1f 日で減り始め、%.1f 日で忘れる)・この段になって %.2f 日",
                    base.id, base.stage.label, base.centerX, base.centerZ, base.score,
                    base.cells, base.structures, idle, table.decayStartDays, keep,
                    Math.max(0.0, today - base.stageSince)));
            // Only SCOUTED bases show a countdown; daysToRecognize would give NaN for the other
            // stages.
            String cognition = base.stage == Stage.SCOUTED
                    ? String.format(Locale.ROOT, "認識まであと %.2f 日", base.daysToRecognize(today)) : "";
            if (base.stage == Stage.RECOGNIZED) {
                // Wave makeup is looked up by days since recognition, so raids change as that time
                // grows.
                double growth = Math.max(0.0, today - base.stageSince);
                BaseMemoryTable.Wave mix = table.waveFor(growth);
                lines.add(String.format(Locale.ROOT,
                        "     送り込み: 段 %d(段階 0 %d・進化体 %d・G2 %d・G3〜 %d)・送った回数 %d・次まで %.2f 日",
                        table.waveIndex(growth), mix.stageZero(), mix.developed(), mix.g2(), mix.g3plus(),
                        base.wavesSent, Math.max(0.0, base.nextWaveDay - today)));
                lines.add(String.format(Locale.ROOT, "     襲撃の規模: %s・財布 %.1f",
                        base.saving() ? String.format(Locale.ROOT, "見送って貯めている(%.2f 日)",
                                today - base.saveStart) : "貯めていない", base.purse));
            }
            String next = base.stage == Stage.RECOGNIZED ? ""
                    : String.format(Locale.ROOT, "次の偵察まで %.2f 日", Math.max(0.0, base.nextScoutDay - today));
            lines.add(String.format(Locale.ROOT, "     偵察: 眺め終えた %d・倒された %d %s %s",
                    base.scoutsDone, base.scoutKills, cognition, next));
            if (base.defense != null) {
                lines.add(String.format(Locale.ROOT, "     守り(%.2f 日前に見た): %s",
                        Math.max(0.0, today - base.defenseAt), BaseDefense.describe(base.defense, base.weakSector)));
            }
        }
        return lines;
    }

    /** しばらくいなかったことにして、記録の日付をすべて days だけ過去へずらす。 */
    public void pretendAbsent(double days) {
        // Moving lastSeen back makes the next touch or update fade presence as if the days had
        // passed. Moving stageSince back also brings SCOUTED bases closer to recognition by the
        // same amount; scout and wave dates are not moved.
        for (Cell cell : cells.values()) {
            cell.lastSeen -= days;
        }
        for (Base base : bases) {
            base.lastSeen -= days;
            base.stageSince -= days;
        }
        m_77762_();
    }

    /** 任意の段へ直接据え、今の時刻で拾い直す。 */
    public void setStage(Base base, Stage stage, double day, RandomSource random) {
        // markScouted only acts on REMEMBERED, so the stage is reset first to make the recognition
        // delay roll run.
        if (stage == Stage.SCOUTED) {
            // 偵察済みへは覚えた段から偵察の手順を通して据える。
            base.stage = Stage.REMEMBERED;
            markScouted(base, day, random);
        } else {
            base.setStage(stage, day);
            // A directly recognized base gets its first wave after half the minimum interval
            // instead of a night-window placement.
            if (stage == Stage.RECOGNIZED) base.nextWaveDay = day + table().waveIntervalMinDays * 0.5;
        }
        m_77762_();
        // The update pass runs with recognition on, so a SCOUTED base whose delay has already
        // passed can be promoted at once.
        update(day);
    }

    /** テスト用: 段だけを据えて拾う拍は走らせない。 */
    public void setStageForTests(Base base, Stage stage, double day) {
        base.setStage(stage, day);
        m_77762_();
    }

    /** テスト用: 保存して読み直した複製を返す。 */
    public BaseMemory roundTripForTests() {
        // The save is written with a null provider, which save does not use.
        return load(save(new CompoundTag(), null));
    }

    /** 記憶を空にする。 */
    public void clear() {
        // nextId and forgotten are kept, so ids are not reused after clearing.
        cells.clear();
        bases.clear();
        m_77762_();
    }

    private static BaseMemory load(CompoundTag tag) {
        BaseMemory memory = new BaseMemory();
        // NextId is at least 1, and each loaded base raises it to id + 1, so new ids never repeat
        // a stored one.
        memory.nextId = Math.max(1, tag.m_128451_("NextId"));
        memory.forgotten = tag.m_128454_("Forgotten");
        for (Tag raw : tag.m_128437_("Cells", 10)) {
            CompoundTag entry = (CompoundTag) raw;
            Cell cell = new Cell();
            cell.presence = entry.m_128459_("P");
            cell.structures = entry.m_128451_("S");
            cell.lastSeen = entry.m_128459_("L");
            memory.cells.put(entry.m_128454_("K"), cell);
        }
        for (Tag raw : tag.m_128437_("Bases", 10)) {
            CompoundTag entry = (CompoundTag) raw;
            Base base = new Base(entry.m_128451_("Id"));
            base.stage = Stage.byName(entry.m_128461_("Stage"));
            base.stageSince = entry.m_128459_("Since");
            base.centerX = entry.m_128459_("X");
            base.centerZ = entry.m_128459_("Z");
            base.lastSeen = entry.m_128459_("L");
            base.recognizeAfter = entry.m_128459_("RA");
            base.scoutsDone = entry.m_128451_("SD");
            base.scoutKills = entry.m_128451_("SK");
            base.nextScoutDay = entry.m_128459_("NS");
            base.nextWaveDay = entry.m_128459_("NW");
            base.wavesSent = entry.m_128451_("WS");
            // save writes RSave only while saving, so a missing key restores the NaN "not saving"
            // state.
            base.saveStart = entry.m_128441_("RSave") ? entry.m_128459_("RSave") : Double.NaN;
            base.purseCreditedAt = entry.m_128459_("RCred");
            base.repelled = entry.m_128451_("Repel");
            // Scale が 100 未満の古いセーブは財布を 100 倍して読む。
            base.purse = entry.m_128459_("RPurse") * (tag.m_128451_("Scale") < 100 ? 100.0 : 1.0);
            // Missing keys fall back to the field defaults: -1 for the weak sector and negative
            // infinity for the days.
            base.weakSector = entry.m_128441_("Weak") ? entry.m_128451_("Weak") : -1;
            base.defenseAt = entry.m_128441_("DefAt") ? entry.m_128459_("DefAt") : Double.NEGATIVE_INFINITY;
            base.watcherSeenDay = entry.m_128441_("WSeen") ? entry.m_128459_("WSeen") : Double.NEGATIVE_INFINITY;
            base.nextPlantDay = entry.m_128459_("WNext");
            base.watchersCutYoung = entry.m_128451_("WCutY");
            base.watchersCutGrown = entry.m_128451_("WCutG");
            for (Tag watcher : entry.m_128437_("Watchers", 10)) {
                base.watchers.add(WatcherSite.load((CompoundTag) watcher));
            }
            memory.bases.add(base);
            memory.nextId = Math.max(memory.nextId, base.id + 1);
        }
        // セルの段は保存しないので、認識された拠点の近くのセルに付け直す。
        for (Base base : memory.bases) {
            if (base.stage != Stage.RECOGNIZED) continue;
            for (Long2ObjectMap.Entry<Cell> entry : memory.cells.long2ObjectEntrySet()) {
                double dx = ChunkPos.m_45592_(entry.getLongKey()) * 16.0 + 8.0 - base.centerX;
                double dz = ChunkPos.m_45602_(entry.getLongKey()) * 16.0 + 8.0 - base.centerZ;
                if (dx * dx + dz * dz <= 64.0 * 64.0) entry.getValue().stage = Stage.RECOGNIZED;
            }
        }
        return memory;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
        tag.m_128405_("NextId", nextId);
        // The marker lets load tell saves using the current purse scale from those that need the
        // 100x conversion.
        tag.m_128405_("Scale", 100);  // 財布を今の尺度で書いたしるし。
        tag.m_128356_("Forgotten", forgotten);
        ListTag cellList = new ListTag();
        // Only presence, structures and lastSeen are written; the transient stage is rebuilt on
        // load.
        for (Long2ObjectMap.Entry<Cell> entry : cells.long2ObjectEntrySet()) {
            CompoundTag cellTag = new CompoundTag();
            cellTag.m_128356_("K", entry.getLongKey());
            cellTag.m_128347_("P", entry.getValue().presence);
            cellTag.m_128405_("S", entry.getValue().structures);
            cellTag.m_128347_("L", entry.getValue().lastSeen);
            cellList.add(cellTag);
        }
        tag.m_128365_("Cells", cellList);
        ListTag baseList = new ListTag();
        for (Base base : bases) {
            CompoundTag entry = new CompoundTag();
            entry.m_128405_("Id", base.id);
            entry.m_128359_("Stage", base.stage.name());
            entry.m_128347_("Since", base.stageSince);
            entry.m_128347_("X", base.centerX);
            entry.m_128347_("Z", base.centerZ);
            entry.m_128347_("L", base.lastSeen);
            entry.m_128347_("RA", base.recognizeAfter);
            entry.m_128405_("SD", base.scoutsDone);
            entry.m_128405_("SK", base.scoutKills);
            entry.m_128347_("NS", base.nextScoutDay);
            entry.m_128347_("NW", base.nextWaveDay);
            entry.m_128405_("WS", base.wavesSent);
            // Saving is written only while active; load reads its absence as NaN.
            if (base.saving()) entry.m_128347_("RSave", base.saveStart);
            entry.m_128347_("RCred", base.purseCreditedAt);
            entry.m_128347_("RPurse", base.purse);
            entry.m_128405_("Repel", base.repelled);
            entry.m_128405_("Weak", base.weakSector);
            entry.m_128347_("DefAt", base.defenseAt);
            entry.m_128347_("WSeen", base.watcherSeenDay);
            entry.m_128347_("WNext", base.nextPlantDay);
            entry.m_128405_("WCutY", base.watchersCutYoung);
            entry.m_128405_("WCutG", base.watchersCutGrown);
            ListTag watcherList = new ListTag();
            for (WatcherSite watcher : base.watchers) watcherList.add(watcher.save());
            entry.m_128365_("Watchers", watcherList);
            baseList.add(entry);
        }
        tag.m_128365_("Bases", baseList);
        return tag;
    }
}
