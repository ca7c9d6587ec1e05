// Stand-in for Minecraft 1.20.1's net.minecraft.world.inventory.MenuType (plain host stand-in, not the real class).
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.flag.FeatureFlagSet;

public class MenuType<T extends AbstractContainerMenu> {
    public static final MenuType<ChestMenu> GENERIC_9x3 = new MenuType<>((id, inv) -> ChestMenu.threeRows(id, inv, new net.minecraft.world.SimpleContainer(27)), FeatureFlagSet.of());
    public static final MenuType<DispenserMenu> GENERIC_3x3 = new MenuType<>((id, inv) -> new DispenserMenu(id, inv, new net.minecraft.world.SimpleContainer(9)), FeatureFlagSet.of());
    public static final MenuType<AnvilMenu> ANVIL = new MenuType<>((id, inv) -> new AnvilMenu(id, inv, ContainerLevelAccess.NULL), FeatureFlagSet.of());
    public static final MenuType<SmithingMenu> SMITHING = new MenuType<>((id, inv) -> new SmithingMenu(id, inv, ContainerLevelAccess.NULL), FeatureFlagSet.of());
    public static final MenuType<GrindstoneMenu> GRINDSTONE = new MenuType<>(GrindstoneMenu::new, FeatureFlagSet.of());
    private final MenuSupplier<T> constructor;

    /**
     * The feature flags are ignored in this stub; Minecraft keeps them to decide whether the menu
     * type is enabled.
     */
    public MenuType(MenuSupplier<T> constructor, FeatureFlagSet flags) { this.constructor = constructor; }
    public T create(int id, Inventory inventory) { return constructor.create(id, inventory); }

    public interface MenuSupplier<T extends AbstractContainerMenu> {
        T create(int id, Inventory inventory);
    }
}
