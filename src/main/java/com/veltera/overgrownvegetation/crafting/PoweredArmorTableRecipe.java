/*
 * Describes a powered armor table recipe: a display label, a sort key, a non-empty list of counted
 * ingredients, optional extra ingredients for rebuilding, and the result stack. matches delegates
 * to PoweredArmorTableCrafting.hasAll, so the same greedy removal decides both matching and the
 * real craft. The nested Serializer reads recipes from JSON with CODEC and syncs them with
 * STREAM_CODEC; both list fields in the same order as the record components, which the
 * PoweredArmorTableRecipe::new constructor reference relies on.
 */
package com.veltera.overgrownvegetation.crafting;

import com.mojang.serialization.Codec;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.mojang.serialization.JsonOps;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.veltera.overgrownvegetation.registry.ModItems;
import com.veltera.overgrownvegetation.registry.ModRecipes;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import com.veltera.overgrownvegetation.port.network.RegistryFriendlyByteBuf;
import com.veltera.overgrownvegetation.port.network.ByteBufCodecs;
import com.veltera.overgrownvegetation.port.network.StreamCodec;
import net.minecraft.util.ExtraCodecs;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeInput;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;
import com.veltera.overgrownvegetation.port.crafting.SizedIngredient;

public record PoweredArmorTableRecipe(String label, int sort, List<SizedIngredient> ingredients, List<SizedIngredient> rebuildExtra, ItemStack result)
        implements Recipe<PoweredArmorTableRecipe.Input> {

    /**
     * Convenience constructor for recipes without rebuild extras; rebuildExtra becomes an empty
     * immutable list.
     */
    public PoweredArmorTableRecipe(String label, int sort, List<SizedIngredient> ingredients, ItemStack result) {
        this(label, sort, ingredients, List.of(), result);
    }

    /**
     * Returns a new list with the base ingredients first and the rebuild extras after, e.g. 2
     * ingredients plus 1 extra give 3 entries; changing it leaves the recipe untouched.
     */
    public List<SizedIngredient> rebuildMaterials() {
        List<SizedIngredient> all = new ArrayList<>(this.ingredients);
        all.addAll(this.rebuildExtra);
        return all;
    }

    /**
     * Wraps a list of stacks as recipe input; getItem passes straight to List.get, so a slot
     * outside 0 to size()-1 throws.
     */
    public record Input(List<ItemStack> stacks) implements RecipeInput {

        @Override
        public ItemStack getItem(int slot) {
            return this.stacks.get(slot);
        }

        @Override
        public int size() {
            return this.stacks.size();
        }
    }

    @Override
    public boolean matches(Input input, Level level) {
        // Uses hasAll, which works on copies, so checking a match never shrinks the input stacks;
        // level is ignored.
        return PoweredArmorTableCrafting.hasAll(this, input.stacks());
    }

    @Override
    public ItemStack assemble(Input input, HolderLookup.Provider registries) {
        // Copy so the caller owns the output; getResultItem returns the stored stack itself and
        // callers must not change it.
        return this.result.copy();
    }

    @Override
    public boolean canCraftInDimensions(int width, int height) {
        return true;
    }

    @Override
    public ItemStack getResultItem(HolderLookup.Provider registries) {
        return this.result;
    }

    @Override
    public NonNullList<Ingredient> getIngredients() {
        // Lists only the base ingredients without their counts; rebuildExtra is left out, so a
        // stack-of-four requirement shows as one ingredient entry.
        NonNullList<Ingredient> list = NonNullList.create();
        for (SizedIngredient s : this.ingredients) {
            list.add(s.ingredient());
        }
        return list;
    }

    @Override
    public boolean isSpecial() {
        return true;
    }

    @Override
    public ItemStack getToastSymbol() {
        return new ItemStack(ModItems.POWERED_ARMOR_TABLE_ITEM.get());
    }

    @Override
    public RecipeSerializer<?> getSerializer() {
        return ModRecipes.POWERED_ARMOR_TABLE_SERIALIZER.get();
    }

    @Override
    public RecipeType<?> getType() {
        return ModRecipes.POWERED_ARMOR_TABLE_TYPE.get();
    }

    public static final class Serializer implements RecipeSerializer<PoweredArmorTableRecipe> {

        /**
         * label defaults to empty and sort to 0; ingredients must be present and non-empty or
         * parsing fails, while rebuild_extra defaults to an empty list.
         */
        public static final MapCodec<PoweredArmorTableRecipe> CODEC = RecordCodecBuilder.mapCodec(inst -> inst
                .group(Codec.STRING.optionalFieldOf("label", "").forGetter(PoweredArmorTableRecipe::label),
                        Codec.INT.optionalFieldOf("sort", 0).forGetter(PoweredArmorTableRecipe::sort),
                        ExtraCodecs.nonEmptyList(SizedIngredient.NESTED_CODEC.listOf())
                                .fieldOf("ingredients")
                                .forGetter(PoweredArmorTableRecipe::ingredients),
                        SizedIngredient.NESTED_CODEC.listOf()
                                .optionalFieldOf("rebuild_extra", List.of())
                                .forGetter(PoweredArmorTableRecipe::rebuildExtra),
                        ItemStack.STRICT_CODEC.fieldOf("result")
                                .forGetter(PoweredArmorTableRecipe::result))
                .apply(inst, PoweredArmorTableRecipe::new));

        /**
         * Writes label, sort, ingredients, rebuildExtra and result in record order, the lists
         * through ByteBufCodecs.list; reader and writer must keep this order.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, PoweredArmorTableRecipe> STREAM_CODEC = StreamCodec
                .composite(ByteBufCodecs.STRING_UTF8, PoweredArmorTableRecipe::label, ByteBufCodecs.VAR_INT,
                        PoweredArmorTableRecipe::sort,
                        SizedIngredient.STREAM_CODEC.apply(ByteBufCodecs.list()),
                        PoweredArmorTableRecipe::ingredients,
                        SizedIngredient.STREAM_CODEC.apply(ByteBufCodecs.list()),
                        PoweredArmorTableRecipe::rebuildExtra,
                        ByteBufCodecs.ITEM_STACK, PoweredArmorTableRecipe::result,
                        PoweredArmorTableRecipe::new);

        public MapCodec<PoweredArmorTableRecipe> codec() {
            return CODEC;
        }

        public StreamCodec<RegistryFriendlyByteBuf, PoweredArmorTableRecipe> streamCodec() {
            return STREAM_CODEC;
        }

        @Override
        public PoweredArmorTableRecipe m_6729_(ResourceLocation id, JsonObject json) {
            // Parses through the map codec and turns any error into a JsonParseException prefixed
            // with the recipe id.
            return CODEC.codec().parse(JsonOps.INSTANCE, json).getOrThrow(false, msg -> { throw new JsonParseException(id + ": " + msg); });
        }

        @Override
        public PoweredArmorTableRecipe m_8005_(ResourceLocation id, FriendlyByteBuf buf) {
            // Decodes through a registryFriendly wrapper of buf, the buffer type STREAM_CODEC
            // expects; m_6178_ encodes with the same wrapper.
            return STREAM_CODEC.decode(ByteBufCodecs.registryFriendly(buf));
        }

        @Override
        public void m_6178_(FriendlyByteBuf buf, PoweredArmorTableRecipe recipe) {
            STREAM_CODEC.encode(ByteBufCodecs.registryFriendly(buf), recipe);
        }
    }
}
