/*
 * Tracks how forested and how enclosed the camera's surroundings feel, for other atmosphere code
 * to read. Every 10 client ticks it checks the column above the camera for a rock roof, and five
 * ticks later it samples ground height and biome at 17 weighted points. Together these set the
 * target values. Each tick, the targets are eased in real time into the smoothed values behind the
 * getters, and fogForest follows the already smoothed openOvergrown. Pausing or leaving the world
 * resets the timing, so the easing never sees a large jump in dt.
 */
package com.veltera.overgrownvegetation.client.atmosphere;

import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.phase.TreeCanopyGroundFinder;
import com.veltera.overgrownvegetation.port.event.tick.ClientTickEvent;
import com.veltera.overgrownvegetation.registry.ModBiomes;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 森に立っている実感の度合い:周囲の頭上がどれだけ覆われているか、
 * そのうち繁茂系バイオームの割合、頭上に岩の天井があるか（地下度）。
 *
 * <p>
 * 値は立っている場所と 4・9 格先の 8 方向を見て決め、実時間で滑らかに追従させるので
 * 木陰を出入りしても瞬間ジャンプにならない。
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", value = Dist.CLIENT)
public final class ForestPresence {

    /** 真上の天井スキャンの上限。 */
    private static final int ROOF_SCAN = 4096;

    /** {距離, 重み} の環。近いほど重い。 */
    private static final float[][] RINGS = {{0, 3}, {4, 1.5f}, {9, 1}};
    /** 8 方向の単位。 */
    private static final int[][] DIRS = {{1,0},{1,1},{0,1},{-1,1},{-1,0},{-1,-1},{0,-1},{1,-1}};

    /**
     * sample writes the targets and onClientTick eases the other four values toward them; all of
     * these are static and shared by the getters.
     */
    private static float targetCover, targetOvergrown, cover, overgrown, underground, fogForest;
    private static boolean roofed;
    private static long ticks, lastMillis;

    /** 周囲の頭上の覆い具合（0〜1）。 */
    public static float cover() { return cover; }

    /** 覆いのうち繁茂系バイオームにあるものの重み（0〜1）。 */
    public static float overgrown() { return overgrown; }

    /** cover に対する overgrown の割合。 */
    public static float overgrownShare() { return cover > 0.001f ? Math.min(1f, overgrown / cover) : (overgrown > 0 ? 1f : 0f); }

    /** 頭上に岩の天井がある状態へ時間で追従した値（0=外、1=地下）。 */
    public static float underground() { return underground; }

    /** 地下度で薄めた覆い具合。 */
    public static float openCover() { return cover * (1f - underground); }
    /** 地下度で薄めた繁茂の重み。 */
    public static float openOvergrown() { return overgrown * (1f - underground); }
    /** 空の見え具合。地下でも繁茂の重みがあればそれを下限にする。 */
    public static float sky() { return Math.max(1f - underground, overgrown); }
    /** 霧に森の色を混ぜる係数（openOvergrown へ遅く追従する）。 */
    public static float fogForest() { return fogForest; }

    /** 時定数つきの指数追従。残りが 0.002 未満なら目標に着いたことにする。 */
    public static float approach(float cur, float target, float dt, float seconds) {
        // Example: dt 0.05 s and seconds 1 close 1 - e^-0.05 ≈ 4.9% of the gap per tick; seconds ≤
        // 0 jumps straight to the target.
        float next = seconds <= 0f ? target
                : cur + (target - cur) * (1f - (float) Math.exp(-dt / seconds));
        return Math.abs(next - target) < 0.002f ? target : next;
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        if (level == null || mc.f_91074_ == null) {
            // The smoothed values drop to zero, but targetCover, targetOvergrown and roofed keep
            // their old values until the next sample and roof scan.
            cover = overgrown = underground = fogForest = 0f;
            lastMillis = 0L;
            return;
        }
        if (mc.m_91104_()) {
            // ポーズ中は止め、解除後の最初の dt が跳ねないよう時刻も捨てる
            lastMillis = 0L;
            return;
        }
        // 天井スキャンは 10 tick に 1 度
        if (++ticks % 10 == 0) roofed = hasRockRoof(level, mc.f_91063_.m_109153_().m_90583_());
        // 覆いのサンプルも 10 tick に 1 度（天井スキャンとずらす）、補間は毎 tick
        if (ticks % 10 == 5) {
            sample(level, mc.f_91063_.m_109153_().m_90583_());
        }
        // 実時間で追従させる
        long now = Util.m_137550_();
        // After a reset, the first tick gets dt 0, so the values hold still for a tick and do not
        // jump.
        float dt = lastMillis == 0L ? 0f : (now - lastMillis) / 1000f;
        lastMillis = now;
        dt = Math.min(dt, 0.5f); // ポーズ復帰で暴れない
        var fog = DesignData.atmosphere().fog();
        underground = approach(underground, roofed ? 1f : 0f, dt, fog.transitionCaveSeconds());
        float presence = DesignData.atmosphere().presenceSmoothSeconds();
        cover = approach(cover, targetCover, dt, presence);
        overgrown = approach(overgrown, targetOvergrown, dt, presence);
        // fogForest follows openOvergrown, which is itself eased, so it lags the raw sample in two
        // stages.
        fogForest = approach(fogForest, openOvergrown(), dt, fog.transitionForestSeconds());
    }

    /** 目標値を更新する（重い方）。 */
    private static void sample(ClientLevel level, Vec3 eye) {
        var table = DesignData.atmosphere();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        int footY = (int) Math.floor(eye.f_82480_);
        float coverW = 0f, overgrownW = 0f, weight = 0f;
        for (float[] ring : RINGS) {
            // At distance 0 only DIRS[0] is used, and it adds no offset. The total weight is 3 +
            // 8×1.5 + 8×1 = 23.
            int samples = ring[0] == 0f ? 1 : DIRS.length; // 足元は 1 点、環は8方向
            for (int i = 0; i < samples; i++) {
                double step = DIRS[i][0] != 0 && DIRS[i][1] != 0 ? Math.sqrt(2) : 1;
                int sx = (int) Math.floor(eye.f_82479_ + DIRS[i][0] * ring[0] / step);
                // Diagonal offsets are divided by √2, so each ring point lies about the ring
                // distance from the eye; the diagonal on ring 4 moves 2.83 on each axis.
                int sz = (int) Math.floor(eye.f_82481_ + DIRS[i][1] * ring[0] / step);
                weight += ring[1];
                // その地点の地表が足元より 2 格を超えて高ければ頭上が覆われている
                if (level.m_6924_(Heightmap.Types.WORLD_SURFACE, sx, sz) > footY + 2) {
                    coverW += ring[1];
                    // The biome is read at foot height in the sampled column, and only for covered
                    // points.
                    var biome = level.m_204166_(pos.m_122178_(sx, footY, sz));
                    if (ModBiomes.isOvergrownLike(biome)) overgrownW += ring[1]
                            * (ModBiomes.isSwampLike(biome) ? table.swampPresence() : 1f);
                }
            }
        }
        // 重みの割合を開始帯〜満帯で 0〜1 に均す
        targetCover = ramp(weight > 0 ? coverW / weight : 0f);
        targetOvergrown = ramp(weight > 0 ? overgrownW / weight : 0f);
    }

    private static float ramp(float ratio) {
        var table = DesignData.atmosphere();
        // Example: with a start of 0.2 and a full of 0.8, a ratio of 0.5 maps to 0.5 before
        // smoothing; ratios outside that band clamp to 0 or 1.
        return SunLight.smooth(Mth.m_14036_(
                (ratio - table.coverStart()) / (table.coverFull() - table.coverStart()), 0f, 1f));
    }

    /** 真上に樹の部位ではない不透明ブロックがあるか。 */
    static boolean hasRockRoof(ClientLevel level, Vec3 eye) {
        // 次元の条件を満たさなければ常に天井ありとする
        if (!level.m_6042_().f_223549_()) return true;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        int x = (int) Math.floor(eye.f_82479_), z = (int) Math.floor(eye.f_82481_);
        int start = (int) Math.floor(eye.f_82480_) + 1; // 頭上から数える
        // The scan stops at the lower of the level's top minus one and 4096 blocks above the head.
        int end = Math.min(level.m_151558_() - 1, start + ROOF_SCAN);
        for (int y = start; y <= end; y++) {
            BlockState state = level.m_8055_(pos.m_122178_(x, y, z));
            if (state.m_60795_()) continue;
            // Tree parts are skipped, so a canopy overhead never counts as a rock roof.
            if (state.m_60815_() && !TreeCanopyGroundFinder.isTreePart(state)) return true;
        }
        return false;
    }

    private ForestPresence() {}
}
