package com.veltera.overgrownvegetation.crafting;

import com.mojang.serialization.Codec;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.mojang.serialization.JsonOps;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.veltera.overgrownvegetation.port.crafting.SizedIngredient;
import com.veltera.overgrownvegetation.port.network.ByteBufCodecs;
import com.veltera.overgrownvegetation.port.network.RegistryFriendlyByteBuf;
import com.veltera.overgrownvegetation.port.network.StreamCodec;
import com.veltera.overgrownvegetation.registry.ModBlocks;
import com.veltera.overgrownvegetation.registry.ModRecipes;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;

/**
 * A shaped recipe for the Design Desk's 5×5 canvas whose cells ask for a count, not just an item:
 * a cell matches when its stack passes the ingredient and holds at least that many. The pattern
 * is rows of key characters (a space is an empty cell); it may sit anywhere on the canvas, and a
 * left-right mirror image matches too.
 */
public record SizedCraftingRecipe(List<String> pattern, Map<String, SizedIngredient> key, ItemStack result)
        implements Recipe<CraftingInput> {

    /** Pattern width: the length of the longest row. */
    public int width() {
        int w = 0;
        for (String row : pattern) {
            w = Math.max(w, row.length());
        }
        return w;
    }

    /** Pattern height: the number of rows. */
    public int height() {
        return pattern.size();
    }

    /** The ingredient at column {@code x}, row {@code y}, or null for an empty cell. */
    @Nullable
    private SizedIngredient cell(int x, int y) {
        String row = pattern.get(y);
        // Short rows read as empty on the right.
        if (x >= row.length() || row.charAt(x) == ' ') {
            return null;
        }
        return key.get(String.valueOf(row.charAt(x)));
    }

    @Override
    public boolean matches(CraftingInput input, Level level) {
        // The input is already trimmed to the occupied part of the canvas.
        if (input.width() != width() || input.height() != height()) {
            return false;
        }
        return matches(input, false) || matches(input, true);
    }

    private boolean matches(CraftingInput input, boolean mirrored) {
        int w = width();
        for (int y = 0; y < height(); y++) {
            for (int x = 0; x < w; x++) {
                SizedIngredient wanted = cell(mirrored ? w - 1 - x : x, y);
                ItemStack stack = input.getItem(x, y);
                if (wanted == null) {
                    if (!stack.isEmpty()) return false;
                } else if (!wanted.ingredient().test(stack) || stack.getCount() < wanted.count()) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public ItemStack assemble(CraftingInput input, HolderLookup.Provider registries) {
        return result.copy();
    }

    @Override
    public boolean canCraftInDimensions(int width, int height) {
        return width >= width() && height >= height();
    }

    @Override
    public ItemStack getResultItem(HolderLookup.Provider registries) {
        // The stored stack itself; callers must not change it.
        return result;
    }

    /** Row-major, {@link #width()} per row, with Ingredient.EMPTY for empty cells. */
    @Override
    public NonNullList<Ingredient> getIngredients() {
        NonNullList<Ingredient> list = NonNullList.withSize(width() * height(), Ingredient.EMPTY);
        for (int y = 0; y < height(); y++) {
            for (int x = 0; x < width(); x++) {
                SizedIngredient wanted = cell(x, y);
                if (wanted != null) {
                    list.set(y * width() + x, wanted.ingredient());
                }
            }
        }
        return list;
    }

    @Override
    public ItemStack getToastSymbol() {
        return new ItemStack(ModBlocks.RESEARCH_TABLE.get());
    }

    @Override
    public RecipeSerializer<?> getSerializer() {
        return ModRecipes.SIZED_CRAFTING_SERIALIZER.get();
    }

    @Override
    public RecipeType<?> getType() {
        return ModRecipes.SIZED_CRAFTING_TYPE.get();
    }

    public static final class Serializer implements RecipeSerializer<SizedCraftingRecipe> {
        /** {@code {"pattern": [...], "key": {"A": {"ingredient": ..., "count": n}}, "result": ...}}. */
        public static final MapCodec<SizedCraftingRecipe> CODEC = RecordCodecBuilder.mapCodec(builder -> builder.group(
                Codec.STRING.listOf().fieldOf("pattern").forGetter(SizedCraftingRecipe::pattern),
                Codec.unboundedMap(Codec.STRING, SizedIngredient.NESTED_CODEC).fieldOf("key").forGetter(SizedCraftingRecipe::key),
                ItemStack.STRICT_CODEC.fieldOf("result").forGetter(SizedCraftingRecipe::result)
        ).apply(builder, SizedCraftingRecipe::new));

        /** The pattern rows, the key, then the result, in the record's order. */
        public static final StreamCodec<RegistryFriendlyByteBuf, SizedCraftingRecipe> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.STRING_UTF8.apply(ByteBufCodecs.list()),
                SizedCraftingRecipe::pattern,
                ByteBufCodecs.map(HashMap::new, ByteBufCodecs.STRING_UTF8, SizedIngredient.STREAM_CODEC),
                SizedCraftingRecipe::key,
                ByteBufCodecs.ITEM_STACK,
                SizedCraftingRecipe::result,
                SizedCraftingRecipe::new
        );

        public MapCodec<SizedCraftingRecipe> codec() {
            return CODEC;
        }

        public StreamCodec<RegistryFriendlyByteBuf, SizedCraftingRecipe> streamCodec() {
            return STREAM_CODEC;
        }

        @Override
        public SizedCraftingRecipe m_6729_(ResourceLocation id, JsonObject json) {
            return CODEC.codec().parse(JsonOps.INSTANCE, json).getOrThrow(false, msg -> { throw new JsonParseException(id + ": " + msg); });
        }

        @Override
        public SizedCraftingRecipe m_8005_(ResourceLocation id, FriendlyByteBuf buf) {
            return STREAM_CODEC.decode(ByteBufCodecs.registryFriendly(buf));
        }

        @Override
        public void m_6178_(FriendlyByteBuf buf, SizedCraftingRecipe recipe) {
            STREAM_CODEC.encode(ByteBufCodecs.registryFriendly(buf), recipe);
        }
    }
}
