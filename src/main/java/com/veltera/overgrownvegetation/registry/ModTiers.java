/*
 * Defines three tool tiers whose durability, speed, damage bonus and enchantability are read from
 * the design data gear table on each getter call, keyed by the tier's string key. The
 * drop-restriction tag and the repair item are fixed per constant instead. forTool wraps a
 * constant in a Tier that swaps in a per-tool durability and delegates every other stat back to
 * that constant.
 */
package com.veltera.overgrownvegetation.registry;

import com.google.common.base.Suppliers;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.data.GearTable;

import java.util.function.Supplier;

import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Tier;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;

/** Tool material stats — durability, speed and damage come from the design data gear table. */
public enum ModTiers implements Tier {

    /**
     * The repair item is passed as a lambda, so the ModItems field is read only when the repair
     * ingredient is first requested, not while the enum constants are built.
     */
    CHLOROPHYLLITE("chlorophyllite", BlockTags.INCORRECT_FOR_IRON_TOOL, () -> ModItems.CHLOROPHYLLITE),
    CHLOROPHYLLITE_ALLOY("chlorophyllite_alloy", BlockTags.INCORRECT_FOR_DIAMOND_TOOL, () -> ModItems.CHLOROPHYLLITE_ALLOY),
    SUNLIGHT_ALLOY("sunlight_alloy", BlockTags.INCORRECT_FOR_NETHERITE_TOOL, () -> ModItems.SUNLIGHT_ALLOY);

    private final String key;
    private final TagKey<Block> incorrectForDrops;
    private final Supplier<Ingredient> repairIngredient;

    ModTiers(String key, TagKey<Block> incorrectForDrops, Supplier<? extends ItemLike> repair) {
        this.key = key;
        this.incorrectForDrops = incorrectForDrops;
        // Memoized so the Ingredient is built once, on the first getRepairIngredient call from
        // either this constant or any forTool wrapper, and then reused.
        this.repairIngredient = Suppliers.memoize(() -> Ingredient.of(repair.get()));
    }

    /**
     * Nothing is cached here: every stat getter repeats this gear table lookup by key.
     */
    private GearTable.ToolSpec spec() {
        return DesignData.gear().tool(key);
    }

    public String key() {
        return key;
    }

    /** This tier with its durability looked up for the given tool type. */
    public Tier forTool(String tool) {
        // Only getUses differs from the base tier, using the tool name, for example "pickaxe", to
        // pick that tool's durability.
        return new Tier() {
            @Override public int getUses() { return spec().durability(tool); }
            @Override public float getSpeed() { return ModTiers.this.getSpeed(); }
            @Override public float getAttackDamageBonus() { return ModTiers.this.getAttackDamageBonus(); }
            @Override public TagKey<Block> getIncorrectBlocksForDrops() { return ModTiers.this.incorrectForDrops; }
            @Override public int getEnchantmentValue() { return ModTiers.this.getEnchantmentValue(); }
            @Override public Ingredient getRepairIngredient() { return ModTiers.this.repairIngredient.get(); }
        };
    }

    /**
     * The base tier reports the table's generic uses value, not any tool-specific durability.
     */
    @Override public int getUses() { return spec().uses(); }
    @Override public float getSpeed() { return spec().speed(); }
    @Override public float getAttackDamageBonus() { return spec().attackDamageBonus(); }
    @Override public TagKey<Block> getIncorrectBlocksForDrops() { return incorrectForDrops; }
    @Override public int getEnchantmentValue() { return spec().enchantmentValue(); }
    @Override public Ingredient getRepairIngredient() { return repairIngredient.get(); }
}
