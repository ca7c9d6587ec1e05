/*
 * Registers eight menu types in one deferred register. The powered armor table menu is built from
 * its constructor alone. The other seven use a Forge factory that, on the client, receives the
 * window id, the player's inventory and the buffer the server sent. It wraps that buffer with a
 * supplier for registry access and passes it to the menu constructor.
 */
package com.veltera.overgrownvegetation.registry;

import com.veltera.overgrownvegetation.menu.BaseTerminalMenu;
import com.veltera.overgrownvegetation.menu.DecontaminatorMenu;
import com.veltera.overgrownvegetation.menu.FactorExtractorMenu;
import com.veltera.overgrownvegetation.menu.PoweredArmorTableMenu;
import com.veltera.overgrownvegetation.menu.ResearchTableMenu;
import com.veltera.overgrownvegetation.menu.SiegeCannonMenu;
import com.veltera.overgrownvegetation.menu.SporeDeviceMenu;
import com.veltera.overgrownvegetation.menu.TargetStorageMenu;
import com.veltera.overgrownvegetation.port.network.RegistryFriendlyByteBuf;
import com.veltera.overgrownvegetation.port.registries.DeferredHolder;
import com.veltera.overgrownvegetation.port.registries.DeferredRegister;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.inventory.MenuType;
import net.minecraftforge.common.extensions.IForgeMenuType;
import net.minecraftforge.eventbus.api.IEventBus;

// Menu types (containers).
public final class ModMenus {
    /**
     * register(bus) has to be called with the mod bus for the entries to take effect.
     */
    public static final DeferredRegister<MenuType<?>> MENUS =
            DeferredRegister.create(Registries.f_256798_, "overgrown_vegetation");

    /**
     * The powered armor table menu needs nothing from the server beyond the player's inventory,
     * so it is built from the constructor alone.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<PoweredArmorTableMenu>> POWERED_ARMOR_TABLE =
            MENUS.register("powered_armor_table", () -> new MenuType<>(PoweredArmorTableMenu::new, FeatureFlags.f_244377_));

    /*
     * The others read what the server wrote when it opened them. The client factory wraps the raw
     * buffer in RegistryFriendlyByteBuf, as ModArmorAttach does for the belt pouch.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<BaseTerminalMenu>> BASE_TERMINAL =
            MENUS.register("base_terminal", () -> IForgeMenuType.create((id, inv, buf) ->
                    new BaseTerminalMenu(id, inv, new RegistryFriendlyByteBuf(buf, () -> inv.f_35978_.m_9236_().m_9598_()))));

    /**
     * As with BASE_TERMINAL, the registry-access supplier is a lambda, so the chain through inv's
     * f_35978_ is only walked when RegistryFriendlyByteBuf calls it, not when the menu is created.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<ResearchTableMenu>> RESEARCH_TABLE =
            MENUS.register("research_table", () -> IForgeMenuType.create((id, inv, buf) ->
                    new ResearchTableMenu(id, inv, new RegistryFriendlyByteBuf(buf, () -> inv.f_35978_.m_9236_().m_9598_()))));

    /**
     * Each of these constructors must read the wrapped buffer in the same order and format the
     * server wrote it; a single mismatched read shifts every read that follows.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<TargetStorageMenu>> TARGET_STORAGE =
            MENUS.register("target_storage", () -> IForgeMenuType.create((id, inv, buf) ->
                    new TargetStorageMenu(id, inv, new RegistryFriendlyByteBuf(buf, () -> inv.f_35978_.m_9236_().m_9598_()))));

    public static final DeferredHolder<MenuType<?>, MenuType<SiegeCannonMenu>> SIEGE_CANNON =
            MENUS.register("siege_cannon", () -> IForgeMenuType.create((id, inv, buf) ->
                    new SiegeCannonMenu(id, inv, new RegistryFriendlyByteBuf(buf, () -> inv.f_35978_.m_9236_().m_9598_()))));

    public static final DeferredHolder<MenuType<?>, MenuType<SporeDeviceMenu>> SPORE_DEVICE =
            MENUS.register("spore_device", () -> IForgeMenuType.create((id, inv, buf) ->
                    new SporeDeviceMenu(id, inv, new RegistryFriendlyByteBuf(buf, () -> inv.f_35978_.m_9236_().m_9598_()))));

    public static final DeferredHolder<MenuType<?>, MenuType<DecontaminatorMenu>> DECONTAMINATOR =
            MENUS.register("decontaminator", () -> IForgeMenuType.create((id, inv, buf) ->
                    new DecontaminatorMenu(id, inv, new RegistryFriendlyByteBuf(buf, () -> inv.f_35978_.m_9236_().m_9598_()))));

    /**
     * A new buffer-reading menu follows this same shape: its own id and constructor, with the
     * wrapper and supplier unchanged.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<FactorExtractorMenu>> FACTOR_EXTRACTOR =
            MENUS.register("factor_extractor", () -> IForgeMenuType.create((id, inv, buf) ->
                    new FactorExtractorMenu(id, inv, new RegistryFriendlyByteBuf(buf, () -> inv.f_35978_.m_9236_().m_9598_()))));

    /**
     * Hands MENUS to the bus, which creates the eight entries when it fires registration; none of
     * the holders above can be resolved before then.
     */
    public static void register(IEventBus bus) {
        MENUS.register(bus);
    }

    /**
     * The class is never instantiated; all of its members are static.
     */
    private ModMenus() {
    }
}
