/*
 * Grows ley flowers near players over time. After each Overworld server tick whose game time is a
 * multiple of the configured interval, spreadAround runs once per non-spectator player. Each try
 * picks a random column around the player and must pass the loaded-area, band and crowding checks
 * before placeAt. All tuning comes from the LeySpec read at that tick.
 */
package com.veltera.overgrownvegetation.ley;

import com.veltera.overgrownvegetation.corruption.LeyLines;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.data.LeySpec;
import com.veltera.overgrownvegetation.perf.ChunkEdgeGuard;
import com.veltera.overgrownvegetation.port.event.tick.LevelTickEvent;
import com.veltera.overgrownvegetation.registry.ModLey;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** 地脈の花の拡散——オーバーワールドで、観戦者以外のプレイヤーの周りの帯に花を増やす。 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class LeyFlowerSpread {

    private LeyFlowerSpread() {}

    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level) || level.m_46472_() != Level.f_46428_) return;
        LeySpec spec = DesignData.sporeField().ley();
        // The tries check comes first, so a tries value of 0 disables spreading; otherwise the
        // interval must be positive, since it is a modulo divisor. With an interval of 20, rounds
        // run at times 0, 20, 40, and so on.
        if (spec.flowerSpreadTries() <= 0 || level.m_46467_() % spec.flowerSpreadIntervalTicks() != 0) return;
        for (ServerPlayer player : level.m_6907_()) {
            if (player.m_5833_()) continue;
            // Every player shares the level's random source.
            spreadAround(level, player.m_20183_(), spec, level.f_46441_);
        }
    }

    /** 近傍へ1ラウンドぶんの拡散を試みる（発芽した数を返す）。ロード範囲・帯・密度が全ての関門。 */
    public static int spreadAround(ServerLevel level, BlockPos origin, LeySpec spec, RandomSource random) {
        int placed = 0;
        int span = spec.flowerSpreadRadius();
        for (int i = 0; i < spec.flowerSpreadTries(); i++) {
            // The bound 2·span+1 minus span gives offsets from -span to span; span 8 yields 17
            // values, -8 to 8.
            int x = origin.m_123341_() + random.m_188503_(2 * span + 1) - span;
            int z = origin.m_123343_() + random.m_188503_(2 * span + 1) - span;
            // 密度の確認範囲までロード済みの所だけに触れる
            if (!ChunkEdgeGuard.areaLoaded(level, new BlockPos(x, 0, z), spec.flowerCrowdRadius() + 1)) continue;
            if (!LeyLines.inFlowerBand(level.m_7328_(), x, z)) continue;
            // This heightmap ignores leaves, unlike the MOTION_BLOCKING used in world generation,
            // so a column under a tree canopy resolves to the ground below the leaves.
            BlockPos pos = new BlockPos(x, level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z), z);
            if (crowded(level, pos, spec)) continue;
            if (LeyFlowerFeature.placeAt(level, pos)) placed++;
        }
        return placed;
    }

    /** 周囲の花が上限数以上あるか。 */
    private static boolean crowded(ServerLevel level, BlockPos center, LeySpec spec) {
        int radius = spec.flowerCrowdRadius();
        int count = 0;
        // The box is (2r+1) across and 5 blocks tall around the centre; radius 4 scans 9×5×9 = 405
        // positions.
        for (BlockPos p : BlockPos.m_121940_(center.m_7918_(-radius, -2, -radius),
                center.m_7918_(radius, 2, radius))) {
            if (level.m_8055_(p).m_60713_(ModLey.FLOWER.get())) {
                // Stops as soon as the limit is reached: with a maximum of 3, the third flower
                // found returns true.
                if (++count >= spec.flowerCrowdMax()) return true;
            }
        }
        return false;
    }
}
