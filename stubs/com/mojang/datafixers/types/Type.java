// Stand-in for DataFixerUpper's com.mojang.datafixers.types.Type (plain host stand-in, not the real class).
package com.mojang.datafixers.types;

/** A data type of the fixer (unused by the stand-in: data is never upgraded). */
public abstract class Type<A> {
}
