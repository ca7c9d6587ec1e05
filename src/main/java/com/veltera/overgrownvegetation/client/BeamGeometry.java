/*
 * Builds beam quads into a VertexConsumer that the caller supplies. cone emits a twelve-sided open
 * frustum between two world points, and disc emits a fan of wedges lying flat in the local
 * horizontal plane. Both send every vertex through vertex, which writes position, colour, alpha,
 * UV, overlay, light and a fixed upward normal. Vertices always go out four at a time, one quad
 * per side or segment. The caller's time value shifts the V coordinate so the texture slides along
 * the beam.
 */
package com.veltera.overgrownvegetation.client;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.veltera.overgrownvegetation.OvergrownVegetation;

import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * 光柱几何构建器：输出渐变锥体侧面与枪口圆盘。
 */
public final class BeamGeometry {

    /** 共享能量柱纹理。 */
    public static final ResourceLocation TEXTURE = OvergrownVegetation.id("textures/entity/siege_beam.png");

    /** 锥体截面边数。 */
    public static final int SIDES = 12;
    /** 默认纹理沿轴向每 48 格重复一次。 */
    public static final float TEXTURE_TILE_LENGTH = 48F;
    /** 纹理沿轴向的滚动速度（每单位时间）。 */
    public static final float TEXTURE_SCROLL = 0.035F;

    /**
     * 画一段渐变圆锥体。
     * @param start 起端中心（世界 xyz）
     * @param end   末端中心
     * @param rStart 起端半径
     * @param rEnd   末端半径
     * @param color RGB；alpha 单独传
     * @param scrollTime 纹理滚动用的时间
     * @param scrollSpeedScale 纹理滚动速度倍率
     * @param roll 绕中轴的扭转相位（弧度）
     * @param textureTileLength 纹理沿轴向重复一次的长度
     */
    public static void cone(VertexConsumer consumer, Matrix4f pose,
                            Vec3 start, Vec3 end, float rStart, float rEnd,
                            float[] color, float alpha,
                            float scrollTime, float scrollSpeedScale,
                            float roll, float textureTileLength) {
        Vec3 axis = end.subtract(start);
        double len = axis.length();
        // Zero-length axes are skipped because scaling by 1 / len would blow up. Cones with no
        // positive radius at either end are also skipped.
        if (len < 1.0E-4 || (rStart <= 0F && rEnd <= 0F)) {
            return;
        }
        Vec3 forward = axis.scale(1.0 / len);

        // 任取一个不平行于 forward 的向量，叉积出锥体横截面两个基轴
        Vec3 ref = Math.abs(forward.y) > 0.9 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0);
        // perpX and perpY are unit vectors at right angles to forward and to each other, forming
        // the cross-section basis. Picking ref by |forward.y| keeps the cross product from
        // shrinking toward zero.
        Vec3 perpX = forward.cross(ref).normalize();
        Vec3 perpY = forward.cross(perpX).normalize();

        // v 坐标随时间滚动，并按平铺长度沿轴向延伸
        float v0 = -scrollTime * TEXTURE_SCROLL * scrollSpeedScale;
        // V spans len / textureTileLength. For example, a 96-block beam with the default 48 covers
        // two texture repeats, and v0 slides further negative as scrollTime grows.
        float v1 = v0 + (float) (len / textureTileLength);

        double px = perpX.x, py = perpX.y, pz = perpX.z;
        double qx = perpY.x, qy = perpY.y, qz = perpY.z;

        // The first edge sits at angle roll. Each loop hands its cos and sin on to the next, so
        // every edge angle is computed only once.
        double cosPrev = Math.cos(roll), sinPrev = Math.sin(roll);

        for (int i = 0; i < SIDES; i++) {
            // Edge i+1 sits at 2π(i+1)/12 + roll, which is 30° apart. At i = 11 it lands on roll +
            // 2π, which closes the ring onto the first edge.
            double a1 = Math.PI * 2 * (i + 1) / SIDES + roll;
            double cosCurr = Math.cos(a1), sinCurr = Math.sin(a1);

            // 相邻两条棱的单位径向（已扭转）：d(θ) = cosθ·perpX + sinθ·perpY
            double d0x = px * cosPrev + qx * sinPrev, d0y = py * cosPrev + qy * sinPrev, d0z = pz * cosPrev + qz * sinPrev;
            double d1x = px * cosCurr + qx * sinCurr, d1y = py * cosCurr + qy * sinCurr, d1z = pz * cosCurr + qz * sinCurr;

            // U runs from 0 to 1 around the circumference, one twelfth per side.
            float u0 = (float) i / SIDES;
            float u1 = (float) (i + 1) / SIDES;

            // Quad order is start edge i, start edge i+1, end edge i+1, end edge i. Keep this
            // order if faces are changed, so the winding stays the same for every side.
            vertex(consumer, pose, start.x + d0x * rStart, start.y + d0y * rStart, start.z + d0z * rStart, color, alpha, u0, v0);
            vertex(consumer, pose, start.x + d1x * rStart, start.y + d1y * rStart, start.z + d1z * rStart, color, alpha, u1, v0);
            vertex(consumer, pose, end.x + d1x * rEnd, end.y + d1y * rEnd, end.z + d1z * rEnd, color, alpha, u1, v1);
            vertex(consumer, pose, end.x + d0x * rEnd, end.y + d0y * rEnd, end.z + d0z * rEnd, color, alpha, u0, v1);

            cosPrev = cosCurr;
            sinPrev = sinCurr;
        }
    }

    /** 使用默认纹理平铺长度的 {@link #cone}。 */
    public static void cone(VertexConsumer consumer, Matrix4f pose,
                            Vec3 start, Vec3 end, float rStart, float rEnd,
                            float[] color, float alpha,
                            float scrollTime, float scrollSpeedScale,
                            float roll) {
        cone(consumer, pose, start, end, rStart, rEnd, color, alpha, scrollTime, scrollSpeedScale, roll, TEXTURE_TILE_LENGTH);
    }

    /** 画枪口圆盘：中心不透明，边缘透明，整体随时间缓慢旋转。 */
    public static void disc(VertexConsumer consumer, Matrix4f pose, Vec3 center, float radius, float[] color, float alpha, float roll) {
        if (radius <= 0F) {
            return;
        }
        // The disc always uses 24 segments, whatever the radius. Scaling roll by 0.02 makes the
        // disc turn fifty times slower than the roll value changes.
        int steps = 24;
        double phase = roll * 0.02;
        double cosPrev = Math.cos(phase), sinPrev = Math.sin(phase);
        for (int i = 0; i < steps; i++) {
            double a1 = Math.PI * 2 * (i + 1) / steps + phase;
            double cosCurr = Math.cos(a1), sinCurr = Math.sin(a1);
            // Both centre vertices repeat the same point, so each quad collapses into a triangle.
            // The centre carries the given alpha and the rim vertices carry 0, so alpha fades
            // outward. UVs map the unit circle into 0..1 around 0.5.
            vertex(consumer, pose, center, color, alpha, 0.5F, 0.5F);
            vertex(consumer, pose, center, color, alpha, 0.5F, 0.5F);
            // Rim points vary only x and z, so before the pose matrix is applied the disc always
            // lies flat at center.y.
            vertex(consumer, pose, center.x + cosCurr * radius, center.y, center.z + sinCurr * radius, color, 0F, (float) (0.5 + 0.5 * cosCurr), (float) (0.5 + 0.5 * sinCurr));
            vertex(consumer, pose, center.x + cosPrev * radius, center.y, center.z + sinPrev * radius, color, 0F, (float) (0.5 + 0.5 * cosPrev), (float) (0.5 + 0.5 * sinPrev));
            cosPrev = cosCurr;
            sinPrev = sinCurr;
        }
    }

    public static void vertex(VertexConsumer consumer, Matrix4f pose, Vec3 pos, float[] color, float alpha, float u, float v) {
        vertex(consumer, pose, pos.x, pos.y, pos.z, color, alpha, u, v);
    }

    /**
     * color needs at least three entries, and alpha is always taken from the separate argument.
     * Every vertex gets the same light value and an upward normal.
     */
    public static void vertex(VertexConsumer consumer, Matrix4f pose, double x, double y, double z, float[] color, float alpha, float u, float v) {
        consumer.addVertex(pose, (float) x, (float) y, (float) z)
            .setColor(color[0], color[1], color[2], alpha)
            .setUv(u, v)
            .setOverlay(OverlayTexture.NO_OVERLAY)
            .setLight(15728880)
            .setNormal(0F, 1F, 0F);
    }

    /**
     * Only static helpers exist, so the class is never instantiated.
     */
    private BeamGeometry() {
    }
}
