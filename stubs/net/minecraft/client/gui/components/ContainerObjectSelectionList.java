// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.components.ContainerObjectSelectionList (plain host stand-in, not the real class).
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.client.gui.narration.NarrationElementOutput;

/** A scrolling list of rows that hold widgets. */
public abstract class ContainerObjectSelectionList<E extends ContainerObjectSelectionList.Entry<E>>
        implements Renderable, GuiEventListener, NarratableEntry {
    /**
     * Places rows itemHeight apart below the top edge, shifted by the scroll offset, and hands
     * each overlapping row its bounds; unlike the game, no background or scrollbar is drawn.
     */
    protected final Minecraft minecraft;
    protected final int itemHeight;
    private final List<E> children = new ArrayList<>();
    protected int f_93388_;
    protected int f_93389_;
    protected int f_93390_;
    protected int f_93391_;
    protected int f_93392_;
    protected int f_93393_;
    private double scrollAmount;
    private E hovered;

    public ContainerObjectSelectionList(Minecraft minecraft, int width, int height, int top, int bottom, int itemHeight) {
        this.minecraft = minecraft;
        this.itemHeight = itemHeight;
        m_93437_(width, height, top, bottom);
    }

    /** Resizes the list: full width, between top and bottom. */
    public void m_93437_(int width, int height, int top, int bottom) {
        this.f_93388_ = width;
        this.f_93389_ = height;
        this.f_93390_ = top;
        this.f_93391_ = bottom;
        this.f_93393_ = 0;
        this.f_93392_ = width;
    }

    protected int m_7085_(E entry) {
        children.add(entry);
        return children.size() - 1;
    }

    public List<E> m_6702_() { return children; }

    public int m_5759_() { return 220; }
    protected int m_5756_() { return f_93388_ / 2 + 124; }

    public double m_93517_() { return scrollAmount; }

    public void m_93410_(double amount) {
        int max = Math.max(0, children.size() * itemHeight - (f_93391_ - f_93390_ - 4));
        scrollAmount = Math.max(0.0, Math.min(amount, max));
    }

    public E m_168795_() { return hovered; }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        hovered = null;
        int left = f_93393_ + f_93388_ / 2 - m_5759_() / 2 + 2;
        for (int i = 0; i < children.size(); i++) {
            int top = f_93390_ + 4 - (int) scrollAmount + i * itemHeight;
            int bottom = top + itemHeight;
            if (bottom < f_93390_ || top > f_93391_) continue;
            boolean over = mouseY >= top && mouseY < bottom && mouseX >= left && mouseX < left + m_5759_();
            E entry = children.get(i);
            if (over) hovered = entry;
            entry.m_6311_(graphics, i, top, left, m_5759_(), itemHeight - 4, mouseX, mouseY, over, partialTick);
        }
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        m_93410_(scrollAmount - delta * itemHeight / 2.0);
        return true;
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Asks every widget of every row, on screen or scrolled off, in list order, and stops at
        // the first that takes the click, whereas the game first finds the row under the mouse and
        // passes the click to that row alone.
        for (E entry : children) {
            for (GuiEventListener child : entry.m_6702_()) if (child.mouseClicked(mouseX, mouseY, button)) return true;
        }
        return false;
    }

    @Override
    public NarrationPriority m_142684_() { return NarrationPriority.NONE; }

    @Override
    public void m_142291_(NarrationElementOutput output) { }

    public abstract static class Entry<E extends Entry<E>> implements GuiEventListener {
        public abstract void m_6311_(GuiGraphics graphics, int index, int top, int left, int width, int height,
                                     int mouseX, int mouseY, boolean hovering, float partialTick);

        public abstract List<? extends GuiEventListener> m_6702_();

        public abstract List<? extends NarratableEntry> m_142437_();
    }
}
