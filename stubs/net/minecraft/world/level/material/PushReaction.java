// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.material.PushReaction (plain host stand-in, not the real class).
package net.minecraft.world.level.material;

public enum PushReaction {
    NORMAL, DESTROY, BLOCK, IGNORE, PUSH_ONLY
}
