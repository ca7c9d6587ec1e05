// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.AxeItem (plain host stand-in, not the real class).
package net.minecraft.world.item;

import net.minecraft.tags.BlockTags;

public class AxeItem extends DiggerItem {
    public AxeItem(Tier tier, float damage, float speed, Properties props) { super(damage, speed, tier, BlockTags.MINEABLE_WITH_AXE, props); }
}
