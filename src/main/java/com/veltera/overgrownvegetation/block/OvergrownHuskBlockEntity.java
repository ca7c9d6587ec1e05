/*
 * Holds what a husk captured: the original block state (mimic) and a capped list of copied item
 * stacks. Both are saved to NBT, but only the mimic goes into the update tag, so clients learn the
 * state and not the items. Clients pass the mimic and position to the model through ModelData.
 * Every path that changes or receives the mimic ends in refreshModel, which only does work where
 * f_46443_ is true. dropSalvage releases both the mimic's item and the stored stacks.
 */
package com.veltera.overgrownvegetation.block;

import com.veltera.overgrownvegetation.registry.ModBlockEntities;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.Containers;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.client.model.data.ModelData;
import net.minecraftforge.client.model.data.ModelProperty;

public class OvergrownHuskBlockEntity extends BlockEntity {
    /**
     * Model keys the renderer reads to draw the captured state at this position.
     */
    public static final ModelProperty<BlockState> MIMIC = new ModelProperty();
    public static final ModelProperty<BlockPos> POS = new ModelProperty();
    /**
     * The loops below cap the contents at this value.
     */
    private static final int MAX_CONTENTS = 256;
    /**
     * This default state counts as empty wherever the code checks m_60795_.
     */
    private BlockState mimic = Blocks.f_50016_.m_49966_();
    /**
     * The stacks in this list are copies, so later changes to the caller's stacks do not reach it.
     */
    private final List<ItemStack> contents = new ArrayList();

    public OvergrownHuskBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.OVERGROWN_HUSK.get(), pos, state);
    }

    public BlockState mimic() {
        return this.mimic;
    }

    /**
     * Hands back the captured state and resets the mimic to the empty default. Contents are left
     * alone, and no model refresh runs.
     */
    public BlockState releaseMimic() {
        BlockState old = this.mimic;
        this.mimic = Blocks.f_50016_.m_49966_();
        this.m_6596_();
        return old;
    }

    /**
     * A null mimic becomes the empty default. Previous contents are discarded, and empty stacks
     * are skipped. With 300 non-empty input stacks, only the first 256 are kept.
     */
    public void capture(BlockState mimic, List<ItemStack> contents) {
        this.mimic = mimic == null ? Blocks.f_50016_.m_49966_() : mimic;
        this.contents.clear();

        for (ItemStack stack : contents) {
            if (!stack.m_41619_() && this.contents.size() < MAX_CONTENTS) {
                this.contents.add(stack.m_41777_());
            }
        }

        this.m_6596_();
        // Only where f_46443_ is false, a block update with flags 3 pushes the new update tag out.
        if (this.f_58857_ != null && !this.f_58857_.f_46443_) {
            this.f_58857_.m_7260_(this.f_58858_, this.m_58900_(), this.m_58900_(), 3);
        }

        this.refreshModel();
    }

    public void dropSalvage(Level level, BlockPos pos) {
        if (!level.f_46443_) {
            // The item spawn point is the centre of the block: pos (10, 64, -3) gives (10.5, 64.5,
            // -2.5).
            double cx = (double) pos.m_123341_() + 0.5;
            double cy = (double) pos.m_123342_() + 0.5;
            double cz = (double) pos.m_123343_() + 0.5;
            if (!this.mimic.m_60795_()) {
                Item item = this.mimic.m_60734_().m_5456_();
                // A state whose block has no item, that is, one that returns Items.f_41852_, drops
                // nothing for the mimic.
                if (item != Items.f_41852_) {
                    Containers.m_18992_(level, cx, cy, cz, new ItemStack(item));
                }
            }

            for (ItemStack stack : this.contents) {
                Containers.m_18992_(level, cx, cy, cz, stack.m_41777_());
            }

            // Clearing after the drops keeps a later save from writing back items that have
            // already dropped.
            this.contents.clear();
            this.m_6596_();
        }
    }

    public int contentsSize() {
        return this.contents.size();
    }

    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        // Type 10 is a compound tag. A missing or mistyped Mimic resets to the empty default, so a
        // tag from an older husk loads cleanly.
        if (tag.m_128425_("Mimic", 10)) {
            this.mimic = NbtUtils.m_247651_(BuiltInRegistries.f_256975_.m_255303_(), tag.m_128469_("Mimic"));
        } else {
            this.mimic = Blocks.f_50016_.m_49966_();
        }

        this.contents.clear();
        ListTag list = tag.m_128437_("Contents", 10);

        // Applies the same 256 cap as capture, so an oversized saved list loses its tail.
        for (int i = 0; i < list.size() && this.contents.size() < MAX_CONTENTS; i++) {
            // Empty stacks decoded from the tag are skipped.
            Optional.of(ItemStack.m_41712_(list.m_128728_(i))).filter(s -> !s.m_41619_()).ifPresent(this.contents::add);
        }

        this.refreshModel();
    }

    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        // An empty mimic and an empty list are not written at all. load then falls back to its
        // defaults.
        if (!this.mimic.m_60795_()) {
            tag.m_128365_("Mimic", NbtUtils.m_129202_(this.mimic));
        }

        if (!this.contents.isEmpty()) {
            ListTag list = new ListTag();

            for (ItemStack stack : this.contents) {
                if (!stack.m_41619_()) {
                    list.add(stack.m_41739_(new CompoundTag()));
                }
            }

            tag.m_128365_("Contents", list);
        }
    }

    /**
     * Carries only Mimic, so the stored items stay on the side that saved them.
     */
    public CompoundTag m_5995_() {
        CompoundTag tag = new CompoundTag();
        if (!this.mimic.m_60795_()) {
            tag.m_128365_("Mimic", NbtUtils.m_129202_(this.mimic));
        }

        return tag;
    }

    public Packet<ClientGamePacketListener> m_58483_() {
        // The packet is built from m_5995_, so it carries the same Mimic-only data.
        return (Packet<ClientGamePacketListener>) ClientboundBlockEntityDataPacket.m_195640_(this);
    }

    public void onDataPacket(Connection conn, ClientboundBlockEntityDataPacket packet) {
        // After a sync arrives, the model is refreshed so the new mimic is drawn.
        super.onDataPacket(conn, packet);
        this.refreshModel();
    }

    public void handleUpdateTag(CompoundTag tag) {
        super.handleUpdateTag(tag);
        // Same refresh for the data that arrives with a chunk.
        this.refreshModel();
    }

    public void onLoad() {
        super.onLoad();
        // Covers an entity loaded on the client with a mimic already set.
        this.refreshModel();
    }

    public ModelData getModelData() {
        // Built each time from the current mimic and f_58858_.
        return ModelData.builder().with(MIMIC, this.mimic).with(POS, this.f_58858_).build();
    }

    private void refreshModel() {
        if (this.f_58857_ != null) {
            // Where f_46443_ is true, the entity requests new model data and calls m_6550_ with an
            // unchanged state so the block is redrawn.
            if (this.f_58857_.f_46443_) {
                this.requestModelDataUpdate();
                this.f_58857_.m_6550_(this.f_58858_, this.m_58900_(), this.m_58900_());
            }
        }
    }
}
