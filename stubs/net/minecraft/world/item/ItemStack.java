// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.ItemStack (plain host stand-in, not the real class).
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.ItemLike;

/**
 * Models a stack as an item, a count and an NBT tag, and keeps damage, enchantments and custom
 * names inside that tag. The methods noted below do less than Minecraft's.
 */
public final class ItemStack extends net.minecraftforge.common.capabilities.CapabilityProvider<ItemStack> {
    public static final ItemStack EMPTY = new ItemStack((Item) null);
    public static final ItemStack f_41583_ = EMPTY;
    /** Saved form: the stack's tag (id, Count, tag). */
    public static final com.mojang.serialization.Codec<ItemStack> CODEC = CompoundTag.CODEC.xmap(ItemStack::of, s -> s.save(new CompoundTag()));
    public static final com.mojang.serialization.Codec<ItemStack> f_41582_ = CODEC;
    /** 1.21: the saved form that refuses empty stacks. */
    public static final com.mojang.serialization.Codec<ItemStack> STRICT_CODEC = CODEC.flatXmap(
        s -> s.isEmpty() ? com.mojang.serialization.DataResult.error(() -> "Empty ItemStack not allowed") : com.mojang.serialization.DataResult.success(s),
        s -> s.isEmpty() ? com.mojang.serialization.DataResult.error(() -> "Empty ItemStack not allowed") : com.mojang.serialization.DataResult.success(s));

    private final Item item;
    private int count;
    private CompoundTag tag;

    public ItemStack(ItemLike item) { this(item, 1); }
    public ItemStack(ItemLike item, int count) { super(ItemStack.class); this.item = item == null ? null : item.asItem(); this.count = count; }

    private ItemStack(CompoundTag saved) {
        super(ItemStack.class);
        ResourceLocation id = ResourceLocation.tryParse(saved.getString("id"));
        Item it = id == null ? null : BuiltInRegistries.ITEM.get(id);
        this.item = it == Items.AIR ? null : it;
        this.count = saved.getByte("Count");
        if (saved.contains("tag", 10)) this.tag = saved.getCompound("tag").copy();
    }

    public static ItemStack of(CompoundTag saved) {
        try { return new ItemStack(saved); } catch (RuntimeException e) { return EMPTY; }
    }
    public static ItemStack m_41712_(CompoundTag saved) { return of(saved); }
    public CompoundTag save(CompoundTag out) {
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(getItem());
        out.putString("id", id == null ? "minecraft:air" : id.toString());
        out.putByte("Count", (byte) count);
        if (tag != null) out.put("tag", tag.copy());
        return out;
    }
    public CompoundTag m_41739_(CompoundTag out) { return save(out); }

    public boolean isEmpty() { return item == null || item == Items.AIR || count <= 0; }
    public boolean m_41619_() { return isEmpty(); }
    public Item getItem() { return isEmpty() ? Items.AIR : item; }
    public Item m_41720_() { return getItem(); }
    public int getCount() { return isEmpty() ? 0 : count; }
    public int m_41613_() { return getCount(); }
    public void setCount(int n) { this.count = n; }
    public void grow(int n) { setCount(count + n); }
    public void shrink(int n) { grow(-n); }
    public void m_41774_(int n) { shrink(n); }
    public int getMaxStackSize() { return getItem().getMaxStackSize(); }
    public int m_41741_() { return getMaxStackSize(); }

    public boolean is(Item other) { return getItem() == other; }
    public boolean is(net.minecraft.core.Holder<Item> holder) { return getItem() == holder.value(); }
    public boolean m_150930_(Item other) { return is(other); }
    public boolean is(TagKey<Item> tagKey) {
        return BuiltInRegistries.ITEM.getTag(tagKey).map(set -> set.stream().anyMatch(h -> h.value() == getItem())).orElse(false);
    }
    public boolean m_204117_(TagKey<Item> tagKey) { return is(tagKey); }

    public ItemStack copy() {
        if (isEmpty()) return EMPTY;
        ItemStack c = new ItemStack(item, count);
        if (tag != null) c.tag = tag.copy();
        return c;
    }
    public ItemStack m_41777_() { return copy(); }
    public ItemStack copyWithCount(int n) { ItemStack c = copy(); if (!c.isEmpty()) c.setCount(n); return c; }
    public ItemStack m_255036_(int n) { return copyWithCount(n); }
    public ItemStack split(int n) {
        int taken = Math.min(n, getCount());
        ItemStack part = copyWithCount(taken);
        shrink(taken);
        return part;
    }
    public ItemStack m_41620_(int n) { return split(n); }

    // NBT
    public boolean hasTag() { return !isEmpty() && tag != null && !tag.isEmpty(); }
    public CompoundTag getTag() { return tag; }
    public CompoundTag m_41783_() { return getTag(); }
    /** Parts of the tooltip an item can hide, as bits of its HideFlags tag. */
    public enum TooltipPart { ENCHANTMENTS, MODIFIERS, UNBREAKABLE, CAN_DESTROY, CAN_PLACE, ADDITIONAL, DYE, UPGRADES;
        public int getMask() { return 1 << ordinal(); } }
    public void hideTooltipPart(TooltipPart part) { getOrCreateTag().putInt("HideFlags", getOrCreateTag().getInt("HideFlags") | part.getMask()); }
    public CompoundTag getOrCreateTag() { if (tag == null) tag = new CompoundTag(); return tag; }
    public CompoundTag m_41784_() { return getOrCreateTag(); }
    public void setTag(CompoundTag t) { this.tag = t; }
    public void m_41751_(CompoundTag t) { setTag(t); }
    /** Adds the enchantment at the level to the "Enchantments" list. */
    public void enchant(net.minecraft.world.item.enchantment.Enchantment ench, int level) { m_41663_(ench, level); }
    public void m_41663_(net.minecraft.world.item.enchantment.Enchantment ench, int level) { addEnchantment(ench.getId(), level); }
    /** 1.21 form: by registry holder. */
    public void enchant(net.minecraft.core.Holder<net.minecraft.world.item.enchantment.Enchantment> ench, int level) {
        addEnchantment(ench.unwrapKey().map(k -> k.location().toString()).orElse(ench.value().getId()), level);
    }
    private void addEnchantment(String id, int level) {
        net.minecraft.nbt.ListTag list = getOrCreateTag().getList("Enchantments", 10);
        CompoundTag t = new CompoundTag();
        t.putString("id", id);
        t.putShort("lvl", (short) level);
        list.add(t);
        getOrCreateTag().put("Enchantments", list);
    }
    /** 1.21: whether the damage can hurt this stack as an item entity. */
    public boolean canBeHurtBy(net.minecraft.world.damagesource.DamageSource source) { return !getItem().isFireResistant() || !source.is(net.minecraft.tags.DamageTypeTags.IS_FIRE); }
    /** Adds damage (the player's unbreaking is not modelled); true when the stack broke. */
    public boolean hurt(int amount, net.minecraft.util.RandomSource random, net.minecraft.server.level.ServerPlayer player) { return m_220157_(amount, random, player); }
    /**
     * The player is unused. Minecraft also fires the player's durability-change advancement
     * trigger here.
     */
    public boolean m_220157_(int amount, net.minecraft.util.RandomSource random, net.minecraft.server.level.ServerPlayer player) {
        if (!isDamageableItem() || amount <= 0) return false;
        int d = getDamageValue() + amount;
        setDamageValue(d);
        return d >= getMaxDamage();
    }

    // damage
    public boolean isDamageableItem() { return !isEmpty() && getItem().getMaxDamage() > 0 && (tag == null || !tag.getBoolean("Unbreakable")); }
    public boolean m_41763_() { return isDamageableItem(); }
    public int getDamageValue() { return tag == null ? 0 : tag.getInt("Damage"); }
    public void setDamageValue(int d) { getOrCreateTag().putInt("Damage", Math.max(0, d)); }
    public void m_41721_(int d) { setDamageValue(d); }
    public int getMaxDamage() { return getItem().getMaxDamage(this); }

    public float getDestroySpeed(net.minecraft.world.level.block.state.BlockState state) { return getItem().getDestroySpeed(this, state); }
    public boolean isCorrectToolForDrops(net.minecraft.world.level.block.state.BlockState state) { return getItem().isCorrectToolForDrops(state); }
    public boolean m_41735_(net.minecraft.world.level.block.state.BlockState state) { return isCorrectToolForDrops(state); }
    public boolean canPerformAction(net.minecraftforge.common.ToolAction action) { return !isEmpty() && getItem().canPerformAction(this, action); }
    public UseAnim getUseAnimation() { return m_41780_(); }
    public UseAnim m_41780_() { return getItem().getUseAnimation(this); }
    /** 1.21 form: breaking announces the slot. */
    public void hurtAndBreak(int amount, net.minecraft.world.entity.LivingEntity entity, net.minecraft.world.entity.EquipmentSlot slot) {
        hurtAndBreak(amount, entity, e -> e.broadcastBreakEvent(slot));
    }
    public <T extends net.minecraft.world.entity.LivingEntity> void m_41622_(int amount, T entity, java.util.function.Consumer<T> onBroken) { hurtAndBreak(amount, entity, onBroken); }
    /** Adds damage; when it reaches the maximum the stack breaks (shrinks) and onBroken runs. */
    public <T extends net.minecraft.world.entity.LivingEntity> void hurtAndBreak(int amount, T entity, java.util.function.Consumer<T> onBroken) {
        if (!isDamageableItem() || entity == null || entity.level().isClientSide()) return;
        if (entity instanceof net.minecraft.world.entity.player.Player p && p.getAbilities().f_35937_) return;
        // Sets the damage directly, skipping Forge's Item.damageItem hook and hurt, both of which
        // Minecraft calls here. So neither the item nor Unbreaking can change the amount, and
        // breaking awards no item-broken statistic to a player.
        setDamageValue(getDamageValue() + amount);
        if (getDamageValue() >= getMaxDamage()) {
            onBroken.accept(entity);
            shrink(1);
            setDamageValue(0);
        }
    }
    public com.google.common.collect.Multimap<net.minecraft.world.entity.ai.attributes.Attribute, net.minecraft.world.entity.ai.attributes.AttributeModifier> getAttributeModifiers(net.minecraft.world.entity.EquipmentSlot slot) { return m_41638_(slot); }
    public com.google.common.collect.Multimap<net.minecraft.world.entity.ai.attributes.Attribute, net.minecraft.world.entity.ai.attributes.AttributeModifier> m_41638_(net.minecraft.world.entity.EquipmentSlot slot) {
        return getItem().getAttributeModifiers(slot, this);
    }
    public <T> net.minecraftforge.common.util.LazyOptional<T> getCapability(net.minecraftforge.common.capabilities.Capability<T> cap) { return getCapability(cap, null); }
    public Component getHoverName() {
        // Uses the Name string as plain literal text. Minecraft parses it as a JSON text
        // component, so a name saved as a quoted JSON string shows with its quotes here.
        if (tag != null && tag.contains("display", 10) && tag.getCompound("display").contains("Name", 8)) {
            return Component.literal(tag.getCompound("display").getString("Name"));
        }
        return getItem().getName(this);
    }
    public Component m_41786_() { return getHoverName(); }
    public String getDescriptionId() { return getItem().getDescriptionId(this); }

    public static boolean isSameItemSameTags(ItemStack a, ItemStack b) {
        return a.is(b.getItem()) && (a.isEmpty() && b.isEmpty() || java.util.Objects.equals(a.tag, b.tag));
    }
    public static boolean m_150942_(ItemStack a, ItemStack b) { return isSameItemSameTags(a, b); }
    /** 1.21 name: same item and same extra data. */
    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) { return isSameItemSameTags(a, b); }
    public static boolean matches(ItemStack a, ItemStack b) { return a == b || a.getCount() == b.getCount() && isSameItemSameTags(a, b); }

    @Override public String toString() { return getCount() + " " + getItem(); }
}
