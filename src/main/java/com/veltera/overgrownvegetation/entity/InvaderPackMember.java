/*
 * Contract an entity implements to take part in pack behaviour. Only packBond and
 * packCohesionDistance have to be supplied. Every other method defaults to a plain member: accepts
 * any target, has no destination, is not a point unit, has zero formation offset, is never busy,
 * counts in the centroid and takes its call range from config.
 */
package com.veltera.overgrownvegetation.entity;

import com.veltera.overgrownvegetation.config.OvergrownVegetationConfig;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * 虫群成员：同群成员在感知半径内互相编队集群，
 * 遭攻击会呼唤附近同胞。
 */
public interface InvaderPackMember {

    InvaderPackBond packBond();

    /** 该虫种能否认领某目标（默认能） */
    default boolean acceptsPackTarget(LivingEntity target) {
        return true;
    }

    /** 集群编队的凝聚距离 */
    double packCohesionDistance();

    /** 遭袭后呼号救援的范围 */
    default double packCallRange() {
        return OvergrownVegetationConfig.COMMON.invaderPackCallRange.get();
    }

    /** 整群去向；空 = 无 */
    @Nullable
    default Vec3 getPackDestination() {
        return null;
    }

    /**
     * The default discards the value, so getPackDestination stays null unless an implementer
     * overrides both methods.
     */
    default void setPackDestination(@Nullable Vec3 destination) {
    }

    /** 是否为编队首领单位 */
    default boolean isPackPointUnit() {
        return false;
    }

    /** 跟随首领时的编队距离 */
    default double packFormationOffset() {
        return 0.0;
    }

    /** 正在忙碌，不响应群聚号召 */
    default boolean isPackBusy() {
        return false;
    }

    /** 是否计入首领凝聚质心 */
    default boolean countsInPackCentroid() {
        return true;
    }
}
