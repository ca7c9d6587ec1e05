// Stand-in for Minecraft 1.20.1's net.minecraft.client.resources.model.ModelBaker (plain host stand-in, not the real class).
package net.minecraft.client.resources.model;

public interface ModelBaker {
}
