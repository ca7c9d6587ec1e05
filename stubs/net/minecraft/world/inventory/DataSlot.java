// Stand-in for Minecraft 1.20.1's net.minecraft.world.inventory.DataSlot (plain host stand-in, not the real class).
package net.minecraft.world.inventory;

public abstract class DataSlot {
    private int prevValue;
    public abstract int get();
    public abstract void set(int value);
    public static DataSlot standalone() {
        return new DataSlot() { private int v; @Override public int get() { return v; } @Override public void set(int value) { v = value; } };
    }
    public static DataSlot forContainer(ContainerData data, int index) {
        return new DataSlot() { @Override public int get() { return data.get(index); } @Override public void set(int value) { data.set(index, value); } };
    }
    public boolean checkAndClearUpdateFlag() { int v = get(); boolean changed = v != prevValue; prevValue = v; return changed; }
}
