// Stand-in for Minecraft 1.20.1's net.minecraft.world.damagesource.DamageScaling (plain host stand-in, not the real class).
package net.minecraft.world.damagesource;

import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public enum DamageScaling {
    NEVER, WHEN_CAUSED_BY_LIVING_NON_PLAYER, ALWAYS;

    /** A scaling by its lower-case name ("never", "when_caused_by_living_non_player", "always"). */
    public static final com.mojang.serialization.Codec<DamageScaling> CODEC = com.mojang.serialization.Codec.STRING.comapFlatMap(
            name -> java.util.Arrays.stream(values()).filter(v -> v.name().equalsIgnoreCase(name)).findFirst()
                    .map(com.mojang.serialization.DataResult::success)
                    .orElseGet(() -> com.mojang.serialization.DataResult.error(() -> "Unknown damage scaling: " + name)),
            v -> v.name().toLowerCase(java.util.Locale.ROOT));

    /** How damage to a player is scaled by the difficulty under this setting. */
    public ScalingFunction getScalingFunction() {
        return (source, player, amount, difficulty) -> {
            boolean scaled = this == ALWAYS
                || (this == WHEN_CAUSED_BY_LIVING_NON_PLAYER && source.getEntity() instanceof LivingEntity && !(source.getEntity() instanceof Player));
            if (!scaled) return amount;
            return switch (difficulty) {
                case PEACEFUL -> 0.0F;
                case EASY -> Math.min(amount / 2.0F + 1.0F, amount);
                case NORMAL -> amount;
                case HARD -> amount * 3.0F / 2.0F;
            };
        };
    }

    @FunctionalInterface
    public interface ScalingFunction {
        float scaleDamage(DamageSource source, Player player, float amount, Difficulty difficulty);
    }
}
