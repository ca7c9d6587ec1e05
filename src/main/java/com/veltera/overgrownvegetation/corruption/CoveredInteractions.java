package com.veltera.overgrownvegetation.corruption;

import com.veltera.overgrownvegetation.block.OvergrownContainers;
import com.veltera.overgrownvegetation.data.DesignData;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ButtonBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.LeverBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraftforge.common.Tags;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Covered doors, trapdoors, fence gates, buttons and levers may jam when used; other covered
 * blocks cannot be used at all.
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class CoveredInteractions {

    private CoveredInteractions() {}

    /**
     * NOT means the block is never used while covered; ACTIVATING clicks may jam; RETURNING clicks
     * always go through.
     */
    public enum Movable { NOT, ACTIVATING, RETURNING }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onRightClickBlock(final PlayerInteractEvent.RightClickBlock event) {
        // Shears are handled by CoverPeel.
        if (event.getItemStack().m_204117_(Tags.Items.SHEARS)) return;
        final Level level = event.getLevel();
        final BlockPos pos = event.getPos();
        final BlockState state = level.m_8055_(pos);
        if (!covered(level, pos, state)) return;
        final Movable movable = movable(state);
        // Returning clicks are never jammed, so a covered door, gate or switch can always be
        // closed or released.
        if (movable == Movable.RETURNING) return;
        if (movable == Movable.NOT) {
            // Covered blocks that cannot move are not used.
            event.setUseBlock(Event.Result.DENY);
            return;
        }
        // The client always reports SUCCESS without rolling, so the jam outcome is decided only on
        // the server.
        if (level.f_46443_) {
            // The client swallows the click; the server rolls the jam.
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
            return;
        }
        // Passing the roll in lets mob door opening reuse the same check with its own roll.
        if (stuck(level, pos, state, event.getEntity(), level.f_46441_.m_188500_())) {
            event.setCanceled(true);
            // A jam consumes the click without using the block; a non-jam leaves the event
            // untouched.
            event.setCancellationResult(InteractionResult.CONSUME);
        }
    }

    /**
     * Returns true and gives the stuck feedback when {@code roll} is below the configured stuck
     * chance. Used by both player clicks and mob door opening.
     */
    public static boolean stuck(final Level level, final BlockPos pos, final BlockState state,
                                @Nullable final Player player, final double roll) {
        // Jams when roll is below stuckChance, e.g. chance 0.25 jams rolls 0.0 to just under 0.25.
        // A chance of 0 or less never jams.
        if (roll >= DesignData.cover().stuckChance()) return false;
        // Doors, trapdoors and fence gates get the stuck message; buttons and levers get
        // stuck_move.
        final boolean door = state.m_60734_() instanceof DoorBlock
                || state.m_60734_() instanceof TrapDoorBlock
                || state.m_60734_() instanceof FenceGateBlock;
        OvergrownContainers.stuckFeedback(level, pos, player, door
                ? "message.overgrown_vegetation.overgrown_container.stuck"
                : "message.overgrown_vegetation.overgrown_container.stuck_move");
        return true;
    }

    /** Whether a mob's attempt to open a closed, covered door is blocked by a jam. */
    public static boolean mobOpenBlocked(@Nullable final Entity mob, final Level level, final BlockState state,
                                         final BlockPos pos, final boolean mobOpen, final double roll) {
        // Without a mob opening, or on the client side, nothing is blocked.
        if (!mobOpen || level.f_46443_) return false;
        // Doors that cannot be opened by hand are left alone.
        if (!(state.m_60734_() instanceof DoorBlock) || state.m_61143_(DoorBlock.f_52727_)
                || !((DoorBlock) state.m_60734_()).m_278711_().f_278463_()
                || !covered(level, pos, state)) return false;
        // Feedback names a player only when the mob is one; otherwise it is given with null.
        return stuck(level, pos, state, mob instanceof Player player ? player : null, roll);
    }

    /** Classifies what a click on the block would do. */
    public static Movable movable(final BlockState state) {
        if (state.m_60734_() instanceof DoorBlock) {
            // Doors that fail this check are NOT, so they cannot be used at all while covered.
            return ((DoorBlock) state.m_60734_()).m_278711_().f_278463_()
                    ? open(state) : Movable.NOT;
        }
        if (state.m_60734_() instanceof TrapDoorBlock) {
            // This one trapdoor block is always NOT.
            return state.m_60713_(Blocks.f_50376_)
                    ? Movable.NOT : open(state);
        }
        if (state.m_60734_() instanceof FenceGateBlock) return open(state);
        if (state.m_60734_() instanceof ButtonBlock || state.m_60734_() instanceof LeverBlock) {
            // A powered switch is returning; an unpowered one is being activated.
            return state.m_61143_(BlockStateProperties.f_61448_) ? Movable.RETURNING : Movable.ACTIVATING;
        }
        return Movable.NOT;
    }

    private static Movable open(final BlockState state) {
        return state.m_61143_(BlockStateProperties.f_61446_) ? Movable.RETURNING : Movable.ACTIVATING;
    }

    public static boolean covered(final Level level, final BlockPos pos, final BlockState state) {
        if (OvergrownLayerData.isCovered(level, pos)) return true;
        // A door also counts as covered when its other half is covered.
        if (state.m_60734_() instanceof DoorBlock && state.m_61138_(DoorBlock.f_52730_)) {
            return OvergrownLayerData.isCovered(level, state.m_61143_(DoorBlock.f_52730_) == DoubleBlockHalf.LOWER
                    ? pos.m_7494_() : pos.m_7495_());
        }
        return false;
    }
}
