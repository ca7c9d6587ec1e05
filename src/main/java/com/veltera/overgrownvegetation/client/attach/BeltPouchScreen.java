/*
 * Screen for the belt pouch menu, sized to one slot row above the player inventory. The row
 * background and the painting-out of unused columns come from AttachBenchScreen.drawRowBackground,
 * with the menu's slots placed in the middle columns.
 */
package com.veltera.overgrownvegetation.client.attach;

import com.veltera.overgrownvegetation.gear.attach.BeltPouchMenu;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

/**
 * Belt pouch GUI: centered slot row above the player inventory.
 */
public class BeltPouchScreen extends AbstractContainerScreen<BeltPouchMenu> {
    public BeltPouchScreen(BeltPouchMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        // 132 is the 35 px title and row strip plus the 96 px inventory block drawn by
        // drawRowBackground, plus one more pixel.
        this.f_97727_ = 132;           // 1 row + player inventory
        this.f_97731_ = f_97727_ - 94; // inventory label above the player inventory
    }

    @Override
    protected void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        int slots = this.f_97732_.size();
        // Integer division rounds down, so an odd gap leaves the extra column on the right; for
        // example, 4 slots give start 2, so columns 2 to 5 are shown, with two empty columns on
        // the left and three on the right.
        int start = (9 - slots) / 2;      // centered
        AttachBenchScreen.drawRowBackground(graphics, this.f_97735_, this.f_97736_, this.f_97726_,
                col -> col >= start && col < start + slots);
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(graphics);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        this.m_280072_(graphics, mouseX, mouseY);
    }
}
