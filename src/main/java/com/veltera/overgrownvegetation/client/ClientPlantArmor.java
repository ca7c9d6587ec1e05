package com.veltera.overgrownvegetation.client;

import com.veltera.overgrownvegetation.config.OvergrownVegetationConfig;
import com.veltera.overgrownvegetation.item.PlantArmor;
import com.veltera.overgrownvegetation.network.PlantArmorGrowthPayload;

import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.client.event.RenderGuiEvent;

/**
 * Client-side copy of the worn plant armor's growth state, fed by {@link PlantArmorGrowthPayload},
 * and the growth-progress HUD drawn from it.
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", value = Dist.CLIENT)
public final class ClientPlantArmor {
    /** The worn state as of the server broadcast, and the game-tick time it was received at. */
    private static int ticks = -1;
    private static int stage = 1;
    private static long receivedAt = 0L;

    /**
     * Re-anchors the state from a server broadcast. The growth between two resyncs is
     * extrapolated by {@link #ticks()}.
     */
    public static void accept(final PlantArmorGrowthPayload payload) {
        ticks = payload.ticks();
        stage = payload.stage();
        final Minecraft mc = Minecraft.getInstance();
        // A negative ticks value means nothing has been synced yet. Without a level, the anchor
        // falls back to 0.
        receivedAt = mc.level != null ? mc.level.getGameTime() : 0L;
    }

    /**
     * Server value extrapolated to now, for smooth rendering (capped at 3s past the last resync).
     * The cap keeps a stalled resync from running the clock off.
     */
    public static int ticks() {
        if (ticks < 0) return -1;
        final Minecraft mc = Minecraft.getInstance();
        final long now = mc.level != null ? mc.level.getGameTime() : receivedAt;
        // Example: 1000 ticks received at game time 5000 reads 1025 at 5025, but is capped at 1060
        // from 5060 on. If game time is earlier than the anchor, nothing is added.
        return ticks + (int) Math.max(0, Math.min(60, now - receivedAt));
    }

    // ---- Stage timing math (config + synced ticks = render-time state) ----------------------

    /** The absolute worn-tick at which the stage after {@code stage} begins, or {@code -1} if max. */
    public static long nextStageTicks(final PlantArmor.Stage stage) {
        final OvergrownVegetationConfig.Common config = OvergrownVegetationConfig.COMMON;
        return switch (stage) {
            // Minutes × 20 ticks × 60 seconds, so 30 minutes gives 36000 ticks. The long cast
            // comes before the multiply, so the product cannot overflow an int.
            case ONE -> (long) config.plantArmorStage2Minutes.get() * 20 * 60;
            case TWO -> (long) config.plantArmorStage3Minutes.get() * 20 * 60;
            default -> -1L;
        };
    }

    /** The absolute worn-tick where {@code stage} began. */
    public static long stageStartTicks(final PlantArmor.Stage stage) {
        final OvergrownVegetationConfig.Common config = OvergrownVegetationConfig.COMMON;
        return switch (stage) {
            case ONE -> 0L;
            case TWO -> (long) config.plantArmorStage2Minutes.get() * 20 * 60;
            // THREE falls into the default branch.
            default -> (long) config.plantArmorStage3Minutes.get() * 20 * 60;
        };
    }

    public static String formatTicks(final long remaining) {
        // Negative remaining time shows as 00:00. Example: 75000 ticks is 3750 s, shown as
        // 1:02:30.
        final long totalSeconds = Math.max(0, remaining) / 20;
        final long hours = totalSeconds / 3600;
        final long minutes = (totalSeconds % 3600) / 60;
        final long seconds = totalSeconds % 60;
        return hours > 0
                ? String.format("%d:%02d:%02d", hours, minutes, seconds)
                : String.format("%02d:%02d", minutes, seconds);
    }

    /** Remaining time text for the current stage, or empty if stage 3 / no tick data yet. */
    public static String remainingText(final PlantArmor.Stage stage) {
        final long endTicks = nextStageTicks(stage);
        final int ticks = ticks();
        if (endTicks < 0 || ticks < 0) return "";
        return formatTicks(endTicks - ticks);
    }

    /** Fraction of the way from the current stage's start time to the next stage's start time. */
    public static float progress(final PlantArmor.Stage stage) {
        final long endTicks = nextStageTicks(stage);
        final int ticks = ticks();
        // The final stage has no next stage, so its bar is always full.
        if (endTicks < 0) return 1F;
        final long start = stageStartTicks(stage);
        // If the stage 3 minutes are configured at or below the stage 2 minutes, the span is empty
        // or negative. It reads 0 instead of dividing by it.
        if (ticks < 0 || endTicks <= start) return 0F;
        return (float) Math.max(0, Math.min(1, (double) (ticks - start) / (double) (endTicks - start)));
    }

    // ---- Growth progress HUD ----------------------------------------------------------------

    private static final int BAR_WIDTH = 96;
    private static final int BAR_HEIGHT = 5;
    private static final int COLOR_TITLE = 0xFFB0E100;
    private static final int COLOR_TEXT = 0xFFE8FF93;
    private static final int COLOR_BAR_BACK = 0xC0202A16;
    private static final int COLOR_BAR_FILL = 0xFF9ECA05;
    private static final int COLOR_BAR_EDGE = 0xFF334214;

    @SubscribeEvent
    public static void onRenderGui(final RenderGuiEvent.Post event) {
        final Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.options.hideGui || mc.getDebugOverlay().showDebugScreen()) return;
        // The HUD is drawn only while the local player counts as a host.
        if (!PlantArmor.isHost(mc.player)) return;
        final int ticks = ticks();
        if (ticks < 0) return; // no sync yet

        final PlantArmor.Stage stage = PlantArmor.stageOf(PlantArmor.worn(mc.player));
        final GuiGraphics g = event.getGuiGraphics();
        final Font font = mc.font;

        final int x = 6;
        int y = 6;
        g.drawString(font, Component.translatable("hud.overgrown_vegetation.plant_armor.title", stage.number),
                x, y, COLOR_TITLE, true);
        y += font.lineHeight + 2;

        // Stage three has no next stage, so it shows the total worn time instead of a countdown.
        if (stage == PlantArmor.Stage.THREE) {
            g.drawString(font, Component.translatable("hud.overgrown_vegetation.plant_armor.final",
                    formatTicks(ticks)), x, y, COLOR_TEXT, true);
            return;
        }

        g.drawString(font, Component.translatable("hud.overgrown_vegetation.plant_armor.next",
                remainingText(stage)), x, y, COLOR_TEXT, true);
        y += font.lineHeight + 2;

        // Fill width is measured inside the 1-pixel edge, so at most 94 pixels.
        final int fill = Math.round(progress(stage) * (BAR_WIDTH - 2));
        g.fill(x, y, x + BAR_WIDTH, y + BAR_HEIGHT, COLOR_BAR_EDGE);
        g.fill(x + 1, y + 1, x + BAR_WIDTH - 1, y + BAR_HEIGHT - 1, COLOR_BAR_BACK);
        if (fill > 0) g.fill(x + 1, y + 1, x + 1 + fill, y + BAR_HEIGHT - 1, COLOR_BAR_FILL);
        g.drawString(font, Math.round(progress(stage) * 100) + "%", x + BAR_WIDTH + 4, y - 1, COLOR_TEXT, true);
    }
}
