// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.levelgen.structure.placement.RandomSpreadType (plain host stand-in, not the real class).
package net.minecraft.world.level.levelgen.structure.placement;

/** How a start is placed in its square: evenly (LINEAR) or leaning to the middle (TRIANGULAR). */
public enum RandomSpreadType {
    LINEAR, TRIANGULAR;

    /** A spread type by its lower-case name. */
    public static final com.mojang.serialization.Codec<RandomSpreadType> CODEC = com.mojang.serialization.Codec.STRING.comapFlatMap(
            name -> java.util.Arrays.stream(values()).filter(v -> v.name().equalsIgnoreCase(name)).findFirst()
                    .map(com.mojang.serialization.DataResult::success)
                    .orElseGet(() -> com.mojang.serialization.DataResult.error(() -> "Unknown spread type: " + name)),
            v -> v.name().toLowerCase(java.util.Locale.ROOT));
}
