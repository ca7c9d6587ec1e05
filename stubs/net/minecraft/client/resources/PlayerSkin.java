// Stand-in for Minecraft 1.20.1's net.minecraft.client.resources.PlayerSkin (plain host stand-in, not the real class).
package net.minecraft.client.resources;

import net.minecraft.resources.ResourceLocation;

public record PlayerSkin(ResourceLocation texture, Model model) {
    public enum Model {
        SLIM, WIDE
    }
}
