/*
 * Static operations behind the powered-armor workbench: upgrading a part, copying an armor's
 * design onto a blueprint, rebuilding armor from a blueprint, filling cartridges with factors, and
 * fitting or removing cartridges and accessories. The operations check their inputs in a fixed
 * order and return the first failing Result code. They change stacks, the player inventory or the
 * research attachment only after every check has passed. Upgrade costs come from
 * DesignData.gear(). materials() turns a cost row into SizedIngredients, which
 * PoweredArmorTableCrafting checks against the inventory and then takes. The attach methods return
 * null when nothing can be fitted and an empty stack when nothing was displaced.
 */
package com.veltera.overgrownvegetation.crafting;

import com.veltera.overgrownvegetation.port.component.OvItemData;
import com.veltera.overgrownvegetation.port.attachment.OvAttach;
import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.data.GearTable;
import com.veltera.overgrownvegetation.item.ArmorAccessory;
import com.veltera.overgrownvegetation.item.CartridgeContents;
import com.veltera.overgrownvegetation.item.CartridgeFactor;
import com.veltera.overgrownvegetation.item.CartridgeItem;
import com.veltera.overgrownvegetation.item.PoweredArmorBlueprint;
import com.veltera.overgrownvegetation.item.PoweredArmorBlueprintItem;
import com.veltera.overgrownvegetation.item.PoweredArmorItem;
import com.veltera.overgrownvegetation.registry.ModAttachments;
import com.veltera.overgrownvegetation.registry.ModDataComponents;
import com.veltera.overgrownvegetation.registry.ModItems;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;
import com.veltera.overgrownvegetation.port.crafting.SizedIngredient;

import org.jetbrains.annotations.Nullable;

/**
 * 強化外骨格の加工台で行う操作の本体。各操作は結果通知用のコードを返す。
 */
public final class PoweredArmorWorkshop {

	/**
	 * 操作の結果。
	 */
	public enum Result {
		/** 成功した */
		OK,
		/** 強化外骨格が置かれていない */
		NO_ARMOR,
		/** 指定パーツが最大 Lv に達しているため以降は改修できない */
		MAX,
		/** 研究 Pt が不足している */
		NO_POINTS,
		/** プレイヤーインベントリに資材が不足している */
		MISSING,

		/** 強化外骨格の設計図が置かれていない */
		NO_BLUEPRINT,
		/** 設計図に写し取った設計データがまだ無い */
		BLANK,
		/** 別パーツぶんのもの */
		WRONG_PART,
		/** 該当する強化外骨格を作るレシピが見つからない */
		NO_RECIPE,
		LOCKED,

		/** カートリッジが置かれていない */
		NO_CARTRIDGE,
		/** 差し込んだ素材がカートリッジの因子にならない */
		NO_FACTOR,
		/** カートリッジが容量いっぱい */
		FULL,
		NOT_ATTACHED,

		SLOT_BUSY,
		/** 付けられるものではない */
		NOTHING,
		/** 強化外骨格ではない防具 */
		NOT_POWERED,
		/** 防具がその付属品を受け付けない */
		NOT_ACCEPTED,
	}

	/**
	 * パーツの現在 Lv の次（＝改修後の Lv）の費用を返す。最大を超えていれば null。
	 */
	public static GearTable.@Nullable LevelCost nextCost(ItemStack armor, int part) {
		// Costs are indexed by the level after the upgrade. A part at level 2 looks up cost(3),
		// and a null from cost means no further level exists.
		int next = PoweredArmorItem.tree(armor).level(part) + 1;
		return DesignData.gear().poweredArmor().cost(next);
	}

	/**
	 * 費用の資材を書かれている順で返す。数 0 以下の行と解決できない行は吐かない。
	 */
	public static List<SizedIngredient> materials(GearTable.LevelCost cost, int part) {
		// Rows keep the order of the cost. A row is dropped if its count is 0 or less, its tag
		// does not parse, or its id resolves to air, so the list can be shorter than the cost's
		// rows or empty.
		var out = new ArrayList<SizedIngredient>();
		for (var ic : cost.items(part)) {
			if (ic.count() <= 0)
				continue;
			// An entry written as "#namespace:path" becomes a tag ingredient once the leading "#"
			// is removed and the rest is parsed.
			if (ic.item().startsWith("#")) {
				// "#" で始まるものはタグ指定
				var tag = ResourceLocation.tryParse(ic.item().substring(1));
				if (tag == null) {
					OvergrownVegetation.LOGGER.warn(
							"gear.json の poweredArmor の支払いのタグが読めない: {}", ic.item());
					continue;
				}
				out.add(new SizedIngredient(Ingredient.of(ItemTags.create(tag)), ic.count()));
				continue;
			}
			var id = ResourceLocation.tryParse(ic.item());
			// An id that does not parse falls back to air. An unknown id gets the item registry's
			// default, air. Either way the row is skipped below.
			Item item = id != null ? BuiltInRegistries.ITEM.get(id) : Items.AIR;
			if (item != Items.AIR)
				out.add(SizedIngredient.of(item, ic.count()));
		}
		return out;
	}

	/**
	 * 部位を 1 段改修する。成功時はプレイヤーの資材を消費し研究 Pt を減らしたうえで
	 * 木構造を 1 段進める。
	 *
	 * @param player 加工台を開いているプレイヤー
	 * @param armor  対象の強化外骨格のスタック
	 * @param part   パーツ番号（0〜2）
	 */
	public static Result upgrade(Player player, ItemStack armor, int part) {
		// An item that is not powered armor, or a part index outside 0 to 2, is reported as
		// NO_ARMOR.
		if (!(armor.getItem() instanceof PoweredArmorItem) || part < 0 || part >= 3)
			return Result.NO_ARMOR;

		var tree = PoweredArmorItem.tree(armor);
		int next = tree.level(part) + 1;
		var cost = DesignData.gear().poweredArmor().cost(next);
		if (cost == null)
			return Result.MAX;

		// Points are checked before materials, so a player short of both gets NO_POINTS.
		var research = OvAttach.getData(player, ModAttachments.RESEARCH);
		if (research.points() < cost.points())
			return Result.NO_POINTS;

		var sized = materials(cost, part);
		if (!PoweredArmorTableCrafting.hasAll(sized, player.getInventory().items))
			return Result.MISSING;

		// 素材を消費してから Pt を減らし、木を進める
		PoweredArmorTableCrafting.takeFromInventory(player, sized);
		research.spendPoints(cost.points());
		// The research value is written back to the player attachment so the spent points are
		// kept.
		OvAttach.setData(player, ModAttachments.RESEARCH, research);
		// withLevel gives the tree with the new level, and that tree is stored back on the armor
		// stack.
		PoweredArmorItem.setTree(armor, tree.withLevel(part, next));
		return Result.OK;
	}

	/**
	 * 強化外骨格の設計（パーツ・MK・木構造）を設計図へ写し取る。
	 */
	public static Result copy(ItemStack armor, ItemStack blueprint) {
		if (!(armor.getItem() instanceof PoweredArmorItem item))
			return Result.NO_ARMOR;
		// The blueprint must be a single item. A stacked blueprint counts as NO_BLUEPRINT, so
		// exactly one blueprint receives the design.
		if (!(blueprint.getItem() instanceof PoweredArmorBlueprintItem) || blueprint.getCount() != 1)
			return Result.NO_BLUEPRINT;
		// パーツが違う設計を上書きしない
		String part = item.getType().getName();
		var existing = PoweredArmorBlueprintItem.data(blueprint);
		if (existing != null && !existing.part().equals(part))
			return Result.WRONG_PART;

		// The part name, MK and upgrade tree are stored together. This replaces any earlier design
		// for the same part.
		OvItemData.set(blueprint, ModDataComponents.POWERED_ARMOR_BLUEPRINT.get(),
				new PoweredArmorBlueprint(part, PoweredArmorItem.mk(armor),
						PoweredArmorItem.tree(armor)));
		return Result.OK;
	}

	/**
	 * 設計図のパーツの強化外骨格を結果に持つ加工台レシピを引き当てる。
	 * パーツが取れないか、該当するレシピが無ければ null。
	 */
	public static @Nullable RecipeHolder<PoweredArmorTableRecipe> rebuildRecipe(
			RecipeManager recipes, PoweredArmorBlueprint bp) {
		var part = bp.type();
		var out = part != null ? ModItems.poweredArmorItem(part) : null;
		if (out == null)
			return null;
		// The first recipe in iteration order whose result is the part's armor item is returned.
		// If several recipes produce that item, the later ones are never chosen.
		for (var holder : PoweredArmorTableCrafting.recipes(recipes)) {
			if (holder.value().result().is(out))
				return holder;
		}
		return null;
	}

	/**
	 * 材料を集めて設計図から新しい強化外骨格を作る。
	 */
	public static Result rebuild(Player player, ItemStack blueprint,
			RecipeHolder<PoweredArmorTableRecipe> recipe) {
		var bp = PoweredArmorBlueprintItem.data(blueprint);
		if (!(blueprint.getItem() instanceof PoweredArmorBlueprintItem))
			return Result.NO_BLUEPRINT;
		if (bp == null)
			return Result.BLANK;
		var sized = recipe.value().rebuildMaterials();
		if (!PoweredArmorTableCrafting.hasAll(sized, player.getInventory().items))
			return Result.MISSING;
		PoweredArmorTableCrafting.takeFromInventory(player, sized);

		// The tree and MK are stamped on a copy, so the recipe's own result stack stays unchanged.
		var result = recipe.value().result().copy();
		PoweredArmorItem.setTree(result, bp.tree());
		// MK 1 は既定値なので書かない
		if (bp.mk() != 1)
			OvItemData.set(result, ModDataComponents.POWERED_ARMOR_MK.get(), bp.mk());

		// The finished armor is handed to the player only after the rebuild materials have been
		// taken.
		PoweredArmorTableCrafting.give(player, result);
		return Result.OK;
	}

	/**
	 * 素材をカートリッジに差す。容量の残りを超える分は差さずに素材側へ残す。
	 */
	public static Result insertFactors(ItemStack cartridge, ItemStack material) {
		if (!(cartridge.getItem() instanceof CartridgeItem)
				|| cartridge.getCount() != 1)
			return Result.NO_CARTRIDGE;
		var factor = CartridgeFactor.of(material);
		if (factor == null)
			return Result.NO_FACTOR;

		var cur = CartridgeItem.contents(cartridge);
		// Room is capacity minus the factors already held. For example, capacity 16 with 10 held
		// and a material stack of 8 gives room 6, so 6 are added and 2 stay in the material stack.
		int room = DesignData.gear().poweredArmor().cartridgeCapacity() - cur.total();
		if (room <= 0)
			return Result.FULL;

		int take = Math.min(room, material.getCount());
		OvItemData.set(cartridge, ModDataComponents.CARTRIDGE_FACTORS.get(), cur.plus(factor, take));
		// The cartridge and the material use the same take, so no units are gained or lost.
		material.shrink(take);
		return Result.OK;
	}

	/**
	 * 強化外骨格にカートリッジを 1 本付ける。既に付いていたものはカートリッジにして返す。
	 *
	 * @return 外れたカートリッジ（無ければ空スタック）。付けられなければ null
	 */
	public static @Nullable ItemStack attach(ItemStack armor, ItemStack cartridge) {
		if (!(armor.getItem() instanceof PoweredArmorItem) || !(cartridge.getItem() instanceof CartridgeItem))
			return null;
		// The cartridge's contents move onto the armor and one cartridge is consumed. A cartridge
		// that was already fitted comes back as a new stack built by cartridgeItem.
		var previous = PoweredArmorItem.cartridge(armor);
		OvItemData.set(armor, ModDataComponents.POWERED_ARMOR_CARTRIDGE.get(), CartridgeItem.contents(cartridge));
		cartridge.shrink(1);
		return previous != null ? cartridgeItem(previous) : ItemStack.EMPTY;
	}

	/**
	 * 強化外骨格からカートリッジを外す。
	 *
	 * @return 外したカートリッジ。付いていなければ null
	 */
	public static @Nullable ItemStack detach(ItemStack armor) {
		// A non-armor item and armor without a cartridge both give null and leave the stack
		// untouched.
		var contents = armor.getItem() instanceof PoweredArmorItem ? PoweredArmorItem.cartridge(armor) : null;
		if (contents == null)
			return null;
		OvItemData.remove(armor, ModDataComponents.POWERED_ARMOR_CARTRIDGE.get());
		return cartridgeItem(contents);
	}

	/** 中身つきカートリッジのスタックを作る（中身が空なら素のカートリッジ） */
	public static ItemStack cartridgeItem(CartridgeContents contents) {
		var stack = new ItemStack(ModItems.CARTRIDGE.get());
		// Empty contents are not written, so an emptied cartridge carries no factor data, just
		// like a fresh one.
		if (!contents.isEmpty())
			OvItemData.set(stack, ModDataComponents.CARTRIDGE_FACTORS.get(), contents);
		return stack;
	}

	/**
	 * 防具にカートリッジまたは付属品を付けられるかを判定する。
	 */
	public static Result canAttach(ItemStack armor, ItemStack attachment) {
		// Cartridges are judged here directly and need powered armor. Any other item must resolve
		// to an ArmorAccessory, and its canHold answer is mapped one-to-one onto Result.
		if (attachment.getItem() instanceof CartridgeItem) {
			if (armor.isEmpty())
				return Result.NO_ARMOR;
			return armor.getItem() instanceof PoweredArmorItem ? Result.OK : Result.NOT_POWERED;
		}
		var accessory = ArmorAccessory.of(attachment);
		if (accessory == null)
			return Result.NOTHING;
		return switch (accessory.canHold(armor)) {
			case OK -> Result.OK;
			case NO_ARMOR -> Result.NO_ARMOR;
			case NOT_ACCEPTED -> Result.NOT_ACCEPTED;
			case NOT_POWERED -> Result.NOT_POWERED;
			case WRONG_PART -> Result.WRONG_PART;
		};
	}

	/**
	 * カートリッジか付属品を防具に付ける。同じ種類で既に付いていたものはスタックにして返す。
	 *
	 * @return 外れたもの（無ければ空スタック）。付けられなければ null
	 */
	public static @Nullable ItemStack attachAny(ItemStack armor, ItemStack attachment) {
		if (canAttach(armor, attachment) != Result.OK)
			return null;
		// canAttach returned OK, so for the accessory path ArmorAccessory.of has already resolved
		// this item.
		if (attachment.getItem() instanceof CartridgeItem)
			return attach(armor, attachment);
		var accessory = ArmorAccessory.of(attachment);
		var previous = ArmorAccessory.attached(armor, accessory.kind());
		// Each kind has its own component, so only an accessory of the same kind is displaced. It
		// comes back as a one-item stack.
		OvItemData.set(armor, accessory.kind().component(), accessory.id());
		attachment.shrink(1);
		return previous != null ? new ItemStack(previous.item()) : ItemStack.EMPTY;
	}

	/**
	 * 指定した種類の付属品を防具から外す。
	 *
	 * @return 外した付属品。付いていなければ null
	 */
	public static @Nullable ItemStack detachAccessory(ItemStack armor, ArmorAccessory.Kind kind) {
		var accessory = ArmorAccessory.attached(armor, kind);
		if (accessory == null)
			return null;
		// Only this kind's component is removed. Accessories of other kinds and the cartridge stay
		// on the armor.
		OvItemData.remove(armor, kind.component());
		return new ItemStack(accessory.item());
	}

	/**
	 * The class is never instantiated and only holds static operations.
	 */
	private PoweredArmorWorkshop() {}
}
