// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.GuiGraphics (plain host stand-in, not the real class).
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

/** The 2D drawing surface of a screen. Drawing does nothing here; the pose, colour and scissor state are kept. */
public class GuiGraphics {
    /**
     * Takes the GUI size from the client's window and gives 0 when there is no client or window;
     * text calls return end positions measured with the stub Font's fixed advance.
     */
    private final Minecraft minecraft;
    private final PoseStack pose = new PoseStack();
    private final MultiBufferSource.BufferSource bufferSource;
    private final Deque<int[]> scissors = new ArrayDeque<>();
    private final float[] color = {1.0F, 1.0F, 1.0F, 1.0F};

    public GuiGraphics(Minecraft minecraft, MultiBufferSource.BufferSource bufferSource) {
        this.minecraft = minecraft;
        this.bufferSource = bufferSource;
    }

    public PoseStack m_280168_() { return pose; }
    public PoseStack pose() { return m_280168_(); }

    public int m_280182_() { return minecraft == null || minecraft.m_91268_() == null ? 0 : minecraft.m_91268_().m_85445_(); }
    public int guiWidth() { return m_280182_(); }
    public int m_280206_() { return minecraft == null || minecraft.m_91268_() == null ? 0 : minecraft.m_91268_().m_85446_(); }
    public int guiHeight() { return m_280206_(); }

    public void m_280262_() { bufferSource.m_109911_(); }
    public void flush() { m_280262_(); }

    /**
     * Pushes the rectangle exactly as given, whereas the game first intersects it with the
     * rectangle already on top of the stack and then applies the result to the render system.
     */
    public void m_280588_(int minX, int minY, int maxX, int maxY) { scissors.push(new int[]{minX, minY, maxX, maxY}); }
    public void enableScissor(int minX, int minY, int maxX, int maxY) { m_280588_(minX, minY, maxX, maxY); }
    /**
     * Popping an empty stack is silently ignored here, while the game throws an
     * IllegalStateException for scissor stack underflow.
     */
    public void m_280618_() { if (!scissors.isEmpty()) scissors.pop(); }
    public void disableScissor() { m_280618_(); }

    /**
     * Only stores the four values; the game flushes pending draws and sets the shader colour that
     * later fills and blits are tinted with.
     */
    public void m_280246_(float r, float g, float b, float a) {
        color[0] = r; color[1] = g; color[2] = b; color[3] = a;
    }
    public void setColor(float r, float g, float b, float a) { m_280246_(r, g, b, a); }

    public void m_280509_(int minX, int minY, int maxX, int maxY, int argb) { m_285795_(RenderType.guiOverlay(), minX, minY, maxX, maxY, 0, argb); }
    public void fill(int minX, int minY, int maxX, int maxY, int argb) { m_280509_(minX, minY, maxX, maxY, argb); }
    public void m_285795_(RenderType type, int minX, int minY, int maxX, int maxY, int z, int argb) { }
    public void fill(RenderType type, int minX, int minY, int maxX, int maxY, int z, int argb) { m_285795_(type, minX, minY, maxX, maxY, z, argb); }

    public int m_280056_(Font font, String text, int x, int y, int color, boolean shadow) { return x + font.m_92895_(text); }
    public int drawString(Font font, String text, int x, int y, int color, boolean shadow) { return m_280056_(font, text, x, y, color, shadow); }
    public int m_280488_(Font font, String text, int x, int y, int color) { return m_280056_(font, text, x, y, color, true); }
    public int drawString(Font font, String text, int x, int y, int color) { return m_280488_(font, text, x, y, color); }
    public int m_280614_(Font font, Component text, int x, int y, int color, boolean shadow) { return x + font.m_92852_(text); }
    public int drawString(Font font, Component text, int x, int y, int color, boolean shadow) { return m_280614_(font, text, x, y, color, shadow); }
    public int m_280430_(Font font, Component text, int x, int y, int color) { return m_280614_(font, text, x, y, color, true); }
    public int drawString(Font font, Component text, int x, int y, int color) { return m_280430_(font, text, x, y, color); }
    /**
     * Returns x unchanged, unlike the game, which returns the x where the drawn sequence ends.
     */
    public int m_280649_(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) { return x; }
    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        return m_280649_(font, text, x, y, color, shadow);
    }

    public void m_280137_(Font font, String text, int x, int y, int color) { }
    public void drawCenteredString(Font font, String text, int x, int y, int color) { m_280137_(font, text, x, y, color); }
    public void m_280653_(Font font, Component text, int x, int y, int color) { }
    public void drawCenteredString(Font font, Component text, int x, int y, int color) { m_280653_(font, text, x, y, color); }
    public void m_280364_(Font font, FormattedCharSequence text, int x, int y, int color) { }

    public void m_280218_(ResourceLocation texture, int x, int y, int u, int v, int width, int height) { }
    public void blit(ResourceLocation texture, int x, int y, int u, int v, int width, int height) { m_280218_(texture, x, y, u, v, width, height); }
    public void m_280163_(ResourceLocation texture, int x, int y, float u, float v, int width, int height, int texWidth, int texHeight) { }
    public void blit(ResourceLocation texture, int x, int y, float u, float v, int width, int height, int texWidth, int texHeight) {
        m_280163_(texture, x, y, u, v, width, height, texWidth, texHeight);
    }
    public void m_280398_(ResourceLocation texture, int x, int y, int z, float u, float v, int width, int height, int texWidth, int texHeight) { }
    public void blit(ResourceLocation texture, int x, int y, int z, float u, float v, int width, int height, int texWidth, int texHeight) {
        m_280398_(texture, x, y, z, u, v, width, height, texWidth, texHeight);
    }
    public void m_280411_(ResourceLocation texture, int x, int y, int width, int height, float u, float v, int uWidth, int vHeight, int texWidth, int texHeight) { }
    public void blit(ResourceLocation texture, int x, int y, int width, int height, int u, int v, int uWidth, int vHeight, int texWidth, int texHeight) {
        m_280411_(texture, x, y, width, height, u, v, uWidth, vHeight, texWidth, texHeight);
    }
    public void blitSprite(ResourceLocation sprite, int x, int y, int width, int height) { }

    public void m_280480_(ItemStack stack, int x, int y) { }
    public void renderItem(ItemStack stack, int x, int y) { m_280480_(stack, x, y); }
    public void m_280203_(ItemStack stack, int x, int y) { }
    public void renderFakeItem(ItemStack stack, int x, int y) { m_280203_(stack, x, y); }

    /** Draws the count and damage bar of an item stack. */
    public void m_280370_(Font font, ItemStack stack, int x, int y) { }
    public void renderItemDecorations(Font font, ItemStack stack, int x, int y) { m_280370_(font, stack, x, y); }

    public void m_280557_(Font font, Component text, int x, int y) { }
    public void renderTooltip(Font font, Component text, int x, int y) { m_280557_(font, text, x, y); }
    public void m_280666_(Font font, List<Component> lines, int x, int y) { }
    public void renderComponentTooltip(Font font, List<Component> lines, int x, int y) { m_280666_(font, lines, x, y); }
    /** The tooltip of an item stack: drawing does nothing. */
    public void renderTooltip(Font font, ItemStack stack, int x, int y) { }
}
