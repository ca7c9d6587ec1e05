// Stand-in for Minecraft 1.20.1's com.mojang.blaze3d.platform.GlStateManager (plain host stand-in, not the real class).
package com.mojang.blaze3d.platform;

import java.util.HashMap;
import java.util.Map;

public class GlStateManager {
    private static final int TEXTURE_BINDING_2D = 32873;
    private static final int TEXTURE0 = 33984;
    private static int activeTexture = TEXTURE0;
    private static final Map<Integer, Integer> BOUND = new HashMap<>();
    private static int nextTexture = 1;

    public static void _activeTexture(int texture) { activeTexture = texture; }
    public static int _getActiveTexture() { return activeTexture; }

    public static void _bindTexture(int texture) { BOUND.put(activeTexture, texture); }
    /**
     * In this stub, texture names count up from 1 in a static counter, while Minecraft asks OpenGL
     * for a new texture name.
     */
    public static int _genTexture() { return nextTexture++; }

    public static int _getInteger(int name) {
        // This stub answers only the 2D texture binding of the active unit, from the map filled by
        // _bindTexture, and returns 0 for every other name. Minecraft queries OpenGL instead.
        if (name == TEXTURE_BINDING_2D) return BOUND.getOrDefault(activeTexture, 0);
        return 0;
    }

    public static void _texParameter(int target, int name, int value) { }
    public static void _texParameter(int target, int name, float value) { }
    public static int _getTexLevelParameter(int target, int level, int name) { return 0; }
    public static void _pixelStore(int name, int value) { }
    public static void _glBindFramebuffer(int target, int framebuffer) { }
    public static void _glBlitFrameBuffer(int srcX0, int srcY0, int srcX1, int srcY1, int dstX0, int dstY0,
                                          int dstX1, int dstY1, int mask, int filter) { }
    public static void _glBindBuffer(int target, int buffer) { }

    public enum SourceFactor {
        CONSTANT_ALPHA, CONSTANT_COLOR, DST_ALPHA, DST_COLOR, ONE, ONE_MINUS_CONSTANT_ALPHA, ONE_MINUS_CONSTANT_COLOR,
        ONE_MINUS_DST_ALPHA, ONE_MINUS_DST_COLOR, ONE_MINUS_SRC_ALPHA, ONE_MINUS_SRC_COLOR, SRC_ALPHA,
        SRC_ALPHA_SATURATE, SRC_COLOR, ZERO
    }

    public enum DestFactor {
        CONSTANT_ALPHA, CONSTANT_COLOR, DST_ALPHA, DST_COLOR, ONE, ONE_MINUS_CONSTANT_ALPHA, ONE_MINUS_CONSTANT_COLOR,
        ONE_MINUS_DST_ALPHA, ONE_MINUS_DST_COLOR, ONE_MINUS_SRC_ALPHA, ONE_MINUS_SRC_COLOR, SRC_ALPHA, SRC_COLOR, ZERO
    }
}
