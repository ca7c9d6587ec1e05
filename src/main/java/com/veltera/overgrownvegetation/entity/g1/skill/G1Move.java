/*
 * Names every G1 technique animation as an enum constant. Each constant stores its clip name, a
 * loop flag and blend-in ticks, and builds its RawAnimation once: looping clips repeat, and the
 * rest play once and hold. A move's numeric id is BASE plus its declaration position, and byId
 * maps an id back through a cached values array. Inserting, removing or reordering constants
 * therefore shifts the id of every later move. Goals such as the milk spray pass these moves in
 * phase order, alongside their tick lengths.
 */
package com.veltera.overgrownvegetation.entity.g1.skill;

import javax.annotation.Nullable;

import software.bernie.geckolib.core.animation.RawAnimation;

/**
 * The G1's technique animations. Each move names its animation, whether it loops, and its
 * blend-in ticks. IDs start at {@link #BASE} and follow declaration order.
 */
public enum G1Move {
    /**
     * Ordinal 0, so id() gives 20; DOOR_BASH follows with 21, and MILK_WINDUP further down is
     * ordinal 22, so it gets id 42.
     */
    DOOR_BASH_WINDUP("door_bash_windup", false, 3),
    DOOR_BASH("door_bash", false, 0),

    VINE_WINDUP("vine_windup", false, 3),
    VINE_LASH("vine_lash", false, 0),
    VINE_RECOVER("vine_recover", false, 0),

    /**
     * A loop flag of true makes the constructor build this clip with thenLoop rather than
     * thenPlayAndHold.
     */
    LATCH("latch", true, 3),
    SQUEEZE_UNDER("squeeze_under", true, 4),
    CLIMB_OVER("climb_over", false, 3),

    SPORE_PUFF_WINDUP("spore_puff_windup", false, 2),
    SPORE_PUFF("spore_puff", false, 0),

    SLEEP_WINDUP("sleep_windup", false, 3),
    SLEEP("sleep", true, 0),
    SLEEP_RECOVER("sleep_recover", false, 3),

    SPORE_WINDUP("spore_windup", false, 2),
    SPORE("spore", false, 0),
    SPORE_RECOVER("spore_recover", false, 0),

    CROUCH_LOAD("crouch_load", false, 3),

    TOSS_WINDUP("toss_windup", false, 2),
    TOSS("toss", false, 0),

    PUFF_WINDUP("puff_windup", false, 2),
    PUFF("puff", false, 0),
    PUFF_RECOVER("puff_recover", false, 0),

    MILK_WINDUP("milk_windup", false, 3),
    MILK("milk", false, 0),
    MILK_RECOVER("milk_recover", false, 0),

    GRAZE("graze", false, 4),

    LOOSE_WINDUP("loose_windup", false, 3),
    LOOSE("loose", false, 0),

    LAY_WINDUP("lay_windup", false, 4),
    LAY("lay", false, 0),
    LAY_RECOVER("lay_recover", false, 0),

    SPEW_WINDUP("spew_windup", false, 2),
    SPEW("spew", false, 0),
    SPEW_RECOVER("spew_recover", false, 0),

    FUSE("fuse", false, 3),
    BURST("burst", false, 0),

    DROP_POD("drop_pod", false, 2),

    SHOOT_WINDUP("shoot_windup", false, 3),
    SHOOT("shoot", false, 0),
    SHOOT_RECOVER("shoot_recover", false, 0),

    ROOT_ANCHOR("root_anchor", false, 3),
    ANCHORED_IDLE("anchored_idle", true, 0),
    ROOT_RELEASE("root_release", false, 0),

    CLIMB("climb", true, 4),
    HANG_IDLE("hang_idle", true, 4),
    DROP_WINDUP("drop_windup", false, 2),
    DROP("drop", true, 3),

    LEAP_WINDUP("leap_windup", false, 2),
    LEAP("leap", false, 0),
    LEAP_RECOVER("leap_recover", false, 0),

    SPIT_WINDUP("spit_windup", false, 3),
    SPIT("spit", false, 0),
    SPIT_RECOVER("spit_recover", false, 0),

    TELEPORT_WINDUP("teleport_windup", false, 2),
    TELEPORT_IN("teleport_in", false, 0),

    GAZE("gaze", false, 2),

    GRAB_WINDUP("grab_windup", false, 2),
    GRAB("grab", false, 0),
    GRAB_HOLD("grab_hold", false, 0),

    SLAM_WINDUP("slam_windup", false, 2),
    SLAM("slam", false, 0),
    SLAM_RECOVER("slam_recover", false, 0),

    /**
     * The clip names are used exactly as written, so this move plays "attack_hold". As the 64th
     * and last constant, it has the highest id, 83.
     */
    BITE_HOLD("attack_hold", true, 2),
    BITE_RECOVER("attack_recover", false, 2);

    /** First id used by these moves. */
    public static final int BASE = 20;

    /**
     * values() returns a fresh array on every call, so it is cached once here for byId.
     */
    private static final G1Move[] VALUES = values();

    public final String animation;
    public final boolean loop;
    public final int blendIn;
    /**
     * Built in the constructor and returned by raw(), so callers all share one animation instance
     * per move.
     */
    private final RawAnimation raw;

    G1Move(String animation, boolean loop, int blendIn) {
        this.animation = animation;
        this.loop = loop;
        this.blendIn = blendIn;
        // Looping moves loop; the rest play once and hold their last frame.
        this.raw = loop ? RawAnimation.begin().thenLoop(animation)
                : RawAnimation.begin().thenPlayAndHold(animation);
    }

    /** This move's id: {@link #BASE} + ordinal. */
    public int id() { return BASE + ordinal(); }

    /** The animation this move plays. */
    public RawAnimation raw() { return raw; }

    /** The move behind an id, or null when the id is out of range. */
    @Nullable
    public static G1Move byId(int id) {
        // Reverses id(): id 42 gives index 22, which is MILK_WINDUP. An id of 19 gives -1 and an
        // id of 84 gives 64, and both return null.
        int i = id - BASE;
        return i >= 0 && i < VALUES.length ? VALUES[i] : null;
    }
}
