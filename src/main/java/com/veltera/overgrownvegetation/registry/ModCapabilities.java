/*
 * Registers an item-handler capability provider for two block entity types, the overgrown chest
 * and barrel, when the capability registration event reaches this mod-bus subscriber. Both
 * providers ignore the side argument.
 */
package com.veltera.overgrownvegetation.registry;

import com.veltera.overgrownvegetation.port.capabilities.Capabilities;
import com.veltera.overgrownvegetation.port.capabilities.RegisterCapabilitiesEvent;

import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.items.wrapper.InvWrapper;

/**
 * Overgrown block capabilities: item-handler access to the overgrown chest
 * and the overgrown barrel, exposed the same way on every side.
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation",
        bus = Mod.EventBusSubscriber.Bus.MOD)
public final class ModCapabilities {

    private ModCapabilities() {}

    @SubscribeEvent
    public static void registerCapabilities(RegisterCapabilitiesEvent event) {
        // Each query wraps the block entity in a new InvWrapper, so the type's block entity must
        // be usable as an InvWrapper container.
        event.registerBlockEntity(Capabilities.ItemHandler.BLOCK,
                ModBlockEntities.OVERGROWN_CHEST.get(),
                (be, side) -> new InvWrapper(be));
        event.registerBlockEntity(Capabilities.ItemHandler.BLOCK,
                ModBlockEntities.OVERGROWN_BARREL.get(),
                (be, side) -> new InvWrapper(be));
    }
}
