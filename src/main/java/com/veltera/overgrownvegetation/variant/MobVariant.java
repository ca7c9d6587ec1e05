/*
 * Defines the four mob variants, each with a text suffix and a 1-based integer code that is stored
 * in the entity attachment; byCode maps a stored code back to a variant through a cached values
 * array.
 */
package com.veltera.overgrownvegetation.variant;

import javax.annotation.Nullable;

/**
 * 生物变种。{@link #code()} 为存储与同步用的编号。
 */
public enum MobVariant {
    NORMAL("normal"),
    HARDENED("hardened"),
    TOXIC("toxic"),
    FIREPROOF("fireproof");

    private final String suffix;

    MobVariant(String suffix) {
        this.suffix = suffix;
    }

    /**
     * 用于贴图名与翻译键的后缀。
     */
    public String suffix() {
        return this.suffix;
    }

    /**
     * 写入 {@link com.veltera.overgrownvegetation.registry.ModAttachments#MOB_VARIANT} 的编号 (ordinal + 1)。
     */
    public int code() {
        return this.ordinal() + 1; // NORMAL=1, HARDENED=2, TOXIC=3, FIREPROOF=4
    }

    @Nullable
    public static MobVariant byCode(int code) {
        int i = code - 1;
        // Codes outside 1..4, such as 0 or 5, give null rather than throwing; for example, code 3
        // becomes index 2, which is TOXIC.
        return i >= 0 && i < VALUES.length ? VALUES[i] : null;
    }

    private static final MobVariant[] VALUES = MobVariant.values();
}
