// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.ShaderInstance (plain host stand-in, not the real class).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.vertex.VertexFormat;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceProvider;

public class ShaderInstance implements AutoCloseable {
    private static int nextId = 1;

    private final Map<String, Object> samplerMap = new HashMap<>();
    private final Map<String, Uniform> uniformMap = new HashMap<>();
    private final String name;
    private final VertexFormat vertexFormat;
    private final int programId;

    public final Uniform f_173308_;
    public final Uniform f_173309_;
    public final Uniform f_173310_;
    public final Uniform f_173311_;
    public final Uniform f_173312_;
    public final Uniform f_173315_;
    public final Uniform f_173316_;
    public final Uniform f_173317_;
    public final Uniform f_173318_;
    public final Uniform f_173319_;
    public final Uniform f_200956_;
    public final Uniform f_202432_;
    public final Uniform f_267422_;

    public ShaderInstance(ResourceProvider resources, ResourceLocation location, VertexFormat format) throws IOException {
        this(resources, location.toString(), format);
    }

    /**
     * The resource provider is ignored, nothing is read or compiled, and the program id is only a
     * counter starting at 1. Every uniform below always exists, whereas the game leaves one null
     * when the shader does not declare it.
     */
    public ShaderInstance(ResourceProvider resources, String name, VertexFormat format) throws IOException {
        this.name = name;
        this.vertexFormat = format;
        this.programId = nextId++;
        this.f_173308_ = uniform("ModelViewMat", 10, 16);
        this.f_173309_ = uniform("ProjMat", 10, 16);
        this.f_173310_ = uniform("TextureMat", 10, 16);
        this.f_173311_ = uniform("ScreenSize", 5, 2);
        this.f_173312_ = uniform("ColorModulator", 7, 4);
        this.f_173315_ = uniform("FogStart", 4, 1);
        this.f_173316_ = uniform("FogEnd", 4, 1);
        this.f_173317_ = uniform("FogColor", 7, 4);
        this.f_173318_ = uniform("LineWidth", 4, 1);
        this.f_173319_ = uniform("GameTime", 4, 1);
        this.f_200956_ = uniform("IViewRotMat", 9, 9);
        this.f_202432_ = uniform("FogShape", 0, 1);
        this.f_267422_ = uniform("GlintAlpha", 4, 1);
    }

    private Uniform uniform(String uniformName, int type, int count) {
        return uniformMap.computeIfAbsent(uniformName, n -> new Uniform(n, type, count));
    }

    public int m_108943_() { return programId; }

    public Uniform m_173348_(String uniformName) { return uniformMap.get(uniformName); }

    public Uniform m_173356_(String uniformName) { return uniform(uniformName, 10, 16); }

    public void m_173350_(String samplerName, Object texture) { samplerMap.put(samplerName, texture); }

    public void m_173362_() { }  // clear

    /**
     * Empty here, while the game's apply binds the program and its samplers.
     */
    public void m_173363_() { }  // apply

    @Override
    public void close() {
        uniformMap.clear();
        samplerMap.clear();
    }
}
