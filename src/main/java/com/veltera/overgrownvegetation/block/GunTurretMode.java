package com.veltera.overgrownvegetation.block;

import net.minecraft.network.chat.Component;
import net.minecraft.util.StringRepresentable;

/**
 * The gun turret's engagement mode — which threat classes it is allowed to shoot at.
 */
public enum GunTurretMode implements StringRepresentable {
    /** Engages both shells and ground targets. */
    DUAL("dual"),
    /** Shells only — never shoots a ground entity. */
    AIR("air"),
    /** Ground only — never shoots a shell. */
    GROUND("ground");

    private final String name;

    GunTurretMode(String name) {
        this.name = name;
    }

    @Override
    public String getSerializedName() {
        return name;
    }

    /** The next mode in the cycling order DUAL → AIR → GROUND → DUAL. */
    public GunTurretMode next() {
        // The exhaustive switch means a new constant must be added to the cycle before this
        // compiles.
        return switch (this) {
            case DUAL -> AIR;
            case AIR -> GROUND;
            case GROUND -> DUAL;
        };
    }

    /** True iff this mode acquires shells. */
    public boolean engagesAir() {
        // DUAL passes both engagesAir and engagesGround; each single mode passes exactly one.
        return this != GROUND;
    }

    /** True iff this mode acquires and shoots ground entities. */
    public boolean engagesGround() {
        return this != AIR;
    }

    /** The mode's localized label. */
    public Component label() {
        return Component.translatable("gui.overgrown_vegetation.gun_turret.mode." + name);
    }
}
