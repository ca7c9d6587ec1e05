package com.veltera.overgrownvegetation.port.crafting;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.veltera.overgrownvegetation.port.network.ByteBufCodecs;
import com.veltera.overgrownvegetation.port.network.RegistryFriendlyByteBuf;
import com.veltera.overgrownvegetation.port.network.StreamCodec;

import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.ItemLike;

/**
 * NeoForge {@code SizedIngredient} の 1.20.1 向け代替 —— {@link Ingredient} と必要数の組。
 */
public record SizedIngredient(Ingredient ingredient, int count) {

    /**
     * JSON form {@code {"ingredient": {...}, "count": n}}; a missing count reads as 1.
     */
    public static final Codec<SizedIngredient> NESTED_CODEC = RecordCodecBuilder.create(inst -> inst
            .group(Ingredient.CODEC.fieldOf("ingredient").forGetter(SizedIngredient::ingredient),
                    Codec.INT.optionalFieldOf("count", 1).forGetter(SizedIngredient::count))
            .apply(inst, SizedIngredient::new));

    /** Network form: the ingredient as Forge writes it, then the count as a VarInt. */
    public static final StreamCodec<RegistryFriendlyByteBuf, SizedIngredient> STREAM_CODEC =
            StreamCodec.of((buf, sized) -> {
                sized.ingredient.m_43923_(buf);
                ByteBufCodecs.VAR_INT.encode(buf, sized.count);
            }, buf -> {
                Ingredient ingredient = Ingredient.m_43940_(buf);
                return new SizedIngredient(ingredient, ByteBufCodecs.VAR_INT.decode(buf));
            });

    /** {@code count} 個の {@code item}。 */
    public static SizedIngredient of(ItemLike item, int count) {
        return new SizedIngredient(Ingredient.m_43929_(item), count);
    }
}
