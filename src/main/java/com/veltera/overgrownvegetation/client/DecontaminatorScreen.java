/*
 * Draws the decontaminator menu's screen from plain filled rectangles instead of a texture. It
 * paints a bordered panel and a bevelled box behind each slot. A progress gauge is fed by the
 * menu's cycle counters, and a status line is built from the menu's worst contamination value.
 * Tooltips are drawn last in render, over everything else.
 */
package com.veltera.overgrownvegetation.client;

import com.veltera.overgrownvegetation.menu.DecontaminatorMenu;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;

/**
 * 解毒機 (Decontaminator) の画面です。
 *
 * <p>パネルとスロットを色の塗りつぶしで描き、処理の進み具合をゲージで、
 * 最も高い汚染度を文字で表示します。</p>
 */
public class DecontaminatorScreen extends AbstractContainerScreen<DecontaminatorMenu> {

    private static final int PANEL_BG = 0xFFC6C6C6;
    private static final int PANEL_BORDER = 0xFF373737;

    private static final int SLOT_DARK = 0xFF8B8B8B;
    private static final int SLOT_LIGHT = 0xFFFFFFFF;

    private static final int GAUGE_BG = 0xFF5A5A5A;
    private static final int GAUGE_FILL = 0xFF57C25A;

    public DecontaminatorScreen(DecontaminatorMenu menu, Inventory playerInv, Component title) {
        super(menu, playerInv, title);
        this.imageWidth = 176;
        this.imageHeight = 166;
        // Puts the player inventory label at y 72, which is 94 pixels above the bottom of the
        // 166-pixel panel.
        this.inventoryLabelY = this.imageHeight - 94;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        this.renderTooltip(graphics, mouseX, mouseY);
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        int left = this.leftPos;
        int top = this.topPos;

        //パネル
        graphics.fill(left, top, left + this.imageWidth, top + this.imageHeight, PANEL_BORDER);
        // A 1-pixel inset leaves the border colour showing as a frame around the panel.
        graphics.fill(left + 1, top + 1, left + this.imageWidth - 1, top + this.imageHeight - 1, PANEL_BG);

        //スロット
        for (Slot slot : this.menu.slots) {
            // Slot x and y mark the 16-pixel item area, so stepping back 1 pixel frames it in an
            // 18-pixel box.
            int sx = left + slot.x - 1;
            int sy = top + slot.y - 1;
            graphics.fill(sx, sy, sx + 18, sy + 18, SLOT_DARK);
            graphics.fill(sx + 1, sy + 1, sx + 18, sy + 18, SLOT_LIGHT);
            // The inner dark fill leaves light only on the right column and the bottom row, while
            // the top and left stay dark. This gives the slot a sunken look.
            graphics.fill(sx + 1, sy + 1, sx + 17, sy + 17, SLOT_DARK);
        }

        //進行ゲージ
        int barX = left + 44;
        // The gauge sits 55 pixels below the panel top and is 88 pixels wide and 5 high.
        int barY = top + 35 + 20;
        int barWidth = 88;
        graphics.fill(barX, barY, barX + barWidth, barY + 5, GAUGE_BG);
        int total = this.menu.cycleLength();
        int progress = this.menu.cycleTicks();
        if (total > 0 && progress > 0) {
            //進みが少しでもあれば最低1ピクセルは塗る
            int filled = Math.min(barWidth, (int) ((long) barWidth * progress / total));
            graphics.fill(barX, barY, barX + Math.max(1, filled), barY + 5, GAUGE_FILL);
        }
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        super.renderLabels(graphics, mouseX, mouseY);
        // A value above zero is shown with no decimals, so 37.6 becomes 38. Zero or less shows the
        // idle text.
        float worst = this.menu.worstContamination();
        MutableComponent status = worst > 0f
                ? Component.translatable("gui.overgrown_vegetation.decontaminator.working",
                        String.format("%.0f", worst))
                : Component.translatable("gui.overgrown_vegetation.decontaminator.idle");
        // Coordinates are relative to the panel, because labels are drawn after translating to
        // leftPos and topPos.
        graphics.drawString(this.font, status, 8, 62, 0xFF404040, false);
    }
}
