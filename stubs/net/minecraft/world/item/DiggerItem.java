// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.DiggerItem (plain host stand-in, not the real class).
package net.minecraft.world.item;

import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/** A tool that mines the blocks of its tag faster and takes 1 damage per block. */
public class DiggerItem extends TieredItem {
    private final TagKey<Block> blocks;
    protected final float speed;
    private final float attackDamageBaseline;

    public DiggerItem(float damage, float speed, Tier tier, TagKey<Block> blocks, Properties props) {
        super(tier, props);
        this.blocks = blocks; this.speed = tier.getSpeed(); this.attackDamageBaseline = damage + tier.getAttackDamageBonus();
    }
    @Override public float m_8102_(ItemStack stack, BlockState state) { return state.is(blocks) ? speed : 1.0F; }
    @Override public boolean m_8096_(BlockState state) { return state.is(blocks); }
}
