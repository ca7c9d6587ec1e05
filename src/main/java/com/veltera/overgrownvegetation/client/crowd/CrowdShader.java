/*
 * Registers two shaders with Forge on the mod bus and keeps each loaded instance together with the
 * attribute and uniform locations looked up from its program. CrowdMesh.build takes the
 * crowd_entity Locations, and crowd_shared has its own SharedLocations. A failed load clears the
 * matching pair, so each static getter may return null. Only the crowd_entity path notifies
 * CrowdDraw, both after a load and after a failure.
 */
package com.veltera.overgrownvegetation.client.crowd;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.veltera.overgrownvegetation.OvergrownVegetation;

import java.io.IOException;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.lwjgl.opengl.GL20;

/**
 * 大群のまとめ描き用のシェーダー ({@code crowd_entity}) と、遠くの群れ用の共用シェーダー ({@code crowd_shared})。
 *
 * <p>読み込めなかったときは {@link #shader}／{@link #shared} が null になる。</p>
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class CrowdShader {
    /**
     * These four fields are written only by the registration callbacks and the catch blocks below.
     */
    @Nullable
    private static ShaderInstance shader;
    @Nullable
    private static Locations locations;
    @Nullable
    private static ShaderInstance shared;
    @Nullable
    private static SharedLocations sharedLocations;

    /** {@code crowd_shared} の uniform の場所。見つからないものは -1。 */
    record SharedLocations(int poses, int instances, int bones, int base) {
    }

    /** {@code crowd_entity} の頂点属性と uniform の場所。見つからないものは -1。 */
    record Locations(int position, int uv0, int normal, int boneInfo,
                     int bones, int stride, int base) {
    }

    @Nullable
    static ShaderInstance shared() {
        return shared;
    }

    @Nullable
    static SharedLocations sharedLocations() {
        return sharedLocations;
    }

    private CrowdShader() {
    }

    @Nullable
    static ShaderInstance shader() {
        return shader;
    }

    @Nullable
    static Locations locations() {
        return locations;
    }

    @SubscribeEvent
    @SuppressWarnings("deprecation")
    public static void onRegisterShaders(RegisterShadersEvent event) {
        try {
            // The locations are read inside the callback, from the program id of the instance that
            // was actually loaded.
            event.registerShader(
                    new ShaderInstance(event.getResourceProvider(),
                            ResourceLocation.fromNamespaceAndPath("overgrown_vegetation", "crowd_entity"),
                            DefaultVertexFormat.f_85812_),
                    loaded -> {
                        int id = loaded.m_108943_();
                        shader = loaded;
                        // Bone info is looked up under the attribute name UV1; any name the shader
                        // lacks yields -1, which CrowdMesh skips.
                        locations = new Locations(
                                GL20.glGetAttribLocation(id, "Position"),
                                GL20.glGetAttribLocation(id, "UV0"),
                                GL20.glGetAttribLocation(id, "Normal"),
                                GL20.glGetAttribLocation(id, "UV1"),
                                GL20.glGetUniformLocation(id, "OvCrowdBones"),
                                GL20.glGetUniformLocation(id, "OvCrowdStride"),
                                GL20.glGetUniformLocation(id, "OvCrowdBase"));
                        // Called only after both shader and locations are assigned, so CrowdDraw
                        // sees the new pair together.
                        CrowdDraw.onShaderReloaded();
                    });
        } catch (IOException e) {
            OvergrownVegetation.LOGGER.error("大群のまとめ描きのシェーダーを読み込めなかったので、いつもの描き方のまま", e);
            // Clearing both keeps a previous load's instance and locations from outliving a failed
            // reload; CrowdDraw is notified in either case.
            shader = null;
            locations = null;
            CrowdDraw.onShaderReloaded();
        }
        try {
            // Loaded in a separate try, so a failure of the first shader does not stop this one.
            event.registerShader(
                    new ShaderInstance(event.getResourceProvider(),
                            ResourceLocation.fromNamespaceAndPath("overgrown_vegetation", "crowd_shared"),
                            DefaultVertexFormat.f_85812_),
                    loaded -> {
                        int id = loaded.m_108943_();
                        // This path does not call CrowdDraw.onShaderReloaded.
                        shared = loaded;
                        sharedLocations = new SharedLocations(
                                GL20.glGetUniformLocation(id, "OvCrowdPoses"),
                                GL20.glGetUniformLocation(id, "OvCrowdInstances"),
                                GL20.glGetUniformLocation(id, "OvCrowdBones"),
                                GL20.glGetUniformLocation(id, "OvCrowdBase"));
                    });
        } catch (IOException e) {
            OvergrownVegetation.LOGGER.error("遠くの群れの粗いモデルのシェーダーを読み込めなかったので、遠くの群れは絵で描く", e);
            // Cleared the same way, so shared() and sharedLocations() return null after a failure.
            shared = null;
            sharedLocations = null;
        }
    }
}
