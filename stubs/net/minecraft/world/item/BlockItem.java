// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.BlockItem (plain host stand-in, not the real class).
package net.minecraft.world.item;

import net.minecraft.world.level.block.Block;

public class BlockItem extends Item {
    private final Block block;
    public BlockItem(Block block, Properties props) { super(props); this.block = block; registerBlockItem(block, this); }
    public Block getBlock() { return block; }
    public Block m_40614_() { return getBlock(); }
    /** The context placement happens in (null refuses placement). */
    public net.minecraft.world.item.context.BlockPlaceContext m_7732_(net.minecraft.world.item.context.BlockPlaceContext ctx) { return ctx; }
    /** Places the block where the context points, using one item unless the player builds instantly; FAIL when the spot can't take it. */
    public net.minecraft.world.InteractionResult place(net.minecraft.world.item.context.BlockPlaceContext ctx) { return m_40576_(ctx); }
    public net.minecraft.world.InteractionResult m_40576_(net.minecraft.world.item.context.BlockPlaceContext ctx) {
        if (!ctx.canPlace()) return net.minecraft.world.InteractionResult.FAIL;
        net.minecraft.world.item.context.BlockPlaceContext at = m_7732_(ctx);
        if (at == null) return net.minecraft.world.InteractionResult.FAIL;
        net.minecraft.world.level.block.state.BlockState state = block.getStateForPlacement(at);
        if (state == null || !state.canSurvive(at.getLevel(), at.getClickedPos())) return net.minecraft.world.InteractionResult.FAIL;
        at.getLevel().setBlock(at.getClickedPos(), state, 11);
        if (at.getPlayer() == null || !at.getPlayer().getAbilities().f_35937_) at.getItemInHand().shrink(1);
        return net.minecraft.world.InteractionResult.sidedSuccess(at.getLevel().isClientSide());
    }
    @Override public net.minecraft.world.InteractionResult m_6225_(net.minecraft.world.item.context.UseOnContext ctx) {
        return place(new net.minecraft.world.item.context.BlockPlaceContext(ctx));
    }
}
