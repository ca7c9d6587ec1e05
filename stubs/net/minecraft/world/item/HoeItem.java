// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.HoeItem (plain host stand-in, not the real class).
package net.minecraft.world.item;

import net.minecraft.tags.BlockTags;

public class HoeItem extends DiggerItem {
    public HoeItem(Tier tier, int damage, float speed, Properties props) { super(damage, speed, tier, BlockTags.MINEABLE_WITH_HOE, props); }
}
