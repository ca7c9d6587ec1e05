// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.EntityDimensions (plain host stand-in, not the real class).
package net.minecraft.world.entity;

import net.minecraft.world.phys.AABB;

public class EntityDimensions {
    public final float width;
    public final float height;
    public final float f_20377_;
    public final float f_20378_;
    public final boolean fixed;

    public EntityDimensions(float width, float height, boolean fixed) {
        this.width = width; this.height = height; this.f_20377_ = width; this.f_20378_ = height; this.fixed = fixed;
    }
    public static EntityDimensions scalable(float w, float h) { return new EntityDimensions(w, h, false); }
    public static EntityDimensions m_20395_(float w, float h) { return scalable(w, h); }
    public static EntityDimensions fixed(float w, float h) { return new EntityDimensions(w, h, true); }
    public EntityDimensions scale(float f) { return scale(f, f); }
    public EntityDimensions scale(float w, float h) { return fixed || (w == 1.0F && h == 1.0F) ? this : new EntityDimensions(width * w, height * h, false); }
    public AABB makeBoundingBox(double x, double y, double z) {
        double r = width / 2.0;
        return new AABB(x - r, y, z - r, x + r, y + height, z + r);
    }
    public AABB m_20384_(double x, double y, double z) { return makeBoundingBox(x, y, z); }
    public AABB makeBoundingBox(net.minecraft.world.phys.Vec3 pos) { return makeBoundingBox(pos.x, pos.y, pos.z); }
    public AABB m_20393_(net.minecraft.world.phys.Vec3 pos) { return makeBoundingBox(pos); }
    public float width() { return width; }
    public float height() { return height; }
}
