// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.ai.attributes.Attribute (plain host stand-in, not the real class).
package net.minecraft.world.entity.ai.attributes;

public class Attribute {
    private final double defaultValue;
    private boolean syncable;
    private final String descriptionId;

    protected Attribute(String descriptionId, double defaultValue) { this.descriptionId = descriptionId; this.defaultValue = defaultValue; }
    public double getDefaultValue() { return defaultValue; }
    public Attribute setSyncable(boolean s) { this.syncable = s; return this; }
    public Attribute m_22084_(boolean s) { return setSyncable(s); }
    public double sanitizeValue(double v) { return v; }
    public double m_6740_(double v) { return sanitizeValue(v); }
    public String getDescriptionId() { return descriptionId; }
    @Override public String toString() { return descriptionId; }
}
