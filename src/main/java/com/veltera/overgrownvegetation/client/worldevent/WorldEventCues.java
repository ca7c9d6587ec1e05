package com.veltera.overgrownvegetation.client.worldevent;

import com.veltera.overgrownvegetation.client.atmosphere.SunLight;
import com.veltera.overgrownvegetation.port.event.tick.ClientTickEvent;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 変異フェーズの合図に合わせて空に出す演出の時計。森のある合図を受けると、その方角の空に
 * 胞子の柱({@link SporeRise})が立ち、しばらくして消える。
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", value = Dist.CLIENT)
public final class WorldEventCues {
    private WorldEventCues() {
    }

    /** 柱が立っている長さ(ティック)。最後の {@link #PILLARS_FADE} で消えていく。 */
    private static final int PILLARS_TICKS = 2400;
    private static final int PILLARS_FADE = 600;

    /** 柱の始まりからのティック。柱が無ければ負。 */
    private static int pillarTicks = -1;
    private static int phase;
    private static float dirX;
    private static float dirZ = -1.0F;
    /** これまでに受け取った合図の数(describe 用)。 */
    private static int cues;

    /**
     * {@link com.veltera.overgrownvegetation.client.atmosphere.PhaseCue} から合図を受ける。
     * 森の無い合図では柱を立てない。方角が無い(森がすぐそば)ときは北を向く。
     */
    public static void onPhaseCue(int newPhase, boolean hasForest, float directionX, float directionZ) {
        cues++;
        phase = newPhase;
        if (!hasForest) {
            return;
        }
        // A zero-length direction falls back to north (0, -1), which PhaseCues also sends for a
        // forest within 12 blocks.
        float length = Mth.m_14116_(directionX * directionX + directionZ * directionZ);
        if (length < 1.0e-4F) {
            dirX = 0.0F;
            dirZ = -1.0F;
        } else {
            dirX = directionX / length;
            dirZ = directionZ / length;
        }
        // A new cue restarts the pillars even if earlier ones are still standing.
        pillarTicks = 0;
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        if (pillarTicks < 0) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        // Leaving the world ends the pillars instead of letting them resume in the next one.
        if (minecraft.f_91073_ == null) {
            pillarTicks = -1;
            return;
        }
        // ポーズ中は進めない
        if (minecraft.m_91104_()) {
            return;
        }
        pillarTicks++;
        if (pillarTicks >= PILLARS_TICKS) {
            pillarTicks = -1;
        }
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        pillarTicks = -1;
    }

    /** 柱の始まりからのティック(部分ティック込み)。柱が無ければ -1。 */
    public static float pillarsElapsed(float partialTick) {
        return pillarTicks < 0 ? -1.0F : pillarTicks + partialTick;
    }

    /** 柱の消え具合。立っている間は 1、最後の {@link #PILLARS_FADE} ティックで 0 へ。 */
    public static float pillarsFade(float partialTick) {
        if (pillarTicks < 0) {
            return 0.0F;
        }
        float left = PILLARS_TICKS - (pillarTicks + partialTick);
        return SunLight.smooth(Mth.m_14036_(left / PILLARS_FADE, 0.0F, 1.0F));
    }

    /** 最後の森のある合図の方角(水平の単位ベクトル)。 */
    public static float dirX() {
        return dirX;
    }

    public static float dirZ() {
        return dirZ;
    }

    public static String describe() {
        return "合図: これまで " + cues + " 回・フェーズ " + phase
                + (pillarTicks < 0 ? "・柱なし" : String.format("・柱 %d / %d ティック 方角 (%.2f, %.2f)",
                        pillarTicks, PILLARS_TICKS, dirX, dirZ));
    }
}
