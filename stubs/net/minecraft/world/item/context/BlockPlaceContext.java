// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.context.BlockPlaceContext (plain host stand-in, not the real class).
package net.minecraft.world.item.context;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;

public class BlockPlaceContext extends UseOnContext {
    private final BlockPos relativePos;
    protected boolean replaceClicked = true;

    public BlockPlaceContext(Player player, InteractionHand hand, ItemStack stack, BlockHitResult hit) { this(player.level(), player, hand, stack, hit); }
    public BlockPlaceContext(UseOnContext ctx) { this(ctx.getLevel(), ctx.getPlayer(), ctx.getHand(), ctx.getItemInHand(), ctx.getHitResult()); }
    protected BlockPlaceContext(Level level, Player player, InteractionHand hand, ItemStack stack, BlockHitResult hit) {
        super(level, player, hand, stack, hit);
        this.relativePos = hit.getBlockPos().relative(hit.getDirection());
        this.replaceClicked = level.getBlockState(hit.getBlockPos()).canBeReplaced(this);
    }
    @Override public BlockPos getClickedPos() { return replaceClicked ? super.getClickedPos() : relativePos; }
    public boolean canPlace() { return m_7059_(); }
    public boolean m_7059_() { return replaceClicked || getLevel().getBlockState(getClickedPos()).canBeReplaced(this); }
    /** The six directions, nearest to the player's look first. */
    public Direction[] getNearestLookingDirections() { return m_6232_(); }
    public Direction[] m_6232_() {
        Direction[] dirs = getPlayer() == null ? Direction.values() : Direction.orderedByNearest(getPlayer());
        if (replaceClicked) return dirs;
        Direction face = getClickedFace();
        Direction[] out = new Direction[dirs.length];
        int i = 0;
        out[i++] = face.getOpposite();
        for (Direction d : dirs) if (d != face.getOpposite()) out[i++] = d;
        return out;
    }
    /**
     * Gives the player's horizontal facing here, never UP or DOWN; the game gives the first
     * direction ordered nearest the look, which can be vertical.
     */
    public Direction getNearestLookingDirection() { return getHorizontalDirection(); }
}
