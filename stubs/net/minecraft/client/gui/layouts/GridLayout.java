// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.layouts.GridLayout (plain host stand-in, not the real class).
package net.minecraft.client.gui.layouts;

public class GridLayout extends AbstractLayout {
    private int rowSpacing;
    private int columnSpacing;

    public GridLayout() {
        super(0, 0, 0, 0);
    }

    public GridLayout m_267749_(int spacing) {
        this.rowSpacing = spacing;
        this.columnSpacing = spacing;
        return this;
    }
    public GridLayout spacing(int spacing) { return m_267749_(spacing); }

    public RowHelper m_264606_(int columns) { return new RowHelper(columns); }

    public final class RowHelper {
        private final int columns;
        private int index;

        RowHelper(int columns) {
            this.columns = columns;
        }

        public <T extends LayoutElement> T m_264139_(T child) {
            children.add(child);
            index++;
            return child;
        }
        public <T extends LayoutElement> T addChild(T child) { return m_264139_(child); }

        /**
         * The settings are ignored and no child is given a row or column, whereas Minecraft's grid
         * places each child in its own cell.
         */
        public <T extends LayoutElement> T addChild(T child, LayoutSettings settings) { return m_264139_(child); }
    }
}
