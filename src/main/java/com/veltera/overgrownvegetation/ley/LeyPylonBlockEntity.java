/*
 * Keeps a pylon's wire links as a set of positions in insertion order plus one hanging battery,
 * and marks the entity changed whenever either changes. On save the links become one array of
 * packed longs and the battery goes through LeyBatteryHolder.save. Load clears the links and reads
 * them back in the same order.
 */
package com.veltera.overgrownvegetation.ley;

import com.veltera.overgrownvegetation.registry.ModLey;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.LongArrayTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * 灯杭の記録。導線でつないだ相手の位置（両端の灯杭が互いを持つ）と、下げた電池を持つ。
 * 網の集計は {@link LeyGrid}、導線の張り方は {@link LeyWires} が受け持つ。
 */
public class LeyPylonBlockEntity extends BlockEntity implements LeyBatteryHolder {

    /** 導線の行き先。張った順を保つ */
    private final Set<BlockPos> links = new LinkedHashSet<>();
    /** 下げた電池（無ければ空） */
    private ItemStack battery = ItemStack.f_41583_;

    public LeyPylonBlockEntity(BlockPos pos, BlockState state) {
        super(ModLey.PYLON_BE.get(), pos, state);
    }

    /** 導線の行き先（読み取り専用の眺め）。 */
    public Set<BlockPos> links() {
        return Collections.unmodifiableSet(links);
    }

    public boolean hasLink(BlockPos to) {
        // Lookups need the exact position; BlockPos compares by coordinates, so any equal position
        // matches.
        return links.contains(to);
    }

    public void addLink(BlockPos to) {
        // Stored immutable, so a mutable cursor passed in cannot change the set's keys later.
        if (links.add(to.m_7949_())) m_6596_();
    }

    public void removeLink(BlockPos to) {
        // Each mutator marks the entity dirty only on a real change, so removing an absent link
        // writes nothing.
        if (links.remove(to)) m_6596_();
    }

    @Override
    public ItemStack battery() {
        return battery;
    }

    @Override
    public void setBatteryRaw(ItemStack stack) {
        // Stores the stack as given and marks the entity changed; nothing else happens here.
        battery = stack;
        m_6596_();
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        long[] packed = new long[links.size()];
        int i = 0;
        // m_121878_ packs x, y and z into one long; the set's insertion order fixes the array
        // order.
        for (BlockPos to : links) packed[i++] = to.m_121878_();
        tag.m_128365_("links", new LongArrayTag(packed));
        LeyBatteryHolder.save(tag, battery);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        // Cleared first so a reload replaces the in-memory links instead of adding to them.
        links.clear();
        // A missing key reads as an empty array, so an old pylon loads with no wires.
        for (long packed : tag.m_128467_("links")) links.add(BlockPos.m_122022_(packed));
        // The battery is replaced by whatever LeyBatteryHolder.load reads from the tag.
        battery = LeyBatteryHolder.load(tag);
    }
}
