// Stand-in for Minecraft 1.20.1's net.minecraft.client.model.ChickenModel (plain host stand-in, not the real class).
package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.Entity;

public class ChickenModel<T extends Entity> extends EntityModel<T> {
    private final ModelPart head;
    private final ModelPart body;
    private final ModelPart rightLeg;
    private final ModelPart leftLeg;
    private final ModelPart rightWing;
    private final ModelPart leftWing;
    private final ModelPart beak;
    private final ModelPart redThing;

    public ChickenModel(ModelPart root) {
        this.head = root.m_171324_("head");
        this.beak = root.m_171324_("beak");
        this.redThing = root.m_171324_("red_thing");
        this.body = root.m_171324_("body");
        this.rightLeg = root.m_171324_("right_leg");
        this.leftLeg = root.m_171324_("left_leg");
        this.rightWing = root.m_171324_("right_wing");
        this.leftWing = root.m_171324_("left_wing");
    }

    @Override
    public void m_6973_(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        head.f_104203_ = headPitch * ((float) Math.PI / 180F);
        head.f_104204_ = netHeadYaw * ((float) Math.PI / 180F);
        beak.m_104315_(head);
        redThing.m_104315_(head);
        float swing = (float) Math.cos(limbSwing * 0.6662F) * 1.4F * limbSwingAmount;
        rightLeg.f_104203_ = swing;
        leftLeg.f_104203_ = -swing;
        rightWing.f_104205_ = ageInTicks;
        leftWing.f_104205_ = -ageInTicks;
    }

    @Override
    public void m_7695_(PoseStack poseStack, VertexConsumer buffer, int packedLight, int packedOverlay,
                        float red, float green, float blue, float alpha) {
        // All eight parts are drawn at full size even when the model is marked young, whereas
        // Minecraft's chicken scales and shifts a baby's head and body parts.
        for (ModelPart part : new ModelPart[]{head, beak, redThing, body, rightLeg, leftLeg, rightWing, leftWing}) {
            part.m_104306_(poseStack, buffer, packedLight, packedOverlay, red, green, blue, alpha);
        }
    }
}
