// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.BundleItem (plain host stand-in, not the real class).
package net.minecraft.world.item;

public class BundleItem extends Item {
    public BundleItem(Properties props) { super(props); }
}
