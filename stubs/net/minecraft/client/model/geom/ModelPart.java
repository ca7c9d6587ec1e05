// Stand-in for Minecraft 1.20.1's net.minecraft.client.model.geom.ModelPart (plain host stand-in, not the real class).
package net.minecraft.client.model.geom;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.stream.Stream;
import org.joml.Quaternionf;

/**
 * One part of an entity model: its cubes, its child parts and its pose. The pose fields are read
 * and written under both their names by the code; the part's own code uses the m_-era names.
 */
public final class ModelPart {
    public float f_104200_;
    public float f_104201_;
    public float f_104202_;
    public float f_104203_;
    public float f_104204_;
    public float f_104205_;
    public boolean f_104207_ = true;
    /**
     * These fields are separate from the f_ fields above, unlike Minecraft's single set. m_104299_
     * reads only the f_ fields, so writing x, xRot and the like alone does not move the part.
     * Writes made only to the f_ fields, as in HumanoidModel.m_6973_, leave these fields stale.
     */
    public float x;
    public float y;
    public float z;
    public float xRot;
    public float yRot;
    public float zRot;
    public boolean visible = true;
    public float xScale = 1.0F;
    public float yScale = 1.0F;
    public float zScale = 1.0F;
    private final List<Cube> cubes;
    private final Map<String, ModelPart> children;
    private PartPose initialPose = PartPose.ZERO;

    public ModelPart(List<Cube> cubes, Map<String, ModelPart> children) {
        this.cubes = cubes;
        this.children = children;
    }

    public PartPose m_171308_() { return PartPose.offsetAndRotation(f_104200_, f_104201_, f_104202_, f_104203_, f_104204_, f_104205_); }

    public void m_171322_(PartPose pose) {
        this.f_104200_ = this.x = pose.x;
        this.f_104201_ = this.y = pose.y;
        this.f_104202_ = this.z = pose.z;
        this.f_104203_ = this.xRot = pose.xRot;
        this.f_104204_ = this.yRot = pose.yRot;
        this.f_104205_ = this.zRot = pose.zRot;
        this.xScale = this.yScale = this.zScale = 1.0F;
    }

    public void m_233560_(PartPose pose) { this.initialPose = pose; }

    public void m_104315_(ModelPart other) {
        this.f_104200_ = this.x = other.f_104200_;
        this.f_104201_ = this.y = other.f_104201_;
        this.f_104202_ = this.z = other.f_104202_;
        this.f_104203_ = this.xRot = other.f_104203_;
        this.f_104204_ = this.yRot = other.f_104204_;
        this.f_104205_ = this.zRot = other.f_104205_;
        this.xScale = other.xScale;
        this.yScale = other.yScale;
        this.zScale = other.zScale;
    }
    public void copyFrom(ModelPart other) { m_104315_(other); }

    public boolean m_233562_(String name) { return children.containsKey(name); }

    public ModelPart m_171324_(String name) {
        ModelPart child = children.get(name);
        if (child == null) throw new NoSuchElementException("Can't find part " + name);
        return child;
    }
    public ModelPart getChild(String name) { return m_171324_(name); }

    public Stream<ModelPart> m_171331_() {
        return Stream.concat(Stream.of(this), children.values().stream().flatMap(ModelPart::m_171331_));
    }

    /** Moves and turns the pose to this part: offset in model units (1/16 block), then Z, Y, X rotation, then scale. */
    public void m_104299_(PoseStack poseStack) {
        poseStack.translate(f_104200_ / 16.0F, f_104201_ / 16.0F, f_104202_ / 16.0F);
        if (f_104203_ != 0.0F || f_104204_ != 0.0F || f_104205_ != 0.0F) {
            poseStack.mulPose(new Quaternionf().rotationZYX(f_104205_, f_104204_, f_104203_));
        }
        if (xScale != 1.0F || yScale != 1.0F || zScale != 1.0F) poseStack.scale(xScale, yScale, zScale);
    }

    /** Walks this part and its children with the pose each is drawn at, naming each cube by its part path. */
    public void m_171309_(PoseStack poseStack, Visitor visitor) { visit(poseStack, visitor, ""); }

    private void visit(PoseStack poseStack, Visitor visitor, String path) {
        if (cubes.isEmpty() && children.isEmpty()) return;
        poseStack.pushPose();
        m_104299_(poseStack);
        PoseStack.Pose pose = poseStack.last();
        for (int i = 0; i < cubes.size(); i++) visitor.m_171341_(pose, path, i, cubes.get(i));
        for (Map.Entry<String, ModelPart> child : children.entrySet()) {
            child.getValue().visit(poseStack, visitor, path + "/" + child.getKey());
        }
        poseStack.popPose();
    }

    /**
     * The body is empty here. Minecraft's draws each visible cube and child at the pose, but this
     * stub emits no vertices, so every render overload draws nothing.
     */
    public void m_104306_(PoseStack poseStack, VertexConsumer buffer, int packedLight, int packedOverlay,
                          float red, float green, float blue, float alpha) { }
    public void render(PoseStack poseStack, VertexConsumer buffer, int packedLight, int packedOverlay,
                       float red, float green, float blue, float alpha) {
        m_104306_(poseStack, buffer, packedLight, packedOverlay, red, green, blue, alpha);
    }
    public void m_104301_(PoseStack poseStack, VertexConsumer buffer, int packedLight, int packedOverlay) {
        m_104306_(poseStack, buffer, packedLight, packedOverlay, 1.0F, 1.0F, 1.0F, 1.0F);
    }
    public void render(PoseStack poseStack, VertexConsumer buffer, int packedLight, int packedOverlay) {
        m_104301_(poseStack, buffer, packedLight, packedOverlay);
    }
    public void render(PoseStack poseStack, VertexConsumer buffer, int packedLight, int packedOverlay, int argb) {
        m_104306_(poseStack, buffer, packedLight, packedOverlay, (argb >> 16 & 255) / 255.0F, (argb >> 8 & 255) / 255.0F,
                (argb & 255) / 255.0F, (argb >>> 24) / 255.0F);
    }

    @FunctionalInterface
    public interface Visitor {
        void m_171341_(PoseStack.Pose pose, String path, int index, Cube cube);
    }

    /** A box in model units (1/16 block). */
    public static class Cube {
        public final float f_104335_;
        public final float f_104336_;
        public final float f_104337_;
        public final float f_104338_;
        public final float f_104339_;
        public final float f_104340_;

        public Cube(float minX, float minY, float minZ, float maxX, float maxY, float maxZ) {
            this.f_104335_ = minX;
            this.f_104336_ = minY;
            this.f_104337_ = minZ;
            this.f_104338_ = maxX;
            this.f_104339_ = maxY;
            this.f_104340_ = maxZ;
        }
    }
}
