// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.ProjectileWeaponItem (plain host stand-in, not the real class).
package net.minecraft.world.item;

public abstract class ProjectileWeaponItem extends Item {
    public ProjectileWeaponItem(Properties props) { super(props); }
}
