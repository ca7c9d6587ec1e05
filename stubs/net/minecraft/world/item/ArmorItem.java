// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.ArmorItem (plain host stand-in, not the real class).
package net.minecraft.world.item;

import net.minecraft.world.entity.EquipmentSlot;

public class ArmorItem extends Item {
    protected final Type type;
    protected final ArmorMaterial material;
    private final int defense;
    private final float toughness;

    /** 1.21 form: the material as a registry holder. */
    public ArmorItem(net.minecraft.core.Holder<ArmorMaterial> material, Type type, Properties props) { this(material.value(), type, props); }
    /**
     * This stub reads only durability, defense and toughness; Minecraft also builds armor and
     * toughness attribute modifiers, keeps knockback resistance and registers a dispenser
     * behaviour.
     */
    public ArmorItem(ArmorMaterial material, Type type, Properties props) {
        super(props.defaultDurability(material.getDurabilityForType(type)));
        this.material = material; this.type = type;
        this.defense = material.getDefenseForType(type); this.toughness = material.getToughness();
    }
    public Type getType() { return type; }
    public Type m_266204_() { return getType(); }
    public ArmorMaterial getMaterial() { return material; }
    public ArmorMaterial m_40401_() { return getMaterial(); }
    public EquipmentSlot getEquipmentSlot() { return type.getSlot(); }
    public EquipmentSlot m_40402_() { return getEquipmentSlot(); }
    public float getToughness() { return toughness; }

    public enum Type {
        HELMET(EquipmentSlot.HEAD, "helmet", 11), CHESTPLATE(EquipmentSlot.CHEST, "chestplate", 16), LEGGINGS(EquipmentSlot.LEGS, "leggings", 15), BOOTS(EquipmentSlot.FEET, "boots", 13);
        private final EquipmentSlot slot; private final String name; private final int durabilityPerFactor;
        Type(EquipmentSlot slot, String name, int durabilityPerFactor) { this.slot = slot; this.name = name; this.durabilityPerFactor = durabilityPerFactor; }
        public int getDurability(int factor) { return durabilityPerFactor * factor; }
        public EquipmentSlot getSlot() { return slot; }
        public String getName() { return name; }
    }
}
