// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.entity.ThrownItemRenderer (plain host stand-in, not the real class).
package net.minecraft.client.renderer.entity;

import net.minecraft.world.entity.Entity;

/** Draws a thrown projectile as its item, facing the camera; drawing does nothing here. */
public class ThrownItemRenderer<T extends Entity> extends EntityRenderer<T> {
    private final ItemRenderer itemRenderer;
    private final float scale;
    private final boolean fullBright;

    public ThrownItemRenderer(EntityRendererProvider.Context context, float scale, boolean fullBright) {
        super(context);
        this.itemRenderer = context.m_174025_();
        this.scale = scale;
        this.fullBright = fullBright;
    }

    public ThrownItemRenderer(EntityRendererProvider.Context context) {
        this(context, 1.0F, false);
    }
}
