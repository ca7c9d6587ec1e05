/*
 * Draws the spore device panel using values synced through the menu. It draws frames only for
 * active slots, a fuel gauge coloured by device kind, a second cycle gauge only for the PURIFIER
 * kind, and one status line. The screen adds no widgets and sends nothing back to the server.
 * renderBg and renderLabels both read the menu on every frame, so the display follows whatever the
 * menu currently reports.
 */
package com.veltera.overgrownvegetation.client;

import com.veltera.overgrownvegetation.block.SporeDeviceKind;
import com.veltera.overgrownvegetation.menu.SporeDeviceMenu;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

/**
 * Panel for the spore devices: frames for the active slots, a fuel gauge and, for the purifier,
 * a cycle gauge, plus a status line.
 */
public class SporeDeviceScreen extends AbstractContainerScreen<SporeDeviceMenu> {

  private static final int PANEL_BG = 0xFFC6C6C6;
  private static final int PANEL_BORDER = 0xFF373737;
  private static final int SLOT_DARK = 0xFF8B8B8B;
  private static final int SLOT_LIGHT = 0xFFFFFFFF;
  private static final int GAUGE_BG = 0xFF5A5A5A;

  public SporeDeviceScreen(SporeDeviceMenu menu, Inventory inventory, Component title) {
    super(menu, inventory, title);
    this.imageWidth = 176;
    this.imageHeight = 166;
    // 166 - 94 places the inventory title at y 72.
    this.inventoryLabelY = imageHeight - 94;
  }

  @Override
  public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    super.render(graphics, mouseX, mouseY, partialTick);
    renderTooltip(graphics, mouseX, mouseY);
  }

  @Override
  protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
    int x = leftPos;
    int y = topPos;
    graphics.fill(x, y, x + imageWidth, y + imageHeight, PANEL_BORDER);
    graphics.fill(x + 1, y + 1, x + imageWidth - 1, y + imageHeight - 1, PANEL_BG);
    for (var slot : menu.slots) {
      // Inactive slots are skipped so that hidden slots leave no empty frame on the panel.
      if (!slot.isActive()) {
        continue; // inactive slots get no frame
      }
      int sx = x + slot.x - 1;
      int sy = y + slot.y - 1;
      graphics.fill(sx, sy, sx + 18, sy + 18, SLOT_DARK);
      graphics.fill(sx + 1, sy + 1, sx + 18, sy + 18, SLOT_LIGHT);
      graphics.fill(sx + 1, sy + 1, sx + 17, sy + 17, SLOT_DARK);
    }
    // Fuel gauge (top) and, for the purifier, cycle gauge (bottom).
    int bx = x + 56 + 22;
    // Both gauges start at panel x 78 and are 34 pixels wide. The fuel gauge sits at y 39 and is 8
    // high.
    int by = y + 35 + 4;
    int bw = 34;
    // The fuel gauge shows remaining ticks against the ticks one fuel item lasts, in a blue colour
    // for the purifier and a purple colour for the other kinds.
    drawGauge(graphics, bx, by, bw, 8, menu.remainingTicks(), menu.ticksPerFuel(),
        menu.kind() == SporeDeviceKind.PURIFIER ? 0xFF3FB8D8 : 0xFFC050D0);
    if (menu.kind() == SporeDeviceKind.PURIFIER) {
      // The cycle gauge is 4 high, starting 12 pixels down, which leaves a 4-pixel gap under the
      // fuel gauge.
      drawGauge(graphics, bx, by + 12, bw, 4, menu.cycleTicks(), menu.cycleLength(), 0xFF8C5BB5);
    }
  }

  /**
   * Draws a background bar, then a fill proportional to value/max. For example, w 34, value 150
   * and max 400 gives 34*150/400 = 12 pixels after truncation. Any positive value shows at least 1
   * pixel, a value above max is capped at the full width, and a zero or negative value or max
   * leaves only the background.
   */
  private static void drawGauge(GuiGraphics g, int x, int y, int w, int h, int value, int max, int color) {
    g.fill(x, y, x + w, y + h, GAUGE_BG);
    if (max > 0 && value > 0) {
      int f = Math.max(1, Math.min(w, (int) ((long) w * value / max)));
      g.fill(x, y, x + f, y + h, color);
    }
  }

  @Override
  protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
    super.renderLabels(graphics, mouseX, mouseY);
    // Division truncates, so 1250 ticks gives 62 seconds, shown as 1 minute and 2 seconds.
    int seconds = menu.remainingTicks() / 20;
    Component line;
    int color = 0xFF404040;
    // The checks run in priority order: a missing filter, then a jam, then running time, then
    // idle. Only the first two use the red colour.
    if (menu.needsFilter()) {
      line = Component.translatable("gui.overgrown_vegetation.spore_device.no_filter");
      color = 0xFFA03030;
    } else if (menu.isJammed()) {
      line = Component.translatable("gui.overgrown_vegetation.spore_device.jammed");
      color = 0xFFA03030;
    } else if (menu.remainingTicks() > 0) {
      line = Component.translatable("gui.overgrown_vegetation.spore_device.running",
          seconds / 60, seconds % 60);
    } else {
      line = Component.translatable("gui.overgrown_vegetation.spore_device.idle");
    }
    // The line is drawn left-aligned at panel x 8, y 58, without a text shadow.
    graphics.drawString(font, line, 8, 58, color, false);
  }
}
