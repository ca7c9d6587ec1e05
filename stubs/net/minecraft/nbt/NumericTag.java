// Stand-in for Minecraft 1.20.1's net.minecraft.nbt.NumericTag (plain host stand-in, not the real class).
package net.minecraft.nbt;

/** A numeric NBT value. */
public abstract class NumericTag implements Tag {
    public abstract long getAsLong();
    public abstract int getAsInt();
    public abstract short getAsShort();
    public abstract byte getAsByte();
    public abstract double getAsDouble();
    public abstract float getAsFloat();
    public abstract Number getAsNumber();
    @Override public String toString() { return getAsString(); }
}
