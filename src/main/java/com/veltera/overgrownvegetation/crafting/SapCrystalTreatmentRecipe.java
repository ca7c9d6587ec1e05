/*
 * Smithing recipe without a template that marks a contaminable, untreated piece of gear as
 * sap-crystal treated when the addition matches. matches checks all three slots. assemble copies
 * the base as a single item and sets the treated flag through GearContamination. The nested
 * Serializer carries the single addition field: a map codec for JSON and a stream codec for the
 * buffer.
 */
package com.veltera.overgrownvegetation.crafting;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.mojang.serialization.JsonOps;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import com.veltera.overgrownvegetation.port.network.ByteBufCodecs;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.veltera.overgrownvegetation.registry.ModRecipes;
import com.veltera.overgrownvegetation.spore.GearContamination;

import net.minecraft.core.HolderLookup;
import com.veltera.overgrownvegetation.port.network.RegistryFriendlyByteBuf;
import com.veltera.overgrownvegetation.port.network.StreamCodec;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.SmithingRecipe;
import net.minecraft.world.item.crafting.SmithingRecipeInput;
import net.minecraft.world.level.Level;

/**
 * テンプレート無しの鍛冶レシピ。汚染しうる未処理の装備に樹液結晶処理済みの印を付ける。
 */
public class SapCrystalTreatmentRecipe implements SmithingRecipe {

	/**
	 * The only configurable part of the recipe and the only field either codec carries.
	 */
	private final Ingredient addition;

	public SapCrystalTreatmentRecipe(Ingredient addition) {
		this.addition = addition;
	}

	@Override
	public boolean matches(SmithingRecipeInput input, Level level) {
		// The untreated check stops already-treated gear from matching again. The template slot
		// must be empty because the recipe has no template ingredient.
		return input.template().isEmpty()
				&& GearContamination.isContaminable(input.base())
				&& !GearContamination.isSapCrystalTreated(input.base())
				&& addition.test(input.addition());
	}

	@Override
	public ItemStack assemble(SmithingRecipeInput input, HolderLookup.Provider registries) {
		// copyWithCount(1) keeps the base's components and yields one item even if the base slot
		// held more.
		var result = input.base().copyWithCount(1);
		GearContamination.setSapCrystalTreated(result);
		return result;
	}

	@Override
	public ItemStack getResultItem(HolderLookup.Provider registries) {
		// The output depends on the base, so there is no fixed result and an empty stack is
		// returned.
		return ItemStack.EMPTY;
	}

	@Override
	public boolean isSpecial() {
		return true;
	}

	@Override
	public boolean isTemplateIngredient(ItemStack stack) {
		// Always false, in line with matches requiring an empty template slot.
		return false;
	}

	@Override
	public boolean isBaseIngredient(ItemStack stack) {
		// Only contaminability is tested here, not the treated flag, so treated gear still counts
		// as a base candidate even though matches rejects it.
		return GearContamination.isContaminable(stack);
	}

	@Override
	public boolean isAdditionIngredient(ItemStack stack) {
		return addition.test(stack);
	}

	@Override
	public RecipeSerializer<?> getSerializer() {
		return ModRecipes.SAP_CRYSTAL_TREATMENT_SERIALIZER.get();
	}

	/**
	 * addition Ingredient が空かを判定する。
	 */
	public boolean isIncomplete() {
		return addition.isEmpty();
	}

	public static class Serializer implements RecipeSerializer<SapCrystalTreatmentRecipe> {

		/**
		 * The JSON form is an object with a single "addition" ingredient field, which is passed
		 * straight to the constructor.
		 */
		private static final MapCodec<SapCrystalTreatmentRecipe> CODEC =
				RecordCodecBuilder.mapCodec(inst -> inst.group(
						Ingredient.CODEC.fieldOf("addition").forGetter(r -> r.addition)
				).apply(inst, SapCrystalTreatmentRecipe::new));

		/**
		 * The buffer form is the addition ingredient alone, mapped to and from the recipe.
		 */
		private static final StreamCodec<RegistryFriendlyByteBuf, SapCrystalTreatmentRecipe> STREAM_CODEC =
				ByteBufCodecs.INGREDIENT
						.map(SapCrystalTreatmentRecipe::new, r -> r.addition);

		public MapCodec<SapCrystalTreatmentRecipe> codec() {
			return CODEC;
		}

		public StreamCodec<RegistryFriendlyByteBuf, SapCrystalTreatmentRecipe> streamCodec() {
			return STREAM_CODEC;
		}

		@Override
		public SapCrystalTreatmentRecipe m_6729_(ResourceLocation id, JsonObject json) {
			// Parses JSON through CODEC. On failure it throws JsonParseException with the recipe
			// id at the front of the message.
			return CODEC.codec().parse(JsonOps.INSTANCE, json).getOrThrow(false, msg -> { throw new JsonParseException(id + ": " + msg); });
		}

		@Override
		public SapCrystalTreatmentRecipe m_8005_(ResourceLocation id, FriendlyByteBuf buf) {
			// The plain buffer is wrapped with ByteBufCodecs.registryFriendly so the same
			// STREAM_CODEC serves reading here and writing below.
			return STREAM_CODEC.decode(ByteBufCodecs.registryFriendly(buf));
		}

		@Override
		public void m_6178_(FriendlyByteBuf buf, SapCrystalTreatmentRecipe recipe) {
			STREAM_CODEC.encode(ByteBufCodecs.registryFriendly(buf), recipe);
		}
	}
}
