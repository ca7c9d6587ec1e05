/*
 * Builds a table of skeletal pose matrices for crowd impostors from a baked GeckoLib model and two
 * clips, one for moving members and one for standing members. The constructor flattens the bone
 * tree depth-first, picks each clip by trying names in order, and indexes the clip's channels by
 * bone name. update rebuilds every phase of both groups into data. It walks the tree with one
 * shared PoseStack and a cursor that must visit bones in the same order collect listed them. slot
 * maps a member to one of the resulting pose blocks.
 */
package com.veltera.overgrownvegetation.client.crowd;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.veltera.overgrownvegetation.client.PortKeyframes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import javax.annotation.Nullable;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.core.animation.Animation;
import software.bernie.geckolib.core.keyframe.BoneAnimation;
import software.bernie.geckolib.core.keyframe.KeyframeStack;

/**
 * Poses from the gecko animation. A bone's matrix is rebuilt from that animation's keyframes
 * (bone.getInitialSnapshot() supplies each bone's default TRS, used where the animation has no keys for a bone),
 * composed down the bone hierarchy.
 *
 * Poses are sampled at PHASES phases spread across the clip, once for a moving and once for a still
 * animation, and stored in per-phase blocks of per-bone matrices.
 */
public final class HordePoses {

    /** Number of sampled phases per animation. */
    public static final int PHASES = 8;
    /**
     * Floats stored per bone: the top three rows of the 4x4 pose matrix (12), then the 3x3 normal
     * matrix as three columns, each padded to four (12).
     */
    static final int FLOATS_PER_BONE = 24;

    /**
     * Names are tried in order and the first one the lookup resolves wins; idle is in both lists,
     * so a model with only an idle clip uses it for moving and still alike.
     */
    private static final String[] MOVING = {"walk", "move", "crawl", "run", "fly", "idle"};
    private static final String[] STILL = {"idle", "walk"};

    final BakedGeoModel model;
    /**
     * Every bone in depth-first pre-order, each parent before its children; walk writes the bone
     * blocks in this same order.
     */
    final List<GeoBone> bones = new ArrayList<>();
    private final List<GeoBone> parents = new ArrayList<>();

    @Nullable
    private final Animation moving;
    @Nullable
    private final Animation still;

    /**
     * Laid out as 2 * PHASES slot blocks of bones.size() * 24 floats each: slots 0..7 hold the
     * moving phases and slots 8..15 the still ones.
     */
    final float[] data;
    /**
     * Channels keyed by bone name; a bone with no entry keeps its initial snapshot values.
     */
    private final Map<String, BoneAnimation> movingByBone = new HashMap<>();
    private final Map<String, BoneAnimation> stillByBone = new HashMap<>();
    private final PoseStack stack = new PoseStack();
    /**
     * Index of the next bone block within the current slot; walk resets it at the first top-level
     * bone of each phase.
     */
    private int cursor;

    /**
     * Bones are flattened first so data can be sized; a clip that fails to resolve stays null, and
     * build handles that case.
     */
    HordePoses(BakedGeoModel model, Function<String, Animation> lookup) {
        this.model = model;
        for (GeoBone top : model.topLevelBones()) {
            collect(top, null);
        }
        this.moving = pick(lookup, MOVING);
        this.still = pick(lookup, STILL);
        index(moving, movingByBone);
        index(still, stillByBone);
        // Sized once here, so the bone count must not grow afterwards; 24 equals FLOATS_PER_BONE.
        this.data = new float[2 * PHASES * bones.size() * 24];
    }

    String describe() {
        // Reports the chosen clip names as moving/still, with "-" for a missing one, e.g.
        // "walk/idle" or "-/idle".
        return (moving == null ? "-" : moving.name()) + "/" + (still == null ? "-" : still.name());
    }

    int slots() {
        return 2 * PHASES;
    }

    int boneCount() {
        return bones.size();
    }

    /**
     * The pose group a member plays: a per-member hash picks the phase, so members of one crowd
     * do not all play the same frame.
     */
    public static int slot(boolean isMoving, long memberKey, int index) {
        // Multiplication binds tighter than XOR, so the key and the index are each scrambled
        // before they are mixed. The shift-XOR then folds high bits down, and floorMod keeps the
        // phase in 0..PHASES-1 even for a negative hash. Phase 3 gives slot 3 when moving and 11
        // when still.
        long h = memberKey * 0x9E3779B97F4A7C15L ^ index * 0xC2B2AE3D27D4EB4FL;
        h ^= h >>> 29;
        int phase = Math.floorMod(h, PHASES);
        return isMoving ? phase : PHASES + phase;
    }

    /**
     * Rebuilds all 2 * PHASES blocks from one tick value, and must run before the blocks in data
     * are read.
     */
    void update(double tick) {
        build(moving, movingByBone, tick, 0);
        build(still, stillByBone, tick, PHASES);
    }

    private void build(@Nullable Animation anim, Map<String, BoneAnimation> keys, double tick, int group) {
        // A missing clip gets length 1 and point 0, and its empty channel map leaves every bone at
        // its initial snapshot, so all of its phases hold the same rest pose.
        double length = anim == null ? 1 : Math.max(1, anim.length());
        for (int p = 0; p < PHASES; p++) {
            // Phases are spaced length / PHASES apart and wrapped: with length 40 and tick 10,
            // phase 3 samples 25 and phase 7 samples 45 % 40 = 5.
            double point = anim == null ? 0 : (tick + p * length / PHASES) % length;
            int slotBase = (group + p) * bones.size() * 24;
            // Runs once per phase, so each phase's roots start from the same base transform.
            stack.m_166856_();
            for (GeoBone top : model.topLevelBones()) {
                walk(top, keys, point, slotBase);
            }
        }
    }

    private void walk(GeoBone bone, Map<String, BoneAnimation> keys, double tick, int slotBase) {
        // The identity test against the first root restarts the cursor at each phase's first bone;
        // any further roots continue from where the previous root stopped.
        if (bone == model.topLevelBones().get(0)) {
            cursor = 0;
        }

        float pitch = bone.getInitialSnapshot().getRotX();
        float yaw = bone.getInitialSnapshot().getRotY();
        float roll = bone.getInitialSnapshot().getRotZ();
        float offX = bone.getInitialSnapshot().getOffsetX();
        float offY = bone.getInitialSnapshot().getOffsetY();
        float offZ = bone.getInitialSnapshot().getOffsetZ();
        float scaleX = bone.getInitialSnapshot().getScaleX();
        float scaleY = bone.getInitialSnapshot().getScaleY();
        float scaleZ = bone.getInitialSnapshot().getScaleZ();

        // Rotation keys are added to the rest angles, while position and scale keys replace the
        // rest values.
        BoneAnimation channels = keys.get(bone.getName());
        if (channels != null) {
            KeyframeStack rot = channels.rotationKeyFrames();
            KeyframeStack pos = channels.positionKeyFrames();
            KeyframeStack sca = channels.scaleKeyFrames();
            // Only the X list is checked; when it has keys, the Y and Z lists are read too. The
            // flags pass unchanged to PortKeyframes.value, with the third flag set for X and Y
            // rotation but not for Z.
            if (!rot.xKeyframes().isEmpty()) {
                pitch += (float) value(rot.xKeyframes(), tick, true, true);
                yaw += (float) value(rot.yKeyframes(), tick, true, true);
                roll += (float) value(rot.zKeyframes(), tick, true, false);
            }
            if (!pos.xKeyframes().isEmpty()) {
                offX = (float) value(pos.xKeyframes(), tick, false, false);
                offY = (float) value(pos.yKeyframes(), tick, false, false);
                offZ = (float) value(pos.zKeyframes(), tick, false, false);
            }
            if (!sca.xKeyframes().isEmpty()) {
                scaleX = (float) value(sca.xKeyframes(), tick, false, false);
                scaleY = (float) value(sca.yKeyframes(), tick, false, false);
                scaleZ = (float) value(sca.zKeyframes(), tick, false, false);
            }
        }

        PoseStack ps = stack;
        ps.m_85836_();
        // Offsets and pivots are divided by 16, and only the X offset is negated.
        ps.m_252880_(-offX / 16, offY / 16, offZ / 16);
        // The pivot is added before the roll, yaw, pitch and scale steps and subtracted after
        // them, so those steps act about the bone's pivot.
        ps.m_252880_(bone.getPivotX() / 16, bone.getPivotY() / 16, bone.getPivotZ() / 16);

        // A zero angle skips its call; the order is roll, then yaw, then pitch.
        if (roll != 0) {
            ps.m_252781_(Axis.f_252403_.m_252961_(roll));
        }
        if (yaw != 0) {
            ps.m_252781_(Axis.f_252436_.m_252961_(yaw));
        }
        if (pitch != 0) {
            ps.m_252781_(Axis.f_252529_.m_252961_(pitch));
        }
        ps.m_85841_(scaleX, scaleY, scaleZ);

        ps.m_252880_(-bone.getPivotX() / 16, -bone.getPivotY() / 16, -bone.getPivotZ() / 16);

        // The block index is taken before the cursor advances, so a bone's block comes before its
        // descendants' blocks, matching collect's order.
        int slot = slotBase + cursor * 24;
        cursor++;

        // A hidden bone writes zeros for itself, but its transform stays on the stack for its
        // children.
        boolean rendered = !bone.isHidden();
        PoseStack.Pose pose = ps.m_85850_();
        write(pose, rendered, slot);

        // Children of a bone that hides them are not walked, but one zeroed block per descendant
        // keeps the cursor aligned with the bones list.
        if (!bone.isHidingChildren()) {
            for (GeoBone child : bone.getChildBones()) {
                walk(child, keys, tick, slotBase);
            }
        } else {
            for (int i = 0, n = countBelow(bone); i < n; i++) {
                write(null, false, slotBase + cursor * 24);
                cursor++;
            }
        }
        // Pairs with the m_85836_ call at the start of walk, which together wrap this bone's
        // transforms and those of all its descendants.
        ps.m_85849_();
    }

    /**
     * Counts all descendants, not only direct children: a bone with two children, one of which has
     * a child of its own, gives 3.
     */
    private static int countBelow(GeoBone bone) {
        int total = 0;
        for (GeoBone child : bone.getChildBones()) {
            total += 1 + countBelow(child);
        }
        return total;
    }

    private void write(@Nullable PoseStack.Pose pose, boolean rendered, int slot) {
        float[] data = this.data;
        // A hidden bone or a null pose writes 24 zeros.
        if (!rendered || pose == null) {
            Arrays.fill(data, slot, slot + 24, 0);
            return;
        }
        Matrix4f m = pose.m_252922_();
        Matrix3f n = pose.m_252943_();
        // JOML mXY is column X, row Y, so these twelve store the first three rows of the matrix,
        // row by row.
        data[slot] = m.m00();
        data[slot + 1] = m.m10();
        data[slot + 2] = m.m20();
        data[slot + 3] = m.m30();
        data[slot + 4] = m.m01();
        data[slot + 5] = m.m11();
        data[slot + 6] = m.m21();
        data[slot + 7] = m.m31();
        data[slot + 8] = m.m02();
        data[slot + 9] = m.m12();
        data[slot + 10] = m.m22();
        data[slot + 11] = m.m32();
        // The normal matrix goes in column by column, each column padded with a zero to four
        // floats.
        data[slot + 12] = n.m00();
        data[slot + 13] = n.m01();
        data[slot + 14] = n.m02();
        data[slot + 15] = 0;
        data[slot + 16] = n.m10();
        data[slot + 17] = n.m11();
        data[slot + 18] = n.m12();
        data[slot + 19] = 0;
        data[slot + 20] = n.m20();
        data[slot + 21] = n.m21();
        data[slot + 22] = n.m22();
        data[slot + 23] = 0;
    }

    private static double value(List<?> keyframes, double tick, boolean signed, boolean invert) {
        return PortKeyframes.value(keyframes, tick, signed, invert);
    }

    @Nullable
    private static Animation pick(Function<String, Animation> lookup, String[] names) {
        // A RuntimeException from the lookup counts as a miss and the next name is tried; the
        // result is null only when no name resolves.
        for (String name : names) {
            try {
                Animation anim = lookup.apply(name);
                if (anim != null) {
                    return anim;
                }
            } catch (RuntimeException ignored) {
            }
        }
        return null;
    }

    private static void index(@Nullable Animation anim, Map<String, BoneAnimation> keys) {
        if (anim == null) {
            return;
        }
        // If two channels share a bone name, the last one is kept.
        for (BoneAnimation channel : anim.boneAnimations()) {
            keys.put(channel.boneName(), channel);
        }
    }

    /**
     * Pre-order: a bone is added before any of its children, which is the order walk's cursor
     * relies on.
     */
    private void collect(GeoBone bone, @Nullable GeoBone parent) {
        bones.add(bone);
        parents.add(parent);
        for (GeoBone child : bone.getChildBones()) {
            collect(child, bone);
        }
    }
}
