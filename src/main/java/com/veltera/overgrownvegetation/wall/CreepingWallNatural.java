/*
 * Runs a periodic lottery on overworld level ticks that may start a creeping wall near a player
 * who is in a cave. On each check tick, allowed gates the whole dimension on difficulty, phase,
 * the experimental flag, the per-dimension cooldown held in LAST, and the absence of any running
 * wall. Players then draw in turn, and the first one who passes the chance, eligible and farCell
 * distance tests gets a wall through CreepingWalls.startWithOmen. LAST is static and cleared when
 * the server stops.
 */
package com.veltera.overgrownvegetation.wall;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.difficulty.ExperimentalFeatures;
import com.veltera.overgrownvegetation.phase.PhaseData;
import com.veltera.overgrownvegetation.port.event.tick.LevelTickEvent;
import com.veltera.overgrownvegetation.registry.ModBiomes;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 蠢く壁の自然トリガー(オーバーワールドのみ)。
 *
 * <p>出現条件:
 * <ul>
 *   <li>{@link WallTuning#naturalCheckTicks}毎の判定で、難易度がピースフルでなく、フェーズが
 *       {@link WallTuning#naturalMinPhase}以上で、実験機能 {@code CREEPING_WALL} が有効</li>
 *   <li><b>次元ごと</b>に{@link WallTuning#naturalCooldownTicks}の間をあける</li>
 *   <li>今動いている壁がないこと</li>
 *   <li>プレイヤーごとに{@link WallTuning#naturalChance}の確率で当たり、そのプレイヤーが洞窟にいる
 *       (クリエイティブ・観戦でなく、足元が空きで、地表が 3 ブロックより上にあり、地表のバイオームが
 *       {@code overgrown_like})</li>
 *   <li>起点は洞窟の道のりで最大 48 先の空きで、直線で 16 ブロック未満なら見送る</li>
 * </ul>
 *
 * <p>一度の判定で起きるのは一つだけ。起動は{@link CreepingWallCommand}の{@code /ov wall start}と同じ
 * {@link CreepingWalls#startWithOmen}で、このクラスは抽選と場所選びだけ持つ。
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class CreepingWallNatural {

    /** 次元ごとの最後に壁が自然に起きた時刻。 */
    private static final Map<ResourceKey<Level>, Long> LAST = new HashMap<>();

    private CreepingWallNatural() {}

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // LAST outlives a single world, so without clearing, a time recorded in one save could
        // hold the cooldown in the next.
        LAST.clear();
    }

    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Post event) {
        // Only the server-side overworld takes part; other dimensions and client levels return at
        // once.
        if (!(event.getLevel() instanceof ServerLevel level)
                || level.m_46472_() != Level.f_46428_) {
            return;
        }
        long now = level.m_46467_();
        // A modulo test on game time means that, with an interval of 1200, only ticks 0, 1200,
        // 2400 and so on run the check, and allowed is evaluated only then.
        if (now % WallTuning.naturalCheckTicks != 0 || !allowed(level, now)) {
            return;
        }
        // プレイヤーごとに抽選し、最初に起きた一件で終える
        for (ServerPlayer player : level.m_6907_()) {
            // A draw below naturalChance is a hit, so a chance of 0.05 hits about one draw in
            // twenty. Each player draws independently.
            if (level.f_46441_.m_188500_() >= WallTuning.naturalChance) {
                continue;
            }
            if (!eligible(level, player)) {
                continue;
            }
            BlockPos start = CreepingWallCommand.farCell(
                    level, player.m_20183_(), 48);
            // 256.0 is 16 squared, compared against the squared distance from the player.
            if (start == null || start.m_123331_(player.m_20183_()) < 256.0) {
                // 起点が見つからないか近すぎるなら見送る
                continue;
            }
            CreepingWall wall = CreepingWalls.startWithOmen(level, start);
            // The cooldown starts only when a wall actually starts; a check where every draw
            // misses leaves LAST unchanged.
            LAST.put(level.m_46472_(), now);
            OvergrownVegetation.LOGGER.info(
                    "[creeping_wall] 自然に起きた #{}: {} の近く {}(フェーズ {})",
                    wall.id(), player.m_36316_().getName(),
                    start.m_123344_(), PhaseData.get(level).getPhase());
            return;
        }
    }

    /** 次元単位の前提(条件・間隔・今動いている壁がないこと)。 */
    public static boolean allowed(ServerLevel level, long now) {
        // Any of these three failing rejects the check before the cooldown or wall list is read.
        if (level.m_46791_() == Difficulty.PEACEFUL
                || PhaseData.get(level).getPhase() < WallTuning.naturalMinPhase
                || !ExperimentalFeatures.enabled(level.m_7654_(),
                        ExperimentalFeatures.Feature.CREEPING_WALL)) {
            return false;
        }
        Long last = LAST.get(level.m_46472_());
        // For example, with now 5000, last 4000 and a cooldown of 2000, the gap of 1000 is too
        // short, so the check fails.
        if (last != null && now - last < WallTuning.naturalCooldownTicks) {
            return false;
        }
        // Stopped walls that walls still returns do not block; only one still running does.
        for (CreepingWall wall : CreepingWalls.walls(level)) {
            if (!wall.isStopped()) {
                return false;
            }
        }
        return true;
    }

    /** プレイヤーが「洞窟にいる」条件。 */
    static boolean eligible(ServerLevel level, ServerPlayer player) {
        if (player.m_7500_() || player.m_5833_()) {
            return false;
        }
        BlockPos feet = player.m_20183_();
        if (!CreepingWall.loadedNow(level, feet)
                || WallCells.classify(level, feet) != WallCells.Kind.PASS) {
            return false;
        }
        // 頭上の地表が十分高く、地表のバイオームが overgrown 系であること
        int surface = level.m_6924_(Heightmap.Types.WORLD_SURFACE, feet.m_123341_(), feet.m_123343_());
        // surface is the WORLD_SURFACE height of the player's column. Feet at y 20 need a surface
        // of 24 or more.
        if (surface <= feet.m_123342_() + 3) {
            return false;
        }
        // The biome is read at the surface height in the player's column, not at the feet, so the
        // biome underground does not decide this.
        return ModBiomes.isOvergrownLike(
                level.m_204166_(new BlockPos(feet.m_123341_(), surface, feet.m_123343_())));
    }
}
