// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.texture.AbstractTexture (plain host stand-in, not the real class).
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.GlStateManager;
import java.io.IOException;
import net.minecraft.server.packs.resources.ResourceManager;

public abstract class AbstractTexture implements AutoCloseable {
    protected int id = -1;
    protected boolean blur;
    protected boolean mipmap;

    public void m_117960_(boolean blur, boolean mipmap) {
        this.blur = blur;
        this.mipmap = mipmap;
    }
    public void setFilter(boolean blur, boolean mipmap) { m_117960_(blur, mipmap); }

    public int m_117963_() {
        if (id == -1) id = GlStateManager._genTexture();
        return id;
    }
    public int getId() { return m_117963_(); }

    /**
     * Forgets the id without deleting the GL texture, which Minecraft does here.
     */
    public void m_117964_() { id = -1; }

    public void m_117966_() { GlStateManager._bindTexture(m_117963_()); }
    public void bind() { m_117966_(); }

    /** Loads the texture's image from the resources. */
    public void m_6704_(ResourceManager resourceManager) throws IOException { }
    public void load(ResourceManager resourceManager) throws IOException { m_6704_(resourceManager); }

    @Override
    public void close() { }
}
