/*
 * Supplies fixed geo, texture and animation locations for the nexus entity and layers procedural
 * bone motion on top each frame. setCustomAnimations calls the superclass first, then sways four
 * five-bone chains, then applies the boom, sweep and spore poses in that order, each reading its
 * state and progress from the entity. Sway, boom and sweep write rotations as the bone's initial
 * snapshot plus an offset, so they replace rather than add to whatever rotation the bone held on
 * that axis. vine-19 and vine-20 get Z sway from their chain and an X bend from applyBoom, so the
 * two writes never collide. Spore writes absolute scales.
 */
package com.veltera.overgrownvegetation.client;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.entity.OvergrownNexusEntity;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.model.GeoModel;

/**
 * 枯荣枢机模型：加载 geo/animation，并在每帧叠加程序化动作：
 * {@code vine-*} 四条骨骼链的链式摇曳、{@code vine4/vine-19/vine-20} 的炮击姿态、
 * {@code vine2/vine3} 的横扫转向，以及 housinou 骨骼的抛孢膨胀。
 *
 * <p>链式摇曳中每节骨骼的幅度相等（总摆幅 / 节数），相位沿链依次滞后 {@code 0.85 rad}，
 * 相邻骨骼的角度差只由相位差决定，既有"根带动梢"的滞后感，又不会出现尖锐折痕。
 * 主干链在 X 轴上摆动，三根悬垂梢在 Z 轴上摆动。
 */
public class OvergrownNexusModel extends GeoModel<OvergrownNexusEntity> {

    private static final ResourceLocation MODEL =
            OvergrownVegetation.id("geo/overgrown_nexus.geo.json");
    private static final ResourceLocation TEXTURE =
            OvergrownVegetation.id("textures/entity/overgrown_nexus.png");
    private static final ResourceLocation ANIMATION =
            OvergrownVegetation.id("animations/overgrown_nexus.animation.json");

    /**
     * Bone names run root to tip; array index sets the phase lag, so reordering changes which bone
     * leads the wave.
     */
    private static final String[] MAIN_CHAIN =
            {"vine-1", "vine-2", "vine-3", "vine-4", "vine-5"};
    private static final String[] LIMB2_CHAIN =
            {"vine-6", "vine-7", "vine-8", "vine-9", "vine-10"};
    private static final String[] LIMB3_CHAIN =
            {"vine-11", "vine-12", "vine-13", "vine-14", "vine-15"};
    /**
     * vine-19 and vine-20 are also bent on X by applyBoom; this chain only writes their Z
     * rotation.
     */
    private static final String[] LIMB4_CHAIN =
            {"vine-16", "vine-17", "vine-18", "vine-19", "vine-20"};

    /** 主干链 X 轴总摆幅（度）。 */
    private static final double MAIN_CHAIN_TOTAL_SWAY_DEG = 8.0;
    /** 三根悬垂梢的 Z 轴总摆幅（度）。 */
    private static final double LIMB_CHAIN_TOTAL_SWAY_DEG = 10.0;

    /**
     * Selects whether applyChainSway writes rotX or rotZ; the other axes are left as they were.
     */
    private enum Axis {
        X,
        Z
    }

    /**
     * Each getter returns a constant and ignores its argument, so every nexus shares one model,
     * texture and animation file.
     */
    @Override
    public ResourceLocation getModelResource(OvergrownNexusEntity animatable) {
        return MODEL;
    }

    @Override
    public ResourceLocation getTextureResource(OvergrownNexusEntity animatable) {
        return TEXTURE;
    }

    @Override
    public ResourceLocation getAnimationResource(OvergrownNexusEntity animatable) {
        return ANIMATION;
    }

    @Override
    public void setCustomAnimations(OvergrownNexusEntity entity, long renderTime, AnimationState<OvergrownNexusEntity> state) {
        super.setCustomAnimations(entity, renderTime, state);

        // animTime is f_19797_ plus the partial tick, so the sway is sampled at fractional times
        // between updates instead of stepping.
        double animTime = entity.f_19797_ + state.getPartialTick();
        // Per-entity phase offset keeps nearby nexuses out of step; e.g. id 1234 gives 234 * 0.37
        // = 86.58 rad.
        double phase = (entity.getId() % 1000) * 0.37;

        // The limb chains add 11, 23 and 37 to the phase so the three tips do not move together.
        // Per bone the main chain gets 8 / 5 = 1.6° on X and each limb 10 / 5 = 2° on Z.
        applyChainSway(animTime, phase, MAIN_CHAIN, Axis.X, MAIN_CHAIN_TOTAL_SWAY_DEG);
        applyChainSway(animTime, phase + 11.0, LIMB2_CHAIN, Axis.Z, LIMB_CHAIN_TOTAL_SWAY_DEG);
        applyChainSway(animTime, phase + 23.0, LIMB3_CHAIN, Axis.Z, LIMB_CHAIN_TOTAL_SWAY_DEG);
        applyChainSway(animTime, phase + 37.0, LIMB4_CHAIN, Axis.Z, LIMB_CHAIN_TOTAL_SWAY_DEG);

        applyBoom(entity);
        applySweep(entity);
        applySpore(entity);
    }

    /**
     * 枢纽炮击姿态，按 boomState 分段：
     * <ul>
     *   <li>1（蓄力）：顶端 vine-20 随进度弯到 16° 并放大到 1.12 倍；</li>
     *   <li>2（击发）：前 30% 进度由 16° 甩到 -20°，其余进度回到 0°；</li>
     *   <li>3：顶端回正，仅保持瞄准；</li>
     *   <li>其他：全部复位。</li>
     * </ul>
     * 状态 1~3 期间本体 vine4 叠加瞄准的 yaw/pitch；中段 vine-19 以顶端一半的角度同向弯曲。
     */
    private void applyBoom(OvergrownNexusEntity entity) {
        // Progress is clamped to 0..1 in every animated state, so out-of-range values pin the pose
        // at an end.
        int boomState = entity.getBoomState();
        float boomAngle;
        float turretYaw;
        float turretPitch;
        float chopScale;

        // Charge: progress 0.5 gives an 8° bend and scale 1.06; progress 1.0 gives 16° and 1.12.
        if (boomState == 1) {
            float chopProg = Mth.clamp(entity.getBoomProgress(), 0.0F, 1.0F);
            boomAngle = chopProg * 16.0F;
            turretYaw = entity.getBoomAimYaw();
            turretPitch = entity.getBoomAimPitch();
            chopScale = 1.0F + chopProg * 0.12F;
        } else if (boomState == 2) {
            // Release: the first 30% swings 16° to -20°, the rest returns -20° to 0°. Progress
            // 0.15 gives t 0.5 and -2°; progress 0.65 gives t 0.5 and -10°. At exactly 0.3 the
            // second branch starts at -20°, matching the end of the first.
            float impactProg = Mth.clamp(entity.getBoomProgress(), 0.0F, 1.0F);
            if (impactProg < 0.3F) {
                float t = impactProg / 0.3F;
                boomAngle = Mth.lerp(t, 16.0F, -20.0F);
            } else {
                float t = (impactProg - 0.3F) / 0.7F;
                boomAngle = Mth.lerp(t, -20.0F, 0.0F);
            }
            turretYaw = entity.getBoomAimYaw();
            turretPitch = entity.getBoomAimPitch();
            // Scale returns to 1.0 as soon as state 2 begins, so the charge enlargement does not
            // carry into the swing.
            chopScale = 1.0F;
        } else if (boomState == 3) {
            boomAngle = 0.0F;
            turretYaw = entity.getBoomAimYaw();
            turretPitch = entity.getBoomAimPitch();
            chopScale = 1.0F;
        } else {
            // Any other state, including 0, zeroes aim and bend and restores unit scale, returning
            // all three bones to rest.
            boomAngle = 0.0F;
            turretYaw = 0.0F;
            turretPitch = 0.0F;
            chopScale = 1.0F;
        }

        // Angles are worked in degrees and converted once here, before being added to the snapshot
        // rotations.
        float boomRad = (float) Math.toRadians(boomAngle);
        float turretYawRad = (float) Math.toRadians(turretYaw);
        float turretPitchRad = (float) Math.toRadians(turretPitch);

        // vine4 adds aim yaw to rotY and aim pitch to rotX; outside states 1 to 3 both are zero,
        // so it sits at rest.
        getBone("vine4").ifPresent(bone -> {
            var init = bone.getInitialSnapshot();
            bone.setRotY(init.getRotY() + turretYawRad);
            bone.setRotX(init.getRotX() + turretPitchRad);
        });

        // Scale is written every frame, so once the state leaves 1 the tip drops back to 1.0
        // instead of keeping the last enlargement.
        getBone("vine-20").ifPresent(bone -> {
            var init = bone.getInitialSnapshot();
            bone.setRotX(init.getRotX() + boomRad);
            bone.setScaleX(chopScale);
            bone.setScaleY(chopScale);
            bone.setScaleZ(chopScale);
        });

        // Half of vine-20's bend in the same direction, e.g. 8° when the tip is at 16°, spreads
        // the curve over two bones.
        getBone("vine-19").ifPresent(bone -> {
            var init = bone.getInitialSnapshot();
            bone.setRotX(init.getRotX() + boomRad * 0.5F);
        });
    }

    /**
     * 根枝横扫：{@code vine2/vine3} 按 sweepState 在 Y 轴上先转到 35°，再扫到 -55°，最后回正。
     */
    private void applySweep(OvergrownNexusEntity entity) {
        // Each phase starts where the previous one ends (0→35, 35→-55, -55→0), so stepping 1→2→3
        // with progress running 0 to 1 turns continuously; state 2 at progress 0.5 gives -10°.
        int sweepState = entity.getSweepState();
        float sweepAngle;

        if (sweepState == 1) {
            sweepAngle = Mth.lerp(
                    Mth.clamp(entity.getSweepProgress(), 0.0F, 1.0F),
                    0.0F,
                    35.0F);
        } else if (sweepState == 2) {
            sweepAngle = Mth.lerp(
                    Mth.clamp(entity.getSweepProgress(), 0.0F, 1.0F),
                    35.0F,
                    -55.0F);
        } else if (sweepState == 3) {
            sweepAngle = Mth.lerp(
                    Mth.clamp(entity.getSweepProgress(), 0.0F, 1.0F),
                    -55.0F,
                    0.0F);
        } else {
            // Any other state leaves both bones at their rest yaw.
            sweepAngle = 0.0F;
        }
        float sweepRad = (float) Math.toRadians(sweepAngle);

        // vine2 and vine3 get the same yaw offset, so they turn as one.
        getBone("vine2").ifPresent(bone -> {
            var init = bone.getInitialSnapshot();
            bone.setRotY(init.getRotY() + sweepRad);
        });
        getBone("vine3").ifPresent(bone -> {
            var init = bone.getInitialSnapshot();
            bone.setRotY(init.getRotY() + sweepRad);
        });
    }

    /**
     * All six bones get the same scale each frame; a name missing from the model is skipped by
     * ifPresent.
     */
    private static final String[] HOUSINOU_BONES =
            {"housinou", "housinou2", "housinou3", "housinou4", "housinou5", "housinou6"};

    /**
     * 抛孢膨胀：sporeState 非 0 时，6 个 housinou 骨骼随进度按 smoothstep 从原大放大到
     * {@link #SPORE_PEAK_SCALE} 倍；sporeState 为 0 时保持原大。
     */
    private static final float SPORE_PEAK_SCALE = 1.6F;

    /**
     * Smoothstep t*t*(3-2t) is 0 at 0 and 1 at 1 with zero slope at both ends; progress 0.25 gives
     * 0.15625 and scale about 1.094, progress 0.5 gives scale 1.3. State 0 writes 1.0, undoing any
     * earlier enlargement.
     */
    private void applySpore(OvergrownNexusEntity entity) {
        float scale;
        if (entity.getSporeState() == 0) {
            scale = 1.0F;
        } else {
            float t = Mth.clamp(entity.getSporeProgress(), 0.0F, 1.0F);
            scale = Mth.lerp(t * t * (3.0F - 2.0F * t), 1.0F, SPORE_PEAK_SCALE);
        }
        for (String name : HOUSINOU_BONES) {
            getBone(name).ifPresent(bone -> {
                bone.setScaleX(scale);
                bone.setScaleY(scale);
                bone.setScaleZ(scale);
            });
        }
    }

    /**
     * 对一组首尾相接的骨骼在指定轴上施加链式摇曳。
     *
     * <p>每段相位按 {@code 0.85 rad} 步进，驱动为
     * {@code sin(t * speed + phase) * .65 + sin(t * speed * 1.73 + phase * 1.4) * .35}
     * 的双频平滑噪声，每段幅度 = {@code totalSwayDeg / count}。
     *
     * <p>角度以 {@link GeoBone#getInitialSnapshot()} 的初始姿态加上摇摆增量写入，
     * 不会破坏静止姿态，每帧幅度也不会累积。
     */
    private void applyChainSway(double time, double phaseOffset, String[] boneNames, Axis axis, double totalSwayDeg) {
        // Dividing the total evenly bounds the chain: smoothNoise stays within ±1, so each bone
        // strays at most totalSwayDeg / length and all of them together at most totalSwayDeg.
        int length = boneNames.length;
        double maxDegPerBone = totalSwayDeg / length;
        for (int i = 0; i < length; i++) {
            // Bone i lags by i * 0.85 rad, so the fifth bone trails the first by 3.4 rad; speed
            // 0.05 sets how slowly the base wave advances with time.
            double driver = smoothNoise(time, 0.05, phaseOffset + i * 0.85) * maxDegPerBone;
            float rad = (float) Math.toRadians(driver);
            // A bone name missing from the geo file is skipped without error, so a renamed bone
            // simply stops swaying.
            getBone(boneNames[i]).ifPresent(bone -> {
                var init = bone.getInitialSnapshot();
                if (axis == Axis.X) {
                    bone.setRotX(init.getRotX() + rad);
                } else {
                    bone.setRotZ(init.getRotZ() + rad);
                }
            });
        }
    }

    /** 双频平滑噪声，峰幅 ≤ 1.0 且起伏自然。 */
    private static double smoothNoise(double t, double speed, double phase) {
        // The weights 0.65 and 0.35 sum to 1, which keeps the result within [-1, 1]; the second
        // sine runs 1.73 times faster with phase scaled by 1.4, so the sum is less regular than
        // one wave.
        return Math.sin(t * speed + phase) * 0.65
                + Math.sin(t * speed * 1.73 + phase * 1.4) * 0.35;
    }
}
