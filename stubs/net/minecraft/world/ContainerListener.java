// Stand-in for Minecraft 1.20.1's net.minecraft.world.ContainerListener (plain host stand-in, not the real class).
package net.minecraft.world;

public interface ContainerListener {
    void containerChanged(Container container);
}
