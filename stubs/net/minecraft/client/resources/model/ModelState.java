// Stand-in for Minecraft 1.20.1's net.minecraft.client.resources.model.ModelState (plain host stand-in, not the real class).
package net.minecraft.client.resources.model;

import com.mojang.math.Transformation;

public interface ModelState {
    default Transformation m_6189_() { return new Transformation(null); }
    default Transformation getRotation() { return m_6189_(); }
}
