package com.veltera.overgrownvegetation.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

/**
 * The siege bomb (also the velophyll bomb and the cannon's spore round): a rounded spore ball of
 * 8 model pixels, half a block, centred on the origin so it tumbles about its middle, with a short
 * stalk stub on top. The renderers turn and size it; the texture is 64 × 32.
 */
public class SiegeBombModel {
    private final ModelPart root;

    public SiegeBombModel(ModelPart root) {
        this.root = root;
    }

    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        // An 8-pixel core, rounded off by three slabs that stand one pixel out on each pair of
        // faces.
        root.addOrReplaceChild("core", CubeListBuilder.create()
                .texOffs(0, 0).addBox(-4.0F, -4.0F, -4.0F, 8.0F, 8.0F, 8.0F),
                PartPose.ZERO);
        root.addOrReplaceChild("bulge_x", CubeListBuilder.create()
                .texOffs(0, 16).addBox(-5.0F, -3.0F, -3.0F, 10.0F, 6.0F, 6.0F),
                PartPose.ZERO);
        root.addOrReplaceChild("bulge_y", CubeListBuilder.create()
                .texOffs(32, 0).addBox(-3.0F, -5.0F, -3.0F, 6.0F, 10.0F, 6.0F),
                PartPose.ZERO);
        root.addOrReplaceChild("bulge_z", CubeListBuilder.create()
                .texOffs(32, 16).addBox(-3.0F, -3.0F, -5.0F, 6.0F, 6.0F, 10.0F),
                PartPose.ZERO);
        // Model Y points down; the renderers flip it, so the stalk ends up on top.
        root.addOrReplaceChild("stalk", CubeListBuilder.create()
                .texOffs(0, 28).addBox(-1.0F, -7.0F, -1.0F, 2.0F, 2.0F, 2.0F),
                PartPose.ZERO);
        return LayerDefinition.create(mesh, 64, 32);
    }

    /** Draws the whole bomb, tinted by an ARGB colour (0xFFFFFFFF for none). */
    public void render(PoseStack poseStack, VertexConsumer buffer, int packedLight, int packedOverlay, int argb) {
        root.render(poseStack, buffer, packedLight, packedOverlay, argb);
    }
}
