/*
 * Draws the cannon block's container panel and sends charge changes back to the server. The
 * constructor fixes the panel size and label positions. init adds two buttons that forward numeric
 * ids through the game mode's inventory-button call. Each frame, renderBg draws the panel, slot
 * frames and reload bar, and renderLabels draws the aim, charge and status lines. The screen holds
 * no state of its own beyond layout constants, and every number it shows is read from the menu's
 * accessors at draw time.
 */
package com.veltera.overgrownvegetation.client;

import com.veltera.overgrownvegetation.menu.SiegeCannonMenu;

import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

/**
 * Control panel for the cannon block. Shows the two aim values, the charge stepper,
 * reload/status line and the menu slots. Status lines come from menu sync data.
 */
public class SiegeCannonScreen extends AbstractContainerScreen<SiegeCannonMenu> {

    private static final int PANEL_BG = 0xFFC6C6C6;
    private static final int PANEL_BORDER = 0xFF373737;
    private static final int SLOT_DARK = 0xFF8B8B8B;
    private static final int SLOT_LIGHT = 0xFFFFFFFF;
    private static final int TEXT = 0xFF404040;
    private static final int TEXT_BAD = 0xFF9A3030;
    private static final int GAUGE_BG = 0xFF5A5A5A;
    private static final int GAUGE_FG = 0xFF6FBF4F;

    /** Label y offsets inside the panel. */
    private static final int ROW_AIM = 20;
    private static final int ROW_CHARGE = 56;
    private static final int ROW_STATUS = 74;

    /**
     * Sets a 176 by 180 panel. An inventory label y of 88 puts the player-inventory title below
     * the status row at 74 and the reload bar at 85 to 89.
     */
    public SiegeCannonScreen(SiegeCannonMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        this.imageWidth = 176;
        this.imageHeight = 180;
        this.titleLabelY = 6;
        this.inventoryLabelX = 8;
        this.inventoryLabelY = 88;
    }

    /**
     * super.init() runs first because it computes leftPos and topPos, which both button bounds
     * depend on.
     */
    @Override
    protected void init() {
        super.init();
        // Menu button ids: 30 lowers the charge, 31 raises it.
        addRenderableWidget(Button.builder(Component.literal("-"),
                        b -> click(30))
                .bounds(leftPos + 54, topPos + ROW_CHARGE - 4, 16, 16).build());
        // Both buttons start at y 52 (ROW_CHARGE - 4) and are 16 high, so they straddle the charge
        // label at 56. "-" spans x 54 to 70 and "+" spans x 106 to 122, leaving the centred label
        // between them at x 88.
        addRenderableWidget(Button.builder(Component.literal("+"),
                        b -> click(31))
                .bounds(leftPos + 106, topPos + ROW_CHARGE - 4, 16, 16).build());
    }

    /**
     * The screen changes no value itself; it only sends the id with this menu's container id. When
     * the client or its game mode is absent, the click is dropped silently.
     */
    private void click(int buttonId) {
        if (minecraft != null && minecraft.gameMode != null) {
            minecraft.gameMode.handleInventoryButtonClick(menu.containerId, buttonId);
        }
    }

    /**
     * The tooltip is drawn after super.render so that it appears over the slots, widgets and
     * labels.
     */
    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        renderTooltip(graphics, mouseX, mouseY);
    }

    /**
     * The border fill covers the whole panel, and the second fill is inset by one pixel, which
     * leaves a one-pixel dark outline.
     */
    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        int x = leftPos;
        int y = topPos;
        graphics.fill(x, y, x + imageWidth, y + imageHeight, PANEL_BORDER);
        graphics.fill(x + 1, y + 1, x + imageWidth - 1, y + imageHeight - 1, PANEL_BG);

        // Inventory-style slot frames for every menu slot.
        for (var slot : menu.slots) {
            // Slot coordinates are panel-relative and mark the item's top-left corner, so the
            // 18-pixel frame starts one pixel up and to the left of it.
            int sx = x + slot.x - 1;
            int sy = y + slot.y - 1;
            // Three overlapping fills make a bevel: dark 18x18, then light shifted by one pixel to
            // leave a dark top and left edge, then dark 16x16 to leave a light bottom and right
            // edge.
            graphics.fill(sx, sy, sx + 18, sy + 18, SLOT_DARK);
            graphics.fill(sx + 1, sy + 1, sx + 18, sy + 18, SLOT_LIGHT);
            graphics.fill(sx + 1, sy + 1, sx + 17, sy + 17, SLOT_DARK);
        }

        // Reload progress bar just below the status line; full when not reloading.
        int barX = x + 20;
        int barY = y + ROW_STATUS + 11;
        // The bar is 136 pixels wide (176 - 40), running from panel x 20 to 156.
        int barW = imageWidth - 40;
        graphics.fill(barX, barY, barX + barW, barY + 4, GAUGE_BG);
        int total = menu.reloadTotal();
        int ticks = menu.reloadTicks();
        // The fill shows elapsed reload. With total 40 and ticks 10 it is 136*30/40 = 102 pixels.
        // The long cast keeps the product from overflowing, and the clamp keeps at least a 1-pixel
        // sliver and never more than the full width. When total or ticks is zero, the bar is drawn
        // full.
        if (total > 0 && ticks > 0) {
            int fill = Math.max(1, Math.min(barW, (int) ((long) barW * (total - ticks) / total)));
            graphics.fill(barX, barY, barX + fill, barY + 4, GAUGE_FG);
        } else {
            graphics.fill(barX, barY, barX + barW, barY + 4, GAUGE_FG);
        }
    }

    /**
     * Coordinates here are relative to the panel. super.renderLabels draws the title and the
     * inventory label first.
     */
    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        super.renderLabels(graphics, mouseX, mouseY);

        // The angles are synced in tenths: 125 becomes 12.5 and prints as "12.5". Locale.ROOT
        // keeps the decimal point a dot in every language.
        Component aim = Component.translatable("gui.overgrown_vegetation.cannon.aim",
                fmt1(menu.elevationTenths() / 10.0), fmt1(menu.azimuthTenths() / 10.0));
        graphics.drawCenteredString(font, aim, imageWidth / 2, ROW_AIM, TEXT);

        Component charge = Component.translatable("gui.overgrown_vegetation.cannon.charge",
                menu.charge(), menu.maxCharge());
        graphics.drawCenteredString(font, charge, imageWidth / 2, ROW_CHARGE, TEXT);

        // The status checks run in a fixed priority: reloading, then missing shell, then too
        // little powder for the chosen charge, then ready. Only the two failure lines use the red
        // colour.
        Component status;
        int color = TEXT;
        if (menu.reloadTicks() > 0) {
            // Seconds round up, so 21 ticks shows 2 and 20 ticks shows 1, and any remaining reload
            // never shows as 0.
            status = Component.translatable("gui.overgrown_vegetation.cannon.reloading",
                    (int) Math.ceil(menu.reloadTicks() / 20.0));
        } else if (!menu.hasShell()) {
            status = Component.translatable("gui.overgrown_vegetation.cannon.no_shell");
            color = TEXT_BAD;
        } else if (menu.powderCount() < menu.charge()) {
            status = Component.translatable("gui.overgrown_vegetation.cannon.no_powder",
                    menu.charge());
            color = TEXT_BAD;
        } else {
            status = Component.translatable("gui.overgrown_vegetation.cannon.ready");
        }
        graphics.drawCenteredString(font, status, imageWidth / 2, ROW_STATUS, color);
    }

    private static String fmt1(double value) {
        return String.format(Locale.ROOT, "%.1f", value);
    }
}
