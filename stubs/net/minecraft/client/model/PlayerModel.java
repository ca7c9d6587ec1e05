// Stand-in for Minecraft 1.20.1's net.minecraft.client.model.PlayerModel (plain host stand-in, not the real class).
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.world.entity.LivingEntity;

/**
 * Unlike Minecraft's, this class does not add the sleeves, trousers or jacket to what m_7695_
 * draws, so that call draws only the seven humanoid parts.
 */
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

    /**
     * The player's mesh: the humanoid body grown by the deformation (arms three pixels wide when slim), and over it
     * the sleeves, trousers and jacket a quarter pixel further out.
     */
    public static MeshDefinition createMesh(CubeDeformation grow, boolean slim) {
        MeshDefinition mesh = HumanoidArmorModel.createBodyLayer(grow);
        PartDefinition root = mesh.getRoot();
        CubeDeformation outer = grow.extend(0.25F);
        float arm = slim ? 3 : 4;
        for (CubeDeformation layer : new CubeDeformation[]{grow, outer}) {
            String suffix = layer == grow ? "_arm" : "_sleeve";
            // Unlike Minecraft's, slim arms sit at height 2 here, not 2.5. No ear or cloak parts
            // and no texture offsets are added.
            root.addOrReplaceChild("right" + suffix, CubeListBuilder.create().addBox(1 - arm, -2, -2, arm, 12, 4, layer), PartPose.offset(-5, 2, 0));
            root.addOrReplaceChild("left" + suffix, CubeListBuilder.create().addBox(-1, -2, -2, arm, 12, 4, layer), PartPose.offset(5, 2, 0));
        }
        root.addOrReplaceChild("right_pants", CubeListBuilder.create().addBox(-2, 0, -2, 4, 12, 4, outer), PartPose.offset(-1.9F, 12, 0));
        root.addOrReplaceChild("left_pants", CubeListBuilder.create().addBox(-2, 0, -2, 4, 12, 4, outer), PartPose.offset(1.9F, 12, 0));
        root.addOrReplaceChild("jacket", CubeListBuilder.create().addBox(-4, 0, -2, 8, 12, 4, outer), PartPose.ZERO);
        return mesh;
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
