// Stand-in for DataFixerUpper's com.mojang.datafixers.DataFixer (plain host stand-in, not the real class).
package com.mojang.datafixers;

/** Upgrades saved data between versions (the stand-in's data is never upgraded). */
public interface DataFixer {
}
