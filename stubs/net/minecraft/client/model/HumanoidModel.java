// Stand-in for Minecraft 1.20.1's net.minecraft.client.model.HumanoidModel (plain host stand-in, not the real class).
package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.LivingEntity;

/** The humanoid body. Parts and flags read under both names are declared under both. */
public class HumanoidModel<T extends LivingEntity> extends EntityModel<T> {
    public final ModelPart head;
    public final ModelPart f_102808_;
    public final ModelPart hat;
    public final ModelPart f_102809_;
    public final ModelPart body;
    public final ModelPart f_102810_;
    public final ModelPart rightArm;
    public final ModelPart f_102811_;
    public final ModelPart leftArm;
    public final ModelPart f_102812_;
    public final ModelPart rightLeg;
    public final ModelPart f_102813_;
    public final ModelPart leftLeg;
    public final ModelPart f_102814_;
    public ArmPose leftArmPose = ArmPose.EMPTY;
    public ArmPose f_102815_ = ArmPose.EMPTY;
    public ArmPose rightArmPose = ArmPose.EMPTY;
    public ArmPose f_102816_ = ArmPose.EMPTY;
    public boolean crouching;
    public boolean f_102817_;
    public float swimAmount;

    public HumanoidModel(ModelPart root) {
        this.head = this.f_102808_ = root.m_171324_("head");
        this.hat = this.f_102809_ = root.m_171324_("hat");
        this.body = this.f_102810_ = root.m_171324_("body");
        this.rightArm = this.f_102811_ = root.m_171324_("right_arm");
        this.leftArm = this.f_102812_ = root.m_171324_("left_arm");
        this.rightLeg = this.f_102813_ = root.m_171324_("right_leg");
        this.leftLeg = this.f_102814_ = root.m_171324_("left_leg");
    }

    /** Poses head, arms and legs: the head follows the look, arms and legs swing with the walk. */
    @Override
    public void m_6973_(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        // Unlike Minecraft's, this sets only the head turn and a walk swing from limbSwing.
        // ageInTicks, crouching, both arm poses, swimAmount, riding and the attack swing are
        // ignored. Only the f_ rotation fields are written, so xRot, yRot and their kin keep their
        // loaded values.
        f_102808_.f_104204_ = netHeadYaw * ((float) Math.PI / 180F);
        f_102808_.f_104203_ = headPitch * ((float) Math.PI / 180F);
        float swing = (float) Math.cos(limbSwing * 0.6662F);
        f_102811_.f_104203_ = -swing * limbSwingAmount;
        f_102812_.f_104203_ = swing * limbSwingAmount;
        f_102813_.f_104203_ = swing * 1.4F * limbSwingAmount;
        f_102814_.f_104203_ = -swing * 1.4F * limbSwingAmount;
        f_102809_.m_104315_(f_102808_);
    }

    @Override
    public void m_7695_(PoseStack poseStack, VertexConsumer buffer, int packedLight, int packedOverlay,
                        float red, float green, float blue, float alpha) {
        for (ModelPart part : new ModelPart[]{f_102808_, f_102809_, f_102810_, f_102811_, f_102812_, f_102813_, f_102814_}) {
            part.m_104306_(poseStack, buffer, packedLight, packedOverlay, red, green, blue, alpha);
        }
    }

    public void m_102872_(HumanoidModel<T> other) {
        super.m_102624_(other);
        other.leftArmPose = other.f_102815_ = this.f_102815_;
        other.rightArmPose = other.f_102816_ = this.f_102816_;
        other.crouching = other.f_102817_ = this.f_102817_;
        other.f_102808_.m_104315_(f_102808_);
        other.f_102809_.m_104315_(f_102809_);
        other.f_102810_.m_104315_(f_102810_);
        other.f_102811_.m_104315_(f_102811_);
        other.f_102812_.m_104315_(f_102812_);
        other.f_102813_.m_104315_(f_102813_);
        other.f_102814_.m_104315_(f_102814_);
    }
    public void copyPropertiesTo(HumanoidModel<T> other) { m_102872_(other); }

    public void m_8009_(boolean visible) {
        for (ModelPart part : new ModelPart[]{f_102808_, f_102809_, f_102810_, f_102811_, f_102812_, f_102813_, f_102814_}) {
            part.f_104207_ = visible;
            part.visible = visible;
        }
    }
    public void setAllVisible(boolean visible) { m_8009_(visible); }

    public enum ArmPose {
        EMPTY, ITEM, BLOCK, BOW_AND_ARROW, THROW_SPEAR, CROSSBOW_CHARGE, CROSSBOW_HOLD, SPYGLASS, TOOT_HORN, BRUSH
    }
}
