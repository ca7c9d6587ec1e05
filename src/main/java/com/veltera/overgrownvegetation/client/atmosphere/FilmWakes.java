/*
 * Keeps a SIZE by SIZE grid of wake cells covering BLOCKS blocks around the camera, and paints
 * capsule-shaped strokes into it from server trail points and from locally stamped strokes.
 * onPoints and stampLocal add capsules through add, which bakes each one straight away once an
 * origin exists. tick advances the shared clock, prunes expired strokes and cells, and re-centres
 * the grid, repainting every kept capsule whenever the origin moves. bake writes a strength and a
 * time into each cell and widens a dirty rectangle, which upload copies into a DynamicTexture
 * before it sets the shader constants.
 */
package com.veltera.overgrownvegetation.client.atmosphere;

import com.mojang.blaze3d.platform.NativeImage;
import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.client.shader.SodiumTerrain;
import com.veltera.overgrownvegetation.network.FilmTrailPayload;
import com.veltera.overgrownvegetation.registry.ModBlocks;
import com.veltera.overgrownvegetation.registry.ModParticles;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

/**
 * 水面の膜の筋を、カメラの周り96ブロック四方の絵として塗り、シェーダへ渡す。
 *
 * 届いた点や手元の点はカプセル(太さのある線分)として集め、1ブロックを
 * PER 分割した格子に濃さと置いた時刻を書き込む。筋は時間がたつと薄れて消える。
 */
public final class FilmWakes {
    // 絵を張る区画の大きさとこまかさ
    static final int BLOCKS = 96;
    /**
     * Each block is split into PER by PER cells, so SIZE is 96 * 4 = 384 cells per side.
     */
    static final int PER = 4;
    static final int SIZE = BLOCKS * PER;
    /**
     * A point joins its owner's previous point only if it is within LINK_DIST blocks of it and
     * arrives no more than LINK_TICKS ticks later.
     */
    static final double LINK_DIST = 2.5;
    static final int LINK_TICKS = 30;
    /**
     * These are caps on the server and local lists; add drops the oldest entries beyond them.
     */
    static final int MAX_CAPSULES = 6000;
    static final int MAX_LOCAL = 1500;
    /**
     * This is the chance per received point that puff goes on to check the block and spawn
     * particles.
     */
    static final float PUFF_CHANCE = 0.45f;

    // 筋の持ち時間(tick)
    private static final int TTL = 1200;

    // 藻・胞子・海の胞子帯の順(シェーダの OvWakeUV0〜2 に対応)
    private static final ResourceLocation[] FILMS = {
            OvergrownVegetation.id("block/algae_film_sheet"),
            OvergrownVegetation.id("block/spore_film_sheet"),
            OvergrownVegetation.id("block/sea_spore_band_sheet"),
    };

    private FilmWakes() {
    }

    /**
     * A stroke from (x0,z0) to (x1,z1) that reaches width blocks from its centre line, has peak
     * strength on that line and records the tick it was made.
     */
    private record Capsule(double x0, double z0, double x1, double z1, float width, float strength, long time) {
    }

    private static final List<Capsule> CAPSULES = new ArrayList<>();
    private static final List<Capsule> LOCAL = new ArrayList<>();
    /**
     * Maps an owner id to {x, z, tick} of that owner's latest point, with the tick held as a
     * double.
     */
    private static final Int2ObjectOpenHashMap<double[]> LAST = new Int2ObjectOpenHashMap<>();
    private static final RandomSource RANDOM = RandomSource.m_216327_();

    // 格子ごとの置いた時刻(-1 は空)と濃さ。絵では R=濃さ、G と B=時刻の下位16ビット。
    private static final long[] TIME = new long[SIZE * SIZE];
    /**
     * Both arrays index cells as gz * SIZE + gx, the same row-major order upload writes to the
     * image.
     */
    private static final float[] STRENGTH = new float[SIZE * SIZE];
    static {
        // All cells start empty, because a time of 0 would otherwise read as painted at tick 0.
        Arrays.fill(TIME, -1L);
    }

    private static DynamicTexture texture;
    /**
     * Integer.MIN_VALUE means no origin has been chosen yet; add skips baking and upload disables
     * the map until tick sets one.
     */
    private static int originX = Integer.MIN_VALUE;
    private static int originZ = Integer.MIN_VALUE;
    /**
     * While dirtyX0 > dirtyX1 the dirty rectangle is empty and upload sends nothing.
     */
    private static int dirtyX0 = Integer.MAX_VALUE, dirtyZ0 = Integer.MAX_VALUE;
    private static int dirtyX1 = Integer.MIN_VALUE, dirtyZ1 = Integer.MIN_VALUE;
    /**
     * Set once upload catches an exception; after that upload only writes the disabled OvWakeA
     * value.
     */
    private static boolean broken;
    /**
     * This is the client tick counter; capsule times, cell times and link times are all measured
     * against it.
     */
    private static long now;

    // F3画面向けの数
    private static int received;
    private static int puffs;

    static String describe() {
        return String.format("膜の筋 %d 本・落ち葉 %d 本(届いた点 %d・胞子 %d)",
                CAPSULES.size(), LOCAL.size(), received, puffs);
    }

    /**
     * Resetting originX makes the next tick choose the origin again and rebake, which then finds
     * no strokes left.
     */
    static void clear() {
        CAPSULES.clear();
        LOCAL.clear();
        LAST.clear();
        Arrays.fill(TIME, -1L);
        originX = Integer.MIN_VALUE;
        markAll();
    }

    static void tick(ClientLevel level) {
        now++;
        // Every 100 ticks, capsules older than TTL leave the lists so later re-centres don't
        // repaint them, and link ends older than LINK_TICKS are dropped.
        if (now % 100 == 0) {
            CAPSULES.removeIf(c -> now - c.time > TTL);
            LOCAL.removeIf(c -> now - c.time > TTL);
            LAST.values().removeIf(v -> now - (long) v[2] > LINK_TICKS);
        }
        // Every 600 ticks, cells untouched for more than TTL + 100 ticks are emptied; a full
        // upload follows only if any cell changed.
        if (now % 600L == 0) {
            boolean changed = false;
            for (int i = 0; i < TIME.length; i++) {
                if (TIME[i] >= 0 && now - TIME[i] > (long) TTL + 100L) {
                    TIME[i] = -1;
                    changed = true;
                }
            }
            if (changed) markAll();
        }
        // 区画の中心を、カメラのいるチャンクの中心に合わせる
        Vec3 cam = Minecraft.m_91087_().f_91063_.m_109153_().m_90583_();
        // The shifts clear the low four bits to reach a 16-block boundary, then -48 + 8 puts that
        // chunk's centre in the grid's middle: a camera at x 100 gives 96 - 48 + 8 = 56, so the
        // grid spans 56..152 and is centred on 104.
        int cx = ((Mth.m_14107_(cam.f_82479_) >> 4) << 4) - (BLOCKS / 2) + 16 / 2;
        int cz = ((Mth.m_14107_(cam.f_82481_) >> 4) << 4) - (BLOCKS / 2) + 16 / 2;
        // Moving the origin shifts every cell, so the grid is wiped and each kept capsule is baked
        // again with its original time.
        if (cx != originX || cz != originZ) {
            originX = cx;
            originZ = cz;
            Arrays.fill(TIME, -1L);
            for (Capsule capsule : CAPSULES) bake(capsule);
            for (Capsule capsule : LOCAL) bake(capsule);
            markAll();
        }
    }

    /** サーバから届いた点を筋に足し、同じ持ち主の直前の点と近ければつなぐ。 */
    public static void onPoints(FilmTrailPayload payload) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) return;
        float[] values = payload.values();
        for (int i = 0; i < payload.size(); i++) {
            // Each point takes five floats: x, y, z, width and strength.
            int k = i * 5;
            double px = values[k], py = values[k + 1], pz = values[k + 2];
            float width = values[k + 3];
            float strength = values[k + 4];
            int id = payload.owners()[i];
            double[] last = LAST.get(id);
            // The distance test compares squared values. A point that is too old or too far
            // becomes a zero-length capsule, which paints a round dot.
            if (last != null && now - (long) last[2] <= LINK_TICKS
                    && Mth.m_211589_(px - last[0], pz - last[1]) <= LINK_DIST * LINK_DIST) {
                add(CAPSULES, MAX_CAPSULES, last[0], last[1], px, pz, width, strength);
            } else {
                add(CAPSULES, MAX_CAPSULES, px, pz, px, pz, width, strength);
            }
            // Every point becomes the owner's new link end, even one that was too far away to
            // join.
            LAST.put(id, new double[]{px, pz, now});
            received++;
            puff(level, px, py, pz);
        }
    }

    /** 手元で作った筋を足す。 */
    public static void stampLocal(double x0, double z0, double x1, double z1, float width, float strength) {
        add(LOCAL, MAX_LOCAL, x0, z0, x1, z1, width, strength);
    }

    private static void add(List<Capsule> list, int limit, double x0, double z0,
                            double x1, double z1, float width, float strength) {
        Capsule capsule = new Capsule(x0, z0, x1, z1, width, strength, now);
        list.add(capsule);
        // Once the list is over its limit, the oldest entries at the front are removed so that
        // exactly limit remain.
        if (list.size() > limit) list.subList(0, list.size() - limit).clear();
        // Before the first tick the capsule is only stored; the first re-centre bakes it.
        if (originX != Integer.MIN_VALUE) bake(capsule);
    }

    /** カプセル1本を区画の絵に塗る。 */
    private static void bake(Capsule c) {
        double width = c.width;
        // The bounding box is widened by width on each side, turned into cell indices and clamped
        // to the grid; if it lies wholly outside, one bound passes the other and the method
        // returns.
        int x0 = Math.max(0, Mth.m_14107_((Math.min(c.x0, c.x1) - width - originX) * PER));
        int x1 = Math.min(SIZE - 1, Mth.m_14107_((Math.max(c.x0, c.x1) + width - originX) * PER));
        int z0 = Math.max(0, Mth.m_14107_((Math.min(c.z0, c.z1) - width - originZ) * PER));
        int z1 = Math.min(SIZE - 1, Mth.m_14107_((Math.max(c.z0, c.z1) + width - originZ) * PER));
        if (x0 > x1 || z0 > z1) return;
        double dx = c.x1 - c.x0, dz = c.z1 - c.z0;
        double len = dx * dx + dz * dz;
        // age is the fraction of TTL that has passed, so strokes rebaked after a re-centre compete
        // at their faded strength.
        double age = (double) (now - c.time) / TTL;
        for (int gz = z0; gz <= z1; gz++) {
            double bz = originZ + (gz + 0.5) / PER;
            for (int gx = x0; gx <= x1; gx++) {
                double bx = originX + (gx + 0.5) / PER;
                // t projects the cell centre onto the segment, clamped to its ends; a zero-length
                // capsule uses its start point and so paints a disc.
                double t = len > 1e-9 ? Mth.m_14008_(((bx - c.x0) * dx + (bz - c.z0) * dz) / len, 0, 1) : 0;
                double d = Math.sqrt(Mth.m_211589_(bx - (c.x0 + dx * t), bz - (c.z0 + dz * t)));
                // Strength falls linearly to zero at width blocks from the segment: with strength
                // 1 and width 2, a cell 0.5 blocks away gets 0.75.
                double value = c.strength * (1.0 - d / width);
                if (value <= 0) continue;
                int index = gz * SIZE + gx;
                // 今の濃さ(経過ぶん薄めたもの)より濃いときだけ上書きする
                double current = TIME[index] < 0 ? -1
                        : STRENGTH[index] - (double) (now - TIME[index]) / TTL;
                // Example: a cell at 0.9 written 240 ticks ago counts as 0.9 - 0.2 = 0.7, so a
                // fresh 0.75 replaces it; an empty cell counts as -1, so any positive value fills
                // it.
                if (value - age > current) {
                    TIME[index] = c.time;
                    STRENGTH[index] = (float) value;
                }
            }
        }
        // The dirty rectangle grows to cover the whole box even if no cell inside it changed.
        dirtyX0 = Math.min(dirtyX0, x0);
        dirtyZ0 = Math.min(dirtyZ0, z0);
        dirtyX1 = Math.max(dirtyX1, x1);
        dirtyZ1 = Math.max(dirtyZ1, z1);
    }

    private static void markAll() {
        dirtyX0 = 0;
        dirtyZ0 = 0;
        dirtyX1 = SIZE - 1;
        dirtyZ1 = SIZE - 1;
    }

    /** 点が胞子の膜の上なら、ときどき胞子を数粒吹き上げる。 */
    private static void puff(ClientLevel level, double x, double y, double z) {
        // Only when the roll is below PUFF_CHANCE does the method go on to read the block and
        // spawn particles.
        if (RANDOM.m_188501_() >= PUFF_CHANCE) return;
        if (!level.m_8055_(BlockPos.m_274561_(x, y, z)).m_60713_(ModBlocks.SPORE_FILM.get())) return;
        // Spawns one or two particles, spread up to 0.4 blocks on each side, with a small random
        // sideways speed and an upward speed of 0.04 to 0.09.
        int count = 1 + RANDOM.m_188503_(2);
        for (int i = 0; i < count; i++) {
            level.m_7106_(ModParticles.SPORE_JET.get(),
                    x + (RANDOM.m_188500_() - 0.5) * 0.8, y + 0.05, z + (RANDOM.m_188500_() - 0.5) * 0.8,
                    (RANDOM.m_188500_() - 0.5) * 0.04, 0.04 + RANDOM.m_188500_() * 0.05,
                    (RANDOM.m_188500_() - 0.5) * 0.04);
        }
        puffs++;
    }

    /** 筋の絵をGPUへ送り、描画に渡す定数をそろえる(使えない時は OvWakeA を無効の値に)。 */
    static void upload(boolean shaderTerrain) {
        // The look constants are set before the checks, so they are kept current even while the
        // wake map is disabled.
        ShaderInstance shader = GameRenderer.m_172643_();
        if (shader == null) return;
        setLook(shader);
        // The map is switched off after an earlier failure, when shader terrain is off or
        // unsupported, or before tick has set an origin.
        if (broken || !shaderTerrain || SodiumTerrain.unsupported() || originX == Integer.MIN_VALUE) {
            shader.m_173356_("OvWakeA").m_5805_(0f, 0f, 1f, 0f);
            return;
        }
        try {
            if (texture == null) {
                // A new texture marks the whole grid so that its first upload carries every cell.
                texture = new DynamicTexture(SIZE, SIZE, false);
                markAll();
            }
            NativeImage image = texture.m_117991_();
            if (image != null && dirtyX0 <= dirtyX1) {
                for (int z = dirtyZ0; z <= dirtyZ1; z++) {
                    for (int x = dirtyX0; x <= dirtyX1; x++) {
                        int index = z * SIZE + x;
                        // Empty cells are written as 0. Painted cells get full alpha bits,
                        // strength scaled to 0–255 in the third byte, and the low 16 bits of their
                        // time below it: strength 0.5 at tick 70000 gives 0xFF801170.
                        if (TIME[index] < 0) {
                            image.m_84988_(x, z, 0);
                        } else {
                            int hash = (int) (TIME[index] & 0xFFFF);
                            int alpha = Mth.m_14045_(Math.round(STRENGTH[index] * 255f), 0, 255);
                            image.m_84988_(x, z, 0xFF000000 | (alpha << 16) | ((hash >> 8) << 8) | (hash & 0xFF));
                        }
                    }
                }
                texture.m_117966_();
                // The dirty rectangle's corner is passed as both source and target offset, with
                // its width and height, and the rectangle is then reset to empty.
                image.m_85003_(0, dirtyX0, dirtyZ0, dirtyX0, dirtyZ0,
                        dirtyX1 - dirtyX0 + 1, dirtyZ1 - dirtyZ0 + 1, false, false);
                dirtyX0 = Integer.MAX_VALUE;
                dirtyZ0 = Integer.MAX_VALUE;
                dirtyX1 = Integer.MIN_VALUE;
                dirtyZ1 = Integer.MIN_VALUE;
            }
            Minecraft client = Minecraft.m_91087_();
            Vec3 camera = client.f_91063_.m_109153_().m_90583_();
            float partialTick = client.getPartialTick();
            shader.m_173350_("OvWakeMap", texture.m_117963_());
            // The last component is 1 here and 0 in the disabled value; the first two give the
            // grid corner relative to the camera.
            shader.m_173356_("OvWakeA").m_5805_(
                    (float) (originX - camera.f_82479_),
                    (float) (originZ - camera.f_82481_),
                    (float) BLOCKS,
                    1f);
            // The clock is cut to its low 16 bits, like the stored cell times, before the partial
            // tick is added.
            shader.m_173356_("OvWakeB").m_5805_((now & 0xFFFFL) + partialTick, (float) TTL, (float) PER, 0f);
            // floorMod keeps both values in 0..1023 even for negative origins.
            shader.m_173356_("OvWakeC").m_5805_(
                    (float) Math.floorMod(originX, 1024),
                    (float) Math.floorMod(originZ, 1024),
                    0f, 0f);
        } catch (RuntimeException exception) {
            // Any runtime failure disables the map for the rest of the session.
            broken = true;
            shader.m_173356_("OvWakeA").m_5805_(0f, 0f, 1f, 0f);
            OvergrownVegetation.LOGGER.error(
                    "水面の膜の筋で例外が出たので、このセッションでは使わない", exception);
        }
    }

    // 膜の見た目の座標を折り返す周期
    private static final double LOOK_WRAP = 4200.0;

    /**
     * Sends the atlas bounds of the three sprites in FILMS order, then the camera wrapped into
     * 0..4200: x = -100 becomes -100 + 4200 = 4100.
     */
    private static void setLook(ShaderInstance shader) {
        try {
            Minecraft client = Minecraft.m_91087_();
            TextureAtlasSprite[] sprites = new TextureAtlasSprite[FILMS.length];
            TextureAtlas terrain = client.m_91304_().m_119428_(TextureAtlas.f_118259_);
            for (int i = 0; i < FILMS.length; i++) sprites[i] = terrain.m_118316_(FILMS[i]);
            shader.m_173356_("OvWakeUV0").m_5805_(
                    sprites[0].m_118409_(), sprites[0].m_118411_(), sprites[0].m_118410_(), sprites[0].m_118412_());
            shader.m_173356_("OvWakeUV1").m_5805_(
                    sprites[1].m_118409_(), sprites[1].m_118411_(), sprites[1].m_118410_(), sprites[1].m_118412_());
            shader.m_173356_("OvWakeUV2").m_5805_(
                    sprites[2].m_118409_(), sprites[2].m_118411_(), sprites[2].m_118410_(), sprites[2].m_118412_());
            Vec3 camera = client.f_91063_.m_109153_().m_90583_();
            double lx = camera.f_82479_ - Math.floor(camera.f_82479_ / LOOK_WRAP) * LOOK_WRAP;
            double lz = camera.f_82481_ - Math.floor(camera.f_82481_ / LOOK_WRAP) * LOOK_WRAP;
            shader.m_173356_("OvFilmLook").m_5805_((float) lx, (float) lz, 1f, 0f);
        } catch (RuntimeException ignored) {
            // アトラスが取れないときは見た目の定数をすべて0にする
            shader.m_173356_("OvFilmLook").m_5805_(0f, 0f, 0f, 0f);
        }
    }
}
