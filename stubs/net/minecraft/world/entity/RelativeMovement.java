// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.RelativeMovement (plain host stand-in, not the real class).
package net.minecraft.world.entity;

/** Which of a teleport's coordinates are relative to the current position. */
public enum RelativeMovement { X, Y, Z, Y_ROT, X_ROT }
