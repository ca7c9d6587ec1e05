/*
 * Holds the prevailing wind last sent by the server, along with the client level that was current
 * when it arrived. angle and strength return it only when called with that same level, and
 * otherwise give NaN and 0, so old wind is not carried into another world. accept also passes the
 * spore percentage to AirHaze.
 */
package com.veltera.overgrownvegetation.client.atmosphere;

import com.veltera.overgrownvegetation.network.SporeAirPayload;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;

/**
 * サーバーから届いた卓越風の受け取り口。受け取ったときのワールドでだけ値を返す。
 */
public final class PrevailingWindClient {
    private PrevailingWindClient() {}

    /** 風を受け取ったときのワールド。 */
    private static ClientLevel level;
    /**
     * NaN marks that no wind has arrived yet.
     */
    private static double angle = Double.NaN;
    private static double strength;

    static void forget() {
        level = null;
        angle = Double.NaN;
        strength = 0.0;
    }

    /** 胞子の濃さと卓越風を受け取る。 */
    public static void accept(SporeAirPayload p) {
        AirHaze.setSporePercent(p.percent());
        level = Minecraft.m_91087_().f_91073_;
        angle = p.windAngle();
        strength = p.windStrength();
    }

    /** 卓越風の角度。未着か別のワールドなら NaN。 */
    static double angle(ClientLevel current) {
        return current != null && current == level ? angle : Double.NaN;
    }

    /** 卓越風の強さ。未着か別のワールドなら 0。 */
    static double strength(ClientLevel current) {
        return current != null && current == level ? strength : 0.0;
    }
}
