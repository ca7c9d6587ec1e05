/*
 * Overgrown doors, trapdoors, fence gates, buttons and levers keep their vanilla behaviour, but
 * several hooks first pass through shared static helpers. A hand use calls gate, which returns
 * null to let the vanilla super method toggle the block, or a result that ends the interaction. An
 * item use calls shear first, and only a PASS result reaches vanilla item handling. Default and
 * placement states use overgrown to set OVERGROWTH to 3. Random ticks run only while growing
 * holds, and OvergrownContainers.regrow receives a setter that writes the new state: both door
 * halves for Door, or the single block for the others.
 */
package com.veltera.overgrownvegetation.covered;

import com.veltera.overgrownvegetation.block.OvergrownContainers;
import com.veltera.overgrownvegetation.block.OvergrownDoorBlock;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.ButtonBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.LeverBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockSetType;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.WoodType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.common.ToolActions;

/**
 * Overgrown variants of the vanilla interactables: doors, trapdoors, fence gates, buttons and levers.
 * Each subclasses its vanilla block and adds the overgrowth stage property. While overgrown, opening or
 * pressing has to get past {@link OvergrownContainers#tryOpen}; shears revert the block to its vanilla
 * state, and the overgrowth regrows on random ticks.
 */
public final class CoveredInteractables
{
    /**
     * Only static helpers and the nested block classes live here, so the holder itself is never
     * instantiated.
     */
    private CoveredInteractables()
    {
    }


    /**
     * The gate shared by every interactable: when the action would open or press the block and it has
     * any overgrowth, the attempt goes through {@link OvergrownContainers#tryOpen}. Returns null when
     * the vanilla logic should proceed, SUCCESS on the client, and CONSUME when it is stuck.
     */
    @Nullable
    private static InteractionResult gate(BlockState state, Level level, BlockPos pos, Player player,
                                          boolean wavesTowardVisuallyOpen, String stuckMessageKey)
    {
        // Callers pass !OPEN or !POWERED as the flag, so closing a door or gate, or using an
        // already powered button or lever, skips the check. An overgrowth of 0 also skips it.
        if (wavesTowardVisuallyOpen
            && state.getValue(OvergrownContainers.OVERGROWTH) > 0)
        {
            // The client answers SUCCESS without asking tryOpen and without running the vanilla
            // toggle, so only the server decides whether the block actually moves.
            if (level.isClientSide)
            {
                return InteractionResult.SUCCESS;
            }
            // If tryOpen succeeds, the result is null and the caller runs its vanilla super
            // method, which performs the toggle. If it fails, CONSUME ends the use with the state
            // unchanged. The message key is handed on so a door can report "stuck" while a button
            // or lever reports "stuck_move".
            return OvergrownContainers.tryOpen(level, pos, state, player,
                stuckMessageKey)
                ? null : InteractionResult.CONSUME;
        }
        // Null means the caller should run the vanilla interaction unchanged.
        return null;
    }

    /**
     * Placed interactables start fully overgrown.
     */
    @Nullable
    private static BlockState placedOvergrown(@Nullable BlockState state)
    {
        // Vanilla placement may return null when the block cannot be placed there. That null is
        // passed on as a refusal rather than dereferenced.
        return state == null ? null : overgrown(state);
    }

    /**
     * Shears on an interactable that has a vanilla counterpart revert it to that vanilla block;
     * anything else falls through to the default interaction.
     */
    private static ItemInteractionResult shear(ItemStack stack, BlockState state, Level level,
                                              BlockPos pos, Player player, InteractionHand hand)
    {
        // Two conditions must both hold: the held stack must support the Forge shears-harvest
        // action, and CoveredBlocks must know a vanilla block for this one. If either fails, the
        // return is PASS, and each subclass then falls back to its vanilla useItemOn.
        if (!stack.canPerformAction(ToolActions.SHEARS_HARVEST)
            || CoveredBlocks.vanillaOf(state.getBlock()) == null)
        {
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }
        // The client reports success without touching the world. The block swap and the shear
        // effects happen only on the server.
        if (level.isClientSide)
        {
            return ItemInteractionResult.SUCCESS;
        }
        // The block is reverted before the shear effects run. The server then returns CONSUME,
        // which each subclass turns into an InteractionResult through result().
        revert(level, pos, state);
        OvergrownContainers.shearEffects(stack, level, pos, player, hand);
        return ItemInteractionResult.CONSUME;
    }

    /**
     * Swaps the block for its vanilla state. For doors the other half is swapped first, then this
     * block; any scheduled tick is carried over to the new state.
     */
    private static void revert(Level level, BlockPos pos, BlockState state)
    {
        // UPDATE_KNOWN_SHAPE stops neighbour shape updates, so the door half swapped first is not
        // reshaped against the half that is still the covered block.
        int flags = Block.UPDATE_NEIGHBORS | Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE;
        if (state.hasProperty(DoorBlock.HALF))
        {
            // A lower half pairs with the block above, and an upper half pairs with the block
            // below.
            BlockPos otherPos = state.getValue(DoorBlock.HALF) == DoubleBlockHalf.LOWER ? pos.above() : pos.below();
            BlockState otherState = level.getBlockState(otherPos);
            // The other position is swapped only when it holds this same covered block. Anything
            // else there is left alone.
            if (otherState.is(state.getBlock()))
            {
                // vanillaState is given the other half's own state, so that half's own HALF value
                // comes from its own state rather than this one's.
                level.setBlock(otherPos, CoveredBlocks.vanillaState(otherState), flags);
            }
        }
        // This position is written second, after its partner, so both halves are already vanilla
        // when this write lands.
        BlockState vanillaState = CoveredBlocks.vanillaState(state);
        level.setBlock(pos, vanillaState, flags);
        // The tick is carried after setBlock and receives both the old and the new state, so the
        // new block keeps any tick the covered block had pending.
        CoveredBlocks.carryScheduledTick(level, pos, state, vanillaState);
    }

    /**
     * Only states below overgrowth 3 report random ticks. For example, a door at 1 keeps ticking
     * and regrowing, while one at 3 is skipped by the random-tick loop.
     */
    private static boolean growing(BlockState state)
    {
        return state.getValue(OvergrownContainers.OVERGROWTH) < 3;
    }

    private static BlockState overgrown(BlockState state)
    {
        // 3 is the value that growing treats as full, and it is also the value every placed or
        // default state receives.
        return state.setValue(OvergrownContainers.OVERGROWTH, 3);
    }


    /**
     * An overgrown door. Opening is gated both by hand use and through {@link DoorBlock#setOpen}.
     */
    public static class Door extends DoorBlock
    {
        public Door(BlockSetType type, Properties properties)
        {
            // The Block constructor builds the state definition through the overridden
            // createBlockStateDefinition. OVERGROWTH therefore already exists on the default state
            // that is rewritten on the next line.
            super(type, properties);
            // default state is fully overgrown
            this.registerDefaultState(CoveredInteractables.overgrown(this.defaultBlockState()));
        }


        @Override
        protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder)
        {
            // Vanilla door properties are added first. OVERGROWTH is appended to them, and every
            // getValue on it in this file relies on it being present.
            super.createBlockStateDefinition(builder);
            builder.add(OvergrownContainers.OVERGROWTH);
        }

        @Override
        @Nullable
        public BlockState getStateForPlacement(BlockPlaceContext context)
        {
            // Vanilla placement decides facing, half, hinge and open state. Only the overgrowth is
            // then forced to its full value.
            return CoveredInteractables.placedOvergrown(super.getStateForPlacement(context));
        }

        /**
         * For block set types that cannot be opened by hand, the gate is skipped and result stays
         * null, so vanilla handling applies unchanged.
         */
        @Override
        protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                                   Player player, BlockHitResult hitResult)
        {
            // stuck only blocks opening; closing is always allowed
            InteractionResult result = this.type().canOpenByHand()
                ? CoveredInteractables.gate(state, level, pos, player,
                    !state.getValue(OPEN),
                    "message.overgrown_vegetation.overgrown_container.stuck")
                : null;
            // A null result from gate, or from the skipped branch, hands the click to vanilla
            // DoorBlock, which does the real toggle.
            return result != null ? result : super.useWithoutItem(state, level, pos, player, hitResult);
        }

        @Override
        public void setOpen(@Nullable Entity entity, Level level, BlockState state, BlockPos pos, boolean open)
        {
            // setOpen is the path used when something other than this block's hand use opens the
            // door, so it is checked here as well. Only a server-side change from closed to open
            // is checked, and tryOpen receives no player. Closing, repeated opening and client
            // calls go straight to vanilla.
            if (open && !state.getValue(OPEN) && !level.isClientSide
                && !OvergrownContainers.tryOpen(level, pos, state, null))
            {
                return; // covered and stuck: opening refused
            }
            super.setOpen(entity, level, state, pos, open);
        }


        @Override
        protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                                  Player player, InteractionHand hand, BlockHitResult hitResult)
        {
            // Any result other than PASS means shear handled the click, either as client SUCCESS
            // or server CONSUME, and it is converted with result(). PASS falls through to vanilla
            // item use.
            ItemInteractionResult result = CoveredInteractables.shear(stack, state, level, pos, player, hand);
            return result != ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION ? result.result()
                : super.useItemOn(stack, state, level, pos, player, hand, hitResult);
        }

        @Override
        protected boolean isRandomlyTicking(BlockState state)
        {
            // A fully overgrown door reports no random ticks.
            return CoveredInteractables.growing(state);
        }

        /**
         * Regrowth updates both halves of the door.
         */
        @Override
        protected void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random)
        {
            OvergrownContainers.regrow(state, level, pos, random, OvergrownDoorBlock::setBothHalves);
        }
    }


    /**
     * An overgrown trapdoor; hand opening is gated while overgrown.
     */
    public static class TrapDoor extends TrapDoorBlock
    {
        /**
         * The super constructor has already added OVERGROWTH through the overridden state
         * definition, so the default can be rewritten.
         */
        public TrapDoor(BlockSetType type, Properties properties)
        {
            super(type, properties);
            // default state is fully overgrown
            this.registerDefaultState(CoveredInteractables.overgrown(this.defaultBlockState()));
        }


        @Override
        protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder)
        {
            super.createBlockStateDefinition(builder);
            builder.add(OvergrownContainers.OVERGROWTH);
        }

        @Override
        @Nullable
        public BlockState getStateForPlacement(BlockPlaceContext context)
        {
            return CoveredInteractables.placedOvergrown(super.getStateForPlacement(context));
        }

        @Override
        protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                                   Player player, BlockHitResult hitResult)
        {
            // The trapdoor reads its type through getType(), while Door uses type(). In both, set
            // types that cannot be opened by hand skip the gate.
            InteractionResult result = this.getType().canOpenByHand()
                ? CoveredInteractables.gate(state, level, pos, player,
                    !state.getValue(OPEN),
                    "message.overgrown_vegetation.overgrown_container.stuck")
                : null;
            return result != null ? result : super.useWithoutItem(state, level, pos, player, hitResult);
        }

        @Override
        protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                                  Player player, InteractionHand hand, BlockHitResult hitResult)
        {
            ItemInteractionResult result = CoveredInteractables.shear(stack, state, level, pos, player, hand);
            return result != ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION ? result.result()
                : super.useItemOn(stack, state, level, pos, player, hand, hitResult);
        }

        @Override
        protected boolean isRandomlyTicking(BlockState state)
        {
            return CoveredInteractables.growing(state);
        }

        @Override
        protected void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random)
        {
            // A trapdoor is one block, so regrowth writes only this position.
            OvergrownContainers.regrow(state, level, pos, random, OvergrownContainers::setSingle);
        }
    }


    /**
     * An overgrown fence gate; opening by hand is gated while overgrown.
     */
    public static class FenceGate extends FenceGateBlock
    {
        public FenceGate(WoodType type, Properties properties)
        {
            // The super constructor has already added OVERGROWTH through the overridden state
            // definition, so the default can be rewritten.
            super(type, properties);
            // default state is fully overgrown
            this.registerDefaultState(CoveredInteractables.overgrown(this.defaultBlockState()));
        }


        @Override
        protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder)
        {
            super.createBlockStateDefinition(builder);
            builder.add(OvergrownContainers.OVERGROWTH);
        }

        @Override
        public BlockState getStateForPlacement(BlockPlaceContext context)
        {
            // This override has no @Nullable annotation, but placedOvergrown still passes a null
            // vanilla result straight through.
            return CoveredInteractables.placedOvergrown(super.getStateForPlacement(context));
        }

        @Override
        protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                                   Player player, BlockHitResult hitResult)
        {
            // There is no block set check here. Every closed gate with any overgrowth goes through
            // gate.
            InteractionResult result = CoveredInteractables.gate(state, level, pos, player,
                !state.getValue(OPEN),
                "message.overgrown_vegetation.overgrown_container.stuck");
            return result != null ? result : super.useWithoutItem(state, level, pos, player, hitResult);
        }

        @Override
        protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                                  Player player, InteractionHand hand, BlockHitResult hitResult)
        {
            ItemInteractionResult result = CoveredInteractables.shear(stack, state, level, pos, player, hand);
            return result != ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION ? result.result()
                : super.useItemOn(stack, state, level, pos, player, hand, hitResult);
        }

        @Override
        protected boolean isRandomlyTicking(BlockState state)
        {
            return CoveredInteractables.growing(state);
        }

        @Override
        protected void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random)
        {
            // The fence gate regrows as a single block.
            OvergrownContainers.regrow(state, level, pos, random, OvergrownContainers::setSingle);
        }
    }


    /**
     * An overgrown button; pressing by hand is gated while overgrown, releasing is not.
     */
    public static class Button extends ButtonBlock
    {
        public Button(BlockSetType type, int ticksToStayPressed, Properties properties)
        {
            // The super constructor has already added OVERGROWTH through the overridden state
            // definition, so the default can be rewritten.
            super(type, ticksToStayPressed, properties);
            // default state is fully overgrown
            this.registerDefaultState(CoveredInteractables.overgrown(this.defaultBlockState()));
        }


        @Override
        protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder)
        {
            super.createBlockStateDefinition(builder);
            builder.add(OvergrownContainers.OVERGROWTH);
        }

        @Override
        @Nullable
        public BlockState getStateForPlacement(BlockPlaceContext context)
        {
            return CoveredInteractables.placedOvergrown(super.getStateForPlacement(context));
        }

        @Override
        protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                                   Player player, BlockHitResult hitResult)
        {
            // Pressing an unpowered button is gated. Once POWERED is true, the click goes straight
            // to vanilla ButtonBlock. The stuck_move message key is used here instead of stuck.
            InteractionResult result = CoveredInteractables.gate(state, level, pos, player,
                !state.getValue(POWERED),
                "message.overgrown_vegetation.overgrown_container.stuck_move");
            return result != null ? result : super.useWithoutItem(state, level, pos, player, hitResult);
        }

        @Override
        protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                                  Player player, InteractionHand hand, BlockHitResult hitResult)
        {
            ItemInteractionResult result = CoveredInteractables.shear(stack, state, level, pos, player, hand);
            return result != ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION ? result.result()
                : super.useItemOn(stack, state, level, pos, player, hand, hitResult);
        }

        @Override
        protected boolean isRandomlyTicking(BlockState state)
        {
            return CoveredInteractables.growing(state);
        }

        @Override
        protected void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random)
        {
            // The button regrows as a single block.
            OvergrownContainers.regrow(state, level, pos, random, OvergrownContainers::setSingle);
        }
    }


    /**
     * An overgrown lever; flipping it on is gated while overgrown.
     */
    public static class Lever extends LeverBlock
    {
        public Lever(Properties properties)
        {
            // The super constructor has already added OVERGROWTH through the overridden state
            // definition, so the default can be rewritten.
            super(properties);
            // default state is fully overgrown
            this.registerDefaultState(CoveredInteractables.overgrown(this.defaultBlockState()));
        }


        @Override
        protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder)
        {
            super.createBlockStateDefinition(builder);
            builder.add(OvergrownContainers.OVERGROWTH);
        }

        @Override
        @Nullable
        public BlockState getStateForPlacement(BlockPlaceContext context)
        {
            return CoveredInteractables.placedOvergrown(super.getStateForPlacement(context));
        }

        @Override
        protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                                   Player player, BlockHitResult hitResult)
        {
            // Only switching an unpowered lever on is gated. Switching a powered lever off always
            // reaches vanilla LeverBlock, even when it is fully overgrown.
            InteractionResult result = CoveredInteractables.gate(state, level, pos, player,
                !state.getValue(POWERED),
                "message.overgrown_vegetation.overgrown_container.stuck_move");
            return result != null ? result : super.useWithoutItem(state, level, pos, player, hitResult);
        }

        @Override
        protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                                  Player player, InteractionHand hand, BlockHitResult hitResult)
        {
            ItemInteractionResult result = CoveredInteractables.shear(stack, state, level, pos, player, hand);
            return result != ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION ? result.result()
                : super.useItemOn(stack, state, level, pos, player, hand, hitResult);
        }

        @Override
        protected boolean isRandomlyTicking(BlockState state)
        {
            return CoveredInteractables.growing(state);
        }

        @Override
        protected void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random)
        {
            // The lever regrows as a single block.
            OvergrownContainers.regrow(state, level, pos, random, OvergrownContainers::setSingle);
        }
    }
}
