/*
 * Tops up mobs around players who stand near fully overgrown biomes, using the current phase's
 * spawn pool. onLevelTick gates the work on a tick interval, the phase, a per-player chance and
 * nearby overgrowth, then narrows the pool to species allowed in the player's biome. topUpNear
 * counts the stock already in a box around the player and gives each species a target from its
 * depth-scaled weight. It then fills shortfalls in a fixed order: at most one swarm, then mixed
 * packs, then single-species clusters, with packs and clusters sharing one per-pass budget. Each
 * individual placement goes through spawnOne, which sends it to aquatic, sky, cave or surface
 * placement.
 */
package com.veltera.overgrownvegetation.phase;

import com.veltera.overgrownvegetation.config.OvergrownVegetationConfig;
import com.veltera.overgrownvegetation.corruption.CaveGrowth;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.data.MobStats;
import com.veltera.overgrownvegetation.data.PhaseTable;
import com.veltera.overgrownvegetation.difficulty.Peaceful;
import com.veltera.overgrownvegetation.ecosystem.Ecosystem;
import com.veltera.overgrownvegetation.entity.OvergrownSpawnCheck;
import com.veltera.overgrownvegetation.entity.SpawnFit;
import com.veltera.overgrownvegetation.nest.NestVents;
import com.veltera.overgrownvegetation.registry.ModBiomes;
import com.veltera.overgrownvegetation.spore.ErosionCarrier;
import com.veltera.overgrownvegetation.swarm.Swarm;
import com.veltera.overgrownvegetation.swarm.SwarmManager;
import com.veltera.overgrownvegetation.swarm.SwarmOrigin;
import com.veltera.overgrownvegetation.swarm.SwarmRole;
import com.veltera.overgrownvegetation.swarm.SwarmSpawner;
import com.veltera.overgrownvegetation.swarm.SwarmTable;
import com.veltera.overgrownvegetation.td.TdHostiles;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import com.veltera.overgrownvegetation.port.event.tick.LevelTickEvent;

import org.jetbrains.annotations.Nullable;

/**
 * 完全に増殖したバイオームの近くにいるプレイヤーの周囲へ、フェーズごとのスポーンプールからオーガニックモブを補充する。
 *
 * <p>一定 tick ごとに確率判定し、周囲の在庫が目標数に届いていない種だけを、群れ・混成集団・個体クラスタとして湧かせる。</p>
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class OvergrownBiomeSpawner {
    /** プレイヤーから湧き地点までの最小距離(ブロック) */
    private static final int MIN_DISTANCE = 20;
    /** 1回の補充で試す湧き中心の数 */
    private static final int CENTERS_PER_SPECIES = 3;
    /** 洞窟スポーンで探す深さ(ブロック) */
    private static final int CAVE_SEARCH_DEPTH = 96;

    /**
     * Runs after each level tick, but only on server levels and only on ticks whose game time is a
     * multiple of the configured interval.
     */
    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;

        var common = OvergrownVegetationConfig.COMMON;
        // The interval is clamped to at least 1 so the modulo never divides by zero; a configured
        // 0 becomes 1, which means every tick.
        int interval = Math.max(1, common.overgrownSpawnIntervalTicks.get());
        if (level.getGameTime() % interval != 0L) return;

        int phase = PhaseData.get(level).getPhase();
        // A phase below 1 means overgrowth spawning has not started.
        if (phase < 1) return;

        // プール(候補モブ)と その重み合計を求める
        List<EntityType<?>> pool = spawnPoolFor(phase);
        if (pool.isEmpty()) return;
        // The pool already holds only positive weights, so this sum is only a guard against an
        // empty or zero-weight pool.
        double totalWeight = 0;
        for (EntityType<?> type : pool) totalWeight += OvergrownSpawnProfile.weight(type);
        if (totalWeight <= 0) return;

        double chance = common.overgrownSpawnChance.get();
        int radius = common.overgrownSpawnRadius.get();
        // Spawn points are drawn from a ring with nextInt(radius - MIN_DISTANCE + 1), so the
        // radius must be larger than MIN_DISTANCE. For example, radius 48 gives distances from 20
        // to 48.
        if (chance <= 0 || radius <= MIN_DISTANCE) return;
        // The census reaches past the spawn radius by the margin, and a negative margin counts as
        // 0. For example, radius 48 with margin 16 gives 64.
        int countLimit = radius + Math.max(0, common.overgrownSpawnCountMargin.get());

        int targetTotal = common.overgrownSpawnTargetTotal.get();
        // A cap of 0 is kept as 0, and topUpNear treats it as switched off. The group cap is at
        // least 1.
        int maxPerPass = Math.max(0, common.overgrownSpawnMaxPerPass.get());
        int groupMax = Math.max(1, common.overgrownSpawnGroupMax.get());
        RandomSource random = level.getRandom();

        // 増殖バイオームの近くにいるプレイヤーごとに、減っていた分を補充する
        for (ServerPlayer player : level.players()) {
            if (player.isSpectator()) continue;
            // The chance is scaled by two multipliers, so 0.25 × 2 × 1 gives 0.5, and a product of
            // 1 or more always passes. The overgrowth check only runs when the roll succeeds.
            if (random.nextDouble() >= chance * ErosionCarrier.spawnMultiplier(player)
                    * NestVents.spawnMultiplierAt(level, player.blockPosition()) || !nearFullyOvergrown(level, player, radius)) continue;

            // このプレイヤーの立地で スポーン許可を通ったモブだけを候補にする
            List<EntityType<?>> candidates = new ArrayList<>();
            for (EntityType<?> type : pool) {
                // Candidates are filtered by the biome at the player's own position. Each spawn
                // routine checks the biome again at the real spawn site.
                if (OvergrownSpawnProfile.allowedIn(level.getBiome(player.blockPosition()), phase, type)) {
                    candidates.add(type);
                }
            }
            if (candidates.isEmpty()) continue;

            // オーバーワールドでは増殖の深さで重みを傾ける。他次元では中立(傾斜なし)
            double depth = level.dimension() == Level.OVERWORLD ? OvergrowthDepth.depth(level, new ChunkPos(player.blockPosition())) : -1.0;

            double totalDepthWeight = 0;
            for (EntityType<?> type : candidates) totalDepthWeight += depthWeight(type, depth);
            // Skips the player if no candidate keeps a positive depth-scaled weight, since targets
            // divide by this sum.
            if (totalDepthWeight <= 0) continue;

            // countLimit sets the census box, and radius sets the outer edge of the spawn ring.
            topUpNear(level, player, phase, candidates, totalDepthWeight, depth, targetTotal, countLimit, radius, maxPerPass, groupMax, random);
        }
    }

    /**
     * 在庫を数える箱。プレイヤーの位置と地面のYの両方を含め、水平・垂直に {@code radius} だけ広げる。
     */
    public static AABB countBox(BlockPos player, int groundY, int radius) {
        // The box covers both the player and the ground Y. The +1 on the upper bounds covers the
        // full block. For example, player (0,80,0), ground 64 and radius 10 give x from -10 to 11
        // and y from 54 to 91.
        int low = Math.min(player.getY(), groundY);
        int high = Math.max(player.getY(), groundY);
        return new AABB(player.getX() - radius, low - radius, player.getZ() - radius,
                player.getX() + 1 + radius, high + 1 + radius, player.getZ() + 1 + radius);
    }

    /**
     * 在庫を数える箱の下端に使う地面のY。地面がプレイヤーの足元の高さならプレイヤーのYを返す。
     * 地面が見つからないときはプレイヤーのYを返す。
     */
    public static int countGroundY(ServerLevel level, BlockPos player) {
        // A surface found exactly one block above the player's Y is reported as the player's own
        // Y.
        BlockPos ground = TreeCanopyGroundFinder.findSpawnSurface(level, player.getX(), player.getZ());
        if (ground != null)
            return ground.getY() == player.getY() + 1 ? player.getY() : ground.getY();
        // In an unloaded column the scan is not attempted and the player's Y is used.
        if (!level.hasChunkAt(player.getX(), player.getZ())) return player.getY();
        // 上から下へ、木の一部でない固体ブロックを探す
        BlockPos.MutableBlockPos cur = new BlockPos.MutableBlockPos(player.getX(), level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                player.getX(), player.getZ()), player.getZ());
        // Stopping one above the minimum build height keeps cur.below() inside the world.
        int floor = level.getMinBuildHeight() + 1;
        while (cur.getY() > floor) {
            BlockState below = level.getBlockState(cur.below());
            if (below.blocksMotion() && !TreeCanopyGroundFinder.isTreePart(below))
                return cur.getY() == player.getY() + 1 ? player.getY() : cur.getY();
            cur.move(Direction.DOWN);
        }
        return player.getY();
    }

    /** 侵入者を在庫に数える半径 = 湧き範囲と侵入者のデスポーン範囲の大きいほう */
    public static int invaderCountRadius(int radius) {
        // Invaders are counted over at least their despawn range, so ones still alive just outside
        // the spawn radius still count toward the stock.
        return Math.max(radius, OvergrownVegetationConfig.COMMON.invaderDespawnRange.get());
    }

    /** その種の深さ重み = スポーン重み × 帯重み。重みが 0 以下ならそのまま返す */
    public static double depthWeight(EntityType<?> type, double depth) {
        // Weights of zero or less are passed back unscaled. For example, weight 2 with band weight
        // 0.5 gives 1.0.
        double weight = OvergrownSpawnProfile.weight(type);
        if (weight <= 0) return weight;
        return weight * bandWeight(type, depth);
    }

    /** 種の帯重み。深さが負(傾斜なし)なら 1 */
    public static double bandWeight(EntityType<?> type, double depth) {
        if (depth < 0) return 1.0;
        // The band comes from the species' MobGroup, and the weight depends on the depth relative
        // to OvergrowthDepth.radius().
        return OvergrowthDepth.weight(OvergrowthDepth.band(MobGroup.of(type)), depth, OvergrowthDepth.radius());
    }

    /** 目標が 1 未満に丸められた種に、帯重みの確率で最低 1 体の枠を与えるかどうか */
    private static boolean floorHolds(ServerLevel level, ServerPlayer player, EntityType<?> type, double depth) {
        // A band weight of 1 or more always grants the floor of one. Smaller weights grant it with
        // that probability.
        double weight = bandWeight(type, depth);
        if (weight >= 1) return true;
        // The day is taken from overworld time at 24000 ticks per day, so every dimension shares
        // the same day index. The result for a chunk and species stays fixed for the whole day
        // instead of changing each pass.
        long day = level.getServer().overworld().getGameTime() / 24000L;
        return floorRoll(new ChunkPos(player.blockPosition()).toLong(), BuiltInRegistries.ENTITY_TYPE.getId(type), day, weight);
    }

    /** チャンク・種・日で決まるハッシュ値による確率 {@code chance} の判定。同じ日なら同じ結果になる */
    public static boolean floorRoll(long chunkKey, int typeId, long day, double chance) {
        if (chance >= 1) return true;
        if (chance <= 0) return false;
        // Each key is multiplied by its own odd 64-bit constant and XORed in. Multiplication binds
        // tighter than XOR, and typeId is widened to long before it is multiplied.
        long h = chunkKey * 0x9E3779B97F4A7C15L ^ typeId * 0xC2B2AE3D27D4EB4FL ^ day * 0x165667B19E3779F9L;
        // Three xor-shift and multiply rounds spread every input bit across the whole word.
        h = (h ^ h >>> 33) * 0xFF51AFD7ED558CCDL;
        h = (h ^ h >>> 33) * 0xC4CEB9FE1A85EC53L;
        h = h ^ h >>> 33;
        // The top 53 bits, scaled by 2^-53, give a uniform double in [0, 1) that is compared with
        // the chance.
        return (h >>> 11) * 0x1.0p-53 < chance;
    }

    /** 周囲の在庫を数え、目標に足りない分を 群れ → 混成集団 → 個体クラスタ の順に補充する */
    private static void topUpNear(ServerLevel level, ServerPlayer player, int phase,
            List<EntityType<?>> candidates, double totalDepthWeight, double depth,
            int targetTotal, int countLimit, int radius,
            int maxPerPass, int groupMax, RandomSource random) {
        // A pass cap or target of zero turns top-up off entirely.
        if (maxPerPass <= 0 || targetTotal <= 0) return;

        BlockPos playerPos = player.blockPosition();
        int groundY = countGroundY(level, playerPos);
        AABB census = countBox(playerPos, groundY, countLimit);
        // すでにこの周辺にいる種を数える。侵入者(GROUP_4)は下で別の範囲で数える
        Map<EntityType<?>, Integer> counts = new HashMap<>();
        // Every mob with a MobGroup other than GROUP_4 is counted by type, including types that
        // are not candidates.
        for (Mob mob : level.getEntitiesOfClass(Mob.class, census,
                mob -> MobGroup.of(mob) != null && MobGroup.of(mob) != MobGroup.GROUP_4)) {
            counts.merge(mob.getType(), 1, Integer::sum);
        }

        // 候補に侵入者がいれば、侵入者は広い範囲で数える
        boolean invadersInPool = false;
        for (EntityType<?> candidate : candidates) {
            if (MobGroup.of(candidate) == MobGroup.GROUP_4) {
                invadersInPool = true;
                break;
            }
        }
        // The wider invader census only runs when a GROUP_4 species is among the candidates.
        if (invadersInPool) {
            AABB homeZone = countBox(playerPos, groundY, invaderCountRadius(countLimit));
            for (Mob mob : level.getEntitiesOfClass(Mob.class, homeZone,
                    mob -> MobGroup.of(mob) == MobGroup.GROUP_4)) {
                counts.merge(mob.getType(), 1, Integer::sum);
            }
        }

        // Holds a species' shortfall in want and the shortfall divided by its target in ratio. For
        // example, target 4 with 1 present gives want 3 and ratio 0.75.
        record Deficit(EntityType<?> type, int want, double ratio) {}

        List<Deficit> deficits = new ArrayList<>();
        PhaseTable P = DesignData.phases();
        Map<Integer, Integer> packDeficit = new HashMap<>();
        Map<Integer, List<EntityType<?>>> packMembers = new HashMap<>();
        // 群れ表に行のある種は、群れの種類ごとに不足と目標をまとめる
        Map<Swarm.Kind, Integer> swarmDeficit = new EnumMap<>(Swarm.Kind.class);
        Map<Swarm.Kind, Integer> swarmTotal = new EnumMap<>(Swarm.Kind.class);
        for (EntityType<?> type : candidates) {
            // Blocked species are dropped before they are counted toward any swarm, pack or
            // cluster.
            if (TdHostiles.blocksSpawn(level, type, playerPos)) continue;
            if (Peaceful.blocksSpawn(level, type)) continue;
            OvergrownSpawnProfile.Profile profile = OvergrownSpawnProfile.forType(type);
            Swarm.Kind swarmKind = swarmKindOf(type, phase);
            // 群れ種以外はスポーンチャンスで抽選する
            if (swarmKind == null && profile.spawnChance() < 1.0 && random.nextDouble() >= profile.spawnChance()) continue;
            // The target is this species' share of the total target. For example, depth weight 3
            // out of 12 with a target of 20 gives 5. Small shares can round to 0, for example 0.4,
            // and the line below may lift them to 1.
            int want = (int) Math.round(depthWeight(type, depth) / totalDepthWeight * targetTotal);
            if (want < 1 && floorHolds(level, player, type, depth)) want = 1;
            want = Ecosystem.scaleSpawnTarget(level, player.blockPosition(), type, want, random);
            // The result is negative when the area is over-stocked, and those species are skipped.
            int deficit = want - counts.getOrDefault(type, 0);
            if (swarmKind != null) {
                // 群れの不足は先頭行(リーダー)の種でだけ数える
                if (isTemplateLead(type, phase, swarmKind)) {
                    swarmTotal.merge(swarmKind, want, Integer::sum);
                    if (deficit > 0) swarmDeficit.merge(swarmKind, deficit, Integer::sum);
                }
                continue;
            } else {
                MobGroup group = MobGroup.of(type);
                // Sky species are kept out of mixed packs and fall through to cluster spawning.
                // Members join the pack list even with no shortfall, so a pack can include species
                // that are fully stocked.
                if (group != null && P.isMixedPackGroup(phase, group.number()) && !OvergrownSpawnProfile.isSky(type)) {
                    packMembers.computeIfAbsent(group.number(), ignored -> new ArrayList<>()).add(type);
                    if (deficit > 0) packDeficit.merge(group.number(), deficit, Integer::sum);
                    continue;
                }
            }
            if (deficit <= 0) continue;
            deficits.add(new Deficit(type, deficit, (double) deficit / want));
        }

        // Mixed packs and clusters share this budget. Swarm spawning does not draw from it.
        int remaining = maxPerPass;

        if (!swarmDeficit.isEmpty() && SwarmManager.budget(level, phase) > 0) {
            // 充足率の低い群れから試し、1つ湧いたら終える
            List<Swarm.Kind> order = new ArrayList<>(swarmDeficit.keySet());
            // Sorts kinds by shortfall over target, highest first. For example, GROUND at 6/8 =
            // 0.75 is tried before AIR at 1/4 = 0.25. Math.max guards against dividing by zero.
            order.sort((a, b) -> Double.compare(
                    (double) swarmDeficit.get(b) / Math.max(1, swarmTotal.getOrDefault(b, 1)),
                    (double) swarmDeficit.get(a) / Math.max(1, swarmTotal.getOrDefault(a, 1))));
            for (Swarm.Kind kind : order) {
                // The loop stops after the first swarm that spawns, so at most one swarm appears
                // per pass.
                if (spawnSwarm(level, player, phase, kind, swarmDeficit.get(kind), radius, depth, random)) break;
            }
        }

        // Groups are handled in HashMap order, so when the budget runs short, which group misses
        // out is not defined.
        for (Map.Entry<Integer, Integer> entry : packDeficit.entrySet()) {
            if (remaining <= 0) break;
            List<EntityType<?>> members = packMembers.get(entry.getKey());
            if (members == null || members.isEmpty()) continue;

            int packMin = P.mixedPackMin(phase);
            int packMax = P.mixedPackMax(phase);
            // A pack is skipped when the budget cannot reach its minimum size.
            if (remaining < packMin) continue;
            // Picks a size from min to max, capped by the budget. For example, min 3, max 5, a
            // roll of 5 and 4 remaining gives 4.
            int packSize = Math.min(packMin + random.nextInt(packMax - packMin + 1), remaining);
            // 不足が最小サイズより少なくても、最小サイズまでは湧かせる
            int packBudget = Math.min(packSize, Math.max(packMin, entry.getValue()));

            // Only mobs that actually spawned are taken from the budget.
            remaining -= spawnMixedPack(level, player, phase, members, packBudget, radius, random);
        }

        if (deficits.isEmpty()) return;
        // The most depleted species, relative to their targets, are filled first.
        deficits.sort((a, b) -> Double.compare(b.ratio(), a.ratio()));

        for (Deficit deficit : deficits) {
            if (remaining <= 0) break;
            int packMax = Math.min(OvergrownSpawnProfile.forType(deficit.type()).clusterMax(), groupMax);
            // The size is the smallest of the shortfall, the budget and the cluster cap, and at
            // least 1. For example, clusterMax 6, groupMax 4, want 3 and 10 remaining give 3.
            int packSize = Math.min(Math.min(deficit.want(), remaining), Math.max(1, packMax));
            remaining -= spawnCluster(level, player, phase, deficit.type(), packSize, radius, random);
        }
    }

    /** 群れ表のテンプレートに行がある種なら、その群れの種類を返す。なければnull(=個体処理) */
    @Nullable
    private static Swarm.Kind swarmKindOf(EntityType<?> type, int phase) {
        SwarmRole role = SwarmRole.of(type);
        if (role == null) return null;
        // Any role other than AIR is treated as a ground swarm.
        Swarm.Kind kind = role == SwarmRole.AIR ? Swarm.Kind.AIR : Swarm.Kind.GROUND;
        SwarmTable.Template template = DesignData.swarm().template(phase, kind);
        // A species with a role counts as a swarm species only if this phase's template lists it.
        return template != null && templateRow(template, type) >= 0 ? kind : null;
    }

    private static int templateRow(SwarmTable.Template template, EntityType<?> type) {
        // Rows are matched by registry key. The result is -1 when the species is not listed.
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(type);
        List<SwarmTable.MemberSpec> members = template.members();
        for (int row = 0; row < members.size(); row++) {
            if (members.get(row).id().equals(id)) return row;
        }
        return -1;
    }

    /** 群れ表の先頭行の種かどうか */
    private static boolean isTemplateLead(EntityType<?> type, int phase, Swarm.Kind kind) {
        SwarmTable.Template template = DesignData.swarm().template(phase, kind);
        return template != null && templateRow(template, type) == 0;
    }

    /** 群れ表のテンプレートから構成を抽選し、プレイヤー周りの環の地上に群れを湧かせる。湧いたら true */
    private static boolean spawnSwarm(ServerLevel level, ServerPlayer player, int phase, Swarm.Kind kind,
            int deficit, int maxRadius, double depth, RandomSource random) {
        SwarmTable table = DesignData.swarm();
        SwarmTable.Template template = table.template(phase, kind);
        if (template == null || template.members().isEmpty()) return false;

        // The lead is row 0. An id with no registered type cancels the swarm.
        EntityType<?> lead = BuiltInRegistries.ENTITY_TYPE.getOptional(template.members().get(0).id()).orElse(null);
        if (lead == null) return false;
        // The lead's band weight at this depth is passed to the roll and may shape the
        // composition.
        double leadW = bandWeight(lead, depth);

        for (int attempt = 0; attempt < CENTERS_PER_SPECIES; attempt++) {
            double angle = random.nextDouble() * Math.PI * 2;
            // Each attempt picks a fresh angle and distance in the ring from 20 to maxRadius.
            int radius = MIN_DISTANCE + random.nextInt(maxRadius - MIN_DISTANCE + 1);
            int x = player.getBlockX() + (int) Math.round(Math.cos(angle) * radius);
            int z = player.getBlockZ() + (int) Math.round(Math.sin(angle) * radius);
            // getChunkNow returns null for chunks that are not loaded, so far sites are skipped
            // rather than loaded. x >> 4 is the chunk coordinate.
            if (level.getChunkSource().getChunkNow(x >> 4, z >> 4) == null) continue;

            BlockPos surface = TreeCanopyGroundFinder.findSpawnSurface(level, x, z);
            if (surface == null) continue;

            Holder<Biome> biome = level.getBiome(surface);
            // The site itself must be fully overgrown and must allow the lead.
            if (!ModBiomes.isFullyOvergrown(biome) || !OvergrownSpawnProfile.allowedIn(biome, phase, lead)) continue;

            // リーダー以外はこのバイオームで許可される種だけを残す
            List<EntityType<?>> members = new ArrayList<>();
            // The roll is sized by the shortfall and the kind's maximum size. The lead is always
            // kept, and other members are filtered by the site's biome.
            for (EntityType<?> next : template.roll(random, deficit, table.maxSize(kind), leadW)) {
                if (next != lead && !OvergrownSpawnProfile.allowedIn(biome, phase, next)) continue;
                members.add(next);
            }
            // A failed spawn moves on to a new center, for up to CENTERS_PER_SPECIES attempts.
            if (SwarmSpawner.spawn(level, surface, members, SwarmOrigin.NATURAL, "", null).spawned()) {
                return true;
            }
        }
        return false;
    }

    /** 同じグループの混成集団を1地点の周りに湧かせる。湧いた数を返す */
    private static int spawnMixedPack(ServerLevel level, ServerPlayer player, int phase, List<EntityType<?>> members,
            int packSize, int maxRadius, RandomSource random) {
        double totalWeight = 0;
        for (EntityType<?> type : members) totalWeight += OvergrownSpawnProfile.weight(type);
        if (totalWeight <= 0) return 0;

        // A pack uses a single center. If every spot there fails, the pack spawns fewer or none.
        double angle = random.nextDouble() * Math.PI * 2;
        int radius = MIN_DISTANCE + random.nextInt(maxRadius - MIN_DISTANCE + 1);
        int cx = player.getBlockX() + (int) Math.round(Math.cos(angle) * radius);
        int cz = player.getBlockZ() + (int) Math.round(Math.sin(angle) * radius);

        int spawned = 0;
        // The number of attempts is packSize + 4. For example, a pack of 3 gets at most 7 tries.
        for (int attempt = 0; attempt < packSize + 4 && spawned < packSize; attempt++) {
            EntityType<?> type = pickWeighted(members, totalWeight, random);
            if (type == null) continue;
            // Each member lands in the 7×7 column square centered on the pack center.
            int x = cx + random.nextInt(7) - 3;
            int z = cz + random.nextInt(7) - 3;
            if (spawnOne(level, type, x, z, phase)) spawned++;
        }
        return spawned;
    }

    private static EntityType<?> pickWeighted(List<EntityType<?>> members, double totalWeight, RandomSource random) {
        // Subtracts weights in list order until the roll reaches zero.
        double roll = random.nextDouble() * totalWeight;
        for (EntityType<?> type : members) {
            roll -= OvergrownSpawnProfile.weight(type);
            if (roll <= 0) return type;
        }
        // Falling back to the last member covers floating-point rounding that leaves a small
        // positive remainder.
        return members.isEmpty() ? null : members.get(members.size() - 1);
    }

    /**
     * 同じ種を1地点の周りに散らして湧かせる。中心はプレイヤー周りの環から選び、最大 {@link #CENTERS_PER_SPECIES} 箇所試す。湧いた数を返す
     */
    private static int spawnCluster(ServerLevel level, ServerPlayer player, int phase, EntityType<?> type, int packSize, int maxRadius, RandomSource random) {
        int spawned = 0;
        for (int attempt = 0; attempt < CENTERS_PER_SPECIES && spawned < packSize; attempt++) {
            double angle = random.nextDouble() * Math.PI * 2;
            int radius = MIN_DISTANCE + random.nextInt(maxRadius - MIN_DISTANCE + 1);
            int cx = player.getBlockX() + (int) Math.round(Math.cos(angle) * radius);
            int cz = player.getBlockZ() + (int) Math.round(Math.sin(angle) * radius);
            // Each center gets the number still needed plus 2 tries. For example, a cluster of 4
            // with nothing spawned yet gets up to 6 tries at the first center.
            for (int tries = 0; tries < packSize - spawned + 2 && spawned < packSize; tries++) {
                int x = cx + random.nextInt(7) - 3;
                int z = cz + random.nextInt(7) - 3;
                if (spawnOne(level, type, x, z, phase)) spawned++;
            }
        }
        return spawned;
    }

    /** 1体湧かせる。水中の種は水中へ、空の種は上空へ、洞窟の種は洞窟へ、残りは地上へ。成否を返す */
    private static boolean spawnOne(ServerLevel level, EntityType<?> type, int x, int z, int phase) {
        if (OvergrownSpawnProfile.isAquatic(type)) return spawnOneAquatic(level, type, x, z, phase);
        if (OvergrownSpawnProfile.isSky(type)) return spawnOneSky(level, type, x, z, phase);
        // 洞窟と地上の両方に湧く種は半々で振り分ける
        boolean cave = MobStats.spawnsInCaves(type);
        boolean surface = MobStats.spawnsOnSurface(type);
        // A species that spawns in both caves and on the surface is sent to the cave half the
        // time. Cave-only species always go to the cave.
        if (cave && (!surface || level.getRandom().nextBoolean())) return spawnOneCave(level, type, x, z, phase);
        // A species that spawns neither in caves nor on the surface never spawns here.
        if (!surface) return false;
        BlockPos surfacePos = TreeCanopyGroundFinder.findSpawnSurface(level, x, z);
        if (surfacePos == null) return false;
        if (!ModBiomes.isFullyOvergrown(level.getBiome(surfacePos))) return false;
        if (!OvergrownSpawnProfile.allowedIn(level.getBiome(surfacePos), phase, type)) return false;
        // The spawn block and the block above it must both be free of fluid.
        if (!level.getFluidState(surfacePos).isEmpty() || !level.getFluidState(surfacePos.above()).isEmpty()) return false;
        if (!SpawnFit.fits(level, type, surfacePos)) return false;

        // The entity is created but not yet in the world. It is added only after
        // OvergrownSpawnCheck accepts it, and discarded otherwise.
        Entity spawned = type.create(level, null, surfacePos, MobSpawnType.NATURAL, false, false);
        if (spawned == null) return false;
        if (!OvergrownSpawnCheck.accept(spawned, level)) {
            spawned.discard();
            return false;
        }
        level.addFreshEntity(spawned);
        return true;
    }

    /**
     * 空の種を上空へ湧かせる。その場所の最上ブロックの上に、種の巡航高度を足した高さ(建築上限で頭打ち)に置く
     */
    private static boolean spawnOneSky(ServerLevel level, EntityType<?> type, int x, int z, int phase) {
        LevelChunk chunk = level.getChunkSource().getChunkNow(x >> 4, z >> 4);
        if (chunk == null) return false;
        // The heightmap is read from the chunk with local coordinates x & 15 and z & 15. The +1
        // gives the first free cell above the top block.
        int topY = chunk.getHeight(Heightmap.Types.MOTION_BLOCKING, x & 15, z & 15) + 1;
        // The biome is read from the noise grid, at 4-block resolution, at the top height.
        Holder<Biome> biome = chunk.getNoiseBiome(QuartPos.fromBlock(x), QuartPos.fromBlock(topY), QuartPos.fromBlock(z));
        if (!ModBiomes.isFullyOvergrown(biome) || !OvergrownSpawnProfile.allowedIn(biome, phase, type)) return false;

        // The cruise altitude is looked up by the species' registry path.
        double y = topY + MobStats.drift(BuiltInRegistries.ENTITY_TYPE.getKey(type).getPath()).cruiseAltitude();
        // Keeps the body under the build limit. For example, top 300, altitude 40, limit 320 and
        // height 1 give min(340, 318) = 318. If the cap pushes y below the top, the spawn fails.
        y = Math.min(y, level.getMaxBuildHeight() - type.getHeight() - 1.0);
        if (y < topY) return false;
        if (!SpawnFit.fitsAt(level, type, x + 0.5, y, z + 0.5)) return false;

        Entity spawned = type.create(level, null, BlockPos.containing(x + 0.5, y, z + 0.5), MobSpawnType.NATURAL, false, false);
        if (spawned == null) return false;
        // Centers the entity in the column at the exact height and gives it a random yaw.
        spawned.moveTo(x + 0.5, y, z + 0.5, level.getRandom().nextFloat() * 360.0F, 0.0F);
        if (!OvergrownSpawnCheck.accept(spawned, level)) {
            spawned.discard();
            return false;
        }
        level.addFreshEntity(spawned);
        return true;
    }

    /**
     * 水中の種を、水面と水底の間のランダムな高さに湧かせる。水の深さが2未満なら湧かない
     */
    private static boolean spawnOneAquatic(ServerLevel level, EntityType<?> type, int x, int z, int phase) {
        int surfaceY = level.getHeight(Heightmap.Types.WORLD_SURFACE, x, z);
        int floorY = level.getHeight(Heightmap.Types.OCEAN_FLOOR, x, z);
        // Both heightmaps give the Y above their top block. For example, a floor top at 50 gives
        // floorY 51, a water top at 60 gives surfaceY 61, span is 9 and y falls between 52 and 60.
        int span = surfaceY - 1 - floorY;
        if (span < 2) return false;
        int y = floorY + 1 + level.getRandom().nextInt(span);
        BlockPos pos = new BlockPos(x, y, z);
        // The chosen block must actually be water, because the column may hold something else.
        if (!level.getFluidState(pos).is(FluidTags.WATER)) return false;
        if (!ModBiomes.isFullyOvergrown(level.getBiome(pos))) return false;
        if (!OvergrownSpawnProfile.allowedIn(level.getBiome(pos), phase, type)) return false;
        if (!SpawnFit.fitsAt(level, type, x + 0.5, y + 0.5, z + 0.5)) return false;

        Entity spawned = type.create(level, null, pos, MobSpawnType.NATURAL, false, false);
        if (spawned == null) return false;
        spawned.moveTo(x + 0.5, y + 0.5, z + 0.5, level.getRandom().nextFloat() * 360.0F, 0.0F);
        if (!OvergrownSpawnCheck.accept(spawned, level)) {
            spawned.discard();
            return false;
        }
        level.addFreshEntity(spawned);
        return true;
    }

    /**
     * 洞窟の種を、地表からマージン分下から {@link #CAVE_SEARCH_DEPTH} ブロックの範囲にある洞窟の床に湧かせる
     */
    private static boolean spawnOneCave(ServerLevel level, EntityType<?> type, int x, int z, int phase) {
        int margin = OvergrownVegetationConfig.COMMON.caveDepthMargin.get();
        int surfaceY = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        // The search window starts margin blocks below the surface and reaches CAVE_SEARCH_DEPTH
        // further down, but never below minimum build height + 1.
        int top = surfaceY - margin;
        int bottom = Math.max(level.getMinBuildHeight() + 1, top - CAVE_SEARCH_DEPTH);

        // 上から下へ1ブロックずつ、固体の床の上に2マスの空気がある洞窟内の位置を拾う
        List<Integer> candidates = new ArrayList<>();
        for (int y = top; y >= bottom; y--) {
            BlockPos ceiling = new BlockPos(x, y, z);
            // Reaching an unloaded block abandons the whole cave attempt.
            if (!level.isLoaded(ceiling)) return false;
            if (!level.getBlockState(ceiling.below()).isSolidRender(level, ceiling.below())) continue;
            if (!level.getBlockState(ceiling).isAir()) continue;
            if (!level.getBlockState(ceiling.above()).isAir()) continue;
            if (!level.getFluidState(ceiling).isEmpty()) continue;
            // A spot counts only if it is a cave according to CaveGrowth under the same margin.
            if (!CaveGrowth.isCave(level, ceiling, margin)) continue;
            candidates.add(y);
        }
        if (candidates.isEmpty()) return false;

        // One valid floor is picked uniformly, so deep and shallow caves in the column are equally
        // likely.
        int y = candidates.get(level.getRandom().nextInt(candidates.size()));
        BlockPos pos = new BlockPos(x, y, z);
        if (!ModBiomes.isFullyOvergrown(level.getBiome(pos))) return false;
        if (!OvergrownSpawnProfile.allowedIn(level.getBiome(pos), phase, type)) return false;
        if (!SpawnFit.fits(level, type, pos)) return false;

        Entity spawned = type.create(level, null, pos, MobSpawnType.NATURAL, false, false);
        if (spawned == null) return false;
        if (!OvergrownSpawnCheck.accept(spawned, level)) {
            spawned.discard();
            return false;
        }
        level.addFreshEntity(spawned);
        return true;
    }

    /** プレイヤーの位置か、東西南北に {@code radius} 離れた位置のどれかが完全に増殖したバイオームか */
    private static boolean nearFullyOvergrown(ServerLevel level, ServerPlayer player, int radius) {
        BlockPos pos = player.blockPosition();
        if (ModBiomes.isFullyOvergrown(level.getBiome(pos))) return true;
        // Only five points are sampled, all at the player's Y: the player's position and one point
        // radius blocks away in each cardinal direction.
        int[][] offsets = { {radius, 0}, {-radius, 0}, {0, radius}, {0, -radius} };
        for (int[] offset : offsets) {
            if (ModBiomes.isFullyOvergrown(level.getBiome(pos.offset(offset[0], 0, offset[1])))) return true;
        }
        return false;
    }

    /** フェーズのスポーンプールから、重みが正の種を重複なしで返す */
    public static List<EntityType<?>> spawnPoolFor(int phase) {
        List<EntityType<?>> pool = new ArrayList<>();
        for (EntityType<?> type : MobStats.overgrownSpawnPool(phase)) {
            // Keeps first-seen order and drops repeated entries and zero-weight species.
            if (OvergrownSpawnProfile.weight(type) > 0 && !pool.contains(type)) {
                pool.add(type);
            }
        }
        return pool;
    }

    /**
     * Only static use is intended, so instances cannot be created.
     */
    private OvergrownBiomeSpawner() {}
}
