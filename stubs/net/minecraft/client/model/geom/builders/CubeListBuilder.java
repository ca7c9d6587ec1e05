// Stand-in for Minecraft 1.20.1's net.minecraft.client.model.geom.builders.CubeListBuilder (plain host stand-in, not the real class).
package net.minecraft.client.model.geom.builders;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.model.geom.ModelPart;

/** Describes the boxes of one model part (texture offsets are kept for the texture layout). */
public class CubeListBuilder {
    private final List<float[]> boxes = new ArrayList<>();
    private int xTexOffs;
    private int yTexOffs;

    public static CubeListBuilder create() { return new CubeListBuilder(); }

    public CubeListBuilder texOffs(int x, int y) {
        this.xTexOffs = x;
        this.yTexOffs = y;
        return this;
    }

    public CubeListBuilder addBox(float x, float y, float z, float width, float height, float depth) {
        boxes.add(new float[]{x, y, z, width, height, depth, 0.0F});
        return this;
    }

    public CubeListBuilder addBox(float x, float y, float z, float width, float height, float depth, CubeDeformation grow) {
        boxes.add(new float[]{x, y, z, width, height, depth, grow.growX});
        return this;
    }

    List<ModelPart.Cube> bake() {
        List<ModelPart.Cube> cubes = new ArrayList<>();
        for (float[] b : boxes) {
            cubes.add(new ModelPart.Cube(b[0] - b[6], b[1] - b[6], b[2] - b[6], b[0] + b[3] + b[6], b[1] + b[4] + b[6], b[2] + b[5] + b[6]));
        }
        return cubes;
    }
}
