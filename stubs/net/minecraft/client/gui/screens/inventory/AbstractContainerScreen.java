// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.screens.inventory.AbstractContainerScreen (plain host stand-in, not the real class).
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;

/** A screen over a container menu. Fields read under both names are declared under both. */
public abstract class AbstractContainerScreen<T extends AbstractContainerMenu> extends Screen implements MenuAccess<T> {
    protected int imageWidth = 176;
    protected int f_97726_ = 176;
    protected int imageHeight = 166;
    protected int f_97727_ = 166;
    protected int titleLabelX = 8;
    protected int titleLabelY = 6;
    protected int inventoryLabelX = 8;
    protected int inventoryLabelY = 72;
    protected int f_97731_ = 72;
    protected final T menu;
    protected final T f_97732_;
    protected final Component playerInventoryTitle;
    protected Slot hoveredSlot;
    protected Slot f_97734_;
    protected int leftPos;
    protected int f_97735_;
    protected int topPos;
    protected int f_97736_;

    public AbstractContainerScreen(T menu, Inventory playerInventory, Component title) {
        super(title);
        this.menu = menu;
        this.f_97732_ = menu;
        this.playerInventoryTitle = Component.translatable("container.inventory");
    }

    public T m_6262_() { return menu; }

    /** Centres the panel: each screen sets its size under one of the two names, so the larger wins. */
    @Override
    protected void m_7856_() {
        int w = Math.max(imageWidth, f_97726_);
        int h = Math.max(imageHeight, f_97727_);
        this.leftPos = this.f_97735_ = (this.f_96543_ - w) / 2;
        this.topPos = this.f_97736_ = (this.f_96544_ - h) / 2;
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Draws no slots, hover highlight or carried item, and the labels use their raw
        // coordinates without the shift by leftPos and topPos that Minecraft applies.
        renderBg(graphics, partialTick, mouseX, mouseY);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        renderLabels(graphics, mouseX, mouseY);
    }

    protected void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) { }
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) { m_7286_(graphics, partialTick, mouseX, mouseY); }

    protected void m_280003_(GuiGraphics graphics, int mouseX, int mouseY) {
        graphics.m_280614_(f_96547_, title, titleLabelX, titleLabelY, 0x404040, false);
        graphics.m_280614_(f_96547_, playerInventoryTitle, inventoryLabelX, inventoryLabelY, 0x404040, false);
    }
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) { m_280003_(graphics, mouseX, mouseY); }

    protected void m_280072_(GuiGraphics graphics, int mouseX, int mouseY) { }
    protected void renderTooltip(GuiGraphics graphics, int mouseX, int mouseY) { m_280072_(graphics, mouseX, mouseY); }

    protected void m_181908_() { }
    protected void containerTick() { m_181908_(); }

    @Override
    public void m_86600_() { containerTick(); }

    @Override
    public boolean m_7043_() { return false; }
}
