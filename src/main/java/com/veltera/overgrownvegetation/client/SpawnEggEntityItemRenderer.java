package com.veltera.overgrownvegetation.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.entity.EggPreviewPose;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/**
 * Renders a spawn egg as a small copy of its mob, scaled to fit the slot.
 */
public class SpawnEggEntityItemRenderer extends BlockEntityWithoutLevelRenderer {

    /** Size the mob's largest edge is fitted to in the slot. */
    private static final float SLOT_FILL = 1.2f;

    /** Yaw the preview is turned to, so it is seen at an angle. */
    private static final float PREVIEW_YAW = -25f;

    /** One preview entity per type, reused; null marks a type that failed. */
    private final Map<EntityType<?>, Entity> previews = new HashMap<>();
    /** The level the previews were created in; a new level clears them. */
    private Level cachedLevel;
    /** Every live instance, so cached previews can be dropped when the level goes away. */
    private static final Set<SpawnEggEntityItemRenderer> INSTANCES =
            Collections.newSetFromMap(new WeakHashMap<>());

    /** Guards against rendering a preview from inside a preview render. */
    private static boolean rendering;

    public SpawnEggEntityItemRenderer() {
        super(Minecraft.m_91087_().m_167982_(), Minecraft.m_91087_().m_167973_());
        // The set holds its renderers weakly, so a renderer no longer in use drops out of it on
        // its own.
        INSTANCES.add(this);
    }

    /** Drops every cached preview and level. */
    private static void forgetAll() {
        for (SpawnEggEntityItemRenderer renderer : INSTANCES) {
            renderer.previews.clear();
            renderer.cachedLevel = null;
        }
    }

    /** Clears the caches on logout and when a client level unloads. */
    @Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE,
            value = Dist.CLIENT)
    public static final class ForgetLevel {

        @SubscribeEvent
        public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
            forgetAll();
        }

        @SubscribeEvent
        public static void onLevelUnload(LevelEvent.Unload event) {
            // Only client-side level unloads clear the caches.
            if (event.getLevel().m_5776_()) {
                forgetAll();
            }
        }

        private ForgetLevel() {}
    }

    @Override
    public void m_108829_(ItemStack itemStack, ItemDisplayContext displayContext,
            PoseStack poseStack, MultiBufferSource buffer, int packedLight, int packedOverlay) {
        // Skip nested renders and items that are not spawn eggs.
        if (rendering || !(itemStack.m_41720_() instanceof SpawnEggItem spawnEgg)) {
            return;
        }

        Minecraft minecraft = Minecraft.m_91087_();
        EntityRenderDispatcher dispatcher = minecraft.m_91290_();
        EntityType<?> entityType = spawnEgg.m_43228_(itemStack.m_41783_());
        // An egg with no type, or a type that failed before, draws nothing.
        Entity preview = entityType == null ? null : resolvePreview(entityType);
        if (preview == null || dispatcher.f_114358_ == null) {
            return;
        }

        float partialTick = minecraft.m_91296_();
        // The preview's age follows the level's game time, so animation driven by age keeps moving
        // in the slot. The int cast keeps the low 32 bits, and without a level the age stays 0.
        preview.f_19797_ = minecraft.f_91073_ == null ? 0 : (int) minecraft.f_91073_.m_46467_();

        // Measure and fit at the dimensions the mob spawns with.
        float scale = PortRenderScale.of(preview);
        EntityDimensions dimensions = entityType.m_20680_();
        float width = dimensions.f_20377_ * scale;
        float height = dimensions.f_20378_ * scale;
        // The largest edge is fitted to 1.2. For example, an unadjusted 0.6 by 1.8 mob at scale 1
        // gets a fit of 1.2 / 1.8, about 0.67. The 0.05 floor keeps a zero size from dividing by
        // zero.
        float fit = SLOT_FILL / Math.max(fitSizeOf(entityType, Math.max(width, height)), 0.05f);

        poseStack.m_85836_();

        poseStack.m_252880_(0.5f, 0.5f, 0.5f);
        poseStack.m_85841_(fit, fit, fit);
        // Because this shift comes after scaling, it moves by half the mob's own height, which
        // puts its middle at the cell centre.
        poseStack.m_252880_(0, -height * 0.5f, 0);

        // This is switched off only for the draw and is switched back on in finally, even when the
        // draw throws.
        dispatcher.m_114468_(false);

        // The flag is static, so it also blocks nested previews from every other renderer
        // instance.
        rendering = true;
        try {
            dispatcher.m_114384_(preview, 0, 0, 0, 0.0f, partialTick, poseStack, buffer, packedLight);
        } catch (Exception e) {
            // Remember the failure so this mob is not tried again every frame.
            previews.put(entityType, null);
        } finally {
            rendering = false;
            dispatcher.m_114468_(true);
            // This pops the push made above, so the caller's pose stack stays balanced on every
            // path. The early returns happen before the push.
            poseStack.m_85849_();
        }
    }

    /** The edge to fit into the slot, adjusted by the design data of the mod's own mobs. */
    public static float fitSizeOf(EntityType<?> entityType, float edge) {
        // Only the mod's own mobs have design data.
        ResourceLocation id = EntityType.m_20613_(entityType);
        if (!id.m_135827_().equals("overgrown_vegetation")) {
            return edge;
        }
        return DesignData.mobs().forId(id.m_135815_()).eggFit(edge);
    }

    @Nullable
    private Entity resolvePreview(EntityType<?> entityType) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) {
            return null;
        }
        // A new level drops every preview, since each one was created in the old level.
        if (cachedLevel != level) {
            cachedLevel = level;
            previews.clear();
        }
        // Using containsKey rather than get means a stored null ends the lookup, so a failed type
        // is not built again.
        if (previews.containsKey(entityType)) {
            return previews.get(entityType);
        }

        Entity preview = null;
        try {
            preview = entityType.m_20615_(level);
            if (preview != null) {
                preview.m_6034_(0, 0, 0);
                // The yaw of -25 degrees shows the mob at an angle, with no pitch.
                preview.m_146922_(PREVIEW_YAW);
                preview.m_146926_(0.0f);
                preview.m_146867_();
                if (preview instanceof LivingEntity living) {
                    // Body and head, current and previous, all face the preview yaw.
                    living.f_20883_ = PREVIEW_YAW;
                    living.f_20884_ = PREVIEW_YAW;
                    living.f_20885_ = PREVIEW_YAW;
                    living.f_20886_ = PREVIEW_YAW;
                }
                if (preview instanceof EggPreviewPose posed) {
                    posed.prepareEggPreview();
                }
            }
        } catch (Exception e) {
            // A mob that fails to construct gets no preview.
            preview = null;
        }
        // The result is stored whether or not creation worked, so each type is tried at most once
        // until the caches are cleared.
        previews.put(entityType, preview);
        return preview;
    }
}
