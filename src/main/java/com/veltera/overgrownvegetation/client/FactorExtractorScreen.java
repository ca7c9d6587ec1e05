/*
 * Draws the factor extractor menu entirely with solid fills instead of a background texture: a
 * bordered panel, a bevelled frame behind every menu slot, and a 22-pixel arrow. The arrow fills
 * in proportion to the menu's progress over its total. The label pass looks up the recipe for the
 * item in slot 0 through FactorExtractorBlockEntity on every frame. It shows an idle, no-recipe or
 * recipe line, turning the text red when no recipe matches or the stack is smaller than the
 * recipe's count.
 */
package com.veltera.overgrownvegetation.client;

import com.veltera.overgrownvegetation.block.FactorExtractorBlockEntity;
import com.veltera.overgrownvegetation.crafting.FactorExtractionRecipe;
import com.veltera.overgrownvegetation.menu.FactorExtractorMenu;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;

/**
 * Client screen for the factor extractor: draws the panel, slot frames and a progress arrow that fills with the
 * extraction, plus a status line naming the pending recipe with its cost and time.
 */
public class FactorExtractorScreen extends AbstractContainerScreen<FactorExtractorMenu> {
    private static final int PANEL_BG     = 0xFFC6C6C6;
    private static final int PANEL_BORDER = 0xFF373737;
    private static final int SLOT_DARK    = 0xFF8B8B8B;
    private static final int SLOT_LIGHT   = 0xFFFFFFFF;
    private static final int ARROW_BG     = 0xFF8B8B8B;
    private static final int ARROW_FILL   = 0xFF57C25A;
    private static final int TEXT         = 0xFF404040;
    private static final int TEXT_NG      = 0xFFA03030;

    private static final int ARROW_X = 79;
    private static final int ARROW_Y = 35;

    public FactorExtractorScreen(FactorExtractorMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        this.imageWidth = 176;
        this.imageHeight = 166;
        // With a height of 166, this puts the inventory label at y = 72.
        this.inventoryLabelY = this.imageHeight - 94;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        this.renderTooltip(graphics, mouseX, mouseY);
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        int x = this.leftPos;
        int y = this.topPos;
        graphics.fill(x, y, x + this.imageWidth, y + this.imageHeight, PANEL_BORDER);
        graphics.fill(x + 1, y + 1, x + this.imageWidth - 1, y + this.imageHeight - 1, PANEL_BG);

        // Each frame starts one pixel up and left of the slot's item position. A dark 18×18 square
        // is covered by a light square shifted one pixel, and then an inner dark 16×16 square.
        // That leaves a dark top-left edge and a light bottom-right edge.
        for (Slot slot : this.menu.slots) {
            int sx = x + slot.x - 1;
            int sy = y + slot.y - 1;
            graphics.fill(sx, sy, sx + 18, sy + 18, SLOT_DARK);
            graphics.fill(sx + 1, sy + 1, sx + 18, sy + 18, SLOT_LIGHT);
            graphics.fill(sx + 1, sy + 1, sx + 17, sy + 17, SLOT_DARK);
        }

        int ax = x + ARROW_X;
        int ay = y + ARROW_Y;
        arrow(graphics, ax, ay, 22, ARROW_BG);
        int total = this.menu.total();
        int progress = this.menu.progress();
        if (total > 0 && progress > 0) {
            // The multiplication is done before the integer division, and the result is kept
            // between 1 and 22. For example, progress 30 of 200 gives 22 × 30 / 200 = 3 pixels,
            // and progress 1 of 1000 still shows 1 pixel.
            int filled = Math.max(1, Math.min(22, 22 * progress / total));
            arrow(graphics, ax, ay, filled, ARROW_FILL);
        }
    }

    /** Solid right arrow, {@code length} pixels wide. */
    private static void arrow(GuiGraphics graphics, int x, int y, int length, int color) {
        // The shaft is up to 16 pixels wide and 4 pixels tall, at rows 6 to 9 of the 16-pixel-high
        // area.
        graphics.fill(x, y + 6, x + Math.min(length, 16), y + 10, color);
        // The head only appears for lengths over 16. Column i runs from row 2 + i to 14 − i, so
        // the heights shrink 12, 10, … 2, and a length of 18 draws just the first two head
        // columns.
        for (int i = 0; i < 6 && 16 + i < length; i++) {
            graphics.fill(x + 16 + i, y + 2 + i, x + 17 + i, y + 14 - i, color);
        }
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        super.renderLabels(graphics, mouseX, mouseY); // title and "Inventory" labels
        ItemStack input = this.menu.getSlot(0).getItem();
        Component status;
        int color = TEXT;
        if (input.isEmpty()) {
            status = Component.translatable("gui.overgrown_vegetation.factor_extractor.idle");
        } else {
            RecipeHolder<FactorExtractionRecipe> recipe = FactorExtractorBlockEntity.recipeFor(this.menu.level(), input);
            if (recipe == null) {
                status = Component.translatable("gui.overgrown_vegetation.factor_extractor.no_recipe");
                color = TEXT_NG;
            } else {
                FactorExtractionRecipe value = recipe.value();
                status = Component.translatable("gui.overgrown_vegetation.factor_extractor.recipe",
                        value.count(), value.result().getHoverName(), String.format("%.0f", value.time() / 20.0));
                if (input.getCount() < value.count()) {
                    color = TEXT_NG;
                }
            }
        }
        // The status line sits at y = 60, below the arrow and slots and above the inventory label
        // at 72.
        graphics.drawString(this.font, status, 8, 60, color, false);
    }
}
