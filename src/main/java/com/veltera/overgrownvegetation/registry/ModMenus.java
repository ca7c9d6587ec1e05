package com.veltera.overgrownvegetation.registry;

import com.veltera.overgrownvegetation.port.registries.DeferredRegister;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.inventory.MenuType;
import net.minecraftforge.eventbus.api.IEventBus;

// Menu types (containers).
public final class ModMenus {
    /**
     * Nothing is registered here yet. register(bus) still has to be called with the mod bus for
     * future entries to take effect.
     */
    public static final DeferredRegister<MenuType<?>> MENUS =
            DeferredRegister.create(Registries.f_256798_, "overgrown_vegetation");

    public static void register(IEventBus bus) {
        MENUS.register(bus);
    }

    private ModMenus() {
    }
}
