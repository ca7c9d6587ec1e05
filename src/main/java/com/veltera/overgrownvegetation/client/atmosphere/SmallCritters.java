/*
 * Simulates and draws small client-side creatures around the player in overgrown biomes. Each
 * tick, tick0 rebuilds per-species weights from the hour and rain, updates or drops existing
 * sites, and then scan adds at most two new sites for one species chosen by the tick number.
 * Placement is deterministic: an 8-block cell and a time slot are hashed into a key and seed, so
 * the same cell and slot always rebuild the same spot and members. Motion is never stored: flyer
 * and crawl recompute each member's pose from the seed and time into shared static fields, which
 * memberWorld, eat and the render methods read right after each call. State built in tick (SITES,
 * ACTIVE, WEIGHT, scare, flee and gone bits) feeds render and renderGlow, which draw quads in
 * 1/16-block pixel frames.
 */
package com.veltera.overgrownvegetation.client.atmosphere;

import com.veltera.overgrownvegetation.ModTags;
import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.block.FallenLogBlock;
import com.veltera.overgrownvegetation.client.VisualQuality;
import com.veltera.overgrownvegetation.data.AtmosphereCritters;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.ecosystem.life.EcoLife;
import com.veltera.overgrownvegetation.registry.ModBiomes;
import com.veltera.overgrownvegetation.registry.ModBlocks;

import it.unimi.dsi.fastutil.ints.Int2LongOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.common.Tags;

import org.joml.Vector3f;

/**
 * 小さな生き物 — 生い茂ったバイオームでプレイヤーの周りに現れる虫や小動物 (クライアント側の演出)。
 * 住み着き場所はセルの座標と刻のスロットだけから決定論で決まる。
 */
public final class SmallCritters {

    /** AtmosphereCritters.NAMES と同じ並び。 */
    public static final int DAMSELFLY = 0, MAYFLY = 1, MOTH = 2, FIREFLY = 3,
            SPIDER = 4, BEETLE = 5, MILLIPEDE = 6, LIZARD = 7, STRIDER = 8, CAVE = 9;
    /**
     * Number of species; it sizes ACTIVE and WEIGHT, is the count of indices looped over
     * p.species(), and scan cycles through species with now % N.
     */
    private static final int N = 10;

    /**
     * Read once at class load from the ov.devbridge system property; when true, every eaten
     * critter is logged in eat.
     */
    private static final boolean DEV_LOG = Boolean.getBoolean("ov.devbridge");
    /**
     * Side, in blocks, of the square cells scan walks; one cell gives one candidate key per
     * species and time slot, and resolve starts its search inside that cell.
     */
    private static final int CELL = 8;
    /**
     * One pixel as a fraction of a block; faceFrame and airFrame scale their axes by it, so every
     * draw routine works in 1/16-block units.
     */
    private static final double PX = 1.0 / 16.0;
    /** 雨で姿を消す種類。 */
    private static final boolean[] RAIN_HIDES = {true, true, true, true, false, false, false, true, false, false};
    /**
     * Horizontal faces tried for wall sites; spider and cave placement start at a seeded index e0
     * and wrap with & 3, so different seeds try the four sides in a different order.
     */
    private static final Direction[] SIDES = {Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST};

    /** 一つの住み着き場所。 */
    private static final class Site {
        /**
         * Index into the species constants; it selects placement in resolve, motion in flyer or
         * crawl, and the draw routine.
         */
        int species;
        /**
         * Hash of cell, species and time slot; the same value sits in KNOWN so the slot is not
         * rolled again while the site lives, and it also staggers the 16-tick light sampling.
         */
        long key;
        /**
         * Derived from key by mix; every h01 draw for placement, member count, variant and motion
         * reads it, so a given key rebuilds the same site while the world is unchanged.
         */
        long seed;
        /**
         * Bounds of the slot the site belongs to; tick removes the site once now reaches endTick,
         * and siteAlpha fades it in and out over 60 ticks at each end.
         */
        long startTick, endTick;
        /**
         * Anchor point in world coordinates; wall sites sit 0.012 outside the face, and flyers
         * float at a species-specific height above the surface they were placed on.
         */
        double x, y, z;
        /** 面の上の局所座標軸。 */
        double t1x = 1, t1y, t1z;
        /**
         * Together with t1 these span the surface the site lies on and map crawl's local (a, b)
         * into the world; the defaults make t1 the X axis and t2 the Z axis of a flat floor, while
         * wall() rewrites them so t2 points up.
         */
        double t2x, t2y, t2z = 1;
        /** 面の外向き。 */
        double nx, ny = 1, nz;
        /** 倒木の向き (ラジアン)。 */
        double axis;
        /**
         * Number of individuals drawn; every resolve branch keeps it below 32 (at most 20, for
         * mayflies), which the two 32-bit halves of gone rely on.
         */
        int members = 1;
        /** 種の変異。 */
        int variant;
        /**
         * Liveliness the site needs to show; scan sets it to 0.03..0.97, so rising liveliness
         * reveals sites one by one rather than all at once.
         */
        float threshold;
        /**
         * Eased copy of the cell liveliness; tick moves it 5% of the gap per tick.
         */
        float live = 1f;
        /**
         * Brightness multiplier from sampleLight, copied to colorScale before the site is drawn.
         */
        float light = 1f;
        /** 近づく者への驚き 0..1。 */
        float scare;
        /** 手の灯りへの引き寄せ 0..1 (ホタル)。 */
        float pull;
        /** 逃走の始まりの刻。-1 は逃げていない。 */
        long fleeAt = -1;
        /**
         * Local start point (fleeA, fleeB) and unit direction (fleeDa, fleeDb) of the current
         * escape, measured along t1 and t2; crawl adds a capped distance along the direction.
         */
        double fleeA, fleeB, fleeDa, fleeDb;
        /** 逃走から戻り始めた刻。 */
        long backAt = -1;
        /** いなくなった個体のビット (下位 32: 水から外れた / 上位 32: 食べられた)。 */
        long gone;
        /** 地を這う者の時計のずれ。 */
        double tOff;
    }

    /**
     * Live sites in insertion order; tick walks it from the end so remove(i) does not skip the
     * next entry.
     */
    private static final List<Site> SITES = new ArrayList<>();
    /**
     * Keys already rolled, including ones that failed the chance test or found no spot, so scan
     * does not retry them; cut back to the live keys when it grows past 8000.
     */
    private static final LongOpenHashSet KNOWN = new LongOpenHashSet();
    /**
     * Live site count per species, kept in step with every SITES add and remove; scan stops adding
     * at the tier limit, and renderGlow returns at once when the firefly count is zero.
     */
    private static final int[] ACTIVE = new int[N];
    /**
     * Per-species visibility 0..1 for the current tick, from time of day and rain; zero stops
     * scanning for that species and scales siteAlpha to nothing.
     */
    private static final float[] WEIGHT = new float[N];
    /**
     * Single mutable position reused by every world query here; each caller sets it right before
     * its query, so its value cannot be relied on across another call that sets it.
     */
    private static final BlockPos.MutableBlockPos POS = new BlockPos.MutableBlockPos();

    // --- 自然な捕食 ---
    /** 捕食者ごとの最後に食べた刻。 */
    private static final Int2LongOpenHashMap LAST_EAT = new Int2LongOpenHashMap();
    /** entityType → 食べる種類のビット。設定が変われば作り直す。 */
    private static Map<EntityType<?>, Integer> predators;
    /**
     * The prey map the predators table was built from; compared by reference, so a new map object
     * from the config triggers a rebuild even if its contents are equal.
     */
    private static Map<String, String[]> predatorsFrom;

    /** 統計。 */
    private static int eats;
    /**
     * Moving averages of time spent in tick and render, in nanoseconds; each call moves them 2% of
     * the way toward the latest sample.
     */
    private static double tickNanos, renderNanos;
    /**
     * quads counts quads during one render; lastQuads keeps the finished count for describe.
     */
    private static int quads, lastQuads;

    /** 食べたことの通知口。 */
    public static BiConsumer<Entity, String> eatHook =
            (e, name) -> { if (e instanceof EcoLife life) life.ecoClientAte(); };

    /** 光るブロックを手に持っているか。 */
    private static boolean holdLight;

    // --- 手元の蛾 ---
    private static double handX, handY, handZ;
    /** 0..1。 */
    private static float handAlpha;
    /**
     * Moths circling the hand: handMoths scaled by the liveliness under the player and rounded, so
     * 6 at liveliness 0.5 gives 3.
     */
    private static int handCount;
    private static boolean handOk; // 足元が生い茂ったバイオームか

    /** 食べられた個体のビット (上位 32)。 */
    private static final long EATEN_MASK = 0xFFFF_FFFF_0000_0000L;

    // --- dev 強制 ---
    private static boolean devBiome, devTime, devStill;
    /**
     * Species index set by devOnly, or -1 to allow every species.
     */
    private static int devOnly = -1;

    // --- 個体の位置 (flyer / memberWorld の出力) ---
    private static double mx, my, mz, mh;
    /**
     * Firefly blink level 0..1 written by flyer; it is reset to 0 at the start of each call, so
     * other species leave it at 0.
     */
    private static float memberLit;

    // --- 地を這う者の姿勢 (crawl の出力) ---
    private static double cA, cB, cH;
    /**
     * True while crawl's member is walking; draw routines animate legs only then.
     */
    private static boolean cMove;
    /**
     * Member fade 0..1 from crawl: termite line ends, flee fade-out and return fade-in.
     */
    private static float cAlpha;
    /**
     * Stride phase from crawl that draw routines feed into sine waves for legs and body.
     */
    private static double cWalk;

    /**
     * Holds only static state and helpers and is not instantiated.
     */
    private SmallCritters() {
    }

    /**
     * Drops every site and resets the counts; KNOWN is cleared too, so the same cells and slots
     * are rolled again on the next scans and the same sites can reappear. WEIGHT and the predator
     * table are left as they are.
     */
    static void clear() {
        SITES.clear();
        KNOWN.clear();
        Arrays.fill(ACTIVE, 0);
        LAST_EAT.clear();
        handAlpha = 0f;
    }

    /** ホタルが出ているなら true。 */
    static boolean glowing() {
        // True whenever any firefly site is live, whatever its current alpha.
        return ACTIVE[FIREFLY] > 0;
    }

    /** その地点の賑わい。 */
    static float liveliness(double x, double z) {
        // Liveliness of the cell at (x, z) from EcoCellsClient; each site compares its eased copy
        // with its own threshold.
        return EcoCellsClient.liveliness(x, z);
    }

    /** 状態の要約。 */
    static String describe() {
        // Counts per species only sites whose liveliness exceeds their threshold and whose weight
        // is above 0.5, so each entry reads visible/live.
        int[] by = new int[N];
        for (Site s : SITES) if (s.live > s.threshold && WEIGHT[s.species] > 0.5f) by[s.species]++;
        int here = 0;
        StringBuilder sb = new StringBuilder("小さな生き物");
        for (int i = 0; i < N; i++) {
            sb.append(' ').append(AtmosphereCritters.NAMES.get(i)).append(' ').append(by[i]).append('/').append(ACTIVE[i]);
            here += by[i];
        }
        sb.append(" 見えている所の計 ").append(here)
                .append(String.format(" / 食べられた %d 手元の蛾 %.2f 知っている升 %d / 重さ tick %.1f \u00b5s 描画 %.1f \u00b5s 四角 %d",
                        eats, handAlpha, KNOWN.size(), tickNanos / 1000.0, renderNanos / 1000.0, lastQuads));
        return sb.toString();
    }

    // --- dev ---

    /** 開発用の強制切り替え。still 以外は住み着きを捨てる。 */
    public static String devForce(String field, boolean on) {
        // An unknown field returns the usage text without changing any flag.
        switch (field) {
            case "biome" -> devBiome = on;
            case "time" -> devTime = on;
            case "still" -> devStill = on;
            default -> { return "biome / time / still"; }
        }
        // still only freezes reactions in react, so existing sites stay; biome and time change
        // where sites may go or how much they weigh, so everything is dropped and rescanned.
        if (!field.equals("still")) {
            clear();
        }
        return field + " " + on;
    }

    /** 一種類だけを出す。知らない名前なら全種類に戻す。 */
    public static String devOnly(String name) {
        // indexOf gives -1 for an unknown name, which devOnly treats as all species; the clear
        // removes sites of excluded species at once.
        devOnly = AtmosphereCritters.NAMES.indexOf(name);
        clear();
        return devOnly < 0 ? "全部" : name;
    }

    /** 一番近い住み着き場所の詳細。 */
    public static String devNearest(String name, double x, double y, double z) {
        // A name not in NAMES gives -1, which matches every species. Distances stay squared for
        // the comparison; only the reported one is square-rooted.
        int want = AtmosphereCritters.NAMES.indexOf(name);
        Site best = null;
        double bd = Double.MAX_VALUE;
        for (Site s : SITES) {
            double d = (s.x - x) * (s.x - x) + (s.y - y) * (s.y - y) + (s.z - z) * (s.z - z);
            if (want >= 0 && s.species != want) {
                continue;
            }
            if (d < bd) {
                bd = d;
                best = s;
            }
        }
        if (best == null) {
            return "なし " + describe();
        }
        return String.format("%s %.2f %.2f %.2f 面の外向き %.0f %.0f %.0f 匹 %d 種類 %d しきい値 %.2f 賑わい %.2f 距離 %.1f",
                AtmosphereCritters.NAMES.get(best.species), best.x, best.y, best.z, best.nx, best.ny, best.nz,
                best.members, best.variant, best.threshold, best.live, Math.sqrt(bd));
    }

    public static String devDescribe() {
        return describe();
    }

    // --- 乱数 ---

    private static long mix(long v) {
        // Spreads all 64 bits of v so nearby inputs give unrelated outputs; each xor-shift and
        // each multiply by an odd constant is invertible, so distinct inputs stay distinct.
        v = (v ^ (v >>> 30)) * -4658895280553007687L;
        v = (v ^ (v >>> 27)) * -7723592293110705685L;
        return v ^ (v >>> 31);
    }

    /** seed と番号から 0..1 の値。 */
    private static float h01(long seed, int item) {
        // Multiplies item by a large odd constant so consecutive items land far apart before
        // mixing, then keeps the top 24 bits and divides by 2^24; the result is exact in a float
        // and lies in [0, 1), never reaching 1.
        return (mix(seed + item * -7046029254386353131L) >>> 40) / 16777216f;
    }

    /**
     * Same draw mapped to [-1, 1).
     */
    private static double hs(long seed, int item) {
        return h01(seed, item) * 2.0 - 1.0;
    }

    /**
     * Wraps tick0 to time it; with the 2% step the average follows a steady cost with a time
     * constant of about 50 ticks.
     */
    static void tick(ClientLevel level, LocalPlayer player) {
        long t0 = System.nanoTime();
        tick0(level, player);
        tickNanos += (System.nanoTime() - t0 - tickNanos) * 0.02;
    }

    /**
     * Order matters: WEIGHT and holdLight are set first because react, scan, eat and tickHand read
     * them, and removals run before scan so ACTIVE reflects the current count.
     */
    private static void tick0(ClientLevel level, LocalPlayer player) {
        AtmosphereCritters.Params p = DesignData.atmosphere().smallCritters();
        // When VisualQuality.critters() or the config turns critters off, every site is dropped
        // each tick so none linger until they are turned back on.
        if (!VisualQuality.critters() || !p.enabled()) {
            clear();
            return;
        }
        long now = level.m_46467_();
        // Day time mod 24000 divided by 1000 gives hours since tick 0, shifted by 6 and wrapped to
        // 0..24; e.g. 18000 gives 18 + 6 = 24, which wraps to 0.
        float dayHours = (float) (Math.floorMod(level.m_46468_(), 24000L) / 1000.0 + 6.0) % 24f;
        float rain = level.m_46722_(1f);

        // 種類ごとの重み (時刻と雨)
        for (int i = 0; i < N; i++) {
            AtmosphereCritters.Species sp = p.species()[i];
            // Weight is 0 for a disabled species or one excluded by devOnly; devTime forces 1,
            // otherwise the hourly weight is multiplied by 1 − rain for species in RAIN_HIDES, so
            // full rain hides them.
            float w = sp.enabled() && (devOnly < 0 || devOnly == i)
                    ? (devTime ? 1f : sp.weight(dayHours, p.fadeHours()) * (RAIN_HIDES[i] ? 1f - rain : 1f))
                    : 0f;
            WEIGHT[i] = w;
        }

        holdLight = holdsLight(player);

        // 既存の住み着きの更新と、範囲外/期限切れの除去
        Vec3 eye = player.m_146892_();
        double range = p.range();
        double ft = now / 20.0;
        for (int i = SITES.size() - 1; i >= 0; i--) {
            Site s = SITES.get(i);
            double d = eye.m_82531_(s.x, s.y, s.z);
            // Removal uses horizontal distance with a 12-block margin beyond range, while scan
            // only adds sites within range + 2, so a site is not dropped right after it appears.
            double r = range + 12;
            if (now >= s.endTick || (s.x - eye.f_82479_) * (s.x - eye.f_82479_)
                    + (s.z - eye.f_82481_) * (s.z - eye.f_82481_) > r * r) {
                SITES.remove(i);
                // ACTIVE drops with every removal so it keeps matching the SITES count per
                // species.
                ACTIVE[s.species]--;
                if (now < s.endTick) {
                    KNOWN.remove(s.key); // 期限前に範囲外へ出たものは、また戻ってこられる
                }
                continue;
            }
            // Eases toward the cell liveliness by 5% of the gap per tick; a jump from 0 to 1
            // reaches about 0.64 after 20 ticks.
            s.live += (liveliness(s.x, s.z) - s.live) * 0.05f;
            // Runs once every 16 ticks per site; adding key spreads the sites over different ticks
            // so the light and water checks are not bunched.
            if (((now + s.key) & 15) == 0) {
                sampleLight(level, s);
                if (s.species == STRIDER) {
                    // Striders re-check which members still have water under them on the same
                    // staggered tick.
                    checkWater(level, s, ft);
                }
            }

            // d is the squared eye distance computed before the removal test.
            react(level, p, s, player, eye, d, now, ft);
        }

        // Runs after the update loop so ACTIVE and KNOWN already reflect this tick's removals.
        scan(level, p, player, now);

        // 捕食は 4 刻に一度
        if ((now & 3L) == 0L) {
            // eat's cooldown is in ticks, so calling it every fourth tick only coarsens it by up
            // to 3 ticks.
            eat(level, p, eye, now, ft);
        }
        tickHand(level, p, player, now);

        // Past 8000 keys, KNOWN is rebuilt from the live sites only. A cleared key that failed the
        // chance test fails it again if rolled, because its seed comes from the key; a key whose
        // placement failed is tried again against the current world.
        if (KNOWN.size() > 8000) {
            KNOWN.clear();
            for (Site s : SITES) {
                KNOWN.add(s.key);
            }
        }
    }

    /** 光るブロック (または手持ちの灯り) を持っているか。 */
    private static boolean holdsLight(LocalPlayer player) {
        // Checks both hands for a block item whose block's default state gives light above zero,
        // then falls back to the lights counted by CaveLights.
        for (InteractionHand hand : InteractionHand.values()) {
            if (player.m_21120_(hand).m_41720_() instanceof BlockItem bl
                    && bl.m_40614_().m_49966_().m_60791_() > 0) {
                return true;
            }
        }
        return CaveLights.heldCount() > 0;
    }

    /** 住み着き場所の明るさを拾う。 */
    private static void sampleLight(ClientLevel level, Site s) {
        // Samples the cell 0.3 blocks out along the face normal, so wall sites read the air beside
        // the rock and floor sites the air above them.
        POS.m_122178_(Mth.m_14107_(s.x + s.nx * 0.3), Mth.m_14107_(s.y + s.ny * 0.3), Mth.m_14107_(s.z + s.nz * 0.3));
        float sky = level.m_45517_(LightLayer.SKY, POS) / 15f * level.m_104805_(1f);
        float block = level.m_45517_(LightLayer.BLOCK, POS) / 15f;
        // Brightness does not drop below the floor: 0.44, or 0.3 for cave sites. Example: block
        // light 7 with no sky gives 0.44 + 0.56 × 7/15 ≈ 0.70.
        float floor = s.species == CAVE ? 0.3f : 0.44f;
        s.light = floor + (1f - floor) * Math.max(sky, block);
    }

    /** 水面から外れた個体に印を付ける。 */
    private static void checkWater(ClientLevel level, Site s, double ft) {
        // Rebuilds the low 32 bits from scratch on each check, so a member that slides back over
        // water shows again, while the high eaten bits are kept.
        long bits = 0;
        for (int m = 0; m < s.members; m++) {
            // flyer with no eye gives the plain glide position without scatter; only mx and mz are
            // read here.
            flyer(s, m, ft, null, 0);
            // A member is marked when the block half a block below holds no fluid or the block
            // half a block above holds some.
            if (level.m_6425_(POS.m_122178_(Mth.m_14107_(mx), Mth.m_14107_(s.y - 0.5), Mth.m_14107_(mz))).m_76178_()
                    || !level.m_6425_(POS.m_122178_(Mth.m_14107_(mx), Mth.m_14107_(s.y + 0.5), Mth.m_14107_(mz))).m_76178_()) {
                bits |= 1L << m;
            }
        }
        // Replaces the low half with the new bits and keeps the eaten half.
        s.gone = (s.gone & ~0xFFFF_FFFFL) | bits;
    }

    /**
     * A member is hidden if either its off-water bit m or its eaten bit 32 + m is set.
     */
    private static boolean gone(Site s, int m) {
        return (s.gone >> m & 1) != 0 || (s.gone >> (32 + m) & 1) != 0;
    }

    /** 近づく者への反応。d は目からの距離の二乗。 */
    private static void react(ClientLevel level, AtmosphereCritters.Params p, Site s, LocalPlayer player,
                              Vec3 eye, double d, long now, double ft) {
        // Flyers and striders get 2.5 blocks more radius than the configured react distance; react
        // 0 turns reactions off.
        float react = p.species()[s.species].react();
        double radius = react + (s.species <= FIREFLY || s.species == STRIDER ? 2.5 : 0);
        boolean near = !devStill && react > 0 && d < radius * radius;
        // scare rises by 35% of the gap per tick when near and decays by 3% per tick, or 1.2% for
        // millipedes so they stay curled longer; from 1, a millipede falls under 0.05 only after
        // about 250 ticks.
        s.scare += ((near ? 1f : 0f) - s.scare) * (near ? 0.35f : s.species == MILLIPEDE ? 0.012f : 0.03f);
        // tOff drops by 0.05 per tick, exactly what ft gains per tick, so T = ft + tOff stands
        // still and the millipede holds its position while curled.
        if (s.species == MILLIPEDE && s.scare > 0.05f) {
            s.tOff -= 0.05; // 丸まっているあいだ時計を止める
        }
        if (s.species == FIREFLY) {
            // pull eases toward 1 by 2% per tick while a light is held within lightPullDistance
            // and back toward 0 otherwise; flyer moves fireflies toward the eye by that fraction
            // times lightPull.
            s.pull += ((holdLight && d < p.lightPullDistance() * p.lightPullDistance() ? 1f : 0f) - s.pull) * 0.02f;
        }

        // Only lizards, spiders, cave crawlers and solitary beetles (variant 0) go on to the
        // escape logic.
        if (!(s.species == LIZARD || s.species == SPIDER || s.species == CAVE
                || (s.species == BEETLE && s.variant == 0))) {
            return; // 逃げる種類だけ
        }
        // An escape starts only when not already fleeing and now has reached backAt; member 0's
        // current local position becomes the start point.
        if (s.fleeAt < 0 && near && now >= s.backAt) {
            crawl(s, 0, ft, now);
            s.fleeA = cA;
            s.fleeB = cB;
            // lx and ly project the eye-to-site vector onto t1 and t2, so (lx, ly) points away
            // from the player in surface coordinates.
            double lx = (s.x - eye.f_82479_) * s.t1x + (s.y - eye.f_82480_) * s.t1y + (s.z - eye.f_82481_) * s.t1z;
            double ly = (s.x - eye.f_82479_) * s.t2x + (s.y - eye.f_82480_) * s.t2y + (s.z - eye.f_82481_) * s.t2z;
            double da;
            double db;
            // Wall crawlers move only along t2, which wall() sets to world up: upward when the
            // site is above the eye, downward otherwise.
            if (s.species == SPIDER || s.species == CAVE) {
                da = 0;
                db = ly >= 0 ? 1 : -1;
            } else if (s.species == BEETLE) {
                // Solitary beetles run along the log axis toward the end facing away from the
                // player.
                double along = lx * Math.cos(s.axis) + ly * Math.sin(s.axis);
                double sgn = along >= 0 ? 1 : -1;
                da = Math.cos(s.axis) * sgn;
                db = Math.sin(s.axis) * sgn;
            } else {
                da = lx;
                db = ly;
            }
            double l = Math.sqrt(da * da + db * db);
            // A player exactly over the site gives a zero vector; it falls back to +t1 so the
            // division stays finite.
            if (l < 1e-4) {
                da = 1;
                db = 0;
                l = 1;
            }
            s.fleeDa = da / l;
            s.fleeDb = db / l;
            s.fleeAt = now;
        } else if (s.fleeAt >= 0 && now - s.fleeAt > Math.round(p.respawnSeconds() * 20f)
                && d > (react + 2.0) * (react + 2.0)) {
            // The escape ends once respawnSeconds have passed and the player is more than 2 blocks
            // outside the react distance; backAt lets crawl fade the critter back in over one
            // second.
            s.fleeAt = -1;
            s.backAt = now;
        }
    }

    /** 新しい住み着き。刻ごとに一種類を選び、範囲内のセルを内側から見る。 */
    private static void scan(ClientLevel level, AtmosphereCritters.Params p, LocalPlayer player, long now) {
        // One species per tick, chosen by now % N, so each species is scanned every 10 ticks and
        // only while its weight is above 0.
        int sp = (int) (now % N);
        if (WEIGHT[sp] <= 0) {
            return;
        }
        AtmosphereCritters.Species species = p.species()[sp];
        // The site limit comes from the species counts indexed by atmosphere tier capped at 2;
        // slots last at least 200 ticks.
        int max = species.counts()[Math.min(2, VisualQuality.atmosphereTier())];
        int slot = Math.max(200, species.slotTicks());
        int cx = Math.floorDiv(Mth.m_14107_(player.m_20185_()), CELL);
        int cz = Math.floorDiv(Mth.m_14107_(player.m_20189_()), CELL);
        // Cells are visited ring by ring outward from the player's cell; the check below keeps
        // cells at Chebyshev distance exactly r. With range 24, ring is 3 and the loop covers a 7
        // × 7 block of cells.
        int ring = Mth.m_14167_(p.range() / (float) CELL);
        // At most two sites pass the chance test per call, so filling an area takes several scans.
        int budget = 2;
        for (int r = 0; r <= ring; r++) {
            for (int dz = -r; dz <= r; dz++) {
                for (int dx = -r; dx <= r; dx++) {
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != r) {
                        continue;
                    }
                    if (ACTIVE[sp] >= max || budget <= 0) {
                        return;
                    }
                    int x = cx + dx;
                    int z = cz + dz;
                    double sx = x * CELL + CELL / 2.0 - player.m_20185_();
                    double sz = z * CELL + CELL / 2.0 - player.m_20189_();
                    // Skips cells whose centre lies more than range + 2 blocks away horizontally.
                    if (sx * sx + sz * sz > (p.range() + CELL / 4.0) * (p.range() + CELL / 4.0)) {
                        continue;
                    }
                    // ch fixes the cell and species; off shifts each cell's slot boundaries so
                    // neighbouring cells do not all change at once; per is the slot index, and key
                    // names the cell, species and slot together.
                    long ch = mix(x * -7046029254386353131L + z) ^ mix(sp * -3335678366873096957L + 0x4d);
                    long off = Math.floorMod(ch, (long) slot);
                    long per = Math.floorDiv(now + off, (long) slot);
                    long key = mix(ch + per * 2685821657736338717L);
                    if (KNOWN.contains(key)) {
                        continue;
                    }
                    // This level check on the cell centre runs before the key is recorded, so a
                    // cell failing it stays unknown and is tried again on later scans.
                    if (!level.m_46805_(POS.m_122178_(x * CELL + CELL / 2, 0, z * CELL + CELL / 2))) {
                        continue;
                    }
                    long seed = mix(key + 1);
                    // The key is recorded before the chance roll, so a failed roll is not retried
                    // while the key stays in KNOWN.
                    KNOWN.add(key);
                    if (h01(seed, 0) >= species.chance()) {
                        continue;
                    }
                    // The budget is spent even if resolve then finds no spot.
                    budget--;
                    Site site = new Site();
                    site.species = sp;
                    site.key = key;
                    site.seed = seed;
                    // Slot bounds: with slot 200, off 50 and now 1000, per = floor(1050 / 200) =
                    // 5, start = 5 × 200 − 50 = 950 and end = 1150, so now lies inside.
                    site.startTick = per * (long) slot - off;
                    site.endTick = site.startTick + slot;
                    site.threshold = h01(seed, 1) * 0.94f + 0.03f;
                    if (resolve(level, site, x, z)) {
                        // live starts at the current liveliness rather than 1, so a site below its
                        // threshold stays hidden instead of showing and then fading out.
                        site.live = liveliness(site.x, site.z);
                        sampleLight(level, site);
                        SITES.add(site);
                        ACTIVE[sp]++;
                    }
                }
            }
        }
    }

    /** 生い茂ったバイオームか。dev.biome ならどこでも真。 */
    private static boolean overgrown(ClientLevel level, int x, int y, int z) {
        // devBiome lets every position count; otherwise the biome at (x, y, z) decides.
        return devBiome || ModBiomes.isFullyOvergrown(level.m_204166_(POS.m_122178_(x, y, z)));
    }

    private static int top(ClientLevel level, int x, int z) {
        // Height of the motion-blocking height map for the column, used as the start of the
        // downward searches.
        return level.m_6924_(Heightmap.Types.MOTION_BLOCKING, x, z);
    }

    /** 住み着き場所を実際のブロックの上に取る。見つからなければ偽。 */
    private static boolean resolve(ClientLevel level, Site s, int cx, int cz) {
        // Each species searches in its own way inside the cell, drawing every choice from the seed
        // so the same key lands on the same spot while the world is unchanged; on success it fills
        // position, members, variant and frame, and on false the site is discarded.
        int bx = cx * CELL, bz = cz * CELL;
        long seed = s.seed;
        switch (s.species) {
            case STRIDER, DAMSELFLY, MAYFLY -> {
                // 水面の上
                for (int i = 0; i < 6; i++) {
                    // Up to six seeded columns; the first with a water surface found within 40
                    // blocks below the top, in an overgrown biome, wins.
                    int x = bx + (int) (h01(seed, 10 + i * 2) * CELL);
                    int z = bz + (int) (h01(seed, 11 + i * 2) * CELL);
                    int sy = WaterSigns.waterSurface(level, x, top(level, x, z), z, 40, POS);
                    if (sy != Integer.MIN_VALUE && overgrown(level, x, sy, z)) {
                        s.x = x + 0.5;
                        s.z = z + 0.5;
                        if (s.species == STRIDER) {
                            s.y = sy + 0.889 + 0.012;
                            // Members: striders 3..5, mayflies 12..20, damselflies 1..2, since h01
                            // stays below 1 and the cast floors.
                            s.members = 3 + (int) (h01(seed, 30) * 3);
                        } else if (s.species == MAYFLY) {
                            s.y = sy + 2.0;
                            s.members = 12 + (int) (h01(seed, 30) * 9);
                        } else {
                            // Damselflies hover 1.3 to 1.9 blocks above the surface; mayflies
                            // swarm around a point 2 blocks up.
                            s.y = sy + 1.3 + h01(seed, 31) * 0.6;
                            s.members = 1 + (int) (h01(seed, 30) * 2);
                        }
                        return true;
                    }
                }
                return false;
            }
            case MOTH -> {
                // 明るい場所から一番明るい所へたどる
                for (int i = 0; i < 4; i++) {
                    // Up to four seeded columns; the start is 0..3 blocks above the floor and
                    // needs block light of 8 or more.
                    int x = bx + (int) (h01(seed, 10 + i * 3) * CELL);
                    int z = bz + (int) (h01(seed, 11 + i * 3) * CELL);
                    int fy = WaterSigns.floorBelow(level, x, top(level, x, z), z, 48, POS);
                    if (fy == Integer.MIN_VALUE) {
                        continue;
                    }
                    int y = fy + (int) (h01(seed, 12 + i * 3) * 4);
                    int bl = level.m_45517_(LightLayer.BLOCK, POS.m_122178_(x, y, z));
                    if (bl < 8) {
                        continue;
                    }
                    // Climbs for at most 12 steps to a strictly brighter neighbour that fails the
                    // state test, stopping at a local maximum; only spots ending at light 13 or
                    // more are kept, so moths gather right beside light sources.
                    for (int step = 0; step < 12; step++) {
                        int bestBl = bl;
                        Direction best = null;
                        for (Direction d : Direction.values()) {
                            POS.m_122178_(x + d.m_122429_(), y + d.m_122430_(), z + d.m_122431_());
                            if (level.m_8055_(POS).m_60815_()) {
                                continue;
                            }
                            int v = level.m_45517_(LightLayer.BLOCK, POS);
                            if (v > bestBl) {
                                bestBl = v;
                                best = d;
                            }
                        }
                        if (best == null) {
                            break;
                        }
                        x += best.m_122429_();
                        y += best.m_122430_();
                        z += best.m_122431_();
                        bl = bestBl;
                    }
                    if (bl < 13 || !overgrown(level, x, y, z)) {
                        continue;
                    }
                    s.x = x + 0.5;
                    s.y = y + 0.6;
                    s.z = z + 0.5;
                    // 2..4 moths circle each spot.
                    s.members = 2 + (int) (h01(seed, 30) * 3);
                    return true;
                }
                return false;
            }
            case FIREFLY -> {
                // Up to three columns; the floor cell must hold no fluid, the block above must
                // fail the state test and the biome must be overgrown.
                for (int i = 0; i < 3; i++) {
                    int x = bx + (int) (h01(seed, 10 + i * 2) * CELL);
                    int z = bz + (int) (h01(seed, 11 + i * 2) * CELL);
                    int fy = WaterSigns.floorBelow(level, x, top(level, x, z), z, 48, POS);
                    if (fy == Integer.MIN_VALUE || !level.m_6425_(POS.m_122178_(x, fy, z)).m_76178_()
                            || level.m_8055_(POS.m_122178_(x, fy + 1, z)).m_280555_()
                            || !overgrown(level, x, fy, z)) {
                        continue;
                    }
                    s.x = x + 0.5;
                    s.y = fy + 1.3;
                    s.z = z + 0.5;
                    // 5..9 fireflies per site.
                    s.members = 5 + (int) (h01(seed, 30) * 5);
                    return true;
                }
                return false;
            }
            case SPIDER, BEETLE -> {
                // The floor is found once at the cell column (4, 4), and the height window around
                // it is reused for every column in the cell.
                int fy = WaterSigns.floorBelow(level, bx + 4, top(level, bx + 4, bz + 4), bz + 4, 48, POS);
                if (fy == Integer.MIN_VALUE) {
                    return false;
                }
                int r0 = (int) (h01(seed, 10) * 64);
                int e0 = (int) (h01(seed, 11) * 4);
                // Because 37 is odd, (r0 + q × 37) & 63 visits all 64 columns once each from a
                // seeded start; e.g. r0 = 10 gives 10, 47, 20, …; the low 3 bits give x and the
                // high 3 bits z.
                for (int q = 0; q < 64; q++) {
                    int rel = (r0 + q * 37) & 63;
                    int lx = bx + (rel & 7);
                    int lz = bz + (rel >> 3);
                    // Beetles look from one below to two above the floor, spiders from the floor
                    // to three above.
                    for (int y = fy + (s.species == BEETLE ? -1 : 0); y <= fy + (s.species == BEETLE ? 2 : 3); y++) {
                        BlockState st = level.m_8055_(POS.m_122178_(lx, y, lz));
                        if (s.species == BEETLE) {
                            // 倒木の上面に、木の向きに沿って
                            if (st.m_60713_(ModBlocks.FALLEN_LOG.get())
                                    && !st.m_61143_(FallenLogBlock.ROOT)) {
                                // Beetles need the top of a fallen log that is not a root, with
                                // the block above failing the state test and holding no fluid.
                                BlockState up = level.m_8055_(POS.m_122178_(lx, y + 1, lz));
                                if (!up.m_280555_() && up.m_60819_().m_76178_() && overgrown(level, lx, y, lz)) {
                                    s.x = lx + 0.5;
                                    s.y = y + 1.012;
                                    s.z = lz + 0.5;
                                    // Heading follows the log: 0 along X, π/2 otherwise; variant 1
                                    // (40%) is a line of 8 termites walking that axis, variant 0 a
                                    // single beetle.
                                    s.axis = st.m_61143_(FallenLogBlock.AXIS) == Direction.Axis.X ? 0 : Math.PI / 2;
                                    s.variant = h01(seed, 32) < 0.4f ? 1 : 0;
                                    s.members = s.variant == 1 ? 8 : 1;
                                    return true;
                                }
                            }
                            continue;
                        }
                        // クモ: 幹の空気に面した側面
                        if ((st.m_204336_(BlockTags.f_13106_) || st.m_204336_(ModTags.CLIMBABLE_TRUNK) || GiantSilhouettes.isWood(st))
                                && st.m_60815_()) {
                            // Spiders take a trunk block and the first side, in the rotated order,
                            // whose neighbour is air; members stays 1 and variant picks the large
                            // form half the time.
                            for (int i = 0; i < 4; i++) {
                                Direction d = SIDES[(i + e0) & 3];
                                if (level.m_8055_(POS.m_122178_(lx + d.m_122429_(), y, lz + d.m_122431_())).m_60795_()
                                        && overgrown(level, lx, y, lz)) {
                                    wall(s, lx, y, lz, d);
                                    s.variant = h01(seed, 32) < 0.5f ? 1 : 0;
                                    return true;
                                }
                            }
                        }
                    }
                }
                return false;
            }
            case MILLIPEDE -> {
                // 土の上の低い下草の上
                for (int i = 0; i < 4; i++) {
                    // Up to four columns; the block under the floor must be one of the listed
                    // soils, and the floor cell must hold no fluid.
                    int x = bx + (int) (h01(seed, 10 + i * 2) * CELL);
                    int z = bz + (int) (h01(seed, 11 + i * 2) * CELL);
                    int fy = WaterSigns.floorBelow(level, x, top(level, x, z), z, 48, POS);
                    if (fy == Integer.MIN_VALUE) {
                        continue;
                    }
                    BlockState under = level.m_8055_(POS.m_122178_(x, fy - 1, z));
                    if (!(under.m_204336_(BlockTags.f_144274_) || under.m_60713_(ModBlocks.OVERGROWN_GRASS_BLOCK.get())
                            || under.m_60713_(ModBlocks.OVERGROWN_DIRT.get()) || under.m_60713_(ModBlocks.PEAT.get()))) {
                        continue;
                    }
                    BlockState air = level.m_8055_(POS.m_122178_(x, fy, z));
                    if (!air.m_60819_().m_76178_() || !overgrown(level, x, fy, z)) {
                        continue;
                    }
                    s.x = x + 0.5;
                    // Lifts the critter onto low plants: lowTop gives the shape top up to 0.26,
                    // and 0 for air, empty shapes or taller shapes.
                    s.y = fy + lowTop(level, air, POS.m_122178_(x, fy, z)) + 0.012;
                    s.z = z + 0.5;
                    return true;
                }
                return false;
            }
            case LIZARD -> {
                // 日の当たる石や倒木の上
                int r0 = (int) (h01(seed, 10) * 64);
                // Same 64-column order as spiders and beetles, but each column starts at its own
                // height-map top.
                for (int q = 0; q < 64; q++) {
                    int rel = (r0 + q * 37) & 63;
                    int x = bx + (rel & 7);
                    int z = bz + (rel >> 3);
                    int fy = top(level, x, z);
                    BlockState under = level.m_8055_(POS.m_122178_(x, fy - 1, z));
                    if (!(under.m_204336_(BlockTags.f_13061_) || under.m_204336_(Tags.Blocks.STONE)
                            || under.m_204336_(Tags.Blocks.COBBLESTONE)
                            || under.m_60713_(ModBlocks.FALLEN_LOG.get()))) {
                        continue;
                    }
                    // The air test leaves POS at (x, fy, z), so the sky-light read that follows
                    // measures the cell the lizard sits in; it needs sky light 14 or 15.
                    if (!under.m_60815_() || !level.m_8055_(POS.m_122178_(x, fy, z)).m_60795_()
                            || level.m_45517_(LightLayer.SKY, POS) < 14 || !overgrown(level, x, fy, z)) {
                        continue;
                    }
                    s.x = x + 0.5;
                    s.y = fy + 0.012;
                    s.z = z + 0.5;
                    return true;
                }
                return false;
            }
            case CAVE -> {
                // 地表より下の、空の光が届かない洞窟の岩壁
                int x = bx + (int) (h01(seed, 10) * CELL);
                int z = bz + (int) (h01(seed, 11) * CELL);
                int sfy = top(level, x, z);
                int fy = WaterSigns.floorBelow(level, x, sfy, z, 48, POS);
                if (fy == Integer.MIN_VALUE) {
                    fy = sfy;
                }
                if (!overgrown(level, x, fy, z)) {
                    return false;
                }
                int e0 = (int) (h01(seed, 12) * 4);
                // Scans downward from four below that floor, at most about 64 blocks and not
                // reaching yMin, for an air cell with no sky light.
                int yMin = Math.max(level.m_141937_() + 1, fy - 64);
                for (int y = fy - 4; y > yMin; y--) {
                    if (!level.m_8055_(POS.m_122178_(x, y, z)).m_60795_() || level.m_45517_(LightLayer.SKY, POS) > 0) {
                        continue;
                    }
                    for (int i = 0; i < 4; i++) {
                        Direction d = SIDES[(i + e0) & 3];
                        // The rock lies at x − d, so d points out of the rock toward the air cell
                        // and becomes the face normal.
                        if (CaveMap.isRock(level.m_8055_(POS.m_122178_(x - d.m_122429_(), y, z - d.m_122431_())))) {
                            wall(s, x - d.m_122429_(), y, z - d.m_122431_(), d);
                            return true;
                        }
                    }
                }
                return false;
            }
            default -> {
                return false;
            }
        }
    }

    /**
     * Builds a wall frame: the normal is the horizontal direction, t2 is world up and t1 = (−nz,
     * 0, nx) runs along the wall; for EAST, n = (1, 0, 0) gives t1 = (0, 0, 1).
     */
    private static void wall(Site s, int x, int y, int z, Direction d) {
        s.nx = d.m_122429_();
        s.ny = 0;
        s.nz = d.m_122431_();
        s.t1x = -s.nz;
        s.t1y = 0;
        s.t1z = s.nx;
        s.t2x = 0;
        s.t2y = 1;
        s.t2z = 0;
        s.x = x + 0.5 + s.nx * 0.512; // 面からわずかに浮かせる
        s.y = y + 0.5;
        s.z = z + 0.5 + s.nz * 0.512;
    }

    /** 低い下草の上面の高さ (高すぎるものは 0)。 */
    private static double lowTop(ClientLevel level, BlockState st, BlockPos pos) {
        if (st.m_60795_()) {
            return 0;
        }
        VoxelShape sh = st.m_60808_(level, pos);
        if (sh.m_83281_()) {
            return 0;
        }
        // Highest Y of the shape in block units; anything above 0.26 falls back to 0, so the
        // critter sits on the floor instead.
        double top = sh.m_83297_(Direction.Axis.Y);
        return top <= 0.26 ? top : 0;
    }

    // --- 運動 ---

    private static double frac(double v) {
        // Fractional part, in [0, 1) for negative inputs as well.
        return v - Math.floor(v);
    }

    /**
     * Clamps u to 0..1 and applies 3u² − 2u³, which eases in and out; smooth(0.5) = 0.5 and every
     * value past 1 gives 1.
     */
    private static double smooth(double u) {
        double vu = Mth.m_14008_(u, 0.0, 1.0);
        return vu * vu * (3 - 2 * vu);
    }

    /**
     * 飛ぶ者 (と水面の者) の位置と向きを mx/my/mz/mh に置く。
     * ホタルは点灯の度合いを memberLit に置き、pull だけ eye へ寄る。
     */
    private static void flyer(Site s, int m, double ft, Vec3 eye, float pull) {
        // Each member gets its own id from the site seed, so all motion here is a pure function of
        // seed, member and time, with nothing stored between calls.
        long id = s.seed + m * 7146057691288625177L;
        memberLit = 0;
        switch (s.species) {
            case DAMSELFLY -> {
                // v advances one hop per 1.6..2.4 seconds; the first 30% of a hop glides from
                // point a to point b and the rest hovers at b. Hop k reads items 100+3k..105+3k
                // and hop k+1 starts at 103+3k, so each hop starts where the last ended.
                double v = ft / (1.6 + 0.8 * h01(id, 1)) + h01(id, 2);
                long k = (long) Math.floor(v);
                double u = smooth((v - k) / 0.3);
                // k is masked to 20 bits so the item indices stay within int range.
                int b = (int) (k & 0xFFFFF) * 3;
                double ax = hs(id, 100 + b), ay = hs(id, 101 + b), az = hs(id, 102 + b);
                double bx2 = hs(id, 103 + b), by2 = hs(id, 104 + b), bz2 = hs(id, 105 + b);
                mx = s.x + Mth.m_14139_(u, ax, bx2) * 2.2;
                my = s.y + Mth.m_14139_(u, ay, by2) * 0.35 + 0.02 * Math.sin(ft * 5.0 + m);
                mz = s.z + Mth.m_14139_(u, az, bz2) * 2.2;
                mh = Math.atan2(bz2 - az, bx2 - ax);
            }
            case MAYFLY -> {
                // Each mayfly keeps a fixed spot in a disc of radius 1.4 (the square root spreads
                // spots evenly over the area), rising over 30% of its cycle and sinking over the
                // rest, plus a slow drift.
                double ang = h01(id, 1) * Mth.TWO_PI;
                double rad = Math.sqrt(h01(id, 2)) * 1.4;
                double phase = frac(ft / (1.5 + h01(id, 3)) + h01(id, 4));
                double lift = phase < 0.3 ? phase / 0.3 : 1.0 - (phase - 0.3) / 0.7;
                mx = s.x + Math.cos(ang) * rad + 0.25 * Math.sin(ft * 0.31 + m);
                my = s.y - 1.0 + h01(id, 5) * 1.3 + 0.7 * lift;
                mz = s.z + Math.sin(ang) * rad + 0.25 * Math.cos(ft * 0.27 + m * 1.7);
                mh = 0;
            }
            case MOTH -> {
                // Moths circle the anchor at radius 0.25..0.75, even members one way and odd ones
                // the other; the heading is the tangent, a quarter turn from the angle.
                double dir = (m & 1) == 0 ? 1 : -1;
                double ang = ft * (2.2 + 1.5 * h01(id, 1)) * dir + h01(id, 2) * Mth.TWO_PI;
                double r = 0.5 + 0.25 * Math.sin(ft * 1.3 + m * 2.1);
                mx = s.x + Math.cos(ang) * r;
                my = s.y + 0.25 * Math.sin(ft * 2.9 + m) + 0.12 * Math.sin(ft * 7.1 + m * 2.0);
                mz = s.z + Math.sin(ang) * r;
                mh = ang + dir * Math.PI * 0.5;
            }
            case FIREFLY -> {
                // Slow wander about 2.2 blocks out; each member lights only in the first 30% of
                // its 2.6..4.8 second cycle, with a sine bump peaking at 1 halfway through that
                // part.
                mx = s.x + 2.2 * Math.sin(ft * 0.11 * (0.7 + h01(id, 1)) + h01(id, 2) * Mth.TWO_PI);
                mz = s.z + 2.2 * Math.cos(ft * 0.09 * (0.7 + h01(id, 3)) + h01(id, 4) * Mth.TWO_PI);
                my = s.y + 0.5 * Math.sin(ft * 0.17 + h01(id, 5) * Mth.TWO_PI);
                double phase = frac(ft / (2.6 + 2.2 * h01(id, 6)) + h01(id, 7));
                double bob = phase < 0.3 ? phase / 0.3 : Math.max(0.0, 1.0 - (phase - 0.3) / 0.35);
                my += 0.22 * bob;
                memberLit = phase < 0.3 ? (float) Math.sin(Math.PI * phase / 0.3) : 0f;
                mh = 0;
                // 手の灯りへ寄る。ただし目の前 1.2 より内側には入らない
                if (eye != null && pull > 0.001f) {
                    // Pull 0.5 moves a firefly halfway to a point 0.3 below the eye before the
                    // 1.2-block horizontal limit pushes it back out.
                    mx += (eye.f_82479_ - mx) * pull;
                    my += (eye.f_82480_ - 0.3 - my) * pull;
                    mz += (eye.f_82481_ - mz) * pull;
                    double ex = mx - eye.f_82479_, ez = mz - eye.f_82481_;
                    double l = Math.sqrt(ex * ex + ez * ez);
                    if (l < 1.2) {
                        double a = l < 1e-3 ? h01(id, 8) * Mth.TWO_PI : Math.atan2(ez, ex);
                        mx = eye.f_82479_ + Math.cos(a) * 1.2;
                        mz = eye.f_82481_ + Math.sin(a) * 1.2;
                    }
                }
                // Returns early so fireflies skip the scatter below.
                return;
            }
            default -> {
                // 水面の者: 短く滑って止まる
                double v = ft / (0.9 + 0.9 * h01(id, 1)) + h01(id, 2);
                long k = (long) Math.floor(v);
                double rest = 1.0 - Mth.m_14008_((v - k) / 0.3, 0.0, 1.0);
                double u = 1.0 - rest * rest;
                int b = (int) (k & 0xFFFFF) * 2;
                double ax = hs(id, 100 + b), az = hs(id, 101 + b);
                double bx2 = hs(id, 102 + b), bz2 = hs(id, 103 + b);
                mx = s.x + Mth.m_14139_(u, ax, bx2) * 1.3;
                my = s.y;
                mz = s.z + Mth.m_14139_(u, az, bz2) * 1.3;
                mh = Math.atan2(bz2 - az, bx2 - ax);
            }
        }
        // 驚くと少しだけ散る
        if (eye != null && s.scare > 0.01f) {
            // Only with an eye given, members within react horizontally and 3 blocks vertically
            // are pushed outward by (react − l) × scare; react 3, l 1 and scare 1 push 2 blocks,
            // to the react edge.
            float react = DesignData.atmosphere().smallCritters().species()[s.species].react();
            double ex = mx - eye.f_82479_, ez = mz - eye.f_82481_;
            double l = Math.sqrt(ex * ex + ez * ez);
            if (l < react && Math.abs(my - eye.f_82480_) < 3) {
                double a = l < 1e-3 ? h01(id, 8) * Mth.TWO_PI : Math.atan2(ez, ex);
                double s2 = (react - l) * s.scare;
                mx += Math.cos(a) * s2;
                mz += Math.sin(a) * s2;
            }
        }
    }

    /** 地を這う者の姿勢。局所の (cA, cB) と向き cH などを置く。 */
    private static void crawl(Site s, int m, double ft, double now) {
        // T is time shifted by tOff, so a millipede's frozen clock also freezes its path.
        long id = s.seed + m * 7146057691288625177L;
        double T = ft + s.tOff;
        cAlpha = 1f;
        cWalk = 0;
        // 行列する者 (倒木の上のシロアリ): 木の向きに沿って端から端へ
        boolean loop = s.species == BEETLE && s.variant == 1;
        if (loop) {
            // Termites are spaced evenly along the line by m / members and move 0.03 of it per
            // second, about 33 seconds per pass; along runs −0.45..0.45 blocks on the log axis and
            // cAlpha fades in the outer 1/8 at each end.
            double u0 = frac(T * 0.03 + (double) m / s.members);
            double along = u0 * 0.9 - 0.45;
            double perp = 0.02 * Math.sin(T * 5.0 + m) + s.scare * 0.2 * Math.sin(m * 2.4 + T * 9.0);
            cA = along * Math.cos(s.axis) - perp * Math.sin(s.axis);
            cB = along * Math.sin(s.axis) + perp * Math.cos(s.axis);
            cH = s.axis;
            cMove = true;
            cWalk = T * 6.0;
            cAlpha = (float) Math.min(1.0, Math.min(u0, 1.0 - u0) * 8.0); // 端で消える
            return;
        }
        if (s.species == LIZARD) {
            // Lizards bask at a fixed seeded point within 0.2 of the anchor, facing a seeded
            // direction.
            cA = hs(id, 1) * 0.2;
            cB = hs(id, 2) * 0.2;
            cH = h01(id, 3) * Mth.TWO_PI;
            cMove = false;
        } else {
            // 区間ごとに次の点へ歩き、残りは止まる
            double speed;
            double pause;
            double rx;
            double ry;
            switch (s.species) {
                case SPIDER -> {
                    speed = 12.0;
                    pause = 0.12;
                    rx = 0.3;
                    ry = 0.3;
                }
                case BEETLE -> {
                    speed = 5.0;
                    pause = 0.5;
                    rx = 0.3;
                    ry = 0.3;
                }
                case MILLIPEDE -> {
                    speed = 7.0;
                    pause = 0.7;
                    rx = 0.36;
                    ry = 0.36;
                }
                default -> {
                    speed = 2.6;
                    pause = 0.14;
                    rx = 0.36;
                    ry = 0.36;
                }
            }
            // Each segment lasts speed seconds; the critter walks during the first pause fraction
            // and stands for the rest. A spider (12, 0.12) walks for 1.44 seconds and rests for
            // 10.56.
            double u = T / speed + h01(id, 4);
            long k = (long) Math.floor(u); // 区間番号
            double su = u - k;
            double w = smooth(su / pause);
            int b = (int) (k & 0xFFFFF) * 2;
            // Segment k moves from (ca0, cb0) to (na, nb); (pa, pb) is the previous segment's
            // start, so h0 is the previous heading and h1 the new one, with endpoints chained at a
            // stride of 2 as in flyer.
            double pa = hs(id, 98 + b), pb = hs(id, 99 + b);
            double ca0 = hs(id, 100 + b), cb0 = hs(id, 101 + b), na = hs(id, 102 + b), nb = hs(id, 103 + b);
            cA = Mth.m_14139_(w, ca0, na) * rx;
            cB = Mth.m_14139_(w, cb0, nb) * ry;
            // 向きは前の区間の向きから今の区間の向きへなめらかに回す
            double h0 = Math.atan2(cb0 - pb, ca0 - pa);
            double h1 = Math.atan2(nb - cb0, na - ca0);
            double wv = smooth(su / (pause * 0.25));
            // The turn is wrapped to ±180 degrees before scaling so it takes the short way, and it
            // completes within the first quarter of the walking time.
            cH = h0 + Mth.m_14175_(Math.toDegrees(h1 - h0)) * Math.PI / 180.0 * wv;
            cMove = su < pause;
            // cWalk grows with segment count plus progress, times step length in pixels, giving
            // legs a phase that keeps advancing.
            cWalk = (k + w) * Math.hypot(na - ca0, nb - cb0) * rx * 16.0;
        }
        // 逃走と戻り
        if (s.fleeAt >= 0) {
            double k = (now - s.fleeAt) / 20.0; // 逃走からの秒
            // Escape distance grows for 0.45 seconds and then holds: 1.44 blocks for lizards, 1.62
            // for cave crawlers, 0.9 for the others.
            double dist = (s.species == LIZARD ? 3.2 : s.species == CAVE ? 3.6 : 2.0) * Math.min(k, 0.45);
            cA = s.fleeA + s.fleeDa * dist;
            cB = s.fleeB + s.fleeDb * dist;
            cH = Math.atan2(s.fleeDb, s.fleeDa);
            cMove = true;
            cWalk = dist * 16;
            // Stays opaque for 0.12 seconds and fades to 0 by 0.42 seconds; the critter stays
            // unseen until react ends the escape, then fades back in over one second from backAt.
            cAlpha = (float) Mth.m_14008_(1.0 - (k - 0.12) / 0.3, 0.0, 1.0);
        } else if (s.backAt >= 0) {
            cAlpha = (float) Mth.m_14008_((now - s.backAt) / 20.0, 0.0, 1.0);
        }
    }

    // --- 自然な捕食 ---

    /** 捕食者の表。設定の prey が変われば作り直す。 */
    private static Map<EntityType<?>, Integer> predators(AtmosphereCritters.Params p) {
        // Rebuilt when the prey map object changes. Entity ids that are not registered, and
        // entries with no list, are skipped; each known critter name sets its species bit in the
        // mask, and unknown names are ignored.
        if (predators == null || predatorsFrom != p.prey()) {
            Map<EntityType<?>, Integer> m = new HashMap<>();
            for (Map.Entry<String, String[]> e : p.prey().entrySet()) {
                Optional<EntityType<?>> ent = BuiltInRegistries.f_256780_.m_6612_(OvergrownVegetation.id(e.getKey()));
                if (ent.isEmpty() || e.getValue() == null) {
                    continue;
                }
                int mask = 0;
                for (String name : e.getValue()) {
                    int i = AtmosphereCritters.NAMES.indexOf(name);
                    if (i >= 0) {
                        mask |= 1 << i;
                    }
                }
                m.put(ent.get(), mask);
            }
            predators = m;
            predatorsFrom = p.prey();
        }
        return predators;
    }

    /** 捕食者の口の近くにいる一匹を食べさせる (一体につき一匹)。 */
    private static void eat(ClientLevel level, AtmosphereCritters.Params p, Vec3 eye, long now, double ft) {
        if (SITES.isEmpty()) {
            return;
        }
        Map<EntityType<?>, Integer> pred = predators(p);
        if (pred.isEmpty()) {
            return;
        }
        long cooldown = Math.round(p.eatCooldownSeconds() * 20f);
        // Only entities whose type is in the table, that pass the alive check and are within 48
        // blocks of the eye can eat, each at most once per cooldown.
        for (Entity ent : level.m_104735_()) {
            Integer species = pred.get(ent.m_6095_());
            if (species == null || !ent.m_6084_()) {
                continue;
            }
            if (ent.m_20238_(eye) > 48 * 48) {
                continue;
            }
            // An entity never seen reads as having last eaten at tick −100000.
            if (now - LAST_EAT.getOrDefault(ent.m_19879_(), -100000L) < cooldown) {
                continue;
            }
            // 口の位置 = 体の向きの前方
            float face = ent instanceof LivingEntity le ? le.f_20883_ : ent.m_146908_();
            double reachFwd = ent.m_20205_() * 0.5;
            double mouthX = ent.m_20185_() - Mth.m_14031_(face * Mth.DEG_TO_RAD) * reachFwd;
            double mouthY = ent.m_20186_() + ent.m_20206_() * 0.4;
            double mouthZ = ent.m_20189_() + Mth.m_14089_(face * Mth.DEG_TO_RAD) * reachFwd;
            double reach = p.eatReach() + reachFwd;
            fed:
            for (Site s : SITES) {
                if ((species >> s.species & 1) == 0 || siteAlpha(s, now) < 0.3f) {
                    continue;
                }
                // A site whose anchor is more than reach + 3 from the mouth is skipped before any
                // member positions are computed.
                if ((s.x - mouthX) * (s.x - mouthX) + (s.y - mouthY) * (s.y - mouthY)
                        + (s.z - mouthZ) * (s.z - mouthZ) > (reach + 3) * (reach + 3)) {
                    continue;
                }
                for (int m = 0; m < s.members; m++) {
                    if (gone(s, m)) {
                        continue;
                    }
                    memberWorld(s, m, ft, now);
                    double ex = mx - mouthX, ey = my - mouthY, ez = mz - mouthZ;
                    // A member inside reach is eaten: its bit 32 + m stays set until the site
                    // ends, the entity's tick is stored, and the labelled break moves on to the
                    // next entity.
                    if (ex * ex + ey * ey + ez * ez > reach * reach) {
                        continue;
                    }
                    s.gone |= 1L << (32 + m); // この住み着きの間は戻らない
                    LAST_EAT.put(ent.m_19879_(), now);
                    eats++;
                    if (eatHook != null) {
                        eatHook.accept(ent, AtmosphereCritters.NAMES.get(s.species));
                    }
                    if (DEV_LOG) {
                        OvergrownVegetation.LOGGER.info("SmallCritters 食べられた {} ← {} 位置 {} {} {}",
                                AtmosphereCritters.NAMES.get(s.species),
                                BuiltInRegistries.f_256780_.m_7981_(ent.m_6095_()).m_135815_(),
                                String.format("%.1f", mx), String.format("%.1f", my), String.format("%.1f", mz));
                    }
                    break fed; // 一体につき一匹
                }
            }
        }
        // Past 512 entries the table is emptied, which resets every cooldown.
        if (LAST_EAT.size() > 512) {
            LAST_EAT.clear();
        }
    }

    /** 個体 m の現在のワールド座標を (mx, my, mz) に置く。 */
    private static void memberWorld(Site s, int m, double ft, double now) {
        // Species after FIREFLY other than STRIDER crawl, and their local (cA, cB) is mapped
        // through t1 and t2. Flyers and striders are computed without an eye, so the pull and
        // scatter applied in render are not included here.
        if (s.species > FIREFLY && s.species != STRIDER) {
            crawl(s, m, ft, now);
            mx = s.x + s.t1x * cA + s.t2x * cB;
            my = s.y + s.t1y * cA + s.t2y * cB;
            mz = s.z + s.t1z * cA + s.t2z * cB;
        } else {
            flyer(s, m, ft, null, 0);
        }
    }

    /** 手元の蛾: 光るブロックを持つと目の前に集まる。 */
    private static void tickHand(ClientLevel level, AtmosphereCritters.Params p, LocalPlayer player, long now) {
        // handOk is refreshed every 20 ticks, or every 5 while the moths are hidden and the last
        // check failed, so entering an overgrown biome is noticed sooner.
        if (now % 20L == 0 || (!handOk && handAlpha <= 0 && now % 5L == 0)) {
            BlockPos fp = player.m_20183_();
            handOk = overgrown(level, fp.m_123341_(), fp.m_123342_(), fp.m_123343_());
        }
        float live = liveliness(player.m_20185_(), player.m_20189_());
        handCount = Math.round(p.handMoths() * live);
        // Moths gather only while a light is held, the biome check passed, moth weight is above
        // 0.5 and at least one moth is due.
        boolean attracting = holdLight && handOk && WEIGHT[MOTH] > 0.5f && handCount > 0;
        // Fades in over handMothSeconds and out by 0.03 per tick, about 34 ticks from full.
        handAlpha = Mth.m_14036_(handAlpha + (attracting ? 1f / (p.handMothSeconds() * 20f) : -0.03f), 0f, 1f);
        Vec3 look = player.m_20252_(1f);
        // The target is 1.2 blocks ahead along the look vector horizontally, and 0.3 below eye
        // height shifted by 0.8 of the look's vertical part.
        double tx = player.m_20185_() + look.f_82479_ * 1.2;
        double ty = player.m_20188_() - 0.3 + look.f_82480_ * 0.8;
        double tz = player.m_20189_() + look.f_82481_ * 1.2;
        // While hidden, the centre snaps to the target so moths appear in front of the player;
        // while shown it eases 12% of the gap per tick.
        if (handAlpha <= 0) {
            handX = tx;
            handY = ty;
            handZ = tz;
        } else {
            handX += (tx - handX) * 0.12;
            handY += (ty - handY) * 0.12;
            handZ += (tz - handZ) * 0.12;
        }
    }

    // --- 描画 ---

    /** 住み着きの表示アルファ (賑わい × 期限の出入り × 種類の重み)。 */
    private static float siteAlpha(Site s, double now) {
        // The liveliness term is 0.5 when live equals threshold, full at 0.05 above and zero at
        // 0.05 below; the time term ramps over 60 ticks after start and before end. Example: live
        // 0.62, threshold 0.6, 30 ticks in, weight 1 gives 0.7 × 0.5 × 1 = 0.35.
        return Mth.m_14036_((s.live - s.threshold) * 10f + 0.5f, 0f, 1f)
                * (float) Mth.m_14008_(Math.min(now - s.startTick, s.endTick - now) / 60.0, 0.0, 1.0)
                * WEIGHT[s.species];
    }

    /**
     * Colour and alpha multipliers applied by quad; render sets them before each creature.
     */
    private static float colorScale, alphaScale;

    /**
     * Frame origin in world space, set by faceFrame or airFrame.
     */
    private static double originX, originY, originZ;
    /**
     * Frame axes f (forward), r (side) and u (up), each one pixel long, read by quad.
     */
    private static double fX, fY, fZ, rX, rY, rZ, uX, uY, uZ;

    /** 面の上のフレーム — f を前、r を横、u を面の外向きへ (1 ピクセル単位)。 */
    private static void faceFrame(Site s, double a, double b, double h) {
        // The origin is the anchor moved by (a, b) along t1 and t2; heading h turns forward within
        // the surface, r is forward turned a quarter turn, and u follows the normal.
        originX = s.x + s.t1x * a + s.t2x * b;
        originY = s.y + s.t1y * a + s.t2y * b;
        originZ = s.z + s.t1z * a + s.t2z * b;
        double cx = Math.cos(h) * PX;
        double cy = Math.sin(h) * PX;
        fX = s.t1x * cx + s.t2x * cy;
        fY = s.t1y * cx + s.t2y * cy;
        fZ = s.t1z * cx + s.t2z * cy;
        rX = -s.t1x * cy + s.t2x * cx;
        rY = -s.t1y * cy + s.t2y * cx;
        rZ = -s.t1z * cy + s.t2z * cx;
        uX = s.nx * PX;
        uY = s.ny * PX;
        uZ = s.nz * PX;
    }

    /** 空中のフレーム (上は Y)。 */
    private static void airFrame(double x, double y, double z, double h) {
        // Heading h is measured in the XZ plane from +X toward +Z, matching the atan2(dz, dx)
        // headings from flyer; up is world Y.
        originX = x;
        originY = y;
        originZ = z;
        fX = Math.cos(h) * PX;
        fY = 0;
        fZ = Math.sin(h) * PX;
        rX = -Math.sin(h) * PX;
        rY = 0;
        rZ = Math.cos(h) * PX;
        uX = 0;
        uY = PX;
        uZ = 0;
    }

    /** フレームのピクセル座標 (前, 横, 上) で四隅を与える四角。 */
    private static void quad(double f1, double u1, double c1, double f2, double u2, double c2,
                             double f3, double u3, double c3,
                             double f4, double u4, double c4, float alpha,
                             float r, float gr, float b) {
        // Each corner is origin + f·forward + r·side + u·up in pixels; colour is scaled by
        // colorScale and alpha by alphaScale.
        quads++;
        LifeSprites.quad(originX + fX * f1 + rX * u1 + uX * c1, originY + fY * f1 + rY * u1 + uY * c1, originZ + fZ * f1 + rZ * u1 + uZ * c1,
                originX + fX * f2 + rX * u2 + uX * c2, originY + fY * f2 + rY * u2 + uY * c2, originZ + fZ * f2 + rZ * u2 + uZ * c2,
                originX + fX * f3 + rX * u3 + uX * c3, originY + fY * f3 + rY * u3 + uY * c3, originZ + fZ * f3 + rZ * u3 + uZ * c3,
                originX + fX * f4 + rX * u4 + uX * c4, originY + fY * f4 + rY * u4 + uY * c4, originZ + fZ * f4 + rZ * u4 + uZ * c4,
                r * colorScale, gr * colorScale, b * colorScale, alphaScale * alpha);
    }

    private static void rect(double r1, double d1, double r2, double d2, double z, float r, float gr, float b) {
        // Flat rectangle from (r1, d1) to (r2, d2) in the forward-side plane, lifted z pixels; r1
        // and r2 run forward.
        quad(r1, d1, z, r2, d1, z, r2, d2, z, r1, d2, z, 1, r, gr, b);
    }

    private static void rectV(double r1, double d1, double r2, double d2, double z, float r, float gr, float b) {
        // The same rectangle standing in the forward-up plane at side offset z; paired with rect
        // it gives thin bodies width from above and from the side.
        quad(r1, z, d1, r2, z, d1, r2, z, d2, r1, z, d2, 1, r, gr, b);
    }

    /** 太さのある線分。 */
    private static void seg(double a1, double b1, double z1, double a2, double b2, double z2, double wid,
                            float r, float gr, float b, float al) {
        // Quad from (a1, b1, z1) to (a2, b2, z2) widened by wid across its direction in the
        // forward-side plane; a zero-length segment is widened along forward instead.
        double dx = a2 - a1;
        double dy = b2 - b1;
        double l = Math.sqrt(dx * dx + dy * dy);
        double nx = l < 1e-4 ? wid * 0.5 : -dy / l * wid * 0.5;
        double ny = l < 1e-4 ? 0 : dx / l * wid * 0.5;
        quad(a1 - nx, b1 - ny, z1, a2 - nx, b2 - ny, z2, a2 + nx, b2 + ny, z2, a1 + nx, b1 + ny, z1, al, r, gr, b);
    }

    static void render(ClientLevel level, float pt, Vec3 eye, Vector3f right, Vector3f up) {
        long t0 = System.nanoTime();
        // quads is reset here and counted by quad, so lastQuads holds the count from the last
        // completed render.
        quads = 0;
        render0(level, pt, eye, right, up);
        lastQuads = quads;
        renderNanos += (System.nanoTime() - t0 - renderNanos) * 0.02;
    }

    private static void render0(ClientLevel level, float pt, Vec3 eye, Vector3f right, Vector3f up) {
        // Nothing to draw without sites or hand moths.
        if (SITES.isEmpty() && handAlpha <= 0) {
            return;
        }
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (player == null) {
            return;
        }
        AtmosphereCritters.Params p = DesignData.atmosphere().smallCritters();
        // Time includes the partial tick so motion stays smooth between ticks.
        double now = level.m_46467_() + pt;
        double ft = now / 20.0;
        // The player point passed to flyer as eye, raised 1 block; it is the target of firefly
        // pull and the centre of scatter.
        Vec3 playerEye = player.m_20318_(pt).m_82520_(0, 1, 0);
        double range = p.range();

        for (Site s : SITES) {
            float a = siteAlpha(s, now);
            if (a <= 0.01f) {
                continue;
            }
            double dist = Math.sqrt(eye.m_82531_(s.x, s.y, s.z));
            // Fades out over the last 4 blocks before range, measured from the camera eye passed
            // in.
            a *= (float) Mth.m_14008_((range - dist) / 4.0, 0.0, 1.0);
            if (a <= 0.01f) {
                continue;
            }
            colorScale = s.light;
            // 遠くでは簡略な姿で描く
            boolean far = dist > (s.species <= FIREFLY ? 16 : 12);
            if (s.species > FIREFLY && s.species != STRIDER) {
                for (int m = 0; m < s.members; m++) {
                    if (gone(s, m)) {
                        continue;
                    }
                    // crawl runs per member before the frame is set, so each member's pose and
                    // fade are its own.
                    crawl(s, m, ft, now);
                    alphaScale = a * cAlpha;
                    if (alphaScale <= 0.01f) {
                        continue;
                    }
                    faceFrame(s, cA, cB, cH);
                    if (far) {
                        drawFar(s);
                        continue;
                    }
                    switch (s.species) {
                        case MILLIPEDE -> drawMillipede(s, ft);
                        case SPIDER -> drawSpider(s, ft);
                        case LIZARD -> drawLizard(s, ft);
                        case BEETLE -> {
                            if (s.variant == 1) {
                                drawTermite();
                            } else {
                                drawBeetle();
                            }
                        }
                        default -> drawGeji(ft);
                    }
                }
                continue;
            }
            for (int m = 0; m < s.members; m++) {
                if (gone(s, m)) {
                    continue;
                }
                // Pull is the site's eased pull times lightPull, and the eye enables scatter, so
                // drawn positions can differ from those memberWorld gives to eat.
                flyer(s, m, ft, playerEye, s.pull * p.lightPull());
                alphaScale = a;
                switch (s.species) {
                    case DAMSELFLY -> {
                        if (far) {
                            LifeSprites.dot(mx, my, mz, 1f / 16f, right, up, 0.14f * colorScale, 0.30f * colorScale, 0.32f * colorScale, a);
                        } else {
                            airFrame(mx, my, mz, mh);
                            drawDamselfly(ft, m);
                        }
                    }
                    case MAYFLY -> {
                        // Mayflies are always a dot; up close a second dot below and a larger
                        // faint dot above are added.
                        LifeSprites.dot(mx, my, mz, 1f / 32f, right, up, 0.8f * colorScale, 0.76f * colorScale, 0.58f * colorScale, a);
                        if (!far) {
                            LifeSprites.dot(mx, my - 1 / 16.0, mz, 1f / 32f, right, up, 0.62f * colorScale, 0.58f * colorScale, 0.42f * colorScale, a);
                            LifeSprites.dot(mx, my + 0.075, mz, 4.4f / 64f, right, up, 0.88f * colorScale, 0.88f * colorScale, 0.80f * colorScale, a * 0.32f);
                        }
                    }
                    case MOTH -> {
                        if (far) {
                            LifeSprites.dot(mx, my, mz, 1f / 16f, right, up, 0.44f * colorScale, 0.38f * colorScale, 0.29f * colorScale, a);
                        } else {
                            airFrame(mx, my, mz, mh);
                            drawMoth(ft, m);
                        }
                    }
                    case FIREFLY -> {
                        // 体は暗い点だけ (光は renderGlow)
                        if (dist < 12.0) {
                            LifeSprites.dot(mx, my, mz, 1f / 32f, right, up, 0.07f, 0.07f, 0.04f, a * 0.6f);
                        }
                    }
                    default -> {
                        if (far) {
                            LifeSprites.dot(mx, my + 1 / 32.0, mz, 0.05f, right, up, 0.1f * colorScale, 0.1f * colorScale, 0.08f * colorScale, a);
                        } else {
                            airFrame(mx, my, mz, mh);
                            drawStrider();
                        }
                    }
                }
            }
        }

        // 手元の蛾
        if (handAlpha > 0) {
            // Hand moths use a fixed colour scale of 0.72 and reach full alpha once handAlpha is
            // 1/3.
            colorScale = 0.72f;
            alphaScale = Math.min(1, handAlpha * 3);
            // spread starts at 6 and falls to 0 as handAlpha reaches 1, so the moths spiral inward.
            // At alpha 0 the first moth circles 3.6 blocks further out.
            double spread = (1.0 - handAlpha) * (1.0 - handAlpha) * 6.0;
            for (int m = 0; m < handCount; m++) {
                // Each moth circles at its own speed, alternating direction; m + 5 offsets the
                // flap phase from site moths with the same index.
                double ang = ft * (2.4 + 0.7 * m) * (m % 2 == 0 ? 1 : -1) + m * 2.1;
                double r = 0.38 + 0.10 * Math.sin(ft * 1.3 + m * 2.1) + spread * (0.6 + 0.2 * m); // 現れたては外へ広がる
                double ox2 = handX + Math.cos(ang) * r;
                double oy = handY + 0.16 * Math.sin(ft * 2.9 + m) + 0.08 * Math.sin(ft * 7.1 + m * 2.0) + spread * 0.3;
                double oz = handZ + Math.sin(ang) * r;
                airFrame(ox2, oy, oz, ang + (m % 2 == 0 ? 1 : -1) * Math.PI * 0.5);
                drawMoth(ft, m + 5);
            }
        }
    }

    // --- ホタルの光 ---

    static void renderGlow(ClientLevel level, float pt, Vec3 eye, Vector3f right, Vector3f up) {
        // Glow is a separate pass over firefly sites only; it repeats flyer with the same pull and
        // eye so the lights sit on the bodies drawn in render0.
        if (ACTIVE[FIREFLY] <= 0) {
            return;
        }
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (player == null) {
            return;
        }
        AtmosphereCritters.Params p = DesignData.atmosphere().smallCritters();
        double now = level.m_46467_() + pt;
        double ft = now / 20.0;
        Vec3 playerEye = player.m_20318_(pt).m_82520_(0, 1, 0);
        for (Site s : SITES) {
            if (s.species != FIREFLY) {
                continue;
            }
            float a = siteAlpha(s, now);
            double dist = Math.sqrt(eye.m_82531_(s.x, s.y, s.z));
            a *= (float) Mth.m_14008_((p.range() - dist) / 4.0, 0.0, 1.0);
            if (a <= 0.01f) {
                continue;
            }
            for (int m = 0; m < s.members; m++) {
                if (gone(s, m)) {
                    continue;
                }
                flyer(s, m, ft, playerEye, s.pull * p.lightPull());
                // Unlit members are skipped; the blob grows from 0.14 to 0.20 and both sprites
                // scale their alpha by memberLit.
                if (memberLit <= 0.02f) {
                    continue;
                }
                LifeSprites.blob(mx, my, mz, 0.14f + 0.06f * memberLit, 1f, right, up, 0.74f, 0.92f, 0.2f, a * memberLit * 0.9f);
                LifeSprites.dot(mx, my, mz, 0.6f / 16, right, up, 1f, 1f, 0.62f, a * memberLit);
            }
        }
    }

    // --- 遠景 ---

    private static void drawFar(Site s) {
        // One rectangle per critter, sized and coloured after the close form.
        switch (s.species) {
            case MILLIPEDE -> rect(-4, -0.5, 4, 0.5, 0.6, 0.22f, 0.11f, 0.07f);
            case SPIDER -> rect(-1.5, -1.5, 1.5, 1.5, 0.6, 0.14f, 0.11f, 0.08f);
            case LIZARD -> rect(-6, -0.8, 4, 0.8, 0.7, 0.3f, 0.29f, 0.17f);
            case BEETLE -> {
                if (s.variant == 1) {
                    rect(-0.5, -0.5, 0.5, 0.5, 0.4, 0.62f, 0.52f, 0.37f); // シロアリ
                } else {
                    rect(-1.5, -1, 2.5, 1, 0.8, 0.10f, 0.11f, 0.08f);
                }
            }
            default -> rect(-3, -1.5, 3, 1.5, 0.6, 0.4f, 0.35f, 0.24f); // ゲジ
        }
    }

    // --- 種ごとの身体 (x = 前) ---

    /** ヤスデ。驚くと渦巻きに丸まる。 */
    private static void drawMillipede(Site s, double ft) {
        double curl = smooth(s.scare * 1.4); // 1 = 丸まった
        // While still, walk is fixed by the seed so each millipede rests in its own pose.
        double walk = cMove ? cWalk * 1.6 : s.seed % 7L;
        for (int i = 7; i >= 0; i--) {
            // Segment i = 0 is the head at x = 3.5 and i = 7 the tail; the body wave sin(i × 0.9 −
            // walk) travels along it as walk grows.
            double ix = 3.5 - i;
            double ly = 0.4 * Math.sin(i * 0.9 - walk);
            // In the spiral each segment turns 0.82 radians further and the radius shrinks from
            // 1.75 to 0.77 pixels.
            double ca = i * 0.82;
            double rad = 1.75 - i * 0.14;
            // curl blends each segment from a straight line (x = 3.5 − i) to a spiral. A scare of
            // 1/1.4 ≈ 0.71 already gives a full curl.
            double px = Mth.m_14139_(curl, ix, Math.cos(ca) * rad);
            double py = Mth.m_14139_(curl, ly, Math.sin(ca) * rad);
            if (curl < 0.5) { // 脚
                // Leg alpha is 0.8 × (1 − 2 × curl), fading to 0 as curl reaches 0.5.
                quad(px - 0.5, py - 1, 0.20, px + 0.5, py - 1, 0.20, px + 0.5, py + 1, 0.20, px - 0.5, py + 1, 0.20,
                        0.8f * (float) (1 - curl * 2), 0.36f, 0.25f, 0.15f);
            }
            // Alternating shades mark the segments.
            if (i % 2 == 0) {
                rect(px - 0.5, py - 0.5, px + 0.5, py + 0.5, 0.60, 0.20f, 0.10f, 0.07f);
            } else {
                rect(px - 0.5, py - 0.5, px + 0.5, py + 0.5, 0.60, 0.26f, 0.14f, 0.09f);
            }
        }
        if (curl < 0.5) { // 触角
            double ty = 0.4 * Math.sin(-walk);
            seg(4, ty + 0.2, 0.5, 5.2, ty + 0.9, 0.3, 0.3, 0.14f, 0.08f, 0.05f, 1);
            seg(4, ty - 0.2, 0.5, 5.2, ty - 0.9, 0.3, 0.3, 0.14f, 0.08f, 0.05f, 1);
        }
    }

    private static void drawBeetle() {
        // Three leg pairs, swinging in alternating phase only while moving.
        for (int i = 0; i < 3; i++) {
            double bx = 1.0 - i;
            double sw = cMove ? 0.5 * Math.sin(cWalk * 2.2 + i * 2.1) : 0;
            seg(bx, 0.9, 0.4, 1.4 - i * 1.2 + sw, 2.3, 0, 0.35, 0.07f, 0.06f, 0.05f, 1);
            seg(bx, -0.9, 0.4, 1.4 - i * 1.2 - sw, -2.3, 0, 0.35, 0.07f, 0.06f, 0.05f, 1);
        }
        rect(-1.5, -1.0, 1.5, 1.0, 0.80, 0.10f, 0.11f, 0.08f); // 胴
        rect(-1.5, -0.15, 1.2, 0.15, 0.90, 0.05f, 0.06f, 0.04f); // 背の筋
        rect(-0.9, -0.85, 0.6, -0.40, 0.90, 0.16f, 0.23f, 0.13f); // 光沢
        rect(1.5, -0.75, 2.2, 0.75, 0.80, 0.07f, 0.07f, 0.06f); // 胸
        rect(2.2, -0.4, 2.8, 0.4, 0.70, 0.05f, 0.05f, 0.04f); // 頭
    }

    /** シロアリ。 */
    private static void drawTermite() {
        // A pale body and a darker head, drawn low at 0.4 pixels.
        rect(-0.5, -0.4, 0.3, 0.4, 0.40, 0.66f, 0.56f, 0.4f);
        rect(0.3, -0.35, 0.8, 0.35, 0.40, 0.48f, 0.32f, 0.18f);
    }

    private static void drawSpider(Site s, double ft) {
        // Variant 1 is a large spider with longer legs, a higher body and a jitter that grows with
        // scare.
        boolean big = s.variant == 1;
        double tip = big ? 4.4 : 2.7;
        double mid = big ? 2.2 : 1.3;
        double kneeZ = big ? 2.4 : 1.2;
        double zc = big ? 1.3 + 0.5 * s.scare * Math.sin(ft * 22) : 0.6;
        for (int i = 0; i < 4; i++) {
            // Four leg pairs fan from 0.5 to 2.36 radians, front to back; each leg runs hip to
            // knee and then knee to a tip on the surface.
            double h = 0.5 + i * 0.62 + (cMove ? 0.18 * Math.sin(cWalk * 2.5 + i * 1.6) : 0);
            double ch = Math.cos(h);
            double sh = Math.sin(h);
            for (int side = -1; side <= 1; side += 2) {
                seg(ch * 0.4, sh * 0.4 * side, zc, ch * mid, sh * mid * side, kneeZ, 0.30, 0.10f, 0.08f, 0.06f, 1);
                seg(ch * mid, sh * mid * side, kneeZ, ch * tip, sh * tip * side, 0, 0.30, 0.10f, 0.08f, 0.06f, 1);
            }
        }
        if (big) {
            rect(-0.75, -0.6, 0.75, 0.6, zc, 0.30f, 0.21f, 0.12f);
            rect(-0.2, -0.3, 0.4, 0.3, zc + 0.1, 0.19f, 0.13f, 0.08f);
        } else {
            rect(-2.0, -1.0, 0.0, 1.0, zc + 0.2, 0.17f, 0.13f, 0.09f);
            rect(-1.5, -0.2, -0.5, 0.2, zc + 0.3, 0.27f, 0.21f, 0.13f);
            rect(0.0, -0.6, 1.0, 0.6, zc, 0.11f, 0.09f, 0.07f);
        }
    }

    /** トカゲ。逃げる間は脚と尾を振る。 */
    private static void drawLizard(Site s, double ft) {
        float cr = 0.30f, cg = 0.29f, cb = 0.17f;
        // Legs and tail swing only while fleeing; at rest the tail sways slowly with a seeded
        // phase.
        boolean fleeing = s.fleeAt >= 0;
        double swg = fleeing ? 0.9 * Math.sin(cWalk * 1.4) : 0;
        seg(1.3, 0.8, 0.5, 2.0 + swg, 2.4, 0, 0.5, cr * 0.6f, cg * 0.6f, cb * 0.6f, 1);
        seg(1.3, -0.8, 0.5, 2.0 - swg, -2.4, 0, 0.5, cr * 0.6f, cg * 0.6f, cb * 0.6f, 1);
        seg(-1.5, 0.8, 0.5, -2.3 - swg, 2.5, 0, 0.5, cr * 0.6f, cg * 0.6f, cb * 0.6f, 1);
        seg(-1.5, -0.8, 0.5, -2.3 + swg, -2.5, 0, 0.5, cr * 0.6f, cg * 0.6f, cb * 0.6f, 1);
        double bend = fleeing ? 0.8 * Math.sin(cWalk * 1.4) : 0.3 * Math.sin(ft * 0.8 + s.seed % 11);
        double bxp = -2.0;
        double byp = 0;
        double wp = 0.8;
        for (int i = 1; i <= 4; i++) { // 尾
            // Four tail pieces chain end to end, narrowing from a half-width of 0.8 to about 0.10
            // pixels at the tip.
            double bx = -2.0 - 1.4 * i;
            double wq = 0.8 * (1 - i / 4.6);
            double by = bend * Math.sin(i * 0.9) * i / 4.0;
            quad(bxp, byp - wp, 0.6, bx, by - wq, 0.5, bx, by + wq, 0.5, bxp, byp + wp, 0.6, 1, cr * 0.95f, cg * 0.95f, cb * 0.95f);
            bxp = bx;
            wp = wq;
            byp = by;
        }
        rect(-2.0, -1.0, 2.0, 1.0, 0.70, cr, cg, cb);
        // The head offset gul moves only while the slow gate sine is above 0.5, and not while
        // fleeing.
        double gul = fleeing ? 0.0 : 0.5 * Math.sin(ft * 0.5 + s.seed % 5) * (Math.sin(ft * 0.21 + s.seed % 3) > 0.5 ? 1 : 0);
        quad(2.0, -0.9, 0.70, 4.2, -0.5 + gul, 0.80, 4.2, 0.5 + gul, 0.80, 2.0, 0.9, 0.70, 1, cr * 1.12f, cg * 1.12f, cb * 1.10f);
        rect(-2.0, -0.2, 3.2, 0.2, 0.85, cr * 1.7f, cg * 1.75f, cb * 1.5f);
        rect(-1.2, 0.4, -0.4, 0.9, 0.85, cr * 0.7f, cg * 0.7f, cb * 0.7f);
        rect(0.6, -0.9, 1.4, -0.4, 0.85, cr * 0.7f, cg * 0.7f, cb * 0.7f);
    }

    /** アメンボ。脚先の下に水面のくぼみの影を描く。 */
    private static void drawStrider() {
        // Each side gets a front and a rear long leg and a short middle leg; the two dark squares
        // at alpha 0.3 sit centred under the long leg tips, at (0.9, 3.3) and (−3.1, 2.3).
        float dr = 0.08f, dg = 0.08f, db = 0.07f;
        for (int side = -1; side <= 1; side += 2) {
            for (int rr = 0; rr < 2; rr++) {
                double ao = rr == 0 ? 0.3 : -1.0;
                double tipA = rr == 0 ? 0.9 : -3.1;
                double tipB = rr == 0 ? 3.3 : 2.3;
                seg(ao, 0.3 * side, 0.6, tipA, tipB * side, 0, 0.25, dr, dg, db, 1);
            }
            seg(1.3, 0.2 * side, 0.6, 2.4, 1.0 * side, 0, 0.25, dr, dg, db, 1);
            quad(0.4, 2.8 * side, 0.02, 1.4, 2.8 * side, 0.02, 1.4, 3.8 * side, 0.02, 0.4, 3.8 * side, 0.02, 0.3f,
                    0.02f, 0.03f, 0.03f);
            quad(-3.6, 1.8 * side, 0.02, -2.6, 1.8 * side, 0.02, -2.6, 2.8 * side, 0.02, -3.6, 2.8 * side, 0.02,
                    0.3f, 0.02f, 0.03f, 0.03f);
        }
        rect(-1.7, -0.3, 1.7, 0.3, 0.60, 0.12f, 0.11f, 0.08f);
    }

    /** ゲジ (洞窟)。 */
    private static void drawGeji(double ft) {
        // Ten leg pairs lengthen toward the rear from 2.0 to about 4.2 pixels; they wave while
        // moving and keep a fixed splay otherwise.
        for (int i = 0; i < 10; i++) {
            double bx = 2.6 - i * 0.58;
            double l = 2.0 + i * 0.24;
            double sw = cMove ? 0.7 * Math.sin(cWalk * 3.0 - i * 0.8) : 0.15 * Math.sin(i * 1.3);
            seg(bx, 0.4, 0.7, bx + sw - 0.3, l, 0, 0.25, 0.3f, 0.26f, 0.17f, 1);
            seg(bx, -0.4, 0.7, bx - sw - 0.3, -l, 0, 0.25, 0.3f, 0.26f, 0.17f, 1);
        }
        // Long feelers forward and long rear legs, then the body with three dark bands.
        seg(3.0, 0.2, 0.6, 6.5, 1.6, 0.2, 0.2, 0.3f, 0.26f, 0.17f, 1);
        seg(3.0, -0.2, 0.6, 6.5, -1.6, 0.2, 0.2, 0.3f, 0.26f, 0.17f, 1);
        seg(-3.0, 0.2, 0.6, -7.0, 1.4, 0, 0.2, 0.3f, 0.26f, 0.17f, 1);
        seg(-3.0, -0.2, 0.6, -7.0, -1.4, 0, 0.2, 0.3f, 0.26f, 0.17f, 1);
        rect(-3.0, -0.5, 3.0, 0.5, 0.70, 0.46f, 0.40f, 0.27f); // 胴
        rect(-2.2, -0.5, -1.7, 0.5, 0.80, 0.22f, 0.18f, 0.12f);
        rect(-0.25, -0.5, 0.25, 0.5, 0.80, 0.22f, 0.18f, 0.12f);
        rect(1.7, -0.5, 2.2, 0.5, 0.80, 0.22f, 0.18f, 0.12f);
    }

    private static void drawDamselfly(double ft, int m) {
        // 二対の透けた翅
        for (int side = -1; side <= 1; side += 2) {
            // curl raises the fore wings and lowers the hind wings for one side value and does the
            // reverse for the other; drawing both gives crossed wings at alpha 0.2.
            double curl = 1.5 * side;
            for (int t = -1; t <= 1; t += 2) {
                quad(1.7, 0.4 * t, 0.3, 0.9, 0.4 * t, 0.3, 0.2, 5.0 * t, 0.3 + curl, 1.2, 5.0 * t, 0.3 + curl, 0.2f, 0.78f, 0.84f, 0.8f);
                quad(0.9, 0.4 * t, 0.3, 0.2, 0.4 * t, 0.3, -1.2, 4.6 * t, 0.3 - curl, -0.2, 4.6 * t, 0.3 - curl, 0.2f, 0.78f, 0.84f, 0.8f);
            }
        }
        // 腹、胸、頭
        rect(-5.0, -0.25, 0.5, 0.25, 0, 0.14f, 0.34f, 0.36f);
        // Each body part is drawn flat and upright so it shows from above and from the side.
        rectV(-5.0, -0.25, 0.5, 0.25, 0, 0.14f, 0.34f, 0.36f);
        rect(0.5, -0.5, 2.0, 0.5, 0, 0.11f, 0.22f, 0.20f);
        rectV(0.5, -0.5, 2.0, 0.5, 0, 0.11f, 0.22f, 0.20f);
        rect(2.0, -0.6, 2.8, 0.6, 0, 0.07f, 0.09f, 0.08f);
        rectV(2.0, -0.4, 2.8, 0.4, 0, 0.07f, 0.09f, 0.08f);
    }

    private static void drawMoth(double ft, int m) {
        double fl = Math.sin(ft * 24 + m * 1.9) * 1.1; // 羽ばたきの角度
        // Wing tips lie 2.3 pixels out at the flap angle in the side-up plane; the inner quad
        // between 0.55 and 0.8 of that span is a darker band.
        double flx = 2.3 * Math.cos(fl);
        double fly = 2.3 * Math.sin(fl);
        for (int side = -1; side <= 1; side += 2) {
            quad(0.9, 0, 0, -1.0, 0, 0, -1.5, flx * side, fly, 1.3, flx * side, fly, 1, 0.47f, 0.41f, 0.31f);
            quad(0.1, flx * 0.55 * side, fly * 0.55, -0.6, flx * 0.55 * side, fly * 0.55, -0.9, flx * 0.8 * side, fly * 0.8, 0.5, flx * 0.8 * side, fly * 0.8, 1, 0.30f, 0.25f, 0.19f);
        }
        // The body is drawn flat and upright like the damselfly's.
        rect(-1.0, -0.3, 1.0, 0.3, 0, 0.30f, 0.25f, 0.18f);
        rectV(-1.0, -0.3, 1.0, 0.3, 0, 0.30f, 0.25f, 0.18f);
    }
}
