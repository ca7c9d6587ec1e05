package com.veltera.overgrownvegetation.client.difficulty;

import com.veltera.overgrownvegetation.registry.ModItems;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/**
 * The difficulty button — a square button showing a {@link ModItems#GIANT_OVERGROWN_SAPLING_ITEM} instead
 * of text, with the name in a {@link Tooltip}.
 */
public final class LeafIconButton extends Button {
    /**
     * 2 px of padding on each side of the 16 px item fills the square exactly: 2 + 16 + 2 = 20.
     */
    public static final int SIZE = 20;

    private static final Component LABEL = Component.m_237115_("gui.overgrown_vegetation.world_difficulty.button");

    public LeafIconButton(int x, int y, Button.OnPress onPress) {
        // The label stays the button's message and tooltip even though no text is drawn.
        super(x, y, SIZE, SIZE, LABEL, onPress, f_252438_);
        m_257544_(Tooltip.m_257550_(LABEL));
    }

    @Override
    protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
        // The background is drawn first so the item lies on top of it.
        super.m_87963_(graphics, mouseX, mouseY, partialTicks);

        // 2 px of padding around the 16 px item.
        graphics.m_280203_(
                new ItemStack(ModItems.GIANT_OVERGROWN_SAPLING_ITEM.get()),
                m_252754_() + 2,
                m_252907_() + 2
        );
    }

    @Override
    public void m_280139_(GuiGraphics graphics, Font font, int packedFGColor) {
        // No text; the item is drawn instead.
    }
}
