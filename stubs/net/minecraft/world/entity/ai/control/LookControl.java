// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.ai.control.LookControl (plain host stand-in, not the real class).
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

public class LookControl implements Control {
    protected final Mob mob;
    protected float yMaxRotSpeed, f_24939_;
    protected int f_186068_;
    protected double wantedX, wantedY, wantedZ;

    public LookControl(Mob mob) { this.mob = mob; }

    public void setLookAt(Vec3 v) { m_24964_(v); }
    public void m_24964_(Vec3 v) { setLookAt(v.x, v.y, v.z); }
    public void setLookAt(Entity e) { m_148051_(e); }
    /**
     * Minecraft aims at the eye height of living entities and at the middle of the bounding box of
     * other entities. This stub uses getEyeY for every entity.
     */
    public void m_148051_(Entity e) { setLookAt(e.getX(), e.getEyeY(), e.getZ()); }
    public void setLookAt(Entity e, float yMax, float xMax) { setLookAt(e.getX(), e.getEyeY(), e.getZ(), yMax, xMax); }
    public void m_24960_(Entity e, float yMax, float xMax) { setLookAt(e, yMax, xMax); }
    /**
     * Minecraft takes these limits from the mob's getHeadRotSpeed and getMaxHeadXRot, which
     * subclasses can override. This stub always uses 10 and 40.
     */
    public void setLookAt(double x, double y, double z) { setLookAt(x, y, z, 10.0F, 40.0F); }
    public void setLookAt(double x, double y, double z, float yMax, float xMax) {
        wantedX = x; wantedY = y; wantedZ = z; yMaxRotSpeed = yMax; f_24939_ = xMax; f_186068_ = 2;
    }
    public void m_24950_(double x, double y, double z, float yMax, float xMax) { setLookAt(x, y, z, yMax, xMax); }
    public double getWantedX() { return wantedX; }
    public double getWantedY() { return wantedY; }
    public double getWantedZ() { return wantedZ; }

    public void tick() { m_8128_(); }
    /** Turns head (and pitch) towards the wanted point while the look lasts, else the head back to the body. */
    public void m_8128_() {
        // Minecraft first resets the pitch when resetXRotOnTick allows it, and afterwards clamps
        // the head yaw to the body while the mob is navigating. This stub does neither.
        if (f_186068_ > 0) {
            f_186068_--;
            m_180897_().ifPresent(y -> mob.f_20885_ = m_24956_(mob.f_20885_, y, yMaxRotSpeed));
            m_180896_().ifPresent(x -> mob.setXRot(m_24956_(mob.getXRot(), x, f_24939_)));
        } else {
            mob.f_20885_ = m_24956_(mob.f_20885_, mob.f_20883_, 10.0F);
        }
    }
    /** The pitch that looks at the wanted point. */
    protected java.util.Optional<Float> m_180896_() {
        double dx = wantedX - mob.getX(), dy = wantedY - mob.getEyeY(), dz = wantedZ - mob.getZ();
        double h = Math.sqrt(dx * dx + dz * dz);
        return Math.abs(dy) <= 1.0E-5 && Math.abs(h) <= 1.0E-5 ? java.util.Optional.empty()
            : java.util.Optional.of((float) (-(Math.atan2(dy, h) * (180.0 / Math.PI))));
    }
    /** The yaw that looks at the wanted point. */
    protected java.util.Optional<Float> m_180897_() {
        double dx = wantedX - mob.getX(), dz = wantedZ - mob.getZ();
        return Math.abs(dz) <= 1.0E-5 && Math.abs(dx) <= 1.0E-5 ? java.util.Optional.empty()
            : java.util.Optional.of((float) (Math.atan2(dz, dx) * (180.0 / Math.PI)) - 90.0F);
    }
    protected java.util.Optional<Float> getXRotD() { return m_180896_(); }
    protected java.util.Optional<Float> getYRotD() { return m_180897_(); }
    protected float rotateTowards(float from, float to, float max) { return m_24956_(from, to, max); }
    /** Moves from towards to by at most max degrees, the short way round. */
    protected float m_24956_(float from, float to, float max) {
        float d = to - from;
        while (d < -180.0F) d += 360.0F;
        while (d >= 180.0F) d -= 360.0F;
        return from + Math.max(-max, Math.min(max, d));
    }
}
