package com.veltera.overgrownvegetation.client.attach;

import com.veltera.overgrownvegetation.gear.attach.ArmorAttachments;
import com.veltera.overgrownvegetation.gear.attach.AttachBenchMenu;

import java.util.function.IntPredicate;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;

/**
 * Attachment bench GUI - one slot row above the player inventory.
 *
 * <p>The background is drawn from vanilla's generic 54-slot container texture; columns
 * without a slot are painted out with the flat panel gray.
 */
public class AttachBenchScreen extends AbstractContainerScreen<AttachBenchMenu> {
    static final ResourceLocation BG =
            ResourceLocation.withDefaultNamespace("textures/gui/container/generic_54.png");
    static final int PANEL = 0xFFC6C6C6;

    public AttachBenchScreen(AttachBenchMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        this.f_97727_ = 132;           // 1 row + player inventory
        // 132 − 94 = 38.
        this.f_97731_ = f_97727_ - 94; // inventory label above the player inventory
    }

    /** Visual bar: top 35 px of the vanilla 54-row texture + its player inventory block. */
    static void drawRowBackground(GuiGraphics graphics, int x, int y, int width,
                                  IntPredicate present) {
        // Source rows 0–34 hold the 17 px title band and the first 18 px slot row of the texture.
        graphics.m_280218_(BG, x, y, 0, 0, width, 17 + 18); // title + first slot row
        // Texture rows from 126 hold the 96 px player inventory block, placed straight below the
        // single row at y + 35.
        graphics.m_280218_(BG, x, y + 17 + 18, 0, 126, width, 96); // player inventory + bottom edge
        for (int col = 0; col < 9; col++) {
            if (!present.test(col)) { // repaint the absent slot as a plain cell
                // Slot cells start 7 px in on an 18 px pitch; the whole 18×18 cell is painted
                // over.
                graphics.m_280509_(x + 7 + col * 18, y + 17,
                        x + 7 + col * 18 + 18, y + 17 + 18, PANEL);
            }
        }
    }

    @Override
    protected void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        int x = this.f_97735_;
        int y = this.f_97736_;
        int slots = ArmorAttachments.slotCount();
        // column 1 holds the armor, columns from 4 on the attachment slots
        drawRowBackground(graphics, x, y, this.f_97726_,
                col -> col == 1 || (col >= 4 && col < 4 + slots));

        // arrow from the armor slot to the attachment slots
        graphics.m_280056_(this.f_96547_, "→", x + 54, y + 22, 0xFF404040, false);
        if (this.f_97732_.armor().m_41619_()) {
            // dim the attachment slots while no armor is placed
            for (int i = 0; i < slots; i++) {
                // Column 4 starts at 7 + 4·18 = 79, and the 1 px inset (80, 18) covers the 16×16
                // inside of each cell.
                int px = x + 80 + i * 18;
                int py = y + 18;
                graphics.m_280509_(px, py, px + 16, py + 16, 0x80000000);
            }
        }
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(graphics);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        this.m_280072_(graphics, mouseX, mouseY);
        if (this.f_97732_.armor().m_41619_() && this.f_97734_ == null) {
            int px = this.f_97735_ + 80;
            int py = this.f_97736_ + 18;
            // The hover area spans 54 px, three 18 px columns from column 4, whatever the slot
            // count.
            if (mouseX >= px && mouseX < px + 54 && mouseY >= py && mouseY < py + 16) {
                graphics.m_280557_(this.f_96547_,
                        Component.m_237115_("container.overgrown_vegetation.attachment_bench.place_armor"),
                        mouseX, mouseY);
            }
        }
    }
}
