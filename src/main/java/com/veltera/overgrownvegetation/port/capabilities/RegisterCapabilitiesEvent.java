/*
 * A registration event whose methods hand each call straight to OvCaps, so a registration takes
 * effect during the call itself, not after the event ends. The block and item forms spread one
 * provider over each varargs entry.
 */
package com.veltera.overgrownvegetation.port.capabilities;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.event.IModBusEvent;

/**
 * NeoForge 形の Capability 登録イベント。{@link OvCaps} が common setup で mod バスに post し、
 * 登録はそのまま {@link OvCaps} の {@code add*} に渡す。
 */
public class RegisterCapabilitiesEvent extends Event implements IModBusEvent {

    public <T, C, BE extends BlockEntity> void registerBlockEntity(
            BlockCapability<T, C> capability,
            BlockEntityType<BE> type,
            ICapabilityProvider<? super BE, C, T> provider) {
        // Registers one block entity type per call.
        OvCaps.addBlockEntity(capability, type, provider);
    }

    /** 同じ provider を各ブロックに登録する。 */
    public <T, C> void registerBlock(BlockCapability<T, C> capability,
                                     IBlockCapabilityProvider<T, C> provider,
                                     Block... blocks) {
        // Each block is passed on in order, duplicates included; an empty list registers nothing.
        for (Block block : blocks) {
            OvCaps.addBlock(capability, block, provider);
        }
    }

    /** 同じ provider を各アイテムに登録する。 */
    public <T, C> void registerItem(ItemCapability<T, C> capability,
                                    ICapabilityProvider<ItemStack, C, T> provider,
                                    Item... items) {
        for (Item item : items) {
            OvCaps.addItem(capability, item, provider);
        }
    }
}
