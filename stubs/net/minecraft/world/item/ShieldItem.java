// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.ShieldItem (plain host stand-in, not the real class).
package net.minecraft.world.item;

public class ShieldItem extends Item {
    public ShieldItem(Properties props) { super(props); }
    @Override public UseAnim m_6164_(ItemStack stack) { return UseAnim.BLOCK; }
    @Override public int m_8105_(ItemStack stack) { return 72000; }
}
