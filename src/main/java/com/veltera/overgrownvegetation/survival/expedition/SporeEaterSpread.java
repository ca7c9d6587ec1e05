/*
 * Grows spore-eater mushrooms on dark, solid floors near players in fully overgrown biomes. On
 * each server tick whose game time is a multiple of the spread interval, spreadAround picks random
 * columns around every non-spectator player. findFloor walks each column down to a free, dark cell
 * on a solid non-leaf block, and tryPlace sets the mushroom once canGrowAt passes. diagnose
 * applies the same tests over a whole square for the perf command.
 */
package com.veltera.overgrownvegetation.survival.expedition;

import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.data.ExpeditionSpec;
import com.veltera.overgrownvegetation.perf.ChunkEdgeGuard;
import com.veltera.overgrownvegetation.port.event.tick.LevelTickEvent;
import com.veltera.overgrownvegetation.registry.ModBiomes;
import com.veltera.overgrownvegetation.registry.ModExpedition;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.DoublePlantBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 過繁茂バイオームの暗い場所で、プレイヤーの周囲に胞子食いキノコを広げる。
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class SporeEaterSpread {

    /** 地表から下へ床を探す最大段数。 */
    private static final int FLOOR_SCAN = 48;

    private static ExpeditionSpec spec() {
        return DesignData.sporeField().expedition();
    }

    private SporeEaterSpread() {
    }

    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        if (level.m_6042_().f_63856_()) {
            return;
        }
        ExpeditionSpec e = spec();
        // Zero or negative tries turns spreading off before the interval check.
        if (e.mushroomSpreadTries() <= 0) {
            return;
        }
        // With an interval of 20, spreading runs at game times 0, 20, 40 and so on.
        if (level.m_46467_() % e.mushroomSpreadIntervalTicks() != 0L) {
            return;
        }
        for (ServerPlayer player : level.m_6907_()) {
            if (!player.m_5833_()) {
                spreadAround(level, player.m_20183_(), level.f_46441_);
            }
        }
    }

    /**
     * 中心の周囲でランダムな列を選んで床を探し、置けた数を返す。
     * 周囲が読み込まれていない列は飛ばす。
     */
    public static int spreadAround(ServerLevel level, BlockPos centre, RandomSource random) {
        ExpeditionSpec e = spec();
        int placed = 0;
        int r = e.mushroomSpreadRadius();
        for (int i = 0; i < e.mushroomSpreadTries(); i++) {
            // The bounded random value minus r gives an offset from -r to r; with r = 8 that is 17
            // values, -8 through 8.
            int x = centre.m_123341_() + random.m_188503_(2 * r + 1) - r;
            int z = centre.m_123343_() + random.m_188503_(2 * r + 1) - r;
            // The column is skipped unless the area around it is loaded, one block wider than the
            // crowding radius that crowdedAt later scans.
            if (!ChunkEdgeGuard.areaLoaded(level, new BlockPos(x, 0, z), e.mushroomCrowdRadius() + 1)) {
                continue;
            }
            BlockPos at = findFloor(level, x, z);
            if (at != null && tryPlace(level, at)) {
                placed++;
            }
        }
        return placed;
    }

    public static boolean tryPlace(ServerLevel level, BlockPos at) {
        if (!canGrowAt(level, at)) {
            return false;
        }
        // Flag 3 notifies neighbours and sends the change to clients; the result of setting the
        // block is returned.
        return level.m_7731_(at, ModExpedition.SPORE_EATER_MUSHROOM.get().m_49966_(), 3);
    }

    /** 過繁茂バイオームであることも求めて判定する。 */
    public static boolean canGrowAt(ServerLevel level, BlockPos at) {
        return canGrowAt(level, at, true);
    }

    /**
     * 空きマス・(必要なら)過繁茂バイオーム・空の明るさ・設置可否・混み具合を順に確かめる。
     */
    public static boolean canGrowAt(ServerLevel level, BlockPos at, boolean requireFullyOvergrown) {
        ExpeditionSpec e = spec();
        if (!roomFor(level.m_8055_(at))) {
            return false;
        }
        if (requireFullyOvergrown && !ModBiomes.isFullyOvergrown(level.m_204166_(at))) {
            return false;
        }
        if (level.m_45517_(LightLayer.SKY, at) > e.mushroomMaxSkyLight()) {
            return false;
        }
        if (!ModExpedition.SPORE_EATER_MUSHROOM.get().m_49966_().m_60710_(level, at)) {
            return false;
        }
        // The crowding scan reads the most blocks and runs last, only after every other test has
        // passed.
        return !crowdedAt(level, at, e);
    }

    /** 地表から下へ探し、空きマスで足場が固く、空の明るさが上限以下の最初の位置を返す。 */
    static BlockPos findFloor(ServerLevel level, int x, int z) {
        // The heightmap ignores leaves, so under a canopy the scan starts near the ground instead
        // of at the treetops.
        int surface = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        ExpeditionSpec e = spec();
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos(x, surface, z);
        // The scan covers y from surface down to lowest + 1. With a surface of 70 that is 70
        // through 23, 48 cells, and near the bottom of the world it stops just above the minimum
        // build height.
        int lowest = Math.max(level.m_141937_(), surface - FLOOR_SCAN);
        for (int y = surface; y > lowest; y--) {
            cursor.m_142448_(y);
            if (!roomFor(level.m_8055_(cursor))) {
                continue;
            }
            BlockPos below = cursor.m_7495_();
            BlockState floor = level.m_8055_(below);
            // 葉の上には生やさない
            if (floor.m_204336_(BlockTags.f_13035_)) {
                continue;
            }
            if (!floor.m_60783_(level, below, Direction.UP)) {
                continue;
            }
            if (level.m_45517_(LightLayer.SKY, cursor) > e.mushroomMaxSkyLight()) {
                continue;
            }
            return cursor.m_7949_();
        }
        return null;
    }

    /**
     * 中心から radius の範囲の各列で生えない理由を数え、マスを埋めているブロックの上位 6 種と合わせて返す。
     */
    public static String diagnose(ServerLevel level, BlockPos centre, int radius) {
        ExpeditionSpec e = spec();
        java.util.Map<String, Integer> tally = new java.util.TreeMap<>();
        java.util.Map<String, Integer> blockers = new java.util.TreeMap<>();
        int candidates = 0;
        for (int x = centre.m_123341_() - radius; x <= centre.m_123341_() + radius; x++) {
            for (int z = centre.m_123343_() - radius; z <= centre.m_123343_() + radius; z++) {
                if (!ChunkEdgeGuard.hasChunkAt(level, new BlockPos(x, 0, z))) {
                    // 未読み込みのチャンクは数えるだけ
                    tally.merge("読み込まれていない", 1, Integer::sum);
                    continue;
                }
                BlockPos at = findFloor(level, x, z);
                // 床が見つからなければ地表の高さで判定する
                if (at == null) {
                    at = new BlockPos(x,
                            level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z), z);
                }
                BlockState state = level.m_8055_(at);
                String verdict;
                // The chain follows canGrowAt with the biome required and counts only the first
                // failing reason per column. The tally values therefore sum to all columns
                // scanned, 4225 for radius 32.
                if (!roomFor(state)) {
                    verdict = "マスが埋まっている";
                    // Blockers are keyed by registry path alone, so blocks with the same path in
                    // different namespaces share one count.
                    blockers.merge(net.minecraft.core.registries.BuiltInRegistries.f_256975_
                            .m_7981_(state.m_60734_()).m_135815_(), 1, Integer::sum);
                } else if (!ModBiomes.isFullyOvergrown(level.m_204166_(at))) {
                    verdict = "過繁茂でない";
                } else if (level.m_45517_(LightLayer.SKY, at) > e.mushroomMaxSkyLight()) {
                    verdict = "明るい";
                } else if (!ModExpedition.SPORE_EATER_MUSHROOM.get().m_49966_().m_60710_(level, at)) {
                    verdict = "下が立たない";
                } else if (crowdedAt(level, at, e)) {
                    verdict = "混んでいる";
                } else {
                    verdict = "生えてよい";
                    candidates++;
                }
                tally.merge(verdict, 1, Integer::sum);
            }
        }
        List<java.util.Map.Entry<String, Integer>> ranked = new ArrayList<>(blockers.entrySet());
        // Sorts by count, highest first; the sort is stable over a TreeMap, so equal counts stay
        // in alphabetical order of path.
        ranked.sort((a, b) -> b.getValue() - a.getValue());
        // Both maps print in key order, and subList caps the blocker list at 6 entries, or fewer
        // if fewer kinds were seen.
        return "茸: 生えてよい列 " + candidates + " / " + tally + " 埋めている物 " + ranked.subList(0, Math.min(6, ranked.size()));
    }

    /** 空気か、液体を含まない置き換え可能なブロック(二段植物とこのキノコ自身を除く)なら生やせる。 */
    private static boolean roomFor(BlockState state) {
        if (state.m_60795_()) {
            return true;
        }
        // Besides air, only replaceable blocks with no fluid count; an existing spore-eater
        // mushroom counts as filled, so a cell is never planted twice.
        return state.m_247087_()
                && state.m_60819_().m_76178_()
                && !(state.m_60734_() instanceof DoublePlantBlock)
                && !state.m_60713_(ModExpedition.SPORE_EATER_MUSHROOM.get());
    }

    private static boolean crowdedAt(ServerLevel level, BlockPos centre, ExpeditionSpec e) {
        int r = e.mushroomCrowdRadius();
        int found = 0;
        // The box spans r horizontally and 2 blocks up and down, centre included; with r = 2 that
        // is 5 by 5 by 5, 125 cells.
        for (BlockPos p : BlockPos.m_121940_(centre.m_7918_(-r, -2, -r), centre.m_7918_(r, 2, r))) {
            if (level.m_8055_(p).m_60713_(ModExpedition.SPORE_EATER_MUSHROOM.get())) {
                found++;
                // Counting stops once the maximum is reached; with a maximum of 3, the third
                // mushroom found returns true.
                if (found >= e.mushroomCrowdMax()) {
                    return true;
                }
            }
        }
        return false;
    }
}
