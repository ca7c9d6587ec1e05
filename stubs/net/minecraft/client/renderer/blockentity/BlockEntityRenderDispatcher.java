// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher (plain host stand-in, not the real class).
package net.minecraft.client.renderer.blockentity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Camera;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.level.block.entity.BlockEntity;

/** Finds the renderer of each block entity type; the camera is the one of the frame being drawn. */
public class BlockEntityRenderDispatcher {
    public Camera camera;

    /** Draws a block entity as an item (no level around it); drawing does nothing here. Answers whether it had a renderer. */
    public <E extends BlockEntity> boolean m_112272_(E blockEntity, PoseStack poseStack, MultiBufferSource bufferSource,
                                                     int packedLight, int packedOverlay) {
        return false;
    }
}
