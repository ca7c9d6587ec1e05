package com.veltera.overgrownvegetation.nest;

import com.veltera.overgrownvegetation.block.ArboraStoragePodBlockEntity;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;

/** Finds the storage pods around a nest's storage rooms, and files items into them. */
public final class NestPods {

    /** Half-width of the cube scanned around each storage room. */
    private static final int ROOM_SCAN = 6;

    /** Every pod serving {@code nest}, found at its storage rooms. */
    public static List<BlockPos> find(ServerLevel level, NestData.Nest nest) {
        List<BlockPos> out = new ArrayList<>();
        for (NestData.ChamberRecord chamber : nest.chambers()) {
            // Only storage chambers are scanned. Other chamber types never contribute pods.
            if (chamber.type() != NestChamber.STORAGE) continue;
            collect(level, chamber.pos(), out);
        }
        return out;
    }

    /** The pod nearest {@code from}, or {@code null} if the nest has none. */
    @Nullable
    public static BlockPos nearest(ServerLevel level, NestData.Nest nest, BlockPos from) {
        BlockPos best = null;
        // Only a strictly smaller distance replaces the best, so ties keep the pod found first.
        double bestSq = Double.MAX_VALUE;
        for (BlockPos pod : find(level, nest)) {
            double sq = pod.distSqr(from);
            if (sq < bestSq) {
                bestSq = sq;
                best = pod;
            }
        }
        return best;
    }

    /**
     * This scans a 13×13×13 cube (2197 blocks) per room. A pod within range of two storage rooms
     * is listed twice.
     */
    private static void collect(ServerLevel level, BlockPos centre, List<BlockPos> out) {
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int dx = -ROOM_SCAN; dx <= ROOM_SCAN; dx++) {
            for (int dy = -ROOM_SCAN; dy <= ROOM_SCAN; dy++) {
                for (int dz = -ROOM_SCAN; dz <= ROOM_SCAN; dz++) {
                    cursor.set(centre.getX() + dx, centre.getY() + dy, centre.getZ() + dz);
                    // Unloaded positions are skipped rather than read.
                    if (!level.isLoaded(cursor)) continue;
                    if (level.getBlockEntity(cursor) instanceof ArboraStoragePodBlockEntity) {
                        // The cursor is reused at every step, so the stored position must be an
                        // immutable copy.
                        out.add(cursor.immutable());
                    }
                }
            }
        }
    }

    /** File {@code stack} across {@code pods}, returning whatever fits nowhere. */
    public static ItemStack insert(ServerLevel level, List<BlockPos> pods, ItemStack stack) {
        ItemStack rest = stack;
        for (BlockPos pos : pods) {
            // Pods are tried in list order, and the loop stops once nothing is left to file.
            if (rest.isEmpty()) break;
            // Full pods, and positions no longer holding a pod, are skipped with the stack
            // unchanged.
            if (level.getBlockEntity(pos) instanceof ArboraStoragePodBlockEntity pod && pod.hasRoom()) {
                rest = pod.tryInsert(rest);
            }
        }
        return rest;
    }

    /** File a stack into the pod at {@code pos}, returning what did not fit. */
    public static ItemStack insertAt(ServerLevel level, BlockPos pos, ItemStack stack) {
        // If no pod is at pos, the whole stack comes back as leftover.
        return level.getBlockEntity(pos) instanceof ArboraStoragePodBlockEntity pod ? pod.tryInsert(stack) : stack;
    }

    private NestPods() {}
}
