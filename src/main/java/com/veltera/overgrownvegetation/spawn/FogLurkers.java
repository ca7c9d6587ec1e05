/*
 * Spawns dormant lurker mobs beside tree trunks near players in overgrown chunks while fog is
 * dense in daytime, then wakes or removes them. Each overworld pass checks conditions(), runs
 * tickLurkers to wake mobs a survival player comes near or remove unwoken, non-manual ones once
 * conditions lapse, and then rolls a per-player chance that leads into trySpawn. trySpawn picks a
 * weighted type, samples ring positions, asks besideTrunk for a footing, checks line of sight,
 * pays the natural budget and tags the mob. The LURKERS set is shared by the tick, the join and
 * hurt events and the test hooks, and wakeUp swaps a mob's tag for the woke latch and drops it
 * from the set.
 */
package com.veltera.overgrownvegetation.spawn;

import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.director.DirectorGates;
import com.veltera.overgrownvegetation.director.ForestEconomy;
import com.veltera.overgrownvegetation.phase.PhaseData;
import com.veltera.overgrownvegetation.phase.TreeCanopyGroundFinder;
import com.veltera.overgrownvegetation.port.event.tick.LevelTickEvent;
import com.veltera.overgrownvegetation.spore.field.PrevailingWind;
import com.veltera.overgrownvegetation.spore.field.WindWeatherData;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTestServer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 【濃霧のロアー】
 * 深い森で濃霧かつ朝〜日中のとき、プレイヤーの周りの木の幹のそばに待機個体（AI 停止）を湧かせる。
 *
 * 挙動:
 *   - 湧きは自然湧き予算（ForestEconomy.payNatural）に載せる。払えなければ出さない
 *   - 距離 wakeBlocks 以内にプレイヤーが近づくか、攻撃を受けると起動して AI が戻る
 *   - 濃霧条件が外れたら、未起動かつ manual でない個体は消える
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class FogLurkers {

    private FogLurkers() {}

    /**
     * Marks a dormant lurker: onJoin registers only mobs carrying it, tickLurkers drops set
     * entries that lost it, and wakeUp removes it, so having it means not yet woken.
     */
    public static final String TAG = "ov_fog_lurker";
    /** 起動済みの印（待機へ戻らない） */
    public static final String WOKE_TAG = "ov_fog_lurker_woke";

    /**
     * Ticks between passes; onLevelTick acts only when game time is a multiple of it, and the
     * spawn chance p is scaled by it so the mean wait stays meanSeconds.
     */
    private static final int INTERVAL = 20;

    /** 管理中の個体（弱参照） */
    private static final Set<Mob> LURKERS =
            Collections.newSetFromMap(new WeakHashMap<>());

    /** テスト用上書き（null=実計算） */
    @Nullable
    public static Double fogOverride;
    /**
     * When false, onLevelTick returns early on a GameTestServer, so tests can drive tickLurkers
     * and trySpawn directly.
     */
    public static boolean tickInGameTests;

    /**
     * Running totals of spawns, wakes and condition-loss removals; they are only ever incremented
     * here.
     */
    public static long spawned;
    public static long woke;
    public static long left;

    /** 濃霧度（テスト上書き優先） */
    public static double fog(ServerLevel overworld) {
        // A non-null override returns at once without reading wind weather data; conditions() also
        // skips the time-of-day check in that case.
        if (fogOverride != null) return fogOverride;
        MinecraftServer server = overworld.m_7654_();
        WindWeatherData data = WindWeatherData.get(server);
        // Fog comes from the server's wind seed, the same time value that conditions() hands to
        // dayOrMorning, and the current weather, with null as the last argument.
        return PrevailingWind.fogLevel(
                WindWeatherData.windSeed(server),
                overworld.m_46468_(),
                data.weather(), null);
    }

    /** 朝〜日中（23000–23999 / 0–11999） */
    public static boolean dayOrMorning(long dayTime) {
        // floorMod keeps t in 0–23999 even for negative input; e.g. 47500 gives 23500, which
        // counts as morning, while 12000 fails.
        long t = Math.floorMod(dayTime, 24000L);
        return t >= 23000L || t < 12000L;
    }

    /** 湧き条件の総合（濃霧＋朝〜日中＋ルール開放＋flag） */
    public static boolean conditions(ServerLevel overworld) {
        // Each failed check returns false in turn: disabled flag, not the overworld, peaceful
        // difficulty, a game rule switched off, then the director's WAVE_G3 gate.
        SpawnTable.FogLurker sp = DesignData.spawns().fogLurker;
        if (!sp.enabled) return false;
        if (overworld.m_46472_() != Level.f_46428_) return false;
        if (overworld.m_46791_() == Difficulty.PEACEFUL) return false;
        if (!overworld.m_46469_().m_46207_(GameRules.f_46134_)) return false;
        if (!DirectorGates.open(overworld, DirectorGates.Gate.WAVE_G3)) return false;
        // 時間帯: 朝〜日中（fogOverride 指定時は問わない）
        if (fogOverride == null && !dayOrMorning(overworld.m_46468_())) return false;
        // Fog exactly equal to minFog passes.
        return fog(overworld) >= sp.minFog;
    }

    // ===== メインループ =====

    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level)
                || level.m_46472_() != Level.f_46428_) return;
        if (!tickInGameTests && level.m_7654_() instanceof GameTestServer) return;
        if (level.m_46467_() % INTERVAL != 0) return;

        // tickLurkers runs even when conditions fail, since that is where existing lurkers are
        // removed; only spawning stops.
        boolean active = conditions(level);
        tickLurkers(level, active);
        if (!active) return;

        SpawnTable.FogLurker sp = DesignData.spawns().fogLurker;
        // Per-pass spawn chance for each player; e.g. meanSeconds 30 gives p = 20 / 600 ≈ 0.033, a
        // mean of 30 seconds between attempts.
        double p = INTERVAL / (sp.meanSeconds * 20.0);
        RandomSource rnd = level.m_213780_();
        for (ServerPlayer player : level.m_6907_()) {
            if (player.m_5833_()) continue;
            // プレイヤー 2×maxBlocks 以内に既湧きがいれば出さない
            if (hasLurkerNear(player, sp.maxBlocks * 2.0)) continue;
            // The draw lies in [0,1), so a p of 1 or more attempts on every pass.
            if (rnd.m_188500_() >= p) continue;
            trySpawn(level, player, rnd);
        }
    }

    /** 管理中の個体を見回り、起動・消滅を行う */
    public static void tickLurkers(ServerLevel level, boolean active) {
        double wake = DesignData.spawns().fogLurker.wakeBlocks;
        // Iterates a copy because this loop and wakeUp remove entries from LURKERS.
        for (Mob m : List.copyOf(LURKERS)) {
            // Entries removed from the world or no longer tagged, such as mobs woken by onHurt,
            // are dropped.
            if (m.m_213877_() || !m.m_19880_().contains(TAG)) {
                LURKERS.remove(m);
                continue;
            }
            // Mobs belonging to another level are skipped but stay in the set.
            if (m.m_9236_() != level) continue;
            // 濃霧条件が外れたら消滅（manual 個体は残す）
            if (!active && !m.m_19880_().contains(MANUAL_TAG)) {
                m.m_146870_();
                LURKERS.remove(m);
                left++;
                continue;
            }
            // プレイヤー接近で起動（スペクテイター・クリエイティブは除く）
            for (ServerPlayer player : level.m_6907_()) {
                if (player.m_5833_() || player.m_7500_()) continue;
                // Compares squared distance with wake squared; the first qualifying player wakes
                // the mob and the break stops the search.
                if (player.m_20280_(m) <= wake * wake) {
                    wakeUp(m);
                    break;
                }
            }
        }
    }

    /** 待機を終えて戦闘個体へ切り替える（idle 解除＋ラッチ。戻れない） */
    public static void wakeUp(Mob m) {
        // Only still-dormant mobs proceed, so repeated hits or passes don't count a wake twice.
        if (!m.m_19880_().contains(TAG)) return;
        m.m_20137_(TAG);
        m.m_20049_(WOKE_TAG);
        // Clears the AI flag that trySpawn set; WOKE_TAG stays, so PackMerger.eligible accepts the
        // mob from now on.
        m.m_21557_(false);
        LURKERS.remove(m);
        woke++;
    }

    // ===== イベント =====

    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        // Client levels are ignored; any server-side mob joining with TAG, such as a tagged mob
        // loaded again, is tracked, and the set absorbs the duplicate when trySpawn's own level
        // add fires this event.
        if (event.getLevel().m_5776_()) return;
        if (event.getEntity() instanceof Mob m && m.m_19880_().contains(TAG)) LURKERS.add(m);
    }

    /** 攻撃を受けたら起動 */
    @SubscribeEvent
    public static void onHurt(LivingAttackEvent event) {
        if (event.getEntity().m_9236_().m_5776_()) return;
        // Any attack event on a dormant lurker wakes it, whatever the source or amount.
        if (event.getEntity() instanceof Mob m && m.m_19880_().contains(TAG)) wakeUp(m);
    }

    // ===== スポーン =====

    /** 同じレベルの半径内に既湧きがいるか */
    private static boolean hasLurkerNear(ServerPlayer player, double radius) {
        // Linear scan of all tracked mobs; the caller passes twice maxBlocks, so e.g. maxBlocks 24
        // blocks a spawn when any lurker is within 48 blocks.
        for (Mob m : LURKERS) {
            if (m.m_213877_() || m.m_9236_() != player.m_9236_()) continue;
            if (m.m_20280_(player) <= radius * radius) return true;
        }
        return false;
    }

    /**
     * プレイヤーの周りで 1 体試行する。空が見えず、地表より 8 ブロック以上下にいる（地下）時は見送る。
     * 予算超過時は後始末して null
     */
    @Nullable
    public static Mob trySpawn(ServerLevel level, ServerPlayer player, RandomSource rnd) {
        // Skips only when both hold: no sky at the player's block and the player's Y more than 8
        // below the no-leaves motion-blocking height, so a forest floor under leaves can still
        // pass.
        if (!level.m_45527_(player.m_20183_())
                && player.m_20186_() < level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                        player.m_146903_(), player.m_146907_()) - 8) {
            return null;
        }
        // Anchors on the player's position and passes the eye position, so spots hidden from the
        // player's view are rejected.
        return trySpawn(level, player.m_20185_(), player.m_20189_(), rnd, player.m_146892_());
    }

    /** テスト/直接指定用（視線確認なし） */
    @Nullable
    public static Mob trySpawn(ServerLevel level, double anchorX, double anchorZ, RandomSource rnd) {
        return trySpawn(level, anchorX, anchorZ, rnd, null);
    }

    /** eye（null 可）を渡すと、目線から遮られずに見通せる足場だけを受け付ける */
    @Nullable
    public static Mob trySpawn(ServerLevel level, double anchorX, double anchorZ,
                               RandomSource rnd, @Nullable Vec3 eye) {
        SpawnTable.FogLurker sp = DesignData.spawns().fogLurker;
        PhaseData data = PhaseData.get(level);
        // The anchor's chunk must be overgrown before any type is drawn; flooring before >> 4
        // makes negative block coordinates map to the right chunk.
        if (!data.isOvergrownKey(ChunkPos.m_45589_(
                Mth.m_14107_(anchorX) >> 4, Mth.m_14107_(anchorZ) >> 4))) return null;

        // The type is drawn once and reused for every try.
        EntityType<?> type = pickType(rnd);
        if (type == null) return null;

        // Each try samples a point on a ring around the anchor; failed tries move to the next, and
        // only a budget refusal ends the loop early.
        for (int t = 0; t < sp.tries; t++) {
            double ang = rnd.m_188500_() * Math.PI * 2.0;
            // Radius is uniform between minBlocks and maxBlocks; e.g. 8 and 24 with a draw of 0.5
            // gives 16 blocks.
            double r = sp.minBlocks + rnd.m_188500_() * (sp.maxBlocks - sp.minBlocks);
            int bx = Mth.m_14107_(anchorX + Math.cos(ang) * r);
            int bz = Mth.m_14107_(anchorZ + Math.sin(ang) * r);
            // besideTrunk can return a column up to 3 blocks off the sample on each axis, so the
            // overgrown check is repeated for the spot's own chunk.
            BlockPos spot = besideTrunk(level, bx, bz);
            if (spot == null) continue;
            if (!data.isOvergrownKey(ChunkPos.m_45589_(spot.m_123341_() >> 4, spot.m_123343_() >> 4))) continue;
            // 視線: eye から足場の中腹(地上+1.5)まで visual で何かに当たる足場は弾く
            if (eye != null) {
                HitResult sight = level.m_45547_(new ClipContext(eye,
                        new Vec3(spot.m_123341_() + 0.5, spot.m_123342_() + 1.5, spot.m_123343_() + 0.5),
                        ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, (Entity) null));
                // Any block hit on the ray to 1.5 above the footing rejects the spot; only a clear
                // ray is accepted.
                if (sight.m_6662_() != HitResult.Type.MISS) continue;
            }

            Mob mob = EnemySpawns.create(level, type, spot, MobSpawnType.EVENT, rnd);
            if (mob == null) continue;
            // 自然湧き予算に載せる。払えなければ後始末
            if (!ForestEconomy.payNatural(level, mob)) {
                // A refused budget ends the whole attempt instead of trying another spot.
                mob.m_146870_();
                return null;
            }
            // アンカーの方を向かせて足場の中央に置く
            float face = (float) (Math.toDegrees(Math.atan2(anchorZ - (spot.m_123343_() + 0.5),
                    anchorX - (spot.m_123341_() + 0.5))) - 90.0);
            // atan2 gives the angle toward the anchor with 0 along +X, and subtracting 90 turns it
            // into yaw where 0 faces +Z; e.g. an anchor straight along +Z gives 90 − 90 = 0. Head
            // and body yaw get the same value so the mob starts facing the anchor.
            mob.m_7678_(spot.m_123341_() + 0.5, spot.m_123342_(), spot.m_123343_() + 0.5, face, 0f);
            mob.m_5616_(face);
            mob.m_5618_(face);
            // 待機中は AI を止める
            mob.m_21557_(true);
            // Tagged before the level add, so onJoin also sees the tag.
            mob.m_20049_(TAG);
            level.m_7967_(mob);
            LURKERS.add(mob);
            spawned++;
            return mob;
        }
        return null;
    }

    /** 木のそばの設置足場を探す（中心列の周り 7×7 列）。水平 1〜2 ブロック以内に原木がある足場を返す */
    @Nullable
    static BlockPos besideTrunk(ServerLevel level, int cx, int cz) {
        // Scans the 7×7 columns from the −X, −Z corner and returns the first fit, so results lean
        // toward that corner rather than the sampled column.
        for (int dx = -3; dx <= 3; dx++) {
            for (int dz = -3; dz <= 3; dz++) {
                BlockPos col = TreeCanopyGroundFinder.findSpawnSurface(level, cx + dx, cz + dz);
                if (col == null) continue;
                // The footing's fluid state must be empty, so water-filled columns are skipped.
                if (!level.m_6425_(col).m_76178_()) continue;
                if (cramped(level, col)) continue;
                // 足元か頭の高さに原木があれば受理
                for (Direction d : Direction.Plane.HORIZONTAL) {
                    for (int step = 1; step <= 2; step++) {
                        // Looks 1 and 2 blocks out in each horizontal direction, at footing level
                        // and one above, for the BlockTags.f_13106_ tag.
                        var nb = col.m_5484_(d, step);
                        if (level.m_8055_(nb).m_204336_(BlockTags.f_13106_)
                                || level.m_8055_(nb.m_7494_()).m_204336_(BlockTags.f_13106_)) {
                            return col;
                        }
                    }
                }
            }
        }
        return null;
    }

    /** 水平に隣接する足元か頭の高さに固体ブロックがあれば窮屈とみなす */
    private static boolean cramped(ServerLevel level, BlockPos col) {
        // Only the four side neighbours at foot and head height are tested; diagonal blocks and
        // blocks above head height are not.
        for (Direction d : Direction.Plane.HORIZONTAL) {
            var h = col.m_121945_(d);
            if (level.m_8055_(h).m_280555_()
                    || level.m_8055_(h.m_7494_()).m_280555_()) return true;
        }
        return false;
    }

    /** type 重みから抽選 */
    @Nullable
    private static EntityType<?> pickType(RandomSource rnd) {
        SpawnTable.FogLurker sp = DesignData.spawns().fogLurker;
        // Roulette selection: each weight is subtracted from a draw in [0,total); e.g. weights 3
        // and 1 with draw 3.5 leave 0.5, then −0.5, so the second entry wins.
        double total = 0;
        for (double w : sp.weights.values()) total += w;
        double r = rnd.m_188500_() * total;
        for (Map.Entry<String, Double> e : sp.weights.entrySet()) {
            r -= e.getValue();
            if (r <= 0) {
                // An unparsable key or an unregistered id yields null, and trySpawn then spawns
                // nothing.
                ResourceLocation id = ResourceLocation.m_135820_(e.getKey());
                return id == null ? null
                        : BuiltInRegistries.f_256780_.m_6612_(id).orElse(null);
            }
        }
        // Reached when the weight map is empty, since the loop never runs, or when rounding leaves
        // r above zero after the last weight.
        return null;
    }

    // ===== テスト用 =====

    /** テスト用: 直接スポーンした個体を管理登録する */
    public static void onJoinForTests(Mob m) {
        // Same registration as onJoin, for mobs added outside the join event.
        if (m.m_19880_().contains(TAG)) LURKERS.add(m);
    }

    public static void clearForTests() {
        // Forgets tracked mobs without removing them from the world; they stay dormant until
        // registered again.
        LURKERS.clear();
    }

    /** 手動湧き個体の印（濃霧条件が外れても消えない） */
    public static final String MANUAL_TAG = "ov_fog_lurker_manual";
}
