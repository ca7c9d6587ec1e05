/*
 * Gives each swarm member a fixed offset on a spiral: radius grows with the square root of its
 * index, and the angle advances by GOLDEN_ANGLE.
 */
package com.veltera.overgrownvegetation.horde;

import net.minecraft.world.entity.EntityType;

/**
 * 仮想の群れの隊形。各個体をゴールデンアングルの散開点に置き、
 * 群れごとに開始角をずらして隊形が重ならないようにする。
 */
public final class VirtualHordeLayout {
    private static final double GOLDEN_ANGLE = 2.3999631;   // 137.5°

    private VirtualHordeLayout() {
    }

    /** 群れごとの開始角（id から決まる） */
    public static double startAngle(long id) {
        // The top 24 bits of the multiplied id, mod 6283, divided by 1000 give a start between 0
        // and 6.282.
        return ((id * 0x9E3779B97F4A7C15L) >>> 40) % 6283 / 1000.0;   // 0..2π
    }

    /** 群れの中心から見た {@code index} 番目の個体の位置 {dx, dz}。半径は体の幅と番号の平方根に比例する */
    public static double[] offset(long id, int index, EntityType<?> spine) {
        double r = 1.4 * Math.max(1, spine.m_20678_()) * Math.sqrt(index + 0.5);
        double a = startAngle(id) + index * GOLDEN_ANGLE;
        return new double[] {Math.cos(a) * r, Math.sin(a) * r};
    }
}
