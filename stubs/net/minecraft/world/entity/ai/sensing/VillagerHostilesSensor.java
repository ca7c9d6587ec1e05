// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.ai.sensing.VillagerHostilesSensor (plain host stand-in, not the real class).
package net.minecraft.world.entity.ai.sensing;

import net.minecraft.world.entity.LivingEntity;

/** Which nearby mobs a villager flees from. */
public class VillagerHostilesSensor {
    protected boolean isMatchingEntity(LivingEntity villager, LivingEntity other) { return false; }
}
