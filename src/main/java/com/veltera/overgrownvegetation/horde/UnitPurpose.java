/*
 * Fixed set of six unit purposes, each pairing a display label with whether the unit moves toward
 * a destination.
 */
package com.veltera.overgrownvegetation.horde;

/**
 * 隊の目的。表示名と、目的地へ進む目的かどうかを持つ。
 */
public enum UnitPurpose {
    MARCH("行進", true),
    DEFEND("守る", false),
    EXPAND("広げる", false),
    HUNT("狩る", true),
    RAID("襲う", true),
    BUILD("建てる", false);

    public final String label;
    /** 目的地へ進む目的か。 */
    public final boolean marches;

    UnitPurpose(String label, boolean marches) {
        this.label = label;
        this.marches = marches;
    }

    /** 保存名の逆引き（未知の名前は行進に丸める）。 */
    public static UnitPurpose byName(String name) {
        for (UnitPurpose p : values()) {
            if (p.name().equals(name)) {
                return p;
            }
        }
        // A null or unknown name matches no constant and yields MARCH instead of throwing.
        return MARCH;
    }
}
