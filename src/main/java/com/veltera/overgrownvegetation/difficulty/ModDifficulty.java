package com.veltera.overgrownvegetation.difficulty;

import net.minecraft.network.chat.Component;

/**
 * The four global difficulty tiers — easy, normal, hard, nightmare — each with its factor,
 * plus {@link #CUSTOM} for settings that match none of them.
 *
 * The order here is the one the cycle walks.
 */
public enum ModDifficulty {
    EASY("easy", 0.7),
    NORMAL("normal", 1.0),
    HARD("hard", 1.5),
    NIGHTMARE("nightmare", 3.0),
    /**
     * Any arithmetic with NaN yields NaN and every comparison with it is false, so factor is only
     * meaningful for the selectable tiers.
     */
    CUSTOM("custom", Double.NaN);

    /** The tiers that can be selected; {@link #CUSTOM} is not one of them. */
    public static final ModDifficulty[] SELECTABLE = {EASY, NORMAL, HARD, NIGHTMARE};

    private final String id;
    private final double factor;

    ModDifficulty(String id, double factor) {
        this.id = id;
        this.factor = factor;
    }

    public String id() {
        return id;
    }

    public double factor() {
        return factor;
    }

    public Component displayName() {
        return Component.m_237115_("gui.overgrown_vegetation.world_difficulty.tier." + id);
    }

    /** The next selectable tier: easy → normal → hard → nightmare → easy. A tier outside
     * {@link #SELECTABLE} returns {@link #EASY}. */
    public ModDifficulty next() {
        // The modulo wraps nightmare at index 3 back to easy at index 0.
        for (int i = 0; i < SELECTABLE.length; i++) if (SELECTABLE[i] == this) return SELECTABLE[(i + 1) % SELECTABLE.length];
        return EASY;
    }
}
