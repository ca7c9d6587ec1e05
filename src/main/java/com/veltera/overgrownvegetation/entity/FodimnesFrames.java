package com.veltera.overgrownvegetation.entity;

import org.joml.Matrix3f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Frame bookkeeping for the Fodimnes' body quaternion chain, as plain math with no Minecraft types.
 *
 * <p>The head advances each tick by the <b>minimal rotation</b> aligning its previous forward with the new
 * one ({@link #advanceHead}). Segments never rotate on their own, so each keeps its local roll and simply
 * follows the direction via {@link #transport}. Because the roll is never recomputed from the
 * position-derived forward, noise in the movement direction cannot pump the chain.
 */
public final class FodimnesFrames {
    private FodimnesFrames() {
    }

    public static final Vector3f MODEL_FORWARD = new Vector3f(0.0F, 0.0F, -1.0F);
    public static final Vector3f MODEL_UP = new Vector3f(0.0F, 1.0F, 0.0F);

    /**
     * Shortest-arc (minimal) rotation aligning unit {@code from} with unit {@code to}. Twist-free. Handles
     * the opposite case {@code from == -to} by rotating 180 degrees about an axis perpendicular to
     * {@code from}.
     */
    public static Quaternionf minimalRotation(Vector3f from, Vector3f to, Quaternionf result) {
        float d = from.dot(to);
        // Within about 0.0004 rad of alignment the rotation is treated as none, so nearly equal
        // vectors never feed rotationTo a vanishing axis.
        if (d > 0.9999999F) {
            return result.identity();
        }
        // Near-opposite vectors have a near-zero cross product, so rotationTo cannot pick an axis;
        // any axis perpendicular to from gives a valid 180-degree turn.
        if (d < -0.9999F) {
            Vector3f axis = new Vector3f(1.0F, 0.0F, 0.0F).cross(from);
            // If from lies along X, X cross from vanishes, so Y is crossed instead.
            if (axis.lengthSquared() < 1.0e-6F) {
                axis.set(0.0F, 1.0F, 0.0F).cross(from);
            }
            axis.normalize();
            return result.rotationAxis((float) Math.PI, axis);
        }
        return result.rotationTo(from, to);
    }

    /**
     * Transport a segment's quaternion onto a new forward direction: pre-multiply by the minimal
     * (zero-twist) rotation from {@code oldDir} to {@code newDir}, so the segment's local roll is preserved.
     * {@code q} is modified in place and returned.
     */
    public static Quaternionf transport(Quaternionf q, Vector3f oldDir, Vector3f newDir) {
        // R.mul(q, q) stores R * q into q, so the turn is applied in world space after q's own
        // rotation and q's local roll survives.
        return minimalRotation(oldDir, newDir, new Quaternionf()).mul(q, q);
    }

    /** Upright quaternion from a yaw/pitch in degrees, with no roll. */
    public static Quaternionf upright(float yawDeg, float pitchDeg, Quaternionf result) {
        // Minecraft yaw 0 faces +Z while the model faces -Z, so yaw 0 becomes a 180-degree turn
        // about Y that maps (0,0,-1) onto (0,0,1). Pitch is negated for rotateX.
        return result.rotationY((float) Math.toRadians(180.0F - yawDeg))
                .rotateX((float) Math.toRadians(-pitchDeg));
    }

    /**
     * Full-frame (forward + up) constructor: builds the orthonormal frame whose local +X/+Y/+Z map onto
     * world right/up/-forward, then converts it to a quaternion. Normalizes the input and re-derives an
     * orthonormal basis so a non-unit or non-perpendicular hint cannot skew the result.
     */
    public static Quaternionf fromForwardUp(Vector3f forward, Vector3f up, Quaternionf result) {
        Vector3f fwd = new Vector3f(forward).normalize();
        Vector3f right = new Vector3f(fwd).cross(up);
        // Forward parallel to up leaves no defined right vector, so +X is used instead.
        if (right.lengthSquared() < 1.0e-8F) {
            right.set(1.0F, 0.0F, 0.0F);
        }
        right.normalize();
        Vector3f up2 = new Vector3f(right).cross(fwd).normalize();
        // JOML's nine-argument Matrix3f constructor takes columns, so right, up2 and -fwd become
        // the images of local X, Y and Z.
        return result.setFromNormalized(new Matrix3f(
                right.x, right.y, right.z,
                up2.x, up2.y, up2.z,
                -fwd.x, -fwd.y, -fwd.z));
    }

    /**
     * Advance the head quaternion by one step of the travel direction, never assigning a roll angle. Keeps
     * the current local roll (transport by the minimal rotation) and blends toward an upright frame aligned
     * with the new direction, faded by {@code (1-|newDir.y|)^2} so straight vertical travel blends nothing.
     *
     * @param prev the head quaternion, modified in place
     * @param oldDir the previous travel direction
     * @param newDir the travel direction this tick
     * @param headYawDeg the head's facing yaw, used for the upright blend target
     * @param headPitchDeg the head's facing pitch
     * @param blendRate per-tick blend rate toward the upright frame
     */
    public static Quaternionf advanceHead(Quaternionf prev, Vector3f oldDir, Vector3f newDir,
            float headYawDeg, float headPitchDeg, float blendRate) {
        Quaternionf q = transport(prev, oldDir, newDir);
        // Example: newDir.y = 0.5 gives span 0.5 and blend = blendRate * 0.25; at |y| = 1 the
        // blend is zero.
        float span = 1.0F - Math.abs(newDir.y);
        // Near-vertical travel skips the blend, since an upright frame has no usable heading
        // there.
        if (span > 0.001F && blendRate > 0.0F) {
            Quaternionf target = upright(headYawDeg, headPitchDeg, new Quaternionf());
            // Rotate the upright target so its forward matches newDir, then blend toward it.
            Quaternionf guide = minimalRotation(target.transform(new Vector3f(MODEL_FORWARD)), newDir, new Quaternionf());
            // guide is on the left, so it turns the whole upright frame in world space until its
            // forward lies along newDir.
            guide.mul(target, target); // guide * target  => forward aligned to newDir
            float blend = blendRate * span * span;
            // slerp writes into q, which is the same object as prev.
            q.slerp(target, blend);
        }
        // Keep the quaternion on the unit manifold against accumulated float error.
        return q.normalize();
    }

    /**
     * Propagate a chain of segment quaternions from a parent. Each segment starts from the quaternion of
     * the segment above it and follows its own direction via {@link #transport}, then is normalized.
     *
     * @param head the chain parent's quaternion
     * @param headDir the chain parent's direction
     * @param dirs per-link direction: {@code dirs[i]} is the direction of segment {@code i}
     * @param out output quaternions, one per entry of {@code dirs}
     */
    public static void propagate(Quaternionf head, Vector3f headDir, Vector3f[] dirs, Quaternionf[] out) {
        Quaternionf prevQ = head;
        Vector3f prevDir = headDir;
        for (int i = 0; i < dirs.length; i++) {
            // out must hold at least dirs.length non-null quaternions. Each entry is seeded from
            // the previous output, so the loop must run head to tail.
            Quaternionf q = out[i].set(prevQ);
            // Keep the held roll, follow the new direction (minimal rotation prevDir->dirs[i], no twist).
            transport(q, prevDir, dirs[i]);
            q.normalize();
            prevQ = q;
            prevDir = dirs[i];
        }
    }

    /** Rotate about the local forward (Z) axis by {@code -rollDeg} degrees. */
    public static Quaternionf applyRoll(Quaternionf base, float rollDeg) {
        // rotateZ post-multiplies, so the roll is about the local forward axis, and base itself is
        // modified.
        return base.rotateZ((float) Math.toRadians(-rollDeg));
    }

    /** Angle in degrees between two unit quaternions (shortest arc). */
    public static float angleBetween(Quaternionf a, Quaternionf b) {
        Quaternionf delta = new Quaternionf(a).conjugate().mul(b);
        // q and -q are the same rotation, so |w| picks the shorter arc; min clamps rounding above
        // 1 that would make acos return NaN.
        double angle = 2.0 * Math.acos(Math.min(1.0F, Math.abs(delta.w)));
        return (float) Math.toDegrees(angle);
    }
}
