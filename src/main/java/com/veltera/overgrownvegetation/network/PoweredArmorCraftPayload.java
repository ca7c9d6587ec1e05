/*
 * Wraps one recipe identifier as a network payload. Its codec is built by mapping an existing
 * resource-location codec instead of hand-written read and write methods.
 */
package com.veltera.overgrownvegetation.network;

import com.veltera.overgrownvegetation.OvergrownVegetation;

import com.veltera.overgrownvegetation.port.network.ByteBufCodecs;
import com.veltera.overgrownvegetation.port.network.RegistryFriendlyByteBuf;
import com.veltera.overgrownvegetation.port.network.StreamCodec;
import com.veltera.overgrownvegetation.port.network.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** 客户端请求服务端按配方在动力甲工作台制作。 */
public record PoweredArmorCraftPayload(ResourceLocation recipeId) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<PoweredArmorCraftPayload> TYPE =
            new CustomPacketPayload.Type<>(OvergrownVegetation.id("powered_armor_craft"));

    /**
     * cast() retypes the resource-location codec for the registry-aware buffer. map builds the
     * record from a decoded identifier and takes recipeId out when encoding.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, PoweredArmorCraftPayload> STREAM_CODEC =
            ByteBufCodecs.RESOURCE_LOCATION.<RegistryFriendlyByteBuf>cast()
                    .map(PoweredArmorCraftPayload::new, PoweredArmorCraftPayload::recipeId);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
