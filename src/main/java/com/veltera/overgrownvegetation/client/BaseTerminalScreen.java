/*
 * Draws the terminal entirely from solid fills and text, reading all live values from the menu's
 * numbered data slots (`menu.get`) and from `menu.snapshot`. Every user action becomes a menu
 * button id, and `press` sends it on: tab clicks send 0 to 2, the three buttons send 10 to 12, and
 * offer clicks send 100 plus the offer index. Each container tick refreshes the buttons and checks
 * a result sequence counter, so a new server result replaces the title strip for four seconds. The
 * `scroll` field is shared by `renderOffers`, `offerAt` and `mouseScrolled`, so drawn rows and
 * clickable rows stay aligned.
 */
package com.veltera.overgrownvegetation.client;

import com.veltera.overgrownvegetation.base.BaseTerminalBlock;
import com.veltera.overgrownvegetation.base.build.BaseTrade;
import com.veltera.overgrownvegetation.base.build.BaseUpgrade;
import com.veltera.overgrownvegetation.menu.BaseTerminalMenu;

import java.util.List;
import java.util.Locale;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;

/**
 * The Base Terminal: a flat panel with a Status, Donate and Trade tab strip.
 * Status shows trust, stock and upgrade state; Donate shows the value of the
 * donation slot; Trade shows a scrolling list of offers, each bought with scrip
 * by clicking it.
 */
public class BaseTerminalScreen extends AbstractContainerScreen<BaseTerminalMenu> {

    /**
     * Prefix for every translation key on this screen; the suffix is appended at each use.
     */
    private static final String KEY = "gui.overgrown_vegetation.base_terminal.";
    /**
     * Indexed by the tab number that `menu.tab()` returns, so the order must match the menu's tab
     * ids 0, 1 and 2.
     */
    private static final String[] TAB_NAMES = {"status", "donate", "trade"};

    // Palette.
    private static final int PANEL_BG = 0xFFC6C6C6;
    private static final int PANEL_BORDER = 0xFF373737;
    private static final int SLOT_DARK = 0xFF8B8B8B;
    private static final int SLOT_LIGHT = 0xFFFFFFFF;
    private static final int TAB_OFF = 0xFFA4A4A4;
    private static final int TEXT = 0xFF404040;
    private static final int TEXT_DIM = 0xFF707070;
    private static final int GOOD = 0xFF2E7D32;
    private static final int BAD = 0xFFB23A3A;
    private static final int ROW_BG = 0xFFB8B8B8;
    private static final int ROW_HOVER = 0xFFD8D8D8;
    private static final int ROW_LOCKED = 0xFFA9A9A9;

    /**
     * Tab geometry: tab t starts at x = 6 + t * 62, so the three tabs start at 6, 68 and 130 and
     * the strip ends at 190.
     */
    private static final int TAB_X = 6;
    private static final int TAB_Y = 4;
    private static final int TAB_W = 60;
    private static final int TAB_H = 16;
    private static final int TAB_GAP = 2;

    private static final int CONTENT_Y = 38;

    /**
     * The offer list has five rows, each 20 px apart, starting at y 38. Only the top 18 px of each
     * row is filled, which leaves a 2 px gap between rows.
     */
    private static final int LIST_X = 8;
    private static final int LIST_Y = 38;
    private static final int LIST_W = 166;
    private static final int ROW_H = 20;
    private static final int ROWS = 5;
    /**
     * Left edge of the right-hand column, which holds the action buttons and the Trade tab's text.
     */
    private static final int RIGHT_X = 176;

    private Button upgradeButton;
    private Button donateButton;
    private Button sellButton;
    /**
     * Index of the first visible offer. It is clamped on every render and every scroll, so it
     * stays valid even if the offer list shrinks.
     */
    private int scroll;

    /**
     * The sentinel means no sequence has been seen yet. `pollMessage` uses it to tell the first
     * poll apart from a real change.
     */
    private int lastSeq = Integer.MIN_VALUE;
    private Component message;
    private boolean messageGood;
    /**
     * The `Util.getMillis` time after which `renderLabels` stops showing the message.
     */
    private long messageUntil;

    public BaseTerminalScreen(BaseTerminalMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
        this.imageWidth = 256;
        this.imageHeight = 238;
        this.titleLabelX = 8;
        this.titleLabelY = CONTENT_Y - 14;
        this.inventoryLabelX = 48;
        // Places the inventory label at y 145, which is 93 px above the bottom edge.
        this.inventoryLabelY = imageHeight - 93;
    }

    @Override
    protected void init() {
        // `super.init` sets `leftPos` and `topPos`, which the button bounds below depend on.
        super.init();
        // Menu button ids: 10 donate, 11 sell, 12 upgrade.
        this.upgradeButton = addRenderableWidget(Button
                .builder(Component.translatable(KEY + "button.upgrade"), b -> press(12))
                .bounds(leftPos + RIGHT_X, topPos + 122, 72, 18).build());
        // The donate and sell buttons share the same bounds. `updateButtons` makes only one of
        // them visible at a time, tied to tab 1 or tab 2.
        this.donateButton = addRenderableWidget(Button
                .builder(Component.translatable(KEY + "button.donate"), b -> press(10))
                .bounds(leftPos + RIGHT_X, topPos + 100, 72, 18).build());
        this.sellButton = addRenderableWidget(Button
                .builder(Component.translatable(KEY + "button.sell"), b -> press(11))
                .bounds(leftPos + RIGHT_X, topPos + 100, 72, 18).build());
        // Sets the button states at once, so they are correct before the first container tick.
        updateButtons();
    }

    /**
     * Does nothing while the client player or game mode is absent.
     */
    private void press(int id) {
        if (minecraft == null || minecraft.player == null || minecraft.gameMode == null) {
            return;
        }
        // Runs the menu's handler on the client first. Only ids it accepts are sent to the server,
        // and the same id is used, so the two sides handle the click alike.
        if (menu.clickMenuButton(minecraft.player, id)) {
            minecraft.gameMode.handleInventoryButtonClick(menu.containerId, id);
        }
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        // Data slots change on the server, so the button states and the message are re-read every
        // tick.
        updateButtons();
        pollMessage();
    }

    private boolean tradeOpen() {
        // The 1e-9 tolerance lets trust that is off by a tiny floating-point error still count as
        // reaching the threshold. For example, 4.9999999999 against a threshold of 5 opens
        // trading.
        return menu.trust() + 1.0E-9 >= menu.snapshot.trustTrade();
    }

    private void updateButtons() {
        // `containerTick` can run before `init` has created the buttons.
        if (upgradeButton == null) {
            return;
        }
        int tab = menu.tab();
        int level = menu.get(13);
        int scratch = menu.get(14);
        // Low two bits: upgrade building or outdated.
        boolean busy = (scratch & 3) != 0;
        upgradeButton.visible = tab == 0;
        // Upgrading needs a level of at least 1, a level below the maximum, no build in progress
        // or outdated, and a player who can pay the next level's cost. This is re-checked every
        // tick as the inventory changes.
        upgradeButton.active = level >= 1 && !BaseUpgrade.isMax(level) && !busy
                && minecraft != null && minecraft.player != null
                && BaseUpgrade.canPay(minecraft.player, BaseUpgrade.cost(level + 1));
        // Data slot 4 holds the donation slot's value in tenths, so any positive value means
        // something can be donated or sold.
        boolean hasDonation = menu.get(4) > 0;
        donateButton.visible = tab == 1;
        donateButton.active = hasDonation;
        sellButton.visible = tab == 2;
        // Selling also needs trading to be open.
        sellButton.active = hasDonation && tradeOpen();
    }

    /** Show the latest result the server reported, once, for a few seconds. */
    private void pollMessage() {
        int seq = menu.get(12);
        // The server changes slot 12 each time it reports a result, so an unchanged value means
        // there is nothing new to show.
        if (seq == lastSeq) {
            return;
        }
        // The first value seen is only recorded, so a result reported before the screen opened is
        // never shown.
        boolean first = lastSeq == Integer.MIN_VALUE;
        lastSeq = seq;
        if (first) {
            return;
        }
        // High bits: message kind; low four bits: result ordinal.
        int packed = menu.get(8);
        // For example, packed 35 gives kind 35 >> 4 = 2 and result 35 & 15 = 3.
        int kind = packed >> 4;
        int result = packed & 0xF;
        // Kind 4 carries an upgrade result; every other kind carries a trade result.
        if (kind == 4) {
            BaseTerminalBlock.UpgradeResult[] all = BaseTerminalBlock.UpgradeResult.values();
            // The clamp keeps the 0 to 15 ordinal inside the enum, and any value past the end maps
            // to the last constant.
            BaseTerminalBlock.UpgradeResult upgradeResult = all[Mth.clamp(result, 0, all.length - 1)];
            this.message = Component.translatable(KEY + "upgrade_result."
                    + upgradeResult.name().toLowerCase(Locale.ROOT));
            this.messageGood = upgradeResult == BaseTerminalBlock.UpgradeResult.STARTED;
        } else {
            BaseTrade.Result[] all = BaseTrade.Result.values();
            BaseTrade.Result tradeResult = all[Mth.clamp(result, 0, all.length - 1)];
            // Slots 9 and 10 hold standing before and after in tenths, so 73 is shown as "7.3".
            String standing = fmt(menu.get(9) / 10.0);
            String standingAfter = fmt(menu.get(10) / 10.0);
            int amount = menu.get(11);
            if (tradeResult == BaseTrade.Result.OK) {
                // Kind 1 reports a donation with standing before, standing after and amount. Kind
                // 2 reports a sale. Any other kind is treated as a purchase.
                this.message = switch (kind) {
                    case 1 -> Component.translatable(KEY + "result.donated", standing, standingAfter, amount);
                    case 2 -> Component.translatable(KEY + "result.sold", standing, amount);
                    default -> Component.translatable(KEY + "result.bought", amount);
                };
            } else {
                this.message = Component.translatable(KEY + "result."
                        + tradeResult.name().toLowerCase(Locale.ROOT));
            }
            this.messageGood = tradeResult == BaseTrade.Result.OK;
        }
        this.messageUntil = Util.getMillis() + 4000L;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float delta) {
        // `super.render` draws the background, widgets, slot items and labels before the tooltips
        // below.
        super.render(graphics, mouseX, mouseY, delta);
        if (menu.tab() == 2) {
            int offer = offerAt(mouseX, mouseY);
            // Over a buyable offer row, the offer's item tooltip replaces the normal slot tooltip,
            // and the early return skips the latter.
            if (offer >= 0) {
                graphics.renderTooltip(font, menu.snapshot.offers().get(offer).stack(), mouseX, mouseY);
                return;
            }
        }
        renderTooltip(graphics, mouseX, mouseY);
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float delta, int mouseX, int mouseY) {
        int left = leftPos;
        int top = topPos;
        graphics.fill(left, top, left + imageWidth, top + imageHeight, PANEL_BORDER);
        // Insetting the fill by 1 px leaves a 1 px border around the panel.
        graphics.fill(left + 1, top + 1, left + imageWidth - 1, top + imageHeight - 1, PANEL_BG);

        for (int t = 0; t < 3; t++) {
            int tx = left + TAB_X + t * (TAB_W + TAB_GAP);
            int ty = top + TAB_Y;
            boolean active = menu.tab() == t;
            // The active tab is one pixel taller and is filled with the panel colour. Inactive
            // tabs keep a border row along their bottom.
            int height = TAB_H + (active ? 1 : 0);
            graphics.fill(tx, ty, tx + TAB_W, ty + height, PANEL_BORDER);
            graphics.fill(tx + 1, ty + 1, tx + TAB_W - 1, ty + height - (active ? 0 : 1),
                    active ? PANEL_BG : TAB_OFF);
            Component name = Component.translatable(KEY + "tab." + TAB_NAMES[t]);
            // Centres the name in the 60 px tab: x = tx + (60 - width) / 2.
            graphics.drawString(font, name, tx + (TAB_W - font.width(name)) / 2, ty + 4,
                    active ? TEXT : TEXT_DIM, false);
        }
        graphics.fill(left + 4, top + TAB_Y + TAB_H, left + imageWidth - 4,
                top + TAB_Y + TAB_H + 1, PANEL_BORDER);

        // Only active slots get a frame, so slots that the menu disables on the current tab leave
        // no empty boxes.
        for (Slot slot : menu.slots) {
            if (!slot.isActive()) {
                continue;
            }
            int x = left + slot.x - 1;
            int y = top + slot.y - 1;
            graphics.fill(x, y, x + 18, y + 18, SLOT_DARK);
            // The dark square, then white inset by 1, then dark again ending 1 px earlier leaves a
            // white strip along the right and bottom edges.
            graphics.fill(x + 1, y + 1, x + 18, y + 18, SLOT_LIGHT);
            graphics.fill(x + 1, y + 1, x + 17, y + 17, SLOT_DARK);
        }

        if (menu.tab() == 2) {
            // Offers are drawn in the background pass, under the item and label layers.
            renderOffers(graphics, mouseX, mouseY);
        }
    }

    /** The purchasable offer list on the Trade tab. */
    private void renderOffers(GuiGraphics graphics, int mouseX, int mouseY) {
        List<BaseTerminalMenu.OfferView> offers = menu.snapshot.offers();
        int x = leftPos + LIST_X;
        int y = topPos + LIST_Y;
        double trust = menu.trust();
        int scrip = scripHave();
        int available = menu.get(2);
        boolean tradable = tradeOpen();
        // Clamps `scroll` before drawing. For example, with 7 offers the maximum scroll is 7 - 5 =
        // 2.
        scroll = Mth.clamp(scroll, 0, Math.max(0, offers.size() - ROWS));

        for (int row = 0; row < ROWS; row++) {
            int index = scroll + row;
            if (index >= offers.size()) {
                break;
            }
            BaseTerminalMenu.OfferView offer = offers.get(index);
            int ry = y + row * ROW_H;
            // The hover test excludes the 2 px gap under the row.
            boolean hover = mouseX >= x && mouseX < x + LIST_W && mouseY >= ry && mouseY < ry + ROW_H - 2;
            // A row is locked when trading is closed or when trust is below that offer's own
            // minimum, using the same tolerance as `tradeOpen`.
            boolean locked = !tradable || trust + 1.0E-9 < offer.minTrust();
            int bg = locked ? ROW_LOCKED : (hover ? ROW_HOVER : ROW_BG);
            graphics.fill(x, ry, x + LIST_W, ry + ROW_H - 2, bg);

            if (!offer.stack().isEmpty()) {
                graphics.renderItem(offer.stack(), x + 2, ry + 1);
                graphics.renderItemDecorations(font, offer.stack(), x + 2, ry + 1);
            }
            Component price;
            int color;
            if (locked) {
                price = Component.translatable(KEY + "locked_offer",
                        Math.max(offer.minTrust(), menu.snapshot.trustTrade()));
                color = TEXT_DIM;
            } else {
                // The snapshot converts the offer's base cost into a trust-dependent price.
                int cost = menu.snapshot.price(offer.cost(), trust);
                price = Component.translatable(KEY + "price", cost);
                // The price turns red when the player's scrip is below the price, or when the
                // offer's base cost exceeds the stock value in slot 2.
                color = (cost > scrip || offer.cost() > available) ? BAD : TEXT;
            }
            int priceWidth = font.width(price);
            // The name is clipped to 140 - priceWidth - 6 px so it stops before the price. For
            // example, a 30 px price leaves 104 px.
            String name = font.plainSubstrByWidth(offer.stack().getHoverName().getString(),
                    140 - priceWidth - 6);
            graphics.drawString(font, name, x + 22, ry + 5, locked ? TEXT_DIM : TEXT, false);
            graphics.drawString(font, price, x + LIST_W - 3 - priceWidth, ry + 5, color, false);
        }

        // Worked example for the scrollbar: the track is 98 px tall. With 10 offers the knob is
        // max(8, 98 * 5 / 10) = 49 px and moves (98 - 49) * scroll / 5 px down.
        if (offers.size() > ROWS) {
            int sx = x + LIST_W + 1;
            int sh = ROWS * ROW_H - 2;
            graphics.fill(sx, y, sx + 3, y + sh, SLOT_DARK);
            int knob = Math.max(8, sh * ROWS / offers.size());
            int ky = y + (sh - knob) * scroll / Math.max(1, offers.size() - ROWS);
            graphics.fill(sx, ky, sx + 3, ky + knob, PANEL_BORDER);
        }

        if (!tradable) {
            // Moving to z 300 puts the translucent veil and its message above the item icons
            // already drawn in the rows.
            graphics.pose().pushPose();
            graphics.pose().translate(0, 0, 300);
            graphics.fill(x, y, x + LIST_W, y + ROWS * ROW_H - 2, 0xD8C6C6C6);
            Component lock = Component.translatable(KEY + "trade_locked", menu.snapshot.trustTrade(),
                    fmt(trust));
            List<FormattedCharSequence> lines = font.split(lock, LIST_W - 16);
            // Centres the wrapped lines vertically, at 10 px per line, in the list's 98 px height.
            int ty = y + (ROWS * ROW_H - 2 - lines.size() * 10) / 2;
            for (FormattedCharSequence line : lines) {
                graphics.drawString(font, line, x + 8, ty, BAD, false);
                ty += 10;
            }
            graphics.pose().popPose();
        }
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        // Coordinates here are relative to the panel, because `renderLabels` draws after
        // offsetting by `leftPos` and `topPos`.
        graphics.drawString(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY, TEXT, false);

        switch (menu.tab()) {
            case 0 -> drawStatus(graphics);
            case 1 -> drawDonate(graphics);
            default -> drawTrade(graphics);
        }

        // While a message is live, it takes over the title strip and the trust readout is hidden.
        // Its background is green-tinted for success and red-tinted otherwise.
        if (message != null && Util.getMillis() < messageUntil) {
            graphics.fill(4, titleLabelY - 3, imageWidth - 4, titleLabelY + 10,
                    messageGood ? 0xFFD7EBD7 : 0xFFF0D2D2);
            String clipped = font.plainSubstrByWidth(message.getString(), imageWidth - 16);
            graphics.drawString(font, clipped, (imageWidth - font.width(clipped)) / 2, titleLabelY,
                    messageGood ? GOOD : BAD, false);
        } else {
            graphics.drawString(font, title, titleLabelX, titleLabelY, TEXT, false);
            Component trust = Component.translatable(KEY + "trust", fmt(menu.trust()),
                    fmt(menu.snapshot.trustMax()));
            graphics.drawString(font, trust, imageWidth - 8 - font.width(trust), titleLabelY, GOOD, false);
        }
    }

    /**
     * Draws the text at 10 px per line and returns the y just below the last line, so callers can
     * stack more text under it.
     */
    private int drawWrapped(GuiGraphics graphics, Component text, int x, int y, int width, int color) {
        for (FormattedCharSequence line : font.split(text, width)) {
            graphics.drawString(font, line, x, y, color, false);
            y += 10;
        }
        return y;
    }

    private void drawStatus(GuiGraphics graphics) {
        // Slot 1 is shown in tenths. The wording depends on whether trading is open, and the
        // closed form also names the trading threshold.
        Component trust = tradeOpen()
                ? Component.translatable(KEY + "trust_today", fmt(menu.get(1) / 10.0))
                : Component.translatable(KEY + "trust_next", menu.snapshot.trustTrade(),
                fmt(menu.get(1) / 10.0));
        int y = drawWrapped(graphics, trust, 8, CONTENT_Y, imageWidth - 16, GOOD);

        Component stock = Component.translatable(KEY + "stock", menu.get(2), menu.get(3));
        graphics.drawString(font, stock, 8, y, TEXT, false);
        y += 12;

        // Status lines are drawn at 0.75 scale. `maxY` converts the space left above y 116 into
        // scaled units; for example, y 60 gives (116 - 60) / 0.75 = 74.
        float scale = 0.75F;
        graphics.pose().pushPose();
        graphics.pose().translate(8, y, 0);
        graphics.pose().scale(scale, scale, 1.0F);
        int ly = 0;
        int maxY = (int) ((116 - y) / scale);
        outer:
        for (Component line : menu.snapshot.status()) {
            // The wrap width is divided by the scale so the scaled text still spans 240 real
            // pixels: 240 / 0.75 = 320.
            for (FormattedCharSequence wrapped : font.split(line, (int) ((imageWidth - 16) / scale))) {
                // Stops at the first line whose 9 px height would pass `maxY`. `break outer` also
                // skips all remaining status entries.
                if (ly + 9 > maxY) {
                    break outer;
                }
                graphics.drawString(font, wrapped, 0, ly, TEXT, false);
                ly += 10;
            }
        }
        graphics.pose().popPose();

        int level = menu.get(13);
        int scratch = menu.get(14);
        Component upgrade;
        // Bit 2 (outdated) is checked before bit 1 (building), so outdated wins when both are set.
        if ((scratch & 2) != 0) {
            upgrade = Component.translatable(KEY + "upgrade_outdated");
        } else if ((scratch & 1) != 0) {
            upgrade = Component.translatable(KEY + "upgrade_building");
        } else if (level < 1 || BaseUpgrade.isMax(level)) {
            upgrade = Component.translatable(KEY + "upgrade_max");
        } else {
            upgrade = Component.translatable(KEY + "upgrade_next", level + 1,
                    BaseUpgrade.describe(BaseUpgrade.cost(level + 1)));
        }
        // A width of 162 from x 8 ends the text at x 170, left of the button column at 176.
        drawWrapped(graphics, upgrade, 8, 120, imageWidth - 94, TEXT);
    }

    private void drawDonate(GuiGraphics graphics) {
        // The value lines start 4 px below the help text, but never above y 84.
        int y = Math.max(drawWrapped(graphics, Component.translatable(KEY + "donate_help"), 8, CONTENT_Y,
                imageWidth - 96, TEXT_DIM) + 4, 84);

        double value = menu.get(4) / 10.0;
        graphics.drawString(font, Component.translatable(KEY + "value", fmt(value)), 8, y, TEXT, false);
        graphics.drawString(font, Component.translatable(KEY + "gain",
                fmt(menu.get(5) / 10.0),
                fmt(menu.get(1) / 10.0)), 8, y + 12, GOOD, false);
        graphics.drawString(font, Component.translatable(KEY + "thanks",
                fmt(menu.get(6) / 10.0)), 8, y + 24, TEXT, false);
    }

    private void drawTrade(GuiGraphics graphics) {
        // These three lines sit under the sell button, which ends at y 118.
        int x = RIGHT_X + 2;
        graphics.drawString(font, Component.translatable(KEY + "sell_gain",
                fmt(menu.get(7) / 10.0)), x, 121, TEXT, false);
        graphics.drawString(font, Component.translatable(KEY + "scrip_have", scripHave()), x, 131,
                TEXT, false);
        graphics.drawString(font, Component.translatable(KEY + "stock_short",
                menu.get(2)), x, 141, TEXT_DIM, false);
    }

    /**
     * Returns 0 when there is no client player, so offers are then priced as unaffordable.
     */
    private int scripHave() {
        return minecraft != null && minecraft.player != null ? BaseTrade.countScrip(minecraft.player) : 0;
    }

    /**
     * Rounds to one decimal and drops a trailing ".0". For example, 7.0 gives "7", and 7.25 gives
     * 72.5, which rounds to 73 and shows as "7.3". `Locale.ROOT` keeps the decimal point a dot.
     */
    private static String fmt(double standing) {
        double rounded = Math.round(standing * 10.0) / 10.0;
        return rounded == Math.rint(rounded)
                ? String.valueOf((long) rounded)
                : String.format(Locale.ROOT, "%.1f", rounded);
    }

    /**
     * Hit-tests the 16 px tab height only, not the active tab's extra pixel.
     */
    private int tabAt(double mouseX, double mouseY) {
        for (int t = 0; t < 3; t++) {
            int tx = leftPos + TAB_X + t * (TAB_W + TAB_GAP);
            int ty = topPos + TAB_Y;
            if (mouseX >= tx && mouseX < tx + TAB_W && mouseY >= ty && mouseY < ty + TAB_H) {
                return t;
            }
        }
        return -1;
    }

    private boolean inList(double mouseX, double mouseY) {
        int x = leftPos + LIST_X;
        int y = topPos + LIST_Y;
        // Includes 4 px to the right for the scrollbar and the full 100 px height, so the wheel
        // also works over the bar and the gaps.
        return mouseX >= x && mouseX < x + LIST_W + 4 && mouseY >= y && mouseY < y + ROWS * ROW_H;
    }

    /** Index of the offer row under the cursor, or -1. Locked rows are not buyable. */
    private int offerAt(double mouseX, double mouseY) {
        if (!inList(mouseX, mouseY) || !tradeOpen()) {
            return -1;
        }
        // Row number is the y offset divided by 20. A click in the 2 px gap still counts for the
        // row above, even though that gap is not highlighted.
        int row = (int) ((mouseY - (topPos + LIST_Y)) / ROW_H);
        int index = scroll + row;
        List<BaseTerminalMenu.OfferView> offers = menu.snapshot.offers();
        // The right-hand x test keeps the scrollbar strip from buying anything.
        if (row < 0 || row >= ROWS || index >= offers.size() || mouseX >= leftPos + LIST_X + LIST_W) {
            return -1;
        }
        // Uses the same trust tolerance as the locked-row check in `renderOffers`, so a row that
        // is drawn as unlocked is the one that can be clicked.
        return menu.trust() + 1.0E-9 >= offers.get(index).minTrust() ? index : -1;
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (button == 0) {
            int tab = tabAt(mouseX, mouseY);
            if (tab >= 0) {
                // The tab index itself is the button id, and the menu switches tab when it
                // receives it.
                press(tab);
                return true;
            }
            if (menu.tab() == 2) {
                int offer = offerAt(mouseX, mouseY);
                if (offer >= 0) {
                    // Offer purchases use menu button ids from 100 upwards.
                    press(100 + offer);
                    return true;
                }
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (menu.tab() == 2 && inList(mouseX, mouseY)) {
            // `signum` moves exactly one row per wheel event, whatever its size. Scrolling up, a
            // positive value, lowers the first visible index.
            scroll = Mth.clamp(scroll - (int) Math.signum(scrollY), 0,
                    Math.max(0, menu.snapshot.offers().size() - ROWS));
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }
}
