// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.BowItem (plain host stand-in, not the real class).
package net.minecraft.world.item;

public class BowItem extends ProjectileWeaponItem {
    public BowItem(Properties props) { super(props); }
    @Override public int m_8105_(ItemStack stack) { return 72000; }
    @Override public UseAnim m_6164_(ItemStack stack) { return UseAnim.BOW; }
}
