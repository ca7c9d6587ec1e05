/*
 * Registers client renderers for the lizard entity types when the mod-bus renderer registration
 * event fires. Pilimnes and its spine entity get their own renderers. The other four species all
 * use SimpleLizardModel, each with its own model name, a positional Bones table of bone names and
 * the shared lod array. They are drawn by SimpleLizardRenderer, except coelurosauravus, which uses
 * CoelurosauravusRenderer.
 */
package com.veltera.overgrownvegetation.client;

import com.veltera.overgrownvegetation.client.lizard.CoelurosauravusRenderer;
import com.veltera.overgrownvegetation.client.lizard.SimpleLizardModel;
import com.veltera.overgrownvegetation.client.lizard.SimpleLizardRenderer;
import com.veltera.overgrownvegetation.registry.ModLizards;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class LizardClient {

    private LizardClient() {}

    @SubscribeEvent
    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event)
    {
        event.registerEntityRenderer(ModLizards.PILIMNES.get(), PilimnesRenderer::new);
        // The spine entity is registered through a method reference to SpineRenderer.pilimnes
        // rather than a constructor.
        event.registerEntityRenderer(ModLizards.PILIMNES_SPINE.get(), SpineRenderer::pilimnes);

        // 各トカゲモデルで共有する値
        double[] lod = {75, 45, 50, 60};

        // The same lod array object is passed to every model below, so editing its four values
        // changes all four species at once. Bones takes names by position and allows null slots.
        // Petrolacosaurus fills the second and third slots with "hips" and "neck" and has four
        // tail bones.
        event.registerEntityRenderer(ModLizards.PETROLACOSAURUS.get(), ctx
                -> new SimpleLizardRenderer<>(ctx, new SimpleLizardModel<>("petrolacosaurus", 1, new SimpleLizardModel.Bones(
                        "body", "hips", "neck", null, null, "head", new String[] {"tail1", "tail2", "tail3", "tail4"}, new String[] {"arm_l", "forearm_l"}, new String[] {"arm_r", "forearm_r"},
                        new String[] {"thigh_l", "shin_l"}, new String[] {"thigh_r", "shin_r"}), lod), 1, 0.5f));
        // Ianthasaurus passes null in the second slot, where the others name "hips", and has three
        // tail bones instead of four.
        event.registerEntityRenderer(ModLizards.IANTHASAURUS.get(), ctx
                -> new SimpleLizardRenderer<>(ctx, new SimpleLizardModel<>("ianthasaurus", 1, new SimpleLizardModel.Bones(
                        "body", null, "neck", null, null, "head", new String[] {"tail1", "tail2", "tail3"}, new String[] {"arm_l", "forearm_l"}, new String[] {"arm_r", "forearm_r"},
                        new String[] {"thigh_l", "shin_l"}, new String[] {"thigh_r", "shin_r"}), lod), 1, 0.6f));
        // Unlike the other species, hylonomus puts "head" in the third slot, where the others name
        // "neck", and leaves the sixth slot null.
        event.registerEntityRenderer(ModLizards.HYLONOMUS.get(), ctx
                -> new SimpleLizardRenderer<>(ctx, new SimpleLizardModel<>("hylonomus", 1, new SimpleLizardModel.Bones(
                        "body", "hips", "head", null, null, null, new String[] {"tail1", "tail2", "tail3"}, new String[] {"arm_l", "forearm_l"}, new String[] {"arm_r", "forearm_r"},
                        new String[] {"thigh_l", "shin_l"}, new String[] {"thigh_r", "shin_r"}), lod), 1, 0.35f));
        // Coelurosauravus has the same Bones layout as petrolacosaurus but uses
        // CoelurosauravusRenderer. Across the four renderers only the last float differs: 0.5,
        // 0.6, 0.35 and 0.55.
        event.registerEntityRenderer(ModLizards.COELUROSAURAVUS.get(), ctx
                -> new CoelurosauravusRenderer(ctx, new SimpleLizardModel<>("coelurosauravus", 1, new SimpleLizardModel.Bones(
                        "body", "hips", "neck", null, null, "head", new String[] {"tail1", "tail2", "tail3", "tail4"}, new String[] {"arm_l", "forearm_l"}, new String[] {"arm_r", "forearm_r"},
                        new String[] {"thigh_l", "shin_l"}, new String[] {"thigh_r", "shin_r"}), lod), 1, 0.55f));
    }
}
