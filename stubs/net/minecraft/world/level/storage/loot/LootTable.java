// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.storage.loot.LootTable (plain host stand-in, not the real class).
package net.minecraft.world.level.storage.loot;

public class LootTable {
}
