// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.storage.loot.BuiltInLootTables (plain host stand-in, not the real class).
package net.minecraft.world.level.storage.loot;

import net.minecraft.resources.ResourceLocation;

public class BuiltInLootTables {
    public static final ResourceLocation VILLAGE_WEAPONSMITH = new ResourceLocation("chests/village/village_weaponsmith");
}
