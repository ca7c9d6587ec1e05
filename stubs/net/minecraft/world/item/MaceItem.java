// Stand-in for Minecraft 1.21's net.minecraft.world.item.MaceItem (plain host stand-in, not the real class).
package net.minecraft.world.item;

public class MaceItem extends Item {
    public MaceItem(Properties props) { super(props); }
}
