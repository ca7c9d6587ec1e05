package com.veltera.overgrownvegetation.entity.cling;

import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Smoothed orientation frame of a clinging mob: the body's up turns away from the anchor face (level
 * on the floor) and its forward turns toward the travel facing, with the previous tick's frame kept
 * for interpolated rendering.
 */
public final class ClingPose {

    // Per-tick fraction of the way the frame turns toward its targets.
    private static final float RATE = 0.45f;

    // Orientation state: current and previous-tick up and forward vectors.
    private final Vector3f up = new Vector3f(0, 1, 0);
    /**
     * Previous-tick vectors, interpolated against the current ones by rotation.
     */
    private final Vector3f prevUp = new Vector3f(0, 1, 0);
    private final Vector3f fwd = new Vector3f(0, 0, 1);
    private final Vector3f prevFwd = new Vector3f(0, 0, 1);
    /**
     * True when there is no anchor or the anchor is the floor.
     */
    private boolean floorish = true;
    private boolean prevFloorish = true;

    /**
     * Advance the orientation toward its targets; call once per tick.
     *
     * @param anchor   the mob's current anchor ({@link Direction} 3D data value; 6 and above = none)
     * @param contact  the forward direction used while clinging to a face other than the floor
     * @param yaw      the facing in degrees, used on the floor
     */
    public void tick(int anchor, Vec3 contact, float yaw) {
        // The previous frame is copied before updating so rendering can interpolate from it.
        prevUp.set(up);
        prevFwd.set(fwd);
        prevFloorish = floorish;

        Direction attach = anchor < 6 ? Direction.m_122376_(anchor) : null;
        floorish = attach == null || attach == Direction.DOWN;
        boolean cling = !floorish;
        // Up points away from the anchor face; on the floor it is world up.
        Vector3f targetUp = cling ? new Vector3f(-attach.m_122429_(), -attach.m_122430_(), -attach.m_122431_())
                : new Vector3f(0, 1, 0);

        // Desired forward: the yaw on the floor, the given direction while clinging.
        float rad = yaw * Mth.DEG_TO_RAD;   // degrees to radians
        Vector3f yawFwd = new Vector3f(-Mth.m_14031_(rad), 0, Mth.m_14089_(rad));
        Vector3f targetFwd = cling ? new Vector3f((float) contact.f_82479_, (float) contact.f_82480_, (float) contact.f_82481_) : yawFwd;

        // Target nearly opposite the current up: bias it along forward so the turn has a defined direction.
        if (up.dot(targetUp) < -0.5f) targetUp.add(new Vector3f(fwd).mul(0.6f)).normalize();

        // Turn toward the targets at RATE per tick.
        lerpTo(up, targetUp, RATE);
        // Grounded and level: snap to the exact floor frame.
        if (!cling && up.y > 0.9995f) {
            up.set(0, 1, 0);
            fwd.set(yawFwd);
        } else lerpTo(fwd, targetFwd, RATE);
        // Forward is kept perpendicular to up, with the yaw direction as a fallback when it lines
        // up with up.
        orthonormalize(fwd, up, yawFwd);
    }

    /** Whether both the current and previous frames are the level floor pose. */
    public boolean upright(float partial) {
        return floorish && prevFloorish && up.y > 0.9995f && prevUp.y > 0.9995f;
    }

    /**
     * Write the orientation interpolated at {@code partial} into {@code out} and return it.
     */
    public Quaternionf rotation(float partial, Quaternionf out) {
        Vector3f u = new Vector3f(prevUp).lerp(up, partial);
        // Lerping between near-opposite up vectors can pass near zero; the current up is used
        // instead.
        if (u.lengthSquared() < 1e-6f) u.set(up);
        u.normalize();
        Vector3f f = new Vector3f(prevFwd).lerp(fwd, partial);
        orthonormalize(f, u, new Vector3f(fwd));
        Vector3f r = new Vector3f(f).cross(u);
        // Rotation whose columns are (right, up, -forward).
        return out.setFromNormalized(new Matrix3f(r, u, new Vector3f(f).negate()));
    }

    private static void lerpTo(Vector3f cur, Vector3f target, float a) {
        cur.lerp(target, a);
        // Same guard: a target opposite the current vector can lerp to near zero, so snap to the
        // target.
        if (cur.lengthSquared() < 1e-6f) cur.set(target);
        cur.normalize();
    }

    /** Make {@code v} the component of itself perpendicular to {@code b}, falling back to
     *  {@code alt}, then to a world axis, when that degenerates (v ∥ b). */
    private static void orthonormalize(Vector3f v, Vector3f b, Vector3f alt) {
        v.sub(new Vector3f(b).mul(v.dot(b)));
        if (v.lengthSquared() < 1e-5f) {
            v.set(alt).sub(new Vector3f(b).mul(alt.dot(b)));
            if (v.lengthSquared() < 1e-5f) {
                // Picks a world axis that is not nearly parallel to b, so the projection cannot
                // degenerate again.
                v.set(Math.abs(b.y) < 0.9f ? new Vector3f(0, 1, 0) : new Vector3f(0, 0, 1));
                v.sub(new Vector3f(b).mul(v.dot(b)));
            }
        }
        v.normalize();
    }

}
