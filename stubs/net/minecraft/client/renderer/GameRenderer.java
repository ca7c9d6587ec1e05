// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.GameRenderer (plain host stand-in, not the real class).
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;

/**
 * The frame renderer. The built-in shaders are loaded by a running client only, so the static
 * shader getters return what has been loaded (none here).
 */
public class GameRenderer {
    private static ShaderInstance positionShader;
    private static ShaderInstance positionColorShader;
    private static ShaderInstance positionColorTexLightmapShader;
    private static ShaderInstance rendertypeSolidShader;
    private static ShaderInstance rendertypeCutoutMippedShader;
    private static ShaderInstance rendertypeCutoutShader;
    private static ShaderInstance rendertypeTranslucentShader;
    private static ShaderInstance rendertypeEntityTranslucentShader;

    private final Camera mainCamera = new Camera();
    private float renderDistance = 192.0F;

    public Camera m_109153_() { return mainCamera; }
    public Camera getMainCamera() { return m_109153_(); }

    /** The far clip distance: the render distance in blocks. */
    public float m_172790_() { return renderDistance; }
    public float getDepthFar() { return m_172790_(); }

    /** Finds what the camera entity looks at; picking is done by a running client. */
    public void pick(float partialTick) { }

    /** Draws the held items over the level; drawing is done by a running client. */
    public void renderItemInHand(com.mojang.blaze3d.vertex.PoseStack poseStack, Camera camera, float partialTick) { }

    public static ShaderInstance m_172640_() { return rendertypeSolidShader; }
    public static ShaderInstance m_172643_() { return rendertypeCutoutShader; }
    public static ShaderInstance m_172646_() { return rendertypeCutoutMippedShader; }
    public static ShaderInstance m_172649_() { return rendertypeTranslucentShader; }
    public static ShaderInstance m_172749_() { return rendertypeEntityTranslucentShader; }
    public static ShaderInstance m_172811_() { return positionShader; }
    public static ShaderInstance m_172820_() { return positionColorShader; }
    public static ShaderInstance m_172829_() { return positionColorTexLightmapShader; }
}
