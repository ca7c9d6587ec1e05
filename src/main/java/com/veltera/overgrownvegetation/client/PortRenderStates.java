/*
 * Exposes a fixed set of RenderStateShard constants for building render types elsewhere. The class
 * extends RenderType only so its static initializers can read those protected fields. Each public
 * field refers to the same shard object, not a new state.
 */
package com.veltera.overgrownvegetation.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;

/**
 * {@link RenderStateShard} の {@code protected} なステート定数を外から使えるように
 * {@code public static final} で公開する、{@link RenderType} サブクラスの名前空間。
 */
public final class PortRenderStates extends RenderType {

    // --- シェーダー ---
    public static final RenderStateShard.ShaderStateShard RENDERTYPE_ENTITY_CUTOUT_NO_CULL_SHADER
            = RenderStateShard.f_173114_;
    public static final RenderStateShard.ShaderStateShard RENDERTYPE_TEXT_SHADER
            = RenderStateShard.f_173086_;
    public static final RenderStateShard.ShaderStateShard RENDERTYPE_LIGHTNING_SHADER
            = RenderStateShard.f_173091_;
    public static final RenderStateShard.ShaderStateShard POSITION_COLOR_SHADER
            = RenderStateShard.f_173104_;

    // --- トランスペアレンシー ---
    public static final RenderStateShard.TransparencyStateShard NO_TRANSPARENCY
            = RenderStateShard.f_110134_;
    public static final RenderStateShard.TransparencyStateShard TRANSLUCENT_TRANSPARENCY
            = RenderStateShard.f_110139_;
    public static final RenderStateShard.TransparencyStateShard LIGHTNING_TRANSPARENCY
            = RenderStateShard.f_110136_;

    // --- カリング ---
    public static final RenderStateShard.CullStateShard NO_CULL = RenderStateShard.f_110110_;

    // --- ライトマップ / オーバーレイ ---
    public static final RenderStateShard.LightmapStateShard LIGHTMAP = RenderStateShard.f_110152_;
    public static final RenderStateShard.OverlayStateShard OVERLAY = RenderStateShard.f_110154_;

    // --- 出力先 ---
    public static final RenderStateShard.OutputStateShard PARTICLES_TARGET = RenderStateShard.f_110126_;

    // --- 描き込み ---
    public static final RenderStateShard.WriteMaskStateShard COLOR_WRITE = RenderStateShard.f_110115_;

    /**
     * Java requires a subclass constructor to chain to RenderType, so it passes placeholder
     * arguments: a name, a vertex format, quads, buffer size 0, two false flags and empty setup
     * and clear actions. The constructor is private and nothing in the class calls it, so no
     * RenderType is built.
     */
    private PortRenderStates() {
        // 定数の名前空間としてのみ使うのでインスタンスは作らない
        super("overgrown_vegetation_port_states", DefaultVertexFormat.f_85814_, VertexFormat.Mode.QUADS, 0, false,
                false, () -> {}, () -> {});
    }
}
