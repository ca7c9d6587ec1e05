/*
 * Shows, on the client, one dark single-colour mob-shaped shadow at the edge of dense fog, fading
 * it in and dissolving it as the player approaches. Each client tick, onClientTick checks the
 * stage conditions, waits out a random schedule and calls place, which samples ground with
 * groundBelow, nearTrunk and a sight ray, then takes cached triangles from shape (a walk of the
 * GeckoLib bones). onRenderLevel draws the shared static figure in two depth passes, and on the
 * first draw capture renders a real entity into Catcher to swap in an animated pose. A render
 * exception sets broken, which stops both handlers for the session.
 */
package com.veltera.overgrownvegetation.client.atmosphere;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.veltera.overgrownvegetation.ModTags;
import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.client.phase.ClientPhaseState;
import com.veltera.overgrownvegetation.client.shader.PortRender;
import com.veltera.overgrownvegetation.client.shader.ShaderPacks;
import com.veltera.overgrownvegetation.data.AtmosphereScary;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.data.DirectorTable;
import com.veltera.overgrownvegetation.director.DirectorGates;
import com.veltera.overgrownvegetation.phase.TreeCanopyGroundFinder;
import com.veltera.overgrownvegetation.port.event.tick.ClientTickEvent;
import com.veltera.overgrownvegetation.registry.ModBiomes;

import it.unimi.dsi.fastutil.floats.FloatArrayList;
import it.unimi.dsi.fastutil.ints.IntArrayList;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector3f;

import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.cache.object.GeoCube;
import software.bernie.geckolib.cache.object.GeoQuad;
import software.bernie.geckolib.cache.object.GeoVertex;
import software.bernie.geckolib.core.state.BoneSnapshot;

/**
 * 霧の中のシルエット。濃霧の縁に、モブの形をした暗い単色の影をしばらく立たせる。
 * 近づくと溶けて消え、本物の G3 が近くにいる間は出さない。
 * 形は geo.json のモデルから三角形に起こし、初めて描くときに実体を一度描かせた姿勢があればそちらを使う。
 * テクスチャは貼らない。
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", value = Dist.CLIENT)
public final class FogFigures {
    private FogFigures() {
    }

    private static final RandomSource RANDOM = RandomSource.m_216327_();
    private static final float FADE_IN = 4.0f;
    private static final float FADE_OUT = 5.0f;

    /**
     * One shadow's mutable state: the tick handler advances age, alpha and leaving, while draw
     * reads position, yaw and tris and may replace tris once. Position is the block-space foot
     * point; tris are model coordinates already multiplied by the species render scale.
     */
    private static final class Figure {
        double x, y, z; // 足元の位置
        float yaw; // 向き(ラジアン)
        float[] tris; // 三角形の頂点(x, y, z の3つ組 — 足元原点)
        String species; // どの種の影か
        float age; // 出てからの秒数
        float alpha; // 0..1(フェード)
        boolean leaving;
        /** 近づいても消えない(force で置いたもの) */
        boolean pinned;
        /** 実体を描かせて姿勢を取りに行ったか(一度だけ)。取れなければ geo.json の素の姿勢のまま。 */
        boolean posed;
    }

    /**
     * The single active shadow or null, so at most one exists at a time; the render handler copies
     * it into a local so one draw works on one figure even if the tick handler clears it.
     */
    private static Figure figure;
    /**
     * Level time at which the next placement may be tried; -1 means unscheduled, and the tick
     * handler then sets a half-length first wait.
     */
    private static long nextAt = -1L;
    /**
     * Session totals read only by describe; both counters are only ever incremented.
     */
    private static int shown;
    private static int vanishedByApproach;
    /** 直近で出せなかった理由(describe に出す)。 */
    private static String lastFail = "";
    /** 探索で落ちた回数の内訳(調査用) */
    private static int failTrunk, failSight;
    /** 一度例外が出たセッションでは出さない(毎フレーム落とすより黙る) */
    private static boolean broken;

    /** 出現条件を飛ばして常に出せる状態にする(動作確認用)。 */
    public static boolean devAlways;
    /** 種→三角形(x,y,z)キャッシュ。 */
    private static final Map<String, float[]> SHAPES = new HashMap<>();
    /** 姿勢取りで例外が出た回数。3回で諦める。 */
    private static int captureFails;
    /** 姿勢取りで、写す前に空描きする tick 数。 */
    private static final int SETTLE_TICKS = 40;

    /**
     * Runs every client tick. With a figure present it ages it by one tick, decides whether it
     * should start leaving, and steps alpha toward a target. Without one it waits for nextAt and
     * tries to place a new figure on every tenth tick. Pausing or broken freezes everything, alpha
     * included.
     */
    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        // No world or player: drop the figure and reset the schedule, so re-entering a world
        // starts again with a half-length wait.
        if (level == null || mc.f_91074_ == null) {
            figure = null;
            nextAt = -1L;
            return;
        }
        if (mc.m_91104_() || broken) {
            return;
        }
        AtmosphereScary.Figures cfg = DesignData.atmosphere().scary().figures();
        // Evaluated even while a figure is shown, so a change in conditions makes the current
        // shadow leave.
        boolean ok = stage(level, cfg);
        long now = level.m_46467_();

        if (figure != null) {
            float vis = visibility();
            // Horizontal distance only; a height difference between player and shadow does not
            // count.
            double d = Math.sqrt(Mth.m_144952_(mc.f_91074_.m_20185_() - figure.x)
                    + Mth.m_144952_(mc.f_91074_.m_20189_() - figure.z));
            figure.age += 0.05f; // 1tick = 0.05秒
            // Pinned figures (placed by force with a positive distance) skip every fade and expiry
            // test; only clear, force, a world change or broken removes them.
            if (figure.pinned) {
                figure.alpha = 1f; // 近づいても消えない
                return;
            }
            // 近づくと溶け始める
            if (!figure.leaving && d < vis * cfg.vanishFraction()) {
                figure.leaving = true;
                vanishedByApproach++;
            }
            // 寿命切れ・条件外れ・離れすぎでも去る
            if (!figure.leaving && (figure.age > cfg.lifeSeconds() || !ok || d > vis * 1.6f)) {
                figure.leaving = true;
            }
            // 本物の G3 が近くにいたら去る
            if (!figure.leaving && now % 10L == 0L && realNear(level, mc.f_91074_)) {
                figure.leaving = true;
            }
            float target;
            if (figure.leaving) {
                // 去るときは距離に応じて薄れる
                float fade = Mth.m_14036_((float) ((d / vis - (cfg.vanishFraction() - cfg.vanishBand())) / cfg.vanishBand()),
                        0f, 1f);
                target = Math.min(figure.alpha - 0.01f, fade);
            } else {
                // Fading in adds 0.0125 per tick, so full opacity takes 80 ticks, four seconds.
                target = Math.min(1f, figure.alpha + 0.0125f);
            }
            figure.alpha = Math.max(0f, target);
            // Fully faded: remove the figure and schedule the next one a full random wait away.
            if (figure.leaving && figure.alpha <= 0.001f) {
                figure = null;
                nextAt = now + wait(cfg);
            }
            return;
        }

        // Outside the conditions the schedule is cleared, so when they return the first wait is
        // half length again.
        if (!ok || !cfg.enabled()) {
            nextAt = -1L;
            return;
        }
        if (nextAt < 0) {
            nextAt = now + wait(cfg) / 2L;
        }
        // After the wait, attempts happen only on every tenth tick, which bounds the cost of the
        // 7x7 column searches.
        if (now < nextAt || now % 10L != 0L) {
            return;
        }
        if (realNear(level, mc.f_91074_)) { // 本物の G3 が近くにいる間は出さない
            lastFail = "本物の G3 が近くにいる";
            // 200 ticks is 10 seconds.
            nextAt = now + 200L; // いなくなるのを10秒待つ
            return;
        }
        // Eight random directions per attempt, overgrown biomes only. On failure nextAt stays put,
        // so the next tenth tick retries, and lastFail keeps the last reason.
        Figure placed = place(level, mc.f_91074_, cfg, 8, true);
        if (placed != null) {
            figure = placed;
            shown++;
        }
    }

    /**
     * Returns whether a shadow may appear; devAlways bypasses every test. Time of day is reduced
     * modulo 24000 and the window wraps past midnight: 23500 and 6000 pass, 18000 fails.
     */
    private static boolean stage(ClientLevel level, AtmosphereScary.Figures cfg) {
        if (devAlways) {
            return true;
        }
        long t = Math.floorMod(level.m_46468_(), 24000L);
        return DenseFog.amount() >= cfg.minFog()
                && (t >= 23000L || t <= 12000L)             // 夜明け前から日没まで
                && ForestPresence.underground() < 0.3f      // 地下ではない
                && Atmosphere.enabled(level)
                && !ShaderPacks.active()                    // 外部シェーダー中は出さない
                && lurkerTerritory(level);
    }

    /** G3 の波が解放済みで、プレイヤーが汚染地帯にいるか。 */
    private static boolean lurkerTerritory(ClientLevel level) {
        // True only when the director table is enabled, the G3 wave gate is open for the client's
        // current phase, and the biome at the player's block is overgrown-like.
        Minecraft mc = Minecraft.m_91087_();
        DirectorTable table = DesignData.director();
        return mc.f_91074_ != null && table.enabled
                && DirectorGates.open(table.gates, DirectorGates.Gate.WAVE_G3, ClientPhaseState.phase())
                && ModBiomes.isOvergrownLike(level.m_204166_(mc.f_91074_.m_20183_()));
    }

    /** 本物の G3 が近くにいるか。 */
    private static boolean realNear(ClientLevel level, LocalPlayer player) {
        // Grows the player's bounding box by 1.6 times visibility horizontally and 24 blocks
        // vertically and looks for any entity whose type carries the GROUP_3 tag.
        double r = visibility() * 1.6;
        return !level.m_6249_((Entity) null,
                player.m_20191_().m_82377_(r, 24.0, r),
                e -> e.m_6095_().m_204039_(ModTags.GROUP_3)).isEmpty();
    }

    /** 次の出現までの tick 数: everySeconds * (0.5 + rand()) 秒 */
    private static long wait(AtmosphereScary.Figures cfg) {
        // Example: everySeconds 60 gives 1200 ticks scaled by a factor from 0.5 to 1.5, so 600 to
        // 1800 ticks.
        return (long) (cfg.everySeconds() * 20f * (0.5f + RANDOM.m_188501_()));
    }

    /** 濃霧の見通し距離。最低8ブロック。 */
    private static float visibility() {
        // The floor of 8 keeps every distance threshold derived from visibility from collapsing
        // when the fog setting is small or zero.
        return Math.max(8f, DesignData.atmosphere().denseFog().visibility());
    }

    /**
     * Tries up to tries random points ahead of the player; for each it searches a 7x7 grid of
     * columns for a visible standing spot near a trunk, and returns the first one whose randomly
     * chosen species has a shape. overgrownOnly is false only when called from force. Each failing
     * check overwrites lastFail, so the reported reason comes from the last try.
     */
    private static Figure place(ClientLevel level, LocalPlayer player, AtmosphereScary.Figures cfg,
                                int tries, boolean overgrownOnly) {
        float vis = visibility();
        Vec3 eye = player.m_146892_();
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        for (int t = 0; t < tries; t++) {
            // 視線の前方 ±60° のどこか
            double fov = player.m_146908_() + 90f + (RANDOM.m_188501_() - 0.5f) * 120f;
            // Distance is a random point between nearFraction and farFraction of visibility; the
            // max keeps the range ordered if farFraction is smaller. Example vis 16 with 0.6..1.0:
            // 9.6 to 16 blocks.
            double r = vis * Mth.m_14179_(RANDOM.m_188501_(), cfg.nearFraction(),
                    Math.max(cfg.nearFraction(), cfg.farFraction()));
            double fx = eye.f_82479_ + Math.cos(Math.toRadians(fov)) * r;
            double fz = eye.f_82481_ + Math.sin(Math.toRadians(fov)) * r;
            int bx = Mth.m_14107_(fx);
            int bz = Mth.m_14107_(fz);
            // Only the candidate column's chunk is checked; neighbours in the 7x7 grid are read
            // without this test.
            if (!level.m_46805_(m.m_122178_(bx, 0, bz))) {
                lastFail = "読み込まれていない";
                continue;
            }
            int groundY = Integer.MIN_VALUE;
            int takeX = 0;
            int takeZ = 0;
            String miss = "立てる地面が無い";
            // 候補の周り7x7を探す
            for (int ox = -3; ox <= 3; ox++) {
                for (int oz = -3; oz <= 3; oz++) {
                    // Ground is sought from 6 blocks above eye level downward.
                    int y = groundBelow(level, m, bx + ox, Mth.m_14107_(eye.f_82480_) + 6, bz + oz);
                    if (y == Integer.MIN_VALUE) {
                        continue;
                    }
                    // y+1 is the block the shadow stands in; ground putting it more than 9 blocks
                    // from eye height is rejected.
                    if (Math.abs((y + 1) - eye.f_82480_) > 9) {
                        continue; // 目の高さから離れすぎた地面は使わない
                    }
                    if (overgrownOnly && !ModBiomes.isOvergrownLike(level.m_204166_(m.m_122178_(bx + ox, y + 1, bz + oz)))) {
                        miss = "汚染地帯の外";
                        continue;
                    }
                    if (!nearTrunk(level, m, bx + ox, y + 1, bz + oz)) {
                        miss = "幹のそばでない";
                        failTrunk++;
                        continue;
                    }
                    // Sight target: column centre, 1.2 blocks above the ground surface.
                    Vec3 vm = new Vec3(bx + ox + 0.5, y + 2.2, bz + oz + 0.5);
                    // Any block hit on its visual shape between the eye and that point rejects the
                    // column; fluids are ignored by the ray.
                    if (level.m_45547_(new ClipContext(eye, vm, ClipContext.Block.VISUAL,
                            ClipContext.Fluid.NONE, player)).m_6662_() != HitResult.Type.MISS) {
                        miss = "見通せない";
                        failSight++;
                        continue; // 目から見通せる所にだけ立つ
                    }
                    groundY = y;
                    takeX = bx + ox;
                    takeZ = bz + oz;
                    break;
                }
                if (groundY != Integer.MIN_VALUE) {
                    break;
                }
            }
            if (groundY == Integer.MIN_VALUE) {
                lastFail = miss;
                continue;
            }
            String pick = cfg.species().get(RANDOM.m_188503_(cfg.species().size()));
            float[] tris = shape(pick);
            if (tris == null) {
                lastFail = "形が無い " + pick;
                continue;
            }
            Figure f = new Figure();
            f.x = takeX + 0.5;
            f.y = groundY + 1.0;
            f.z = takeZ + 0.5;
            // atan2 of the offset toward the eye, in radians, turns the shadow to face the player;
            // up to ±0.45 rad of jitter is added.
            f.yaw = (float) (Math.atan2(eye.f_82479_ - f.x, eye.f_82481_ - f.z) + (RANDOM.m_188501_() - 0.5f) * 0.9f);
            f.tris = tris;
            f.species = pick;
            lastFail = "";
            return f;
        }
        return null;
    }

    /**
     * top から下へ最大20ブロック探し、3ブロック以上の空きの下にある立てる地面の高さを返す。
     * 葉や木の一部は地面にしない。見つからなければ Integer.MIN_VALUE。
     */
    private static int groundBelow(ClientLevel level, BlockPos.MutableBlockPos m, int x, int top, int z) {
        // airRun counts consecutive free (non-solid, fluid-free) blocks going down. A non-free
        // block after at least three of them is ground unless it holds fluid, is tagged as leaves
        // or is a tree part; any other non-free block resets the count. Example: top 70, free 70
        // to 67, stone at 66 returns 66; leaves at 66 reset and the scan goes on below. The loop
        // stops after 20 blocks or at the level's minimum height.
        int airRun = 0;
        for (int y = top; y > top - 20 && y > level.m_141937_(); y--) {
            BlockState s = level.m_8055_(m.m_122178_(x, y, z));
            boolean free = !s.m_280555_() && s.m_60819_().m_76178_();
            if (free) {
                airRun++;
                continue;
            }
            if (airRun >= 3 && s.m_60819_().m_76178_()
                    && !s.m_204336_(BlockTags.f_13035_) && !TreeCanopyGroundFinder.isTreePart(s)) {
                return y;
            }
            airRun = 0;
        }
        return Integer.MIN_VALUE;
    }

    /** 四方が足元・その上とも塞がっておらず、周囲3ブロック以内に原木があるか。 */
    private static boolean nearTrunk(ClientLevel level, BlockPos.MutableBlockPos m, int x, int y, int z) {
        // First the four horizontal neighbours, at feet and head height, must all be non-solid so
        // the shadow stands in the open; then any log-tagged block at either height in the
        // surrounding 7x7, centre excluded, accepts the spot.
        for (Direction dir : Direction.Plane.HORIZONTAL) {
            if (level.m_8055_(m.m_122178_(x + dir.m_122429_(), y, z + dir.m_122431_())).m_280555_()
                    || level.m_8055_(m.m_122178_(x + dir.m_122429_(), y + 1, z + dir.m_122431_()))
                    .m_280555_()) {
                return false;
            }
        }
        for (int ox = -3; ox <= 3; ox++) {
            for (int oz = -3; oz <= 3; oz++) {
                if ((ox != 0 || oz != 0)
                        && (level.m_8055_(m.m_122178_(x + ox, y, z + oz)).m_204336_(BlockTags.f_13106_)
                        || level.m_8055_(m.m_122178_(x + ox, y + 1, z + oz)).m_204336_(BlockTags.f_13106_))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * geo.json のボーンを再帰的に歩いて、初期姿勢の三角形を起こす(種ごとにキャッシュ)。
     * モデルが無い・空なら null。
     */
    private static float[] shape(String pick) {
        // Only successes are cached, so a missing or empty model is looked up again on every call.
        float[] hit = SHAPES.get(pick);
        if (hit != null) {
            return hit;
        }
        // The species string names both the geo file and, through renderScale, the entity class,
        // so it must match both.
        ResourceLocation geo = OvergrownVegetation.id("geo/" + pick + ".geo.json");
        BakedGeoModel model = GeckoLibCache.getBakedModels().get(geo);
        if (model == null) {
            return null;
        }
        FloatArrayList tris = new FloatArrayList();
        // Each top-level bone starts from the identity matrix; walk appends nine floats per
        // triangle.
        for (GeoBone bone : model.topLevelBones()) {
            walk(bone, new Matrix4f(), tris);
        }
        if (tris.isEmpty()) {
            return null;
        }
        float[] out = tris.toFloatArray();
        // エンティティの描画倍率に合わせる
        float scale = renderScale(pick);
        for (int i = 0; i < out.length; i++) {
            out[i] *= scale;
        }
        SHAPES.put(pick, out);
        return out;
    }

    /** 種のエンティティクラスの RENDER_SCALE。読めなければ 1。 */
    private static float renderScale(String pick) {
        try {
            // Example: pick "wisp" reads the public static float RENDER_SCALE of class WispEntity
            // in the entity package. A missing class or field, a non-float field, or an empty pick
            // (charAt throws) all yield 1.
            String className = Character.toUpperCase(pick.charAt(0)) + pick.substring(1) + "Entity";
            return Class.forName("com.veltera.overgrownvegetation.entity." + className).getField("RENDER_SCALE").getFloat(null);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return 1.0f;
        }
    }

    /**
     * Appends triangles for this bone's cubes, then recurses into children with this bone's pose
     * as their parent, so transforms accumulate down the hierarchy. Pivots are in pixels and
     * divided by 16 to get blocks.
     */
    private static void walk(GeoBone bone, Matrix4f parent, FloatArrayList out) {
        // 動かす前の姿勢(initialSnapshot)があればそれを使う
        BoneSnapshot s = bone.getInitialSnapshot();
        // The snapshot holds the rest rotation; without one the bone's current rotation is used.
        float rotX = s != null ? s.getRotX() : bone.getRotX();
        float rotY = s != null ? s.getRotY() : bone.getRotY();
        float rotZ = s != null ? s.getRotZ() : bone.getRotZ();
        // pivot 周りに Z→Y→X の順で回す(pivot はピクセル単位なので /16)
        Matrix4f pose = new Matrix4f(parent)
                .translate(bone.getPivotX() / 16f, bone.getPivotY() / 16f, bone.getPivotZ() / 16f)
                .rotateZ(rotZ).rotateY(rotY).rotateX(rotX)
                .translate(-bone.getPivotX() / 16f, -bone.getPivotY() / 16f, -bone.getPivotZ() / 16f);
        Vector3f v = new Vector3f();
        for (GeoCube cube : bone.getCubes()) {
            Vec3 size = cube.size();
            // Boxes thinner than 0.02 on any axis are skipped.
            if (Math.min(size.f_82479_, Math.min(size.f_82480_, size.f_82481_)) < 0.02) {
                continue; // 厚みがほぼ無い箱は飛ばす
            }
            // Each cube turns about its own pivot in the same Z, Y, X order as the bones.
            Matrix4f m = new Matrix4f(pose)
                    .translate((float) cube.pivot().f_82479_ / 16f, (float) cube.pivot().f_82480_ / 16f,
                            (float) cube.pivot().f_82481_ / 16f)
                    .rotateZ((float) cube.rotation().f_82481_).rotateY((float) cube.rotation().f_82480_)
                    .rotateX((float) cube.rotation().f_82479_)
                    .translate(-(float) cube.pivot().f_82479_ / 16f, -(float) cube.pivot().f_82480_ / 16f,
                            -(float) cube.pivot().f_82481_ / 16f);
            for (GeoQuad quad : cube.quads()) {
                if (quad == null) {
                    continue;
                }
                GeoVertex[] vs = quad.vertices();
                // 18 floats per quad; null quads are skipped above.
                for (int i : new int[]{0, 1, 2, 0, 2, 3}) { // 四角 → 三角2つ
                    m.transformPosition(vs[i].position(), v);
                    out.add(v.x);
                    out.add(v.y);
                    out.add(v.z);
                }
            }
        }
        for (GeoBone child : bone.getChildBones()) {
            walk(child, pose, out);
        }
    }

    /** 描画を受け止めて、四角形の頂点と法線だけを集める VertexConsumer。 */
    private static final class Catcher implements VertexConsumer {
        /**
         * Receives an entity renderer's vertex stream and keeps only positions and one normal per
         * face, ignoring colour, UV, overlay and light. It relies on the renderer emitting quads
         * of four vertices in order, with each vertex's position before its normal.
         */
        private final FloatArrayList quads = new FloatArrayList(); // 12 = 1面 (x,y,z × 4頂点)
        private final FloatArrayList normals = new FloatArrayList();
        /**
         * Number of positions received; vertices/4 is the face count.
         */
        private int vertices;

        @Override
        public VertexConsumer m_5483_(double x, double y, double z) {
            this.quads.add((float) x);
            this.quads.add((float) y);
            this.quads.add((float) z);
            this.vertices++;
            return this;
        }

        @Override
        public VertexConsumer m_6122_(int r, int g, int b, int a) {
            return this;
        }

        @Override
        public VertexConsumer m_7421_(float u, float v) {
            return this;
        }

        @Override
        public VertexConsumer m_7122_(int u, int v) {
            return this;
        }

        @Override
        public VertexConsumer m_7120_(int u, int v) {
            return this;
        }

        @Override
        public VertexConsumer m_5601_(float nx, float ny, float nz) {
            // 各面の4頂点目の法線を面の法線として1つだけ覚える
            if ((this.vertices % 4) == 0 && this.vertices > 0
                    && this.normals.size() < (this.vertices / 4) * 3) {
                this.normals.add(nx);
                this.normals.add(ny);
                this.normals.add(nz);
            }
            return this;
        }

        @Override
        public void m_5752_() {
        }

        @Override
        public void m_7404_(int r, int g, int b, int a) {
        }

        @Override
        public void m_141991_() {
        }

        /**
         * 集めた四角形を三角形に直す。退化面は捨て、中心がほぼ重なる面の対は、
         * 法線が逆向きなら両方、同じ向きなら後の方を捨てる。
         */
        float[] triangles() {
            // qn drops any trailing partial quad. The renderer's normals are used only if one was
            // stored for every face; otherwise each face's normal is the cross product of its
            // edges from vertex 0 to 1 and 0 to 3.
            int qn = this.vertices / 4;
            // elements() is the backing array and may be longer than the data, but every index
            // read stays below qn*12.
            float[] q = this.quads.elements();
            boolean normalsMatch = this.normals.size() >= qn * 3;
            float[] n = this.normals.elements();
            boolean[] drop = new boolean[qn];
            float[] center = new float[qn * 3];
            float[] row = new float[qn * 3];
            // 面の中心を格子に丸めたキーで候補を囲う
            HashMap<Long, IntArrayList> cells = new HashMap<>();
            for (int a = 0; a < qn; a++) {
                float e1x = q[a * 12 + 3] - q[a * 12];
                float e1y = q[a * 12 + 4] - q[a * 12 + 1];
                float e1z = q[a * 12 + 5] - q[a * 12 + 2];
                float e2x = q[a * 12 + 9] - q[a * 12];
                float e2y = q[a * 12 + 10] - q[a * 12 + 1];
                float e2z = q[a * 12 + 11] - q[a * 12 + 2];
                float nx = e1y * e2z - e1z * e2y;
                float ny = e1z * e2x - e1x * e2z;
                float nz = e1x * e2y - e1y * e2x;
                float len = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
                // A near-zero cross product means a collapsed face; it is dropped and left out of
                // the buckets.
                if (len < 1.0E-5f) {
                    drop[a] = true; // 退化面
                    continue;
                }
                for (int axis = 0; axis < 3; axis++) {
                    center[a * 3 + axis] = 0.25f * (q[a * 12 + axis] + q[a * 12 + 3 + axis]
                            + q[a * 12 + 6 + axis] + q[a * 12 + 9 + axis]);
                }
                if (normalsMatch) {
                    row[a * 3] = n[a * 3];
                    row[a * 3 + 1] = n[a * 3 + 1];
                    row[a * 3 + 2] = n[a * 3 + 2];
                } else {
                    row[a * 3] = nx / len;
                    row[a * 3 + 1] = ny / len;
                    row[a * 3 + 2] = nz / len;
                }
                long cell =
                        (long) Math.round(center[a * 3] * 64f) * 73856093L
                      ^ (long) Math.round(center[a * 3 + 1] * 64f) * 19349663L
                      ^ (long) Math.round(center[a * 3 + 2] * 64f) * 83492791L;
                cells.computeIfAbsent(cell, key -> new IntArrayList()).add(a);
            }
            for (IntArrayList bucket : cells.values()) {
                for (int ia = 0; ia < bucket.size(); ia++) {
                    for (int ib = ia + 1; ib < bucket.size(); ib++) {
                        int a = bucket.getInt(ia);
                        int b = bucket.getInt(ib);
                        float dist = Math.abs(center[a * 3] - center[b * 3])
                                + Math.abs(center[a * 3 + 1] - center[b * 3 + 1])
                                + Math.abs(center[a * 3 + 2] - center[b * 3 + 2]);
                        // Sum of per-axis differences; 0.004 blocks is the tolerance for calling
                        // two centres the same.
                        if (dist > 0.004f) {
                            continue;
                        }
                        float dot = row[a * 3] * row[b * 3] + row[a * 3 + 1] * row[b * 3 + 1]
                                + row[a * 3 + 2] * row[b * 3 + 2];
                        // Pairs with a dot between -0.9 and 0.9 are both kept.
                        if (dot < -0.9f) {
                            // 向かい合う同位置の面は両方出さない
                            drop[a] = true;
                            drop[b] = true;
                        } else if (dot > 0.9f) {
                            // 同じ向きの重複は一枚だけ残す
                            drop[b] = true;
                        }
                    }
                }
            }
            FloatArrayList out = new FloatArrayList();
            int[] tri = {0, 1, 2, 0, 2, 3};
            // Surviving faces use the same 0-1-2, 0-2-3 split as walk.
            for (int a = 0; a < qn; a++) {
                if (drop[a]) {
                    continue;
                }
                for (int i : tri) {
                    out.add(q[a * 12 + i * 3]);
                    out.add(q[a * 12 + i * 3 + 1]);
                    out.add(q[a * 12 + i * 3 + 2]);
                }
            }
            return out.toFloatArray();
        }
    }

    /**
     * 実体を作ってその場で何tickか描かせ、その姿勢の三角形を取る。
     * 取れた三角形は向きも込みなので、そのときは影の yaw を 0 にする。取れなければ null。
     */
    private static float[] capture(Figure f) {
        // Creates an entity of the species' registered type, places it at the figure with body and
        // head turned to the figure's yaw, renders it SETTLE_TICKS times into throwaway Catchers
        // while bumping its tick count so animations advance, then renders once more into a kept
        // Catcher. The result carries the body rotation, which is why yaw is zeroed when at least
        // three vertices came back. After three exceptions capture always returns null.
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        if (level == null || captureFails >= 3) {
            return null;
        }
        try {
            EntityType<?> type = BuiltInRegistries.f_256780_
                    .m_6612_(OvergrownVegetation.id(f.species)).orElse(null);
            Entity dummy = type == null ? null : type.m_20615_(level);
            if (dummy == null) {
                return null;
            }
            // The figure's radians convert to degrees with the opposite sign: yaw 0.5 rad becomes
            // about -28.6 degrees.
            float bodyYaw = (float) -Math.toDegrees(f.yaw);
            dummy.m_7678_(f.x, f.y, f.z, bodyYaw, 0f);
            dummy.m_146867_(); // 前tickの位置・向きを揃える
            dummy.m_5616_(bodyYaw);
            dummy.m_5618_(bodyYaw);
            if (dummy instanceof LivingEntity le) {
                le.f_20884_ = bodyYaw;
                le.f_20886_ = bodyYaw;
            }
            dummy.m_6853_(true);
            dummy.m_20242_(f.pinned);
            EntityRenderer<? super Entity> renderer = mc.m_91290_().m_114382_(dummy);
            float pt = 1f;
            for (int i = 0; i < SETTLE_TICKS; i++) {
                dummy.f_19797_++; // tick を進めてアニメーションを回す
                // Each warm-up render gets a fresh Catcher and PoseStack, so nothing from these
                // passes is kept.
                renderer.m_7392_(dummy, bodyYaw, pt, new PoseStack(), b -> new Catcher(), 0xF000F0);
            }
            Catcher c = new Catcher();
            renderer.m_7392_(dummy, bodyYaw, pt, new PoseStack(), sink -> c, 0xF000F0);
            // The entity is discarded once its geometry has been taken.
            dummy.m_146870_();
            float[] tris = c.triangles();
            if (tris == null || tris.length < 9) {
                return tris;
            }
            f.yaw = 0f;
            return tris;
        } catch (RuntimeException e) {
            captureFails++;
            OvergrownVegetation.LOGGER.warn("霧の中のシルエット: {} の立ち姿を取れなかった(動かす前の姿勢を使う)",
                    f.species, e);
            return null;
        }
    }

    /**
     * Draws only in the after-particles stage, only for a figure with visible alpha, and only
     * while the camera is not inside fluid or similar fog. A runtime exception sets broken and
     * drops the figure, ending the feature for the session.
     */
    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        Figure f = figure;
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES || f == null
                || f.alpha <= 0.002f || broken) {
            return;
        }
        // 水中・溶岩中などでは出さない
        if (event.getCamera().m_167685_() != FogType.NONE) {
            return;
        }
        try {
            draw(event, f);
        } catch (RuntimeException e) {
            broken = true;
            figure = null;
            OvergrownVegetation.LOGGER.error("霧の中のシルエットで例外が出たので、このセッションでは出さない", e);
        }
    }

    /**
     * Builds camera-relative vertices for the figure, tints them by darkness, fog and night, and
     * on the first draw lets capture replace the triangles.
     */
    private static void draw(RenderLevelStageEvent event, Figure f) {
        ShaderInstance shader = GameRenderer.m_172811_();
        if (shader == null) {
            return;
        }
        AtmosphereScary.Figures cfg = DesignData.atmosphere().scary().figures();
        // カメラ相対の座標で描く
        Vec3 cam = event.getCamera().m_90583_();
        // The rotation below maps model (px, pz) to (px*cos + pz*sin, -px*sin + pz*cos); with yaw
        // π/2, model +Z lands on world +X.
        float cy = Mth.m_14031_(f.yaw);
        float cx = Mth.m_14089_(f.yaw);
        float ox = (float) (f.x - cam.f_82479_);
        float oy = (float) (f.y - cam.f_82480_);
        float oz = (float) (f.z - cam.f_82481_);
        // 霧の掛かり具合は上半身の高さまでの距離で測る
        float centerY = oy + 1.5f;
        float dist = Mth.m_14116_(ox * ox + centerY * centerY + oz * oz);
        // Example: alpha 1, darkness 0.8, fog amount 0.25 at that distance gives 0.8 * 0.75 = 0.6.
        float alpha = f.alpha
                * cfg.darkness()
                // 霧が濃いほど薄くする。devAlways で霧が無いときは霧で薄めない
                * (1f - (devAlways && DenseFog.amount() < 0.01f
                        ? 0f
                        : MistView.fogAmount(dist * cfg.hazeEase())));
        if (alpha <= 0.003f) {
            return;
        }
        // 夜ほど影の色を暗くする
        float night = Minecraft.m_91087_().f_91073_ != null
                ? SunLight.night(Minecraft.m_91087_().f_91073_, 1.0f) : 0f;
        // night 0 gives full colour, night 1 gives 30 %, night 0.5 gives 65 %.
        float light = Mth.m_14179_(night, 1.0f, 0.3f);
        // posed is set before capture, so a failed capture is not retried each frame and the
        // geo.json shape stays.
        if (!f.posed) {
            f.posed = true;
            float[] captured = capture(f);
            if (captured != null && captured.length >= 9) {
                f.tris = captured;
            }
        }
        float[] tris = f.tris;

        Matrix4f view = new Matrix4f(PortRender.modelView(event));
        Matrix4f proj = new Matrix4f(event.getProjectionMatrix());

        RenderSystem.enableDepthTest();
        RenderSystem.disableCull();
        // 二度描き: ①色を出さず深度だけ書く ②深度が一致する最前面にだけ色を積む(重なった面で濃くならない)
        for (int pass = 0; pass < 2; pass++) {
            BufferBuilder bb = PortRender.begin(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85815_);
            for (int i = 0; i < tris.length; i += 3) {
                float px = tris[i];
                float py = tris[i + 1];
                float pz = tris[i + 2];
                // Y軸回りに yaw だけ回して置く
                bb.m_5483_(ox + px * cx + pz * cy, oy + py, oz - px * cy + pz * cx)
                        .m_85950_(cfg.red() * light, cfg.green() * light, cfg.blue() * light, alpha)
                        .m_5752_();
            }
            BufferBuilder.RenderedBuffer mesh = bb.m_231168_();
            // A null mesh ends drawing; the state reset after the loop still runs.
            if (mesh == null) {
                break;
            }
            if (pass == 0) {
                RenderSystem.colorMask(false, false, false, false);
                RenderSystem.depthMask(true);
                RenderSystem.depthFunc(515); // GL_LEQUAL
                RenderSystem.disableBlend();
            } else {
                RenderSystem.colorMask(true, true, true, true);
                RenderSystem.depthMask(false);
                RenderSystem.depthFunc(514); // GL_EQUAL
                RenderSystem.enableBlend();
                RenderSystem.defaultBlendFunc();
            }
            PortRender.setDefaultUniforms(shader, VertexFormat.Mode.TRIANGLES, view, proj,
                    Minecraft.m_91087_().m_91268_());
            shader.m_173363_();
            BufferUploader.m_231209_(mesh); // バッファはパスごとに作り直す
            shader.m_173362_();
        }
        // Puts back colour writes, LEQUAL depth, depth writes, culling on and blending off,
        // whatever pass was last.
        RenderSystem.colorMask(true, true, true, true);
        RenderSystem.depthFunc(515);
        RenderSystem.depthMask(true);
        RenderSystem.enableCull();
        RenderSystem.disableBlend();
    }

    // ===== 動作確認用

    /**
     * 影を今すぐ出す。dist > 0 ならプレイヤーの正面 dist ブロック(足場は下へ探す)に
     * 近づいても消えない影を置く。dist <= 0 なら周囲を探して置く(汚染地帯の判定は飛ばす・近づくと消える)。
     * species が空なら設定の種から選ぶ。返すのは結果の一言。
     */
    public static String force(String species, double dist) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null) {
            return "ワールドの中で";
        }
        AtmosphereScary.Figures cfg = DesignData.atmosphere().scary().figures();
        Figure f;
        if (dist > 0) {
            String pick = species != null && !species.isEmpty()
                    ? species : cfg.species().get(RANDOM.m_188503_(cfg.species().size()));
            float[] tris = shape(pick);
            if (tris == null) {
                return "形が無い(まだ読み込まれていない種か、名前違い): " + pick;
            }
            // 視線を水平に正規化する — 下を向いていても dist を水平距離に保つ
            Vec3 look = mc.f_91074_.m_20154_();
            // Example: looking down with look (0, -0.866, 0.5) gives hz 0.5, so the step is one
            // block of +Z per block and dist 10 lands 10 blocks ahead horizontally; the 0.001
            // floor covers looking straight down.
            double hz = Math.max(0.001, Math.sqrt(look.f_82479_ * look.f_82479_ + look.f_82481_ * look.f_82481_));
            f = new Figure();
            f.x = mc.f_91074_.m_20185_() + look.f_82479_ / hz * dist;
            f.z = mc.f_91074_.m_20189_() + look.f_82481_ / hz * dist;
            int gy = groundBelow(mc.f_91073_, new BlockPos.MutableBlockPos(), Mth.m_14107_(f.x),
                    Mth.m_14107_(mc.f_91074_.m_20188_()) + 6, Mth.m_14107_(f.z));
            // No ground within 20 blocks below eye+6: the shadow stands at the player's foot
            // height.
            f.y = gy == Integer.MIN_VALUE ? mc.f_91074_.m_20186_() : gy + 1.0;
            f.yaw = (float) Math.atan2(mc.f_91074_.m_20185_() - f.x, mc.f_91074_.m_20189_() - f.z);
            f.tris = tris;
            f.species = pick;
            f.alpha = 1f;
            f.pinned = true; // 近づいても消えない
        } else {
            // 200 tries without the biome test. The figure is not pinned, so if stage conditions
            // fail, the next tick sets it leaving.
            f = place(mc.f_91073_, mc.f_91074_, cfg, 200, false);
            if (f == null) {
                return "置ける所が無かった(" + lastFail + ")";
            }
        }
        // Replaces any current figure at once, without fading it out.
        figure = f;
        shown++;
        return describe();
    }

    public static void clear() {
        // Removes the figure instantly; nextAt keeps its value.
        figure = null;
    }

    /** 今の影と集計の一行(調査用)。 */
    public static String describe() {
        Figure f = figure;
        Minecraft mc = Minecraft.m_91087_();
        String now = "なし";
        if (f != null && mc.f_91074_ != null) {
            // tris.length / 9 is the triangle count, nine floats per triangle.
            now = String.format("%s (%.1f, %.1f, %.1f) 距離 %.1f 濃さ %.2f%s 三角 %d",
                    f.species, f.x, f.y, f.z,
                    Math.sqrt(Mth.m_144952_(mc.f_91074_.m_20185_() - f.x) + Mth.m_144952_(mc.f_91074_.m_20189_() - f.z)),
                    f.alpha, f.leaving ? " 溶けている" : "", f.tris.length / 9);
        }
        return String.format("霧の影 %s(これまで %d 体・近づいて消えた %d・置けなかった理由 %s・外した升 幹 %d 見通し %d)",
                now, shown, vanishedByApproach, lastFail.isEmpty() ? "なし" : lastFail,
                failTrunk, failSight);
    }
}
