/*
 * Applies per-frame rod swing data from the blaze to its bones after the superclass step. Root
 * gets forward and side tilt and core a twist, each added to the bone's current rotation; each of
 * eight rodN_hang bones is then tilted from its initial pose by a per-rod offset rotated through
 * the summed yaw of root, stalk and core, plus an outward flare. Nothing is written when the swing
 * or any of the three main bones is absent.
 */
package com.veltera.overgrownvegetation.client;

import com.veltera.overgrownvegetation.entity.BlazeRodSwing;
import com.veltera.overgrownvegetation.entity.ParasitizedBlaze;

import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.cache.object.GeoBone;

/**
 * 被寄生烈焰人模型。
 *
 * <p>把 {@link ParasitizedBlaze#rodSwing()} 提供的 {@link BlazeRodSwing} 数据套用到骨骼链上：
 * <pre>
 *   root   — 前后倾斜 (rotX) + 左右倾斜 (rotZ)，作用于整棵树；
 *   stalk  — root 的子骨骼；
 *   core   — 再下一级，叠加扭转 (rotY)；
 *   rodN_hang — 8 根杆的挂点，由每杆的横向/前向偏差与向外鼓胀派生。
 * </pre>
 *
 * <p>骨骼一律从动画处理器读取并写入。
 */
public class ParasitizedBlazeModel extends G1GeoModel<ParasitizedBlaze> {

    /**
     * Holds rod0_hang to rod7_hang, built once; the array index is the rod index passed to swing.
     */
    private static final String[] ROD_HANG_BONES = new String[8];

    static {
        for (int i = 0; i < 8; i++) {
            ROD_HANG_BONES[i] = "rod" + i + "_hang";
        }
    }

    public ParasitizedBlazeModel() {
        super("overgrown_blaze", true);
    }

    @Override
    public void setCustomAnimations(ParasitizedBlaze animatable, long instanceId, AnimationState<ParasitizedBlaze> state) {
        super.setCustomAnimations(animatable, instanceId, state);

        BlazeRodSwing swing = animatable.rodSwing();
        GeoBone root = getAnimationProcessor().getBone("root");
        GeoBone stalk = getAnimationProcessor().getBone("stalk");
        GeoBone core = getAnimationProcessor().getBone("core");
        if (swing == null || root == null || stalk == null || core == null) {
            return;
        }
        float pt = state.getPartialTick();

        // root 前后/左右倾斜，core 扭转
        float rootForward = swing.rootForward(pt);
        float rootRight = swing.rootRight(pt);
        float twist = swing.twist(pt);
        // Tilt and twist add to the rotation already on the bone, unlike the hang bones, which
        // restart from their snapshot.
        root.setRotX(root.getRotX() + rootForward * (float) (Math.PI / 180.0));
        root.setRotZ(root.getRotZ() + rootRight * (float) (Math.PI / 180.0));
        core.setRotY(core.getRotY() + twist * (float) (Math.PI / 180.0));

        // 三层骨骼的 Y 旋转之和，用于把杆的局部偏移转到模型空间
        double totalYaw = root.getRotY() + stalk.getRotY() + core.getRotY();
        double c = Math.cos(totalYaw);
        double s = Math.sin(totalYaw);

        // 每根杆：局部偏移绕 Y 旋转，再沿挂点相对 core 的水平方向加上向外鼓胀
        for (int i = 0; i < 8; i++) {
            GeoBone hang = getAnimationProcessor().getBone(ROD_HANG_BONES[i]);
            if (hang == null) {
                continue;
            }

            double localX = swing.rodRight(i, pt);
            // Forward is negated so that positive forward maps to negative local Z.
            double localZ = -swing.rodForward(i, pt);

            double topX = core.getPivotX();
            double topZ = core.getPivotZ();

            // Y-axis rotation of (localX, localZ) by totalYaw; at 90° c is 0 and s is 1, so (1, 0)
            // becomes (0, 1).
            double worldX = localX * c - localZ * s;
            double worldZ = localX * s + localZ * c;

            double outX = hang.getPivotX() - topX;
            double outZ = hang.getPivotZ() - topZ;
            double outLen = Math.sqrt(outX * outX + outZ * outZ);
            // The 0.001 guard skips flare when the hang pivot sits over core's pivot, where no
            // outward direction exists.
            if (outLen > 0.001) {
                double flare = swing.rodFlare(i, pt);
                worldX += flare * outX / outLen;
                worldZ += flare * outZ / outLen;
            }

            var init = hang.getInitialSnapshot();
            // Z displacement becomes rotation about X with opposite sign, X displacement rotation
            // about Z, both taken as degrees.
            hang.setRotX(init.getRotX() - (float) worldZ * (float) (Math.PI / 180.0));
            hang.setRotZ(init.getRotZ() + (float) worldX * (float) (Math.PI / 180.0));
        }
    }
}
