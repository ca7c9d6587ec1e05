/*
 * Renders an armor attachment item with GeckoLib as a model layer that follows the armor's bones.
 * modelFor looks in the baked-model cache for a geo file specific to the equipment part, then for
 * a single shared geo, and returns null when neither exists. The nested Model uses that lookup
 * whenever it is asked by an armor renderer that has a current slot. Bone visibility combines the
 * parent model's part flags with the bone list from the attachment table. The count field is kept
 * per renderer instance and must be set before each render, because preRender reads it to hide the
 * count2/count3 bone groups.
 */
package com.veltera.overgrownvegetation.client.attach;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.gear.attach.ArmorAttachmentItem;
import com.veltera.overgrownvegetation.gear.attach.ArmorAttachments;
import com.veltera.overgrownvegetation.gear.attach.AttachTable;

import java.util.List;
import java.util.function.Predicate;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoArmorRenderer;
import software.bernie.geckolib.renderer.GeoRenderer;

/**
 * 附着物渲染（GeckoLib）——贴着护甲模型走的 model 层。
 * 资源按物品注册名取：
 *   geo/armor_attachment/<物品名>_<head|chest|legs|feet>.geo.json（没有时退回 <物品名>.geo.json）
 *   textures/armor_attachment/<物品名>.png
 *   animations/armor/protective_mask.animation.json（4 部位共用）
 */
public class AttachmentGeoRenderer extends GeoArmorRenderer<ArmorAttachmentItem> {

    /**
     * Every item and every part resolves to this one animation file; only the geo and texture vary
     * per item.
     */
    private static final ResourceLocation ANIMATION =
            OvergrownVegetation.id("animations/armor/protective_mask.animation.json");

    public AttachmentGeoRenderer() {
        super(new Model());
    }

    /** 该物品在该部位装备态对应的 geo（无模型返回 null，跳过渲染）。 */
    @Nullable
    public static ResourceLocation modelFor(ArmorAttachmentItem item, EquipmentSlot slot) {
        // Only the registry path is used, and the namespace comes from OvergrownVegetation.id. For
        // example, an item with path "x" in slot CHEST first tries
        // "geo/armor_attachment/x_chest.geo.json".
        var id = BuiltInRegistries.f_257033_.m_7981_(item).m_135815_();
        var path = OvergrownVegetation.id("geo/armor_attachment/" + id + "_" + part(slot) + ".geo.json");
        // A path counts only if GeckoLib has already baked it, so a file that is missing or failed
        // to load is treated as absent.
        if (GeckoLibCache.getBakedModels().containsKey(path)) {
            return path;
        }
        // 兼容单部位资产
        path = OvergrownVegetation.id("geo/armor_attachment/" + id + ".geo.json");
        // Null means this item has nothing to draw on this part; the layer skips it and Model
        // falls back to its plain path.
        return GeckoLibCache.getBakedModels().containsKey(path) ? path : null;
    }

    private static String part(EquipmentSlot slot) {
        return switch (slot) {
            case HEAD -> "head";
            case CHEST -> "chest";
            case LEGS -> "legs";
            // FEET and every other slot, hand slots included, map to "feet".
            default -> "feet";
        };
    }

    @Override
    protected void applyBoneVisibilityBySlot(EquipmentSlot slot) {
        // 原版部件的可见性 && 附着物表里该部位列出的骨骼（未列出则全显）
        HumanoidModel<?> model = this;
        // A stack with no table entry gives a null entry, so no bone list applies and every bone
        // is shown.
        AttachTable.Entry entry = ArmorAttachments.entry(getCurrentStack());
        List<?> bones = entry == null ? null : entry.bones.get(part(slot));
        // A null or empty list disables filtering; otherwise the fixed armor bone name must appear
        // in the list exactly.
        Predicate<String> shown = name -> bones == null || bones.isEmpty() || bones.contains(name);
        setBoneVisible(head, model.f_102808_.f_104207_ && shown.test("armorHead"));
        setBoneVisible(body, model.f_102810_.f_104207_ && shown.test("armorBody"));
        setBoneVisible(rightArm, model.f_102811_.f_104207_ && shown.test("armorRightArm"));
        setBoneVisible(leftArm, model.f_102812_.f_104207_ && shown.test("armorLeftArm"));
        setBoneVisible(rightLeg, model.f_102813_.f_104207_ && shown.test("armorRightLeg"));
        setBoneVisible(leftLeg, model.f_102814_.f_104207_ && shown.test("armorLeftLeg"));
        // Boots take the leg parts' f_104207_ flags, so hiding a leg in the parent model also
        // hides the boot on that side.
        setBoneVisible(rightBoot, model.f_102813_.f_104207_ && shown.test("armorRightBoot"));
        setBoneVisible(leftBoot, model.f_102814_.f_104207_ && shown.test("armorLeftBoot"));
    }

    /**
     * This keeps the last value set, and one renderer is reused across entities, so the caller has
     * to set it before every render.
     */
    private int count = 1;

    /** 叠层渲染时由 layer 设置可见计数（默认 1）。 */
    public void setCount(int count) {
        this.count = count;
    }

    @Override
    public void preRender(PoseStack poseStack, ArmorAttachmentItem animatable, BakedGeoModel model,
                          @Nullable MultiBufferSource bufferSource, @Nullable VertexConsumer buffer,
                          boolean isReRender, float partialTick, int packedLight, int packedOverlay,
                          float red, float green, float blue, float alpha) {
        super.preRender(poseStack, animatable, model, bufferSource, buffer,
                isReRender, partialTick, packedLight, packedOverlay, red, green, blue, alpha);
        // Hiding runs after the base preRender and covers every top-level bone, so each tree is
        // walked from its root.
        for (GeoBone bone : model.topLevelBones()) {
            hideByCount(bone);
        }
    }

    /** 按 count 隐藏 count2/count3 骨骼组（及其子骨骼）。 */
    private void hideByCount(GeoBone bone) {
        String name = bone.getName();
        if (name.startsWith("count2") || name.startsWith("count3")) {
            // With count 1 both groups are hidden; with count 2 only count3 groups are hidden;
            // with count 3 or more both are shown. Matching uses the name prefix, so a name such
            // as "count2_strap" also counts.
            boolean hide = name.startsWith("count2") ? count < 2 : count < 3;
            // This also sets false, so a group becomes visible again when a later render uses a
            // larger count.
            bone.setHidden(hide);
            if (hide) {
                return; // 整组已隐藏，不再下探子骨骼
            }
        }
        // Bones that are not count groups, and count groups that stay shown, are searched further,
        // so count groups nested at any depth are found.
        for (GeoBone child : bone.getChildBones()) {
            hideByCount(child);
        }
    }

    /** Geo / 贴图按物品注册名取，动画共用护具动画文件。 */
    private static final class Model extends GeoModel<ArmorAttachmentItem> {
        @Override
        public ResourceLocation getModelResource(ArmorAttachmentItem animatable,
                                                 @Nullable GeoRenderer<ArmorAttachmentItem> renderer) {
            // 护甲渲染器按当前部位分流
            if (renderer instanceof GeoArmorRenderer<?> arm && arm.getCurrentSlot() != null) {
                ResourceLocation perPart = modelFor(animatable, arm.getCurrentSlot());
                if (perPart != null) {
                    return perPart;
                }
            }
            // This path is not checked against the cache, unlike the paths from modelFor.
            return getModelResource(animatable);
        }

        @Override
        public ResourceLocation getModelResource(ArmorAttachmentItem animatable) {
            return OvergrownVegetation.id("geo/armor_attachment/"
                    + BuiltInRegistries.f_257033_.m_7981_(animatable).m_135815_() + ".geo.json");
        }

        @Override
        public ResourceLocation getTextureResource(ArmorAttachmentItem animatable) {
            // One texture per item serves all four parts.
            return OvergrownVegetation.id("textures/armor_attachment/"
                    + BuiltInRegistries.f_257033_.m_7981_(animatable).m_135815_() + ".png");
        }

        @Override
        public ResourceLocation getAnimationResource(ArmorAttachmentItem animatable) {
            return ANIMATION;
        }
    }
}
