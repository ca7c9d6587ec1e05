// Stand-in for Minecraft 1.20.1's net.minecraft.world.phys.Vec2 (plain host stand-in, not the real class).
package net.minecraft.world.phys;

/** Two floats: for a rotation, x is the pitch and y the yaw, in degrees. */
public class Vec2 {
    public static final Vec2 ZERO = new Vec2(0.0F, 0.0F);

    public final float x;
    public final float y;
    public final float f_82470_;
    public final float f_82471_;

    public Vec2(float x, float y) {
        this.x = x;
        this.y = y;
        this.f_82470_ = x;
        this.f_82471_ = y;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Vec2 v && Float.compare(v.x, x) == 0 && Float.compare(v.y, y) == 0;
    }
    @Override
    public int hashCode() { return 31 * Float.hashCode(x) + Float.hashCode(y); }
}
