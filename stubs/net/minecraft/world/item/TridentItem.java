// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.TridentItem (plain host stand-in, not the real class).
package net.minecraft.world.item;

public class TridentItem extends Item {
    public TridentItem(Properties props) { super(props); }
    @Override public UseAnim m_6164_(ItemStack stack) { return UseAnim.SPEAR; }
}
