// Stand-in for the host's math library com.mojang.math.Transformation (plain host stand-in, not the real class).
package com.mojang.math;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/** A model transform as a matrix. */
public final class Transformation {
    private final Matrix4f matrix;

    public Transformation(Matrix4f matrix) { this.matrix = matrix == null ? new Matrix4f() : new Matrix4f(matrix); }

    public Matrix4f getMatrix() { return new Matrix4f(matrix); }
    public Matrix4f m_252783_() { return getMatrix(); }
    /** The matrix for normals: the inverse transpose of the upper 3x3 part. */
    public Matrix3f getNormalMatrix() { return new Matrix3f(matrix).invert().transpose(); }
}
