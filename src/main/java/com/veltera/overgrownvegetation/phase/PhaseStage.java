/*
 * Lists the three stages of a phase in ascending order, with lookups by clamped index or by exact
 * key.
 */
package com.veltera.overgrownvegetation.phase;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;

/**
 * 阶段内的段位：每个阶段内部分为 intro / established / peak 三段。
 * ordinal 用于存储与网络同步，key 用于命令与查找。
 */
public enum PhaseStage {
    INTRO("intro"),
    ESTABLISHED("established"),
    PEAK("peak");

    private final String key;

    PhaseStage(String key) {
        this.key = key;
    }

    public String key() { return key; }

    /** 段位的显示名称。 */
    public Component displayName() {
        return Component.m_237115_("message.overgrown_vegetation.phase_stage." + key);
    }

    /** 按顺序值取段位，越界时夹到最近的有效段位。 */
    public static PhaseStage byIndex(int index) {
        PhaseStage[] all = values();
        // Out-of-range indices clamp instead of throwing: -3 gives INTRO and 7 gives PEAK.
        return all[Math.max(0, Math.min(all.length - 1, index))];
    }

    /** 按 key 查找段位，找不到时返回 null。 */
    @Nullable
    public static PhaseStage byKey(String key) {
        for (PhaseStage stage : values()) {
            // Matching is exact and case-sensitive, so "Peak" returns null.
            if (stage.key.equals(key)) return stage;
        }
        return null;
    }
}
