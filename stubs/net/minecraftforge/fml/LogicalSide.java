// Stand-in for Forge 1.20.1's net.minecraftforge.fml.LogicalSide (plain host stand-in, not the real class).
package net.minecraftforge.fml;

public enum LogicalSide {
    CLIENT, SERVER;

    public boolean isServer() {
        return this == SERVER;
    }
}
