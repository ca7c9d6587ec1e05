/*
 * A three-block-tall ventilator. The lower part holds the block entity, and the middle and upper
 * parts are body blocks with the same facing. Placement first checks that there is room for both
 * body blocks, and placing a base then fills them in. Removing any part removes the others that
 * still match, and the base spills its stock. Clicks on any part go to the base through basePos,
 * where filters are inserted or contents are taken. Collision and outline shapes for each part and
 * facing are built once into a static table.
 */
package com.veltera.overgrownvegetation.survival.vent;

import com.veltera.overgrownvegetation.corruption.pushback.AbsentWards;
import com.veltera.overgrownvegetation.registry.ModLey;
import com.veltera.overgrownvegetation.registry.ModVent;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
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
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

public class VentBlock extends BaseEntityBlock {
    public static final BooleanProperty RUNNING = BooleanProperty.m_61465_("running");
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.f_54117_;
    /**
     * Each state is one of the three stacked blocks; the part's offset is its height in blocks
     * above the base.
     */
    public static final EnumProperty<Part> PART = EnumProperty.m_61587_("part", Part.class);

    public enum Part implements StringRepresentable {
        LOWER("lower", 0),
        MIDDLE("middle", 1),
        UPPER("upper", 2);

        private final String name;
        public final int offset;

        private Part(String name, int offset) {
            this.name = name;
            this.offset = offset;
        }

        /**
         * Any offset other than 0 or 1, including negatives or 3, maps to UPPER.
         */
        static Part at(int offset) {
            return offset == 0 ? LOWER : (offset == 1 ? MIDDLE : UPPER);
        }

        /**
         * Gives the lowercase name that the part property uses for this value.
         */
        public String m_7912_() {
            return this.name;
        }
    }

    /**
     * Indexed first by part, then by horizontal facing; it is filled completely in the static
     * block below before any state can look it up.
     */
    private static final Map<Part, Map<Direction, VoxelShape>> SHAPES = new EnumMap<>(Part.class);

    static {
        // Local boxes are authored for a northward ventilator and rotated per facing below.
        SHAPES.put(Part.LOWER, rotations(new double[][] {
                {0, 0, 0, 16, 14, 16},
                {2, 14, 2, 14, 16, 14}
        }));
        SHAPES.put(Part.MIDDLE, rotations(new double[][] {
                {1, 0, 1, 15, 14, 15},
                {0, 14, 0, 16, 16, 16}
        }));
        SHAPES.put(Part.UPPER, rotations(new double[][] {
                {0, 0, 0, 16, 9, 16},
                {6, 9, 11, 10, 16, 16}
        }));
    }

    /**
     * Turns each box, in sixteenths of a block, into one shape per horizontal facing, leaving Y
     * unchanged. For example, the upper nozzle {6,9,11,10,16,16} spans x 6..10 and z 0..5 facing
     * south, x 0..5 and z 6..10 facing east, and x 11..16 and z 6..10 facing west.
     */
    private static Map<Direction, VoxelShape> rotations(double[][] boxes) {
        Map<Direction, VoxelShape> shapes = new EnumMap<>(Direction.class);
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            // Starts from an empty shape so that the boxes can be unioned one by one.
            VoxelShape shape = Shapes.m_83040_();
            for (double[] box : boxes) {
                double minX = box[0], minZ = box[2], maxX = box[3], maxZ = box[5];
                double rotatedMinX;
                double rotatedMaxX;
                double rotatedMinZ;
                double rotatedMaxZ;

                switch (direction) {
                    case SOUTH -> {
                        rotatedMinX = 16.0D - maxX;
                        rotatedMaxX = 16.0D - minX;
                        rotatedMinZ = 16.0D - maxZ;
                        rotatedMaxZ = 16.0D - minZ;
                    }
                    case EAST -> {
                        rotatedMinX = 16.0D - maxZ;
                        rotatedMaxX = 16.0D - minZ;
                        rotatedMinZ = minX;
                        rotatedMaxZ = maxX;
                    }
                    case WEST -> {
                        rotatedMinX = minZ;
                        rotatedMaxX = maxZ;
                        rotatedMinZ = 16.0D - maxX;
                        rotatedMaxZ = 16.0D - minX;
                    }
                    // NORTH falls here and keeps the boxes as authored.
                    default -> {
                        rotatedMinX = minX;
                        rotatedMaxX = maxX;
                        rotatedMinZ = minZ;
                        rotatedMaxZ = maxZ;
                    }
                }
                // Block.box scales the pixel coordinates to block units, and the result is unioned
                // with the boxes so far.
                shape = Shapes.m_83110_(shape, Block.m_49796_(
                        rotatedMinX, box[1], rotatedMinZ, rotatedMaxX, box[4], rotatedMaxZ));
            }
            // Optimized once here, so each lookup returns a finished shape.
            shapes.put(direction, shape.m_83296_());
        }
        return shapes;
    }

    public VentBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // New states default to an idle, north-facing base.
        m_49959_(f_49792_.m_61090_()
                .m_61124_(RUNNING, false)
                .m_61124_(FACING, Direction.NORTH)
                .m_61124_(PART, Part.LOWER));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(RUNNING, FACING, PART);
    }

    /** Position of the lower part (the block entity's home). */
    public static BlockPos basePos(BlockPos pos, BlockState state) {
        // Steps down by the part's offset, so an UPPER at y=66 gives 64; a state without the part
        // property is returned unchanged.
        return state.m_61138_(PART) ? pos.m_6625_(state.m_61143_(PART).offset) : pos;
    }

    @Override
    public RenderShape m_7514_(BlockState state) {
        // Only the lower part renders; the middle and upper parts are invisible.
        return state.m_61143_(PART) == Part.LOWER ? RenderShape.ENTITYBLOCK_ANIMATED : RenderShape.INVISIBLE;
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Returns the precomputed shape for this part and facing; nothing is built per call.
        return SHAPES.get(state.m_61143_(PART)).get(state.m_61143_(FACING));
    }

    @Override
    @Nullable
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        // Only the base gets a block entity, so every part must resolve to the base to reach the
        // ventilator's state.
        return state.m_61143_(PART) == Part.LOWER ? new VentBlockEntity(pos, state) : null;
    }

    @Override
    @Nullable
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state, BlockEntityType<T> type) {
        // Ticks only on the server and only for the base; the helper returns null when the
        // requested type is not the ventilator type.
        return (!level.f_46443_ && state.m_61143_(PART) == Part.LOWER)
                ? m_152132_(type, ModVent.VENTILATOR_BE.get(), (l, p, s, be) -> VentBlockEntity.serverTick(l, p, s, be))
                : null;
    }

    /** The two body blocks above the base are within the build height and free to occupy. */
    public static boolean hasRoom(LevelReader level, BlockPos basePos, BlockPlaceContext context, BlockState state) {
        // Checks offsets 1 and 2 only, because the base position itself is checked by normal
        // placement. It fails at or above the build height, on a block that cannot be replaced, or
        // where the body state would intersect an entity.
        for (int i = 1; i < 3; i++) {
            BlockPos above = basePos.m_6630_(i);
            if (above.m_123342_() >= level.m_151558_()
                    || !level.m_8055_(above).m_60629_(context)
                    || !level.m_45752_(state.m_61124_(PART, Part.at(i)), above, CollisionContext.m_82749_())) {
                return false;
            }
        }
        return true;
    }

    @Override
    @Nullable
    public BlockState m_5573_(BlockPlaceContext context) {
        // The facing is opposite the placer's horizontal direction, so the front faces them;
        // returning null cancels placement when the body does not fit.
        BlockState state = m_49966_().m_61124_(FACING, context.m_8125_().m_122424_());
        return hasRoom(context.m_43725_(), context.m_8083_(), context, state) ? state : null;
    }

    @Override
    public void m_6807_(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        super.m_6807_(state, level, pos, oldState, movedByPiston);
        // Skipped when the block was already a ventilator, such as when only RUNNING changes, or
        // when a body part is placed. This way only a newly placed base spawns the body, and
        // placing body parts does not chain.
        if (oldState.m_60713_(this) || state.m_61143_(PART) != Part.LOWER) {
            return;
        }
        for (int i = 1; i < 3; i++) {
            BlockPos above = pos.m_6630_(i);
            // Stops at the build limit, which can leave a stack shorter than three blocks.
            if (above.m_123342_() >= level.m_151558_()) {
                break;
            }
            // Body parts copy the base's facing but always start not running; flag 3 updates
            // neighbours and sends the change to clients.
            level.m_7731_(above,
                    state.m_61124_(PART, Part.at(i)).m_61124_(RUNNING, false),
                    3);
        }
    }

    /** Restores missing or mismatched body parts above an intact base; returns how many were placed. */
    public static int repairParts(Level level, BlockPos basePos, BlockState baseState) {
        // Only works from a base; any other state gives 0.
        if (!baseState.m_61138_(PART) || baseState.m_61143_(PART) != Part.LOWER) return 0;
        // Sized 3 so the index equals the offset; index 0 is never set.
        boolean[] needsRepair = new boolean[3];
        for (int i = 1; i < 3; i++) {
            BlockPos above = basePos.m_6630_(i);
            if (above.m_123342_() >= level.m_151558_()) return 0;
            BlockState actual = level.m_8055_(above);
            // A position needs repair if it holds another block, the wrong part or a different
            // facing. If that occupant cannot be replaced, the whole repair returns 0 before
            // anything is placed. The check runs over both positions first and placement happens
            // second, so it never does half a repair. Example: air in the middle and a correct
            // upper part returns 1.
            if (!actual.m_60713_(baseState.m_60734_())
                    || actual.m_61143_(PART).offset != i
                    || actual.m_61143_(FACING) != baseState.m_61143_(FACING)) {
                if (!actual.m_247087_()) return 0;
                needsRepair[i] = true;
            }
        }
        int repaired = 0;
        for (int i = 1; i < 3; i++) {
            if (!needsRepair[i]) continue;
            level.m_7731_(basePos.m_6630_(i),
                    baseState.m_61124_(PART, Part.at(i)).m_61124_(RUNNING, false),
                    3);
            repaired++;
        }
        return repaired;
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moving) {
        // Runs only when the block becomes a different block, so state changes such as toggling
        // RUNNING keep the structure.
        if (!state.m_60713_(newState.m_60734_())) {
            if (state.m_61143_(PART) == Part.LOWER) {
                if (level.m_7702_(pos) instanceof VentBlockEntity vent) {
                    // Called before the stock is read, just as the interaction handlers do before
                    // using the ventilator.
                    vent.settleIfAway();
                    // Spill the stock.
                    for (ItemStack stack : vent.stock().all()) {
                        Containers.m_18992_(level, pos.m_123341_() + 0.5, pos.m_123342_() + 0.5,
                                pos.m_123343_() + 0.5, stack);
                    }
                    // Cleared after spilling, so the items exist only as the dropped stacks.
                    vent.stock().clear();
                }
                if (level instanceof ServerLevel serverLevel) {
                    // Done for the base position only, and only on the server.
                    AbsentWards.forget(serverLevel, pos, true);
                }
            }
            // Runs for whichever part broke, so breaking the middle or upper part also takes down
            // the base and its contents.
            removeOtherParts(level, pos, state);
        }
        super.m_6810_(state, level, pos, newState, moving);
    }

    private void removeOtherParts(Level level, BlockPos pos, BlockState state) {
        // Walks offsets 0 to 2 from the base and skips the position already being removed.
        BlockPos base = basePos(pos, state);
        Direction facing = state.m_61143_(FACING);
        for (int i = 0; i < 3; i++) {
            BlockPos other = base.m_6630_(i);
            if (other.equals(pos)) continue;
            BlockState otherState = level.m_8055_(other);
            // Removes only blocks that still match this ventilator's part offset and facing, so a
            // neighbouring ventilator is left alone. Flag 35 is 3 plus 32, which suppresses drops,
            // so the body parts drop no items.
            if (otherState.m_60713_(this) && otherState.m_61143_(PART).offset == i && otherState.m_61143_(FACING) == facing) {
                level.m_7731_(other, Blocks.f_50016_.m_49966_(), 35);
                // 2001: block break particles and sound
                level.m_46796_(2001, other, Block.m_49956_(otherState));
            }
        }
    }

    @Override
    public BlockState m_6843_(BlockState state, Rotation rotation) {
        // Only the facing rotates; part and running are kept.
        return state.m_61124_(FACING, rotation.m_55954_(state.m_61143_(FACING)));
    }

    @Override
    public BlockState m_6943_(BlockState state, Mirror mirror) {
        // The mirror is converted to a rotation of the current facing and applied to the whole
        // state.
        return state.m_60717_(mirror.m_54846_(state.m_61143_(FACING)));
    }

    @Nullable
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        if (stack.m_150930_(ModLey.WIRE.get())) {
            return InteractionResult.PASS; // leave wire use to the item
        }
        BlockPos base = basePos(pos, state);
        if (AirFilters.isFilter(stack) && level.m_7702_(base) instanceof VentBlockEntity vent) {
            if (AirFilters.clogged(stack)) {
                if (!level.f_46443_) {
                    player.m_5661_(Component.m_237115_("message.overgrown_vegetation.ley_ventilator.filter_clogged"), true);
                }
                // Reports success on the client and consume on the server, so the hand swings
                // without the server acting twice.
                return InteractionResult.m_19078_(level.f_46443_);
            }
            if (!level.f_46443_) {
                vent.settleIfAway();
                // Copies just one filter; the held stack is reduced separately below, and never
                // for creative players.
                ItemStack single = stack.m_255036_(1);
                ItemStack swapped = ItemStack.f_41583_;
                if (vent.filter().m_41619_() || AirFilters.clogged(vent.filter())) {
                    swapped = vent.filter();
                    vent.setFilter(single);
                } else if (!vent.addSpareByHand(single)) {
                    swapped = vent.filter();
                    vent.setFilter(single);
                }
                if (!player.m_150110_().f_35937_) {
                    stack.m_41774_(1);
                }
                // A returned filter that does not fit in the inventory is dropped at the player.
                if (!swapped.m_41619_() && !player.m_150109_().m_36054_(swapped)) {
                    player.m_36176_(swapped, false);
                }
                level.m_5594_(null, base, SoundEvents.f_11678_, SoundSource.BLOCKS, 0.8f, 1.1f);
                player.m_5661_(vent.info(), true);
            }
            return InteractionResult.m_19078_(level.f_46443_);
        }
        return null;
    }

    /**
     * Only sneaking takes contents out; a plain click just shows the ventilator's info. Taken
     * stacks that do not fit in the inventory are dropped at the player.
     */
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        BlockPos base = basePos(pos, state);
        if (level.m_7702_(base) instanceof VentBlockEntity vent) {
            if (!level.f_46443_) {
                vent.settleIfAway();
                List<ItemStack> taken = player.m_6144_() ? vent.takeByHand() : List.of();
                if (!taken.isEmpty()) {
                    for (ItemStack stack : taken) {
                        if (!player.m_150109_().m_36054_(stack)) {
                            player.m_36176_(stack, false);
                        }
                    }
                    level.m_5594_(null, base, SoundEvents.f_11678_, SoundSource.BLOCKS, 0.8f, 0.9f);
                }
                player.m_5661_(vent.info(), true);
            }
            return InteractionResult.m_19078_(level.f_46443_);
        }
        return InteractionResult.PASS;
    }

    @Override
    public void m_6402_(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        super.m_6402_(level, pos, state, placer, stack);
        // On the server, a player who places the block is shown its info at once; the block entity
        // is found at pos because the placed block is the base.
        if (!level.f_46443_ && placer instanceof Player player
                && level.m_7702_(pos) instanceof VentBlockEntity vent) {
            player.m_5661_(vent.info(), true);
        }
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // The held-item path is tried first. The empty-hand path runs only for the main hand, so a
        // click handled per hand does not show info or take items twice.
        InteractionResult used = useItemOn(player.m_21120_(hand), state, level, pos, player, hand, hit);
        if (used != null) return used;
        return hand == InteractionHand.MAIN_HAND ? useWithoutItem(state, level, pos, player, hit) : InteractionResult.PASS;
    }
}
