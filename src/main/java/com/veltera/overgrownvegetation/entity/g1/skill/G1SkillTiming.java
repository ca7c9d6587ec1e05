/*
 * Holds shared windup durations in ticks for G1 techniques and the aim turn angle in degrees; the
 * private constructor keeps the class from being instantiated.
 */
package com.veltera.overgrownvegetation.entity.g1.skill;

/**
 * G1 技术 windup 节拍（tick）。
 */
public final class G1SkillTiming {

    /** 瞄准转身角度(度)。 */
    public static final float AIM_TURN_DEG = 18f;

    public static final int VINE_WINDUP = 6;
    public static final int LEAP_WINDUP = 4;
    public static final int SPIT_WINDUP = 5;
    public static final int THROAT_PUFF_WINDUP = 4;
    public static final int SPEW_WINDUP = 4;
    public static final int TOSS_WINDUP = 3;
    public static final int SPORE_PUFF_WINDUP = 1;

    private G1SkillTiming() {}
}
