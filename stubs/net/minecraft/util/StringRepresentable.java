// Stand-in for Minecraft 1.20.1's net.minecraft.util.StringRepresentable (plain host stand-in, not the real class).
package net.minecraft.util;

/** Something with a lower-case serialized name; each name delegates to the other, implement one. */
public interface StringRepresentable {
    default String getSerializedName() { return m_7912_(); }
    default String m_7912_() { return getSerializedName(); }
}
