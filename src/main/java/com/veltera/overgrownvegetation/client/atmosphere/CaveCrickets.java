/*
 * Simulates and draws small client-side cave crickets that sit on rock walls and ceilings near the
 * player, all held in one static list. tick runs once per client tick: it drops far or finished
 * crickets, makes close ones hop away until their hop budget runs out, refreshes their light every
 * 10 ticks, and spawns new groups up to a capped count. render runs per frame: it fades each
 * cricket in or out, arcs it along a hop started by tick, and hands it to draw, which builds the
 * body from flat quads through Body and LifeSprites.quad. Spot.point is the shared anchor both
 * passes use, and describe reads and then resets the timing counters both passes add to.
 */
package com.veltera.overgrownvegetation.client.atmosphere;

import com.veltera.overgrownvegetation.client.VisualQuality;
import com.veltera.overgrownvegetation.data.AtmosphereCaveLife;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.registry.ModBiomes;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * 暗い洞窟の岩肌（壁・天井）にとまるカマドウマ。
 *
 * 繁茂系のバイオームでは色味が変わる。洞窟の明るさがカマドウマ自身の明るさになる。
 * プレイヤーが近づき過ぎると数回ぴょんと跳んで遠ざかり、跳び尽くすと消えて
 * しばらく姿を見せない。
 */
public final class CaveCrickets {

    /**
     * Read once from a JVM system property; when true, hops, vanishings and spawns are logged.
     */
    private static final boolean DEV_LOG = Boolean.getBoolean("ov.devbridge");
    private static final RandomSource RANDOM = RandomSource.m_216327_();

    /** 面に乗っている状態 */
    private record Spot(int bx, int by, int bz, net.minecraft.core.Direction face, double u, double v) {

        /** 描画と物理（跳び先の視線判定）が同じ点を見るための単一の定義 */
        Vec3 point() {
            // The block centre plus 0.512 along the face normal puts the point just outside the
            // rock's face, so it sits in the neighbouring air. For example, face UP on block
            // (10,64,5) with u=0.1 and v=-0.2 gives (10.6, 65.012, 5.3).
            final double cx = bx + 0.5 + face.m_122429_() * 0.512;
            final double cy = by + 0.5 + face.m_122430_() * 0.512;
            final double cz = bz + 0.5 + face.m_122431_() * 0.512;
            // u and v slide the point within the face plane. surfaceNear keeps both within ±0.3,
            // so the point stays on the face.
            final double[] a = axisU(face);
            final double[] b = axisV(face);
            return new Vec3(
                cx + a[0] * u + b[0] * v,
                cy + a[1] * u + b[1] * v,
                cz + a[2] * u + b[2] * v);
        }
    }

    /**
     * Mutable per-cricket state that tick writes and render reads. Each instance belongs to
     * CRICKETS.
     */
    private static final class Cricket {
        Spot spot;
        double heading;
        float seed;
        float tint;
        /**
         * Brightness multiplier, kept between 0.3 and 1. It starts at 1 until tick first samples
         * light on a tick divisible by 10.
         */
        float light = 1;
        float alpha;
        /** 跳び立ち位置（跳躍中の補間に使う） */
        Spot from;
        /**
         * A value of -1 means not hopping. Otherwise it holds the game tick the current hop began,
         * which render uses to interpolate from `from` to `spot`.
         */
        long hopAt = -1;
        int hops;
        /**
         * A value of -1 means present. Once set, render fades the cricket out over 6 ticks and
         * tick removes it after 8.
         */
        long goneAt = -1;
    }

    /**
     * Iterated by both render and tick. tick only removes entries while walking backwards by
     * index.
     */
    private static final List<Cricket> CRICKETS = new ArrayList<>();
    /**
     * The game tick before which tick will not spawn a new group. Setting it to 0 allows a spawn
     * on the next tick.
     */
    private static long nextSpawnAt;
    /**
     * Running count of hops since load, shown by describe. Unlike the timing counters, describe
     * never resets it.
     */
    private static int hopsTotal;
    private static boolean devHold;
    private static long tickNanos;
    private static int ticks;
    private static long renderNanos;
    private static int renderFrames;

    private CaveCrickets() {
    }

    /**
     * Empties the list and zeroes the spawn timer, so spawning can resume immediately once
     * crickets are enabled again.
     */
    static void clear() {
        CRICKETS.clear();
        nextSpawnAt = 0;
    }

    /**
     * Counts crickets whose hopAt is set, then averages tick and render time over the calls since
     * the previous describe. Math.max(1, ticks) prevents a divide by zero, and "-" is shown when
     * no frame was drawn.
     */
    static String describe() {
        int hopping = 0;
        for (Cricket c : CRICKETS) {
            if (c.hopAt >= 0) hopping++;
        }
        final String s = String.format("カマドウマ %d(跳び中 %d・跳んだ回数 %d)tick %.3f ms 描画 %s",
            CRICKETS.size(), hopping, hopsTotal, tickNanos / 1_000_000.0 / Math.max(1, ticks),
            renderFrames > 0 ? String.format("%.3f ms/フレーム", renderNanos / 1_000_000.0 / renderFrames) : "-");
        // The counters reset after formatting, so each report covers only the interval since the
        // last call.
        tickNanos = 0;
        ticks = 0;
        renderNanos = 0;
        renderFrames = 0;
        return s;
    }

    /**
     * If crickets are disabled or the critter quality setting is off, the list is cleared and
     * nothing else runs. scratch is reused by every block lookup this tick.
     */
    static void tick(ClientLevel level, LocalPlayer player) {
        final AtmosphereCaveLife.CricketParams p = DesignData.atmosphere().caveLife().crickets();
        if (!p.enabled() || !com.veltera.overgrownvegetation.client.VisualQuality.critters()) {
            clear();
            return;
        }
        final long t0 = System.nanoTime();
        final long gameTime = level.m_46467_();
        final Vec3 eye = player.m_146892_();
        final BlockPos.MutableBlockPos scratch = new BlockPos.MutableBlockPos();
        // Hop length in ticks, at least 1. For example, hopSeconds 0.5 gives round(10.0) = 10
        // ticks.
        final long hopTicks = Math.max(1, Math.round(p.hopSeconds() * 20.0));
        // The loop walks backwards so that remove(i) does not shift entries that are still to be
        // visited.
        for (int i = CRICKETS.size() - 1; i >= 0; i--) {
            final Cricket c = CRICKETS.get(i);
            // dist is a squared distance: it is compared against (radius+12)² and fleeDistance²,
            // and its square root is taken for the log.
            final double dist = eye.m_82557_(c.spot.point());
            // A cricket is removed once it is more than radius+12 blocks away, or more than 8
            // ticks after vanishing. That leaves render's 6-tick fade time to finish.
            final boolean gone = dist > (p.radius() + 12.0) * (p.radius() + 12.0)
                || (c.goneAt >= 0 && gameTime - c.goneAt > 8);
            if (gone) {
                CRICKETS.remove(i);
                continue;
            }
            // Ends the hop when its duration has elapsed, which makes the cricket eligible to flee
            // again.
            if (c.hopAt >= 0 && gameTime - c.hopAt >= hopTicks) {
                c.hopAt = -1;
            }
            // Fleeing is checked only when the cricket is not held, not mid-hop and not vanishing.
            // This makes each hop finish before the next one starts.
            if (!devHold && c.hopAt < 0 && c.goneAt < 0 && dist < p.fleeDistance() * p.fleeDistance()) {
                if (c.hops >= p.hops()) {
                    // 跳び尽くしたら消えて、しばらく出てこない
                    c.goneAt = gameTime;
                    // For example, respawnSeconds 30 gives 600 ticks. Math.max keeps any later
                    // spawn time already set from being shortened.
                    nextSpawnAt = Math.max(nextSpawnAt, gameTime + Math.round(p.respawnSeconds() * 20.0));
                } else {
                    final Spot next = hopTarget(level, c.spot, eye, p, scratch);
                    if (next != null) {
                        c.from = c.spot;
                        c.spot = next;
                        c.hopAt = gameTime;
                        c.hops++;
                        // The new heading is a random angle spanning a full turn, offset by a
                        // constant.
                        c.heading = Math.atan2(-1, 0) + RANDOM.m_188500_() * (float) (Math.PI * 2);
                        hopsTotal++;
                        if (DEV_LOG) {
                            final Vec3 f = c.from.point();
                            final Vec3 t = next.point();
                            com.veltera.overgrownvegetation.OvergrownVegetation.LOGGER.info(
                                "CaveCrickets 跳ぶ #{} {} {} {} → {} {} {}({})距離 {}",
                                c.hops, String.format("%.1f", f.f_82479_), String.format("%.1f", f.f_82480_), String.format("%.1f", f.f_82481_),
                                String.format("%.1f", t.f_82479_), String.format("%.1f", t.f_82480_), String.format("%.1f", t.f_82481_), next.face().m_122433_(),
                                String.format("%.1f", Math.sqrt(dist)));
                        }
                    } else {
                        // 跳び先が無ければ隠れる
                        c.goneAt = gameTime;
                        if (DEV_LOG) com.veltera.overgrownvegetation.OvergrownVegetation.LOGGER.info("CaveCrickets 跳ぶ先が無く消える");
                    }
                }
            }
            // Light is resampled only every 10 game ticks to limit lookups.
            if (gameTime % 10 == 0) {
                final Vec3 p2 = c.spot.point();
                // The sample is taken 0.3 beyond the point along the normal, about 0.81 from the
                // rock block's centre, so it lands in the air cell in front of the face.
                scratch.m_122178_(Mth.m_14107_(p2.f_82479_ + c.spot.face().m_122429_() * 0.3),
                    Mth.m_14107_(p2.f_82480_ + c.spot.face().m_122430_() * 0.3),
                    Mth.m_14107_(p2.f_82481_ + c.spot.face().m_122431_() * 0.3));
                // Uses the brighter of sky light (scaled by a level factor) and block light,
                // mapped into 0.3..1. For example, sky 9 with factor 1 gives 0.6, which beats
                // block light 3 (0.2), so light = 0.3 + 0.7·0.6 = 0.72.
                c.light = 0.3f + 0.7f * Math.max(
                    level.m_45517_(LightLayer.SKY, scratch) / 15f * level.m_104805_(1f),
                    level.m_45517_(LightLayer.BLOCK, scratch) / 15f);
            }
        }
        final float live = SmallCritters.liveliness(player.m_20185_(), player.m_20189_());
        // The quality tier is capped at 2 to index counts. For example, counts[1] = 8 at
        // liveliness 0.5 gives a cap of 4.
        final int cap = Math.round(p.counts()[Math.min(2, VisualQuality.atmosphereTier())] * live);
        // A whole group must fit under the cap. With 1 cricket, a group of 3 and a cap of 4, 1 + 3
        // ≤ 4, so a spawn is allowed.
        if (CRICKETS.size() + p.group() <= cap && gameTime >= nextSpawnAt) {
            // After a successful spawn the next attempt waits 40 ticks; after a failed one it
            // waits 4.
            nextSpawnAt = gameTime + (trySpawnGroup(level, player, p, scratch, false) > 0 ? 40 : 4);
        }
        tickNanos += System.nanoTime() - t0;
        ticks++;
    }

    /**
     * Picks an anchor air cell, then places up to p.group() crickets on rock faces around it.
     * Returns the number placed, or 0 if every try fails. With dev set, the anchor follows the
     * look ray and the distance, visibility and facing filters are skipped.
     */
    private static int trySpawnGroup(ClientLevel level, LocalPlayer player, AtmosphereCaveLife.CricketParams p,
                                     BlockPos.MutableBlockPos scratch, boolean dev) {
        final Vec3 eye = player.m_146892_();
        final Vec3 look = player.m_20252_(1f);
        final int r = Mth.m_14167_(p.radius());
        // 開発時は当たるまで多めに試す
        final int tries = dev ? 200 : 6;
        for (int t = 0; t < tries; t++) {
            // 第一匹の場所を決める: 自然は周囲ランダム、開発時は視線の先の壁
            int x = Mth.m_14107_(eye.f_82479_) + RANDOM.m_188503_(2 * r + 1) - r;
            int y = Mth.m_14107_(eye.f_82480_) + RANDOM.m_188503_(dev ? 7 : 13) - (dev ? 3 : 5);
            int z = Mth.m_14107_(eye.f_82481_) + RANDOM.m_188503_(2 * r + 1) - r;
            if (dev) {
                int hx = Integer.MIN_VALUE;
                // 0.25刻みで視線を進めて最初の岩を探す
                for (double dt = 0.5; dt < 32; dt += 0.25) {
                    // Marches along the look vector from 0.5 to under 32 blocks until the sampled
                    // block counts as rock for CaveMap.
                    if (!CaveMap.isRock(level.m_8055_(scratch.m_122178_(
                        Mth.m_14107_(eye.f_82479_ + look.f_82479_ * dt),
                        Mth.m_14107_(eye.f_82480_ + look.f_82480_ * dt),
                        Mth.m_14107_(eye.f_82481_ + look.f_82481_ * dt))))) continue;
                    // Steps back 0.3 along the ray so the anchor lies in the cell just in front of
                    // the rock. Any earlier random x, y and z are replaced.
                    hx = Mth.m_14107_(eye.f_82479_ + look.f_82479_ * (dt - 0.3));
                    y = Mth.m_14107_(eye.f_82480_ + look.f_82480_ * (dt - 0.3));
                    z = Mth.m_14107_(eye.f_82481_ + look.f_82481_ * (dt - 0.3));
                    break;
                }
                // If no rock lies within 32 blocks, the dev placement fails at once instead of
                // using up its other tries.
                if (hx == Integer.MIN_VALUE) return 0;
                // The first dev try uses the exact hit cell. Later tries jitter each axis by
                // -1..+1.
                x = hx + (t == 0 ? 0 : RANDOM.m_188503_(3) - 1);
                y += t == 0 ? 0 : RANDOM.m_188503_(3) - 1;
                z += t == 0 ? 0 : RANDOM.m_188503_(3) - 1;
            }
            // The anchor must pass mouthAir, which checks sky light, overhang and roof in normal
            // play.
            if (!mouthAir(level, x, y, z, p, scratch, dev)) continue;
            // The biome is sampled once at the anchor, and its tint applies to the whole group.
            final boolean over = ModBiomes.isOvergrownLike(level.m_204166_(scratch.m_122178_(x, y, z)));
            int placed = 0;
            // Makes at most four attempts per wanted cricket. For example, a group of 3 gets 12
            // attempts and stops early once 3 are placed.
            for (int attempt = 0; attempt < p.group() * 4 && placed < p.group(); attempt++) {
                // The first attempt reuses the anchor, which has already been checked. Later ones
                // scatter ±2 horizontally and ±1 vertically and must pass mouthAir again.
                final int ax = x + (attempt == 0 ? 0 : RANDOM.m_188503_(5) - 2);
                final int ay = y + (attempt == 0 ? 0 : RANDOM.m_188503_(3) - 1);
                final int az = z + (attempt == 0 ? 0 : RANDOM.m_188503_(5) - 2);
                if (attempt > 0 && !mouthAir(level, ax, ay, az, p, scratch, dev)) continue;
                final Spot spot = surfaceNear(level, ax, ay, az, false, scratch);
                if (spot == null) continue;
                final Vec3 pt = spot.point();
                // d2 is a plain distance, not a squared one. For example, fleeDistance 3 and
                // radius 16 allow spots 5 to 20 blocks away.
                final double d2 = pt.m_82554_(eye);
                if (!dev && (d2 < p.fleeDistance() + 2.0 || d2 > p.radius() + 4.0)) continue;
                if (!dev && !visible(level, eye, pt, scratch)) continue;
                // 近くではプレイヤーの視線の正面（45°以内）に出さない
                if (!dev && d2 < 12 && pt.m_82546_(eye).m_82541_().m_82526_(look) > Math.cos(Math.toRadians(45))) continue;
                final Cricket c = new Cricket();
                c.spot = spot;
                c.heading = RANDOM.m_188500_() * (float) (Math.PI * 2);
                c.seed = RANDOM.m_188501_() * 100;
                // The tint is 0 outside overgrown-like biomes, which selects the base colours in
                // draw.
                c.tint = over ? p.overgrownTint() : 0;
                CRICKETS.add(c);
                placed++;
            }
            // A try that placed nothing moves on to a new anchor.
            if (placed <= 0) continue;
            if (DEV_LOG) {
                com.veltera.overgrownvegetation.OvergrownVegetation.LOGGER.info(
                    "CaveCrickets 出す {} 匹 そば {} {} {} 空の光 {}",
                    placed, x, y, z, level.m_45517_(LightLayer.SKY, scratch.m_122178_(x, y, z)));
            }
            return placed;
        }
        return 0;
    }

    /** 読み込み済みの空気ブロックで、空の光が範囲内かつ厚い天井の下か。開発時は空気かどうかだけ見る */
    private static boolean mouthAir(ClientLevel level, int x, int y, int z,
                                    AtmosphereCaveLife.CricketParams p, BlockPos.MutableBlockPos scratch, boolean dev) {
        // Fails on unloaded or non-air cells before reading any light.
        if (!level.m_46805_(scratch.m_122178_(x, y, z)) || !level.m_8055_(scratch).m_60795_()) return false;
        if (dev) return true;
        final int sky = level.m_45517_(LightLayer.SKY, scratch);
        // Sky light must be in [skyMin, skyMax], the column must not be flagged as an overhang,
        // and CaveMap must find a thick roof starting one block up, checked with the value 16.
        return sky >= p.skyMin()
            && sky <= p.skyMax()
            && !CaveMap.overhangAt(x, z)
            && CaveMap.thickRoofAbove(level, x, y + 1, z, 16);
    }

    /** (x,y,z)の空気ブロックに接する止まれる岩の面を探す。真下の床は allowFloor のときだけ */
    private static Spot surfaceNear(ClientLevel level, int x, int y, int z, boolean allowFloor,
                                    BlockPos.MutableBlockPos scratch) {
        // Down is listed but skipped unless allowFloor is set. Spawns therefore use only ceilings
        // and walls, while hops may also land on floors.
        final Direction[] dirs = {
            Direction.UP, Direction.NORTH, Direction.SOUTH, Direction.EAST, Direction.WEST, Direction.DOWN};
        // A random starting index rotates the search so that no face direction is favoured.
        final int start = RANDOM.m_188503_(dirs.length);
        for (int i = 0; i < dirs.length; i++) {
            final Direction dir = dirs[(start + i) % dirs.length];
            if (dir == Direction.DOWN && !allowFloor) continue;
            final BlockState state = level.m_8055_(scratch.m_122178_(
                x + dir.m_122429_(), y + dir.m_122430_(), z + dir.m_122431_()));
            if (!CaveMap.isRock(state)) continue;
            // Besides counting as rock, the block state must pass the shape check so that crickets
            // sit only on solid faces.
            if (!state.m_60815_()) continue;
            // The Spot stores the rock block and the opposite direction, so its face points back
            // toward the air cell. u and v are each random within ±0.3.
            return new Spot(x + dir.m_122429_(), y + dir.m_122430_(), z + dir.m_122431_(),
                dir.m_122424_(),
                (RANDOM.m_188500_() - 0.5) * 0.6,
                (RANDOM.m_188500_() - 0.5) * 0.6);
        }
        return null;
    }

    /** 跳び先の面を探す: 反プレイヤー方向の扇から段階的に広げる */
    private static Spot hopTarget(ClientLevel level, Spot from, Vec3 eye,
                                  AtmosphereCaveLife.CricketParams p, BlockPos.MutableBlockPos scratch) {
        final Vec3 fp = from.point();
        // The away direction is flattened vertically to 0.3 before normalising, which keeps hops
        // mostly horizontal.
        final Vec3 away = fp.m_82546_(eye).m_82542_(1, 0.3, 1).m_82541_();
        for (int attempt = 0; attempt < 32; attempt++) {
            // Hop length is 0.6 to 1.4 times hopDistance.
            final double dist = p.hopDistance() * (0.6 + 0.8 * RANDOM.m_188500_());
            // The first 12 attempts turn by up to ±0.8 rad around the away direction; later ones
            // allow up to ±1.75 rad.
            final double spread = attempt < 12 ? 1.6 : 3.5;
            final double yaw = (RANDOM.m_188500_() - 0.5) * spread;
            // Rotates the away vector about the vertical axis by yaw.
            final double dx = away.f_82479_ * Math.cos(yaw) - away.f_82481_ * Math.sin(yaw);
            final double dz = away.f_82479_ * Math.sin(yaw) + away.f_82481_ * Math.cos(yaw);
            final int tx = Mth.m_14107_(fp.f_82479_ + dx * dist);
            // The vertical offset is -0.8..+1.2 from the start point, so landings lean slightly
            // upward.
            final int ty = Mth.m_14107_(fp.f_82480_ + (RANDOM.m_188500_() - 0.4) * 2.0);
            final int tz = Mth.m_14107_(fp.f_82481_ + dz * dist);
            // 着地先の空気ブロックでなく、そこに接する止まれる面を返す
            if (!level.m_8055_(scratch.m_122178_(tx, ty, tz)).m_60795_()) continue;
            // Floors are allowed here, unlike at spawn.
            final Spot spot = surfaceNear(level, tx, ty, tz, true, scratch);
            if (spot == null) continue;
            // プレイヤーから遠ざかり、跳び元から見通せる面だけ
            if (spot.point().m_82554_(eye) <= fp.m_82554_(eye) - 0.5) continue;
            if (!visible(level, fp, spot.point(), scratch)) continue;
            return spot;
        }
        return null;
    }

    /** 2点間に見通しが通るか（サンプル点は0.5刻み） */
    private static boolean visible(ClientLevel level, Vec3 eye, Vec3 target, BlockPos.MutableBlockPos scratch) {
        final Vec3 delta = target.m_82546_(eye);
        // Samples the segment every 0.5 blocks. For example, a length of 3.2 gives 7 steps, and s
        // runs 1..5.
        final int steps = (int) Math.ceil(delta.m_82553_() / 0.5);
        // Skipping the first and last samples keeps the blocks right at either end point from
        // being tested.
        for (int s = 1; s < steps - 1; s++) {
            final double t = s / (double) steps;
            final BlockState state = level.m_8055_(scratch.m_122178_(
                Mth.m_14107_(eye.f_82479_ + delta.f_82479_ * t),
                Mth.m_14107_(eye.f_82480_ + delta.f_82480_ * t),
                Mth.m_14107_(eye.f_82481_ + delta.f_82481_ * t)));
            // Only non-air blocks that pass the state's occlusion-type check block the line.
            if (!state.m_60795_() && state.m_280555_()) return false;
        }
        return true;
    }

    /** 開発導線: 跳ばずに固定するか */
    public static void devHold(boolean hold) {
        // While set, tick never starts a hop or vanishing, though running hops still finish.
        devHold = hold;
    }

    /** 開発導線: 視線の先の岩のそばに群れを出し、置いた数と全個体の位置を返す */
    public static String devPlace(ClientLevel level, LocalPlayer player) {
        // Uses a fresh scratch position and the dev path of trySpawnGroup. The returned text lists
        // every cricket in the list, not only the new ones.
        final int placed = trySpawnGroup(level, player,
            DesignData.atmosphere().caveLife().crickets(), new BlockPos.MutableBlockPos(), true);
        final StringBuilder out = new StringBuilder("置いた " + placed);
        for (Cricket c : CRICKETS) {
            final Vec3 pt = c.spot.point();
            out.append(String.format(" [%.2f %.2f %.2f %s]", pt.f_82479_, pt.f_82480_, pt.f_82481_,
                c.spot.face().m_122433_()));
        }
        return out.toString();
    }

    /** 面に沿った局所座標の u 軸（v 軸は axisV、n は面の法線） */
    static double[] axisU(net.minecraft.core.Direction face) {
        // The axes are chosen so that u, v and the face normal are mutually perpendicular. Y faces
        // use x, while X faces use z and Z faces use x.
        return switch (face.m_122434_()) {
            case Y -> new double[]{ 1, 0, 0 };
            case X -> new double[]{ 0, 0, 1 };
            case Z -> new double[]{ 1, 0, 0 };
        };
    }

    /**
     * Y faces use the z axis and all side faces use world up, so v points up on walls.
     */
    static double[] axisV(net.minecraft.core.Direction face) {
        return face.m_122434_() == net.minecraft.core.Direction.Axis.Y
            ? new double[]{ 0, 0, 1 }
            : new double[]{ 0, 1, 0 };
    }

    /**
     * Returns at once when the list is empty, so timing is recorded only for frames with crickets.
     */
    static void render(ClientLevel level, float partialTick) {
        if (CRICKETS.isEmpty()) return;
        final long t0 = System.nanoTime();
        final AtmosphereCaveLife.CricketParams p = DesignData.atmosphere().caveLife().crickets();
        // Fractional game time ties the fades and hop arcs to partial ticks, which keeps them
        // smooth between ticks.
        final double now = level.m_46467_() + partialTick;
        final double seconds = now / 20.0;
        final double hopTicks = Math.max(1.0, p.hopSeconds() * 20.0);
        for (Cricket c : CRICKETS) {
            // 消えるときは6tickでフェードアウト
            final float fade = c.goneAt >= 0 ? (float) Mth.m_14008_(1.0 - (now - c.goneAt) / 6.0, 0.0, 1.0) : 1f;
            // Alpha starts at 0 and gains 0.05 per frame, reaching 1 after 20 frames. The faded
            // value is stored back into alpha.
            c.alpha = Math.min(1f, c.alpha + 0.05f) * fade;
            if (c.alpha <= 0.01f) continue;
            Vec3 pos = c.spot.point();
            double hop = 0;
            if (c.hopAt >= 0 && c.from != null) {
                // 跳び元から跳び先へ放物線で補間し、跳び元の面の外側へ膨らませる
                final double t = Mth.m_14008_((now - c.hopAt) / hopTicks, 0.0, 1.0);
                final Vec3 a = c.from.point();
                final Vec3 b = c.spot.point();
                // 4t(1-t) peaks at 1 when t = 0.5. For example, with a hop 2 blocks long the peak
                // offset factor is 0.9.
                final double arc = 4.0 * t * (1.0 - t) * a.m_82554_(b) * 0.45;
                // The bulge points half a block along the start face's normal, plus 0.7 upward. On
                // an UP face, oy = 1.2, so the cricket rises 1.08 at mid-hop over 2 blocks.
                final double ox = c.from.face().m_122429_() * 0.5;
                final double oy = c.from.face().m_122430_() * 0.5 + 0.7;
                final double oz = c.from.face().m_122431_() * 0.5;
                pos = new Vec3(Mth.m_14139_(t, a.f_82479_, b.f_82479_) + ox * arc,
                    Mth.m_14139_(t, a.f_82480_, b.f_82480_) + oy * arc,
                    Mth.m_14139_(t, a.f_82481_, b.f_82481_) + oz * arc);
                // hop follows the same 0→1→0 shape and makes draw stretch the hind legs.
                hop = Math.sin(t * Math.PI);
            }
            draw(c, pos, p, seconds, hop);
        }
        renderNanos += System.nanoTime() - t0;
        renderFrames++;
    }

    /** 体軸に沿った断面: SPINE_A＝体軸上の位置（負が後ろ、正が頭）、SPINE_H＝背の高さ、SPINE_W＝幅（いずれも体長比） */
    private static final double[] SPINE_A = {-0.62, -0.48, -0.30, -0.10, 0.10, 0.28, 0.40, 0.50};
    /**
     * These tables must all have the same length, since draw indexes them together. Heights and
     * widths peak mid-body and taper at both ends.
     */
    private static final double[] SPINE_H = {0.05, 0.16, 0.27, 0.34, 0.35, 0.28, 0.20, 0.09};
    private static final double[] SPINE_W = {0.06, 0.13, 0.18, 0.20, 0.20, 0.17, 0.14, 0.09};

    /**
     * Builds the figure in body-length units through Body, so p.length scales the whole cricket.
     * Line widths are given in blocks.
     */
    private static void draw(Cricket c, Vec3 pos, AtmosphereCaveLife.CricketParams p, double seconds, double hop) {
        final double[] a = axisU(c.spot.face());
        final double[] b = axisV(c.spot.face());
        // The normal comes from the face direction.
        final double[] n = {c.spot.face().m_122429_(), c.spot.face().m_122430_(), c.spot.face().m_122431_() };
        final float s = p.length();
        // Adds a slow ±0.08 rad sway to the heading, and its sine and cosine orient the body in
        // the face plane.
        final double sway = c.heading + 0.08 * Math.sin(seconds * 0.5 + c.seed);
        final double sy = Math.sin(sway);
        final double sx = Math.cos(sway);
        final float shade = c.light;
        // Each channel blends from its base value at tint 0 toward its overgrown value at tint 1,
        // then is scaled by light.
        final float r = Mth.m_14179_(c.tint, 0.42f, 0.30f) * shade;
        final float g = Mth.m_14179_(c.tint, 0.30f, 0.35f) * shade;
        final float bl = Mth.m_14179_(c.tint, 0.18f, 0.16f) * shade;
        final float al = c.alpha;
        // The camera position lets taper3 turn its strips toward the viewer.
        final Vec3 cam = Minecraft.m_91087_().f_91063_.m_109153_().m_90583_();
        final Body o = new Body(pos, a, b, n, sy, sx, s, cam);
        // 体の下に一回り大きい暗い縁取りを敷く
        {
            // 0.0625 / s is 1/16 block expressed in body lengths. For example, length 0.4 gives
            // 0.15625.
            final double wS = 0.0625 / s;
            final float br = r * 0.5f;
            final float bg = g * 0.5f;
            final float bb = bl * 0.5f;
            for (int i = 0; i + 1 < SPINE_A.length; i++) {
                // Only the first and last segments are lengthened by half a margin, so the outline
                // extends beyond both ends.
                final double s0 = SPINE_A[i] - (i == 0 ? 0.5 * wS : 0);
                final double s1 = SPINE_A[i + 1];
                final double e1 = i + 2 == SPINE_A.length ? 0.5 * wS : 0;
                // Drawn at height 0, below the body faces at 0.004, in 40% of the body colour.
                o.part(s0, SPINE_W[i] + wS, s1 + e1, SPINE_W[i + 1] + wS, 0, br * 0.8f, bg * 0.8f, bb * 0.8f, al);
            }
        }
        // 胴は呼吸に合わせてわずかに膨らむ
        final double breath = 0.015 * Math.sin(seconds * 2.3 + c.seed);
        for (int i = 0; i + 1 < SPINE_A.length; i++) {
            final double s0 = SPINE_A[i];
            final double s1 = SPINE_A[i + 1];
            final double h0 = SPINE_H[i] * (1 + breath);
            final double h1 = SPINE_H[i + 1] * (1 + breath);
            final double w0 = SPINE_W[i];
            final double w1 = SPINE_W[i + 1];
            // 背の面は底より細くして台形の断面にする
            final double iw0 = w0 * 0.7;
            final double iw1 = w1 * 0.7;
            // Rear segments with s0 < -0.05 alternate between 1 and 0.82 (indices 0 and 2 bright,
            // 1 and 3 darker), giving banding. The front is 1.05.
            final float bandShade = s0 < -0.05 ? ((i & 1) == 0 ? 1f : 0.82f) : 1.05f;
            final float sideShade = 0.85f * bandShade;
            for (int side = -1; side <= 1; side += 2) {
                // Each side wall rises from half the base width at 0.004 to half the top width at
                // the section height.
                o.quad3(s0, side * w0 * 0.5, 0.004, s1, side * w1 * 0.5, 0.004,
                    s1, side * iw1 * 0.5, h1, s0, side * iw0 * 0.5, h0,
                    r * sideShade, g * sideShade, bl * sideShade, al);
            }
            // The top face joins the narrowed edges at both section heights.
            o.quad3(s0, -iw0 * 0.5, h0, s1, -iw1 * 0.5, h1, s1, iw1 * 0.5, h1, s0, iw0 * 0.5, h0,
                r * bandShade, g * bandShade, bl * bandShade, al);
        }
        // 背の筋を明るい線で描く
        o.line3(-0.05, 0, 0.36, 0.30, 0, 0.29, 1 / 48.0, r * 1.45f, g * 1.45f, bl * 1.35f, al);
        // 頭
        o.quad3(0.50, -0.045, 0.004, 0.50, 0.045, 0.004, 0.53, 0.03, 0.08, 0.53, -0.03, 0.08,
            r * 0.5f, g * 0.5f, bl * 0.5f, al);
        // 尾端の尾毛
        for (int i = -1; i <= 1; i += 2) {
            // The two tail bristles mirror each other across the body axis.
            o.line3(-0.6, i * 0.02, 0.06, -0.8, i * 0.08, 0.1, 1 / 64.0, r * 0.5f, g * 0.5f, bl * 0.5f, al);
        }
        // 触角の付け根
        final double headX = 0.50;
        final double headY = 0.03;
        final double headZ = 0.1;
        // 触角は体長の約2.4倍。12節の折れ線で描く
        final double aLen = 1.2 * 2;
        // Each antenna is 12 steps of 0.2 body lengths, mirrored by side.
        for (int side = -1; side <= 1; side += 2) {
            double px = headX;
            double py = headY * side;
            double pz = headZ;
            final int segs = 12;
            for (int i = 1; i <= segs; i++) {
                final double u = i / (double) segs;
                // The angle opens from 0.2 to 1.7 rad toward the tip.
                final double ang = 0.2 + 1.5 * u * u; // 先へ行くほど外へ開く
                final double step = aLen / segs;
                final double wig = Math.sin(seconds * 1.7 + c.seed + side + u * 2.5) * 0.02;
                final double nx = px + step * Math.cos(ang);
                final double ny = py + side * step * Math.sin(ang) + wig * u;
                // Height comes from headZ rather than pz, rising to about 0.27 near u ≈ 0.36 and
                // then falling toward the tip.
                final double nz = headZ + 0.32 * Math.sin(Math.PI * Math.min(1, u * 1.4)) * (1 - 0.5 * u);
                o.line3(px, py, pz, nx, ny, nz, 1 / 64.0, r * 0.5f, g * 0.5f, bl * 0.5f, al);
                px = nx;
                py = ny;
                pz = nz;
            }
        }
        // 前脚と中脚は2節の線で描く
        for (int side = -1; side <= 1; side += 2) {
            // 前脚
            legs(o, 0.30, side * 0.06, 0.12, 0.44, side * 0.30, 0.24, 0.66, side * 0.40, 0, r * 0.5f, g * 0.5f, bl * 0.5f, al);
            // 中脚
            legs(o, 0.08, side * 0.08, 0.12, 0.04, side * 0.36, 0.26, -0.12, side * 0.52, 0, r * 0.5f, g * 0.5f, bl * 0.5f, al);
        }
        // 後脚（跳脚）
        for (int side = -1; side <= 1; side += 2) {
            // 付け根
            final double lx = -0.12;
            final double ly = side * 0.08;
            final double lz = 0.16;
            // 膝と足先の位置。跳躍中(hop)は脚を伸ばす
            final double kx = -0.58 - 0.25 * hop;
            final double ky = side * (0.22 + 0.04 * hop);
            final double kz = 0.62 - 0.30 * hop;
            final double fx = -1.10 - 0.35 * hop;
            final double fy = side * (0.30 - 0.06 * hop);
            final double fz = 0.0 + 0.15 * hop;
            final float dr = r * 0.88f;
            final float dg = g * 0.88f;
            final float db = bl * 0.88f;
            // 腿は付け根0.09から膝0.05へ細る。上に明るい芯を重ねる
            o.taper3(lx, ly, lz, kx, ky, kz, 0.09, 0.05, r * 0.5f, g * 0.5f, bl * 0.5f, al);
            // A slightly raised, narrower inner strip lies over the darker thigh.
            o.taper3(lx, ly, lz + 0.004, kx, ky, kz + 0.004, 0.06, 0.03, dr, dg, db, al);
            // すねと足先
            o.line3(kx, ky, kz, fx, fy, fz, 0.025, r * 0.5f, g * 0.5f, bl * 0.5f, al);
            // The foot tip touches the face at height 0.
            o.line3(fx, fy, fz, fx - 0.14, fy + side * 0.03, 0, 0.25 / 14.0, r * 0.5f, g * 0.5f, bl * 0.5f, al);
        }
    }

    /**
     * Draws a two-segment leg from hip to knee to foot, with the shin thinner than the thigh.
     */
    private static void legs(Body o, double lx, double ly, double lz, double kx, double ky, double kz, double fx,
                             double fy, double fz, float r, float g, float bl, float al) {
        o.line3(lx, ly, lz, kx, ky, kz, 1 / 48.0, r, g, bl, al); // 腿
        o.line3(kx, ky, kz, fx, fy, fz, 1 / 56.0, r, g, bl, al);  // すね
    }

    /** 体の局所座標（s＝前後、y＝左右、h＝面から上）を世界座標へ移す。fu/fv で体の向きを回す */
    private record Body(Vec3 base, double[] u, double[] v, double[] n,
                        double fu, double fv, float len, Vec3 cam) {

        /**
         * Rotates (s, y) by the heading, where fu is its sine and fv its cosine, and scales the
         * result by len. With heading 0 the head points along v, which is +z on a ceiling or
         * floor. h stays in blocks.
         */
        double[] at(double s, double y, double h) {
            final double lu = (fu * s + fv * y) * len;
            final double lv = (fv * s - fu * y) * len;
            return new double[]{
                base.f_82479_ + u[0] * lu + v[0] * lv + n[0] * h,
                base.f_82480_ + u[1] * lu + v[1] * lv + n[1] * h,
                base.f_82481_ + u[2] * lu + v[2] * lv + n[2] * h };
        }

        /** 高さも体長比で与える版 */
        double[] at3(double s, double y, double h) {
            // Multiplying h by len lets heights scale with body size.
            return at(s, y, h * len);
        }

        /** 高さhに置く水平な台形（s0で幅yLo0、s1で幅yLo1） */
        void part(double s0, double yLo0, double s1, double yLo1, double h,
                  float r, float g, float bl, float al) {
            // Widths are in body lengths, but h is in blocks because this uses at.
            final double[] p0 = at(s0, -yLo0 * 0.5, h);
            final double[] p1 = at(s1, -yLo1 * 0.5, h);
            final double[] p2 = at(s1, yLo1 * 0.5, h);
            final double[] p3 = at(s0, yLo0 * 0.5, h);
            LifeSprites.quad(p0[0], p0[1], p0[2], p1[0], p1[1], p1[2], p2[0], p2[1], p2[2], p3[0], p3[1],
                p3[2], r, g, bl, al);
        }

        /**
         * Takes four corners in body-length units for all three coordinates and passes them on in
         * order.
         */
        void quad3(double s0, double y0, double h0, double s1, double y1, double h1,
                   double s2, double y2, double h2, double s3, double y3, double h3,
                   float r, float g, float bl, float al) {
            final double[] p0 = at3(s0, y0, h0);
            final double[] p1 = at3(s1, y1, h1);
            final double[] p2 = at3(s2, y2, h2);
            final double[] p3 = at3(s3, y3, h3);
            LifeSprites.quad(p0[0], p0[1], p0[2], p1[0], p1[1], p1[2], p2[0], p2[1], p2[2], p3[0], p3[1], p3[2],
                r, g, bl, al);
        }

        /** 一定幅のまっすぐな薄板 */
        void line3(double s0, double y0, double h0, double s1, double y1, double h1,
                   double width, float r, float g, float bl, float al) {
            // Widths here are in blocks and are not scaled by len.
            taper3(s0, y0, h0, s1, y1, h1, width, width, r, g, bl, al);
        }

        /** 根元→先端でwa→wbに細る、カメラへ向けた薄板 */
        void taper3(double s0, double y0, double h0, double s1, double y1, double h1,
                    double wa, double wb, float r, float g, float bl, float al) {
            // Both end points are converted first, so the width offset is applied in world space.
            final double[] a = at3(s0, y0, h0);
            final double[] b = at3(s1, y1, h1);
            final double dx = b[0] - a[0];
            final double dy = b[1] - a[1];
            final double dz = b[2] - a[2];
            final double mx = (a[0] + b[0]) * 0.5 - cam.f_82479_;
            final double my = (a[1] + b[1]) * 0.5 - cam.f_82480_;
            final double mz = (a[2] + b[2]) * 0.5 - cam.f_82481_;
            // The cross product of the segment with the camera-to-midpoint vector gives a side
            // vector perpendicular to both, which makes the strip face the camera.
            double cx = dy * mz - dz * my;
            double cy = dz * mx - dx * mz;
            double cz = dx * my - dy * mx;
            final double ll = Math.sqrt(cx * cx + cy * cy + cz * cz);
            // Nothing is drawn when the segment has zero length or points straight at the camera,
            // since the side vector cannot be normalised.
            if (ll < 1.0e-9) return;
            cx /= ll;
            cy /= ll;
            cz /= ll;
            final double hwa = wa * 0.5;
            final double hwb = wb * 0.5;
            LifeSprites.quad(
                a[0] - cx * hwa, a[1] - cy * hwa, a[2] - cz * hwa,
                b[0] - cx * hwb, b[1] - cy * hwb, b[2] - cz * hwb,
                b[0] + cx * hwb, b[1] + cy * hwb, b[2] + cz * hwb,
                a[0] + cx * hwa, a[1] + cy * hwa, a[2] + cz * hwa,
                r, g, bl, al);
        }
    }
}
