// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.TieredItem (plain host stand-in, not the real class).
package net.minecraft.world.item;

public class TieredItem extends Item {
    private final Tier tier;
    public TieredItem(Tier tier, Properties props) { super(props.defaultDurability(tier.getUses())); this.tier = tier; }
}
