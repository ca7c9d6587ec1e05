/*
 * Simulates rain drips falling from giant-tree canopies. Each tick, tick() ramps a shared
 * intensity, drops far source points, moves existing drops through moveDrops(), and while it rains
 * probes random columns with findPoint() to add new points. Each point then spawns drops at a
 * random per-tick rate. Points, the TAKEN column set and drops are static state shared by all
 * methods, and clear() resets them together. render() is called separately during level rendering
 * and draws each drop as a camera-facing streak placed between its previous and current height.
 */
package com.veltera.overgrownvegetation.client.atmosphere;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.veltera.overgrownvegetation.ModTags;
import com.veltera.overgrownvegetation.client.VisualQuality;
import com.veltera.overgrownvegetation.client.shader.PortRender;
import com.veltera.overgrownvegetation.data.AtmosphereLife;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.phase.TreeCanopyGroundFinder;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

/**
 * 樹冠の葉から落ちるしずく。
 *
 * 点を置く条件:
 *  1. 雨の降るバイオームで、列の一番上が葉
 *  2. 葉群の下が空いていて、その下(80ブロック以内)に木以外の地面がある
 *  3. まわりの列のどれかが葉群の下面より低い(縁に近い)
 *  4. 巨大樹の樹冠の中
 */
final class CanopyDrips {
    /** 点を探す水平半径(ブロック)。 */
    static final int RADIUS = 32;

    /**
     * A drip source: x and z are the block column, y is the lowest leaf block of the canopy there
     * (drops spawn just under it), and ground is the landing height, one above the first solid
     * block below.
     */
    private record Point(int x, int z, double y, double ground) {}

    /**
     * Active drip sources. The search stops adding at dripMaxPoints, and points are removed when
     * the player moves away or the intensity reaches zero.
     */
    private static final List<Point> POINTS = new ArrayList<>();

    private static final class Drop {
        final double x;
        final double z;
        final double ground;
        double y;
        /**
         * Height at the previous tick, kept so render() can interpolate between ticks.
         */
        double prevY;
        /**
         * Downward speed in blocks per tick; positive means falling.
         */
        double vy;

        Drop(double x, double y, double z, double ground) {
            this.x = x;
            this.y = y;
            // prevY starts equal to y, so the first frame draws no jump.
            this.prevY = y;
            this.z = z;
            this.ground = ground;
        }
    }

    private static final List<Drop> DROPS = new ArrayList<>();
    /**
     * Hard cap on live drops; spawning stops at this count until some drops land.
     */
    private static final int MAX_DROPS = 600;
    /** 1 tick あたりの加速度 / 終端速度(ブロック)。 */
    private static final double GRAVITY = 0.06;
    /**
     * With GRAVITY 0.06, a drop starting at rest reaches this speed after 20 ticks.
     */
    private static final double MAX_SPEED = 1.2;
    /** しずくの半幅(ブロック)。 */
    private static final float WIDTH = 0.07F;

    /**
     * しずくを1 tick ぶん落とす。地面に着いたら水しぶきを1つ出して消える。
     */
    private static void moveDrops(ClientLevel level) {
        Iterator<Drop> it = DROPS.iterator();
        while (it.hasNext()) {
            Drop drop = it.next();
            // Save the old height before moving, for interpolation in render().
            drop.prevY = drop.y;
            drop.vy = Math.min(MAX_SPEED, drop.vy + GRAVITY);
            drop.y -= drop.vy;
            if (drop.y <= drop.ground) {
                // The splash sits 0.05 above the landing height rather than at the drop's overshot
                // y, so it appears on the surface.
                level.m_7106_(ParticleTypes.f_123769_, drop.x, drop.ground + 0.05, drop.z, 0.0, 0.0, 0.0);
                it.remove();
            }
        }
    }

    /**
     * しずくをカメラ基準の縦長クワッドで描く: 下端(しずくの位置)が不透明、上端(尾)が透明。
     * 色は位置の明るさで決める単色で、UV は使わない。
     */
    static void render(RenderLevelStageEvent event) {
        // With nothing to draw, skip all buffer and render state setup.
        if (DROPS.isEmpty()) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        if (level == null) {
            return;
        }
        float partialTick = event.getPartialTick();
        Vec3 cam = event.getCamera().m_90583_();
        float skyFactor = level.m_104805_(partialTick);
        float maxAlpha = DesignData.atmosphere().rainLook().alpha();

        // Vertices are written relative to the camera as floats, which keeps precision far from
        // the world origin.
        BufferBuilder buffer = PortRender.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        BlockPos.MutableBlockPos mutable = new BlockPos.MutableBlockPos();
        for (Drop drop : DROPS) {
            double y = Mth.m_14139_(partialTick, drop.prevY, drop.y);
            float dx = (float) (drop.x - cam.f_82479_);
            float dy = (float) (y - cam.f_82480_);
            float dz = (float) (drop.z - cam.f_82481_);
            float dist = Mth.m_14116_(dx * dx + dy * dy + dz * dz);
            // Drops beyond 48 blocks (1.5 × RADIUS) from the camera are skipped.
            if (dist > RADIUS * 1.5) {
                continue;
            }
            // 幅は水平の視線方向に垂直に開く
            float hx = Mth.m_14116_(dx * dx + dz * dz);
            // (sx, sz) is the horizontal view direction turned 90 degrees and scaled to WIDTH, so
            // the streak always shows its flat side. When the camera is almost straight above or
            // below, that direction is undefined and the X axis is used.
            float sx = hx < 0.001F ? WIDTH : -dz / hx * WIDTH;
            float sz = hx < 0.001F ? 0.0F : dx / hx * WIDTH;
            // 尾の長さは落下速度に比例する
            float trail = (float) Mth.m_14008_(drop.vy * 1.6, 0.25, 1.6);
            mutable.m_122178_(Mth.m_14107_(drop.x), Mth.m_14107_(y), Mth.m_14107_(drop.z));
            // Takes the brighter of sky light dimmed by the sky factor and block light, floored at
            // 0.25 and scaled by 0.9. For example, sky light 15 with factor 0.5 and no block light
            // gives 0.5 × 0.9 = 0.45.
            float brightness = Math.max(0.25F, Math.max(level.m_45517_(LightLayer.SKY, mutable) / 15.0F * skyFactor,
                    level.m_45517_(LightLayer.BLOCK, mutable) / 15.0F)) * 0.9F;
            // 遠いしずくはフォグの中へ溶ける
            float alpha = maxAlpha * (1.0F - MistView.fogAmount(dist));
            if (alpha <= 0.01F) {
                continue;
            }
            // The two bottom corners sit at the drop with full alpha and the two top corners trail
            // above it with zero alpha, so the streak fades toward its tail.
            buffer.m_5483_(dx - sx, dy, dz - sz).m_85950_(brightness, brightness, brightness, alpha).m_5752_();
            buffer.m_5483_(dx + sx, dy, dz + sz).m_85950_(brightness, brightness, brightness, alpha).m_5752_();
            buffer.m_5483_(dx + sx, dy + trail, dz + sz).m_85950_(brightness, brightness, brightness, 0.0F).m_5752_();
            buffer.m_5483_(dx - sx, dy + trail, dz - sz).m_85950_(brightness, brightness, brightness, 0.0F).m_5752_();
        }
        BufferBuilder.RenderedBuffer built = buffer.m_231168_();
        // When building yields no buffer, return before any render state is changed.
        if (built == null) {
            return;
        }
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.enableDepthTest();
        // Depth is tested but not written, so overlapping translucent streaks do not hide one
        // another. Culling is off so the quad shows from either side.
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        ShaderInstance shader = GameRenderer.m_172811_();
        if (shader == null) {
            // Without a shader, the built buffer is released without drawing.
            built.m_231200_();
        } else {
            PortRender.setDefaultUniforms(shader, VertexFormat.Mode.QUADS, new Matrix4f(PortRender.modelView(event)),
                    new Matrix4f(event.getProjectionMatrix()), mc.m_91268_());
            shader.m_173363_();
            BufferUploader.m_231209_(built);
            shader.m_173362_();
        }
        // Restore the state changed above.
        RenderSystem.enableCull();
        RenderSystem.depthMask(true);
        RenderSystem.disableBlend();
    }

    /** 既に点を置いた列(x, z)。 */
    private static final LongSet TAKEN = new LongOpenHashSet();
    private static final RandomSource RANDOM = RandomSource.m_216327_();
    /**
     * Drip intensity from 0 to 1. It scales the after-rain spawn rate, and when it reaches 0 all
     * points are cleared.
     */
    private static float level;

    /**
     * 形がまだスキャンされていない巨大樹は、根元からこの水平半径の内を樹冠とみなす。
     */
    private static final double UNSCANNED_RADIUS = 48.0;

    /**
     * 樹冠の半径と下端に足すゆとり(ブロック)。
     */
    private static final double CROWN_MARGIN = 4.0;

    /** 巨大樹の樹冠の外で外した点の数(診断用)。 */
    private static int rejectedNotGiant;

    private CanopyDrips() {}

    static float level() {
        return level;
    }

    /** すべての状態を捨てる。 */
    static void clear() {
        POINTS.clear();
        DROPS.clear();
        TAKEN.clear();
        level = 0.0F;
    }

    static String describe() {
        // known counts every giant tree; known1 counts only those whose shape has been scanned.
        int known = 0;
        int known1 = 0;
        for (GiantTrees.Info g : GiantTrees.all()) {
            known++;
            if (g.scanned()) {
                known1++;
            }
        }
        return String.format("雨だれ %.2f 点 %d 滴 %d 巨大樹 %d(形あり %d)巨大樹の外で外した縁 %d",
                level, POINTS.size(), DROPS.size(),
                known, known1, rejectedNotGiant);
    }

    /**
     * 1 tick ぶん進める。
     *
     * 新しい点を探すのは降っている間だけ。止んだ後は level が 0 に下がるまで既存の点から滴を出し続ける。
     */
    static void tick(ClientLevel level1, LocalPlayer player) {
        AtmosphereLife.RainLookParams look = DesignData.atmosphere().rainLook();
        // With the effect off or no points allowed, all state is dropped each tick, so nothing
        // lingers when the effect is turned back on.
        if (!VisualQuality.waterLife() || !look.enabled() || look.dripMaxPoints() <= 0) {
            clear();
            return;
        }
        boolean raining = level1.m_46722_(1.0F) > 0.01F;
        if (raining) {
            // Rises 0.01 per tick, reaching 1 after 100 ticks of rain.
            CanopyDrips.level = Math.min(1.0F, CanopyDrips.level + 0.01F);
        } else {
            // Falls by 0.05 / dripSeconds per tick, so from 1 it reaches 0 after 20 × dripSeconds
            // ticks.
            CanopyDrips.level = Math.max(0.0F, CanopyDrips.level - 0.05F / look.dripSeconds());
        }

        // 遠すぎる点は捨て、その列の占有もほどく
        double keep = (double) RADIUS * RADIUS * 1.25 * 1.25;
        // keep is the square of 40 blocks (1.25 × RADIUS), which is 1600. Points farther than that
        // horizontally from the player are dropped and their column is freed so it can be found
        // again.
        POINTS.removeIf(p -> {
            double dx = p.x + 0.5 - player.m_20185_();
            double dz = p.z + 0.5 - player.m_20189_();
            boolean tooFar = dx * dx + dz * dz > keep;
            if (tooFar) {
                TAKEN.remove(BlockPos.m_121882_(p.x, 0, p.z));
            }
            return tooFar;
        });
        // Drops move before the intensity check, so drops already falling keep falling even on the
        // tick the points are cleared.
        moveDrops(level1);
        if (CanopyDrips.level <= 0.0F) {
            POINTS.clear();
            TAKEN.clear();
            return;
        }
        BlockPos.MutableBlockPos mutable = new BlockPos.MutableBlockPos();
        if (raining) {
            // Up to dripTries random columns are tried per tick, stopping once dripMaxPoints is
            // reached.
            for (int i = 0; i < look.dripTries() && POINTS.size() < look.dripMaxPoints(); i++) {
                findPoint(level1, player, mutable, look);
            }
        }
        // 点ごとの1 tick ぶんの出現数。止んだ後は level に比例して減る。
        float chance = (raining ? look.dripRainRate() : look.dripAfterRate() * CanopyDrips.level) * 0.05F;
        for (Point p : POINTS) {
            // Each whole unit of chance spawns one drop for certain, and the remainder spawns one
            // with that probability. For example, chance 1.3 gives one certain drop and a second
            // with probability 0.3.
            for (float left = chance; left > 0.0F; left -= 1.0F) {
                if (RANDOM.m_188501_() < left && DROPS.size() < MAX_DROPS) {
                    // Drops start at a random spot in the middle 0.6 of the block, 0.05 below the
                    // lowest leaf.
                    DROPS.add(new Drop(p.x + 0.2 + RANDOM.m_188500_() * 0.6, p.y - 0.05,
                            p.z + 0.2 + RANDOM.m_188500_() * 0.6, p.ground));
                }
            }
        }
    }

    /** 幹・枝・葉など木の一部か。 */
    static boolean isTreeBlock(BlockState state) {
        // Tag checks come first; only blocks they miss fall through to the name test.
        if (isLeaf(state) || state.m_204336_(BlockTags.f_13106_) || TreeCanopyGroundFinder.isTreePart(state)) {
            return true;
        }
        // タグのない木: ブロック名で判定
        String name = BuiltInRegistries.f_256975_.m_7981_(state.m_60734_()).m_135815_();
        // Matches the block's registry path: any path containing log, wood, leaves, branch or bark
        // counts as a tree block.
        return name.contains("log") || name.contains("wood") || name.contains("leaves") || name.contains("branch")
                || name.contains("bark");
    }

    /** 巨大樹の樹冠の中か。 */
    private static boolean inGiantCrown(double x, double z, double y) {
        // Returns true on the first tree that contains the point, testing trees in the order
        // GiantTrees.all() gives them.
        for (GiantTrees.Info g : GiantTrees.all()) {
            if (g.scanned()) {
                double dx = x - g.axisX();
                double dz = z - g.axisZ();
                double r = g.crownRadius() + CROWN_MARGIN;
                // A scanned tree matches inside its crown radius plus 4 and no lower than 4 below
                // its crown bottom; there is no upper height limit.
                if (dx * dx + dz * dz <= r * r && y >= g.crownBottomY() - CROWN_MARGIN) {
                    return true;
                }
            } else {
                // 形がまだない: 根元からの水平距離で判定
                double dx = x - g.originX();
                double dz = z - g.originZ();
                if (dx * dx + dz * dz <= UNSCANNED_RADIUS * UNSCANNED_RADIUS) {
                    return true;
                }
            }
        }
        // Counted only when no tree matches; the count is shown by describe().
        rejectedNotGiant++;
        return false;
    }

    /** 葉ブロック(バニラの葉タグか本 MOD の葉タグ)。 */
    private static boolean isLeaf(BlockState state) {
        return state.m_204336_(BlockTags.f_13035_) || state.m_204336_(ModTags.OVERGROWN_LEAVES);
    }

    /** ランダムな列を1本試し、条件を満たせば点を加える。 */
    private static void findPoint(ClientLevel level, LocalPlayer player, BlockPos.MutableBlockPos mutable, AtmosphereLife.RainLookParams look) {
        // Sample a random column in the square of ±RADIUS around the player.
        int x = Mth.m_14107_(player.m_20185_() + (RANDOM.m_188500_() * 2.0 - 1.0) * RADIUS);
        int z = Mth.m_14107_(player.m_20189_() + (RANDOM.m_188500_() * 2.0 - 1.0) * RADIUS);
        long column = BlockPos.m_121882_(x, 0, z);
        // Skip columns that already hold a point or are not loaded at the player's height.
        if (TAKEN.contains(column) || !level.m_46805_(mutable.m_122178_(x, Mth.m_14107_(player.m_20186_()), z))) {
            return;
        }
        // The heightmap gives the height one above the topmost motion-blocking block, so motionY -
        // 1 is the column's top block.
        int motionY = level.m_6924_(Heightmap.Types.MOTION_BLOCKING, x, z);
        // 列の一番上が葉で、そこに雨が降ること
        if (!isLeaf(level.m_8055_(mutable.m_122178_(x, motionY - 1, z)))) {
            return;
        }
        // Only columns whose biome gives rain at the top position qualify; snowy or dry columns
        // are rejected.
        if (level.m_204166_(mutable.m_122178_(x, motionY, z)).m_203334_().m_264600_(mutable) != Biome.Precipitation.RAIN) {
            return;
        }
        int bottom = motionY - 1;
        // Walk down through the leaf mass to its lowest leaf, at most 23 blocks below the top.
        while (bottom > motionY - 24 && isLeaf(level.m_8055_(mutable.m_122178_(x, bottom - 1, z)))) {
            bottom--;
        }
        // しずくは葉群の下面から落ちる; その下が空気でなければ点にしない
        if (!level.m_8055_(mutable.m_122178_(x, bottom - 1, z)).m_60795_()) {
            return;
        }
        // 下へ空気と当たり判定のないブロックを通り抜け、最初に当たったブロックを着地点にする。
        // 木のブロックに当たったら点にしない。
        double runoutY = Double.NaN;
        int ground = Integer.MIN_VALUE;
        // Search at most 79 blocks below the leaf underside, stopping above the level's minimum
        // height.
        for (int y = bottom - 1; y > bottom - 80 && y > level.m_141937_(); y--) {
            BlockState beneath = level.m_8055_(mutable.m_122178_(x, y, z));
            // Air, and blocks with an empty collision shape and no fluid, are passed through. A
            // fluid block stops the search, so drops can land on water.
            if (beneath.m_60795_() || (beneath.m_60808_(level, mutable).m_83281_() && beneath.m_60819_().m_76178_())) {
                continue;
            }
            if (isTreeBlock(beneath)) {
                return;
            }
            // 水たまりを置く面: 当たったブロックの上、なければそのブロック自身
            runoutY = TrunkRivulets.surfaceAt(level, mutable, x, y + 1, z);
            if (Double.isNaN(runoutY)) {
                runoutY = TrunkRivulets.surfaceAt(level, mutable, x, y, z);
            }
            ground = y + 1;
            break;
        }
        // Reject the column if no landing was found or if the fall from the leaf underside is
        // shorter than dripMinHeight.
        if (ground == Integer.MIN_VALUE || bottom - ground < look.dripMinHeight()) {
            return;
        }
        // 2ブロック先のどれかの列が葉群の下面以下なら、樹冠の縁に近い
        boolean open = false;
        for (Direction direction : new Direction[]{Direction.NORTH, Direction.SOUTH, Direction.EAST, Direction.WEST}) {
            // A column two blocks away whose top is at or below the leaf underside means open
            // space beside this column, so it lies near the canopy's edge.
            if (level.m_6924_(Heightmap.Types.MOTION_BLOCKING, x + direction.m_122429_() * 2, z + direction.m_122431_() * 2) <= bottom) {
                open = true;
                break;
            }
        }
        if (!open) {
            return;
        }
        // 巨大樹の樹冠の中だけに点を置く
        if (!inGiantCrown(x + 0.5, z + 0.5, bottom)) {
            return;
        }
        POINTS.add(new Point(x, z, bottom, ground));
        // Mark the column so later tries skip it until the point is removed.
        TAKEN.add(column);
        // 着地点に水たまりを残す
        if (!Double.isNaN(runoutY)) {
            // The puddle is added only when a surface was found.
            TrunkRivulets.addDripPuddle(x + 0.5, z + 0.5, runoutY, look.dripPuddleSpacing(), look.dripPuddleMax());
        }
    }
}
