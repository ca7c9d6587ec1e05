/*
 * Draws the overgrown chest as an item by rendering one lazily built chest block entity through
 * the same client renderer object the constructor passes to its superclass, so the item shows the
 * chest's model.
 */
package com.veltera.overgrownvegetation.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.veltera.overgrownvegetation.block.OvergrownChestBlockEntity;
import com.veltera.overgrownvegetation.registry.ModBlocks;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

public class OvergrownChestItemRenderer extends BlockEntityWithoutLevelRenderer {
    private OvergrownChestBlockEntity dummy;

    public OvergrownChestItemRenderer() {
        super(Minecraft.m_91087_().m_167982_(), Minecraft.m_91087_().m_167973_());
    }

    @Override
    public void m_108829_(ItemStack stack, ItemDisplayContext displayContext, PoseStack poseStack, MultiBufferSource buffers, int packedLight, int packedOverlay) {
        // The entity is made on first use and reused afterwards, sitting at the origin position
        // with the chest block's default state.
        if (this.dummy == null) {
            this.dummy = new OvergrownChestBlockEntity(BlockPos.f_121853_, ModBlocks.OVERGROWN_CHEST.get().m_49966_());
        }
        Minecraft.m_91087_().m_167982_().m_112272_(this.dummy, poseStack, buffers, packedLight, packedOverlay);
    }
}
