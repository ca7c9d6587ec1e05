/*
 * Defines a single-input recipe that accepts any item matching one ingredient and yields a copy of
 * a fixed result stack, while also carrying a count and a processing time that its own methods
 * never read. The nested Serializer builds recipes from JSON through CODEC and syncs them through
 * STREAM_CODEC, and ModRecipes supplies the matching serializer and type.
 */
package com.veltera.overgrownvegetation.crafting;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.mojang.serialization.JsonOps;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.veltera.overgrownvegetation.registry.ModItems;
import com.veltera.overgrownvegetation.registry.ModRecipes;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import com.veltera.overgrownvegetation.port.network.RegistryFriendlyByteBuf;
import com.veltera.overgrownvegetation.port.network.ByteBufCodecs;
import com.veltera.overgrownvegetation.port.network.StreamCodec;
import net.minecraft.util.ExtraCodecs;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.level.Level;

/**
 * Component order is also the constructor order both codecs feed through
 * FactorExtractionRecipe::new, so reordering components means reordering codec fields too.
 */
public record FactorExtractionRecipe(Ingredient ingredient, int count, ItemStack result, int time) implements Recipe<SingleRecipeInput> {

    @Override
    public boolean matches(SingleRecipeInput input, Level level) {
        // Only the ingredient is tested; count and time play no part here.
        return this.ingredient.test(input.item());
    }

    @Override
    public ItemStack assemble(SingleRecipeInput input, HolderLookup.Provider registries) {
        // Copy so the caller owns the output; getResultItem hands out the stored stack itself,
        // which callers must not change.
        return this.result.copy();
    }

    @Override
    public boolean canCraftInDimensions(int width, int height) {
        // No grid is involved, so any dimensions pass.
        return true;
    }

    @Override
    public ItemStack getResultItem(HolderLookup.Provider registries) {
        return this.result;
    }

    @Override
    public NonNullList<Ingredient> getIngredients() {
        // The first argument is the default element, so the list holds exactly the one ingredient.
        return NonNullList.of(Ingredient.EMPTY, this.ingredient);
    }

    @Override
    public boolean isSpecial() {
        return true;
    }

    @Override
    public ItemStack getToastSymbol() {
        return new ItemStack(ModItems.FACTOR_EXTRACTOR_ITEM.get());
    }

    @Override
    public RecipeSerializer<?> getSerializer() {
        return ModRecipes.FACTOR_EXTRACTION_SERIALIZER.get();
    }

    @Override
    public RecipeType<?> getType() {
        return ModRecipes.FACTOR_EXTRACTION_TYPE.get();
    }

    public static final class Serializer implements RecipeSerializer<FactorExtractionRecipe> {
        /**
         * ingredient must be non-empty and result is required; count defaults to 1 and time to
         * 200, and POSITIVE_INT rejects zero or less, so "time": 0 fails to parse.
         */
        public static final MapCodec<FactorExtractionRecipe> CODEC = RecordCodecBuilder.mapCodec(builder -> builder.group(
                Ingredient.CODEC_NONEMPTY.fieldOf("ingredient").forGetter(FactorExtractionRecipe::ingredient),
                ExtraCodecs.POSITIVE_INT.optionalFieldOf("count", 1).forGetter(FactorExtractionRecipe::count),
                ItemStack.STRICT_CODEC.fieldOf("result").forGetter(FactorExtractionRecipe::result),
                ExtraCodecs.POSITIVE_INT.optionalFieldOf("time", 200).forGetter(FactorExtractionRecipe::time)
        ).apply(builder, FactorExtractionRecipe::new));

        /**
         * Sends the four components in record order, the ints as VAR_INT.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, FactorExtractionRecipe> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.INGREDIENT,
                FactorExtractionRecipe::ingredient,
                ByteBufCodecs.VAR_INT,
                FactorExtractionRecipe::count,
                ByteBufCodecs.ITEM_STACK,
                FactorExtractionRecipe::result,
                ByteBufCodecs.VAR_INT,
                FactorExtractionRecipe::time,
                FactorExtractionRecipe::new
        );

        public MapCodec<FactorExtractionRecipe> codec() {
            return CODEC;
        }

        public StreamCodec<RegistryFriendlyByteBuf, FactorExtractionRecipe> streamCodec() {
            return STREAM_CODEC;
        }

        @Override
        public FactorExtractionRecipe m_6729_(ResourceLocation id, JsonObject json) {
            // Parse errors become a JsonParseException whose message starts with the recipe id.
            return CODEC.codec().parse(JsonOps.INSTANCE, json).getOrThrow(false, msg -> { throw new JsonParseException(id + ": " + msg); });
        }

        @Override
        public FactorExtractionRecipe m_8005_(ResourceLocation id, FriendlyByteBuf buf) {
            // STREAM_CODEC expects the registryFriendly wrapper, so both decode here and m_6178_
            // below wrap buf the same way.
            return STREAM_CODEC.decode(ByteBufCodecs.registryFriendly(buf));
        }

        @Override
        public void m_6178_(FriendlyByteBuf buf, FactorExtractionRecipe recipe) {
            STREAM_CODEC.encode(ByteBufCodecs.registryFriendly(buf), recipe);
        }
    }
}
