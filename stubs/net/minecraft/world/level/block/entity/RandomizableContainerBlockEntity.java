// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity (plain host stand-in, not the real class).
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;

/** A container that may still hold a loot table to fill it from (the stand-in keeps the id; it has no loot tables). */
public abstract class RandomizableContainerBlockEntity extends BaseContainerBlockEntity {
    protected ResourceLocation lootTable;
    protected long lootTableSeed;

    protected RandomizableContainerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public void setLootTable(ResourceLocation table, long seed) {
        this.lootTable = table;
        this.lootTableSeed = seed;
    }
    public void m_59626_(ResourceLocation table, long seed) { setLootTable(table, seed); }
    public void setLootTable(ResourceLocation table) { setLootTable(table, 0L); }
    public ResourceLocation getLootTable() { return lootTable; }
    /** Fills the container from its loot table, if it has one (the stand-in rolls no loot: the table is dropped, as after unpacking). */
    public void unpackLootTable(net.minecraft.world.entity.player.Player player) {
        if (lootTable == null) return;
        lootTable = null;
        setChanged();
    }

    protected boolean tryLoadLootTable(CompoundTag tag) {
        if (tag.contains("LootTable", 8)) {
            lootTable = new ResourceLocation(tag.getString("LootTable"));
            lootTableSeed = tag.getLong("LootTableSeed");
            return true;
        }
        return false;
    }
    protected boolean m_59631_(CompoundTag tag) { return tryLoadLootTable(tag); }

    protected boolean trySaveLootTable(CompoundTag tag) {
        if (lootTable == null) return false;
        tag.putString("LootTable", lootTable.toString());
        if (lootTableSeed != 0L) tag.putLong("LootTableSeed", lootTableSeed);
        return true;
    }
    protected boolean m_59634_(CompoundTag tag) { return trySaveLootTable(tag); }
}
