// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.ai.attributes.AttributeMap (plain host stand-in, not the real class).
package net.minecraft.world.entity.ai.attributes;

import java.util.*;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

/** The attribute instances of one living entity, created on demand from its supplier. */
public class AttributeMap {
    private final Map<Attribute, AttributeInstance> attributes = new HashMap<>();
    private final Set<AttributeInstance> dirty = new HashSet<>();
    private final AttributeSupplier supplier;

    public AttributeMap(AttributeSupplier supplier) { this.supplier = supplier; }

    public AttributeInstance getInstance(Attribute a) {
        return attributes.computeIfAbsent(a, k -> supplier.createInstance(dirty::add, k));
    }
    public AttributeInstance m_22146_(Attribute a) { return getInstance(a); }
    public AttributeInstance getInstance(Holder<Attribute> a) { return getInstance(a.value()); }
    public boolean hasAttribute(Attribute a) { return attributes.get(a) != null || supplier.hasAttribute(a); }
    public boolean m_22171_(Attribute a) { return hasAttribute(a); }
    public boolean hasAttribute(Holder<Attribute> a) { return hasAttribute(a.value()); }
    public double getValue(Attribute a) { AttributeInstance i = attributes.get(a); return i != null ? i.getValue() : supplier.getValue(a); }
    public double getValue(Holder<Attribute> a) { return getValue(a.value()); }
    public double getBaseValue(Attribute a) { AttributeInstance i = attributes.get(a); return i != null ? i.getBaseValue() : supplier.getBaseValue(a); }
    public double getBaseValue(Holder<Attribute> a) { return getBaseValue(a.value()); }
    public boolean hasModifier(Holder<Attribute> a, net.minecraft.resources.ResourceLocation id) { AttributeInstance i = attributes.get(a.value()); return i != null && i.getModifier(id) != null; }

    public ListTag save() {
        ListTag list = new ListTag();
        for (AttributeInstance i : attributes.values()) list.add(i.save());
        return list;
    }
    public void load(ListTag list) {
        for (int n = 0; n < list.size(); n++) {
            CompoundTag tag = list.getCompound(n);
            String name = tag.getString("Name");
            for (Attribute a : supplier.attributes()) {
                // Matches Name against the description ids of the supplier's attributes and
                // silently skips any other name, unlike Minecraft, which parses it as a registry
                // key and logs unknown ones.
                if (a.getDescriptionId().equals(name)) { AttributeInstance i = getInstance(a); if (i != null) i.load(tag); }
            }
        }
    }
}
