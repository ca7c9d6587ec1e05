// Stand-in for Minecraft 1.20.1's net.minecraft.util.datafix.DataFixTypes (plain host stand-in, not the real class).
package net.minecraft.util.datafix;

/** The kinds of saved data the fixer upgrades (saved data is never upgraded in the stand-in). */
public enum DataFixTypes {
    LEVEL, PLAYER, CHUNK, SAVED_DATA_COMMAND_STORAGE, SAVED_DATA_FORCED_CHUNKS, SAVED_DATA_MAP_DATA, SAVED_DATA_RAIDS
}
