/*
 * Implements a liana block whose shape, harvesting and removal are all driven by data on its
 * CorruptedLianaBlockEntity: primary, parent, child, secondary-segment and light-block positions.
 * The shape comes from the block entity's climb path and is cached on that entity. Right-clicking
 * resolves the primary liana and drops one vine fruit from the nearest ripe droop. Sword attacks
 * and shear use cut the block, while player breaking goes through the normal destroy path. Every
 * removal path first resolves the primary, then walks the recorded positions so segments, matching
 * light-position blocks and child vines go with it. Any segment block can be mapped back to its
 * primary by scanning the block entities in nearby chunks.
 */
package com.veltera.overgrownvegetation.block;

import com.veltera.overgrownvegetation.config.OvergrownVegetationConfig;
import com.veltera.overgrownvegetation.perf.ChunkEdgeGuard;
import com.veltera.overgrownvegetation.registry.ModBlockEntities;
import com.veltera.overgrownvegetation.registry.ModItems;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ShearsItem;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.common.ToolActions;

import org.jetbrains.annotations.Nullable;

/**
 * A liana backed by a {@link CorruptedLianaBlockEntity}. When the block entity
 * has a climb, the block's shape is built from the climb path and cached on
 * the block entity; otherwise a small centered cube is used.
 */
public class CorruptedLianaBlock extends BaseEntityBlock {
    /**
     * Fallback shape, a cube spanning 4 to 12 on each axis of the block. It is used when there is
     * no climb or when the climb path yields no marker shape.
     */
    private static final VoxelShape SHAPE = Block.m_49796_(4, 4, 4, 12, 12, 12);
    /**
     * Distance passed to findNearestRipeDroop, both for the clicked hit location and for the block
     * center in the client search.
     */
    private static final double HARVEST_REACH = 3.0;
    /**
     * Ring radius of the segment search in primaryOf: 2 rings around the home chunk cover a 5x5
     * area of 25 chunks.
     */
    private static final int SEGMENT_SEARCH_CHUNKS = 2;

    public CorruptedLianaBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public VoxelShape m_5940_(BlockState blockState, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Only a block entity that has a climb gets a path-derived shape; every other case falls
        // through to the fixed cube.
        if (level.m_7702_(pos) instanceof CorruptedLianaBlockEntity lianaBlockEntity && lianaBlockEntity.hasClimb()) {
            VoxelShape shape = lianaBlockEntity.getShapeCache();
            if (shape == null) {
                // The marker thickness scales with the climb: a climb scale of 1.0 gives 1.0 *
                // 0.25 + 0.04 = 0.29.
                shape = LianaSegmentBlock.markerShape(lianaBlockEntity.getClimbPath(), 5,
                        lianaBlockEntity.getClimbScale() * 0.25F + 0.04);
                // When markerShape yields null, the fallback cube is cached instead, so later
                // calls return it without rebuilding.
                if (shape == null) {
                    shape = SHAPE;
                }
                lianaBlockEntity.setShapeCache(shape);
            }
            return shape;
        }
        return SHAPE;
    }

    @Override
    public boolean m_7420_(BlockState blockState, BlockGetter level, BlockPos pos) {
        return true;
    }

    @Override
    public int m_7753_(BlockState blockState, BlockGetter level, BlockPos pos) {
        return 0;
    }

    @Override
    public @Nullable BlockEntity m_142194_(BlockPos pos, BlockState blockState) {
        return new CorruptedLianaBlockEntity(pos, blockState);
    }

    @Override
    public @Nullable <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState blockState, BlockEntityType<T> type) {
        // No ticker is returned on the client, so CorruptedLianaBlockEntity.serverTick runs only
        // on the server side.
        if (level.m_5776_()) return null;
        // The helper only returns the ticker when the requested type matches the registered
        // OVERGROWN_LIANA type.
        return m_152132_(type, ModBlockEntities.OVERGROWN_LIANA.get(),
                (l, p, s, be) -> CorruptedLianaBlockEntity.serverTick(l, p, s, be));
    }

    protected InteractionResult useWithoutItem(BlockState blockState, Level level, BlockPos pos, Player player,
                                               BlockHitResult hit) {
        return harvest(level, pos, hit);
    }

    static InteractionResult harvest(Level level, BlockPos pos, BlockHitResult hit) {
        // The client searches nearby lianas for a ripe droop in reach; the
        // server resolves the primary of the clicked block.
        BlockPos primary = level.m_5776_() ? clientPrimaryOf(level, pos)
                : primaryOf(level, pos);
        // A missing primary or a primary position without a liana block entity means nothing is
        // harvestable, so the click passes on.
        if (primary == null || !(level.m_7702_(primary) instanceof CorruptedLianaBlockEntity liana)) {
            return InteractionResult.PASS;
        }
        // Searches droops against the exact hit location, not the block center; a negative index
        // means no ripe droop lies within reach.
        int droopIndex = liana.findNearestRipeDroop(hit.m_82450_(), HARVEST_REACH);
        if (droopIndex < 0) return InteractionResult.PASS;
        if (level instanceof ServerLevel server) {
            // harvestDroop returns the droop's location; the fruit and the sound are placed at the
            // block containing it, not at the clicked block.
            BlockPos dropPos = BlockPos.m_274446_(liana.harvestDroop(server, droopIndex));
            Block.m_49840_(server, dropPos, new ItemStack(ModItems.VINE_FRUIT.get(), 1));
            // Randomizes pitch between 0.8 and 1.2 from the server level's random source.
            float pitch = Mth.m_216283_(server.f_46441_, 0.8f, 1.2f);
            server.m_5594_(null, dropPos, SoundEvents.f_144088_, SoundSource.BLOCKS, 1.0f, pitch);
        }
        // Both sides reach this line after a successful find, but only the server changes the
        // world.
        return InteractionResult.m_19078_(level.m_5776_());
    }

    @Override
    public void m_6256_(BlockState state, Level level, BlockPos pos, Player player) {
        attackCut(state, level, pos, player);
    }

    static void attackCut(BlockState state, Level level, BlockPos pos, Player player) {
        // Only the main-hand item is checked, and only sword items cut on attack; anything else
        // leaves the attack to default handling.
        ItemStack mainHand = player.m_21205_();
        if (mainHand.m_41720_() instanceof SwordItem) {
            cut(state, level, pos, player, mainHand, EquipmentSlot.MAINHAND);
        }
    }

    @Nullable
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                          Player player, InteractionHand hand, BlockHitResult hit) {
        InteractionResult cut = shearCut(stack, state, level, pos, player, hand);
        // A null result tells m_6227_ the held item was not shears, so it falls through to
        // harvesting.
        return cut != null ? cut : null;
    }

    @Nullable
    static InteractionResult shearCut(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                      Player player, InteractionHand hand) {
        if (!isShears(stack)) return null;
        // The slot matches the hand holding the shears, so durability damage and the break
        // callback apply to that hand.
        cut(state, level, pos, player, stack,
                hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
        return InteractionResult.m_19078_(level.m_5776_());
    }

    static boolean isShears(ItemStack stack) {
        // Accepts vanilla shears and any item that reports the shears-dig tool action.
        return stack.m_41720_() instanceof ShearsItem || stack.canPerformAction(ToolActions.SHEARS_DIG);
    }

    /**
     * Shears in the main hand use the configured shears break time; anything
     * else uses the configured hand break time.
     */
    @Override
    public float m_5880_(BlockState state, Player player, BlockGetter level, BlockPos pos) {
        return destroyProgress(state, player);
    }

    /** Per-tick block-breaking progress; the configured break times are in seconds. */
    static float destroyProgress(BlockState state, Player player) {
        // Only the main hand decides between the two configured times, even when shears are held
        // in the off hand.
        double seconds = isShears(player.m_21205_())
                ? OvergrownVegetationConfig.COMMON.vineShearsBreakSeconds.get()
                : OvergrownVegetationConfig.COMMON.vineHandBreakSeconds.get();
        // A zero or negative configured time returns full progress, which breaks the block in one
        // tick.
        if (seconds <= 0) return 1F;
        // Seconds become ticks at 20 per second; with 2 seconds and a speed factor of 1.0,
        // progress is 1 / 40 = 0.025 per tick, so breaking takes 40 ticks.
        return (float) (player.m_36281_(state) / (seconds * 20.0));
    }

    @Override
    public void m_5707_(Level level, BlockPos pos, BlockState state, Player player) {
        // The rest of the vine is removed before the default handling, while this block and its
        // block entity are still in place for primaryOf to read.
        removeRestOfVine(level, pos);
        super.m_5707_(level, pos, state, player);
    }

    /** Walks from {@code pos}'s liana up its parents (at most 8 steps), then removes
     *  every recorded segment and light block of that liana and its dependent vines. */
    static void removeRestOfVine(Level level, BlockPos pos) {
        // Removal runs only on the server; the client sees the result through block updates.
        if (level.m_5776_()) return;
        BlockPos primary = primaryOf(level, pos);
        if (primary == null) return;
        // Climbs toward the root by always following the first parent. It stops after 8 steps, at
        // a liana without a climb or parents, or when the parent position no longer holds a liana
        // block entity.
        for (int i = 0; i < 8 && level.m_7702_(primary) instanceof CorruptedLianaBlockEntity c
                && c.hasClimb() && !c.getParentPositions().isEmpty(); i++) {
            BlockPos trunk = c.getParentPositions().get(0);
            if (!(level.m_7702_(trunk) instanceof CorruptedLianaBlockEntity)) break;
            primary = trunk;
        }
        if (level.m_7702_(primary) instanceof CorruptedLianaBlockEntity c) {
            for (BlockPos sub : c.getSecondaryPositions()) {
                // The originally targeted position is skipped here because the caller removes it
                // itself, with its own drops and effects.
                if (!sub.equals(pos) && isLianaPart(level.m_8055_(sub))) {
                    level.m_7471_(sub, false);
                }
            }
            for (BlockPos light : c.getLightBlockPositions()) {
                // Only light positions still holding that specific block are cleared, so blocks
                // placed there since are left alone.
                if (level.m_8055_(light).m_60713_(Blocks.f_152480_)) {
                    level.m_7471_(light, false);
                }
            }
            removeDependentVines(level, c, pos, primary);
        }
        // The root is removed last. When the root is the targeted block itself, the caller removes
        // it.
        if (!primary.equals(pos)) {
            level.m_7471_(primary, false);
        }
    }

    /** Any part of a liana. */
    public static boolean isLianaPart(BlockState state) {
        return state.m_60734_() instanceof CorruptedLianaBlock
                || state.m_60734_() instanceof LianaSegmentBlock;
    }

    /**
     * The primary segment of the liana a block belongs to: for a liana block
     * entity its recorded primary (or itself), or for a segment block the
     * primary whose {@code secondaryPositions} contain it, found by scanning
     * the block entities of nearby chunks.
     */
    @Nullable
    public static BlockPos primaryOf(Level level, BlockPos pos) {
        if (level.m_7702_(pos) instanceof CorruptedLianaBlockEntity c) {
            return c.getPrimaryPos() != null ? c.getPrimaryPos() : pos;
        }
        if (!(level.m_8055_(pos).m_60734_() instanceof LianaSegmentBlock)) return null;
        // Shifting right by 4 gives chunk coordinates, and it floors for negatives: x = -1 gives
        // chunk -1, x = 15 gives chunk 0.
        int ccx = pos.m_123341_() >> 4;
        int ccz = pos.m_123343_() >> 4;
        for (int ring = 0; ring <= SEGMENT_SEARCH_CHUNKS; ring++) {
            for (int dx = -ring; dx <= ring; dx++) {
                for (int dz = -ring; dz <= ring; dz++) {
                    // Only cells on the current ring's border are visited: ring 0 is the home
                    // chunk, ring 1 the 8 around it, ring 2 the outer 16. Each chunk is checked
                    // once, nearest rings first.
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != ring) continue;
                    int cx = ccx + dx;
                    int cz = ccz + dz;
                    // Chunks the guard rejects are skipped, so a segment whose primary lies in
                    // such a chunk resolves to null.
                    if (!ChunkEdgeGuard.hasChunk(level, cx, cz)) continue;
                    for (BlockEntity be : level.m_6325_(cx, cz).m_62954_().values()) {
                        // Only primaries, whose own primary position is null, can claim a segment.
                        // The first match found is returned.
                        if (be instanceof CorruptedLianaBlockEntity c
                                && c.getPrimaryPos() == null
                                && c.getSecondaryPositions().contains(pos)) {
                            return be.m_58899_();
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Client-side counterpart of {@link #primaryOf}: the block entity's own
     * primary, or any nearby primary liana with a ripe droop within reach of
     * the block's center.
     */
    @Nullable
    private static BlockPos clientPrimaryOf(Level level, BlockPos pos) {
        if (level.m_7702_(pos) instanceof CorruptedLianaBlockEntity c) {
            return c.getPrimaryPos() != null ? c.getPrimaryPos() : pos;
        }
        // Unlike primaryOf, there is no segment-block check and no membership test. Any nearby
        // primary with a ripe droop in reach of this block's center qualifies.
        int ccx = pos.m_123341_() >> 4;
        int ccz = pos.m_123343_() >> 4;
        Vec3 eye = Vec3.m_82512_(pos);
        // Scans the 3x3 chunks around the block and returns the first match in iteration order,
        // which is not necessarily the closest liana.
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                if (!ChunkEdgeGuard.hasChunk(level, ccx + dx, ccz + dz)) continue;
                for (BlockEntity be : level.m_6325_(ccx + dx, ccz + dz).m_62954_().values()) {
                    if (be instanceof CorruptedLianaBlockEntity c
                            && c.getPrimaryPos() == null
                            && c.findNearestRipeDroop(eye, HARVEST_REACH) >= 0) {
                        return be.m_58899_();
                    }
                }
            }
        }
        return null;
    }

    private static void cut(BlockState state, Level level, BlockPos pos, Player player, ItemStack stack, EquipmentSlot slot) {
        // Cutting is server-only; on the client the caller still reports a side-dependent result.
        if (level.m_5776_()) return;
        // The block entity is fetched before anything is removed, so the drop call below still
        // receives it even after the rest of the vine is gone.
        BlockEntity blockEntity = level.m_7702_(pos);
        removeRestOfVine(level, pos);
        level.m_5898_(player, 2001, pos, Block.m_49956_(state));
        Block.m_49881_(state, level, pos, blockEntity, player, stack);
        level.m_7471_(pos, false);
        // Costs one durability point. The callback runs for the given slot when the item breaks.
        stack.m_41622_(1, player, it -> it.m_21166_(slot));
    }

    /** Deletes a whole liana tree without drops, sound, or durability. */
    public static void removeQuietly(Level level, BlockPos pos) {
        if (!(level.m_7702_(pos) instanceof CorruptedLianaBlockEntity c)) return;
        // Update flags: notify clients, known shape, suppress drops
        int flags = 50;
        BlockState air = Blocks.f_50016_.m_49966_();
        Set<BlockPos> removed = new HashSet<>();
        ArrayDeque<BlockPos> toVisit = new ArrayDeque<>();
        toVisit.add(pos);
        while (!toVisit.isEmpty()) {
            BlockPos segment = toVisit.poll();
            // The removed set stops revisits when child lists repeat or loop back, which keeps the
            // walk finite.
            if (!removed.add(segment)) continue;
            // Positions without a liana block entity are marked visited but contribute no further
            // positions.
            if (!(level.m_7702_(segment) instanceof CorruptedLianaBlockEntity lianaSegmentBe)) continue;
            for (BlockPos sub : lianaSegmentBe.getSecondaryPositions()) {
                if (isLianaPart(level.m_8055_(sub))) level.m_7731_(sub, air, flags);
            }
            for (BlockPos light : lianaSegmentBe.getLightBlockPositions()) {
                if (level.m_8055_(light).m_60713_(Blocks.f_152480_)) level.m_7731_(light, air, flags);
            }
            // Children are queued before the segment is set to air, because its block entity's
            // lists are read first.
            toVisit.addAll(lianaSegmentBe.getChildPositions());
            level.m_7731_(segment, air, flags);
        }
    }

    private static void removeDependentVines(Level level, CorruptedLianaBlockEntity c, BlockPos pos, BlockPos primary) {
        // Without children there are no dependent vines; the root's own parts were already cleared
        // by the caller.
        if (c.getChildPositions().isEmpty()) return;
        Set<BlockPos> lianas = new HashSet<>();
        // The primary is seeded as visited, so a child list pointing back to it cannot re-enter
        // the root.
        lianas.add(primary);
        ArrayDeque<BlockPos> queue = new ArrayDeque<>(c.getChildPositions());
        while (!queue.isEmpty()) {
            BlockPos childPos = queue.poll();
            if (!lianas.add(childPos)) continue;
            if (!(level.m_7702_(childPos) instanceof CorruptedLianaBlockEntity childBe)) continue;
            for (BlockPos sub : childBe.getSecondaryPositions()) {
                if (!sub.equals(pos) && isLianaPart(level.m_8055_(sub))) {
                    level.m_7471_(sub, false);
                }
            }
            for (BlockPos light : childBe.getLightBlockPositions()) {
                if (level.m_8055_(light).m_60713_(Blocks.f_152480_)) {
                    level.m_7471_(light, false);
                }
            }
            queue.addAll(childBe.getChildPositions());
            // As in removeRestOfVine, the targeted position is left for the caller to remove.
            if (!childPos.equals(pos)) {
                level.m_7471_(childPos, false);
            }
        }
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // The item path runs first; a non-null result means shears handled the click.
        InteractionResult itemResult = useItemOn(player.m_21120_(hand), state, level, pos, player, hand, hit);
        if (itemResult != null) return itemResult;
        // Fruit harvesting runs only for the main hand, so an off-hand use without shears passes.
        return hand == InteractionHand.MAIN_HAND ? useWithoutItem(state, level, pos, player, hit) : InteractionResult.PASS;
    }
}
