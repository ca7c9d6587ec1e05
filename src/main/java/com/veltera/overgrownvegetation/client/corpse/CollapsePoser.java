/*
 * Bends a model toward the collapsed shape in a CorpsePoses.Pose, driven by a 0–1 progress value
 * from progress. applyRoot turns the whole body on the PoseStack about the pose's hinge and lowers
 * it. It uses lowest so the turned cubes do not pass GROUND until the last fifth of the motion.
 * applyParts blends each named part toward its JSON position and rotation, with its own timing per
 * part. The parts are changed in place, so the map it returns must be passed to restore after
 * drawing. find turns part names into ModelParts for hierarchical, humanoid, player, quadruped and
 * chicken models.
 */
package com.veltera.overgrownvegetation.client.corpse;

import com.mojang.blaze3d.vertex.PoseStack;
import com.veltera.overgrownvegetation.mixin.client.ChickenModelAccessor;
import com.veltera.overgrownvegetation.mixin.client.QuadrupedModelAccessor;

import java.util.IdentityHashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.client.model.ChickenModel;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HierarchicalModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.QuadrupedModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * 死にゆくMOBのモデルを、ポーズJSONに従って崩れ落ちた姿へ寄せる。
 *
 * <p>{@link #applyRoot}が身全体を回して沈め、{@link #applyParts}が部位ごとに寄せる。
 * 部位の書き換えは{@link #restore}で戻す。
 */
public final class CollapsePoser {
    /** 地面の高さ（モデル空間）。 */
    static final float GROUND = 24.5F;

    private CollapsePoser() {}

    /** 0.0=崩れ始め、1.0=崩れきった。 */
    public static float progress(LivingEntity e, float pt) {
        // (f_20919_ + pt − 1) / 18, clamped to 0–1. For example, f_20919_ = 10 and pt = 0.5 give
        // 9.5 / 18 ≈ 0.53, and the value reaches 1 once f_20919_ + pt is 19.
        return Mth.m_14036_((e.f_20919_ + pt - 1) / 18F, 0F, 1F);
    }

    /** 0.8までに加速しながら倒れ、その後わずかに跳ね返って戻る。 */
    static float rootWeight(float t) {
        // The fall is quadratic up to t = 0.8: t = 0.4 gives 0.25 and t = 0.8 gives 1. After that
        // it is 1 − 0.05·sin(π·u) with u running 0→1, so t = 0.9 dips to 0.95 and t = 1 is back at
        // 1.
        if (t < 0.8F) return (t / 0.8F) * (t / 0.8F);
        return 1F - 0.05F * Mth.m_14031_(Mth.PI * ((t - 0.8F) / 0.2F));
    }

    /**
     * Stays 0 until t = 0.45 and eases up to 1 at t = 1. For example, t = 0.725 gives u = 0.5 and
     * a weight of 0.5.
     */
    static float settleWeight(float t) {
        return smooth((t - 0.45F) / 0.55F);
    }

    /** 頭は早く、腕や翼はその次、残りは遅れて寄る。 */
    static float partWeight(String path, float t) {
        // Names are tested by substring, so a path such as "body/head" also counts as head.
        // Head-like parts finish at t = 0.55, arms and wings run from 0.08 to 0.78, and everything
        // else runs from 0.15 to 0.9.
        if (path.contains("head") || path.equals("hat") || path.equals("beak") || path.equals("red_thing")
                || path.equals("nose")) {
            return smooth(t / 0.55F);
        }
        if (path.contains("arm") || path.contains("wing")) return smooth((t - 0.08F) / 0.7F);
        return smooth((t - 0.15F) / 0.75F);
    }

    /**
     * Smoothstep 3u² − 2u³ on the clamped input. For example, u = 0.25 gives 0.15625 and u = 0.5
     * gives 0.5.
     */
    static float smooth(float u) {
        u = Mth.m_14036_(u, 0F, 1F);
        return u * u * (3F - 2F * u);
    }

    // ----------------------------------------------------------------------------------
    // 身の向き
    // ----------------------------------------------------------------------------------

    /**
     * 身全体をヒンジの周りで回し、沈み込ませる。沈み込みは、回した姿の最下点が
     * 地面を突き抜けない所までに抑え、終盤でJSONの値へ戻す。
     */
    public static void applyRoot(PoseStack pose, EntityModel<?> model, ClientCorpseCollapse.Collapse c, float t) {
        CorpsePoses.Pose p = c.pose();
        float root = rootWeight(t);
        float settle = settleWeight(t);
        float[] h = p.hinge();
        float[] r = p.rotation();
        float[] s = p.settle();

        // JSONの回転（度）を、重みの分だけ掛ける。
        Quaternionf rot = new Quaternionf().rotationZYX(
                r[2] * Mth.DEG_TO_RAD, r[1] * Mth.DEG_TO_RAD, r[0] * Mth.DEG_TO_RAD);
        // Slerping from the identity by the root weight means the small rebound after t = 0.8 tips
        // the body slightly back from the full JSON rotation.
        Quaternionf wet = new Quaternionf().slerp(rot, root);

        float drop = s[1] * settle;
        // The lowest point is measured with the same partial rotation used below, but without the
        // settle offset, so GROUND − mino is the room left to sink.
        float mino = lowest(model, c, h, wet);
        // Model y grows downward. If the lowest point is at 22, only 24.5 − 22 = 2.5 of sinking is
        // allowed, so a drop of 4 becomes 2.5. A NaN from lowest leaves the drop unclamped.
        if (!Float.isNaN(mino)) drop = Math.min(drop, GROUND - mino);
        // Until t = 0.8 the smooth term is 0 and the clamped drop is used. It then moves toward
        // the raw s[1], which fully applies at t = 1.
        float sink = Mth.m_14179_(smooth((t - 0.8F) / 0.2F), drop, s[1]);
        // Model units are divided by 16 to get blocks. x and z follow only the settle weight,
        // while y uses the clamped sink.
        pose.m_252880_(s[0] * settle / 16F, sink / 16F, s[2] * settle / 16F);

        // Moving to the hinge, rotating, then moving back makes the rotation pivot on the hinge,
        // not on the model origin. Reordering these three calls moves the pivot.
        pose.m_252880_(h[0] / 16F, h[1] / 16F, h[2] / 16F);
        pose.m_252781_(wet);
        pose.m_252880_(-h[0] / 16F, -h[1] / 16F, -h[2] / 16F);
    }

    /**
     * ヒンジの周りで回したとき、モデルで最も低い点の高さ（モデル空間）。測れる部位が無ければ NaN。
     */
    static float lowest(EntityModel<?> model, ClientCorpseCollapse.Collapse c, float[] h, Quaternionf rot) {
        // A fresh stack is used so the measurement does not touch the caller's PoseStack and does
        // not include the settle translation.
        PoseStack pose = new PoseStack();
        pose.m_252880_(h[0] / 16F, h[1] / 16F, h[2] / 16F);
        pose.m_252781_(rot);
        pose.m_252880_(-h[0] / 16F, -h[1] / 16F, -h[2] / 16F);
        // A one-element array lets the cube visitor lambda update the running maximum.
        float[] low = {Float.NEGATIVE_INFINITY};
        // 幼体の人型は頭と胴を別々に縮めて描くので、同じ縮小を掛けて測る。
        boolean young = model.f_102610_ && model instanceof HumanoidModel;
        for (String name : c.pose().parts().keySet()) {
            // Only top-level names are measured; names containing '/' are skipped in this loop.
            if (name.indexOf('/') >= 0) continue;
            ModelPart part = find(model, name);
            if (part == null || !part.f_104207_) continue;
            // The push/pop pair keeps the baby scaling of one part from carrying into the next
            // part.
            pose.m_85836_();
            if (young) {
                if (name.equals("head")) {
                    pose.m_85841_(0.75F, 0.75F, 0.75F);
                    pose.m_252880_(0F, 1F, 0F);
                } else {
                    pose.m_85841_(0.5F, 0.5F, 0.5F);
                    pose.m_252880_(0F, 1.5F, 0F);
                }
            }
            part.m_171309_(pose, (pz, path, index, cu) -> {
                if (path.endsWith("/hat_rim")) return; // 帽子の縁は測らない
                Matrix4f m = pz.m_252922_();
                // The three low bits of i pick, per axis, one of the two stored cube bounds,
                // giving all 8 corners. For example, i = 5 (binary 101) takes f_104338_, f_104336_
                // and f_104340_.
                for (int i = 0; i < 8; i++) {
                    float x = ((i & 1) == 0 ? cu.f_104335_ : cu.f_104338_) / 16F;
                    float y = ((i & 2) == 0 ? cu.f_104336_ : cu.f_104339_) / 16F;
                    float z = ((i & 4) == 0 ? cu.f_104337_ : cu.f_104340_) / 16F;
                    // Only the transformed y is computed, from the matrix's second row. The
                    // largest y is kept because downward is larger y here.
                    low[0] = Math.max(low[0], m.m01() * x + m.m11() * y + m.m21() * z + m.m31());
                }
            });
            pose.m_85849_();
        }
        // The result is converted back to model units. NaN means no visible cube was seen.
        return low[0] == Float.NEGATIVE_INFINITY ? Float.NaN : low[0] * 16F;
    }

    // ----------------------------------------------------------------------------------
    // 部位
    // ----------------------------------------------------------------------------------

    /**
     * 部位をポーズJSONの位置と回転へ寄せ、書き換える前の姿を返す。描き終えたら{@link #restore}で戻す。
     */
    public static Map<ModelPart, PartPose> applyParts(
            EntityModel<?> model, ClientCorpseCollapse.Collapse c, float t) {
        // The map is keyed by identity, and putIfAbsent keeps the first snapshot if two names
        // resolve to the same part, so restore always returns the pose from before any change.
        Map<ModelPart, PartPose> saved = new IdentityHashMap<>();
        Vector3f scratch = new Vector3f();
        for (var e : c.pose().parts().entrySet()) {
            ModelPart part = find(model, e.getKey());
            if (part == null) continue;
            saved.putIfAbsent(part, part.m_171308_());
            float w = partWeight(e.getKey(), t);
            // A part whose weight is still 0 is recorded in saved but left unchanged.
            if (w <= 0F) continue;
            CorpsePoses.Part p = e.getValue();
            // Position moves linearly from the part's current value toward the JSON offset by w.
            part.f_104200_ = Mth.m_14179_(w, part.f_104200_, p.x());
            part.f_104201_ = Mth.m_14179_(w, part.f_104201_, p.y());
            part.f_104202_ = Mth.m_14179_(w, part.f_104202_, p.z());
            // 回転は四元数で補間してから角度へ戻す。
            eulerZYX(new Quaternionf().rotationZYX(part.f_104205_, part.f_104204_, part.f_104203_)
                    .slerp(new Quaternionf().rotationZYX(p.zRot(), p.yRot(), p.xRot()), w), scratch);
            // Going through a quaternion avoids taking the long way between angles, such as 3.0
            // rad to −3.0 rad passing through 0.
            part.f_104203_ = scratch.x;
            part.f_104204_ = scratch.y;
            part.f_104205_ = scratch.z;
        }
        return saved;
    }

    // ----------------------------------------------------------------------------------
    // 骨の扱い
    // ----------------------------------------------------------------------------------

    /** 回転からZYX順のオイラー角（x, y, z）を取り出す。 */
    static Vector3f eulerZYX(Quaternionf q, Vector3f out) {
        Matrix3f m = new Matrix3f().set(q);
        // The sine is clamped to [−1, 1] because rounding can push it slightly outside, and asin
        // would then give NaN.
        out.y = (float) Math.asin(Mth.m_14036_(-m.m02, -1F, 1F));
        out.x = (float) Math.atan2(m.m12, m.m22);
        out.z = (float) Math.atan2(m.m01, m.m00);
        return out;
    }

    /** {@link #applyParts}が書き換える前の姿へ戻す。 */
    public static void restore(@Nullable Map<ModelPart, PartPose> saved) {
        // A null map, meaning nothing was applied, is allowed and does nothing.
        if (saved != null) saved.forEach(ModelPart::m_171322_);
    }

    /** 名前から部位を探す。'/' 区切りは親部位から子を辿る。見つからなければ null。 */
    @Nullable
    static ModelPart find(EntityModel<?> model, String path) {
        // For "body/head" this first resolves "body" through the model-specific lookup below, then
        // walks each later segment with m_233562_ and m_171324_. A missing step returns null.
        int dot = path.indexOf('/');
        if (dot >= 0) {
            ModelPart part = find(model, path.substring(0, dot));
            for (String seg : path.substring(dot + 1).split("/")) {
                if (part == null || !part.m_233562_(seg)) return null;
                part = part.m_171324_(seg);
            }
            return part;
        }
        // Only direct children of the root are found by a plain name; deeper parts need a '/'
        // path.
        if (model instanceof HierarchicalModel<?> h) {
            ModelPart root = h.m_142109_();
            return root.m_233562_(path) ? root.m_171324_(path) : null;
        }
        if (model instanceof HumanoidModel<?> hm) {
            ModelPart part = switch (path) {
                case "head" -> hm.f_102808_;
                case "hat" -> hm.f_102809_;
                case "body" -> hm.f_102810_;
                case "right_arm" -> hm.f_102811_;
                case "left_arm" -> hm.f_102812_;
                case "right_leg" -> hm.f_102813_;
                case "left_leg" -> hm.f_102814_;
                default -> null;
            };
            // The player-only names are tried only when no humanoid name matched.
            if (part == null && model instanceof PlayerModel<?> pm) {
                part =
                        switch (path) {
                            case "jacket" -> pm.f_103378_;
                            case "right_sleeve" -> pm.f_103375_;
                            case "left_sleeve" -> pm.f_103374_;
                            case "right_pants" -> pm.f_103377_;
                            case "left_pants" -> pm.f_103376_;
                            default -> null;
                        };
            }
            return part;
        }
        if (model instanceof QuadrupedModel<?> qm) {
            QuadrupedModelAccessor q = (QuadrupedModelAccessor) qm;
            return switch (path) {
                case "head" -> q.overgrown_vegetation$head();
                case "body" -> q.overgrown_vegetation$body();
                case "right_hind_leg" -> q.overgrown_vegetation$rightHindLeg();
                case "left_hind_leg" -> q.overgrown_vegetation$leftHindLeg();
                case "right_front_leg" -> q.overgrown_vegetation$rightFrontLeg();
                case "left_front_leg" -> q.overgrown_vegetation$leftFrontLeg();
                default -> null;
            };
        }
        if (model instanceof ChickenModel<?> cm) {
            ChickenModelAccessor c = (ChickenModelAccessor) cm;
            return switch (path) {
                case "head" -> c.overgrown_vegetation$head();
                case "beak" -> c.overgrown_vegetation$beak();
                case "red_thing" -> c.overgrown_vegetation$redThing();
                case "body" -> c.overgrown_vegetation$body();
                case "right_leg" -> c.overgrown_vegetation$rightLeg();
                case "left_leg" -> c.overgrown_vegetation$leftLeg();
                case "right_wing" -> c.overgrown_vegetation$rightWing();
                case "left_wing" -> c.overgrown_vegetation$leftWing();
                default -> null;
            };
        }
        // Any other model kind resolves no part, so its pose names have no effect.
        return null;
    }
}
