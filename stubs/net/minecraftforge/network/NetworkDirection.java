// Stand-in for Forge 1.20.1's net.minecraftforge.network.NetworkDirection (plain host stand-in, not the real class).
package net.minecraftforge.network;

public enum NetworkDirection {
    PLAY_TO_SERVER, PLAY_TO_CLIENT, LOGIN_TO_SERVER, LOGIN_TO_CLIENT
}
