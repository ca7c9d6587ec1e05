/*
 * Names the two spore device kinds, each with the id used in its translation key and a sign, and
 * maps each one to its DeviceSpec from DesignData.
 */
package com.veltera.overgrownvegetation.block;

import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.data.EffectTable;

/**
 * 孢子设备的两种身份：净化器与扩散器。两者共用同一个方块实体。
 */
public enum SporeDeviceKind {
    PURIFIER("spore_purifier", -1),
    DIFFUSER("spore_diffuser", 1);

    private final String id;
    private final int sign;   // ±1：扩散器为正，净化器为负

    SporeDeviceKind(String id, int sign) {
        this.id = id;
        this.sign = sign;
    }

    public String id() {
        return id;
    }

    public int sign() {
        return sign;
    }

    /** 这种设备的配置参数。 */
    public EffectTable.DeviceSpec spec() {
        // Looked up from DesignData on every call rather than stored in the constant.
        return this == PURIFIER ? DesignData.effects().purifier() : DesignData.effects().diffuser();
    }

    public static SporeDeviceKind byOrdinal(int ordinal) {
        SporeDeviceKind[] all = values();
        // Out-of-range ordinals are clamped: -3 gives PURIFIER and 7 gives DIFFUSER.
        return all[Math.max(0, Math.min(all.length - 1, ordinal))];
    }
}
