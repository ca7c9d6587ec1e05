// Stand-in for Minecraft 1.20.1's com.mojang.blaze3d.pipeline.RenderTarget (plain host stand-in, not the real class).
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.platform.GlStateManager;

public abstract class RenderTarget {
    public int f_83915_;
    public int f_83916_;
    public int f_83917_;
    public int f_83918_;
    public final boolean f_83919_;
    public int f_83920_ = -1;
    protected int f_83923_ = -1;
    protected int f_83924_ = -1;
    private boolean stencilEnabled;
    private int filterMode;

    public RenderTarget(boolean useDepth) {
        this.f_83919_ = useDepth;
    }

    public void m_83941_(int width, int height, boolean clearError) {
        this.f_83915_ = width;
        this.f_83916_ = height;
        this.f_83917_ = width;
        this.f_83918_ = height;
        if (f_83920_ < 0) {
            f_83920_ = GlStateManager._genTexture();
            f_83923_ = GlStateManager._genTexture();
            if (f_83919_) f_83924_ = GlStateManager._genTexture();
        }
    }
    public void resize(int width, int height, boolean clearError) { m_83941_(width, height, clearError); }

    public void m_83936_(int filterMode) { this.filterMode = filterMode; }

    public void m_83947_(boolean setViewport) { }

    public void m_83954_(boolean clearError) { }
    /**
     * clear draws nothing in this stub, while Minecraft's RenderTarget clears its colour and depth
     * buffers through OpenGL.
     */
    public void clear(boolean clearError) { m_83954_(clearError); }

    public int m_83975_() { return f_83923_; }

    public int m_83980_() { return f_83924_; }

    /** Copies the depth buffer of another target into this one; there are no GL buffers here. */
    public void m_83945_(RenderTarget other) { }

    public void enableStencil() { stencilEnabled = true; }
    public boolean isStencilEnabled() { return stencilEnabled; }
}
