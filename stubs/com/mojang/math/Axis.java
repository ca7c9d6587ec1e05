// Stand-in for the host's math library com.mojang.math.Axis (plain host stand-in, not the real class).
package com.mojang.math;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** A rotation axis that makes quaternions. */
@FunctionalInterface
public interface Axis {
    Axis XN = a -> new Quaternionf().rotationX(-a);
    Axis XP = a -> new Quaternionf().rotationX(a);
    Axis YN = a -> new Quaternionf().rotationY(-a);
    Axis YP = a -> new Quaternionf().rotationY(a);
    Axis ZN = a -> new Quaternionf().rotationZ(-a);
    Axis ZP = a -> new Quaternionf().rotationZ(a);
    Axis f_252529_ = XP;
    Axis f_252436_ = YP;
    Axis f_252403_ = ZP;

    static Axis of(Vector3f axis) { return a -> new Quaternionf().rotationAxis(a, axis); }

    Quaternionf rotation(float radians);
    default Quaternionf m_252961_(float radians) { return rotation(radians); }
    default Quaternionf rotationDegrees(float degrees) { return rotation(degrees * ((float) Math.PI / 180.0F)); }
    default Quaternionf m_252977_(float degrees) { return rotationDegrees(degrees); }
}
