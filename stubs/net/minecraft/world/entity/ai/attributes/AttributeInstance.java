// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.ai.attributes.AttributeInstance (plain host stand-in, not the real class).
package net.minecraft.world.entity.ai.attributes;

import java.util.*;
import java.util.function.Consumer;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;

/** Base value plus modifiers (added, then multiplied on base, then multiplied on total), clamped by the attribute. */
public class AttributeInstance {
    private final Attribute attribute;
    private final Map<UUID, AttributeModifier> modifiers = new LinkedHashMap<>();
    private final Set<UUID> permanent = new HashSet<>();
    private final Consumer<AttributeInstance> onDirty;
    private double baseValue;
    private boolean dirty = true;
    private double cachedValue;

    public AttributeInstance(Attribute attribute, Consumer<AttributeInstance> onDirty) {
        this.attribute = attribute; this.onDirty = onDirty; this.baseValue = attribute.getDefaultValue();
    }
    public AttributeInstance(Holder<Attribute> attribute, Consumer<AttributeInstance> onDirty) { this(attribute.value(), onDirty); }

    public Attribute getAttribute() { return attribute; }
    public double getBaseValue() { return baseValue; }
    public void setBaseValue(double v) { if (v != baseValue) { baseValue = v; setDirty(); } }
    public void m_22100_(double v) { setBaseValue(v); }
    private void setDirty() { dirty = true; if (onDirty != null) onDirty.accept(this); }

    public Set<AttributeModifier> getModifiers() { return Set.copyOf(modifiers.values()); }
    public AttributeModifier getModifier(UUID id) { return modifiers.get(id); }
    public AttributeModifier m_22111_(UUID id) { return getModifier(id); }
    public AttributeModifier getModifier(ResourceLocation id) { return modifiers.get(AttributeModifier.uuidOf(id)); }
    public boolean hasModifier(AttributeModifier m) { return modifiers.containsKey(m.getId()); }
    public boolean hasModifier(ResourceLocation id) { return modifiers.containsKey(AttributeModifier.uuidOf(id)); }

    private void add(AttributeModifier m) {
        if (modifiers.containsKey(m.getId())) throw new IllegalArgumentException("Modifier is already applied on this attribute!");
        modifiers.put(m.getId(), m); setDirty();
    }
    public void addTransientModifier(AttributeModifier m) { add(m); }
    public void m_22118_(AttributeModifier m) { addTransientModifier(m); }
    public void addPermanentModifier(AttributeModifier m) { add(m); permanent.add(m.getId()); }
    public void m_22125_(AttributeModifier m) { addPermanentModifier(m); }
    public void addOrUpdateTransientModifier(AttributeModifier m) { modifiers.put(m.getId(), m); permanent.remove(m.getId()); setDirty(); }
    public void removeModifier(AttributeModifier m) { removeModifier(m.getId()); }
    public void m_22130_(AttributeModifier m) { removeModifier(m); }
    public void removeModifier(UUID id) { if (modifiers.remove(id) != null) { permanent.remove(id); setDirty(); } }
    public void m_22120_(UUID id) { removeModifier(id); }
    public boolean removeModifier(ResourceLocation id) {
        UUID key = AttributeModifier.uuidOf(id);
        boolean had = modifiers.containsKey(key);
        removeModifier(key);
        return had;
    }
    /**
     * Removes the modifier even when it is transient and returns whether it was permanent, unlike
     * Minecraft, which removes it only when it is permanent.
     */
    public boolean m_22127_(UUID id) { boolean had = permanent.contains(id); removeModifier(id); return had; }

    public double getValue() {
        if (dirty) { cachedValue = calculateValue(); dirty = false; }
        return cachedValue;
    }
    public double m_22135_() { return getValue(); }
    private double calculateValue() {
        double base = baseValue;
        for (AttributeModifier m : modifiers.values()) if (m.getOperation() == AttributeModifier.Operation.ADDITION) base += m.getAmount();
        double total = base;
        for (AttributeModifier m : modifiers.values()) if (m.getOperation() == AttributeModifier.Operation.MULTIPLY_BASE) total += base * m.getAmount();
        for (AttributeModifier m : modifiers.values()) if (m.getOperation() == AttributeModifier.Operation.MULTIPLY_TOTAL) total *= 1.0 + m.getAmount();
        return attribute.sanitizeValue(total);
    }

    public void replaceFrom(AttributeInstance other) {
        baseValue = other.baseValue;
        modifiers.clear(); modifiers.putAll(other.modifiers);
        permanent.clear(); permanent.addAll(other.permanent);
        setDirty();
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        // Writes the description id as Name, whereas Minecraft writes the attribute's registry
        // key, so the two save formats differ.
        tag.putString("Name", attribute.getDescriptionId());
        tag.putDouble("Base", baseValue);
        ListTag list = new ListTag();
        for (UUID id : permanent) { AttributeModifier m = modifiers.get(id); if (m != null) list.add(m.save()); }
        if (!list.isEmpty()) tag.put("Modifiers", list);
        return tag;
    }
    public void load(CompoundTag tag) {
        baseValue = tag.getDouble("Base");
        ListTag list = tag.getList("Modifiers", 10);
        for (int i = 0; i < list.size(); i++) {
            AttributeModifier m = AttributeModifier.load(list.getCompound(i));
            modifiers.put(m.getId(), m); permanent.add(m.getId());
        }
        setDirty();
    }
}
