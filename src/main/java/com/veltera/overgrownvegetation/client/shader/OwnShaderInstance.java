/*
 * A ShaderInstance whose m_173363_ override, while ShaderPacks.ownEffects() is true, tries to lift
 * Iris's depth-color lock and bind the active Iris pipeline's default target. Its m_173362_
 * override undoes this only for a bind that actually did it. The Iris methods are looked up by
 * reflection once, lazily, into static fields shared by all instances. Any lookup or call failure
 * sets broken, and after that no instance unmasks again.
 */
package com.veltera.overgrownvegetation.client.shader;

import com.mojang.blaze3d.vertex.VertexFormat;
import com.veltera.overgrownvegetation.OvergrownVegetation;

import java.io.IOException;
import java.lang.reflect.Method;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceProvider;
import net.minecraftforge.fml.ModList;

/**
 * この MOD 自身のシェーダー。Iris のシェーダーパック使用中は、バインドしている間だけ
 * Iris の書き込みの止めを外し、既定の描き先へ戻してから描く(リフレクションで呼ぶ)。
 */
public class OwnShaderInstance extends ShaderInstance {

    /**
     * resolved becomes true on the first resolve() call and stays true. broken is never reset once
     * set, so one failure disables unmasking for every instance.
     */
    private static boolean resolved;
    private static boolean broken;

    private static Method isLocked;
    private static Method unlock;
    private static Method pipelineNullable;
    private static Object pipelineManager;
    private static Class<?> irisPipelineClass;
    private static Method bindDefault;

    /**
     * Per instance: records whether this bind lifted the lock, so the unbind step knows whether to
     * undo it.
     */
    private boolean unmasked;

    public OwnShaderInstance(ResourceProvider provider, ResourceLocation location,
            VertexFormat format) throws IOException {
        super(provider, location, format);
    }

    @Override
    public void m_173363_() {
        super.m_173363_();
        // Cleared on every bind, so a true left from an earlier bind cannot trigger an undo when
        // ownEffects() is now false.
        unmasked = false;
        if (ShaderPacks.ownEffects()) {
            unmasked = unmask();
        }
    }

    @Override
    public void m_173362_() {
        super.m_173362_();
        // Runs after the base m_173362_, and only when this instance's own bind unmasked. The flag
        // is cleared first, so a repeated call does nothing.
        if (unmasked) {
            unmasked = false;
            Minecraft.m_91087_().m_91385_().m_83947_(false);
        }
    }

    /** Iris の書き込みの止めを外せない環境なら true。 */
    public static boolean unmaskBroken() {
        if (!resolved) {
            resolve();
        }
        return broken;
    }

    /** 書き込みの止めが掛かっていれば外し、外したかを返す。 */
    private static boolean unmask() {
        if (!resolved) {
            resolve();
        }
        if (broken) {
            return false;
        }
        try {
            // If the lock is not held there is nothing to lift, so false is returned and no undo
            // follows.
            if (!(boolean) isLocked.invoke(null)) {
                return false;
            }
            Object pipeline = pipelineNullable.invoke(pipelineManager);
            // isInstance is also false for a null pipeline, so with no active Iris pipeline
            // nothing is unmasked.
            if (!irisPipelineClass.isInstance(pipeline)) {
                return false;
            }
            unlock.invoke(null);
            bindDefault.invoke(pipeline);
            return true;
        } catch (ReflectiveOperationException | RuntimeException e) {
            broken = true;
            OvergrownVegetation.LOGGER.error("Iris の書き込みの止めを外せなかったので、シェーダーパック使用中はこの MOD の演出を描かない",
                    e);
            return false;
        }
    }

    /**
     * Iris の書き込みの止めを外すためのメソッドを探す。Oculus の時や Iris が無い時は外さない。
     */
    private static void resolve() {
        // resolved is set first, so resolve runs only once even when it returns early or fails.
        resolved = true;
        if (ModList.get().isLoaded("oculus") || !ModList.get().isLoaded("iris")) {
            broken = true;
            if (ShaderPacks.active()) {
                OvergrownVegetation.LOGGER.info(
                        "1.20.1 では Oculus の書き込みの止めを外さないので、シェーダーパック使用中はこの MOD の演出を描かない");
            }
            return;
        }
        // Boolean.getBoolean reads a JVM system property. Setting ov.irisNoUnmask to true turns
        // unmasking off.
        if (Boolean.getBoolean("ov.irisNoUnmask")) {
            broken = true;
            return;
        }
        try {
            Class<?> locks = Class.forName("net.irisshaders.iris.gl.blending.DepthColorStorage");
            isLocked = locks.getMethod("isDepthColorLocked");
            unlock = locks.getMethod("unlockDepthColor");
            pipelineManager = Class.forName("net.irisshaders.iris.Iris")
                    .getMethod("getPipelineManager").invoke(null);
            pipelineNullable = pipelineManager.getClass().getMethod("getPipelineNullable");
            irisPipelineClass =
                    Class.forName("net.irisshaders.iris.pipeline.IrisRenderingPipeline");
            bindDefault = irisPipelineClass.getMethod("bindDefault");
        } catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
            broken = true;
            if (ShaderPacks.active()) {
                OvergrownVegetation.LOGGER.warn(
                        "この版の Iris では書き込みの止めを外せないので、シェーダーパック使用中はこの MOD の演出を描かない: {}",
                        e.toString());
            }
        }
    }
}
