/*
 * Holds the 27 stacks of an overgrown barrel and tracks who is viewing it. The block hands this
 * entity to player.m_5893_, and m_6555_ builds a ChestMenu over this container. m_5856_ and
 * m_5785_ feed players into openersCounter, whose callbacks play the barrel sounds and write the
 * open flag into the block state. recheckOpen lets the block's scheduled tick recount viewers.
 * Items are saved or loaded only when the inherited m_59634_ or m_59631_ check returns false.
 */
package com.veltera.overgrownvegetation.block;

import com.veltera.overgrownvegetation.registry.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BarrelBlock;
import net.minecraft.world.level.block.entity.ContainerOpenersCounter;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class OvergrownBarrelBlockEntity extends RandomizableContainerBlockEntity {
    /**
     * Sized to match m_6643_, and the load path reallocates it with that same size.
     */
    private NonNullList<ItemStack> items = NonNullList.m_122780_(27, ItemStack.f_41583_);
    /**
     * The first two callbacks each pair a sound with an open flag, true in m_142292_ and false in
     * m_142289_; the count-change callback does nothing.
     */
    private final ContainerOpenersCounter openersCounter = new ContainerOpenersCounter() {
        @Override
        protected void m_142292_(Level level, BlockPos pos, BlockState state) {
            playSound(state, SoundEvents.f_11725_);
            updateBlockState(state, true);
        }

        @Override
        protected void m_142289_(Level level, BlockPos pos, BlockState state) {
            playSound(state, SoundEvents.f_11724_);
            updateBlockState(state, false);
        }

        @Override
        protected void m_142148_(Level level, BlockPos pos, BlockState state, int openCount, int openedCount) {
        }

        @Override
        protected boolean m_142718_(Player player) {
            // A player counts as a viewer only while their open menu is a ChestMenu whose
            // container is this very entity, tested by identity.
            return player.f_36096_ instanceof ChestMenu menu && menu.m_39261_() == OvergrownBarrelBlockEntity.this;
        }
    };

    public OvergrownBarrelBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.OVERGROWN_BARREL.get(), pos, state);
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        if (!m_59634_(tag)) ContainerHelper.m_18973_(tag, items);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        // The list is rebuilt before reading, so slots the tag does not fill stay empty instead of
        // keeping stacks from before the load.
        items = NonNullList.m_122780_(m_6643_(), ItemStack.f_41583_);
        if (!m_59631_(tag)) ContainerHelper.m_18980_(tag, items);
    }

    @Override
    public int m_6643_() {
        return 27;
    }

    @Override
    protected NonNullList<ItemStack> m_7086_() {
        return items;
    }

    @Override
    protected void m_6520_(NonNullList<ItemStack> items) {
        this.items = items;
    }

    @Override
    protected Component m_6820_() {
        return Component.m_237115_("container.overgrown_vegetation.overgrown_barrel");
    }

    @Override
    protected AbstractContainerMenu m_6555_(int containerId, Inventory inventory) {
        return ChestMenu.m_39237_(containerId, inventory, this);
    }

    @Override
    public void m_5856_(Player player) {
        // Skipped when f_58859_ is set or when player.m_5833_() is true, so those players never
        // change the count. m_5785_ applies the same filter, which keeps opens and closes paired.
        if (!f_58859_ && !player.m_5833_()) {
            openersCounter.m_155452_(player, m_58904_(), m_58899_(), m_58900_());
        }
    }

    @Override
    public void m_5785_(Player player) {
        if (!f_58859_ && !player.m_5833_()) {
            openersCounter.m_155468_(player, m_58904_(), m_58899_(), m_58900_());
        }
    }

    public void recheckOpen() {
        // Called from the block's scheduled tick, with the same f_58859_ guard as open and close.
        if (!f_58859_) {
            openersCounter.m_155476_(m_58904_(), m_58899_(), m_58900_());
        }
    }

    private void updateBlockState(BlockState state, boolean open) {
        // Writes only when a level is attached and the state has BarrelBlock.f_49043_, using flag
        // value 3. The state written is the snapshot the counter passed in, with only the open
        // flag changed.
        if (f_58857_ != null && state.m_61138_(BarrelBlock.f_49043_)) {
            f_58857_.m_7731_(m_58899_(), state.m_61124_(BarrelBlock.f_49043_, open), 3);
        }
    }

    private void playSound(BlockState state, SoundEvent event) {
        if (f_58857_ == null) return;
        // The sound starts at the block centre and moves half a unit along the facing's Vec3i. For
        // a vector of (0, 1, 0) at position (10, 64, -3), it plays at (10.5, 65.0, -2.5).
        Vec3i facing = state.m_61143_(BarrelBlock.f_49042_).m_122436_();
        double x = f_58858_.m_123341_() + 0.5D + facing.m_123341_() / 2.0D;
        double y = f_58858_.m_123342_() + 0.5D + facing.m_123342_() / 2.0D;
        double z = f_58858_.m_123343_() + 0.5D + facing.m_123343_() / 2.0D;
        // Volume is 0.5, and pitch is the level's random float times 0.1 plus 0.9, so a draw of
        // 0.5 gives 0.95.
        f_58857_.m_6263_(null, x, y, z, event, SoundSource.BLOCKS, 0.5F, f_58857_.f_46441_.m_188501_() * 0.1F + 0.9F);
    }
}
