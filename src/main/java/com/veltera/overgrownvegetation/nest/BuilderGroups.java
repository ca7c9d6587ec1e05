/*
 * Every level tick on the server Overworld, at the nest table's check interval, this class gathers
 * the living Arbora near non-spectator players. It first walks the builder groups already heading
 * to a site. A group is disbanded if its site already has a nest, if its deadline has passed or if
 * it is crowded by a nest, and nest formation starts once enough members have arrived. Then, on a
 * chance roll, it forms a new group from the largest cluster of free Arbora and picks a site on a
 * ring around their centroid. The static activeGroup/activeUntil pair, together with
 * NestGrowthQueue.activeJobs(), blocks new groups while one is recorded or a nest is being dug.
 * form returns a reason string that the diagnostic entry points pass on.
 */
package com.veltera.overgrownvegetation.nest;

import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.data.NestTable;
import com.veltera.overgrownvegetation.entity.ArboraEntity;
import com.veltera.overgrownvegetation.entity.NestRole;
import com.veltera.overgrownvegetation.phase.TreeCanopyGroundFinder;
import com.veltera.overgrownvegetation.registry.ModBiomes;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import com.veltera.overgrownvegetation.port.event.tick.LevelTickEvent;

/**
 * プレイヤーの周りで手空きのアルボラを集めて建設グループを組み、建設地へ向かわせる。
 * 着いた群が揃えば巣の建設を始める。
 *
 * <p><b>建設は世界に 1 群だけ。</b> 建設グループが居る間、あるいは巣を掘っている間は
 * 次のグループを組まない。</p>
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class BuilderGroups {

    /** プレイヤーの周囲この範囲から集める。 */
    private static final double SCAN_RADIUS = 128.0;
    /** 建設地点を探す試行回数。 */
    private static final int SITE_ATTEMPTS = 40;
    /** 群れがここまで近づいたら建設地に着いたものとみなす。 */
    private static final double ARRIVE = 16.0;

    /**
     * いま動いている建設グループ。非 {@code null} の間は新群を組まない。
     * {@link #activeUntil} を過ぎたら外す。
     */
    @Nullable
    private static UUID activeGroup;
    /**
     * Game time after which form drops the activeGroup record; checkArrivals instead judges expiry
     * by each member's builderUntil.
     */
    private static long activeUntil;
    /** 建設グループの期限 (tick)。 */
    private static final long BUILD_DEADLINE = 48000L;

    /** 建設地周りの水の判定: 方角のサンプル数、水深、水の割合の上限。 */
    private static final int WATER_SAMPLES = 12;
    /**
     * Minimum difference between the MOTION_BLOCKING_NO_LEAVES and OCEAN_FLOOR heightmaps for a
     * sample to count as water; the first includes fluid surfaces and the second does not.
     */
    private static final int WATER_DEEP = 2;
    /**
     * With all 24 samples loaded, 7 or more soggy points (7/24 ≈ 0.29 > 0.25) reject a site, while
     * 6 points (exactly 0.25) pass.
     */
    private static final double WATER_SHARE = 0.25;

    private BuilderGroups() {
    }

    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level) || level.dimension() != Level.OVERWORLD) {
            return;
        }
        NestTable t = DesignData.nest();
        if (level.getGameTime() % t.builderCheckIntervalTicks() != 0L) {
            return;
        }
        List<ArboraEntity> all = scan(level);
        if (all.isEmpty()) {
            return;
        }
        // 先に着いた群を見てから、新しい群を組むかを判定する。
        checkArrivals(level, t, all);
        // Arrivals are handled first so that a group disbanded this pass has already cleared
        // activeGroup before form checks it.
        tryForm(level, t, all);
    }

    /**
     * 建設地に向かっている群を見て、十分な数が着いていれば巣の建設を始める。
     * 地点に既に巣がある群や期限切れの群は解散させる。
     */
    private static void checkArrivals(ServerLevel level, NestTable t, List<ArboraEntity> all) {
        NestData data = NestData.get(level);
        // Each group is handled once per pass; its first member found supplies the site and
        // deadline for the whole group.
        List<UUID> seen = new ArrayList<>();
        for (ArboraEntity arbora : all) {
            UUID group = arbora.builderGroup();
            BlockPos site = arbora.builderSite();
            if (group == null || site == null || seen.contains(group)) {
                continue;
            }
            seen.add(group);
            if (activeGroup == null) {
                // 記録が無ければ、見つかった群を建設グループとして記録し直す。
                activeGroup = group;
                // Re-adopts a surviving group, for example after clearAll. The deadline is the
                // later of the member's and now + 48000: a member deadline of 10000 at time 20000
                // gives 68000.
                activeUntil = Math.max(arbora.builderUntil(), level.getGameTime() + BUILD_DEADLINE);
            }
            List<ArboraEntity> members = membersOf(all, group);
            // 既に巣がある地点なら、そこを住処にして解散する。
            if (data.byOrigin(site) != null) {
                // The existing nest at this origin becomes every member's home.
                disband(members, site);
                continue;
            }
            // A builderUntil of 0 means no deadline is checked.
            if (arbora.builderUntil() > 0L && level.getGameTime() > arbora.builderUntil()) {
                disband(members, null);
                continue;
            }
            // While a nest is being dug or the cap is reached the group simply waits, neither
            // arriving nor disbanding.
            if (NestGrowthQueue.activeJobs() > 0 || data.count() >= t.maxNests()) {
                continue;
            }
            int arrived = 0;
            for (ArboraEntity m : members) {
                // A 3D block distance, so height differences count; ARRIVE 16 means distSqr ≤ 256.
                if (m.blockPosition().distSqr(site) <= ARRIVE * ARRIVE) {
                    arrived++;
                }
            }
            // Shrinks the requirement to what the group still has. For example, with
            // builderStartCount 5 and 3 members, all 3 must be within range, and at least 1 is
            // always needed.
            int need = Math.min(t.builderStartCount(), members.size());
            if (arrived < Math.max(1, need)) {
                continue;
            }
            // Rechecked on arrival because nests may have appeared near the site since it was
            // chosen.
            if (data.hasNestWithin(site, t.minDistanceBetweenNests())) {
                disband(members, null);
                continue;
            }
            // On failure the group is kept and retried at the next check.
            if (!NestFormation.start(level, site)) {
                continue;
            }
            List<UUID> ids = new ArrayList<>();
            for (ArboraEntity a : members) {
                ids.add(a.getUUID());
            }
            NestGrowthQueue.assignCrew(level, site, ids);
            // Returns so that at most one formation starts per pass.
            return;
        }
    }

    /**
     * Clears the recorded group when any member belongs to it, then removes every member from its
     * group with the given home; null gives no home.
     */
    private static void disband(List<ArboraEntity> members, @Nullable BlockPos home) {
        for (ArboraEntity m : members) {
            if (activeGroup != null && activeGroup.equals(m.builderGroup())) {
                activeGroup = null;
            }
            m.leaveBuilderGroup(home);
        }
    }

    /**
     * Only the static record is reset. Groups stored on entities remain, and the next
     * checkArrivals pass re-adopts one of them.
     */
    public static void clearAll() {
        activeGroup = null;
        activeUntil = 0L;
    }

    private static void tryForm(ServerLevel level, NestTable t, List<ArboraEntity> all) {
        // With builderFormChance 0.1, roughly one check in ten attempts a formation.
        if (level.random.nextDouble() >= t.builderFormChance()) {
            return;
        }
        form(level, t, all);
    }

    /**
     * 条件を満たしているかを見て、満たしていればグループを組む。結果を文字にして返す。
     */
    static String form(ServerLevel level, NestTable t, List<ArboraEntity> all) {
        // Checks run in order and the first failure returns its reason. Only success writes the
        // record and changes entities.
        RandomSource random = level.random;
        NestData data = NestData.get(level);
        if (data.count() >= t.maxNests()) {
            return "巣の数が上限 (" + data.count() + "/" + t.maxNests() + ")";
        }
        if (NestGrowthQueue.activeJobs() > 0) {
            return "既に別の巣を掘っている(建設は世界に 1 つだけ)";
        }
        // 期限を過ぎた建設グループの記録は外す。
        if (activeGroup != null && level.getGameTime() > activeUntil) {
            // This is the only place where the record is dropped for passing activeUntil.
            activeGroup = null;
        }
        if (activeGroup != null) {
            return "既に建設グループが居る(建設グループは世界に 1 つだけ)";
        }
        List<ArboraEntity> free = new ArrayList<>();
        for (ArboraEntity a : all) {
            // Only Arbora with role NONE are free; members of other roles are skipped.
            if (a.nestRole() == NestRole.NONE) {
                free.add(a);
            }
        }
        if (free.size() < t.builderRequired()) {
            return "手空きのアルボラが足りない (" + free.size() + "/" + t.builderRequired() + ")";
        }
        // May return fewer than builderRequired; the next line rejects that case.
        List<ArboraEntity> crew = largestCluster(free, t);
        if (crew.size() < t.builderRequired()) {
            return "いちばん大きい集まりでも " + crew.size() + " 体 (要 " + t.builderRequired()
                    + "、半径 " + t.builderGatherRadius() + " 以内)";
        }
        Vec3 centre = centroid(crew);
        BlockPos site = chooseSite(level, t, centre, random);
        if (site == null) {
            return "建設地が見つからない (中心 " + Math.round(centre.x) + "," + Math.round(centre.z)
                    + " から " + t.builderMinDistance() + "〜" + t.builderMaxDistance() + " の輪。読み込み済みで水でなく、他の巣とプレイヤーから離れた地表が要る)";
        }
        UUID group = UUID.randomUUID();
        // One deadline is shared by the static record and every member.
        long until = level.getGameTime() + BUILD_DEADLINE;
        activeGroup = group;
        activeUntil = until;
        for (ArboraEntity member : crew) {
            member.joinBuilderGroup(group, site, until);
        }
        return "アルボラ " + crew.size() + " 体で建設グループを組んだ → "
                + site.getX() + "," + site.getY() + "," + site.getZ()
                + (ModBiomes.isOvergrownLike(level.getBiome(site)) ? " (過繁茂バイオームの中)" : "");
    }

    // --- 一番大きい手空きの群を探す ------------------------------------------------

    /**
     * 各個体を中心に半径 {@code builderGatherRadius} 以内の個体を集め、いちばん大きい集まりを返す。
     * 必要数に達したらそこで打ち切る。
     */
    private static List<ArboraEntity> largestCluster(List<ArboraEntity> free, NestTable t) {
        // Compared in squared form to avoid square roots.
        double gatherSq = (double) t.builderGatherRadius() * t.builderGatherRadius();
        List<ArboraEntity> best = new ArrayList<>();
        // Each free Arbora in turn seeds a cluster and counts itself, since its distance to itself
        // is 0. The cost grows with the square of the free count.
        for (ArboraEntity seed : free) {
            List<ArboraEntity> crew = new ArrayList<>();
            for (ArboraEntity other : free) {
                if (other.distanceToSqr(seed) <= gatherSq) {
                    crew.add(other);
                }
                // Stops adding once the cluster reaches builderRequired, so a cluster is never
                // larger than that when builderRequired is positive.
                if (crew.size() >= t.builderRequired()) {
                    break;
                }
            }
            // Strictly larger, so among clusters of equal size the earliest seed wins.
            if (crew.size() > best.size()) {
                best = crew;
            }
            // The first cluster that reaches the requirement is returned, not necessarily the
            // tightest one.
            if (best.size() >= t.builderRequired()) {
                break;
            }
        }
        return best;
    }

    // --- 診断 ------------------------------------------------------------------

    /**
     * 建設グループが組まれるまでの条件を順に調べ、いまの状態を行ごとに返す。
     */
    public static List<String> simulate(ServerLevel level) {
        // Runs the same checks as form without the chance roll and without writing the record or
        // touching entities; only level.random is consumed by chooseSite.
        NestTable t = DesignData.nest();
        List<String> out = new ArrayList<>();
        NestData data = NestData.get(level);
        List<ArboraEntity> all = scan(level);
        int free = 0;
        int builders = 0;
        for (ArboraEntity a : all) {
            if (a.nestRole() == NestRole.NONE) {
                free++;
            }
            if (a.builderGroup() != null) {
                builders++;
            }
        }
        out.add("巣: " + data.count() + "/" + t.maxNests() + "  掘削中: " + NestGrowthQueue.activeJobs()
                + (activeGroup != null ? "  建設グループ: 稼働中" : "  建設グループ: なし"));
        if (NestGrowthQueue.activeJobs() > 0 || activeGroup != null) {
            out.add("→ 建設は世界に 1 つだけ。いまのが終わるまで次は組まれない");
        }
        // The 128 in the text matches SCAN_RADIUS.
        out.add("アルボラ: プレイヤーの周り 128 マスに " + all.size() + " 体、"
                + "うち手空き " + free + " 体、建設グループ中 " + builders + " 体");
        if (all.isEmpty()) {
            out.add("→ 1 体も居ない。営巣はプレイヤーの近くでしか判定しないので、"
                    + "まず湧く場所へ行くこと");
            return out;
        }
        List<ArboraEntity> freeList = new ArrayList<>();
        for (ArboraEntity a : all) {
            if (a.nestRole() == NestRole.NONE) {
                freeList.add(a);
            }
        }
        List<ArboraEntity> crew = largestCluster(freeList, t);
        out.add("いちばん大きい集まり: " + crew.size() + "/" + t.builderRequired()
                + " 体 (半径 " + t.builderGatherRadius() + " 以内)");
        if (crew.size() >= t.builderRequired()) {
            Vec3 centre = centroid(crew);
            BlockPos site = chooseSite(level, t, centre, level.random);
            out.add(site == null
                    ? "建設地: 見つからない (" + t.builderMinDistance() + "〜" + t.builderMaxDistance()
                    + " の輪が読み込まれていない可能性が高い)"
                    : "建設地: " + site.getX() + "," + site.getY() + "," + site.getZ()
                            + (ModBiomes.isOvergrownLike(level.getBiome(site)) ? " (過繁茂バイオームの中)" : " (外)"));
            // The expected wait is interval / chance, so 200 ticks at 0.25 gives 800 ticks (40
            // seconds). The 1e-06 floor keeps a chance of 0 from dividing by zero.
            long mean = Math.round(t.builderCheckIntervalTicks() / Math.max(1e-06, t.builderFormChance()));
            out.add("→ 条件は揃っている。判定は " + t.builderCheckIntervalTicks() + " tick ごとに "
                    + Math.round(t.builderFormChance() * 100.0) + "%、平均 " + mean + " tick ("
                    + (mean / 20L) + " 秒) で組まれる");
        } else {
            out.add("→ ここで止まっている。アルボラが " + t.builderRequired()
                    + " 体、半径 " + t.builderGatherRadius() + " 以内に集まる必要がある");
        }
        return out;
    }

    // --- 組成と地点選定 ---------------------------------------------------------

    /**
     * 渡された個体から建設グループを組む。
     */
    public static String formFrom(ServerLevel level, List<ArboraEntity> crew) {
        // The given list stands in for the scan, so form still keeps only free Arbora, clusters
        // them and skips the chance roll.
        return form(level, DesignData.nest(), crew);
    }

    /**
     * 確率判定なしで、プレイヤーの周りの個体から建設グループを組む。
     */
    public static String forceForm(ServerLevel level) {
        // Skips tryForm's roll but keeps all of form's other checks.
        List<ArboraEntity> all = scan(level);
        if (all.isEmpty()) {
            return "プレイヤーの周りにアルボラが居ない";
        }
        return form(level, DesignData.nest(), all);
    }

    /**
     * Arithmetic mean of positions. Callers pass a crew that has passed the builderRequired size
     * check.
     */
    private static Vec3 centroid(List<ArboraEntity> crew) {
        double x = 0.0, y = 0.0, z = 0.0;
        for (ArboraEntity a : crew) {
            x += a.getX();
            y += a.getY();
            z += a.getZ();
        }
        return new Vec3(x / crew.size(), y / crew.size(), z / crew.size());
    }

    /**
     * 中心から所定距離の輪の上を試して、過繁茂バイオームの外の地点を優先して返す。
     * 見つからなければ輪を縮めて探し、最後は中心付近のどこでもよい地点を探す。
     */
    @Nullable
    private static BlockPos chooseSite(ServerLevel level, NestTable t, Vec3 centre, RandomSource random) {
        int min = t.builderMinDistance();
        // Keeps max above min so that the nextInt bound below is at least 2.
        int max = Math.max(min + 1, t.builderMaxDistance());
        for (int i = 0; i < SITE_ATTEMPTS; i++) {
            double angle = random.nextDouble() * Math.PI * 2.0;
            // Radius is uniform over [min, max]; for min 48 and max 96 it is 48 to 96 blocks.
            int radius = min + random.nextInt(max - min + 1);
            int x = (int) Math.round(centre.x + Math.cos(angle) * radius);
            int z = (int) Math.round(centre.z + Math.sin(angle) * radius);
            BlockPos site = validSite(level, t, x, z);
            if (site != null && !ModBiomes.isOvergrownLike(level.getBiome(site))) {
                return site;
            }
        }
        // Fallback rings step inward by 16 down to 32, so min 64 tries 64, 48 and 32. A min below
        // 32 skips this stage.
        for (int r = min; r >= 32; r -= 16) {
            for (int i = 0; i < SITE_ATTEMPTS; i++) {
                double angle = random.nextDouble() * Math.PI * 2.0;
                int x = (int) Math.round(centre.x + Math.cos(angle) * r);
                int z = (int) Math.round(centre.z + Math.sin(angle) * r);
                BlockPos site = validSite(level, t, x, z);
                if (site != null && !ModBiomes.isOvergrownLike(level.getBiome(site))) {
                    return site;
                }
            }
        }
        // Last resort: any point within ±16 blocks of the centroid, with the biome no longer
        // checked.
        for (int i = 0; i < SITE_ATTEMPTS; i++) {
            int x = (int) Math.round(centre.x) + random.nextInt(33) - 16;
            int z = (int) Math.round(centre.z) + random.nextInt(33) - 16;
            BlockPos site = validSite(level, t, x, z);
            if (site != null) {
                return site;
            }
        }
        return null;
    }

    @Nullable
    private static BlockPos validSite(ServerLevel level, NestTable t, int x, int z) {
        // The probe at sea level is used only to test whether the column's chunk is loaded; the
        // height comes from the surface finder.
        BlockPos probe = new BlockPos(x, level.getSeaLevel(), z);
        if (!level.hasChunkAt(probe)) {
            return null;
        }
        BlockPos surface = TreeCanopyGroundFinder.findSpawnSurface(level, x, z);
        // A surface holding fluid is rejected outright.
        if (surface == null || !level.getFluidState(surface).isEmpty()) {
            return null;
        }
        // 周りに水が多い場所は避ける。
        if (tooMuchWaterAround(level, surface)) {
            return null;
        }

        NestData data = NestData.get(level);
        if (data.hasNestWithin(surface, t.minDistanceBetweenNests())) {
            return null;
        }
        // プレイヤーから離れた場所に限る。
        double minDistance = t.minDistanceFromPlayer();
        // A value of 0 or less disables the player-distance rule.
        if (minDistance > 0.0) {
            for (ServerPlayer player : level.players()) {
                // Spectators are ignored. With minDistance 48, any other player within 48 blocks
                // (squared 2304) of the block centre rejects the site.
                if (player.isSpectator() || player.distanceToSqr(surface.getX() + 0.5, surface.getY() + 0.5,
                        surface.getZ() + 0.5) > minDistance * minDistance) {
                    continue;
                }
                return null;
            }
        }
        // The returned position carries the surface height, not the sea-level probe height.
        return surface;
    }

    /**
     * 建設地の周りを 2 つの輪でサンプルし、水深 {@link #WATER_DEEP} 以上の点の割合が
     * {@link #WATER_SHARE} を超えるかを返す。読み込まれていない点は数えない。
     */
    private static boolean tooMuchWaterAround(ServerLevel level, BlockPos site) {
        // Samples are spread relative to the nest table's spread value.
        int spread = DesignData.nest().spread();
        int soggy = 0;
        int judged = 0;
        for (int s = 0; s < WATER_SAMPLES; s++) {
            double bearing = s * (Math.PI * 2.0 / WATER_SAMPLES);
            // Two passes, at 45% and at 100% of spread, giving at most 12 × 2 = 24 points.
            for (double frac = 0.45; frac <= 1.0; frac += 0.55) {
                int px = site.getX() + (int) Math.round(Math.cos(bearing) * spread * frac);
                int pz = site.getZ() + (int) Math.round(Math.sin(bearing) * spread * frac);
                BlockPos probe = new BlockPos(px, site.getY(), pz);
                if (!level.hasChunkAt(probe)) {
                    continue;
                }
                judged++;
                int top = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, px, pz);
                int floor = level.getHeight(Heightmap.Types.OCEAN_FLOOR, px, pz);
                if (top - floor >= WATER_DEEP) {
                    soggy++;
                }
            }
        }
        // When no sample is loaded the result is false, so unloaded surroundings never block a
        // site.
        return judged > 0 && (double) soggy / judged > WATER_SHARE;
    }

    /** 観戦者でないプレイヤーの周りの生きているアルボラを、重複なしで集める。 */
    private static List<ArboraEntity> scan(ServerLevel level) {
        List<ArboraEntity> all = new ArrayList<>();
        for (ServerPlayer player : level.players()) {
            if (player.isSpectator()) {
                continue;
            }
            // inflate grows each axis by 128, so the search area is a box around the player, not a
            // sphere.
            AABB box = player.getBoundingBox().inflate(SCAN_RADIUS);
            for (ArboraEntity a : level.getEntitiesOfClass(ArboraEntity.class, box, LivingEntity::isAlive)) {
                // Players whose boxes overlap can see the same Arbora; contains keeps it listed
                // once, at the cost of a linear search per entity.
                if (!all.contains(a)) {
                    all.add(a);
                }
            }
        }
        return all;
    }

    /**
     * Keeps the scan order; Arbora outside the scanned area are not counted as members.
     */
    private static List<ArboraEntity> membersOf(List<ArboraEntity> all, UUID group) {
        List<ArboraEntity> out = new ArrayList<>();
        for (ArboraEntity a : all) {
            if (group.equals(a.builderGroup())) {
                out.add(a);
            }
        }
        return out;
    }
}
