// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.culling.Frustum (plain host stand-in, not the real class).
package net.minecraft.client.renderer.culling;

import net.minecraft.world.phys.AABB;
import org.joml.FrustumIntersection;
import org.joml.Matrix4f;

/** The view volume for culling, built from the view and projection matrices. */
public class Frustum {
    private final FrustumIntersection intersection = new FrustumIntersection();
    private double camX;
    private double camY;
    private double camZ;

    public Frustum(Matrix4f frustum, Matrix4f projection) {
        intersection.set(new Matrix4f(projection).mul(frustum), false);
    }

    public void m_113002_(double x, double y, double z) {
        this.camX = x;
        this.camY = y;
        this.camZ = z;
    }
    public void prepare(double x, double y, double z) { m_113002_(x, y, z); }

    public boolean m_113029_(AABB box) {
        return intersection.testAab((float) (box.minX - camX), (float) (box.minY - camY), (float) (box.minZ - camZ),
                (float) (box.maxX - camX), (float) (box.maxY - camY), (float) (box.maxZ - camZ));
    }
    public boolean isVisible(AABB box) { return m_113029_(box); }
}
