package com.veltera.overgrownvegetation.block;

import com.veltera.overgrownvegetation.config.OvergrownVegetationConfig;
import com.veltera.overgrownvegetation.corruption.CorruptionRegistry;
import com.veltera.overgrownvegetation.registry.ModBlocks;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraftforge.common.ToolActions;

/**
 * Corruption behavior for converted containers (chests, barrels, doors).
 *
 * <p>{@link #OVERGROWTH} is the container's wilt stage. The higher it is, the more likely the
 * container is stuck and refuses to open. Shears instantly clear the wilt, and it slowly creeps
 * back on random ticks.
 */
public final class OvergrownContainers {
    /**
     * The wilt stage. Shared by all three converted containers; a fully corrupted container sits at
     * {@link #MAX_LEVEL} and is the most likely to be stuck.
     */
    public static final IntegerProperty OVERGROWTH = IntegerProperty.m_61631_("overgrowth", 0, 3);

    private OvergrownContainers() {
    }

    /** The highest wilt stage (fully corrupted). */
    public static final int MAX_LEVEL = 3;

    /** Translation key for the "it won't budge" message, shown while stuck and resisting. */
    public static final String STUCK_MESSAGE = "message.overgrown_vegetation.overgrown_container.stuck";

    /** Distinct "it won't even move" message key. */
    public static final String STUCK_MOVE_MESSAGE = "message.overgrown_vegetation.overgrown_container.stuck_move";

    /**
     * True only for the two vanilla blocks that corruptedStateFor turns into the overgrown chest
     * and barrel. Doors convert in corruptedStateFor but are not matched here.
     */
    public static boolean isConvertibleContainer(BlockState state) {
        return state.m_60713_(Blocks.f_50087_) || state.m_60713_(Blocks.f_50618_);
    }

    /**
     * Returns the overgrown replacement for a door, chest or barrel state, or null for anything
     * else. Properties shared with the source carry over through copyMatchingProperties.
     */
    @Nullable
    public static BlockState corruptedStateFor(BlockState source) {
        Block overgrown;
        // A door must pass both the tag check and the DoorBlock class check.
        if (source.m_204336_(BlockTags.f_13095_) && source.m_60734_() instanceof net.minecraft.world.level.block.DoorBlock) {
            overgrown = ModBlocks.OVERGROWN_DOOR.get();
        } else if (source.m_60713_(Blocks.f_50087_)) {
            overgrown = ModBlocks.OVERGROWN_CHEST.get();
        } else if (source.m_60713_(Blocks.f_50618_)) {
            overgrown = ModBlocks.OVERGROWN_BARREL.get();
        } else {
            return null;
        }

        // Every converted container lands at the fully-corrupted stage.
        return CorruptionRegistry.copyMatchingProperties(source, overgrown.m_49966_())
                .m_61124_(OVERGROWTH, MAX_LEVEL);
    }

    /**
     * Writes an already converted state in place. Returns false, leaving the world untouched, when
     * newState is none of the three overgrown blocks.
     */
    public static boolean placeConverted(LevelAccessor level, BlockPos pos, BlockState oldState,
            BlockState newState, int flags) {
        // Both states must be doors so the HALF handling below applies.
        if (newState.m_60734_() instanceof net.minecraft.world.level.block.DoorBlock
                && oldState.m_60734_() instanceof net.minecraft.world.level.block.DoorBlock) {
            placeDoor(level, pos, oldState, newState, flags);
            return true;
        }
        if (newState.m_60713_(ModBlocks.OVERGROWN_CHEST.get())) {
            placeChest(level, pos, oldState, newState, flags);
            return true;
        }
        if (newState.m_60713_(ModBlocks.OVERGROWN_BARREL.get())) {
            replaceKeepingContents(level, pos, newState, flags);
            return true;
        }
        return false;
    }

    /**
     * Converts a door half and, when found, its other half too. Without the second write the door
     * would be half vanilla and half overgrown.
     */
    private static void placeDoor(LevelAccessor level, BlockPos pos, BlockState oldState,
            BlockState newState, int flags) {
        // A state without the HALF property is written as it is.
        if (!oldState.m_61138_(net.minecraft.world.level.block.DoorBlock.f_52730_)) {
            level.m_7731_(pos, newState, flags);
            return;
        }

        DoubleBlockHalf half = oldState.m_61143_(net.minecraft.world.level.block.DoorBlock.f_52730_);
        // The partner sits above a lower half and below an upper one.
        BlockPos otherPos = half == DoubleBlockHalf.LOWER ? pos.m_7494_() : pos.m_7495_();
        // Read before this half is replaced, so the check below sees the partner as it was.
        BlockState otherOldState = level.m_8055_(otherPos);

        level.m_7731_(pos, newState.m_61124_(net.minecraft.world.level.block.DoorBlock.f_52730_, half), flags);
        // Only a partner of the same source block with the opposite half is converted. Anything
        // else at otherPos is left alone.
        if (otherOldState.m_60734_() == oldState.m_60734_() && otherOldState.m_61138_(net.minecraft.world.level.block.DoorBlock.f_52730_)
                && otherOldState.m_61143_(net.minecraft.world.level.block.DoorBlock.f_52730_) != half) {
            // The partner keeps its own properties and half, and lands at MAX_LEVEL like this
            // half.
            BlockState otherNewState = CorruptionRegistry.copyMatchingProperties(otherOldState, newState)
                    .m_61124_(net.minecraft.world.level.block.DoorBlock.f_52730_,
                            otherOldState.m_61143_(net.minecraft.world.level.block.DoorBlock.f_52730_));
            if (otherNewState.m_61138_(OVERGROWTH)) {
                otherNewState = otherNewState.m_61124_(OVERGROWTH, MAX_LEVEL);
            }
            level.m_7731_(otherPos, otherNewState, flags);
        }
    }

    /**
     * Converts this chest half with its items, then the other half of a double chest with that
     * half's own items.
     */
    private static void placeChest(LevelAccessor level, BlockPos pos, BlockState oldState,
            BlockState newState, int flags) {
        // Single chests, and states without the TYPE property, have no partner.
        if (!oldState.m_61138_(ChestBlock.f_51479_) || oldState.m_61143_(ChestBlock.f_51479_) == ChestType.SINGLE) {
            replaceKeepingContents(level, pos, newState, flags);
            return;
        }

        Direction facing = ChestBlock.m_51584_(oldState);
        BlockPos otherPos = pos.m_121945_(facing);
        // Read before this half is replaced, so the check below sees the partner as it was.
        BlockState otherOldState = level.m_8055_(otherPos);
        replaceKeepingContents(level, pos, newState, flags);
        // The neighbour counts as the partner only if it is the same source block, is itself part
        // of a double chest and points back at this one.
        if (otherOldState.m_60713_(Blocks.f_50087_) && otherOldState.m_61138_(ChestBlock.f_51479_)
                && otherOldState.m_61143_(ChestBlock.f_51479_) != ChestType.SINGLE
                && ChestBlock.m_51584_(otherOldState) == facing.m_122424_()) {
            BlockState otherNewState = CorruptionRegistry.copyMatchingProperties(
                    otherOldState, ModBlocks.OVERGROWN_CHEST.get().m_49966_())
                            .m_61124_(OVERGROWTH, MAX_LEVEL);
            replaceKeepingContents(level, otherPos, otherNewState, flags);
        }
    }

    /**
     * Replaces the block at pos and moves its block entity data to the new block entity. Contents
     * carry over only when both the old and the new block have a block entity.
     */
    private static void replaceKeepingContents(LevelAccessor level, BlockPos pos,
            BlockState newState, int flags) {
        BlockEntity oldEntity = level.m_7702_(pos);
        CompoundTag saved = null;
        if (oldEntity != null) {
            // Taken before anything is cleared, so the tag still holds the items and any loot
            // table setting.
            saved = oldEntity.m_187482_();
            if (oldEntity instanceof RandomizableContainerBlockEntity loot) {
                // With the loot table and the items cleared, removing the old block has no loot to
                // roll and no items to spill. The items now live only in saved.
                loot.m_59626_(null, 0L);
            }
            if (oldEntity instanceof Container container) {
                container.m_6211_();
            }
        }

        level.m_7731_(pos, newState, flags);

        BlockEntity newEntity = level.m_7702_(pos);
        if (saved != null && newEntity != null) {
            // Marked changed so the loaded data gets saved.
            newEntity.m_142466_(saved);
            newEntity.m_6596_();
        }
    }

    // ---------------------------------------------------------------- stuck + open

    /**
     * Chance that an overgrown container is found stuck and refuses to open, scaled by how
     * overgrown it is: none once the last vines came off, {@code overgrownContainerStuckChanceAtMax}
     * once fully corrupted, and linearly in between.
     */
    public static double stuckChance(int overgrowth) {
        if (overgrowth <= 0) {
            return 0.0D;
        }
        // Math.min caps the stage at MAX_LEVEL. With a configured maximum of 0.6, stage 1 gives
        // 0.2, stage 2 gives 0.4 and stage 3 gives 0.6.
        return OvergrownVegetationConfig.COMMON.overgrownContainerStuckChanceAtMax.get()
                * Math.min(overgrowth, MAX_LEVEL) / MAX_LEVEL;
    }

    /**
     * Whether this overgrown container opens. A stuck container sends the player the "it won't
     * open" message instead. Blocks without the overgrowth property always pass.
     */
    public static boolean tryOpen(Level level, BlockPos pos, BlockState state, @Nullable Player player) {
        return tryOpen(level, pos, state, player, STUCK_MESSAGE);
    }

    /**
     * As {@link #tryOpen} but with an explicit stuck {@code message}.
     */
    public static boolean tryOpen(Level level, BlockPos pos, BlockState state, @Nullable Player player,
            String message) {
        if (!state.m_61138_(OVERGROWTH)) {
            return true;
        }
        double chance = stuckChance(state.m_61143_(OVERGROWTH));
        // Stuck with probability chance. At 0.4, a roll of 0.7 opens and a roll of 0.3 sticks. A
        // chance of 0 skips the roll.
        if (chance <= 0.0D || level.f_46441_.m_188500_() >= chance) {
            return true;
        }
        stuckFeedback(level, pos, player, message);
        return false;
    }

    /**
     * The "it won't open / move" feedback: a sound, particles and the stuck message for the player.
     * No stuck state is tracked; each try rolls anew.
     */
    public static void stuckFeedback(Level level, BlockPos pos, @Nullable Player player) {
        stuckFeedback(level, pos, player, STUCK_MESSAGE);
    }

    /**
     * Feedback only: the caller is what refuses the open.
     */
    public static void stuckFeedback(Level level, BlockPos pos, @Nullable Player player, String message) {
        // Pitch falls between 0.45 and 0.55. With a null player, the clicking player hears the
        // sound too.
        level.m_5594_(null, pos, SoundEvents.f_12627_, SoundSource.BLOCKS, 1.0F,
                0.45F + level.f_46441_.m_188501_() * 0.1F);
        // Particles are sent only from the server side.
        if (level instanceof ServerLevel server) {
            server.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, Blocks.f_50191_.m_49966_()),
                    pos.m_123341_() + 0.5D, pos.m_123342_() + 0.5D, pos.m_123343_() + 0.5D,
                    8, 0.3D, 0.3D, 0.3D, 0.0D);
        }
        // A null player, as on an open with no player, gets sound and particles but no message.
        if (player != null) {
            player.m_5661_(Component.m_237115_(message), true);
        }
    }

    // ---------------------------------------------------------------- shears + regrowth

    /** Sets a container's wilt level, keeping any multi-block sibling in step. */
    @FunctionalInterface
    public interface LevelSetter {
        void set(Level level, BlockPos pos, BlockState state, int overgrowth);
    }

    /**
     * Shared shears interaction for all three containers: a hit with shears instantly strips the
     * wilt back to zero. {@code setter} keeps any multi-block sibling in sync. Returns the result if
     * handled, or null to fall through.
     */
    @Nullable
    public static InteractionResult tryShear(ItemStack stack, BlockState state, Level level, BlockPos pos,
            Player player, InteractionHand hand, LevelSetter setter) {
        // Null lets the normal use run. This covers items that aren't shears and blocks without
        // the wilt property.
        if (!stack.canPerformAction(ToolActions.SHEARS_HARVEST) || !state.m_61138_(OVERGROWTH)) {
            return null;
        }
        // A container that is already clean is left alone, and the shears are not worn.
        if (state.m_61143_(OVERGROWTH) <= 0) {
            return null;
        }
        // The client reports success without changing anything. The server does the clearing.
        if (level.f_46443_) {
            return InteractionResult.SUCCESS;
        }

        // Goes through setter so a door's other half is cleared as well.
        setter.set(level, pos, state, 0);
        shearEffects(stack, level, pos, player, hand);
        return InteractionResult.CONSUME;
    }

    public static void shearEffects(ItemStack stack, Level level, BlockPos pos, Player player,
            InteractionHand hand) {
        // Wear the shears by one point, breaking them in the used hand if they run out.
        stack.m_41622_(1, player, wearer ->
                wearer.m_21166_(hand == InteractionHand.MAIN_HAND
                        ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND));
        // With a null player, everyone nearby hears the sound, including the shearer.
        level.m_5594_(null, pos, SoundEvents.f_184217_, SoundSource.BLOCKS, 1.0F, 1.0F);
        if (level instanceof ServerLevel server) {
            server.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, Blocks.f_152544_.m_49966_()),
                    pos.m_123341_() + 0.5D, pos.m_123342_() + 0.5D, pos.m_123343_() + 0.5D,
                    16, 0.35D, 0.35D, 0.35D, 0.0D);
        }
        // Emits a game event at pos with the player as the source.
        level.m_142346_(player, GameEvent.f_157781_, pos);
    }

    /**
     * Slowly re-corrupts a container whose vines have come off — each call rolls for one more
     * wilt level, so left alone it creeps back towards fully corrupted. A fully corrupted container
     * can't corrupt any further, and a configured chance of {@code 0} blocks regrowth entirely.
     * {@code setter} keeps multi-block siblings in sync.
     */
    public static void regrow(BlockState state, ServerLevel level, BlockPos pos,
            RandomSource random, LevelSetter setter) {
        if (!state.m_61138_(OVERGROWTH)) {
            return;
        }
        int overgrowth = state.m_61143_(OVERGROWTH);
        if (overgrowth >= MAX_LEVEL) {
            return; // already fully corrupted — nothing left to corrupt into
        }
        // Each successful roll moves one stage. At a chance of 0.05 a stage takes about 20 calls
        // on average, so going from 0 to 3 takes about 60.
        double chance = OvergrownVegetationConfig.COMMON.overgrownContainerRegrowChance.get();
        if (chance <= 0.0D || random.m_188500_() >= chance) {
            return;
        }
        // Goes through setter so both halves of a door regrow together.
        setter.set(level, pos, state, overgrowth + 1);
    }

    /** Sets one container's wilt level with a full update, without touching siblings. */
    public static void setSingle(Level level, BlockPos pos, BlockState state, int overgrowth) {
        // Flag 3 updates neighbours and sends the change to clients.
        level.m_7731_(pos, state.m_61124_(OVERGROWTH, overgrowth), 3);
    }
}
