/*
 * Shows a paged storage menu as a six-row chest screen with four numbered tab buttons along its
 * right edge. Pressing a tab sends that page index as a menu button click. The screen never
 * switches pages itself: it reads menu.page() each tick to disable the current tab, and uses it to
 * label the page and, when a maximum is known, hit points.
 */
package com.veltera.overgrownvegetation.client;

import com.veltera.overgrownvegetation.menu.TargetStorageMenu;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;

public class TargetStorageScreen extends AbstractContainerScreen<TargetStorageMenu> {

    private static final ResourceLocation CHEST = ResourceLocation.withDefaultNamespace(
            "textures/gui/container/generic_54.png");
    private static final int LABEL_COLOR = 0xFF404040;
    private static final int TAB_SIZE = 20;
    private static final int TAB_GAP = 2;

    private final Button[] tabs = new Button[4];

    public TargetStorageScreen(TargetStorageMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        // The 176 by 222 size fits the six-row chest texture, so the inventory label lands at 222
        // - 94 = 128.
        this.imageWidth = 176;
        this.imageHeight = 222;
        this.inventoryLabelY = this.imageHeight - 94;
    }

    @Override
    protected void init() {
        super.init();
        for (int i = 0; i < tabs.length; i++) {
            final int page = i;
            // Tabs sit 2 pixels right of the panel, 20 pixels square and 22 apart vertically, so
            // the third tab (i = 2) starts at topPos + 17 + 44 = topPos + 61. The loop copies i
            // into page so each lambda keeps its own index.
            tabs[i] = addRenderableWidget(Button.builder(Component.literal(Integer.toString(i + 1)),
                            button -> open(page))
                    .bounds(leftPos + imageWidth + TAB_GAP, topPos + 17 + i * (TAB_SIZE + TAB_GAP),
                            TAB_SIZE, TAB_SIZE)
                    .tooltip(Tooltip.create(Component.translatable(
                            "gui.overgrown_vegetation.target_block.page_tip", i + 1)))
                    .build());
        }
        // Runs once here so the current page's tab is already disabled on the first frame, before
        // any tick.
        updateTabs();
    }

    private void open(int page) {
        // Without a client game mode there is no connection to carry the click, so the press is
        // dropped.
        if (minecraft == null || minecraft.gameMode == null) {
            return;
        }
        // The page index is sent as a menu button click.
        minecraft.gameMode.handleInventoryButtonClick(menu.containerId, page);
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        // The page can change after a click is handled elsewhere, so tab states are refreshed
        // every tick instead of only on press.
        updateTabs();
    }

    // Disables the tab of the page currently shown.
    private void updateTabs() {
        int page = menu.page();
        for (int i = 0; i < tabs.length; i++) {
            // The null check guards a tick arriving before init has filled the array.
            if (tabs[i] != null) {
                tabs[i].active = i != page;
            }
        }
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        // Drawn after super.render so slot tooltips appear above the slots and tabs.
        renderTooltip(graphics, mouseX, mouseY);
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        int rows = 6;
        // The top part covers the title bar and six slot rows: 6 * 18 + 17 = 125 pixels from the
        // top of the texture.
        graphics.blit(CHEST, leftPos, topPos, 0, 0, imageWidth, rows * 18 + 17);
        // The lower part is taken from texture row 126 and drawn 96 pixels tall directly under the
        // slot rows, giving the player inventory.
        graphics.blit(CHEST, leftPos, topPos + rows * 18 + 17, 0, 126, imageWidth, 96);
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        super.renderLabels(graphics, mouseX, mouseY);
        // The page is shown one-based against a fixed total of 4, right-aligned 8 pixels from the
        // panel edge on the title row.
        MutableComponent page = Component.translatable("gui.overgrown_vegetation.target_block.page",
                menu.page() + 1, 4);
        graphics.drawString(font, page, imageWidth - 8 - font.width(page), titleLabelY,
                LABEL_COLOR, false);
        // A maximum of zero or less means no hit points to show, so the label is skipped;
        // otherwise it is right-aligned on the inventory label row.
        if (menu.maxHp() > 0) {
            MutableComponent hp = Component.translatable("gui.overgrown_vegetation.target_block.hp",
                    menu.hp(), menu.maxHp());
            graphics.drawString(font, hp, imageWidth - 8 - font.width(hp), inventoryLabelY,
                    LABEL_COLOR, false);
        }
    }
}
