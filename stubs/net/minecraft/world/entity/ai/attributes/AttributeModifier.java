// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.ai.attributes.AttributeModifier (plain host stand-in, not the real class).
package net.minecraft.world.entity.ai.attributes;

import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;

/** A modifier; built either the 1.20.1 way (UUID, name) or the 1.21 way (ResourceLocation id). Both carry a UUID key. */
public class AttributeModifier {
    private final UUID uuid;
    private final ResourceLocation id;
    private final String name;
    private final double amount;
    private final Operation operation;

    public AttributeModifier(UUID uuid, String name, double amount, Operation operation) {
        this.uuid = uuid; this.id = null; this.name = name; this.amount = amount; this.operation = operation;
    }
    public AttributeModifier(String name, double amount, Operation operation) { this(UUID.randomUUID(), name, amount, operation); }
    public AttributeModifier(ResourceLocation id, double amount, Operation operation) {
        this.uuid = uuidOf(id); this.id = id; this.name = id.toString(); this.amount = amount; this.operation = operation;
    }
    /** The UUID key that a ResourceLocation-named modifier is stored under. */
    public static UUID uuidOf(ResourceLocation id) { return UUID.nameUUIDFromBytes(id.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8)); }

    public UUID getId() { return uuid; }
    public ResourceLocation id() { return id; }
    public String getName() { return name; }
    public double getAmount() { return amount; }
    public double amount() { return amount; }
    public double m_22218_() { return getAmount(); }
    public Operation getOperation() { return operation; }
    public Operation operation() { return operation; }
    public Operation m_22217_() { return getOperation(); }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putString("Name", name);
        tag.putDouble("Amount", amount);
        tag.putInt("Operation", operation.toValue());
        tag.putUUID("UUID", uuid);
        if (id != null) tag.putString("id", id.toString());
        return tag;
    }
    public static AttributeModifier load(CompoundTag tag) {
        Operation op = Operation.fromValue(tag.getInt("Operation"));
        if (tag.contains("id")) {
            ResourceLocation rl = ResourceLocation.tryParse(tag.getString("id"));
            if (rl != null) return new AttributeModifier(rl, tag.getDouble("Amount"), op);
        }
        return new AttributeModifier(tag.getUUID("UUID"), tag.getString("Name"), tag.getDouble("Amount"), op);
    }

    @Override public boolean equals(Object o) { return this == o || (o instanceof AttributeModifier m && uuid.equals(m.uuid)); }
    @Override public int hashCode() { return uuid.hashCode(); }
    @Override public String toString() { return "AttributeModifier{amount=" + amount + ", operation=" + operation + ", name='" + name + "', id=" + uuid + "}"; }

    public enum Operation {
        ADDITION(0), MULTIPLY_BASE(1), MULTIPLY_TOTAL(2);
        /** 1.21 names of the same operations. */
        public static final Operation ADD_VALUE = ADDITION;
        public static final Operation ADD_MULTIPLIED_BASE = MULTIPLY_BASE;
        public static final Operation ADD_MULTIPLIED_TOTAL = MULTIPLY_TOTAL;
        private final int value;
        Operation(int value) { this.value = value; }
        public int toValue() { return value; }
        /**
         * Clamps an out-of-range value, so 5 gives MULTIPLY_TOTAL and -1 gives ADDITION, unlike
         * Minecraft, which throws IllegalArgumentException.
         */
        public static Operation fromValue(int v) { return values()[Math.max(0, Math.min(2, v))]; }
    }
}
