// Stand-in for Minecraft 1.20.1's com.mojang.blaze3d.systems.RenderSystem (plain host stand-in, not the real class).
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.shaders.FogShape;
import com.mojang.blaze3d.vertex.PoseStack;
import java.util.function.Supplier;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import org.joml.Matrix3f;
import org.joml.Matrix4f;

public class RenderSystem {
    private static final Thread RENDER_THREAD = Thread.currentThread();
    private static final PoseStack MODEL_VIEW_STACK = new PoseStack();
    private static final Matrix4f MODEL_VIEW_MATRIX = new Matrix4f();
    private static final Matrix4f TEXTURE_MATRIX = new Matrix4f();
    private static final Matrix3f INVERSE_VIEW_ROTATION = new Matrix3f();
    private static final float[] SHADER_COLOR = {1.0F, 1.0F, 1.0F, 1.0F};
    private static final float[] FOG_COLOR = {0.0F, 0.0F, 0.0F, 0.0F};
    private static final int[] SHADER_TEXTURES = new int[12];
    private static float fogStart;
    private static float fogEnd = 1.0F;
    private static FogShape fogShape = FogShape.SPHERE;
    private static float gameTime;
    private static float glintAlpha = 1.0F;
    private static float lineWidth = 1.0F;
    private static ShaderInstance shader;

    public static boolean isOnRenderThread() { return Thread.currentThread() == RENDER_THREAD; }
    /**
     * Does nothing here; Minecraft throws IllegalStateException when called off the render thread.
     */
    public static void assertOnRenderThread() { }
    /**
     * Also a no-op; Minecraft throws unless on the render thread or still initialising.
     */
    public static void assertOnRenderThreadOrInit() { }

    /**
     * This and the GL state calls below it through colorMask do nothing here, while Minecraft
     * forwards each to GlStateManager.
     */
    public static void enableBlend() { }
    public static void disableBlend() { }
    public static void defaultBlendFunc() { }
    public static void blendFunc(GlStateManager.SourceFactor src, GlStateManager.DestFactor dst) { }
    public static void blendFuncSeparate(GlStateManager.SourceFactor srcColor, GlStateManager.DestFactor dstColor,
                                         GlStateManager.SourceFactor srcAlpha, GlStateManager.DestFactor dstAlpha) { }
    public static void enableDepthTest() { }
    public static void disableDepthTest() { }
    public static void depthMask(boolean write) { }
    public static void depthFunc(int func) { }
    public static void enableCull() { }
    public static void disableCull() { }
    public static void colorMask(boolean r, boolean g, boolean b, boolean a) { }
    public static void activeTexture(int texture) { GlStateManager._activeTexture(texture); }

    public static void setShader(Supplier<ShaderInstance> supplier) { shader = supplier.get(); }
    public static ShaderInstance getShader() { return shader; }
    public static void setupShaderLights(ShaderInstance instance) { }

    /**
     * Ignores both arguments here; Minecraft looks the location up in the texture manager and
     * stores that texture's id for the unit.
     */
    public static void setShaderTexture(int unit, ResourceLocation texture) { }
    public static void setShaderTexture(int unit, int texture) {
        if (unit >= 0 && unit < SHADER_TEXTURES.length) SHADER_TEXTURES[unit] = texture;
    }
    public static int getShaderTexture(int unit) {
        return unit >= 0 && unit < SHADER_TEXTURES.length ? SHADER_TEXTURES[unit] : 0;
    }

    public static void setShaderColor(float r, float g, float b, float a) {
        SHADER_COLOR[0] = r; SHADER_COLOR[1] = g; SHADER_COLOR[2] = b; SHADER_COLOR[3] = a;
    }
    public static float[] getShaderColor() { return SHADER_COLOR; }

    public static void setShaderFogStart(float start) { fogStart = start; }
    public static float getShaderFogStart() { return fogStart; }
    public static void setShaderFogEnd(float end) { fogEnd = end; }
    public static float getShaderFogEnd() { return fogEnd; }
    public static void setShaderFogColor(float r, float g, float b, float a) {
        FOG_COLOR[0] = r; FOG_COLOR[1] = g; FOG_COLOR[2] = b; FOG_COLOR[3] = a;
    }
    public static float[] getShaderFogColor() { return FOG_COLOR; }
    public static FogShape getShaderFogShape() { return fogShape; }

    public static float getShaderGameTime() { return gameTime; }
    public static float getShaderGlintAlpha() { return glintAlpha; }
    public static float getShaderLineWidth() { return lineWidth; }

    public static PoseStack getModelViewStack() { return MODEL_VIEW_STACK; }
    public static Matrix4f getModelViewMatrix() { return MODEL_VIEW_MATRIX; }
    public static void applyModelViewMatrix() { MODEL_VIEW_MATRIX.set(MODEL_VIEW_STACK.last().pose()); }
    public static Matrix4f getTextureMatrix() { return TEXTURE_MATRIX; }
    public static Matrix3f getInverseViewRotationMatrix() { return INVERSE_VIEW_ROTATION; }
}
