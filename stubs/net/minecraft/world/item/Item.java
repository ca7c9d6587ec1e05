// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.Item (plain host stand-in, not the real class).
package net.minecraft.world.item;

import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;

/**
 * Holds the properties an item was built with and answers Minecraft's item hooks, mostly with
 * plain defaults. The methods noted below differ from Minecraft, chiefly by ignoring food and
 * enchantment.
 */
public class Item implements ItemLike {
    protected final int maxStackSize;
    protected final int maxDamage;
    private final FoodProperties foodProperties;
    private final Rarity rarity;
    private final boolean fireResistant;
    private final Item craftingRemainingItem;
    private String descriptionId;

    public Item(Properties properties) {
        this.maxStackSize = properties.maxStackSize;
        this.maxDamage = properties.maxDamage;
        this.foodProperties = properties.foodProperties;
        this.rarity = properties.rarity;
        this.fireResistant = properties.fireResistant;
        this.craftingRemainingItem = properties.craftingRemainingItem;
    }

    protected static final java.util.UUID f_41374_ = java.util.UUID.fromString("CB3F55D3-645C-4F38-A497-9C13A33DB5CF");
    protected static final java.util.UUID f_41375_ = java.util.UUID.fromString("FA233E1C-4180-4865-B01B-BCCE9785ACA3");
    private static final java.util.Map<net.minecraft.world.level.block.Block, Item> BY_BLOCK = new java.util.HashMap<>();
    /** Called by BlockItem: the item a block drops as. */
    static void registerBlockItem(net.minecraft.world.level.block.Block block, Item item) { BY_BLOCK.put(block, item); }
    public static Item byBlock(net.minecraft.world.level.block.Block block) { return BY_BLOCK.getOrDefault(block, Items.AIR); }
    public ItemStack getDefaultInstance() { return new ItemStack(this); }
    public int m_41466_() { return getMaxStackSize(); }
    public boolean m_142095_() { return true; }
    public boolean canPerformAction(ItemStack stack, net.minecraftforge.common.ToolAction action) { return false; }
    public com.google.common.collect.Multimap<net.minecraft.world.entity.ai.attributes.Attribute, net.minecraft.world.entity.ai.attributes.AttributeModifier> getAttributeModifiers(net.minecraft.world.entity.EquipmentSlot slot, ItemStack stack) {
        return m_7167_(slot);
    }
    public com.google.common.collect.Multimap<net.minecraft.world.entity.ai.attributes.Attribute, net.minecraft.world.entity.ai.attributes.AttributeModifier> m_7167_(net.minecraft.world.entity.EquipmentSlot slot) {
        return com.google.common.collect.ImmutableMultimap.of();
    }
    public float getDestroySpeed(ItemStack stack, net.minecraft.world.level.block.state.BlockState state) { return m_8102_(stack, state); }
    public float m_8102_(ItemStack stack, net.minecraft.world.level.block.state.BlockState state) { return 1.0F; }
    public boolean isCorrectToolForDrops(net.minecraft.world.level.block.state.BlockState state) { return m_8096_(state); }
    public boolean m_8096_(net.minecraft.world.level.block.state.BlockState state) { return false; }
    public Item asItem() { return m_5456_(); }
    public Item m_5456_() { return this; }
    public int getMaxStackSize() { return maxStackSize; }
    public int getMaxDamage() { return maxDamage; }
    public int getMaxDamage(ItemStack stack) { return getMaxDamage(); }
    public boolean isFireResistant() { return fireResistant; }
    public FoodProperties getFoodProperties() { return foodProperties; }
    /** 1.21's per-stack attribute modifiers (none unless the item says). */
    public net.minecraft.world.item.component.ItemAttributeModifiers getDefaultAttributeModifiers(ItemStack stack) { return net.minecraft.world.item.component.ItemAttributeModifiers.EMPTY; }
    public String getDescriptionId() {
        if (descriptionId == null) {
            var id = net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(this);
            descriptionId = id == null ? "item.unregistered" : "item." + id.getNamespace() + "." + id.getPath();
        }
        return descriptionId;
    }
    public String m_5524_() { return getDescriptionId(); }
    public String getDescriptionId(ItemStack stack) { return getDescriptionId(); }
    public Component getName(ItemStack stack) { return Component.translatable(getDescriptionId(stack)); }
    public Component getDescription() { return Component.translatable(getDescriptionId()); }

    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) { return m_7203_(level, player, hand); }
    /**
     * Passes even for food. In Minecraft an edible item starts being used, or fails when the
     * player cannot eat, so that its eating can finish.
     */
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        return InteractionResultHolder.pass(player.getItemInHand(hand));
    }
    public InteractionResult m_6225_(UseOnContext context) { return InteractionResult.PASS; }
    public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity entity) { return m_5922_(stack, level, entity); }
    /** A food is eaten by the one who used it. */
    public ItemStack m_5922_(ItemStack stack, Level level, LivingEntity entity) { FoodProperties food = getFoodProperties(); return food != null ? entity.eat(level, stack, food) : stack; }
    public int getUseDuration(ItemStack stack) { return m_8105_(stack); }
    /**
     * Always 0. Minecraft gives food 32 ticks, or 16 when it is fast food.
     */
    public int m_8105_(ItemStack stack) { return 0; }
    public UseAnim getUseAnimation(ItemStack stack) { return m_6164_(stack); }
    /**
     * Always NONE, where Minecraft gives food EAT.
     */
    public UseAnim m_6164_(ItemStack stack) { return UseAnim.NONE; }
    public boolean m_7579_(ItemStack stack, LivingEntity target, LivingEntity attacker) { return false; }
    public void m_6883_(ItemStack stack, Level level, Entity entity, int slot, boolean selected) { }
    public boolean isFoil(ItemStack stack) { return m_5812_(stack); }
    /**
     * Always false, whereas Minecraft makes enchanted stacks glint.
     */
    public boolean m_5812_(ItemStack stack) { return false; }
    public void appendHoverText(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) { m_7373_(stack, level, tooltip, flag); }
    public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) { }
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) { }

    /** A stack is clicked onto this one in a slot; true when this item handled it. */
    public boolean m_142305_(ItemStack stack, ItemStack other, net.minecraft.world.inventory.Slot slot, net.minecraft.world.inventory.ClickAction action, Player player, net.minecraft.world.entity.SlotAccess access) { return false; }
    public boolean m_6813_(ItemStack stack, Level level, net.minecraft.world.level.block.state.BlockState state, net.minecraft.core.BlockPos pos, LivingEntity miner) { return false; }
    public boolean m_142522_(ItemStack stack) { return stack.isDamageableItem() && stack.getDamageValue() > 0; }
    public int m_142158_(ItemStack stack) { return Math.round(13.0F - stack.getDamageValue() * 13.0F / Math.max(1, getMaxDamage())); }
    /**
     * Always red. Minecraft shifts the bar's hue from green towards red as damage grows.
     */
    public int m_142159_(ItemStack stack) { return 0xFF0000; }
    public boolean m_6832_(ItemStack stack, ItemStack repairing) { return false; }
    public boolean shouldCauseReequipAnimation(ItemStack from, ItemStack to, boolean slotChanged) { return slotChanged || !ItemStack.matches(from, to); }
    public void onUseTick(Level level, LivingEntity entity, ItemStack stack, int remainingUseDuration) { }
    public boolean onLeftClickEntity(ItemStack stack, Player player, Entity target) { return false; }
    public boolean isEnchantable(ItemStack stack) { return getMaxStackSize() == 1 && getMaxDamage() > 0; }
    /** Extra damage handling before durability is taken; returns the damage to apply. */
    public <T extends LivingEntity> int damageItem(ItemStack stack, int amount, T owner, java.util.function.Consumer<Item> onBroken) { return amount; }
    public void initializeClient(java.util.function.Consumer<net.minecraftforge.client.extensions.common.IClientItemExtensions> consumer) { }
    /** Forge: the item's client extensions, which the mod's PortClientExtensions sets by reflection. */
    private Object renderProperties;
    /** 1.21's use duration, which knows who uses the item. */
    public int getUseDuration(ItemStack stack, LivingEntity entity) { return getUseDuration(stack); }

    @Override public String toString() { var id = net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(this); return id == null ? "unregistered_item" : id.getPath(); }

    /** 1.21's tooltip context. */
    public interface TooltipContext {
        TooltipContext EMPTY = new TooltipContext() { };
        /** The level the tooltip is shown in, when there is one. */
        default Level level() { return null; }
    }

    public static class Properties {
        int maxStackSize = 64;
        int maxDamage;
        FoodProperties foodProperties;
        Rarity rarity = Rarity.COMMON;
        boolean fireResistant;
        Item craftingRemainingItem;

        public Properties stacksTo(int n) { this.maxStackSize = n; return this; }
        public Properties m_41487_(int n) { return stacksTo(n); }
        public Properties durability(int d) { this.maxDamage = d; this.maxStackSize = 1; return this; }
        public Properties m_41503_(int d) { return durability(d); }
        public Properties defaultDurability(int d) { return maxDamage == 0 ? durability(d) : this; }
        public Properties food(FoodProperties food) { this.foodProperties = food; return this; }
        public Properties m_41489_(FoodProperties food) { return food(food); }
        public Properties rarity(Rarity r) { this.rarity = r; return this; }
        public Properties fireResistant() { this.fireResistant = true; return this; }
    }
}
