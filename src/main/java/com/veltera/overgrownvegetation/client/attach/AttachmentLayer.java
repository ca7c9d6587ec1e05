/*
 * Draws the attachments stored on each worn armor piece, checking the four armor slots in a fixed
 * order. For each slot it reads the attachment container on the equipped stack and keeps only the
 * first stack of each ArmorAttachmentItem. It skips items that have no geo for that part. For each
 * remaining item it fetches or creates that item's renderer from a static map shared by all layer
 * instances and entities. Because of that sharing, count, prepForRender and the pose copy are
 * reapplied before every render call.
 */
package com.veltera.overgrownvegetation.client.attach;

import com.mojang.blaze3d.vertex.PoseStack;
import com.veltera.overgrownvegetation.gear.attach.ArmorAttachmentItem;
import com.veltera.overgrownvegetation.gear.attach.ArmorAttachments;
import com.veltera.overgrownvegetation.port.component.ItemContainerContents;
import com.veltera.overgrownvegetation.port.component.OvItemData;
import com.veltera.overgrownvegetation.registry.ModArmorAttach;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * 附着物 model 层——按 HEAD/CHEST/LEGS/FEET 四个槽位逐件取护甲，把其上已装的
 * {@link ArmorAttachmentItem} 按对应部位的 geo（{@link AttachmentGeoRenderer#modelFor}）画出来。
 *
 * <p>父模型的姿态逐帧抄到 {@link AttachmentGeoRenderer} 上，附着物绑的骨
 * （armorHead/armorBody/…）因此跟护甲同步。
 */
public class AttachmentLayer<T extends LivingEntity, M extends HumanoidModel<T>> extends RenderLayer<T, M> {
    private static final EquipmentSlot[] SLOTS = {
            EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET};

    /** 每种附着物各自一份渲染器，懒建。 */
    private static final Map<Item, AttachmentGeoRenderer> RENDERERS = new HashMap<>();

    public AttachmentLayer(RenderLayerParent<T, M> parent) {
        super(parent);
    }

    /** 把父模型的姿态抄到渲染器上。 */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private static void copyPose(HumanoidModel from, HumanoidModel to) {
        // Raw types let the layer's M be passed together with the renderer, whose model type
        // parameters differ.
        from.m_102872_(to);
    }

    @Override
    public void m_6494_(PoseStack poseStack, MultiBufferSource bufferSource, int packedLight, T livingEntity,
                        float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks,
                        float netHeadYaw, float headPitch) {
        for (EquipmentSlot slot : SLOTS) {
            ItemStack attachedTo = livingEntity.m_6844_(slot);  // 按槽位取自己那件护甲
            // An empty armor stack, or one without the attachments component, gives null and the
            // slot is skipped.
            ItemContainerContents container = attachedTo.m_41619_() ? null : OvItemData.get(attachedTo, ModArmorAttach.ATTACHMENTS.get());
            if (container == null) {
                continue;
            }
            // The set is rebuilt for each slot, so the same item attached to two armor pieces is
            // drawn once on each.
            Set<ArmorAttachmentItem> seen = new HashSet<>(4);
            for (ItemStack attachment : container.nonEmptyItems()) {   // 同种附着物只画一次
                if (!(attachment.m_41720_() instanceof ArmorAttachmentItem item) || !seen.add(item)) {
                    continue;
                }
                if (AttachmentGeoRenderer.modelFor(item, slot) == null) {
                    continue;   // 该部位没 geo 不画
                }
                AttachmentGeoRenderer renderer =
                        RENDERERS.computeIfAbsent(item, i -> new AttachmentGeoRenderer());
                // The count comes from the armor stack, not from the attachment stack; for
                // example, three of one item on a chestplate shows both its count2 and count3
                // groups.
                renderer.setCount(ArmorAttachments.count(attachedTo, item));
                renderer.prepForRender(livingEntity, attachment, slot, m_117386_());
                copyPose(m_117386_(), renderer);
                // There is no vertex consumer, the overlay is the fixed OverlayTexture constant,
                // and the colour is full white at full alpha.
                renderer.m_7695_(poseStack, null, packedLight, OverlayTexture.f_118083_, 1f, 1f, 1f, 1f);
            }
        }
    }
}
