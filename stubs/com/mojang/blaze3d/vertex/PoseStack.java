// Stand-in for Minecraft 1.20.1's com.mojang.blaze3d.vertex.PoseStack (plain host stand-in, not the real class).
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;
import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

public class PoseStack {
    private final Deque<Pose> poses = new ArrayDeque<>();

    public PoseStack() {
        poses.addLast(new Pose(new Matrix4f(), new Matrix3f()));
    }

    public void pushPose() {
        Pose top = poses.getLast();
        poses.addLast(new Pose(new Matrix4f(top.pose), new Matrix3f(top.normal)));
    }
    public void m_85836_() { pushPose(); }

    public void popPose() { poses.removeLast(); }
    public void m_85849_() { popPose(); }

    public Pose last() { return poses.getLast(); }
    public Pose m_85850_() { return last(); }

    public boolean clear() { return poses.size() == 1; }

    public void translate(float x, float y, float z) { last().pose.translate(x, y, z); }
    public void m_252880_(float x, float y, float z) { translate(x, y, z); }
    public void translate(double x, double y, double z) { translate((float) x, (float) y, (float) z); }
    public void m_85837_(double x, double y, double z) { translate(x, y, z); }

    public void scale(float x, float y, float z) {
        Pose top = last();
        top.pose.scale(x, y, z);
        if (x == y && y == z) {
            if (x < 0.0F) top.normal.scale(-1.0F);
            return;
        }
        float ix = 1.0F / x, iy = 1.0F / y, iz = 1.0F / z;
        float k = (float) (1.0 / Math.cbrt(ix * iy * iz));
        top.normal.scale(k * ix, k * iy, k * iz);
    }
    public void m_85841_(float x, float y, float z) { scale(x, y, z); }

    public void mulPose(Quaternionf rotation) {
        Pose top = last();
        top.pose.rotate(rotation);
        top.normal.rotate(rotation);
    }
    public void m_252781_(Quaternionf rotation) { mulPose(rotation); }

    public void rotateAround(Quaternionf rotation, float x, float y, float z) {
        Pose top = last();
        top.pose.rotateAround(rotation, x, y, z);
        top.normal.rotate(rotation);
    }

    public void mulPoseMatrix(Matrix4f matrix) {
        Pose top = last();
        top.pose.mul(matrix);
        // This stub also updates the normal matrix with the inverse transpose of the matrix's
        // upper 3x3; Minecraft 1.20.1's mulPoseMatrix multiplies only the pose matrix and leaves
        // the normal matrix unchanged, so lighting normals after this call can differ from the
        // game's.
        top.normal.mul(new Matrix3f(matrix).invert().transpose());
    }
    public void m_252931_(Matrix4f matrix) { mulPoseMatrix(matrix); }

    public void setIdentity() {
        Pose top = last();
        top.pose.identity();
        top.normal.identity();
    }
    public void m_166856_() { setIdentity(); }

    public static final class Pose {
        final Matrix4f pose;
        final Matrix3f normal;

        Pose(Matrix4f pose, Matrix3f normal) {
            this.pose = pose;
            this.normal = normal;
        }

        public Matrix4f pose() { return pose; }
        public Matrix4f m_252922_() { return pose(); }
        public Matrix3f normal() { return normal; }
        public Matrix3f m_252943_() { return normal(); }
    }
}
