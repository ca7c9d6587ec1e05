/*
 * Enumerates the armor attachments. Each constant ties an id to a kind, the one armor part it fits
 * and a lazily looked-up item. The attached accessory is stored on the armor as an id string in a
 * data component chosen by its Kind and read back through byId. Because there is one component per
 * kind, a piece can carry at most one accessory and one extension at a time. Tooltip text, fit
 * checks and attribute modifiers are all derived from the constant, with numbers read from the
 * DesignData gear table.
 */
package com.veltera.overgrownvegetation.item;

import com.veltera.overgrownvegetation.port.component.OvItemData;
import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.data.GearTable;
import com.veltera.overgrownvegetation.registry.ModDataComponents;
import com.veltera.overgrownvegetation.registry.ModItems;

import java.util.function.Supplier;

import net.minecraft.core.Holder;
import com.veltera.overgrownvegetation.port.component.DataComponentType;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * 盔甲挂件：分两类（见 {@link Kind}），每种只能装在一个盔甲部位上。
 *
 * <p>
 * 可挂装备：任意 ArmorItem，植物盔甲除外；扩展类另要求 PoweredArmorItem。
 * 部分挂件带属性修饰（见 {@link #attribute()} 与 {@link #modifier()}）。
 */
public enum ArmorAccessory {
	// ---- 附件类 ----
	NIGHT_VISION("night_vision", Kind.ACCESSORY, ArmorItem.Type.HELMET, () -> ModItems.NIGHT_VISION_ACCESSORY.get()),
	ENEMY_SENSE("enemy_sense", Kind.ACCESSORY, ArmorItem.Type.HELMET, () -> ModItems.ENEMY_SENSE_ACCESSORY.get()),
	SWIFT("swift", Kind.ACCESSORY, ArmorItem.Type.CHESTPLATE, () -> ModItems.SWIFT_ACCESSORY.get()),
	CUSHION("cushion", Kind.ACCESSORY, ArmorItem.Type.BOOTS, () -> ModItems.CUSHION_ACCESSORY.get()),
	// ---- 扩展类 ----
	MINING("mining", Kind.EXTENSION, ArmorItem.Type.CHESTPLATE, () -> ModItems.MINING_EXTENSION.get()),
	/**
	 * Ids must be unique. byId returns the first match, and ids are written into item data and
	 * into modifier ids.
	 */
	ANCHOR("anchor", Kind.EXTENSION, ArmorItem.Type.LEGGINGS, () -> ModItems.ANCHOR_EXTENSION.get());

	/** 挂件类别：附件类与扩展类，各占装备上的一个数据组件。 */
	public enum Kind {
		/**
		 * These ids feed into nameKey and into the placement key used by ArmorAccessory.placement.
		 */
		ACCESSORY("accessory"), EXTENSION("extension");

		private final String id;

		Kind(String id) {
			this.id = id;
		}

		/** 类别 id（翻译 key 用）。 */
		public String id() {
			return id;
		}

		/** 这类挂件存放在装备上的数据组件。 */
		public DataComponentType<String> component() {
			// Each kind reads and writes its own component, which is what lets one accessory and
			// one extension coexist on the same piece.
			return this == ACCESSORY ? ModDataComponents.ARMOR_ACCESSORY.get() : ModDataComponents.ARMOR_EXTENSION.get();
		}

		/** 类别名的翻译 key。 */
		public String nameKey() {
			return "accessory.overgrown_vegetation.kind." + id;
		}
	}

	/** 挂件能否装到某件装备上的判定结果。 */
	public enum Fit {
		/**
		 * canHold returns the first failing check in this order: NO_ARMOR, then NOT_ACCEPTED, then
		 * NOT_POWERED, then WRONG_PART.
		 */
		OK,
		NO_ARMOR,
		NOT_ACCEPTED,
		NOT_POWERED,
		WRONG_PART
	}

	private final String id;
	private final Kind kind;
	private final ArmorItem.Type type;
	/**
	 * A supplier, so the registered item is looked up only when item() is called and not while the
	 * enum is initialised.
	 */
	private final Supplier<Item> item;

	ArmorAccessory(String id, Kind kind, ArmorItem.Type type, Supplier<Item> item) {
		this.id = id;
		this.kind = kind;
		this.type = type;
		this.item = item;
	}

	public String id() {
		return id;
	}

	public Kind kind() {
		return kind;
	}

	public ArmorItem.Type type() {
		return type;
	}

	public Item item() {
		return item.get();
	}

	/** 简称的翻译 key。 */
	public String shortKey() {
		return "accessory.overgrown_vegetation." + id + ".short";
	}

	/** 效果行（数值取自 GearTable）。 */
	public Component effect() {
		// Values are read from DesignData on every call, not cached, so the tooltip always
		// reflects the current gear table.
		GearTable.Accessories a = DesignData.gear().accessories();
		String key = "accessory.overgrown_vegetation." + id + ".effect";
		// The switch has no default and covers every constant, so adding a constant without a case
		// here will not compile.
		return switch (this) {
			case NIGHT_VISION -> Component.translatable(key, PoweredArmorItem.percent(a.nightVision()));
			// The radius is shown as a whole number, for example 7.6 becomes 8. Every other case
			// is formatted through PoweredArmorItem.percent.
			case ENEMY_SENSE -> Component.translatable(key, (int) Math.round(a.enemySenseRadius()));
			case SWIFT -> Component.translatable(key, PoweredArmorItem.percent(a.swiftSpeed()));
			case CUSHION -> Component.translatable(key, PoweredArmorItem.percent(a.cushionFall()));
			case MINING -> Component.translatable(key, PoweredArmorItem.percent(a.miningSpeed()));
			case ANCHOR -> Component.translatable(key, PoweredArmorItem.percent(a.anchorKnockback()));
		};
	}

	/** 所装部位名（「头盔」等）。 */
	public Component partName() {
		return PoweredArmorBlueprintItem.partName(type.getName());
	}

	/** 「用于某部位」的提示。 */
	public MutableComponent forPart() {
		return Component.translatable("accessory.overgrown_vegetation.for_part", partName());
	}

	/** 装到哪个部位的提示句（按类别区分）。 */
	public MutableComponent placement() {
		// The key depends on the kind, for example "placement.accessory" or "placement.extension",
		// with the part name as its argument.
		return Component.translatable("accessory.overgrown_vegetation.placement." + kind.id, partName());
	}

	/** 挂件影响的属性（没有属性效果的为 null）。 */
	public @Nullable Holder<Attribute> attribute() {
		// NIGHT_VISION and ENEMY_SENSE return null here, so ArmorAccessoryEffects adds no
		// attribute for them.
		return switch (this) {
			case SWIFT -> Attributes.MOVEMENT_SPEED;
			case CUSHION -> Attributes.FALL_DAMAGE_MULTIPLIER;
			case MINING -> Attributes.BLOCK_BREAK_SPEED;
			case ANCHOR -> Attributes.KNOCKBACK_RESISTANCE;
			default -> null;
		};
	}

	/** 挂件的属性修饰（比例类用 ADD_MULTIPLIED_TOTAL，击退抗性用 ADD_VALUE；缓降取负）。 */
	public @Nullable AttributeModifier modifier() {
		GearTable.Accessories a = DesignData.gear().accessories();
		// The id combines the accessory id and the part name, for example
		// "accessory/swift/chestplate" in the mod namespace, so each accessory gets its own
		// modifier id.
		ResourceLocation mod = OvergrownVegetation.id("accessory/" + id + "/" + type.getName());
		return switch (this) {
			case SWIFT -> new AttributeModifier(mod, a.swiftSpeed(), AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
			// The value is negated so the fall-damage multiplier shrinks. With cushionFall = 0.3,
			// ADD_MULTIPLIED_TOTAL scales the total by 1 - 0.3 = 0.7.
			case CUSHION -> new AttributeModifier(mod, -a.cushionFall(), AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
			case MINING -> new AttributeModifier(mod, a.miningSpeed(), AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
			// Knockback resistance is added as a flat value, not as a multiplier.
			case ANCHOR -> new AttributeModifier(mod, a.anchorKnockback(), AttributeModifier.Operation.ADD_VALUE);
			default -> null;
		};
	}

	/**
	 * 这件装备能否装上此挂件：须是能挂挂件的盔甲，扩展类另须是动力甲，且部位相符。
	 */
	public Fit canHold(ItemStack stack) {
		// Binds armor for the power and part checks below.
		if (stack.isEmpty() || !(stack.getItem() instanceof ArmorItem armor))
			return Fit.NO_ARMOR;
		// Plant armor is rejected here, before the kind and part checks run.
		if (!acceptsAccessories(stack))
			return Fit.NOT_ACCEPTED;
		// 扩展类只能装在动力甲上。
		if (kind == Kind.EXTENSION && !(armor instanceof PoweredArmorItem))
			return Fit.NOT_POWERED;
		// The part is checked last, so a mismatched part is reported only when every other
		// condition holds.
		return armor.getType() == type ? Fit.OK : Fit.WRONG_PART;
	}

	/**
	 * A null id, such as one from a stack with no stored component, resolves to no accessory.
	 */
	public static @Nullable ArmorAccessory byId(@Nullable String id) {
		if (id == null)
			return null;
		for (ArmorAccessory v : values())
			if (v.id.equals(id))
				return v;
		return null;
	}

	/** 物品本身对应的挂件（不是挂件物品为 null）。 */
	public static @Nullable ArmorAccessory of(ItemStack stack) {
		return stack.getItem() instanceof ArmorAccessoryItem accessory ? accessory.accessory() : null;
	}

	/** 装上的这类挂件（没有为 null）。 */
	public static @Nullable ArmorAccessory attached(ItemStack stack, Kind kind) {
		// An empty stack has nothing attached. An unknown stored id also gives null through byId.
		return stack.isEmpty() ? null : byId(OvItemData.get(stack, kind.component()));
	}

	/**
	 * 能挂挂件的装备：ArmorItem，植物盔甲除外。
	 */
	public static boolean acceptsAccessories(ItemStack stack) {
		return stack.getItem() instanceof ArmorItem && !(stack.getItem() instanceof PlantArmorItem);
	}

	/** 对应部位穿着的装备是否装着此挂件。 */
	public boolean wornBy(LivingEntity entity) {
		// Looks only at the slot for this constant's part and compares by identity, since each
		// constant is a single instance.
		return attached(entity.getItemBySlot(type.getSlot()), kind) == this;
	}
}
