/*
 * A block entity holding 41 item slots and an owner name, both written to and read back from NBT
 * using the ContainerHelper layout and an "Owner" string. add fills the first empty slot and marks
 * the entity changed, while count tallies the slots that are not empty. items() hands out the live
 * list, so edits made through it skip the change mark.
 */
package com.veltera.overgrownvegetation.block;

import com.veltera.overgrownvegetation.registry.ModCreepingWall;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * 墙体遗迹的数据：41 格物品存储，外加原主人名。
 */
public class WallRemainsBlockEntity extends BlockEntity {
    public static final int SIZE = 41;

    private final NonNullList<ItemStack> items = NonNullList.m_122780_(SIZE, ItemStack.f_41583_);
    /** 原主人玩家名 */
    private String ownerName = "";

    public WallRemainsBlockEntity(BlockPos p, BlockState s) {
        super(ModCreepingWall.WALL_REMAINS_BE.get(), p, s);
    }

    /** 直接返回内部存储。 */
    public NonNullList<ItemStack> items() { return items; }

    public String ownerName() { return ownerName; }

    public void setOwnerName(String name) { this.ownerName = name; m_6596_(); }

    /** 放入一件物品到第一个空格;没有空格返回 false。 */
    public boolean add(ItemStack stack) {
        for (int i = 0; i < items.size(); i++) {
            // The given stack reference is stored as is, so later changes to that object show up
            // in the slot.
            if (items.get(i).m_41619_()) { items.set(i, stack); m_6596_(); return true; }
        }
        return false;
    }

    /**
     * Example: with only slots 0 and 5 filled it returns 2; empty gaps are skipped, not compacted.
     */
    public int count() { int n = 0; for (ItemStack s : items) if (!s.m_41619_()) n++; return n; }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        ContainerHelper.m_18973_(tag, items);
        tag.m_128359_("Owner", ownerName);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        // Clearing first resets every slot, so slots missing from the tag end up empty instead of
        // keeping their old items.
        items.clear();
        ContainerHelper.m_18980_(tag, items);
        // A tag without "Owner" yields the string getter's default.
        ownerName = tag.m_128461_("Owner");
    }
}
