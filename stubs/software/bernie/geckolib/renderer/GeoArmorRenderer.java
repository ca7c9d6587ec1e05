// Stand-in for GeckoLib 4's software.bernie.geckolib.renderer.GeoArmorRenderer (plain host stand-in, not the real class).
package software.bernie.geckolib.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import software.bernie.geckolib.animatable.GeoItem;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

/** Draws armor with a GeckoLib model, standing in for the humanoid armor model. */
@SuppressWarnings("rawtypes")
public class GeoArmorRenderer<T extends Item & GeoItem> extends HumanoidModel implements GeoRenderer<T> {
    protected final List<GeoRenderLayer<T>> renderLayers = new ArrayList<>();
    protected final GeoModel<T> model;
    protected T animatable;
    protected HumanoidModel<?> baseModel;
    protected Entity currentEntity;
    protected ItemStack currentStack;
    protected EquipmentSlot currentSlot;
    protected GeoBone head;
    protected GeoBone body;
    protected GeoBone rightArm;
    protected GeoBone leftArm;
    protected GeoBone rightLeg;
    protected GeoBone leftLeg;
    protected GeoBone rightBoot;
    protected GeoBone leftBoot;

    public GeoArmorRenderer(GeoModel<T> model) {
        // The root's seven parts are empty, with no cubes, where GeckoLib bakes the player
        // inner-armor layer for the model being replaced.
        super(emptyHumanoidRoot());
        this.model = model;
    }

    private static ModelPart emptyHumanoidRoot() {
        Map<String, ModelPart> parts = new LinkedHashMap<>();
        for (String name : new String[]{"head", "hat", "body", "right_arm", "left_arm", "right_leg", "left_leg"}) {
            parts.put(name, new ModelPart(List.of(), Map.of()));
        }
        return new ModelPart(List.of(), parts);
    }

    @Override
    public GeoModel<T> getGeoModel() { return model; }

    @Override
    public T getAnimatable() { return animatable; }

    @Override
    public List<GeoRenderLayer<T>> getRenderLayers() { return renderLayers; }

    public GeoArmorRenderer<T> addRenderLayer(GeoRenderLayer<T> renderLayer) {
        renderLayers.add(renderLayer);
        return this;
    }

    public ItemStack getCurrentStack() { return currentStack; }
    public EquipmentSlot getCurrentSlot() { return currentSlot; }

    /** Takes the wearer, stack, slot and the model being replaced before drawing. */
    @SuppressWarnings("unchecked")
    public void prepForRender(Entity entity, ItemStack stack, EquipmentSlot slot, HumanoidModel<?> baseModel) {
        if (entity == null || slot == null || baseModel == null) return;
        this.baseModel = baseModel;
        this.currentEntity = entity;
        this.currentStack = stack;
        this.animatable = (T) stack.getItem();
        this.currentSlot = slot;
    }

    public void prepForRender(Entity entity, ItemStack stack, EquipmentSlot slot, HumanoidModel<?> baseModel,
                              MultiBufferSource bufferSource, float partialTick, float limbSwing, float limbSwingAmount,
                              float netHeadYaw, float headPitch) {
        prepForRender(entity, stack, slot, baseModel);
    }

    /** Finds the armor bones of the model by their usual names. */
    protected void grabRelevantBones() {
        this.head = model.getBone("armorHead").orElse(null);
        this.body = model.getBone("armorBody").orElse(null);
        this.rightArm = model.getBone("armorRightArm").orElse(null);
        this.leftArm = model.getBone("armorLeftArm").orElse(null);
        this.rightLeg = model.getBone("armorRightLeg").orElse(null);
        this.leftLeg = model.getBone("armorLeftLeg").orElse(null);
        this.rightBoot = model.getBone("armorRightBoot").orElse(null);
        this.leftBoot = model.getBone("armorLeftBoot").orElse(null);
    }

    /** Shows only the bones that belong to the slot being drawn. */
    protected void applyBoneVisibilityBySlot(EquipmentSlot currentSlot) {
        setAllVisible(false);
        switch (currentSlot) {
            case HEAD -> setBoneVisible(this.head, true);
            case CHEST -> {
                setBoneVisible(this.body, true);
                setBoneVisible(this.rightArm, true);
                setBoneVisible(this.leftArm, true);
            }
            case LEGS -> {
                setBoneVisible(this.rightLeg, true);
                setBoneVisible(this.leftLeg, true);
            }
            case FEET -> {
                setBoneVisible(this.rightBoot, true);
                setBoneVisible(this.leftBoot, true);
            }
            default -> { }
        }
    }

    @Override
    public void m_8009_(boolean visible) {
        super.m_8009_(visible);
        setBoneVisible(this.head, visible);
        setBoneVisible(this.body, visible);
        setBoneVisible(this.rightArm, visible);
        setBoneVisible(this.leftArm, visible);
        setBoneVisible(this.rightLeg, visible);
        setBoneVisible(this.leftLeg, visible);
        setBoneVisible(this.rightBoot, visible);
        setBoneVisible(this.leftBoot, visible);
    }

    protected void setBoneVisible(GeoBone bone, boolean visible) {
        if (bone != null) bone.setHidden(!visible);
    }

    @Override
    public void m_7695_(PoseStack poseStack, VertexConsumer buffer, int packedLight, int packedOverlay,
                        float red, float green, float blue, float alpha) {
        if (animatable == null) return;
        grabRelevantBones();
        // Only grabRelevantBones runs before drawing: no slot visibility, base-model pose or
        // scaling is applied here. So unlike GeckoLib, every armor bone stays visible for any slot
        // and does not follow the wearer's pose. The given buffer is not passed on, and with no
        // buffer source either, the buffer stays null.
        defaultRender(poseStack, animatable, null, null, buffer, 0, 0, packedLight);
    }
}
