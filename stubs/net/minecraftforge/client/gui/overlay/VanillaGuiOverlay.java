// Stand-in for Forge 1.20.1's net.minecraftforge.client.gui.overlay.VanillaGuiOverlay (plain host stand-in, not the real class).
package net.minecraftforge.client.gui.overlay;

import net.minecraft.resources.ResourceLocation;

public enum VanillaGuiOverlay {
    CROSSHAIR("crosshair"), HOTBAR("hotbar"), PLAYER_HEALTH("player_health"), FOOD_LEVEL("food_level"),
    MOUNT_HEALTH("mount_health"), RECORD_OVERLAY("record_overlay"), PORTAL("portal");

    private final ResourceLocation id;

    VanillaGuiOverlay(String id) {
        this.id = new ResourceLocation("minecraft:" + id);
    }

    public ResourceLocation id() {
        return id;
    }
}
