// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.levelgen.structure.placement.RandomSpreadType (plain host stand-in, not the real class).
package net.minecraft.world.level.levelgen.structure.placement;

/** How a start is placed in its square: evenly (LINEAR) or leaning to the middle (TRIANGULAR). */
public enum RandomSpreadType {
    LINEAR, TRIANGULAR
}
