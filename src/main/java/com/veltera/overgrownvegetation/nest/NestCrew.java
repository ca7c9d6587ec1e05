/*
 * Static registry of digging mobs. For each entity UUID it keeps the block face being dug and a
 * stand cell derived from that face, plus one shared dig route stored as waypoints with parent
 * indices. setFace and clear manage a single digger, setDig and clearDig manage the route, and
 * clearAll resets both. The lookups by Entity return null or false for a null entity or one that
 * was never registered.
 */
package com.veltera.overgrownvegetation.nest;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;

/**
 * 掘る班——掘り手ごとの作業面と立ち位置、巣を掘る経路を覚える。
 */
public final class NestCrew {
    /**
     * Keys in FACES and STANDS are always added and removed together by setFace, clear and
     * clearAll.
     */
    private static final Map<UUID, BlockPos> FACES = new ConcurrentHashMap<>();
    /** 掘り手が立つマス（作業面から RING の分だけずらした位置）。 */
    private static final Map<UUID, BlockPos> STANDS = new ConcurrentHashMap<>();
    /** 立ち位置のずれ（x, z）。slot で選ぶ。 */
    private static final int[][] RING = {
            {0, 0}, {2, 0}, {-2, 0}, {0, 2}, {0, -2},
            {2, 2}, {-2, 2}, {2, -2}, {-2, -2}, {3, 0}, {-3, 0}, {0, 3}, {0, -3}};

    /** 掘り手のリーチ（水平）。 */
    public static final double REACH = 6.0;
    /** 掘り手のリーチ（高さ）。 */
    public static final int REACH_Y = 3;

    /** 掘削経路の各点と、各点の親の添字。 */
    private static List<BlockPos> route = List.of();
    private static int[] routeParents = new int[0];

    /** 掘削経路と親配列を設定する。 */
    public static void setDig(List<BlockPos> waypoints, int[] parents) {
        // The list and the array are both copied, so later changes made by the caller do not reach
        // the stored route.
        route = List.copyOf(waypoints);
        routeParents = parents.clone();
    }

    /** 掘削経路を消す。 */
    public static void clearDig() {
        route = List.of();
        routeParents = new int[0];
    }

    public static List<BlockPos> route() {
        return route;
    }

    public static int[] routeParents() {
        // Returns the stored array itself, not a copy.
        return routeParents;
    }

    /** 掘り手の作業面を記録し、slot に応じて RING から立ち位置を決める。 */
    static void setFace(UUID id, BlockPos face, int slot) {
        FACES.put(id, face.immutable());
        // floorMod wraps any slot into the 13 offsets: slot 14 gives {2, 0}, and slot -1 gives {0,
        // -3}.
        int[] offset = RING[Math.floorMod(slot, RING.length)];
        STANDS.put(id, face.offset(offset[0], 0, offset[1]).immutable());
    }

    /** 掘り手が立つべきマス。 */
    @Nullable
    public static BlockPos standFor(Entity entity) {
        return entity == null ? null : STANDS.get(entity.getUUID());
    }

    /** 掘り手の登録を消す。 */
    static void clear(UUID id) {
        FACES.remove(id);
        STANDS.remove(id);
    }

    /** 掘り手の作業面。 */
    @Nullable
    public static BlockPos faceFor(Entity entity) {
        return entity == null ? null : FACES.get(entity.getUUID());
    }

    /** 作業面を持つ掘り手か。 */
    public static boolean isDigger(Entity entity) {
        return entity != null && FACES.containsKey(entity.getUUID());
    }

    /** 全登録と掘削経路を消す。 */
    public static void clearAll() {
        FACES.clear();
        STANDS.clear();
        clearDig();
    }

    private NestCrew() {
    }
}
