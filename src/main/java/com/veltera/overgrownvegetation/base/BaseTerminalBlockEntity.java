/*
 * Persists one terminal's binding to a base site as an int id under the "site" tag. A fresh
 * entity, or a tag without that key, reads as 0, which the block treats as unbound.
 */
package com.veltera.overgrownvegetation.base;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * 终端与据点的绑定：存据点 id。未绑定（id=0）时右键按位置查找最近据点。
 */
public class BaseTerminalBlockEntity extends BlockEntity {

    private int siteId;

    public BaseTerminalBlockEntity(BlockPos pos, BlockState state) {
        super(BaseBlocks.BASE_TERMINAL_ENTITY.get(), pos, state);
    }

    public int siteId() {
        return siteId;
    }

    public void setSiteId(int siteId) {
        this.siteId = siteId;
        // setChanged flags the chunk as dirty so the new binding is written out on the next save.
        this.setChanged();
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putInt("site", siteId);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        siteId = tag.getInt("site");
    }
}
