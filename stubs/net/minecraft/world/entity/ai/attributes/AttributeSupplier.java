// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.ai.attributes.AttributeSupplier (plain host stand-in, not the real class).
package net.minecraft.world.entity.ai.attributes;

import java.util.*;
import net.minecraft.core.Holder;

/** The attributes and base values an entity type starts with. */
public class AttributeSupplier {
    private final Map<Attribute, AttributeInstance> instances;

    public AttributeSupplier(Map<Attribute, AttributeInstance> instances) { this.instances = Map.copyOf(instances); }

    private AttributeInstance getInstance(Attribute a) {
        AttributeInstance i = instances.get(a);
        if (i == null) throw new IllegalArgumentException("Can't find attribute " + a);
        return i;
    }
    public double getValue(Attribute a) { return getInstance(a).getValue(); }
    public double getValue(Holder<Attribute> a) { return getValue(a.value()); }
    public double getBaseValue(Attribute a) { return getInstance(a).getBaseValue(); }
    public double getBaseValue(Holder<Attribute> a) { return getBaseValue(a.value()); }
    public double m_22253_(Attribute a) { return getBaseValue(a); }
    public boolean m_22258_(Attribute a) { return hasAttribute(a); }
    public boolean hasAttribute(Attribute a) { return instances.containsKey(a); }
    public boolean hasAttribute(Holder<Attribute> a) { return hasAttribute(a.value()); }
    public AttributeInstance createInstance(java.util.function.Consumer<AttributeInstance> onDirty, Attribute a) {
        AttributeInstance src = instances.get(a);
        if (src == null) return null;
        AttributeInstance i = new AttributeInstance(a, onDirty);
        i.replaceFrom(src);
        return i;
    }
    public Set<Attribute> attributes() { return instances.keySet(); }

    public static Builder builder() { return new Builder(); }

    public static class Builder {
        private final Map<Attribute, AttributeInstance> builder = new LinkedHashMap<>();
        private boolean instanceFrozen;

        public Builder() { }
        public Builder(AttributeSupplier copyFrom) { builder.putAll(copyFrom.instances); }

        private AttributeInstance create(Attribute a) {
            AttributeInstance i = new AttributeInstance(a, inst -> {
                if (instanceFrozen) throw new UnsupportedOperationException("Tried to change value for default attribute instance: " + a);
            });
            builder.put(a, i);
            return i;
        }
        public Builder add(Attribute a) { create(a); return this; }
        public Builder m_22266_(Attribute a) { return add(a); }
        public Builder add(Attribute a, double base) { create(a).setBaseValue(base); return this; }
        public Builder m_22268_(Attribute a, double base) { return add(a, base); }
        public Builder add(Holder<Attribute> a) { return add(a.value()); }
        public Builder add(Holder<Attribute> a, double base) { return add(a.value(), base); }
        public boolean hasAttribute(Attribute a) { return builder.containsKey(a); }
        public AttributeSupplier build() { instanceFrozen = true; return new AttributeSupplier(builder); }
        public AttributeSupplier m_22265_() { return build(); }
    }
}
