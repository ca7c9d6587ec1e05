/*
 * Makes mature storm clouds near players strike the ground about once every 20 seconds each, and
 * picks each landing spot inside the cloud's inner circle with a lean toward living giant trees
 * and overgrown chunks. onServerTick scans once per EVERY ticks and hands winning storms to
 * strikeUnder. strikeUnder finds the drifted cloud centre and gets a spot from choose or from a
 * retry loop, then strikeAt reads the column heights, may start a spore burst, bumps the static
 * counters and sends the payload. describe reads those shared counters, and debugStrike lets a
 * player force a strike.
 */
package com.veltera.overgrownvegetation.sky;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.network.CloudStrikePayload;
import com.veltera.overgrownvegetation.perf.ChunkEdgeGuard;
import com.veltera.overgrownvegetation.phase.PhaseData;
import com.veltera.overgrownvegetation.port.event.tick.ServerTickEvent;
import com.veltera.overgrownvegetation.port.network.PacketDistributor;
import com.veltera.overgrownvegetation.spore.field.SporeFieldServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.LongPredicate;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 雷雨の間、プレイヤーの近くにある積乱雲から地表へ落雷させる。落点は雲の芯円の中から、生きた巨大樹や
 * 汚染の森へ寄せて択ぶ。送るのは雲の id と落点だけで、近くのプレイヤーへ配る。
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class StormLightning {

    /** 判定の間隔 (tick)。1 秒。 */
    static final int EVERY = 20;

    /** 雲ごと 1 秒あたりの落雷確率。 */
    public static final double PER_STORM_PER_SECOND = 0.05;
    /** 落雷する雲の熟度しきい値。 */
    public static final float MIN_MATURITY = 0.5f;

    /** プレイヤーから雲を探す半径 (ブロック)。 */
    static final double RANGE = 1500;

    /** 落雷を送る距離 (ブロック)。 */
    static final double SEND_RANGE = 2000;

    /** 雲の胴の半径に掛ける、落点を引く芯円の割合。 */
    static final double INNER = 0.7;

    /** 芯円から引く候補点の数。 */
    static final int SAMPLES = 8;

    /** 届く巨大樹ごとに、その木へ落とす確率。 */
    public static final double TREE_BIAS = 0.5;

    /** 汚染の森にある候補点へ寄せる確率。 */
    public static final double FOREST_BIAS = 0.6;

    /** 木を択ぶ際の半径の余裕。 */
    static final double TREE_REACH = 48;

    /** 落雷の総数。 */
    static long strikes;
    /** 汚染の森へ落ちて胞子を撒いた数。 */
    static long forestStrikes;
    /** 巨大樹に落ちた数。 */
    static long treeStrikes;
    /**
     * Total scan time and number of scans in onServerTick; describe divides them to give the
     * average cost of one check in milliseconds.
     */
    static long checkNanos;
    static long checks;

    /** 落点をログに出す。 */
    public static volatile boolean devLog = false;

    /**
     * Everything is static, so the class is never instantiated.
     */
    private StormLightning() {}

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        // Only ticks whose counter is a multiple of EVERY go on, so the scan runs once every 20
        // ticks and the per-second probability applies per scan.
        if ((server.m_129921_() % EVERY) != 0) return;
        ServerLevel level = server.m_129783_();
        // Returns early when the level check fails or there are no players to search around.
        if (!level.m_46470_() || level.m_6907_().isEmpty()) return;

        long t0 = System.nanoTime();
        RandomSource random = level.m_213780_();
        /* 複数のプレイヤーの近くにある同じ雲は 1 回だけ判定する。 */
        List<Long> done = new ArrayList<>();
        for (ServerPlayer player : level.m_6907_()) {
            for (var storm : CloudSky.stormsNear(level, player.m_20185_(), player.m_20189_(), 1f, RANGE)) {
                /* 熟した積乱雲 (kind==0、congestus でない) だけが落雷する。 */
                if (storm.kind() != 0 || storm.congestus() || storm.maturity() < MIN_MATURITY) continue;
                // Ids are boxed Longs, and contains compares with equals, so the same storm found
                // near a second player is skipped.
                if (done.contains(storm.id())) continue;
                done.add(storm.id());
                // With PER_STORM_PER_SECOND at 0.05, a qualifying storm strikes on average once
                // per 20 scans; null selects the weighted tree and forest choice.
                if (random.m_188500_() < PER_STORM_PER_SECOND) strikeUnder(level, storm, random, null);
            }
        }
        // The measured time includes any strikes made during the loop.
        checkNanos += System.nanoTime() - t0;
        checks++;
    }

    /** 落点。tree は巨大樹に落ちたか、forest は汚染の森の中か。 */
    public record Spot(double x, double z, boolean tree, boolean forest) {}

    /** 雲の芯円から落点を択ぶ。 */
    public static Spot choose(double cx, double cz, double radius, RandomSource random,
                              long[] givenTrees, LongPredicate overgrownKeyAt) {
        // All candidates are drawn before trees are tried, so the same number of random draws is
        // used whether or not a tree wins.
        double[] xs = new double[SAMPLES];
        double[] zs = new double[SAMPLES];
        for (int i = 0; i < SAMPLES; i++) {
            double angle = random.m_188500_() * Math.PI * 2;
            /* 平方根は面積で等しく散らすため (中心に寄らない)。 */
            double distance = radius * Math.sqrt(random.m_188500_());
            // Example: cx 100, radius 70, angle 0 and sqrt of the draw 0.5 give distance 35, so x
            // is 135 and z stays cz.
            xs[i] = cx + Math.cos(angle) * distance;
            zs[i] = cz + Math.sin(angle) * distance;
        }
        /* 芯円から少しはみ出す木も対象にする。 */
        double treeRadius = radius + TREE_REACH;
        /* 木のキーは上位 32 ビットが x、下位 32 ビットが z。 */
        for (long key : givenTrees) {
            // The arithmetic shift followed by the int cast takes the high 32 bits as signed x;
            // the plain cast below keeps the low 32 bits as signed z.
            int gx = (int) (key >> 32);
            int gz = (int) key;
            // Trees are tried in array order, and each one in reach gets its own 50% roll, so
            // earlier trees are favoured: with two trees in reach the first wins 50%, the second
            // 25%, and neither 25%.
            if (Math.hypot(gx - cx, gz - cz) > treeRadius) continue;
            // The strike lands on the tree's block centre; the forest flag comes from the chunk
            // holding that block, since >> 4 floors negatives, for example -1 becomes chunk -1.
            if (random.m_188500_() < TREE_BIAS)
                return new Spot(gx + 0.5, gz + 0.5, true, overgrownKeyAt.test(ChunkPos.m_45589_(gx >> 4, gz >> 4)));
        }
        /* 最初に見つかった汚染の森の候補点へ、確率で寄せる。 */
        for (int i = 0; i < SAMPLES; i++) {
            // Floor comes before the int cast so that negative coordinates map to the right chunk:
            // x -0.5 floors to -1, which is chunk -1, whereas a plain cast would give 0 and chunk
            // 0.
            if (!overgrownKeyAt.test(ChunkPos.m_45589_((int) Math.floor(xs[i]) >> 4, (int) Math.floor(zs[i]) >> 4))) continue;
            if (random.m_188500_() < FOREST_BIAS)
                return new Spot(xs[i], zs[i], false, true);
            // Only the first overgrown candidate gets a roll; if it loses (40%), later candidates
            // are not tried and the fallback below is used.
            break;
        }
        // The fallback is always the first candidate, whose forest flag is checked again because
        // it may lie in an overgrown chunk.
        return new Spot(xs[0], zs[0], false, overgrownKeyAt.test(ChunkPos.m_45589_((int) Math.floor(xs[0]) >> 4, (int) Math.floor(zs[0]) >> 4)));
    }

    /** 森の内か外かを指定したときの探索上限。 */
    static final int PLAIN_TRIES = 64;

    /**
     * 雲の下へ落雷する。overgrown が null なら木と森へ重みを掛けて択ぶ。true/false なら汚染の森の内か外かに
     * 落ちる点を探し、見つからなければ雲の中心へ落とす。
     */
    public static Spot strikeUnder(ServerLevel level, CloudField.Storm storm, RandomSource random, Boolean overgrown) {
        long time = level.m_46467_();
        // The storm's stored position is shifted by the time-based drift, so the strike follows
        // the moving cloud.
        double cx = storm.x() + CloudField.offsetX(time);
        double cz = storm.z() + CloudField.offsetZ(time);
        // Example: a body radius of 100 gives an inner circle of 70.
        double radius = storm.bodyRadius() * INNER;
        PhaseData data = PhaseData.get(level);
        LongPredicate overgrownKeyAt = data::isOvergrownKey;
        Spot spot;
        if (overgrown == null) {
            spot = choose(cx, cz, radius, random, livingTrees(data), overgrownKeyAt);
        } else {
            spot = null;
            // With no trees and a predicate that is always false, choose returns its first sample,
            // a uniform point in the inner circle; up to PLAIN_TRIES points are tried until one's
            // chunk matches the requested side.
            for (int i = 0; spot == null && i < PLAIN_TRIES; i++) {
                Spot pick = choose(cx, cz, radius, random, new long[0], key -> false);
                boolean is = overgrownKeyAt.test(ChunkPos.m_45589_((int) Math.floor(pick.x()) >> 4, (int) Math.floor(pick.z()) >> 4));
                if (is == overgrown) spot = new Spot(pick.x(), pick.z(), false, is);
            }
            // If no point matches, the strike falls at the centre, flagged not forest whatever the
            // centre's chunk is.
            if (spot == null) spot = new Spot(cx, cz, false, false);
        }
        if (devLog) {
            OvergrownVegetation.LOGGER.info(
                    "STRIKE cloud ({}, {}) inner {} top {} -> ({}, {}) dist {}",
                    Math.round(cx), Math.round(cz), Math.round(radius), storm.topY(),
                    Math.round(spot.x()), Math.round(spot.z()),
                    Math.round(Math.hypot(spot.x() - cx, spot.z() - cz)));
        }
        strikeAt(level, storm.id(), spot, random.m_188505_());
        return spot;
    }

    /** 落雷を確定し送る。森なら胞子を撒く。 */
    public static void strikeAt(ServerLevel level, long stormId, Spot spot, long seed) {
        strikeAt(level, stormId, spot, seed, true);
    }

    /** 落雷を確定し送る。burst が false なら森でも胞子を撒かない。 */
    static void strikeAt(ServerLevel level, long stormId, Spot spot, long seed, boolean burst) {
        // Only the column matters; y is 0 because the heights come from heightmaps.
        BlockPos at = BlockPos.m_274561_(spot.x(), 0, spot.z());
        /* チャンクが読み込まれていなければ高さは MIN_VALUE のまま送る。 */
        int surface = Integer.MIN_VALUE;
        int noLeaves = Integer.MIN_VALUE;
        if (ChunkEdgeGuard.hasChunk(
                level, at.m_123341_() >> 4, at.m_123343_() >> 4)) {
            // One height counts leaves and the other skips them, so clients get both the canopy
            // top and the ground beneath it.
            surface = level.m_6924_(Heightmap.Types.MOTION_BLOCKING, at.m_123341_(), at.m_123343_());
            noLeaves = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, at.m_123341_(), at.m_123343_());
        }

        // forestStrikes counts only strikes that actually started a burst.
        if (spot.forest() && burst) {
            SporeFieldServer.lightningBurst(at, 0.5, 0.5);
            forestStrikes++;
        }
        if (spot.tree()) treeStrikes++;
        strikes++;
        CloudStrikePayload payload = new CloudStrikePayload(stormId, spot.x(), spot.z(), surface, noLeaves,
                300, spot.forest() ? 1f : 0f, seed);
        // Squared distances avoid a square root: 2000 squared is 4,000,000, compared on x and z
        // only.
        double send = SEND_RANGE * SEND_RANGE;
        for (ServerPlayer player : level.m_6907_()) {
            double dx = player.m_20185_() - spot.x();
            double dz = player.m_20189_() - spot.z();
            if (dx * dx + dz * dz <= send) PacketDistributor.sendToPlayer(player, payload);
        }
    }

    /** 枯れていない巨大樹の原点キー。 */
    static long[] livingTrees(PhaseData data) {
        long[] all = data.giantTreeOriginSnapshot();
        int n = 0;
        long[] live = new long[all.length];
        // One pass copies the living keys forward into a buffer as long as the snapshot; copyOf
        // trims it, and an empty snapshot gives an empty array.
        for (long key : all) if (!data.isGiantTreeDead(key)) live[n++] = key;
        return Arrays.copyOf(live, n);
    }

    /** デバッグ用: 前方寄りの最寄りの積乱雲から落雷させ、結果を文字列で返す。 */
    public static String debugStrike(ServerPlayer player, boolean forest) {
        ServerLevel level = player.m_284548_();
        if (level.m_46472_() != Level.f_46428_) return "オーバーワールドだけ";
        RandomSource random = level.m_213780_();
        var best = (CloudField.Storm) null;
        double bestDistance = Double.MAX_VALUE;
        long time = level.m_46467_();
        Vec3 look = player.m_20154_();
        for (var storm : CloudSky.stormsNear(level, player.m_20185_(), player.m_20189_(), 1f, RANGE)) {
            // Unlike the tick scan, maturity is not checked here.
            if (storm.kind() != 0 || storm.congestus()) continue;
            double dx = storm.x() + CloudField.offsetX(time) - player.m_20185_();
            double dz = storm.z() + CloudField.offsetZ(time) - player.m_20189_();
            double distance = Math.hypot(dx, dz);
            // The horizontal look components are dotted with the unit direction to the storm;
            // storms more than about 72.5 degrees off the view (cosine below 0.3) are skipped, and
            // a storm almost exactly overhead skips the test to avoid dividing by zero.
            if (distance > 1e-6 && (dx * look.f_82479_ + dz * look.f_82481_) / distance < 0.3) continue;
            if (distance < bestDistance) { bestDistance = distance; best = storm; }
        }
        Spot spot;
        if (best != null) {
            // forest is boxed to a non-null Boolean, which selects the forced inside-or-outside
            // search.
            spot = strikeUnder(level, best, random, forest);
        } else {
            /* 雲が無ければ視線の先 200 ブロックへ落とす。 */
            double x = player.m_20185_() + look.f_82479_ * 200;
            double z = player.m_20189_() + look.f_82481_ * 200;
            boolean isOvergrown = PhaseData.get(level)
                    .isOvergrownKey(ChunkPos.m_45589_((int) Math.floor(x) >> 4, (int) Math.floor(z) >> 4));
            boolean inForest = forest || isOvergrown;
            spot = new Spot(x, z, false, inForest);
            // The spot may be flagged forest on request, but the spore burst runs only when the
            // chunk really is overgrown; 0 stands in for the storm id.
            strikeAt(level, 0, spot, random.m_188505_(), isOvergrown);
        }
        return String.format("落雷: (%.0f, %.0f) %s%s%s", spot.x(), spot.z(),
                best != null ? "積乱雲 " + best.id() : "雲なし",
                spot.forest() ? "・汚染の森" : "", spot.tree() ? "・巨大樹" : "");
    }

    public static String describe() {
        // The int 0 in the ternary is promoted to double, so %.3f accepts it when no scans have
        // run yet.
        return String.format("雲の落雷 %d 回(森 %d・巨大樹 %d)・調べ 1 回 %.3f ms",
                strikes, forestStrikes, treeStrikes,
                checks == 0 ? 0 : checkNanos / 1_000_000.0 / checks);
    }
}
