/*
 * Decides whether a growing sapling belongs to a structure and, if so, replaces it right away with
 * a tree shaped around that structure. tryGrow first asks StructureFusion about structures next to
 * the sapling and falls back to scanning loaded blocks for artificial ones. It then builds a plan
 * from structures in a wider area and places every block at once through StructureTrees.
 */
package com.veltera.overgrownvegetation.organ;

import com.veltera.overgrownvegetation.worldgen.fusion.FusionTable;
import com.veltera.overgrownvegetation.worldgen.fusion.StructureFusion;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/**
 * 構造物のそばの苗木を、大樹文法の木として育てる経路。
 */
public final class StructureSaplingTrees {

    private StructureSaplingTrees() {}

    /**
     * 苗木の周り (横 ±3、高さは樹高上限 + 4 まで) に人工物のブロックがあるか。
     * 未ロードのチャンクは調べない。
     */
    static boolean nearArtificial(ServerLevel level, BlockPos sapling, FusionTable table) {
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        int from = sapling.m_123342_() - 1;
        int to = sapling.m_123342_() + table.saplingHeightMax + 4;
        // Scans a 7 by 7 area from one block below the sapling to saplingHeightMax + 4 above it;
        // with a height limit of 10, that is 49 columns by 16 layers.
        for (int y = from; y <= to; y++) {
            for (int dx = -3; dx <= 3; dx++) {
                for (int dz = -3; dz <= 3; dz++) {
                    // Addition binds before the shift, so this is the chunk coordinate of the
                    // block being checked.
                    int cx = sapling.m_123341_() + dx >> 4;
                    int cz = sapling.m_123343_() + dz >> 4;
                    if (level.m_7726_().m_7131_(cx, cz) == null) {
                        continue; // 未ロードで読めない
                    }
                    BlockState st = level.m_8055_(m.m_122178_(
                            sapling.m_123341_() + dx, y, sapling.m_123343_() + dz));
                    // isArtificial runs only for states that maybeArtificial lets through.
                    if (Takeover.maybeArtificial(st) && Takeover.isArtificial(level, m, st)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * 苗木1本を、大樹文法木としてその場に生やす。
     *
     * @return 木を置けたら true、構造物のそばだが置けなかったら false、
     *         構造物と関係ない苗木なら null (通常の生長に任せる)
     */
    @Nullable
    public static Boolean tryGrow(WorldGenLevel level, BlockPos pos, RandomSource rand) {
        if (!(level instanceof ServerLevel server)) {
            // Returning null leaves the sapling to ordinary growth.
            return null;
        }
        FusionTable table = StructureFusion.table();
        if (!table.enabled || !table.treeEnabled) {
            return null;
        }

        // 1. 苗木のすぐ周りの構造物を調べる
        BoundingBox local = new BoundingBox(
                pos.m_123341_() - 2, pos.m_123342_() - 1, pos.m_123343_() - 2,
                pos.m_123341_() + 2, pos.m_123342_() + table.saplingHeightMax + 4,
                pos.m_123343_() + 2);
        // The local box is narrower (±2) than the block scan (±3), but it covers the same height.
        StructureFusion.Query here = StructureFusion.near(server, local);
        if (here.unknown()) {
            // While the structure lookup cannot answer, returning false keeps the sapling from
            // growing at all.
            return false; // 分からないうちは育てない
        }
        if (here.hits().isEmpty()) {
            // 構造物の範囲外でも、そばに人工物のブロックがあれば育てる
            if (!nearArtificial(server, pos, table)) {
                return null; // 構造物と関係ない苗木
            }
        }
        // 2. 樹形は 12 ブロック広げた範囲の構造物に合わせる
        StructureTree.Plan plan = StructureTree.saplingTree(server, pos,
                StructureFusion.near(server, local.m_191961_(12)).hits(), rand.m_188505_(), table);
        if (plan == null) {
            return false;
        }

        // Blocks are placed immediately rather than queued.
        StructureTrees.placeAllNow(server, plan);
        return true;
    }
}
