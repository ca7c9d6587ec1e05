// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.CrossbowItem (plain host stand-in, not the real class).
package net.minecraft.world.item;

public class CrossbowItem extends ProjectileWeaponItem {
    public CrossbowItem(Properties props) { super(props); }
    /** Whether the crossbow holds a loaded projectile (its "Charged" tag). */
    public static boolean m_40932_(ItemStack stack) { return stack.getTag() != null && stack.getTag().getBoolean("Charged"); }
    @Override public UseAnim m_6164_(ItemStack stack) { return UseAnim.CROSSBOW; }
}
