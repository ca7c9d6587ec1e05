package com.veltera.overgrownvegetation.client.decon;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.veltera.overgrownvegetation.survival.decon.GearDirt;

import java.util.Locale;

import net.minecraft.client.model.HumanoidArmorModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.ForgeHooksClient;

import software.bernie.geckolib.animatable.GeoItem;

/**
 * Renders the layered-dirt overlay over vanilla/modded armor.
 *
 * <p>Uses its own inner/outer armor models and replicates the armor layer's slot logic. It
 * follows the standard {@link ArmorItem} + {@link ArmorMaterial} contract (names the overlay
 * off the material and honours Forge's texture hook) and just layers our dirt texture on top.
 *
 * <p>It only renders for armor worn in its own slot: if {@link ArmorItem#m_40402_()} doesn't
 * match the equipment slot, the stack is skipped.
 */
public class DirtyArmorLayer<T extends LivingEntity, M extends HumanoidModel<T>> extends RenderLayer<T, M> {

    /**
     * Fixed slot order, shared by every render call; MAINHAND and OFFHAND never appear here.
     */
    private static final EquipmentSlot[] SLOTS =
            {EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET, EquipmentSlot.HEAD};

    /**
     * Used only for LEGS; outer covers HEAD, CHEST and FEET.
     */
    private final HumanoidArmorModel<T> inner;
    private final HumanoidArmorModel<T> outer;

    public DirtyArmorLayer(RenderLayerParent<T, M> parent, HumanoidArmorModel<T> inner, HumanoidArmorModel<T> outer) {
        super(parent);
        this.inner = inner;
        this.outer = outer;
    }

    @Override
    public void m_6494_(PoseStack poseStack, MultiBufferSource buffer, int packedLight, T entity,
            float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
        for (EquipmentSlot slot : SLOTS) {
            ItemStack stack = entity.m_6844_(slot);
            int stage = GearDirt.stage(stack);
            // Stage 0 means no dirt to draw. Armor worn in a slot it isn't made for is skipped
            // too.
            if (stage == 0 || !(stack.m_41720_() instanceof ArmorItem armor) || armor.m_40402_() != slot) continue;
            // GeckoLib armor is skipped even when it is an ArmorItem.
            if (stack.m_41720_() instanceof GeoItem) continue; // own GeckoLib pipeline

            ArmorMaterial material = armor.m_40401_();
            // Legs use the inner armor layer, every other slot the outer one.
            boolean inner = slot == EquipmentSlot.LEGS;
            ResourceLocation vanillaTexture = armorTexture(entity, stack, material, inner, slot);
            ResourceLocation overlay = DirtOverlays.armorOverlay(vanillaTexture, stage);
            // Overlays are looked up by the armor texture, so the Forge hook's result decides
            // which overlay is drawn.
            if (overlay == null) continue; // no overlay for this armor texture

            HumanoidArmorModel<T> model = inner ? this.inner : this.outer;
            // Both models are reused across slots, so pose and part visibility must be reset on
            // every iteration before rendering.
            this.m_117386_().m_102872_(model); // sync pose from the parent model
            setVisibility(model, slot);       // show only this slot's parts
            VertexConsumer consumer =
                    buffer.m_6299_(RenderType.m_110431_(overlay));
            // White tint and full alpha leave the overlay texture colours unchanged.
            model.m_7695_(poseStack, consumer, packedLight, OverlayTexture.f_118083_, 1.0F, 1.0F, 1.0F, 1.0F);
        }
    }

    /**
     * The legs flag picks layer 2, e.g. "mymod:steel" with legs true gives
     * "mymod:textures/models/armor/steel_layer_2.png". A name without a colon falls back to the
     * "minecraft" namespace.
     */
    private static ResourceLocation armorTexture(Entity entity, ItemStack stack, ArmorMaterial material,
            boolean legs, EquipmentSlot slot) {
        String name = material.m_6082_();
        String ns = "minecraft";
        int colon = name.indexOf(':');
        // Only the first colon splits namespace from name.
        if (colon != -1) { ns = name.substring(0, colon); name = name.substring(colon + 1); }
        String path = String.format(Locale.ROOT, "%s:textures/models/armor/%s_layer_%d.png", ns, name, legs ? 2 : 1);
        return ResourceLocation.parse(
                ForgeHooksClient.getArmorTexture(entity, stack, path, slot, null));
    }

    /**
     * Every part is hidden first, so a slot not listed in the switch renders nothing.
     */
    private static void setVisibility(HumanoidModel<?> model, EquipmentSlot slot) {
        model.m_8009_(false);
        switch (slot) {
            case HEAD -> { model.f_102808_.f_104207_ = true; model.f_102809_.f_104207_ = true; }
            case CHEST -> { model.f_102810_.f_104207_ = true; model.f_102811_.f_104207_ = true; model.f_102812_.f_104207_ = true; }
            case LEGS -> { model.f_102810_.f_104207_ = true; model.f_102813_.f_104207_ = true; model.f_102814_.f_104207_ = true; }
            case FEET -> { model.f_102813_.f_104207_ = true; model.f_102814_.f_104207_ = true; }
            default -> {}
        }
    }
}
