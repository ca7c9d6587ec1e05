// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.components.DebugScreenOverlay (plain host stand-in, not the real class).
package net.minecraft.client.gui.components;

public class DebugScreenOverlay {
    private boolean renderDebug;
    private net.minecraft.client.gui.Font font;

    /** Writes the lines down one side of the screen. */
    private void renderLines(net.minecraft.client.gui.GuiGraphics graphics, java.util.List<String> lines, boolean leftSide) {
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            if (line == null || line.isEmpty() || font == null) continue;
            int x = leftSide ? 2 : graphics.m_280182_() - 2 - font.m_92895_(line);
            graphics.drawString(font, line, x, 2 + font.lineHeight * i, 0xE0E0E0, false);
        }
    }

    public boolean showDebugScreen() { return renderDebug; }
}
