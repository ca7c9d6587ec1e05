// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.HumanoidArm (plain host stand-in, not the real class).
package net.minecraft.world.entity;

public enum HumanoidArm {
    LEFT, RIGHT;
    public HumanoidArm getOpposite() { return this == LEFT ? RIGHT : LEFT; }
}
