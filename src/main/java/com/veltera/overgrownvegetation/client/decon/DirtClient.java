/*
 * Draws equipment dirt on the client. A decorator is registered on every item whose max stack size
 * is 1; it draws an overlay on the inventory icon chosen by GearDirt.stage and DirtOverlays. Two
 * inflated humanoid armor layer definitions are registered under INNER and OUTER, then baked into
 * a DirtyArmorLayer on each living-entity player skin renderer and on the armor stand renderer.
 * Forge fires RegisterLayerDefinitions before AddLayers, so both locations exist by the time they
 * are baked. A reload listener empties the DirtOverlays cache on every resource reload.
 */
package com.veltera.overgrownvegetation.client.decon;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.survival.decon.GearDirt;

import net.minecraft.client.model.HumanoidArmorModel;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.client.IItemDecorator;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.event.RegisterItemDecorationsEvent;

/**
 * 装备脏污的客户端一侧：物品图标覆层、内外两层盔甲脏污覆层，
 * 以及资源重载时清空覆层缓存。
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class DirtClient {

    private DirtClient() {
    }

    /** 内层较贴体，外层略大一些。 */
    public static final ModelLayerLocation INNER =
            new ModelLayerLocation(OvergrownVegetation.id("gear_dirt"), "inner");
    /**
     * OUTER shares INNER's resource id and differs only in the layer name, so the two locations
     * stay distinct.
     */
    public static final ModelLayerLocation OUTER =
            new ModelLayerLocation(OvergrownVegetation.id("gear_dirt"), "outer");

    /** 物品图标覆层：按脏污阶段叠在最上层。 */
    static final IItemDecorator DECORATOR = (graphics, font, stack, x, y) -> {
        int stage = GearDirt.stage(stack);
        if (stage == 0) {
            return false;
        }
        var o = DirtOverlays.itemOverlay(stack, stage);
        // If no overlay exists for this stack and stage, the icon is left untouched.
        if (o == null) {
            return false;
        }
        PoseStack ps = graphics.pose();
        ps.pushPose();
        // The depth offset of 200 brings the overlay in front of the already-drawn item icon. The
        // push and pop keep that shift from leaking into later GUI drawing.
        ps.translate(0, 0, 200);
        // Blending lets the overlay's transparent pixels show the icon underneath.
        RenderSystem.enableBlend();
        // The whole texture, of size width by height, is scaled into the 16 by 16 slot; for
        // example, a 32 by 32 overlay is drawn at half size.
        graphics.blit(o.texture(), x, y, 16, 16, 0, 0, o.width(), o.height(), o.width(), o.height());
        ps.popPose();
        return false;
    };

    /** 只给不可堆叠的物品挂。 */
    @SubscribeEvent
    public static void onItemDecorations(RegisterItemDecorationsEvent event) {
        // A throwaway stack is built for each registered item just to read its max stack size. A
        // sword (1) gets the decorator, while a block that stacks to 64 does not.
        for (Item item : BuiltInRegistries.ITEM) {
            if (new ItemStack(item).getMaxStackSize() == 1) {
                event.register(item, DECORATOR);
            }
        }
    }

    /** 覆层用的略膨胀盔甲模型。 */
    @SubscribeEvent
    public static void onLayerDefinitions(EntityRenderersEvent.RegisterLayerDefinitions event) {
        // Vanilla armor inflates its inner layer by 0.5 and its outer by 1.0, so 0.53 and 1.04 sit
        // just outside each to avoid z-fighting. The 64 by 32 size matches the vanilla armor
        // texture layout.
        event.registerLayerDefinition(INNER, () -> LayerDefinition.create(
                HumanoidArmorModel.createBodyLayer(new CubeDeformation(0.53F)), 64, 32));
        event.registerLayerDefinition(OUTER, () -> LayerDefinition.create(
                HumanoidArmorModel.createBodyLayer(new CubeDeformation(1.04F)), 64, 32));
    }

    /** 给玩家皮肤渲染器与盔甲架渲染器挂上脏污覆层。 */
    @SuppressWarnings({"rawtypes", "unchecked"})
    @SubscribeEvent
    public static void onAddLayers(EntityRenderersEvent.AddLayers event) {
        EntityModelSet models = event.getEntityModels();
        for (String skin : event.getSkins()) {
            if ((Object) event.getSkin(skin) instanceof LivingEntityRenderer r) {
                // Every renderer bakes its own fresh pair of inner and outer models instead of
                // sharing one instance.
                r.addLayer(new DirtyArmorLayer<>(r,
                        new HumanoidArmorModel<>(models.bakeLayer(INNER)),
                        new HumanoidArmorModel<>(models.bakeLayer(OUTER))));
            }
        }
        if ((Object) event.getRenderer(EntityType.ARMOR_STAND) instanceof LivingEntityRenderer stand) {
            stand.addLayer(new DirtyArmorLayer<>(stand,
                    new HumanoidArmorModel<>(models.bakeLayer(INNER)),
                    new HumanoidArmorModel<>(models.bakeLayer(OUTER))));
        }
    }

    /** 资源重载时清空覆层缓存。 */
    @SubscribeEvent
    public static void onRegisterReload(RegisterClientReloadListenersEvent event) {
        // The cast turns the lambda into a ResourceManagerReloadListener. Clearing on each reload
        // drops cached overlays, so entries built from the old resources are not reused.
        event.registerReloadListener((ResourceManagerReloadListener) rm -> DirtOverlays.clear());
    }
}
