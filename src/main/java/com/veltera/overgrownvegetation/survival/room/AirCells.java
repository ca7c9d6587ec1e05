/*
 * Classifies each block state into a byte of bit flags that the room search reads: three per-axis
 * face-closing bits, an outside marker, a natural-wall tag bit and a collision bit. of() is the
 * entry point. It looks the state up in a shared memo and runs classify() only on a miss.
 * classify() walks a fixed order of checks, and for partial shapes it calls projectionFull() per
 * axis, with cell() doing the grid rounding. The memo is guarded by its own monitor and is emptied
 * whenever tags reload, since tag membership feeds the result.
 */
package com.veltera.overgrownvegetation.survival.room;

import it.unimi.dsi.fastutil.objects.Reference2ByteOpenHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.event.TagsUpdatedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * ブロック状態を、部屋探索から見たセルの種類（ビットの組）に分類する。
 *
 * <ul>
 *   <li>{@link #UNLOADED} — 未ロード。</li>
 *   <li>{@link #OUTSIDE} — 外（開口）。</li>
 *   <li>{@link #NATURAL} — {@code room_natural_wall} タグ所属。</li>
 *   <li>{@link #COLLIDES} — 衝突形状を持つ。</li>
 * </ul>
 *
 * <p>ブロック状態ごとにビットを計算して memo する。
 * {@link TagsUpdatedEvent} で捨てる。</p>
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class AirCells {

    /** 軸 x・y・z それぞれの向きで面を閉じているビット。 */
    public static final byte BLOCK_X = 1;
    /**
     * The bit for axis n is 1 << n, which is how blocks() and the per-axis loop in classify()
     * address these three.
     */
    public static final byte BLOCK_Y = 2;
    public static final byte BLOCK_Z = 4;
    /** 空気でない（= 壁）。 */
    public static final byte SOLID = BLOCK_X | BLOCK_Y | BLOCK_Z;
    /** 外（開口）。 */
    public static final byte OUTSIDE = 8;
    /** 閉鎖に数える自然な植物。 */
    public static final byte NATURAL = 16;
    /** 衝突形状を持つ。 */
    public static final byte COLLIDES = 32;
    /**
     * All eight bits are set, so blocks() reports every axis closed for an unloaded cell;
     * classify() never builds this value, and it comes from LevelWorld.cell for missing chunks.
     */
    public static final byte UNLOADED = (byte) 0xFF;

    /**
     * Membership in this tag decides the NATURAL bit, which is why a tag reload must drop every
     * memoized value.
     */
    public static final TagKey<Block> NATURAL_WALL =
            TagKey.m_203882_(Registries.f_256747_,
                    ResourceLocation.fromNamespaceAndPath("overgrown_vegetation", "room_natural_wall"));

    /**
     * Keyed by state identity; the map has no locking of its own, so every read, write and clear
     * holds its monitor.
     */
    private static final Reference2ByteOpenHashMap<BlockState> MEMO = new Reference2ByteOpenHashMap<>();

    static {
        // 0x80 marks a miss: no value classify() can build uses that bit (the largest is
        // COLLIDES|NATURAL|SOLID = 55), so it never collides with a real result.
        MEMO.defaultReturnValue((byte) 0x80);
    }

    private AirCells() {
    }

    @SubscribeEvent
    public static void onTags(TagsUpdatedEvent event) {
        synchronized (MEMO) {
            MEMO.clear();
        }
    }

    public static byte of(BlockState state) {
        synchronized (MEMO) {
            byte hit = MEMO.getByte(state);
            if (hit != (byte) 0x80) {
                return hit;
            }
            // The lock is held through classification, so a concurrent clear cannot fall between
            // the lookup and the insert.
            byte value = classify(state);
            MEMO.put(state, value);
            return value;
        }
    }

    /** その軸の向きで面を閉じているか。 */
    public static boolean blocks(byte bits, int axis) {
        // For example, bits 5 (BLOCK_X|BLOCK_Z) closes axes 0 and 2 but not axis 1.
        return (bits & (1 << axis)) != 0;
    }

    private static byte classify(BlockState state) {
        // The first matching check wins; the two early returns of 0 that follow drop the NATURAL
        // bit even for tagged states, because the tag is read only after them.
        if (state.m_60713_(Blocks.f_50375_)) {
            return OUTSIDE;
        }
        if (state.m_60795_()) {
            return 0;
        }
        if (state.m_204336_(BlockTags.f_13035_)) {
            return 0;
        }
        // These states get COLLIDES alone, with no axis bits and no NATURAL bit.
        if (state.m_204336_(BlockTags.f_13039_)
                || state.m_60713_(Blocks.f_50183_) || state.m_60713_(Blocks.f_50184_)) {
            return COLLIDES;
        }
        byte bits = state.m_204336_(NATURAL_WALL) ? NATURAL : 0;
        VoxelShape shape;
        try {
            // The shape is taken against an empty getter at the origin, so it depends on the state
            // alone and can be memoized per state.
            shape = state.m_60812_(EmptyBlockGetter.INSTANCE, BlockPos.f_121853_);
        } catch (RuntimeException ignored) {
            // 形が取れないときは遮蔽するかどうかで決める。
            return (byte) (state.m_60815_()
                    ? COLLIDES | SOLID | bits : COLLIDES | bits);
        }
        // An empty shape yields 0, discarding NATURAL as well.
        if (shape.m_83281_()) {
            return 0;
        }
        // Identity comparison with the shared full-cube instance is a fast path; other full shapes
        // are caught by the next check.
        if (shape == Shapes.m_83144_()) {
            return (byte) (COLLIDES | SOLID | bits);
        }
        // 形状が全面ブロックなら壁。
        try {
            // A second shape query decides fullness; if it throws, the per-axis projection below
            // still runs.
            if (Block.m_49916_(state.m_60808_(EmptyBlockGetter.INSTANCE, BlockPos.f_121853_))) {
                return (byte) (COLLIDES | SOLID | bits);
            }
        } catch (RuntimeException ignored) {
        }
        // For a box spanning all of x and z but only y 0 to 0.5, only axis 1 projects full, so the
        // result is COLLIDES plus BLOCK_Y.
        byte mask = (byte) (COLLIDES | bits);
        for (int axis = 0; axis < 3; axis++) {
            if (projectionFull(shape, axis)) {
                mask |= (byte) (1 << axis);
            }
        }
        return mask;
    }

    /**
     * その軸の向きから見て、この形が 1×1 面をほぼ閉じているか。
     * 1/16 グリッドに射影して数える。
     */
    static boolean projectionFull(VoxelShape shape, int axis) {
        // 256 cells at 1/16 resolution, indexed u * 16 + v; axis 0 projects onto (y, z), axis 1
        // onto (x, z), axis 2 onto (x, y).
        boolean[] filled = new boolean[16 * 16];
        for (AABB box : shape.m_83299_()) {
            double lo = axis == 0 ? box.f_82288_ : axis == 1 ? box.f_82289_ : box.f_82290_;
            double hi = axis == 0 ? box.f_82291_ : axis == 1 ? box.f_82292_ : box.f_82293_;
            if (hi <= 1.0e-6 || lo >= 0.999999) {
                continue; // セルの中に厚みのない片は数えない
            }
            // Lower edges round down and upper edges round up, so a box from 0 to 0.5 covers u0 0
            // to u1 8, that is, cells 0 through 7.
            int u0 = cell(axis == 0 ? box.f_82289_ : box.f_82288_, false);
            int u1 = cell(axis == 0 ? box.f_82292_ : box.f_82291_, true);
            int v0 = cell(axis == 2 ? box.f_82289_ : box.f_82290_, false);
            int v1 = cell(axis == 2 ? box.f_82292_ : box.f_82293_, true);
            for (int u = u0; u < u1; u++) {
                for (int v = v0; v < v1; v++) {
                    filled[u * 16 + v] = true;
                }
            }
        }
        // At most 16 empty cells of 256 means at least 240 covered; the half-height box above
        // leaves 128 empty on axis 0 and fails there.
        int empty = 0;
        for (boolean value : filled) {
            if (!value) {
                empty++;
            }
        }
        // 埋まっていないマスが 16 以下なら閉じているとみなす。
        return empty <= 16;
    }

    /** 座標 0〜1 を 1/16 グリッドの境目へ丸める。向きは roundUp で選ぶ。 */
    private static int cell(double value, boolean roundUp) {
        // Input is clamped to 0..1 first; the 1e-4 nudges stop floating error just off a grid line
        // from spilling into the neighbouring cell, so 0.50001 still maps to 8 in both directions.
        double scaled = Math.max(0, Math.min(1, value)) * 16;
        return Math.max(0, Math.min(16, roundUp
                ? (int) Math.ceil(scaled - 1.0e-4)
                : (int) Math.floor(scaled + 1.0e-4)));
    }
}
