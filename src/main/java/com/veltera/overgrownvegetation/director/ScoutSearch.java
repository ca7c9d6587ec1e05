/*
 * Keeps, as saved world data, a model of the scouts a forest sends out to find players. Each tick
 * it senses clues near players the forest cannot see: lit ground at night, dirty gear or a recent
 * forest visit. It then drops clues older than clueDays and walks explorers through their GO,
 * WATCH and BACK legs. Around nearby players it swaps real monster bodies in and out, and it
 * launches new explorers toward the heaviest clue or, with none, outward through the
 * least-searched sector past the forest edge. Kills add both a clue and extra launch credit.
 */
package com.veltera.overgrownvegetation.director;

import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.data.VisionTable;
import com.veltera.overgrownvegetation.entity.AbstractParasitizedMonster;
import com.veltera.overgrownvegetation.phase.PhaseData;
import com.veltera.overgrownvegetation.port.saved.OvSavedData;
import com.veltera.overgrownvegetation.spawn.DirectorHooks;
import com.veltera.overgrownvegetation.survival.decon.GearDirt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * 探りの偵察。
 * 手がかり（夜の明かり・殺された偵察・持ち帰りの汚れ）へ偵察を出し、
 * 手がかりがなければ 森の縁から区画ごとに広げて探す。
 * 偵察は机上で歩き、プレイヤーが近いときだけ体を持つ。
 */
public final class ScoutSearch extends OvSavedData {

    private static final String ID = "overgrown_vegetation_scout_search";

    /**
     * The factory reads a tag through load, ignoring the lookup, and builds empty data with the
     * private constructor.
     */
    public static final OvSavedData.Factory<ScoutSearch> FACTORY =
            new OvSavedData.Factory<>(ScoutSearch::new, (tag, lookup) -> load(tag), null);

    public enum ClueKind {
        KILLED("偵察が殺された"),
        LIGHT("夜の明かり"),
        TRAIL("持ち帰りの汚れ"),
        SWEEP("広がる探し方");

        public final String label;

        ClueKind(String label) {
            this.label = label;
        }

        /**
         * Unknown or missing names fall back to SWEEP, so a saved clue or explorer with an
         * unmatched kind still loads.
         */
        static ClueKind byName(String s) {
            for (ClueKind k : values()) if (k.name().equals(s)) return k;
            return SWEEP;
        }
    }

    /** 手がかり1つ。clueDays を過ぎると消える。 */
    public static final class Clue {
        public final ClueKind kind;
        /**
         * day is the world day the clue was made; tick drops the clue once now minus day exceeds
         * clueDays.
         */
        public final double x, z, day;
        public final double weight;

        Clue(ClueKind kind, double x, double z, double day, double weight) {
            this.kind = kind;
            this.x = x;
            this.z = z;
            this.day = day;
            this.weight = weight;
        }
    }

    public enum Leg {GO, WATCH, BACK}

    /** 出ている偵察1体。机上の座標を持ち 近くにプレイヤーがいれば体を生む。 */
    public static final class Explorer {
        public final int id;
        public final ClueKind kind;        // 何を追って出たか（描写と報告）
        public final int sector;           // 刈った範囲に足す区画（SWEEPは実区画 他は-1）
        /** 机上の現在地（体があるときは そこから読み戻す）。 */
        public double x, z;
        /**
         * tx,tz is the target; sx,sz is the forest-edge start the explorer walks back to on its
         * BACK leg.
         */
        public final double tx, tz, sx, sz;
        public Leg leg = Leg.GO;
        /**
         * World day at which a WATCH leg turns into BACK; it is set when the GO leg arrives or
         * when a body's WATCH phase is copied back.
         */
        public double watchUntil;
        /** 生まれている偵察の体。 */
        @Nullable
        public UUID body;
        /** プレイヤーを 一度でも見つけたか */
        public boolean spotted;

        Explorer(int id, ClueKind kind, int sector, double sx, double sz, double tx, double tz) {
            this.id = id;
            this.kind = kind;
            this.sector = sector;
            this.sx = sx;
            this.sz = sz;
            this.x = sx;
            this.z = sz;
            this.tx = tx;
            this.tz = tz;
        }
    }

    private final List<Clue> clues = new ArrayList<>();
    private final List<Explorer> explorers = new ArrayList<>();
    /** 区画ごとに 刈った半径（森の縁からのブロック）。0＝これから。 */
    private double[] sweepReach = new double[0];
    /**
     * -1 means never: the first tick plans at once and the first move covers zero distance.
     */
    private double lastPlanDay = -1;
    private double lastMoveDay = -1;
    private int nextId = 1;
    /** 倒された偵察の数だけ 次回に上乗せする枠。上限で頭打ち。 */
    private int extraOnKill;
    /**
     * Player UUID mapped to the last day they stood in an overgrown chunk; trailStrength reads it
     * so the trail fades after they leave the forest.
     */
    private final Map<UUID, Double> lastInForest = new HashMap<>();

    /**
     * Running totals shown by describe; they are static, so every instance shares them, and save
     * does not write them.
     */
    public static long cluesMade;
    public static long explorersSent;
    public static long spotted;

    private ScoutSearch() {
    }

    /**
     * Looks up the shared instance under ID, loading it or creating it through FACTORY.
     */
    public static ScoutSearch get(MinecraftServer server) {
        return server.m_129783_().m_8895_()
                .m_164861_(FACTORY.load(), FACTORY.constructor(), ID);
    }

    public static VisionTable table() {
        return DesignData.director().vision;
    }

    public List<Clue> clues() {
        return clues;
    }

    public List<Explorer> explorers() {
        return explorers;
    }

    /** 半径内に偵察がいるか */
    public boolean anyExplorerWithin(double x, double z, double radius) {
        // Compares squared distances on the desk coordinates, which move keeps in step with any
        // living body.
        double r2 = radius * radius;
        for (Explorer e : explorers) {
            double dx = e.x - x, dz = e.z - z;
            if (dx * dx + dz * dz <= r2) return true;
        }
        return false;
    }

    public void addClue(ClueKind kind, double x, double z, double day, double weight) {
        // After the add, the list is trimmed back to 32 by evicting the lowest-weight clue, which
        // may be the one just added.
        clues.add(new Clue(kind, x, z, day, weight));
        cluesMade++;
        while (clues.size() > 32) clues.remove(lowest());
        m_77762_();
    }

    private int lowest() {
        // Strict less-than keeps the earliest index on ties, so among equal weights the clue
        // earliest in the list is evicted first.
        int idx = 0;
        for (int i = 1; i < clues.size(); i++) {
            if (clues.get(i).weight < clues.get(idx).weight) idx = i;
        }
        return idx;
    }

    // ---------- 殺された偵察 ----------

    public void onScoutKilled(ServerLevel level, double x, double z) {
        // A kill becomes a clue at the kill site, plus launch credit that tick spends on explorers
        // beyond the planned count.
        VisionTable t = table();
        double now = BaseMemory.today(level.m_7654_());
        addClue(ClueKind.KILLED, x, z, now, t.killClueWeight);

        extraOnKill += t.explorersOnKill;
        ForestDirector.get(level).note(String.format(Locale.ROOT,
                "偵察が殺された(%.0f, %.0f)→ その方向へ偵察を %d 体足す", x, z, t.explorersOnKill));
        m_77762_();
    }

    // ---------- 手がかりを聞く ----------

    public void senseClues(ServerLevel level, double now, double timeOfDay) {
        VisionTable t = table();
        RandomSource rand = level.m_213780_();
        // Night is the part of the day cycle from 0.54 to 0.96 inclusive; for example 0.5 counts
        // as day and 0.75 as night.
        boolean night = timeOfDay >= 0.54 && timeOfDay <= 0.96;

        PhaseData data = PhaseData.get(level);
        for (ServerPlayer player : level.m_6907_()) {
            if (player.m_5833_() || player.m_7500_() || !player.m_6084_()) continue;

            // 森にいる時刻を覚える（持ち帰りの汚れの減り方に使う）
            if (data.isOvergrownKey(ChunkPos.m_45589_(player.m_146903_() >> 4, player.m_146907_() >> 4))) {
                lastInForest.put(player.m_20148_(), now);
            }
            // 見えているものは手がかりじゃない
            if (ForestVision.sees(level, player.m_20183_())) continue;

            // depth is the player's distance to the forest, searched only out to the larger of the
            // two sensing ranges, so both tests below can use it.
            double depth = ForestVision.forestDistance(level, player.m_20185_(), player.m_20189_(),
                    Math.max(t.lightSeeBlocks, t.trailSenseBlocks));

            // 明かり：夜・森からこれ以内にあり・地表付近に強い明かりが ごろごろ
            if (night && depth <= t.lightSeeBlocks
                    && lightsAround(level, player.m_20183_(), t, rand) >= t.lightNeeded) {
                // Light and trail checks are independent, so one player can add two fuzzed clues
                // in the same tick.
                addFuzzed(ClueKind.LIGHT, player.m_20185_(), player.m_20189_(), now, t.lightClueWeight, rand);
            }
            // 汚れ：今持っている汚れほど 嗅ぎつけやすい（森を出ても trailDays は残る）
            if (depth <= t.trailSenseBlocks) {
                Double lastForest = lastInForest.get(player.m_20148_());
                double strength = trailStrength(player, lastForest, now);
                // The per-tick chance is strength times trailChance; with strength 0.5 and
                // trailChance 0.2, about one roll in ten adds a trail clue.
                if (rand.m_188500_() < strength * t.trailChance) {
                    addFuzzed(ClueKind.TRAIL, player.m_20185_(), player.m_20189_(), now, t.trailClueWeight, rand);
                }
            }
        }
    }

    private void addFuzzed(ClueKind kind, double x, double z, double now, double weight, RandomSource rand) {
        // Each axis shifts by a uniform amount in [-f, f), so the clue marks a square around the
        // player rather than their exact spot.
        double f = table().clueFuzzBlocks;
        addClue(kind, x + (rand.m_188500_() * 2 - 1) * f, z + (rand.m_188500_() * 2 - 1) * f, now, weight);
    }

    /** 周りの地表で ブロック光が lightMinLevel 以上だった標本の数 */
    public static int lightsAround(ServerLevel level, BlockPos pos, VisionTable t, RandomSource rand) {
        // Each sample picks a random column within lightSampleRadius on both axes and reads block
        // light one block above the motion-blocking surface. A sample whose chunk is not returned
        // is skipped and counts as unlit.
        int lit = 0;
        for (int i = 0; i < t.lightSamples; i++) {
            int x = pos.m_123341_() + Mth.m_14107_((rand.m_188500_() * 2 - 1) * t.lightSampleRadius);
            int z = pos.m_123343_() + Mth.m_14107_((rand.m_188500_() * 2 - 1) * t.lightSampleRadius);
            LevelChunk chunk = level.m_7726_().m_7131_(x >> 4, z >> 4);
            if (chunk == null) continue;
            int y = chunk.m_5885_(Heightmap.Types.MOTION_BLOCKING, x & 15, z & 15) + 1;
            if (level.m_45517_(LightLayer.BLOCK, new BlockPos(x, y, z)) >= t.lightMinLevel) lit++;
        }
        return lit;
    }

    /**
     * 持ち帰りの汚れの強さ（0〜1）。
     * 今 身に着けている泥と、森を出てからの日数で薄れる記憶の 強いほう。
     */
    public static double trailStrength(ServerPlayer player, @Nullable Double lastForestDay, double now) {
        VisionTable t = table();
        // gear sums dirt layers over GearDirt.SLOTS and saturates at 1 once it reaches
        // trailDirtFull.
        int layers = 0;
        for (EquipmentSlot slot : GearDirt.SLOTS) layers += GearDirt.dirt(player.m_6844_(slot));
        double gear = Math.min(1, layers / t.trailDirtFull);

        double memory = 0;
        if (lastForestDay != null) {
            // Memory falls linearly from 1 on the last forest day to 0 after trailDays; with
            // trailDays 2, half a day away gives 0.75. A player never recorded in the forest has
            // memory 0.
            memory = Math.max(0, 1 - (now - lastForestDay) / t.trailDays);
        }
        return Math.max(gear, memory);
    }

    // ---------- 動かす ----------

    public void tick(ServerLevel level, double now, double timeOfDay) {
        VisionTable t = table();
        // With the table disabled nothing happens at all: no sensing, no expiry, no walking and no
        // launches.
        if (!t.enabled) return;

        // The order matters. Fresh clues are sensed before expiry, and move syncs positions from
        // bodies before bodies decides which to spawn or remove.
        senseClues(level, now, timeOfDay);
        clues.removeIf(c -> now - c.day > t.clueDays);
        move(level, now);
        bodies(level);

        // 探りの偵察は段階ぶんだけ 常駐させる（失敗で追加の枠＝explorersOnKill が積んである）。
        int max = (int) Math.round(t.maxExplorers * Math.max(0.34, DirectorGates.strength(level, DirectorGates.Gate.SCOUT)));
        // max is maxExplorers scaled by the scout gate strength, which is floored at 0.34:
        // maxExplorers 6 with strength 0.1 gives round(2.04) = 2. A plan is due on the first tick,
        // or once exploreIntervalDays have passed since the last plan.
        boolean planDue = lastPlanDay < 0 || now - lastPlanDay >= t.exploreIntervalDays;
        // Kill credit is capped at twice explorersOnKill, however many kills arrive.
        extraOnKill = Math.min(extraOnKill, t.explorersOnKill * 2);
        // The loop runs while credit or a due plan leaves room, and credit allows up to
        // explorersOnKill explorers above max. Each pass either adds an explorer or breaks, so the
        // loop ends.
        while ((extraOnKill > 0 && explorers.size() < max + t.explorersOnKill)
                || (planDue && explorers.size() < max)) {
            // planned is decided before launch changes the count, so a launch that fills a planned
            // slot is charged to the plan, not to credit.
            boolean planned = planDue && explorers.size() < max;
            if (!launch(level, now, level.m_213780_())) break;
            // The credit is spent only after a successful launch that the plan did not cover, so a
            // refused launch keeps it for a later tick.
            if (!planned && extraOnKill > 0) extraOnKill--;
        }
        // The plan day advances even when launches failed for lack of a forest or payment, so the
        // next plan waits a full interval.
        if (planDue) lastPlanDay = now;
        m_77762_();
    }

    public boolean launch(ServerLevel level, double now, RandomSource rand) {
        VisionTable t = table();
        // With no overgrown chunks there is no edge to leave from, so nothing launches and no cost
        // is paid.
        double[] center = forestCenter(level);
        if (center == null) return false;

        int sector = -1;
        double tx, tz;
        Clue target = null;
        // Picks the heaviest clue and breaks weight ties toward the later day.
        for (Clue c : clues) {
            if (target == null || c.weight > target.weight
                    || (c.weight == target.weight && c.day > target.day)) target = c;
        }
        ClueKind kind;
        if (target != null) {
            // A clue is consumed once the explore cost is paid, so two explorers never chase the
            // same clue.
            tx = target.x;
            tz = target.z;
            kind = target.kind;
        } else {
            // 手がかりがないときは いちばん刈れていない区画の 森の縁の先へ
            if (sweepReach.length != t.sweepSectors) sweepReach = new double[t.sweepSectors];
            sector = 0;
            // Chooses the least-swept sector, taking the lowest index on ties.
            for (int i = 1; i < sweepReach.length; i++) {
                if (sweepReach[i] < sweepReach[sector]) sector = i;
            }
            // The angle is random within the sector's slice: with 8 sectors, sector 2 and a roll
            // of 0.5 give 2π·2.5/8 ≈ 1.96 radians. The target lies one sweepStepBlocks beyond the
            // ground the sector has already covered past the edge.
            double angle = Math.PI * 2 * (sector + rand.m_188500_()) / sweepReach.length;
            double reach = center[2] + sweepReach[sector] + t.sweepStepBlocks;
            tx = center[0] + Math.cos(angle) * reach;
            tz = center[1] + Math.sin(angle) * reach;
            kind = ClueKind.SWEEP;
        }

        // Payment comes before the clue is removed, so a refused payment leaves the clue for a
        // later launch.
        if (!ForestDirector.get(level).tryPay(level, t.exploreCost)) return false;
        if (target != null) clues.remove(target);

        // 出どころは必ず 森の縁（いま自分の森がある場所）。目標の方向へ縁を選ぶ。
        double outAngle = Math.atan2(tz - center[1], tx - center[0]);
        // The start is the point on the edge circle facing the target, so the GO leg heads
        // straight outward.
        double sx = center[0] + Math.cos(outAngle) * center[2];
        double sz = center[1] + Math.sin(outAngle) * center[2];

        // Non-sweep explorers carry sector -1, which finish ignores.
        explorers.add(new Explorer(nextId++, kind, sector, sx, sz, tx, tz));
        explorersSent++;
        ForestDirector.get(level).note(String.format(Locale.ROOT,
                "偵察を探りに出した(%s。(%.0f, %.0f)へ。予算 %.0f)",
                kind.label, tx, tz, t.exploreCost));
        return true;
    }

    /** 森の縁（重心と外側の半径）。森が空なら null */
    public @Nullable double[] forestCenter(ServerLevel level) {
        PhaseData data = PhaseData.get(level);
        int size = data.overgrownLedgerSize();
        // An empty ledger returns null without touching the cache.
        if (size <= 0) return null;
        // 台帳の大きさが変わったときだけ数え直す
        if (center == null || centerSize != size) {
            // sum holds x, z and a count; each chunk contributes its centre block, 8 blocks into
            // the chunk.
            double[] sum = new double[3];
            data.forEachOvergrownChunk(key -> {
                sum[0] += ChunkPos.m_45592_(key) * 16 + 8;
                sum[1] += ChunkPos.m_45602_(key) * 16 + 8;
                sum[2]++;
            });
            // The radius belongs to a disc whose area equals the ledger's chunk count, converted
            // to blocks: 100 chunks give sqrt(100/π)·16 ≈ 90 blocks.
            center = new double[]{sum[0] / sum[2], sum[1] / sum[2],
                    Math.sqrt(size / Math.PI) * 16};
            centerSize = size;
        }
        return center;
    }

    /**
     * Cached result of forestCenter and the ledger size it was built from; -1 forces the first
     * computation.
     */
    private @Nullable double[] center;
    private int centerSize = -1;

    // ---------- 歩かせる ----------

    public void move(ServerLevel level, double now) {
        VisionTable t = table();
        // dt is the number of days since the previous move. It is zero on the first call and is
        // clamped at zero if the day goes backwards.
        double dt = lastMoveDay < 0 ? 0 : Math.max(0, now - lastMoveDay);
        lastMoveDay = now;
        // Walking the list backwards lets explorers.remove(i) drop finished entries without
        // skipping the next one.
        for (int i = explorers.size() - 1; i >= 0; i--) {
            Explorer e = explorers.get(i);
            // 生きている体があれば 動きは体に任せる（水平の位置だけ机上を合わせる）
            Entity alive = e.body != null ? level.m_8791_(e.body) : null;
            // A living body drives the position. Once its scout role is no longer active, the
            // explorer counts as home, finish credits its sector, and the explorer is removed.
            if (alive instanceof AbstractParasitizedMonster combatant && combatant.m_6084_()) {
                e.x = combatant.m_20185_();
                e.z = combatant.m_20189_();
                // 体が偵察の役目を終えたら 帰ったものとして片づける
                if (!combatant.fate().scout().active()) {
                    finish(e);
                    explorers.remove(i);
                }
                continue;
            }
            // Clearing body here also forgets the ids of dead or unfound bodies, so bodies can
            // spawn a fresh one later.
            e.body = null;       // 体がない・死んだ：机上で進める

            // step = explorerBlocksPerDay × dt; for example, 200 blocks a day over 0.05 days moves
            // the explorer 10 blocks.
            double step = t.explorerBlocksPerDay * dt;
            switch (e.leg) {
                case GO -> {
                    // Arriving at the target starts a watch lasting explorerWatchDays from this
                    // tick.
                    if (stepToward(e, e.tx, e.tz, step)) {
                        e.leg = Leg.WATCH;
                        e.watchUntil = now + t.explorerWatchDays;
                    }
                }
                case WATCH -> {
                    if (now >= e.watchUntil) e.leg = Leg.BACK;
                }
                case BACK -> {
                    // Reaching the start point ends the trip and credits the sector.
                    if (stepToward(e, e.sx, e.sz, step)) {
                        finish(e);
                        explorers.remove(i);
                    }
                }
            }
        }
    }

    /** 1刻のぶん進む。着いたら true */
    private static boolean stepToward(Explorer e, double tx, double tz, double step) {
        double dx = tx - e.x, dz = tz - e.z;
        double d = Math.sqrt(dx * dx + dz * dz);
        // If the remaining distance fits in this step, or is effectively zero, the explorer snaps
        // to the point and arrives; the 1e-6 guard also avoids dividing by zero. Example: 10
        // blocks away with a step of 4 moves 4 blocks along the line, while 3 blocks away snaps.
        if (d <= step || d < 1e-6) {
            e.x = tx;
            e.z = tz;
            return true;
        }
        e.x += dx / d * step;
        e.z += dz / d * step;
        return false;
    }

    /** 帰ってきた偵察が刈った範囲 */
    private void finish(Explorer e) {
        // Only SWEEP explorers carry a sector in range; a sector beyond an array shrunk by a table
        // change is ignored.
        if (e.sector >= 0 && e.sector < sweepReach.length) {
            // Each returned sweep pushes its sector one step farther: with a step of 32 and a max
            // of 128, the reach goes 96 → 128 → 0.
            sweepReach[e.sector] += table().sweepStepBlocks;
            if (sweepReach[e.sector] >= table().sweepMaxBlocks) sweepReach[e.sector] = 0; // 上限まで刈ったら縁から数え直す
        }
    }

    // ---------- 体を持つ ----------

    /**
     * 偵察を最寄りの生きたプレイヤーに照らし合わせる。
     * 近ければプレイヤーを見つけたことを記憶へ書き、体を生む。遠ければ体をしまう。
     */
    void bodies(ServerLevel level) {
        VisionTable t = table();
        BaseMemory memory = BaseMemory.get(level.m_7654_());
        double now = BaseMemory.today(level.m_7654_());

        for (Explorer e : explorers) {
            // nearestPlayer skips only spectators and dead players, so with none left the distance
            // is infinite and nothing is spotted or spawned.
            var player = nearestPlayer(level, e.x, e.z);
            double dist = player == null ? Double.POSITIVE_INFINITY
                    : Math.hypot(player.m_20185_() - e.x, player.m_20189_() - e.z);

            // Spotting happens at most once per explorer. It writes presence and a structure count
            // for the player's chunk into BaseMemory, then logs a note.
            if (player != null && !e.spotted && dist <= t.scoutBlocks) {
                // 初めて見つけた
                e.spotted = true;
                spotted++;
                long key = ChunkPos.m_45589_(player.m_146903_() >> 4, player.m_146907_() >> 4);
                memory.addPresence(key, t.spotHours, now);
                memory.setStructures(key, BaseWatch.countStructures(level, player.m_20183_(),
                        DesignData.director().base.scanHalfHeight), now);
                ForestDirector.get(level).note(String.format(Locale.ROOT,
                        "探りの偵察がプレイヤーを見つけた(%.0f, %.0f)", player.m_20185_(), player.m_20189_()));
            }

            Entity body = e.body != null ? level.m_8791_(e.body) : null;
            if (body != null && body.m_6084_()) {
                // A body beyond dematerializeBlocks is discarded after its phase is copied back:
                // LEAVE forces BACK, and WATCH turns GO into WATCH with a fresh watch timer.
                if (dist > t.dematerializeBlocks) {
                    // プレイヤーから遠い：体をしまう
                    // 体の段階に 机上の行程を合わせる
                    if (body instanceof AbstractParasitizedMonster combatant && combatant.fate() != null) {
                        G1Scout.Phase phase = combatant.fate().scout().phase();
                        if (phase == G1Scout.Phase.LEAVE) e.leg = Leg.BACK;
                        else if (phase == G1Scout.Phase.WATCH && e.leg == Leg.GO) {
                            e.leg = Leg.WATCH;
                            e.watchUntil = now + t.explorerWatchDays;
                        }
                    }
                    body.m_146870_();
                    e.body = null;
                }
                // A living body within dematerializeBlocks is left as it is.
                continue;
            }
            // An explorer without a living body gets one when within materializeBlocks;
            // materialize may decline, and later ticks try again.
            if (dist <= t.materializeBlocks) materialize(level, e);
        }
    }

    private static @Nullable ServerPlayer nearestPlayer(ServerLevel level, double x, double z) {
        ServerPlayer best = null;
        double bestDist = Double.POSITIVE_INFINITY;
        for (ServerPlayer player : level.m_6907_()) {
            if (player.m_5833_() || !player.m_6084_()) continue;
            double d = Math.hypot(player.m_20185_() - x, player.m_20189_() - z);
            if (d < bestDist) {
                bestDist = d;
                best = player;
            }
        }
        return best;
    }

    /** 偵察の地点に 体を生む。場所が悪ければ見送る */
    void materialize(ServerLevel level, Explorer e) {
        int x = Mth.m_14107_(e.x);
        int z = Mth.m_14107_(e.z);
        // Every early return leaves the explorer without a body and costs nothing, so a later tick
        // retries.
        if (!level.m_143340_(new BlockPos(x, 0, z))) return;
        LevelChunk chunk = level.m_7726_().m_7131_(x >> 4, z >> 4);
        if (chunk == null) return;
        // Spawn height is one block above the surface ignoring leaves, so a scout stands below the
        // canopy rather than on it.
        int y = chunk.m_5885_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x & 15, z & 15) + 1;
        BlockPos feet = new BlockPos(x, y, z);
        // 足元が固く 足と足元に液体がない所だけ
        if (!level.m_8055_(feet.m_7495_()).m_60783_(level, feet.m_7495_(), Direction.UP)) return;
        if (!level.m_6425_(feet).m_76178_() || !level.m_6425_(feet.m_7495_()).m_76178_()) return;
        // プレイヤーに見られる所には 生まない
        if (BaseWatch.seenByPlayer(level, feet, DesignData.director().base.scoutSpawnPlayerMinBlocks)) return;

        // The picked entity type is cast to AbstractParasitizedMonster; the instance is created
        // first and added to the level only after the placement checks.
        AbstractParasitizedMonster combatant = (AbstractParasitizedMonster) DirectorHooks.pickG1(level.m_213780_())
                .entityType().m_20615_(level);
        if (combatant == null) return;
        combatant.m_7678_(x + 0.5, y, z + 0.5, level.m_213780_().m_188501_() * 360, 0);
        if (!level.m_45786_(combatant) || combatant.fate() == null) {
            // ぶつかる場所か 偵察にならない体：出さない
            combatant.m_146870_();
            return;
        }
        level.m_7967_(combatant);

        // 帰路の体は スタート地点へ。さもなくばそのまま目的地を目指す。
        double gx = e.leg == Leg.BACK ? e.sx : e.tx;
        double gz = e.leg == Leg.BACK ? e.sz : e.tz;
        combatant.fate().scout().beginExplore(gx, gz, e.leg == Leg.BACK);
        ForestVision.addBaseScout(combatant);
        // Storing the UUID lets move follow the body and lets bodies decide when to remove it.
        e.body = combatant.m_20148_();
    }

    /** この体の偵察を取り除く */
    public void forgetBody(UUID body) {
        // An explorer removed this way skips finish, so its sector gains no sweep progress.
        explorers.removeIf(e -> body.equals(e.body));
        m_77762_();
    }

    // ---------- いま何が見えているか ----------

    public List<String> describe(ServerLevel level) {
        // The first line sums up counts, lifetime totals and the forest centre; one line per
        // explorer and one per clue follow.
        List<String> out = new ArrayList<>();
        double[] center = forestCenter(level);
        out.add(String.format(Locale.ROOT,
                "探りの偵察 %d 体・手がかり %d(これまで 手がかり %d・出した %d・見つけた %d)・森の真ん中 %s",
                explorers.size(), clues.size(), cluesMade, explorersSent, spotted,
                center == null ? "なし" : String.format(Locale.ROOT, "(%.0f, %.0f) 半径 %.0f",
                        center[0], center[1], center[2])));
        for (Explorer e : explorers) {
            out.add(String.format(Locale.ROOT, "  #%d %s %s (%.0f, %.0f) → (%.0f, %.0f)%s",
                    e.id, e.kind.label, e.leg, e.x, e.z, e.tx, e.tz, e.body != null ? " 体あり" : ""));
        }
        for (Clue c : clues) {
            out.add(String.format(Locale.ROOT, "  手がかり %s (%.0f, %.0f) 重み %.1f",
                    c.kind.label, c.x, c.z, c.weight));
        }
        return out;
    }

    public void clearForTests() {
        // Resets the instance state; nextId and the static totals are left as they are.
        clues.clear();
        explorers.clear();
        sweepReach = new double[0];
        lastPlanDay = -1;
        lastMoveDay = -1;
        extraOnKill = 0;
        lastInForest.clear();
        center = null;
        centerSize = -1;
        m_77762_();
    }

    public Explorer addExplorerForTests(double x, double z) {
        // The test explorer starts on its target with sector -1, so its first GO step arrives at
        // once and it never credits a sector.
        Explorer e = new Explorer(nextId++, ClueKind.SWEEP, -1, x, z, x, z);
        explorers.add(e);
        return e;
    }

    public void pinCenterForTests(ServerLevel level, double x, double z, double radius) {
        // Setting centerSize to the current ledger size makes forestCenter keep returning this
        // pinned centre while the ledger is non-empty and keeps that size.
        center = new double[]{x, z, radius};
        centerSize = PhaseData.get(level).overgrownLedgerSize();
    }

    public int extraOnKill() {
        return extraOnKill;
    }

    public double[] sweepReach() {
        return sweepReach;
    }

    // ---------- 保存 ----------

    private static ScoutSearch load(CompoundTag tag) {
        ScoutSearch s = new ScoutSearch();
        // Missing integer keys read as zero, so NextId is raised to at least 1, and the explorer
        // loop later raises it past every loaded id.
        s.nextId = Math.max(1, tag.m_128451_("NextId"));
        s.lastPlanDay = tag.m_128441_("PlanDay") ? tag.m_128459_("PlanDay") : -1;
        s.lastMoveDay = tag.m_128441_("MoveDay") ? tag.m_128459_("MoveDay") : -1;
        s.extraOnKill = tag.m_128451_("ExtraOnKill");
        // Sweep reaches are stored as whole blocks, because save rounds them.
        long[] sweep = tag.m_128467_("Sweep");
        s.sweepReach = new double[sweep.length];
        for (int i = 0; i < sweep.length; i++) s.sweepReach[i] = sweep[i];

        // Type 10 selects compound entries, so each list holds one compound per clue, explorer or
        // player.
        ListTag clueTag = tag.m_128437_("Clues", 10);
        for (int i = 0; i < clueTag.size(); i++) {
            CompoundTag c = clueTag.m_128728_(i);
            s.clues.add(new Clue(ClueKind.byName(c.m_128461_("Kind")),
                    c.m_128459_("X"), c.m_128459_("Z"), c.m_128459_("Day"), c.m_128459_("W")));
        }
        ListTag explorerTag = tag.m_128437_("Explorers", 10);
        for (int i = 0; i < explorerTag.size(); i++) {
            CompoundTag e = explorerTag.m_128728_(i);
            Explorer ex = new Explorer(e.m_128451_("Id"), ClueKind.byName(e.m_128461_("Kind")),
                    e.m_128451_("Sector"), e.m_128459_("SX"), e.m_128459_("SZ"),
                    e.m_128459_("TX"), e.m_128459_("TZ"));
            ex.x = e.m_128459_("X");
            ex.z = e.m_128459_("Z");
            // A leg name that does not match restarts the explorer on GO.
            try {
                ex.leg = Leg.valueOf(e.m_128461_("Leg"));
            } catch (IllegalArgumentException ignored) {
                ex.leg = Leg.GO;
            }
            ex.watchUntil = e.m_128459_("WatchUntil");
            ex.spotted = e.m_128471_("Spotted");
            if (e.m_128403_("Body")) ex.body = e.m_128342_("Body");
            s.explorers.add(ex);
            s.nextId = Math.max(s.nextId, ex.id + 1);
        }
        ListTag forestTag = tag.m_128437_("InForest", 10);
        for (int i = 0; i < forestTag.size(); i++) {
            CompoundTag e = forestTag.m_128728_(i);
            if (e.m_128403_("P")) s.lastInForest.put(e.m_128342_("P"), e.m_128459_("Day"));
        }
        return s;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider lookup) {
        tag.m_128405_("NextId", nextId);
        tag.m_128347_("PlanDay", lastPlanDay);
        tag.m_128347_("MoveDay", lastMoveDay);
        tag.m_128405_("ExtraOnKill", extraOnKill);
        long[] sweep = new long[sweepReach.length];
        // Rounding to the nearest block drops fractional sweep progress on reload.
        for (int i = 0; i < sweep.length; i++) sweep[i] = Math.round(sweepReach[i]);
        tag.m_128388_("Sweep", sweep);

        ListTag clueTag = new ListTag();
        for (Clue c : clues) {
            CompoundTag t = new CompoundTag();
            t.m_128359_("Kind", c.kind.name());
            t.m_128347_("X", c.x);
            t.m_128347_("Z", c.z);
            t.m_128347_("Day", c.day);
            t.m_128347_("W", c.weight);
            clueTag.add(t);
        }
        tag.m_128365_("Clues", clueTag);

        ListTag explorerTag = new ListTag();
        for (Explorer e : explorers) {
            CompoundTag t = new CompoundTag();
            t.m_128405_("Id", e.id);
            t.m_128359_("Kind", e.kind.name());
            t.m_128405_("Sector", e.sector);
            t.m_128347_("SX", e.sx);
            t.m_128347_("SZ", e.sz);
            t.m_128347_("TX", e.tx);
            t.m_128347_("TZ", e.tz);
            t.m_128347_("X", e.x);
            t.m_128347_("Z", e.z);
            t.m_128359_("Leg", e.leg.name());
            t.m_128347_("WatchUntil", e.watchUntil);
            t.m_128379_("Spotted", e.spotted);
            if (e.body != null) t.m_128362_("Body", e.body);
            explorerTag.add(t);
        }
        tag.m_128365_("Explorers", explorerTag);

        ListTag forestTag = new ListTag();
        // One entry per tracked player, keyed by UUID as P, with the last forest day.
        for (Map.Entry<UUID, Double> entry : lastInForest.entrySet()) {
            CompoundTag t = new CompoundTag();
            t.m_128362_("P", entry.getKey());
            t.m_128347_("Day", entry.getValue());
            forestTag.add(t);
        }
        tag.m_128365_("InForest", forestTag);
        return tag;
    }
}
