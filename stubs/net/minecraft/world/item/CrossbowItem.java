// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.CrossbowItem (plain host stand-in, not the real class).
package net.minecraft.world.item;

public class CrossbowItem extends ProjectileWeaponItem {
    public CrossbowItem(Properties props) { super(props); }
    /** Whether the crossbow holds a loaded projectile (its "Charged" tag). */
    public static boolean m_40932_(ItemStack stack) { return stack.getTag() != null && stack.getTag().getBoolean("Charged"); }
    @Override public UseAnim m_6164_(ItemStack stack) { return UseAnim.CROSSBOW; }
    /** Ticks to load the crossbow (the stand-in knows no Quick Charge, so always the base time). */
    public static int getChargeDuration(ItemStack stack) { return 25; }
    /** Held to load: the charge time and a few ticks more. */
    @Override public int m_8105_(ItemStack stack) { return getChargeDuration(stack) + 3; }
}
