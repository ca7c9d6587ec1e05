// Stand-in for Minecraft 1.20.1's net.minecraft.client.model.PlayerModel (plain host stand-in, not the real class).
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.LivingEntity;

public class PlayerModel<T extends LivingEntity> extends HumanoidModel<T> {
    public final ModelPart leftSleeve;
    public final ModelPart f_103374_;
    public final ModelPart rightSleeve;
    public final ModelPart f_103375_;
    public final ModelPart leftPants;
    public final ModelPart f_103376_;
    public final ModelPart rightPants;
    public final ModelPart f_103377_;
    public final ModelPart jacket;
    public final ModelPart f_103378_;
    private final boolean slim;

    public PlayerModel(ModelPart root, boolean slim) {
        super(root);
        this.slim = slim;
        this.leftSleeve = this.f_103374_ = root.m_171324_("left_sleeve");
        this.rightSleeve = this.f_103375_ = root.m_171324_("right_sleeve");
        this.leftPants = this.f_103376_ = root.m_171324_("left_pants");
        this.rightPants = this.f_103377_ = root.m_171324_("right_pants");
        this.jacket = this.f_103378_ = root.m_171324_("jacket");
    }

    @Override
    public void m_6973_(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        super.m_6973_(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
        f_103374_.m_104315_(f_102812_);
        f_103375_.m_104315_(f_102811_);
        f_103376_.m_104315_(f_102814_);
        f_103377_.m_104315_(f_102813_);
        f_103378_.m_104315_(f_102810_);
    }

    @Override
    public void m_8009_(boolean visible) {
        super.m_8009_(visible);
        for (ModelPart part : new ModelPart[]{f_103374_, f_103375_, f_103376_, f_103377_, f_103378_}) {
            part.f_104207_ = visible;
            part.visible = visible;
        }
    }
}
