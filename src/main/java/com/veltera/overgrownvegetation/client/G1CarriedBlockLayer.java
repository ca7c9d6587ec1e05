package com.veltera.overgrownvegetation.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.veltera.overgrownvegetation.entity.DevelopedParasitized;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.state.BlockState;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

/**
 * Draws the block a developed parasitized mob is carrying, as a half-size block in front of the
 * body at arm height. Reads {@link DevelopedParasitized#carried()}; nothing is drawn while dying.
 */
public class G1CarriedBlockLayer<T extends LivingEntity & GeoEntity> extends GeoRenderLayer<T> {
	/**
	 * UP and AHEAD are applied before scaling, so they are full-size offsets.
	 */
	static final float UP = 1.55f;
	static final float AHEAD = 0.62f;
	static final float SCALE = 0.5f;

	public G1CarriedBlockLayer(GeoRenderer<T> renderer) {
		super(renderer);
	}

	@Override
	public void render(PoseStack stack, T animatable, BakedGeoModel bakedModel, RenderType renderType,
			MultiBufferSource bufferSource, VertexConsumer buffer, float partialTick,
			int packedLight, int packedOverlay) {
		// The layer can sit on any geo entity, but only developed parasitized mobs carry blocks;
		// others draw nothing.
		if (!(animatable instanceof DevelopedParasitized dev)) return;
		BlockState state = dev.carried();
		// A null state means nothing is held.
		if (state == null || animatable.f_20919_ > 0) return;
		// Face the same way as the body, move up and forward, then centre a half-size block there.
		stack.m_85836_();
		// Yaw is blended between the last two ticks by partialTick so the block follows the body
		// smoothly; 180 minus it turns the offset toward the body's front.
		stack.m_252781_(Axis.f_252436_.m_252977_(180.0f - Mth.m_14189_(partialTick, animatable.f_20884_, animatable.f_20883_)));
		stack.m_252880_(0.0f, UP, -AHEAD);
		stack.m_85841_(SCALE, SCALE, SCALE);
		// A unit block scaled by 0.5 spans 0.5, so shifting by -0.5 in scaled units (0.25 world)
		// centres it on the anchor point.
		stack.m_252880_(-0.5f, -0.5f, -0.5f);
		Minecraft.m_91087_().m_91289_().m_110912_(state, stack, bufferSource, packedLight, OverlayTexture.f_118083_);
		stack.m_85849_();
	}
}
