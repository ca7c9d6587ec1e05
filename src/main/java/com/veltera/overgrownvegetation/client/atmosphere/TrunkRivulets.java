/*
 * Keeps two client-side lists of water effects, rivulet planes on trunk columns and flat puddle
 * discs on the ground, and rebuilds them around the player from tick. The render method draws them
 * using the shared wet and puddle strengths. Each tick prunes entries that drifted out of range,
 * moves the puddle strength toward 1 while it rains and toward 0 otherwise, and adds rain puddles
 * on enclosed open ground. It then samples random columns for stacked trunk blocks, hanging up to
 * three streaks and one base puddle on each. Drip puddles arrive through addDripPuddle and live
 * while CanopyDrips reports a positive level. Puddles render in a darkening pass and an additive
 * sheen pass, and streaks render as camera-relative quads whose V coordinate scrolls with time.
 */
package com.veltera.overgrownvegetation.client.atmosphere;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.veltera.overgrownvegetation.ModTags;
import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.client.VisualQuality;
import com.veltera.overgrownvegetation.client.shader.PortRender;
import com.veltera.overgrownvegetation.data.AtmosphereLife;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.registry.ModBiomes;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

/**
 * 雨のあと、幹の側面を流れる水筋と、地面にできる水たまり。
 *
 * <p>【水筋】幹の側面に沿って縦に張る半透明の板。テクスチャを縦にスクロールして
 * 水の流れを出す。描画のみ。</p>
 *
 * <p>【水たまり】幹の根元・雨の降る開けた地面・滴りの着地点に張る薄い円盤。
 * 雨の濃さ（滴りの水たまりは滴りの強さ）に合わせて育ち、止むとフェードして消える。</p>
 *
 * <p>調律は{@link AtmosphereLife.RainLookParams}。</p>
 */
public final class TrunkRivulets {

    /**
     * Spans the full plane width as U 0..1 and repeats vertically every TILE blocks of height, as
     * set up in quad.
     */
    private static final ResourceLocation TEXTURE =
            OvergrownVegetation.id("textures/entity/trunk_water_streak.png");

    /**
     * Candidate columns come from a square of ±16 blocks around the player. KEEP_D2 is 384, a
     * radius of about 19.6 blocks, so the square's corners, about 22.6 blocks out, are dropped by
     * the distance checks in tick and tryRainPuddles.
     */
    private static final int RADIUS = 16;
    /** 筋・水たまりを残す水平距離の2乗。 */
    private static final double KEEP_D2 = 256.0 * 1.5;
    /**
     * Once countTrees reaches this many distinct trunk columns, tick stops sampling for new
     * trunks.
     */
    private static final int MAX_TREES = 40;
    /**
     * A trunk gets between these two counts of streaks inclusive, 1 to 3. A chosen side may be
     * skipped when blocked, or picked twice.
     */
    private static final int MIN_PER_TREE = 1;
    private static final int MAX_PER_TREE = 3;
    /** 板の横幅（ブロック）。 */
    private static final float WIDTH = 0.375f;
    /** テクスチャが縦に1周する長さ（ブロック）。 */
    private static final float TILE = 2.0f;
    /** 面からのわずかな浮き。 */
    private static final float LIFT = 1f / 32f;
    /**
     * Flow speed range in blocks per second. With V = -y/TILE - scroll and scroll growing by
     * speed/TILE each second, the texture slides down exactly speed blocks per second.
     */
    private static final float SPEED_MIN = 0.35f;
    private static final float SPEED_MAX = 0.5f;
    /** 筋の上下端をフェードさせる高さ（ブロック）。 */
    private static final float FADE = 0.5f;
    /**
     * Caps both the streak length above the trunk base and how far above the player's feet the
     * trunk scan starts.
     */
    private static final int MAX_LENGTH = 12;
    /** 雨上がり後に濡れを残す時間。 */
    private static final float AFTER_RAIN_MINUTES = 0.25f;
    /**
     * Random columns sampled in each tick call when looking for new trunks.
     */
    private static final int TRIES_PER_TICK = 12;

    /**
     * Shared by tick, tryRainPuddles and addDripPuddle for positions, sizes, seeds and phases.
     */
    private static final RandomSource RANDOM = RandomSource.m_216327_();

    /** 1枚分の水筋。幹の列座標・面・横ずれ・上下端・流速・位相。 */
    private record Streak(int x, int z, Direction side, float along,
                          double top, double bottom, float speed, float phase) {}

    /**
     * Each trunk's streaks are appended consecutively, and removeIf keeps their order. countTrees
     * relies on this to count trunks by runs of equal x and z.
     */
    private static final List<Streak> STREAKS = new ArrayList<>();
    /**
     * Horizontal faces only. Streak sides pick one by a random index 0..3, and the rain puddle
     * enclosure check walks all four in order.
     */
    private static final Direction[] SIDES = {Direction.NORTH, Direction.SOUTH, Direction.EAST, Direction.WEST};
    /** 幹の濡れ具合（0..1）。 */
    private static float wet;

    /** 水たまり。{@code rain}＝雨の水たまり、{@code drip}＝滴りの水たまり、どちらでもなければ
     *  幹の根元の水たまり。高さは作成時に読んで保持する。 */
    private record Puddle(int x, int z, double cx, double cz, double y, float seed, float size,
                          boolean rain, boolean drip) {}

    /**
     * Holds trunk-base, rain and drip puddles together, so hasPuddle, the spacing checks and both
     * render passes scan the whole list.
     */
    private static final List<Puddle> PUDDLES = new ArrayList<>();
    /** 水たまりの濃さ（0..1）。雨中は育ち、止むと一斉にフェード。 */
    private static float puddle;
    /** 円盤の分割数。 */
    private static final int PUDDLE_SEGMENTS = 14;
    private static final float PUDDLE_PLATEAU = 0.6f;
    /** 直近の描画で暗化パスに描いた水たまりの数（診断用）。 */
    private static int drawnPuddles;
    /** 暗化パスで最後に使った不透明度（診断用）。 */
    private static float drawnAlpha;
    /** 水たまりを張れる面の上装飾の高さの上限。 */
    private static final double LAYER_MAX = 0.3;

    private TrunkRivulets() {
    }

    /** 筋・水たまり・濃さをすべて捨てる。 */
    static void clear() {
        // Called from tick when water visuals are off. With both lists empty and both strengths at
        // 0, render draws nothing until tick rebuilds them.
        STREAKS.clear();
        PUDDLES.clear();
        wet = 0f;
        puddle = 0f;
    }

    /** 診断用の視点を探す。{@code kind}：0＝幹の水たまり、1＝雨の水たまり、2＝滴りの水たまり。
     *  水たまりの周囲8方向・距離2〜4の空気の位置を順に試し、水たまりまで見通せる最初の地点の
     *  座標と向きを返す。見つからなければ「なし」。 */
    static String viewPoint(ClientLevel world, int kind, double height) {
        // The current camera entity serves only as the context of the sight-line ray test.
        Entity viewer = Minecraft.m_91087_().m_91288_();
        for (Puddle q : PUDDLES) {
            // Kind 2 keeps drip puddles only. Any other kind skips drips and keeps rain puddles
            // when kind is 1, trunk-base puddles otherwise, so an unknown kind such as 3 behaves
            // like 0.
            if (kind == 2 ? !q.drip : (q.drip || q.rain != (kind == 1))) {
                continue;
            }
            // The target sits 0.02 above the stored surface, so the ray ends just over the puddle
            // rather than inside the ground.
            Vec3 eye = new Vec3(q.cx, q.y + 0.02, q.cz);
            // Tries radius 2, 3 and 4, nearer rings first, with 8 directions 45 degrees apart per
            // radius: 24 candidates per puddle. The height argument lifts every candidate by the
            // same amount.
            for (double r = 2.0; r <= 4.0; r += 1.0) {
                for (int deg = 0; deg < 8; deg++) {
                    double a = deg * Math.PI / 4.0;
                    Vec3 spot = eye.m_82520_(Math.cos(a) * r, height, Math.sin(a) * r);
                    // The standpoint itself must be an air block.
                    if (!world.m_8055_(BlockPos.m_274446_(spot)).m_60795_()) {
                        continue;
                    }
                    // 置き場から水たまりへの見通し。手前0.3以内の当たりは見通せる扱い。
                    BlockHitResult hit = world.m_45547_(
                            new ClipContext(spot, eye,
                                    ClipContext.Block.OUTLINE,
                                    ClipContext.Fluid.NONE,
                                    viewer));
                    // A hit landing more than 0.3 from the target means something blocks the view.
                    // A hit within 0.3 is at the puddle itself, such as its ground block.
                    if (hit.m_6662_() != HitResult.Type.MISS
                            && hit.m_82450_().m_82554_(eye) > 0.3) {
                        continue;
                    }
                    Vec3 toEye = eye.m_82546_(spot);
                    // Yaw uses atan2(-dx, dz), the Minecraft convention where yaw 0 faces +Z; a
                    // target due east (+X) gives -90.
                    float yaw = (float) Math.toDegrees(Math.atan2(-toEye.f_82479_, toEye.f_82481_));
                    // Pitch is positive when looking down: a target 1 below and 1 across gives
                    // -atan2(-1, 1) = 45 degrees.
                    float pitch = (float) Math.toDegrees(
                            -Math.atan2(toEye.f_82480_,
                                    Math.sqrt(toEye.f_82479_ * toEye.f_82479_ + toEye.f_82481_ * toEye.f_82481_)));
                    // Subtracting 1.62, the standing player's eye height, makes x, y, z a feet
                    // position whose eye lands on the candidate, followed by yaw and pitch.
                    return String.format("%.2f %.2f %.2f %.1f %.1f",
                            spot.f_82479_, spot.f_82480_ - 1.62, spot.f_82481_, yaw, pitch);
                }
            }
        }
        // Reached when no puddle matches the kind, or when every candidate is non-air or blocked.
        return "なし";
    }

    /**
     * 状態の要約（診断用）。末尾に幹・雨の水たまりの例を1つずつ足す。
     */
    static String describe() {
        // Drip puddles are never used as examples. Each of the two passes stops at its first
        // match, so at most two examples are appended.
        String examples = "";
        for (boolean firstRain : new boolean[] {false, true}) {
            for (Puddle q : PUDDLES) {
                if (!q.drip && q.rain == firstRain) {
                    examples += String.format(" %s %.1f %.2f %.1f",
                            firstRain ? "雨の例" : "幹の例", q.cx, q.y, q.cz);
                    break;
                }
            }
        }
        // Fields in order: wetness, streak count, puddle strength, puddle count, and the two
        // values the last dark pass recorded.
        return String.format("幹の水 %.2f 筋 %d 水たまり %.2f %d 描いた %d 不透明 %.2f",
                wet, STREAKS.size(), puddle, PUDDLES.size(), drawnPuddles, drawnAlpha) + examples;
    }

    /**
     * Order matters here. Rain puddles are added before the wetness check, so they keep appearing
     * even after wet falls and streaks are cleared. Trunk sampling needs wetness above 0.01 and
     * fewer than MAX_TREES trunks.
     */
    static void tick(ClientLevel level, LocalPlayer player) {
        // With water visuals off, all state is dropped on every call, so turning them back on
        // starts from empty lists and zero strengths.
        if (!VisualQuality.waterLife()) {
            clear();
            return;
        }
        // Wetness comes from MistFog given the lingering time and the current rain strength.
        // Streak alpha in vertex is scaled by it, and below 0.01 streaks are neither kept nor
        // drawn.
        wet = MistFog.wetAfter(AFTER_RAIN_MINUTES, level.m_46722_(1.0f));
        // プレイヤーから遠い筋・水たまりを捨てる。
        double maxD2 = KEEP_D2;
        // Streak distance is measured from the trunk column's centre, x + 0.5 and z + 0.5.
        STREAKS.removeIf(p -> {
            double dx = p.x + 0.5 - player.m_20185_();
            double dz = p.z + 0.5 - player.m_20189_();
            return dx * dx + dz * dz > maxD2;
        });
        AtmosphereLife.RainLookParams cfg = DesignData.atmosphere().rainLook();
        // 水たまりの濃さは雨の間に育ち、止むと減っていく。
        boolean raining = level.m_46722_(1.0f) > 0.01f;
        // The strength moves by 0.05 divided by the configured time on each call. A puddleIn of 2
        // gives 0.025 per call, 40 calls from dry to full; puddleOut works the same way while
        // drying.
        puddle = raining ? Math.min(1f, puddle + 0.05f / cfg.puddleIn())
                : Math.max(0f, puddle - 0.05f / cfg.puddleOut());
        // Rain and trunk-base puddles all vanish together once the strength reaches 0, and each
        // one vanishes individually beyond KEEP_D2. Drip puddles ignore the strength.
        PUDDLES.removeIf(p -> {
            double ddx = p.cx - player.m_20185_();
            double ddz = p.cz - player.m_20189_();
            // Drip puddles use the wider limit of 1536, about 39 blocks, so they outlast the
            // 19.6-block range of the other kinds.
            if (p.drip) {
                // 滴りの水たまりは滴りが止むか遠ざかったら捨てる。
                return CanopyDrips.level() <= 0f || ddx * ddx + ddz * ddz > 1536.0;
            }
            return puddle <= 0f || ddx * ddx + ddz * ddz > maxD2;
        });
        // Rain puddles need both rain and the rain-look switch. The trunk-base puddles below are
        // added without checking that switch.
        if (raining && cfg.enabled()) {
            tryRainPuddles(level, player, cfg);
        }
        if (wet <= 0.01f) {
            // 濡れが消えたら筋は捨てる。
            STREAKS.clear();
            return;
        }
        // Only new trunks stop at the cap. Existing streaks leave only by distance or by drying.
        if (countTrees() >= MAX_TREES) {
            return;
        }
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int i = 0; i < TRIES_PER_TICK; i++) {
            // Offsets are uniform in [-16, 16) on each axis and floored to a block column.
            int x = Mth.m_14107_(player.m_20185_() + (RANDOM.m_188500_() * 2 - 1) * RADIUS);
            int z = Mth.m_14107_(player.m_20189_() + (RANDOM.m_188500_() * 2 - 1) * RADIUS);
            double ox = x + 0.5 - player.m_20185_();
            double oz = z + 0.5 - player.m_20189_();
            if (ox * ox + oz * oz > maxD2) {
                continue;
            }
            // Columns already carrying streaks are skipped, so a trunk is not populated twice
            // while its streaks remain.
            if (!level.m_46805_(pos.m_122178_(x, Mth.m_14107_(player.m_20186_()), z)) || hasTree(x, z)) {
                continue;
            }
            // 足元より12上から下へ24段、原木の連なりの上端と下端を探す。
            int startY = Mth.m_14107_(player.m_20186_()) + MAX_LENGTH;
            int top = Integer.MIN_VALUE;
            int bottom = Integer.MIN_VALUE;
            // Scans from 12 above the feet down 24 levels. Top is the first trunk block met, and
            // bottom is one above the first non-trunk block under it. With feet at 64 the scan
            // covers 76 down to 53, and trunk blocks at 60..66 give top 66 and bottom 60. If the
            // run continues past 53, bottom stays unset and the column is skipped.
            for (int y = startY; y > startY - 24; y--) {
                boolean isTrunk = level.m_8055_(pos.m_122178_(x, y, z))
                        .m_204336_(BlockTags.f_13106_);
                if (isTrunk && top == Integer.MIN_VALUE) {
                    top = y;
                }
                if (!isTrunk && top != Integer.MIN_VALUE) {
                    bottom = y + 1;
                    break;
                }
            }
            // A gap of at least 2 between top and bottom means at least three trunk blocks are
            // stacked.
            if (top == Integer.MIN_VALUE || bottom == Integer.MIN_VALUE || top - bottom < 2) {
                continue;
            }
            // 幹の根元がオーバーグロウン系のバイオームにある木だけ。
            if (!ModBiomes.isOvergrownLike(level.m_204166_(pos.m_122178_(x, bottom, z)))) {
                continue;
            }
            // The streak ends at the top face of the highest trunk block, but no more than 12
            // above the base. Top 66 and bottom 60 give min(67, 72) = 67, and each streak then
            // drops its own top by up to 0.5.
            double topY = Math.min(top + 1.0, bottom + MAX_LENGTH);
            int count = MIN_PER_TREE + RANDOM.m_188503_(MAX_PER_TREE - MIN_PER_TREE + 1);
            for (int j = 0; j < count; j++) {
                // Sides are chosen independently, so two streaks may share a face with different
                // offsets.
                Direction side = SIDES[RANDOM.m_188503_(4)];
                // 面の向きに塞ぐブロックがあるなら張らない。
                BlockState faced = level.m_8055_(
                        pos.m_122178_(x + side.m_122429_(), bottom, z + side.m_122431_()));
                // The blocking test looks only at the block beside the trunk at its base level,
                // not along the streak's height.
                if (faced.m_280555_()) {
                    continue;
                }
                // 幹の中心から横へずらす量＝板の位置。
                float along = (RANDOM.m_188501_() - 0.5f) * WIDTH * 1.4f;
                // Along spans ±0.2625 (WIDTH × 1.4 ÷ 2), so even at the extreme the 0.375-wide
                // plane's edge sits 0.45 from the face centre. Speed is a random lerp between
                // SPEED_MIN and SPEED_MAX, and phase staggers the scroll.
                STREAKS.add(new Streak(x, z, side,
                        along, topY - RANDOM.m_188501_() * 0.5, bottom,
                        Mth.m_14179_(RANDOM.m_188501_(), SPEED_MIN, SPEED_MAX), RANDOM.m_188501_()));
                // One base puddle per trunk: the first streak whose search finds open ground
                // creates it, and later streaks see it through hasPuddle.
                if (!hasPuddle(x, z)) {
                    // The search starts on the streak's own side, so the puddle tends to sit below
                    // the flow.
                    double[] spot = openGround(level, pos, x, z, bottom, side);
                    if (spot != null) {
                        // ブロック中央から少しずらす。
                        PUDDLES.add(new Puddle(x, z,
                                spot[0] + 0.5 + (RANDOM.m_188501_() - 0.5f) * 0.3,
                                spot[1] + 0.5 + (RANDOM.m_188501_() - 0.5f) * 0.3, spot[2],
                                RANDOM.m_188501_() * 100f,
                                0.75f + RANDOM.m_188501_() * 0.5f, false, false));
                    }
                }
            }
        }
    }

    /**
     * 雨の降る開けた地面に、{@link AtmosphereLife.RainLookParams}の間隔・上限で水たまりを張る。
     */
    private static void tryRainPuddles(ClientLevel level, LocalPlayer player,
                                       AtmosphereLife.RainLookParams cfg) {
        // Only rain puddles count toward rainPuddleMax. Trunk and drip puddles don't use up that
        // budget, but they still block nearby placements through the spacing check.
        int active = 0;
        for (Puddle q : PUDDLES) {
            if (q.rain) {
                active++;
            }
        }
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // Spacing is compared squared: a spacing of 3 forbids centres closer than 3 blocks, a
        // squared distance under 9.
        double near = (double) cfg.rainPuddleSpacing() * cfg.rainPuddleSpacing();
        // The loop stops early once the cap is reached, including by puddles added in this same
        // loop.
        for (int i = 0; i < cfg.rainPuddleTries() && active < cfg.rainPuddleMax(); i++) {
            int x = Mth.m_14107_(player.m_20185_() + (RANDOM.m_188500_() * 2 - 1) * RADIUS);
            int z = Mth.m_14107_(player.m_20189_() + (RANDOM.m_188500_() * 2 - 1) * RADIUS);
            if (!level.m_46805_(pos.m_122178_(x, Mth.m_14107_(player.m_20186_()), z))) {
                continue;
            }
            // The surface is the first level above the highest motion-blocking block, so surface -
            // 1 is the block the puddle would rest on.
            int surface = level.m_6924_(Heightmap.Types.MOTION_BLOCKING, x, z);
            // 最上面のブロックが葉・木・植物などなら張らない。
            BlockState ground = level.m_8055_(pos.m_122178_(x, surface - 1, z));
            if (ground.m_204336_(BlockTags.f_13035_)
                    || CanopyDrips.isTreeBlock(ground)
                    || ground.m_204336_(ModTags.OVERGROWN_LEAVES)
                    || ground.m_204336_(BlockTags.f_13029_)
                    || ground.m_60713_(Blocks.f_49994_)
                    || ground.m_204336_(BlockTags.f_144279_)
                    || ground.m_204336_(BlockTags.f_13047_)) {
                continue;
            }
            // Precipitation is read for the biome at the surface position, so columns where that
            // biome gives anything other than rain are skipped.
            if (level.m_204166_(pos.m_122178_(x, surface, z)).m_203334_()
                    .m_264600_(pos) != Biome.Precipitation.RAIN) {
                continue;
            }
            // 周囲4方向のどれかが低ければ水は流れ去るので張らない。
            boolean enclosed = true;
            // A neighbour column lower than this one makes the spot an edge; equal or higher
            // neighbours keep it enclosed.
            for (Direction d : SIDES) {
                if (level.m_6924_(Heightmap.Types.MOTION_BLOCKING,
                        x + d.m_122429_(), z + d.m_122431_()) < surface) {
                    enclosed = false;
                    break;
                }
            }
            if (!enclosed) {
                continue;
            }
            // 特定の地面ブロックはその形の上面、それ以外は上の位置の面の高さ。
            double puddleY = (ground.m_60713_(Blocks.f_152481_)
                    || ground.m_60713_(Blocks.f_50093_))
                    ? (surface - 1 + ground.m_60808_(level, pos.m_122178_(x, surface - 1, z))
                    .m_83297_(Direction.Axis.Y))
                    : surfaceAt(level, pos, x, surface, z);
            // Two listed ground blocks use their own shape top: a shape reaching 0.9375 at surface
            // 64 puts the puddle at 63.9375. Any other ground goes through surfaceAt at the level
            // above it, which may reject the spot as NaN.
            if (!Double.isNaN(puddleY)) {
                // ブロック中央から少しずらす。
                double cx = x + 0.5 + (RANDOM.m_188501_() - 0.5f) * 0.4;
                double cz = z + 0.5 + (RANDOM.m_188501_() - 0.5f) * 0.4;
                double fx = cx - player.m_20185_();
                double fz = cz - player.m_20189_();
                // The jitter can push a centre just past the keep range, where tick would prune it
                // at once, so such spots are skipped here.
                if (fx * fx + fz * fz > KEEP_D2) {
                    continue;
                }
                // 近くに既存の水たまりがあれば張らない。
                boolean crowded = false;
                // Every existing puddle counts toward crowding, whatever its kind.
                for (Puddle q : PUDDLES) {
                    double ddx = q.cx - cx;
                    double ddz = q.cz - cz;
                    if (ddx * ddx + ddz * ddz < near) {
                        crowded = true;
                        break;
                    }
                }
                if (crowded) {
                    continue;
                }
                PUDDLES.add(new Puddle(x, z, cx, cz, puddleY, RANDOM.m_188501_() * 100f,
                        0.75f + RANDOM.m_188501_() * 0.5f, true, false));
                active++;
            }
        }
    }

    /**
     * Counts runs of consecutive streaks with equal x and z. This matches the number of trunks
     * because each trunk's streaks are appended together and hasTree keeps a trunk from being
     * revisited.
     */
    private static int countTrees() {
        int count = 0;
        int last = Integer.MIN_VALUE;
        int lastZ = Integer.MIN_VALUE;
        for (Streak p : STREAKS) {
            if (p.x != last || p.z != lastZ) {
                count++;
                last = p.x;
                lastZ = p.z;
            }
        }
        return count;
    }

    // ── 池（幹の根元の水たまり）──────────────────────────────────────────────────

    /**
     * 高さ{@code surface}の位置に水たまりを張れるなら水面の高さ、張れないならNaN。
     * 空気か、液体を含まず形の上面が{@link #LAYER_MAX}以下のブロックで、
     * 真下の上面がしっかりしている必要がある。
     */
    static double surfaceAt(ClientLevel level, BlockPos.MutableBlockPos pos,
                            int x, int surface, int z) {
        // With air at surface 64 the result is 64.0, and with a thin block whose shape tops out at
        // 0.125 it is 64.125. A block holding any fluid, or one whose shape is taller than 0.3,
        // gives NaN.
        BlockState state = level.m_8055_(pos.m_122178_(x, surface, z));
        double lift = 0;
        if (!state.m_60795_()) {
            if (!state.m_60819_().m_76178_()) {
                return Double.NaN;
            }
            VoxelShape top = state.m_60808_(level, pos);
            // An empty shape counts as flat, lift 0.
            lift = top.m_83281_() ? 0 : top.m_83297_(Direction.Axis.Y);
            if (lift > LAYER_MAX) {
                return Double.NaN;
            }
        }
        // The position is moved to the block below before the face test, so the sturdiness check
        // uses that block's own position.
        if (!level.m_8055_(pos.m_122178_(x, surface - 1, z)).m_60783_(level, pos, Direction.UP)) {
            return Double.NaN;   // 支えなし
        }
        return surface + lift;
    }

    /**
     * 幹の周り4方向を、張れる面が見つかるまで外へ2マスまで探す。
     *
     * @return {x, z, 表面Y} か、見つからなければ{@code null}
     */
    private static double[] openGround(ClientLevel level, BlockPos.MutableBlockPos pos,
                                       int trunkX, int trunkZ, int groundY, Direction facedTrunk) {
        // 筋を張った面の向きから試す。
        for (Direction dir : new Direction[] {facedTrunk, facedTrunk.m_122427_(),
                facedTrunk.m_122428_(), facedTrunk.m_122424_()}) {
            // Up to four directions, the faced one first, each probed at distance 1 then 2: at
            // most eight spots. All of them are tested at the trunk's base level groundY.
            for (int r = 1; r <= 2; r++) {
                int nx = trunkX + dir.m_122429_() * r;
                int nz = trunkZ + dir.m_122431_() * r;
                double y = surfaceAt(level, pos, nx, groundY, nz);
                if (!Double.isNaN(y)) {
                    return new double[] {nx, nz, y};
                }
                // 塞ぐブロックがあればその向きの奥は探さない。
                if (level.m_8055_(pos.m_122178_(nx, groundY, nz)).m_280555_()) {
                    break;
                }
            }
        }
        return null;
    }

    /** 水たまりの成長度（0..1）。 */
    private static float growOf(Puddle q, float puddleGrowth) {
        // 滴りの水たまりは滴りの強さで、それ以外は水たまりの濃さで育つ。
        return q.drip ? SunLight.smooth(CanopyDrips.level()) : puddleGrowth;
    }

    /**
     * 滴りの着地点に水たまりを足す。半径{@code radius}以内に既存の水たまりがあるか、
     * 滴りの水たまりがすでに{@code maxTotal}枚以上なら足さない。
     */
    static void addDripPuddle(double cx, double cz, double eyeY, double radius, int maxTotal) {
        // Any puddle of any kind within the radius cancels the addition, checked before the cap.
        // The given eyeY is stored as the puddle height without a ground lookup.
        int total = 0;
        double rd2 = radius * radius;
        for (Puddle q : PUDDLES) {
            if (q.drip) {
                total++;
            }
            double ddx = q.cx - cx;
            double ddz = q.cz - cz;
            if (ddx * ddx + ddz * ddz < rd2) {
                return;
            }
        }
        if (total >= maxTotal) {
            return;
        }
        // Drip puddles are 0.8 to 1.2 in size, a narrower range than the 0.75 to 1.25 of the other
        // kinds.
        PUDDLES.add(new Puddle(Mth.m_14107_(cx), Mth.m_14107_(cz), cx, cz, eyeY,
                RANDOM.m_188501_() * 100f, 0.8f + RANDOM.m_188501_() * 0.4f, false, true));
    }

    /** その幹の水たまりをすでに張ったか。 */
    private static boolean hasPuddle(int trunkX, int trunkZ) {
        // Matches on the column stored in x and z, which for a base puddle is the trunk column,
        // not its centre. The centre may lie up to two blocks away.
        for (Puddle p : PUDDLES) {
            if (p.x == trunkX && p.z == trunkZ) {
                return true;
            }
        }
        return false;
    }

    /**
     * Linear scan over all streaks, run once per sampled column in tick.
     */
    private static boolean hasTree(int x, int z) {
        for (Streak p : STREAKS) {
            if (p.x == x && p.z == z) {
                return true;
            }
        }
        return false;
    }

    /**
     * 水たまりを地面のすぐ上に薄い円盤として描く。1パス目で地面を暗くし、
     * 2パス目で視線の角度に応じた照り返しを加算する。
     */
    private static void renderPuddles(RenderLevelStageEvent event, ClientLevel level) {
        // Reset first so the diagnostic count reads 0 whenever nothing is drawn.
        drawnPuddles = 0;
        if ((puddle <= 0f && CanopyDrips.level() <= 0f) || PUDDLES.isEmpty()
                || !DesignData.atmosphere().rainLook().enabled()) {
            return;
        }
        AtmosphereLife.RainLookParams cfg = DesignData.atmosphere().rainLook();
        float pt = event.getPartialTick();
        Vec3 cam = event.getCamera().m_90583_();
        // Per-frame factor that scales sky light in the sheen pass.
        float sky = level.m_104805_(pt);
        // Growth eases the linear strength through SunLight.smooth; drip puddles use the drip
        // level instead, via growOf.
        float puddleGrowth = SunLight.smooth(puddle);
        BlockPos.MutableBlockPos lp = new BlockPos.MutableBlockPos();

        // The depth test stays on so terrain in front hides puddles, while depth writes are off so
        // the transparent discs don't occlude one another.
        RenderSystem.enableBlend();
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        // 2パス：①黒を通常ブレンドで重ねて暗くする ②照り返しを加算で足す。
        for (int pass = 0; pass < 2; pass++) {
            // One triangle buffer per pass holds every drawn puddle, so each pass is a single
            // draw.
            BufferBuilder builder = PortRender.begin(VertexFormat.Mode.TRIANGLES,
                    DefaultVertexFormat.f_85815_);
            for (Puddle q : PUDDLES) {
                // Pass 0 sits 0.012 above the surface and pass 1 at 0.016, keeping both off the
                // ground and in a fixed order.
                double y = q.y + 0.012 + pass * 0.004; // パスごとにわずかに浮かせる
                double dx = q.cx - cam.f_82479_;
                double dy = y - cam.f_82480_;
                double dz = q.cz - cam.f_82481_;
                // 距離フォグで遠くほど薄く。
                double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);
                // Fog is computed from the full 3D camera distance.
                float fog = 1f - MistView.fogAmount((float) dist);
                float r;
                float gr;
                float b;
                float a;
                if (pass == 0) {
                    r = gr = b = 0f;
                    // Dark pass: black with alpha puddleDarken × growth × fog. Default blending
                    // then leaves the ground colour multiplied by 1 - alpha.
                    a = cfg.puddleDarken() * growOf(q, puddleGrowth) * fog;
                    // The last puddle's alpha is recorded, and every puddle visited here is
                    // counted, including ones then skipped as too faint.
                    drawnAlpha = a;
                    drawnPuddles++;
                } else {
                    // 真上から見るほど弱く、横から見るほど強く。
                    float cosv = (float) Mth.m_14008_(-dy / Math.max(dist, 0.001), 0.0, 1.0);
                    lp.m_122178_(Mth.m_14107_(q.cx), Mth.m_14107_(q.y + 0.5), Mth.m_14107_(q.cz));
                    // Light is the brighter of scaled sky light and block light, never below 0.3,
                    // read at the block containing the surface plus 0.5.
                    float light = Math.max(0.3f,
                            Math.max(level.m_45517_(LightLayer.SKY, lp) / 15f * sky,
                                    level.m_45517_(LightLayer.BLOCK, lp) / 15f));
                    // hazeW runs from 0.1 seen from above to 1.0 at grazing angles. At 45 degrees,
                    // cosv is 0.707, giving 0.1 + 0.9 × 0.086 ≈ 0.18.
                    float hazeW = 0.1f + 0.9f * (1f - cosv) * (1f - cosv);
                    // Slightly blue-white tint, scaled by light.
                    r = 0.8f * light;
                    gr = 0.84f * light;
                    b = 0.86f * light;
                    a = cfg.puddleSheen() * hazeW * growOf(q, puddleGrowth) * fog;
                }
                // Each pass decides separately, so a puddle can appear dark without any sheen.
                if (a <= 0.002f) {
                    continue;
                }
                // Radius grows from 55% to 100% of puddleRadius × size as growth goes from 0 to 1;
                // radius 0.6, size 1 and growth 0.5 give 0.6 × 0.775 = 0.465.
                disc(builder, (float) dx, (float) dy, (float) dz,
                        cfg.puddleRadius() * q.size * (0.55f + 0.45f * growOf(q, puddleGrowth)),
                        q.seed, r, gr, b, a);
            }
            BufferBuilder.RenderedBuffer buffer = builder.m_231168_();
            if (buffer == null) {
                continue;
            }
            // Blend is set per pass: standard alpha blending darkens in pass 0, and SRC_ALPHA, ONE
            // adds colour × alpha on top in pass 1.
            if (pass == 0) {
                RenderSystem.defaultBlendFunc();
            } else {
                // 加算。
                RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA,
                        GlStateManager.DestFactor.ONE);
            }
            ShaderInstance shader = GameRenderer.m_172811_();
            // Without a shader, the built buffer is released and this pass is skipped.
            if (shader == null) {
                buffer.m_231200_();
                continue;
            }
            // The model-view and projection matrices are handed over as new Matrix4f copies.
            PortRender.setDefaultUniforms(shader, VertexFormat.Mode.TRIANGLES,
                    new Matrix4f(PortRender.modelView(event)),
                    new Matrix4f(event.getProjectionMatrix()),
                    Minecraft.m_91087_().m_91268_());
            // Apply, upload-and-draw, then clear, in this order for each pass.
            shader.m_173363_();
            BufferUploader.m_231209_(buffer);
            shader.m_173362_();
        }
        // Restores default blending, culling and depth writes for the rendering that follows.
        RenderSystem.defaultBlendFunc();
        RenderSystem.enableCull();
        RenderSystem.depthMask(true);
        RenderSystem.disableBlend();
    }

    /**
     * 円盤を扇の三角形で描く。内側（半径の0.6倍まで）は一様な色、その外側は縁で透明へ抜ける。
     */
    private static void disc(BufferBuilder builder, float cx, float cy, float cz,
                             float radius, float seed, float r, float gr, float b, float a) {
        float ix = 0.6f; // 一様な内側の割合
        float prevX = 0;
        float prevZ = 0;
        // Computes 15 points for 14 segments. Using i % 14 makes point 14 equal point 0, closing
        // the ring, and nothing is emitted for i = 0 because there is no previous point yet.
        for (int i = 0; i <= 14; i++) {
            // 輪郭を正円にせず、角度ごとに半径を揺らす。
            double a0 = (i % 14) * (Math.PI * 2 / 14);
            // Wobble lies between 0.64 and 1.36, so the outline swings between those fractions of
            // the radius. The seed shifts both waves so each puddle gets its own shape.
            float wobble = (float) (1.0 + 0.22 * Math.sin(a0 * 2 + seed)
                    + 0.14 * Math.sin(a0 * 3 + seed * 1.7));
            float rr = radius * wobble;
            float lx = (float) Math.cos(a0) * rr;
            float lz = (float) Math.sin(a0) * rr;
            // Each segment emits nine vertices, making three triangles: one fan triangle inside
            // 0.6 of the radius, plus two forming the outer band whose rim vertices have alpha 0.
            // That is 126 vertices per disc.
            if (i > 0) {
                // 内側の扇。
                builder.m_5483_(cx, cy, cz).m_85950_(r, gr, b, a).m_5752_();
                builder.m_5483_(cx + lx * ix, cy, cz + lz * ix).m_85950_(r, gr, b, a).m_5752_();
                builder.m_5483_(cx + prevX * ix, cy, cz + prevZ * ix).m_85950_(r, gr, b, a).m_5752_();
                // 外側の帯（縁で透明へ）。
                builder.m_5483_(cx + prevX * ix, cy, cz + prevZ * ix).m_85950_(r, gr, b, a).m_5752_();
                builder.m_5483_(cx + lx * ix, cy, cz + lz * ix).m_85950_(r, gr, b, a).m_5752_();
                builder.m_5483_(cx + lx, cy, cz + lz).m_85950_(r, gr, b, 0f).m_5752_();
                builder.m_5483_(cx + prevX * ix, cy, cz + prevZ * ix).m_85950_(r, gr, b, a).m_5752_();
                builder.m_5483_(cx + lx, cy, cz + lz).m_85950_(r, gr, b, 0f).m_5752_();
                builder.m_5483_(cx + prevX, cy, cz + prevZ).m_85950_(r, gr, b, 0f).m_5752_();
            }
            prevX = lx;
            prevZ = lz;
        }
    }

    /**
     * 水たまりと水筋を描く。
     */
    static void render(RenderLevelStageEvent event) {
        // Puddles are drawn first and without regard to wetness, so they still show after the
        // streaks are gone.
        if (VisualQuality.waterLife() && Minecraft.m_91087_().f_91073_ != null) {
            renderPuddles(event, Minecraft.m_91087_().f_91073_);
        }
        if (wet <= 0.01f || STREAKS.isEmpty() || !VisualQuality.waterLife()) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        if (level == null) {
            return;
        }
        float pt = event.getPartialTick();
        // Time is in seconds: the atmosphere clock divided by 20.
        double time = Atmosphere.time(pt) / 20.0;
        Vec3 cam = event.getCamera().m_90583_();
        float sky = level.m_104805_(pt);
        // Textured, coloured quads, three per streak.
        BufferBuilder builder = PortRender.begin(VertexFormat.Mode.QUADS,
                DefaultVertexFormat.f_85819_);
        BlockPos.MutableBlockPos lp = new BlockPos.MutableBlockPos();

        for (Streak p : STREAKS) {
            // nx, nz is the face's outward normal. The 0.53125 offset is half a block plus 1/32,
            // placing the plane 1/32 outside the trunk face.
            float nx = p.side.m_122429_();
            float nz = p.side.m_122431_();
            // 幹の中心から面の少し外へ出し、横へ{@code along}だけずらす。
            double baseX = p.x + 0.5 + nx * 0.53125;
            double baseZ = p.z + 0.5 + nz * 0.53125;
            // The tangent (-nz, nx) lies along the face. North (0, -1) gives tangent (1, 0), so
            // along moves the plane east-west.
            float tx = -nz;
            float tz = nx;
            double cx = baseX + tx * p.along;
            double cz = baseZ + tz * p.along;
            // Light is read from the block just outside the face at the streak's floored
            // mid-height. The floor of 0.12 keeps streaks faintly visible in the dark.
            lp.m_122178_(p.x + p.side.m_122429_(), Mth.m_14107_((p.top + p.bottom) * 0.5),
                    p.z + p.side.m_122431_());
            float light = Math.max(0.12f,
                    Math.max(level.m_45517_(LightLayer.SKY, lp) / 15f * sky,
                            level.m_45517_(LightLayer.BLOCK, lp) / 15f));
            // With time 10 s, speed 0.4 and phase 0.3, this gives (2.0 + 0.3) % 1 = 0.3.
            float scroll = (float) ((time * p.speed / TILE + p.phase) % 1.0);
            // 上下端だけフェードさせる。
            double fadeTop = p.top - FADE;
            double fadeBottom = p.bottom + FADE;
            // Three stacked quads: the top 0.5 fades in from alpha 0, the middle is full, and the
            // bottom 0.5 fades out. A streak is at least 2.5 long, so the middle quad never
            // collapses.
            quad(builder, cam, cx, cz, tx, tz, p.top, fadeTop, 0f, 1f, scroll, light);
            quad(builder, cam, cx, cz, tx, tz, fadeTop, fadeBottom, 1f, 1f, scroll, light);
            quad(builder, cam, cx, cz, tx, tz, fadeBottom, p.bottom, 1f, 0f, scroll, light);
        }

        BufferBuilder.RenderedBuffer buffer = builder.m_231168_();
        if (buffer == null) {
            return;
        }
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        // The texture is bound to unit 0 before the shader is applied.
        RenderSystem.setShaderTexture(0, TEXTURE);
        ShaderInstance shader = GameRenderer.m_172820_();
        if (shader == null) {
            buffer.m_231200_();
        } else {
            PortRender.setDefaultUniforms(shader, VertexFormat.Mode.QUADS,
                    new Matrix4f(PortRender.modelView(event)),
                    new Matrix4f(event.getProjectionMatrix()),
                    minecraft.m_91268_());
            shader.m_173363_();
            BufferUploader.m_231209_(buffer);
            shader.m_173362_();
        }
        // Blending was left at the default function set above.
        RenderSystem.enableCull();
        RenderSystem.depthMask(true);
        RenderSystem.disableBlend();
    }

    /**
     * The nx, nz passed in are the tangent, not the face normal; they spread the quad's two edges
     * half of WIDTH to either side of the centre.
     */
    private static void quad(BufferBuilder builder, Vec3 cam,
                             double cx, double cz, float nx, float nz,
                             double top, double bottom, float aTop, float aBottom,
                             float scroll, float light) {
        // Returns without drawing for zero or inverted spans.
        if (top <= bottom) {
            return;
        }
        float half = WIDTH * 0.5f;
        // Vは高さに比例させ、時間とともにずらして下へ流す。
        float vTop = (float) (-top / TILE) - scroll;
        float vBottom = (float) (-bottom / TILE) - scroll;
        // Vertices run top-left, top-right, bottom-right, bottom-left along the tangent; culling
        // is off, so the plane shows from both sides.
        vertex(builder, cam, cx - nx * half, top, cz - nz * half, 0f, vTop, light, aTop);
        vertex(builder, cam, cx + nx * half, top, cz + nz * half, 1f, vTop, light, aTop);
        vertex(builder, cam, cx + nx * half, bottom, cz + nz * half, 1f, vBottom, light, aBottom);
        vertex(builder, cam, cx - nx * half, bottom, cz - nz * half, 0f, vBottom, light, aBottom);
    }

    /**
     * Converts to camera-relative floats, then fades alpha by wetness and distance fog; aBase 1,
     * wet 0.5 and fog 0.2 give 0.4.
     */
    private static void vertex(BufferBuilder builder, Vec3 cam,
                               double wx, double wy, double wz, float u, float v,
                               float light, float aBase) {
        float x = (float) (wx - cam.f_82479_);
        float y = (float) (wy - cam.f_82480_);
        float z = (float) (wz - cam.f_82481_);
        float a = aBase * wet * (1f - MistView.fogAmount(
                Mth.m_14116_(x * x + y * y + z * z)));
        builder.m_5483_(x, y, z).m_7421_(u, v).m_85950_(light, light, light, a).m_5752_();
    }
}
