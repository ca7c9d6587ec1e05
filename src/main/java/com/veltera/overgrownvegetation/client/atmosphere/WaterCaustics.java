/*
 * Builds a height map of water surfaces around the camera on a background executor and feeds it,
 * with sun-driven caustic parameters, to three shader instances. tick runs per game tick: it drops
 * everything when underwater effects are off, adopts a finished map, and starts a new scan at most
 * every REBUILD_TICKS ticks. trace fills each pixel by walking one column downward. upload runs
 * during rendering: it copies a newly adopted map into a lazily created texture once and sets the
 * uniforms every frame. surfaceAt and openAt read the same shown map for other callers, and broken
 * stops both scanning and uploading for the rest of the session.
 */
package com.veltera.overgrownvegetation.client.atmosphere;

import com.mojang.blaze3d.platform.NativeImage;
import com.veltera.overgrownvegetation.ModTags;
import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.client.VisualQuality;
import com.veltera.overgrownvegetation.data.AtmosphereTable;
import com.veltera.overgrownvegetation.data.AtmosphereWater;
import com.veltera.overgrownvegetation.data.DesignData;

import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FlowingFluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderLevelStageEvent;

import org.jetbrains.annotations.Nullable;

/**
 * 水中の網目の光(コースティクス)。カメラ周りの水面の高さを {@link ScanThread} で地図にし、
 * テクスチャとユニフォームとして三つの ShaderInstance へ送る。
 */
public final class WaterCaustics {

    /** 地図の一辺(ブロック数)。カメラを中心に置く。 */
    static final int SIZE = 96;

    /** 地図の基準 Y をカメラの何ブロック下に置くか。 */
    private static final int BELOW = 40;
    /** 地図を作り直す最短の間隔(tick)。 */
    private static final int REBUILD_TICKS = 40;
    /** 地表から下へ何ブロックまで水面を探すか。 */
    private static final int SCAN_DOWN = 64;

    /**
     * 一枚の水面の地図。画素は ARGB で、A=255、R=上が開いていれば 255・葉の下なら 128、
     * G=水面のブロック内の水の高さ(0..255)、B=水面のブロックの Y - baseY + 1。水が無い列は画素全体が 0。
     */
    private static final class Map {
        /**
         * World X and Z of pixel (0, 0), and the Y that a pixel's B value of 1 stands for.
         */
        final int originX, originZ, baseY;
        final int[] pixels = new int[SIZE * SIZE];

        Map(int originX, int originZ, int baseY) {
            this.originX = originX;
            this.originZ = originZ;
            this.baseY = baseY;
        }
    }

    /** 直近に地図作りを始めた tick。 */
    private static long buildStartTick = -1_000_000;
    /**
     * Consecutive failed scans, reset to 0 by the next map that arrives; it is incremented inside
     * exceptionally on whichever thread completes the future.
     */
    private static int buildFailures;
    @Nullable
    private static Map shown;
    /**
     * Set when a new map becomes shown, so upload copies pixels into the texture only once per map
     * rather than every frame.
     */
    private static boolean uploadPending;
    @Nullable
    private static DynamicTexture texture;
    /**
     * Once true, tick returns early and upload sends no map, so caustics stay off until the class
     * is reloaded.
     */
    private static boolean broken;
    /** 直近の実効強度(シェーダへ送った値)。describe 用。 */
    private static float lastStrength;

    private WaterCaustics() {}

    /** 地図と作りかけの参照を捨てる。 */
    static void clear() {
        building = null;
        buildStartTick = -1_000_000;
        shown = null;
    }

    /** 状態の一行要約。地図の有無、水の列の数、足元の水面の高さ、強度。 */
    static String describe() {
        // Counts columns whose depth byte is non-zero, meaning a water surface was found, and
        // samples the surface under the camera's block column.
        Vec3 eye = Minecraft.m_91087_().f_91063_.m_109153_().m_90583_();
        int open = 0;
        Map map = shown;
        if (map != null) {
            for (int p : map.pixels) {
                if ((p & 0xFF) != 0) {
                    open++;
                }
            }
        }
        return String.format("網目 地図 %s 水の列 %d 足元の水面 %.2f 強さ %.3f%s",
                map != null, open, surfaceAt(Mth.m_14107_(eye.f_82479_), Mth.m_14107_(eye.f_82481_)), lastStrength,
                broken ? " 停止" : "");
    }

    /** (x, z) の水面の高さ。地図に水が無ければ NaN。 */
    static double surfaceAt(int x, int z) {
        int p = pixel(x, z);
        int depth = p & 0xFF;
        // Example with baseY 60, B = 4 and G = 230: 60 + 4 - 1 + 230/255 gives about 63.90,
        // meaning block 63 filled to 90 percent.
        return depth == 0 ? Double.NaN : shown.baseY + depth - 1 + ((p >> 8) & 0xFF) / 255.0;
    }

    /** (x, z) の水面の上が開いている(葉に覆われていない)か。 */
    static boolean openAt(int x, int z) {
        int p = pixel(x, z);
        // R is 255 for an open surface and 128 under leaves, so the 192 threshold separates the
        // two.
        return (p & 0xFF) != 0 && ((p >> 16) & 0xFF) > 192;
    }

    private static int pixel(int x, int z) {
        Map map = shown;
        if (map == null) {
            return 0;
        }
        int ix = x - map.originX;
        int iz = z - map.originZ;
        // Points outside the 96 by 96 window read as 0, the same as a column without water.
        if (ix < 0 || iz < 0 || ix >= SIZE || iz >= SIZE) {
            return 0;
        }
        return map.pixels[iz * SIZE + ix];
    }

    private static double wrap1024(double v) {
        // Folds a coordinate into [0, 1024) so it stays small once cast to float, e.g. 2050.5
        // becomes 2.5.
        return v - Math.floor(v / 1024.0) * 1024.0;
    }

    // ---- 地図作り
    // ------------------------------------------------------------------

    @Nullable
    private static CompletableFuture<Map> building;

    /** 完成した地図を受け取り、間隔が空いていれば次の地図を別スレッドで作り始める。 */
    static void tick(ClientLevel level, long tick) {
        if (!VisualQuality.underwater()) {
            // clear leaves texture and the broken flag untouched, and the initial buildStartTick
            // makes the next enabled tick start a scan at once.
            clear();
            return;
        }
        if (broken) {
            return;
        }
        Vec3 eye = Minecraft.m_91087_().f_91063_.m_109153_().m_90583_();
        // 網目の光も水中の光の筋も無いとき、または太陽が低いときは地図を持たない
        AtmosphereTable aw = DesignData.atmosphere();
        boolean enabled = (aw.caustics().strength() > 0 || aw.underwaterShafts().alpha() > 0)
                && SunLight.sunDirection(level, 1).f_82480_ > 0.03;
        if (!enabled) {
            building = null;
            shown = null;
            return;
        }

        if (building != null) {
            if (!building.isDone()) {
                return;
            }
            // A failed scan completes normally with null through exceptionally, so done can be
            // null and the old shown map is kept.
            Map done = building.getNow(null);
            building = null;
            if (done != null) {
                shown = done;
                buildFailures = 0;
                uploadPending = true;
            }
        }
        // Counted from the start of the last scan, so a slow scan does not push the next one
        // further back.
        if (tick - buildStartTick < REBUILD_TICKS) {
            return;
        }
        buildStartTick = tick;
        // Origin is the camera block minus 48 on X and Z, centring the camera, and baseY sits 40
        // blocks below the eye.
        Map map =
                new Map(Mth.m_14107_(eye.f_82479_) - SIZE / 2, Mth.m_14107_(eye.f_82481_) - SIZE / 2,
                        Mth.m_14107_(eye.f_82480_) - BELOW);
        building = CompletableFuture.supplyAsync(() -> {
            BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
            for (int i = 0; i < map.pixels.length; i++) {
                // Pixel index i maps to x = i % SIZE and z = i / SIZE, the same row-major layout
                // pixel() reads back.
                map.pixels[i] = trace(level, map, i % SIZE, i / SIZE, cursor);
            }
            return map;
        }, ScanThread.EXECUTOR)
                .exceptionally(e -> {
                    if (++buildFailures >= 3) {
                        broken = true;
                        OvergrownVegetation.LOGGER.error("水面の地図を 3 回続けて作れなかったので、このセッションでは網目の光を使わない", e);
                    } else {
                        OvergrownVegetation.LOGGER.warn("水面の地図を作れなかった(次の回にもう一度): {}", e.toString());
                    }
                    return null;
                });
    }

    /** (x, z) の列を上から下へ引き、最初に当たった水面を画素に詰める。流れ落ちる水や固いブロックに当たれば 0。 */
    private static int trace(ClientLevel level, Map map, int x, int z, BlockPos.MutableBlockPos pos) {
        int wx = map.originX + x, wz = map.originZ + z;
        if (!level.m_46805_(pos.m_122178_(wx, map.baseY, wz))) {
            return 0;
        }
        // Starts at the block below the WORLD_SURFACE height; clamping to baseY + 254 keeps B at
        // most 255 so it never spills into G.
        int top = level.m_6924_(Heightmap.Types.WORLD_SURFACE, wx, wz) - 1;
        top = Math.min(top, map.baseY + 254);
        // Searches at most 64 blocks down and never below baseY, which keeps B at least 1.
        int lowest = Math.max(map.baseY, top - SCAN_DOWN);
        boolean canopy = false;
        for (int y = top; y >= lowest; y--) {
            pos.m_122178_(wx, y, wz);
            FluidState fluid = level.m_6425_(pos);
            if (fluid.m_205070_(FluidTags.f_13131_)) {
                if (fluid.m_61143_(FlowingFluid.f_75947_)) {
                    return 0; // 流れ落ちる水の面は使わない
                }
                int alpha = canopy ? 128 : 255; // 葉の下の水面は弱める
                // The fluid's height within its block is scaled to 0..255, e.g. 0.9 gives 230.
                int height = Mth.m_14045_(Math.round(fluid.m_76155_(level, pos) * 255), 0, 255);
                return 0xFF000000 | (alpha << 16) | (height << 8) | (y - map.baseY + 1);
            }
            BlockState state = level.m_8055_(pos);
            if (state.m_60795_()) {
                continue;
            }
            // 葉は透かして覆いとして覚え、ほかの当たり判定のあるブロックは光を遮る
            if (state.m_204336_(BlockTags.f_13035_) || state.m_204336_(ModTags.OVERGROWN_LEAVES)) {
                canopy = true;
            } else if (!state.m_60812_(level, pos).m_83281_()) {
                return 0;
            }
        }
        return 0;
    }

    // ---- Uniform
    // ----------------------------------------------------------------------

    /** 網目の光のユニフォームと水面の地図のテクスチャを三つの ShaderInstance へ送る。 */
    static void upload(RenderLevelStageEvent event, boolean wanted) {
        boolean underwater = wanted && VisualQuality.underwater();
        ShaderInstance[] shaders = {GameRenderer.m_172640_(), GameRenderer.m_172646_(), GameRenderer.m_172643_()};
        try {
            Minecraft mc = Minecraft.m_91087_();
            // Once broken, or when not wanted or not underwater, map is null and the uniforms are
            // zeroed below.
            Map map = (broken || !underwater) ? null : shown;
            AtmosphereWater.CausticsParams end = DesignData.atmosphere().caustics();
            float partial = event.getPartialTick();
            boolean inWater = event.getCamera().m_167685_() == FogType.WATER;
            float strength = 0f;
            Vec3 dir = null;
            if (map != null && mc.f_91073_ != null) {
                dir = SunLight.sunDirection(mc.f_91073_, partial);
                // 太陽高度でフェード
                float fade = SunLight.smooth(Mth.m_14036_(((float) dir.f_82480_ - 0.05f) / 0.30f, 0f, 1f));
                strength = dir.f_82480_ <= 0
                        ? 0f // 太陽が地平線より下なら 0
                        : end.strength()
                                * SunLight.daylight(mc.f_91073_, dir, partial)
                                * fade
                                * (inWater ? 1f : end.fromAbove());
            }
            lastStrength = strength;
            // OvCaustic and OvCausticD are zeroed so the shaders see zero strength and zero
            // parameters.
            if (dir == null || strength <= 0.001f) {
                for (ShaderInstance shader : shaders) {
                    if (shader != null) {
                        shader.m_173356_("OvCaustic").m_5805_(0f, 0f, 0f, 0f);
                        shader.m_173356_("OvCausticD").m_5805_(0f, 0f, 0f, 0f);
                    }
                }
                return;
            }
            if (texture == null) {
                texture = new DynamicTexture(SIZE, SIZE, false);
            }
            if (uploadPending) {
                NativeImage image = texture.m_117991_();
                if (image != null) {
                    for (int z = 0; z < SIZE; z++)
                        for (int x = 0; x < SIZE; x++)
                            image.m_84988_(x, z, map.pixels[z * SIZE + x]);
                    texture.m_117985_();
                }
                uploadPending = false;
            }
            // o[0]/o[1] and o[2]/o[1] are the horizontal shift per unit of vertical travel along
            // the refracted ray.
            float[] o = refracted(dir.f_82480_ > 0 ? dir : new Vec3(0, 1, 0));
            Vec3 cam = event.getCamera().m_90583_();
            // Seconds, wrapped every 600 so the float time keeps precision.
            float time = (float) (Atmosphere.time(partial) / 20.0 % 600.0);
            for (ShaderInstance shader : shaders) {
                if (shader == null) {
                    continue;
                }
                shader.m_173350_("OvWaterMap", texture.m_117963_());
                shader.m_173356_("OvCaustic").m_5805_((float) wrap1024(cam.f_82479_), (float) wrap1024(cam.f_82481_), time, strength);
                shader.m_173356_("OvCausticB")
                        .m_5805_(o[0] / o[1], o[2] / o[1], end.falloff(), end.maxDepth());
                shader.m_173356_("OvCausticMap")
                        .m_5805_(
                                (float) (map.originX - cam.f_82479_),
                                (float) (map.originZ - cam.f_82481_),
                                (float) SIZE,
                                (float) (map.baseY - cam.f_82480_));
                shader.m_173356_("OvCausticC").m_5805_(end.r(), end.g(), end.b(), end.scale());
                shader.m_173356_("OvCausticD")
                        .m_5805_(end.underLeaves(), end.width(), end.cycles(), 0f);
            }
        } catch (RuntimeException e) {
            // このセッションでは止め、ユニフォームを 0 に戻す
            broken = true;
            for (ShaderInstance shader : shaders) {
                if (shader != null) {
                    // Zeroed here too, so a failure mid-loop leaves no shader with partial caustic
                    // values.
                    shader.m_173356_("OvCaustic").m_5805_(0f, 0f, 0f, 0f);
                    shader.m_173356_("OvCausticD").m_5805_(0f, 0f, 0f, 0f);
                }
            }
            OvergrownVegetation.LOGGER.error("網目の光で例外が出たので、このセッションでは使わない", e);
        }
    }

    /** 太陽方向を水面で屈折させた向き {x, y, z}。太陽が真上なら {0, 1, 0}。 */
    static float[] refracted(Vec3 sun) {
        double horizontal = Math.sqrt(sun.f_82479_ * sun.f_82479_ + sun.f_82481_ * sun.f_82481_);
        if (horizontal < 1e-4) {
            return new float[] {0, 1, 0};
        }
        // Horizontal over length is the sine of the sun's angle from vertical; e.g. a sun at 45
        // degrees gives 0.707, which becomes 0.532 below water, with cos 0.847.
        double sin = horizontal / Math.sqrt(horizontal * horizontal + sun.f_82480_ * sun.f_82480_) / 1.33; // 1.33 = 水の屈折率
        double cos = Math.sqrt(1.0 - sin * sin);
        return new float[] {
            (float) (sun.f_82479_ / horizontal * sin),
            (float) cos,
            (float) (sun.f_82481_ / horizontal * sin)
        };
    }
}
