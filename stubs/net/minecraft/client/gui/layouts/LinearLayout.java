// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.layouts.LinearLayout (plain host stand-in, not the real class).
package net.minecraft.client.gui.layouts;

public class LinearLayout extends AbstractLayout {
    private final Orientation orientation;

    public LinearLayout(int width, int height, Orientation orientation) {
        super(0, 0, width, height);
        this.orientation = orientation;
    }

    /**
     * Children are only appended; the orientation is never used to place them, unlike Minecraft's
     * linear layout.
     */
    public <T extends LayoutElement> T m_264406_(T child) {
        children.add(child);
        return child;
    }
    public <T extends LayoutElement> T addChild(T child) { return m_264406_(child); }

    public enum Orientation {
        HORIZONTAL, VERTICAL
    }
}
