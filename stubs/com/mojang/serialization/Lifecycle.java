// Stand-in for DataFixerUpper's com.mojang.serialization.Lifecycle (plain host stand-in, not the real class).
package com.mojang.serialization;

/** How stable registered content is (kept as a label only). */
public final class Lifecycle {
    private static final Lifecycle STABLE = new Lifecycle("stable");
    private static final Lifecycle EXPERIMENTAL = new Lifecycle("experimental");
    private final String name;
    private Lifecycle(String name) { this.name = name; }
    public static Lifecycle stable() { return STABLE; }
    public static Lifecycle experimental() { return EXPERIMENTAL; }
    @Override public String toString() { return name; }
}
