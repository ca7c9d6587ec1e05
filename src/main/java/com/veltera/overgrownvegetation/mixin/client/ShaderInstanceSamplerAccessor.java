/*
 * Mixin-generated getter for ShaderInstance's samplerMap field; cast a ShaderInstance to this
 * interface to read the map.
 */
package com.veltera.overgrownvegetation.mixin.client;

import java.util.Map;

import net.minecraft.client.renderer.ShaderInstance;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * 读 {@code ShaderInstance.samplerMap}。
 */
@Mixin(ShaderInstance.class)
public interface ShaderInstanceSamplerAccessor {

    @Accessor("samplerMap")
    Map<String, Object> ov$samplerMap();
}
