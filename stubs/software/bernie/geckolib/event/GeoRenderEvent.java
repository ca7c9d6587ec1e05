// Stand-in for GeckoLib 4's software.bernie.geckolib.event.GeoRenderEvent (plain host stand-in, not the real class).
package software.bernie.geckolib.event;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.renderer.GeoRenderer;

/** Events posted around drawing a GeckoLib model. */
public interface GeoRenderEvent {
    GeoRenderer<?> getRenderer();

    abstract class Entity extends Event implements GeoRenderEvent {
        private final GeoEntityRenderer<?> renderer;

        protected Entity(GeoEntityRenderer<?> renderer) {
            this.renderer = renderer;
        }

        @Override
        public GeoEntityRenderer<?> getRenderer() { return renderer; }

        public net.minecraft.world.entity.Entity getEntity() { return renderer.getAnimatable(); }

        /** Posted before the entity is drawn; cancelling skips drawing it. */
        @Cancelable
        public static class Pre extends Entity {
            private final PoseStack poseStack;
            private final BakedGeoModel model;
            /**
             * This stub has no getter for the buffer source, while GeckoLib's Pre event offers
             * getBufferSource().
             */
            private final MultiBufferSource bufferSource;
            private final float partialTick;
            private final int packedLight;

            public Pre(GeoEntityRenderer<?> renderer, PoseStack poseStack, BakedGeoModel model,
                       MultiBufferSource bufferSource, float partialTick, int packedLight) {
                super(renderer);
                this.poseStack = poseStack;
                this.model = model;
                this.bufferSource = bufferSource;
                this.partialTick = partialTick;
                this.packedLight = packedLight;
            }

            public PoseStack getPoseStack() { return poseStack; }
            public BakedGeoModel getModel() { return model; }
            public float getPartialTick() { return partialTick; }
            public int getPackedLight() { return packedLight; }
        }
    }
}
