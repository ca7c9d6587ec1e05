// Stand-in for Forge 1.20.1's net.minecraftforge.api.distmarker.Dist (plain host stand-in, not the real class).
package net.minecraftforge.api.distmarker;

public enum Dist {
    CLIENT, DEDICATED_SERVER;
}
