// Stand-in for Minecraft 1.20.1's net.minecraft.client.resources.model.BlockModelRotation (plain host stand-in, not the real class).
package net.minecraft.client.resources.model;

import com.mojang.math.Transformation;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

/** A block model turned about X then Y by multiples of 90 degrees. */
public enum BlockModelRotation implements ModelState {
    X0_Y0(0, 0), X0_Y90(0, 90), X0_Y180(0, 180), X0_Y270(0, 270),
    X90_Y0(90, 0), X90_Y90(90, 90), X90_Y180(90, 180), X90_Y270(90, 270),
    X180_Y0(180, 0), X180_Y90(180, 90), X180_Y180(180, 180), X180_Y270(180, 270),
    X270_Y0(270, 0), X270_Y90(270, 90), X270_Y180(270, 180), X270_Y270(270, 270);

    private final Transformation transformation;

    BlockModelRotation(int x, int y) {
        Quaternionf rotation = new Quaternionf().rotateYXZ((float) Math.toRadians(-y), (float) Math.toRadians(-x), 0.0F);
        this.transformation = new Transformation(new Matrix4f().rotation(rotation));
    }

    public static BlockModelRotation m_119153_(int x, int y) {
        return valueOf("X" + Math.floorMod(x, 360) + "_Y" + Math.floorMod(y, 360));
    }
    public static BlockModelRotation by(int x, int y) { return m_119153_(x, y); }

    @Override
    public Transformation m_6189_() { return transformation; }
}
