// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.layouts.HeaderAndFooterLayout (plain host stand-in, not the real class).
package net.minecraft.client.gui.layouts;

import java.util.function.Consumer;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;

public class HeaderAndFooterLayout implements LayoutElement {
    private final Screen screen;
    private final GridLayout header = new GridLayout();
    private final GridLayout footer = new GridLayout();
    private final GridLayout contents = new GridLayout();
    private int headerHeight;
    private int footerHeight;

    public HeaderAndFooterLayout(Screen screen) {
        this(screen, 33, 33);
    }

    public HeaderAndFooterLayout(Screen screen, int headerHeight, int footerHeight) {
        this.screen = screen;
        this.headerHeight = headerHeight;
        this.footerHeight = footerHeight;
    }

    public int m_269355_() { return headerHeight; }
    public int m_269040_() { return footerHeight; }

    public <T extends LayoutElement> T m_269471_(T child) { return header.m_264606_(1).m_264139_(child); }
    public <T extends LayoutElement> T m_269281_(T child) { return footer.m_264606_(1).m_264139_(child); }

    /** Places the header at the top of the screen and the footer at the bottom. */
    public void m_264036_() {
        // Only the three grids are moved; their children keep their own positions and nothing is
        // centred, whereas Minecraft's layout centres the header and footer contents across the
        // screen width.
        header.m_264152_(0, 0);
        contents.m_264152_(0, headerHeight);
        footer.m_264152_(0, screen.f_96544_ - footerHeight);
    }

    @Override
    public void m_264134_(Consumer<AbstractWidget> visitor) {
        header.m_264134_(visitor);
        contents.m_264134_(visitor);
        footer.m_264134_(visitor);
    }

    @Override public void m_252865_(int x) { }
    @Override public void m_253211_(int y) { }
    @Override public int m_252754_() { return 0; }
    @Override public int m_252907_() { return 0; }
    @Override public int m_5711_() { return screen.f_96543_; }
    @Override public int m_93694_() { return screen.f_96544_; }
}
