// Stand-in for Forge 1.20.1's net.minecraftforge.client.model.pipeline.QuadBakingVertexConsumer (plain host stand-in, not the real class).
package net.minecraftforge.client.model.pipeline;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;

/**
 * Turns four vertices into a BakedQuad. Each vertex is packed as 8 ints: position x, y, z (float bits),
 * colour (ABGR), texture u, v (float bits), light (packed u | v << 16) and normal (signed bytes).
 */
public class QuadBakingVertexConsumer implements VertexConsumer {
    private static final int INTS_PER_VERTEX = 8;

    protected final int[] data = new int[4 * INTS_PER_VERTEX];
    private int vertexIndex;
    protected int tintIndex = -1;
    protected Direction direction = Direction.DOWN;
    protected TextureAtlasSprite sprite;
    protected boolean shade;
    protected boolean hasAmbientOcclusion;
    private boolean hasDefaultColor;
    private int defaultColor;

    private int base() {
        return vertexIndex * INTS_PER_VERTEX;
    }

    @Override
    public VertexConsumer m_5483_(double x, double y, double z) {
        data[base()] = Float.floatToRawIntBits((float) x);
        data[base() + 1] = Float.floatToRawIntBits((float) y);
        data[base() + 2] = Float.floatToRawIntBits((float) z);
        return this;
    }

    @Override
    public VertexConsumer m_6122_(int r, int g, int b, int a) {
        data[base() + 3] = (a & 255) << 24 | (b & 255) << 16 | (g & 255) << 8 | (r & 255);
        return this;
    }

    @Override
    public VertexConsumer m_7421_(float u, float v) {
        data[base() + 4] = Float.floatToRawIntBits(u);
        data[base() + 5] = Float.floatToRawIntBits(v);
        return this;
    }

    @Override
    public VertexConsumer m_7122_(int u, int v) {
        return this;
    }

    @Override
    public VertexConsumer m_7120_(int u, int v) {
        data[base() + 6] = (u & 0xFFFF) | (v & 0xFFFF) << 16;
        return this;
    }

    @Override
    public VertexConsumer m_5601_(float x, float y, float z) {
        data[base() + 7] = ((int) (x * 127.0F) & 255) | ((int) (y * 127.0F) & 255) << 8 | ((int) (z * 127.0F) & 255) << 16;
        return this;
    }

    @Override
    public void m_5752_() {
        if (hasDefaultColor) m_6122_(defaultColor >> 16 & 255, defaultColor >> 8 & 255, defaultColor & 255, defaultColor >>> 24);
        vertexIndex++;
        if (vertexIndex == 4) {
            vertexIndex = 0;
            onQuad(new BakedQuad(data.clone(), tintIndex, direction, sprite, shade, hasAmbientOcclusion));
        }
    }

    @Override
    public void m_7404_(int r, int g, int b, int a) {
        hasDefaultColor = true;
        defaultColor = (a & 255) << 24 | (r & 255) << 16 | (g & 255) << 8 | (b & 255);
    }

    @Override
    public void m_141991_() {
        hasDefaultColor = false;
    }

    /** Receives each finished quad. */
    protected void onQuad(BakedQuad quad) {
    }

    public void setTintIndex(int tintIndex) {
        this.tintIndex = tintIndex;
    }

    public void setDirection(Direction direction) {
        this.direction = direction;
    }

    public void setSprite(TextureAtlasSprite sprite) {
        this.sprite = sprite;
    }

    public void setShade(boolean shade) {
        this.shade = shade;
    }

    public void setHasAmbientOcclusion(boolean hasAmbientOcclusion) {
        this.hasAmbientOcclusion = hasAmbientOcclusion;
    }

    /** Keeps the last finished quad. */
    public static class Buffered extends QuadBakingVertexConsumer {
        private BakedQuad output;

        @Override
        protected void onQuad(BakedQuad quad) {
            this.output = quad;
        }

        /**
         * Hands back the kept quad without clearing it, so a second call returns the same quad
         * again; Forge's buffered consumer clears its quad once it has been read.
         */
        public BakedQuad getQuad() {
            if (output == null) throw new IllegalStateException("No quad has been emitted yet");
            return output;
        }
    }
}
