/*
 * Draws two client HUD overlays from state pushed in by accept: a two-half spore bar one row above
 * the health and food rows, and a ten-slot fatigue row on the right side. accept overwrites the
 * static fields, and the render callbacks read them together with their own smoothing state. The
 * logging-out handler clears them so that a new session starts empty. The inner Layers class
 * registers renderBar below the vanilla health overlay and renderFatigue above the food overlay.
 * Both add to ForgeGui's leftHeight/rightHeight so that later layers stack above them.
 */
package com.veltera.overgrownvegetation.client.survival;

import com.mojang.blaze3d.systems.RenderSystem;
import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.network.SurvivalHudPayload;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 生存 HUD：
 *  - 血条下方叠孢子寄生条：有阶段时填充 stageProgress 并按阶段着色，否则填充 exposure。
 *    填充走 GUI 精灵（assets/.../textures/gui/sprites/hud）。
 *  - 饥饿条上方叠工程疲劳格，0-20 点 = 10 格，每格 2 点。
 *    疲劳超过 effectsFrom 后整排染淡红。
 *  数据经 {@link SurvivalHudPayload} 推入本单例，本类只负责渲染。
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class SurvivalHud {

    /**
     * Each texture is drawn with its own image size given as the texture dimensions:
     * HALF_WIDTH×BAR_HEIGHT for the bar images and 9×9 for the fatigue icons.
     */
    private static final ResourceLocation BAR_BG = OvergrownVegetation.id(
            "textures/gui/sprites/hud/exposure_bar_background.png");
    private static final ResourceLocation BAR_EXPOSURE = OvergrownVegetation.id(
            "textures/gui/sprites/hud/exposure_bar_progress.png");
    private static final ResourceLocation BAR_INFECTION = OvergrownVegetation.id(
            "textures/gui/sprites/hud/infection_bar_progress.png");
    private static final ResourceLocation FATIGUE_EMPTY = OvergrownVegetation.id(
            "textures/gui/sprites/hud/fatigue_empty.png");
    private static final ResourceLocation FATIGUE_HALF = OvergrownVegetation.id(
            "textures/gui/sprites/hud/fatigue_half.png");
    private static final ResourceLocation FATIGUE_FULL = OvergrownVegetation.id(
            "textures/gui/sprites/hud/fatigue_full.png");

    /** 半宽=81 → 完整条宽 162px。 */
    public static final int HALF_WIDTH = 81;
    /** 槽位高 5px。 */
    public static final int BAR_HEIGHT = 5;
    /**
     * This is the vertical space the bar reserves: its 5px height plus 1px. After drawing, it is
     * added to both leftHeight and rightHeight.
     */
    public static final int BAR_ROW = 6;
    public static final int GAP = 20;

    /**
     * These hold the latest payload values. Only accept writes them, and the render methods read
     * them every frame; the rendering treats exposure, stageProgress and fatigue as 0–1 fractions.
     */
    private static float exposure = 0;
    /** 脑染阶段 */
    private static int stage = 0;
    private static float stageProgress = 0;
    private static float fatigue = 0;
    private static float effectsFrom = 0.5F;
    /**
     * This stays false until the first payload after login. While it is false, the bar and the
     * fatigue row both draw empty.
     */
    private static boolean received = false;

    /** 渲染时的插值态：阶段切换瞬间把条填到新比例，随后逼近目标。 */
    private static float shownBar = 0;
    /**
     * The value -1 never equals a received stage, so the first frame after startup or logout snaps
     * shownBar straight to its target.
     */
    private static int shownStage = -1;
    /**
     * Zero means no frame has been drawn yet, and that first frame uses dt = 1 s.
     */
    private static long lastNanos = 0;

    private SurvivalHud() {
    }

    /**
     * Called with each incoming payload, it replaces all values at once. shownBar is left for
     * renderBar to ease toward the new target.
     */
    public static void accept(SurvivalHudPayload p) {
        exposure = p.exposure();
        stage = p.stage();
        stageProgress = p.stageProgress();
        fatigue = p.fatigue();
        effectsFrom = p.effectsFrom();
        received = true;
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // effectsFrom and lastNanos are kept. Setting received to false makes both overlays draw
        // empty until the next payload.
        exposure = 0;
        stage = 0;
        stageProgress = 0;
        fatigue = 0;
        received = false;
        shownBar = 0;
        shownStage = -1;
    }

    /** 隐藏 GUI 或创造/旁观（玩家不会受伤）时不显示 */
    private static boolean visible(Minecraft mc) {
        return !mc.f_91066_.f_92062_
                && mc.f_91074_ != null
                && mc.f_91072_ != null
                && mc.f_91072_.m_105205_();
    }

    /** 阶段 1 → 10：由橙色渐变到暗红 */
    public static float[] stageColor(int stage) {
        // Stage 1 gives t = 0, which yields (1.0, 0.62, 0.22). Stage 10 gives t = 1, which yields
        // (0.62, 0.12, 0.10). Stages below 1 or above 10 clamp to those ends.
        float t = Mth.m_14036_((stage - 1) / 9.0F, 0.0F, 1.0F);
        return new float[]{
                Mth.m_14179_(t, 1.0F, 0.62F),
                Mth.m_14179_(t, 0.62F, 0.12F),
                Mth.m_14179_(t, 0.22F, 0.10F)
        };
    }

    /**
     * Maps a fraction onto both halves, from 0 to 162px. For example, 0.5 gives 81, which fills
     * exactly the left half, and 0.75 gives round(121.5) = 122. Out-of-range fractions clamp to 0
     * or 162.
     */
    public static int fillPixels(float fraction) {
        return Mth.m_14045_(Math.round(fraction * HALF_WIDTH * 2), 0, HALF_WIDTH * 2);
    }

    private static void renderBar(ForgeGui gui, GuiGraphics g, float partialTick,
                                  int screenWidth, int screenHeight) {
        Minecraft mc = Minecraft.m_91087_();
        if (!visible(mc)) {
            return;
        }
        int guiWidth = g.m_280182_();
        int y = g.m_280206_() - 29 - BAR_ROW;
        // x starts the left half, spanning centre−91 to centre−10, and tx starts the right half,
        // spanning centre+10 to centre+91. This leaves a 20px gap in the middle.
        int x = guiWidth / 2 - 91;

        int tx = guiWidth / 2 + 10;

        // 填充比例平滑：阶段变时直接跳到新值，其余时间逐帧逼近目标。
        // 有阶段时目标为 stageProgress，否则为 exposure。
        float target = stage > 0 ? stageProgress : exposure;
        long now = System.nanoTime();
        // dt is the seconds since the last frame, capped at 1 s. With the 4× rate, 60 fps moves
        // shownBar about 6.7% of the remaining gap per frame. Any dt of 0.25 s or more reaches the
        // target at once.
        float dt = lastNanos == 0 ? 1.0F : Math.min(1.0F, (now - lastNanos) / 1_000_000_000.0F);
        lastNanos = now;
        if (shownStage != stage) {
            // 阶段跳变：直接跳到新值
            shownStage = stage;
            shownBar = target;
        } else {
            shownBar += (target - shownBar) * Math.min(1.0F, dt * 4.0F);
        }

        RenderSystem.enableBlend();
        g.m_280163_(BAR_BG, x, y, 0, 0, HALF_WIDTH, BAR_HEIGHT, HALF_WIDTH, BAR_HEIGHT);
        g.m_280163_(BAR_BG, tx, y, 0, 0, HALF_WIDTH, BAR_HEIGHT, HALF_WIDTH, BAR_HEIGHT);
        // Before the first payload the fill stays empty, even if shownBar still holds an older
        // value.
        int barFill = received ? fillPixels(shownBar) : 0;
        ResourceLocation fillTex = stage > 0 ? BAR_INFECTION : BAR_EXPOSURE;
        // Only the infection fill is tinted; the exposure texture keeps its own colours. The
        // colour is reset to white right after the fills.
        if (stage > 0) {
            float[] c = stageColor(stage);
            g.m_280246_(c[0], c[1], c[2], 1.0F);
        }
        // 填充条：先填左段，左段满再续填右段。
        int leftSeg = Math.min(barFill, HALF_WIDTH);
        // For example, barFill 122 gives a left segment of 81 (full) and a right segment of 41,
        // drawn from the right half's left edge.
        int rightSeg = Math.max(0, barFill - HALF_WIDTH);
        if (leftSeg > 0) {
            g.m_280163_(fillTex, x, y, 0, 0, leftSeg, BAR_HEIGHT, HALF_WIDTH, BAR_HEIGHT);
        }
        if (rightSeg > 0) {
            g.m_280163_(fillTex, tx, y, 0, 0, rightSeg, BAR_HEIGHT, HALF_WIDTH, BAR_HEIGHT);
        }
        g.m_280246_(1F, 1F, 1F, 1F);
        RenderSystem.disableBlend();

        if (stage > 0) {
            Font font = mc.f_91062_;
            String text = Integer.toString(stage);
            // 阶段数字贴左段左侧外缘，黑色描边 + 阶段色正文
            int tw = font.m_92895_(text);
            // Right-aligns the number 3px left of the bar, with its baseline row one pixel above
            // the bar top.
            int textX = x - 3 - tw;
            int ty = y - 1;
            float[] c = stageColor(stage);
            // Packs the stage colour into opaque ARGB. For example, stage 1 gives channels 255,
            // 158, 56, which is 0xFFFF9E38.
            int rgb = 0xFF000000
                    | ((int) (c[0] * 255) << 16)
                    | ((int) (c[1] * 255) << 8)
                    | (int) (c[2] * 255);
            // 黑描边（四邻域 1px）
            g.m_280056_(font, text, textX + 1, ty, 0xFF000000, false);
            g.m_280056_(font, text, textX - 1, ty, 0xFF000000, false);
            g.m_280056_(font, text, textX, ty + 1, 0xFF000000, false);
            g.m_280056_(font, text, textX, ty - 1, 0xFF000000, false);
            g.m_280056_(font, text, textX, ty, rgb, false);
        }

        // 左右两侧共用同一行：两边各让出一行 BAR_ROW，下一条目从该行之上续排。
        gui.leftHeight += BAR_ROW;
        gui.rightHeight += BAR_ROW;
    }

    /** 工程疲劳（10 格），右端对齐饥饿条右边界，从右向左排列。 */
    private static void renderFatigue(ForgeGui gui, GuiGraphics g, float partialTick,
                                      int screenWidth, int screenHeight) {
        Minecraft mc = Minecraft.m_91087_();
        if (!visible(mc)) {
            return;
        }
        int guiWidth = g.m_280182_();
        // Draws at the current rightHeight, which already includes space reserved by earlier
        // right-side layers such as renderBar's BAR_ROW.
        int y = g.m_280206_() - gui.rightHeight;
        // Slot 0 is the rightmost, running from centre+82 to centre+91. Each next slot sits 8px
        // further left, so the 9px icons overlap by 1px.
        int fatigueX0 = guiWidth / 2 + 91 - 9;
        // Multiplying fatigue by 20 gives half-slot points. For example, 0.55 gives 11, so full =
        // 5 and odd is true: slots 0–4 draw full and slot 5 draws half.
        int display = received ? Mth.m_14045_(Math.round(fatigue * 20.0F), 0, 20) : 0;
        int full = display / 2;
        boolean odd = (display & 1) == 1;
        // The comparison is strictly greater, so fatigue exactly equal to effectsFrom is not
        // tinted.
        boolean degraded = fatigue > effectsFrom;

        RenderSystem.enableBlend();
        for (int i = 0; i < 10; i++) {
            int x = fatigueX0 - i * 8;
            g.m_280163_(FATIGUE_EMPTY, x, y, 0, 0, 9, 9, 9, 9);
            // The tint is set after the empty slot is drawn, so it colours only the full or half
            // icon. It is reset within each slot.
            if (degraded) {
                g.m_280246_(1F, 0.72F, 0.72F, 1F);
            }
            if (i < full) {
                g.m_280163_(FATIGUE_FULL, x, y, 0, 0, 9, 9, 9, 9);
            } else if (i == full && odd) {
                g.m_280163_(FATIGUE_HALF, x, y, 0, 0, 9, 9, 9, 9);
            }
            if (degraded) {
                g.m_280246_(1F, 1F, 1F, 1F);
            }
        }
        RenderSystem.disableBlend();

        // 占用右侧一行，后续图层从其上方续排。
        gui.rightHeight += 10;
    }

    /**
     * This class sits on the mod bus, separate from the outer class's Forge-bus logout handler,
     * because overlay registration is a mod-bus event.
     */
    @Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class Layers {

        @SubscribeEvent
        public static void onRegisterGuiLayers(RegisterGuiOverlaysEvent event) {
            // renderBar runs before the vanilla health overlay, so it raises both heights first.
            // renderFatigue runs after the food overlay and stacks above it.
            event.registerBelow(VanillaGuiOverlay.PLAYER_HEALTH.id(), "spore_exposure_bar", SurvivalHud::renderBar);
            event.registerAbove(VanillaGuiOverlay.FOOD_LEVEL.id(), "fatigue", SurvivalHud::renderFatigue);
        }

        private Layers() {
        }
    }
}
