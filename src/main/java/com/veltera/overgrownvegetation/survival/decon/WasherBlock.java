/*
 * A horizontal washer machine block that faces its placer, exposes a RUNNING flag and hands the
 * real work to WasherBlockEntity, whose ticker runs only on the server. A player click enters
 * through m_6227_, which tries useItemOn with the held stack first; a null result falls through to
 * useWithoutItem, which runs for the main hand only. Item insertion, extraction, messages and
 * sounds happen only on the server side, while both sides return the same sided result. Contents
 * are spilled when the block is replaced by a different block.
 */
package com.veltera.overgrownvegetation.survival.decon;

import com.veltera.overgrownvegetation.registry.ModDecon;
import com.veltera.overgrownvegetation.registry.ModLey;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/** The 洗瓶器 — takes washable items by hand, washes them with Forge Energy, and hands the results
 *  back. It faces the placer and carries a RUNNING state for its animation. */
public class WasherBlock extends BaseEntityBlock {

    /**
     * Written by the block entity's tick so the animation controller can read it from the
     * client-side state.
     */
    public static final BooleanProperty RUNNING = BooleanProperty.m_61465_("running");
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.f_54117_;

    /**
     * Boxes are in sixteenths for the north-facing model: a full base plate, a 14×10×14 body and a
     * thin rear post on the +z edge; rotations() precomputes one array entry per horizontal
     * facing.
     */
    private static final VoxelShape[] COLLISION = rotations(Shapes.m_83124_(
            Block.m_49796_(0, 0, 0, 16, 2, 16),
            Block.m_49796_(1, 2, 1, 15, 12, 15),
            Block.m_49796_(7, 2, 15, 9, 16, 16)));
    /**
     * Same boxes as COLLISION plus one extra top-rear box, so the targeting outline covers a part
     * that entities do not collide with.
     */
    private static final VoxelShape[] OUTLINE = rotations(Shapes.m_83124_(
            Block.m_49796_(0, 0, 0, 16, 2, 16),
            Block.m_49796_(1, 2, 1, 15, 12, 15),
            Block.m_49796_(7, 2, 15, 9, 16, 16),
            Block.m_49796_(2, 13, 13, 14, 15, 16)));

    public WasherBlock(BlockBehaviour.Properties props) {
        super(props);
        // The default state is idle and facing north, the orientation in which the shape boxes are
        // authored.
        this.m_49959_(this.f_49792_.m_61090_()
                .m_61124_(RUNNING, false)
                .m_61124_(FACING, Direction.NORTH));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(RUNNING, FACING);
    }

    @Override
    public BlockState m_5573_(BlockPlaceContext ctx) {
        // Faces the opposite of the placer's horizontal direction, so the front points back toward
        // the player.
        return this.m_49966_().m_61124_(FACING, ctx.m_8125_().m_122424_());
    }

    @Override
    public BlockState m_6843_(BlockState state, Rotation rotation) {
        return state.m_61124_(FACING, rotation.m_55954_(state.m_61143_(FACING)));
    }

    @Override
    public BlockState m_6943_(BlockState state, Mirror mirror) {
        return state.m_60717_(mirror.m_54846_(state.m_61143_(FACING)));
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext th) {
        return OUTLINE[state.m_61143_(FACING).m_122416_()];
    }

    @Override
    public VoxelShape m_5939_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext th) {
        return COLLISION[state.m_61143_(FACING).m_122416_()];
    }

    /** The north-facing shape turned to each horizontal direction, indexed by 2D data value. */
    static VoxelShape[] rotations(VoxelShape shape) {
        // Indexed by the facing's 2D data value, matching the lookups in the two shape methods.
        VoxelShape[] res = new VoxelShape[4];
        for (Direction facing : Direction.Plane.HORIZONTAL) {
            // A one-element array lets the lambda replace the accumulated shape, because a
            // captured local cannot be reassigned.
            VoxelShape[] buffer = new VoxelShape[]{Shapes.m_83040_()};
            shape.m_83286_((minX, minY, minZ, maxX, maxY, maxZ) -> {
                double cur;
                // y0/y1 actually hold x bounds. NORTH has no case, so the boxes pass through
                // unchanged.
                double y0 = minX,
                        z0 = minZ,
                        y1 = maxX,
                        z1 = maxZ;
                switch (facing) {
                    // A 180° turn mirrors both x and z. Example: the post at x 7/16..9/16, z
                    // 15/16..1 becomes z 0..1/16 and stays at x 7/16..9/16.
                    case SOUTH -> {
                        y0 = 1.0 - maxX;
                        y1 = 1.0 - minX;
                        z0 = 1.0 - maxZ;
                        z1 = 1.0 - minZ;
                    }
                    // A quarter turn: the new x is the old z and the new z is 1 minus the old x.
                    // The post becomes x 15/16..1, z 7/16..9/16.
                    case WEST -> {
                        cur = y0;
                        y0 = minZ;
                        z0 = 1.0 - y1;
                        y1 = maxZ;
                        z1 = 1.0 - cur;
                    }
                    // The other quarter turn: the new x is 1 minus the old z and the new z is the
                    // old x, so the post lands at x 0..1/16.
                    case EAST -> {
                        cur = y0;
                        y0 = 1.0 - z1;
                        z0 = cur;
                        cur = y1;
                        y1 = 1.0 - minZ;
                        z1 = cur;
                    }
                }
                buffer[0] = Shapes.m_83110_(buffer[0], Shapes.m_83048_(y0, minY, z0, y1, maxY, z1));
            });
            // Stored once per facing, so no shape is built per query.
            res[facing.m_122416_()] = buffer[0].m_83296_();
        }
        return res;
    }

    @Override
    public RenderShape m_7514_(BlockState state) {
        return RenderShape.MODEL;
    }

    @Nullable
    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new WasherBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state, BlockEntityType<T> type) {
        // The client receives no ticker; all work and RUNNING updates come from the server.
        return level.f_46443_ ? null : m_152132_(type, ModDecon.WASHER_BE.get(),
                (lv, pos, st, be) -> WasherBlockEntity.serverTick(lv, pos, st, be));
    }

    // Washable items go into the input slots; worn-out filters are refused; anything else returns null
    // so the empty-hand use can run.
    @Nullable
    protected InteractionResult useItemOn(ItemStack held, BlockState state, Level level, BlockPos pos, Player player,
            InteractionHand hand, BlockHitResult hit) {
        // Wire returns PASS instead of null, so holding it also skips the empty-hand path.
        if (held.m_150930_(ModLey.WIRE.get())) {
            return InteractionResult.PASS;
        }
        if (level.m_7702_(pos) instanceof WasherBlockEntity be) {
            if (Decon.kind(level, held) != Decon.Kind.NONE) {
                if (!level.f_46443_) {
                    // A copy is inserted and the hand is then replaced by the returned leftover.
                    // Players whose ability flag f_35937_ is set keep their stack unchanged.
                    ItemStack overflow = be.insert(held.m_41777_());
                    if (!player.m_150110_().f_35937_) {
                        player.m_21008_(hand, overflow);
                    }
                    level.m_5594_(null, pos, SoundEvents.f_11781_, SoundSource.BLOCKS, 0.5f, 1.2f);
                    player.m_5661_(be.info(), true);
                }
                // Both sides return a result, so the click counts as handled even though only the
                // server changes state.
                return InteractionResult.m_19078_(level.f_46443_);
            }
            // Worn-out filters are not accepted here.
            if (Decon.filterWornOut(held)) {
                if (!level.f_46443_) {
                    player.m_5661_(Component.m_237115_("message.overgrown_vegetation.decon.filter_worn_out"), true);
                }
                return InteractionResult.m_19078_(level.f_46443_);
            }
        }
        // null signals m_6227_ to try the empty-hand use.
        return null;
    }

    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
            BlockHitResult hit) {
        if (level.m_7702_(pos) instanceof WasherBlockEntity be) {
            if (!level.f_46443_) {
                // Without sneaking, the click only shows the status line.
                if (player.m_6144_()) {
                    // sneaking: take the outputs, or the inputs if there are no outputs.
                    for (ItemStack stack : be.takeAll()) {
                        // Stacks that do not fit the inventory are dropped at the player rather
                        // than lost.
                        if (!player.m_150109_().m_36054_(stack)) {
                            player.m_36176_(stack, false);
                        }
                    }
                    level.m_5594_(null, pos, SoundEvents.f_12019_, SoundSource.BLOCKS, 0.4f, 1.0f);
                }
                player.m_5661_(be.info(), true);
            }
            return InteractionResult.m_19078_(level.f_46443_);
        }
        // A position without a WasherBlockEntity lets the click pass on.
        return InteractionResult.PASS;
    }

    @Override
    public void m_6402_(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        super.m_6402_(level, pos, state, placer, stack);
        // Confirms placement with the status readout, on the server only.
        if (!level.f_46443_ && placer instanceof Player player && level.m_7702_(pos) instanceof WasherBlockEntity be) {
            player.m_5661_(be.info(), true);
        }
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moving) {
        // Spills the contents only when the block itself changes. RUNNING or FACING changes keep
        // the same block, so the tick's state updates do not empty the machine.
        if (!state.m_60713_(newState.m_60734_()) && level.m_7702_(pos) instanceof WasherBlockEntity be) {
            for (int i = 0; i < be.items().getSlots(); i++) {
                ItemStack stack = be.items().getStackInSlot(i);
                if (!stack.m_41619_()) {
                    Containers.m_18992_(level, pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5,
                            stack);
                    // Each slot is cleared after its stack is spawned, so the handler no longer
                    // holds the dropped items.
                    be.items().setStackInSlot(i, ItemStack.f_41583_);
                }
            }
        }
        super.m_6810_(state, level, pos, newState, moving);
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player,
            InteractionHand hand, BlockHitResult hit) {
        InteractionResult result = useItemOn(player.m_21120_(hand), state, level, pos, player, hand, hit);
        if (result != null) {
            return result;
        }
        // The empty-hand path runs for the main hand only. Without this, one click could trigger
        // it twice, once per hand.
        return hand == InteractionHand.MAIN_HAND
                ? useWithoutItem(state, level, pos, player, hit)
                : InteractionResult.PASS;
    }
}
