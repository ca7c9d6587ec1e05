package com.veltera.overgrownvegetation.base.build;

import com.veltera.overgrownvegetation.ally.AllyEntities;
import com.veltera.overgrownvegetation.ally.SoldierEntity;
import com.veltera.overgrownvegetation.ally.SoldierKind;
import com.veltera.overgrownvegetation.base.plan.BaseEmitter;
import com.veltera.overgrownvegetation.base.plan.BasePlan;
import com.veltera.overgrownvegetation.base.plan.BaseType;
import com.veltera.overgrownvegetation.base.plan.BuildingKind;
import com.veltera.overgrownvegetation.base.plan.Facing;
import com.veltera.overgrownvegetation.base.plan.Plot;
import com.veltera.overgrownvegetation.base.plan.Surface;
import com.veltera.overgrownvegetation.data.DefenseTable;
import com.veltera.overgrownvegetation.data.DesignData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import com.veltera.overgrownvegetation.port.event.tick.ServerTickEvent;

/**
 * Holding troops at a base, and filling the roster back up.
 *
 * <p>Each base level has a quota of riflemen, artillery, engineers and elites. Once a base is
 * garrisoned, missing troops are replenished one at a time out of the base's stock, stepping out
 * of a barracks door on a configurable clock.</p>
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class BaseGarrison {
    /** Whether garrisons replenish at all. */
    public static boolean enabled = true;

    /**
     * Test-only: make {@link #enlist} build its troops without adding them to the level.
     */
    public static boolean dryRunForTests;

    /** Garrison ticks once a second. */
    private static final int STEP = 20;
    /**
     * Census interval while the roster is unknown: retried until the chunks are loaded. Once the
     * roster is known, join and death events keep it current and the census is only a slow check.
     */
    private static final int UNKNOWN_CENSUS_INTERVAL = 100;
    /**
     * 6000 ticks is five minutes at 20 ticks a second. Both census intervals are multiples of
     * STEP, so the census check, which runs only on STEP ticks, can land on them.
     */
    private static final int CENSUS_INTERVAL = 6000;
    /** How many blocks up and down {@link #standable} looks for footing. */
    private static final int STAND_SEARCH = 4;

    /**
     * The troop quota by base level, (rifleman, artillery, engineer, elite). Levels are clamped to
     * 1-5; row 0 is never used.
     */
    private static final int[][] QUOTA = {
            {0, 0, 0, 0},
            {8, 0, 2, 0},
            {20, 0, 5, 0},
            {29, 5, 6, 0},
            {33, 5, 7, 5},
            {38, 6, 8, 8},
    };

    private BaseGarrison() {}

    /** The standing garrison a base should hold. */
    public static Map<SoldierKind, Integer> quota(int tilt) {
        // A level of 0 reads row 1 and a level of 9 reads row 5. quotaTotal(3) is 29 + 5 + 6 + 0 =
        // 40.
        int[] row = QUOTA[Math.max(1, Math.min(5, tilt))];
        Map<SoldierKind, Integer> out = new EnumMap<>(SoldierKind.class);
        out.put(SoldierKind.RIFLEMAN, row[0]);
        out.put(SoldierKind.ARTILLERY, row[1]);
        out.put(SoldierKind.ENGINEER, row[2]);
        out.put(SoldierKind.ELITE, row[3]);
        return out;
    }

    public static int quotaTotal(int tilt) {
        int total = 0;
        for (int n : quota(tilt).values()) {
            total += n;
        }
        return total;
    }

    /**
     * What this kind costs to field at this base.
     */
    public static int price(SoldierKind kind, BaseType type) {
        DefenseTable defenses = DesignData.defense();
        int cost = defenses.baseReplenishCost(kind.id);
        if (type == BaseType.HOSPITAL) {
            // Hospital bases replenish at a discount.
            cost = (int) Math.round(cost * (1.0 - defenses.baseReplenishHospitalDiscount()));
        }
        return cost;
    }

    /** What is missing from a base's roster, per kind. */
    public static Map<SoldierKind, Integer> deficit(BaseSite site) {
        Map<SoldierKind, Integer> want = quota(site.level());
        for (SoldierKind kind : site.roster.values()) {
            want.merge(kind, -1, Integer::sum);
        }
        // More live troops of a kind than its quota would give a negative count; this clamps it to
        // zero.
        want.replaceAll((k, v) -> Math.max(0, v));
        return want;
    }

    public static int missing(BaseSite site) {
        int total = 0;
        for (int n : deficit(site).values()) {
            total += n;
        }
        return total;
    }

    /** The kind this base is most short of, as a fraction of its quota; null when full. */
    @Nullable
    public static SoldierKind nextKind(BaseSite site) {
        Map<SoldierKind, Integer> quota = quota(site.level());
        Map<SoldierKind, Integer> deficit = deficit(site);
        SoldierKind best = null;
        double bestShort = 0;
        for (SoldierKind kind : SoldierKind.values()) {
            int short0 = deficit.getOrDefault(kind, 0);
            if (short0 <= 0) {
                continue;
            }
            // quota.get(kind) is never zero here, because a positive deficit needs a positive
            // quota. Ties keep the earlier kind, since the test is strict. At level 3 with 20 of
            // 29 riflemen and 2 of 5 artillery, riflemen are 9/29 (about 0.31) short and artillery
            // 3/5 (0.6), so artillery is next.
            double share = short0 / (double) quota.get(kind);
            if (best == null || share > bestShort) {
                best = kind;
                bestShort = share;
            }
        }
        return best;
    }

    // ------- census --------------------------------------------------------------------------

    /** Roster from a list of live troops. */
    public static void setRoster(BaseSites sites, BaseSite site, Collection<SoldierEntity> troops) {
        // A census always leaves the site garrisoned with a known roster, even when no troops are
        // found.
        site.roster.clear();
        for (SoldierEntity troop : troops) {
            site.roster.put(troop.getUUID(), troop.kind());
        }
        site.rosterKnown = true;
        site.garrisoned = true;
        sites.changed();
    }

    /** Recount the roster from live troops; false when the base's chunks are not all loaded. */
    public static boolean census(ServerLevel level, BaseSites sites, BaseSite site) {
        if (!allLoaded(level, site)) {
            return false;
        }
        List<SoldierEntity> found = new ArrayList<>();
        // getAllEntities walks every loaded entity in the level, not only those near the base.
        for (Entity entity : level.getAllEntities()) {
            if (entity instanceof SoldierEntity troop
                    && troop.siteId() == site.id && troop.isAlive()) {
                found.add(troop);
            }
        }
        setRoster(sites, site, found);
        return true;
    }

    /** Every chunk around the base has its blocks and entities loaded. */
    public static boolean allLoaded(ServerLevel level, BaseSite site) {
        BlockPos home = guardHome(site);
        // The extra 16 blocks take in one more chunk of margin around the guard radius.
        int r = guardRadius(site) + 16;
        // The shift turns block coordinates into chunk coordinates and floors for negatives: home
        // x of -5 with r of 20 gives chunks -2 to 0.
        for (int cx = (home.getX() - r) >> 4; cx <= (home.getX() + r) >> 4; cx++) {
            for (int cz = (home.getZ() - r) >> 4; cz <= (home.getZ() + r) >> 4; cz++) {
                // A chunk counts only when its entities are loaded and getChunkNow also returns
                // it.
                if (!level.areEntitiesLoaded(ChunkPos.asLong(cx, cz))
                        || level.getChunkSource().getChunkNow(cx, cz) == null) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Every defender gone: by the roster when it is known, otherwise by counting the troops inside
     * the base once its chunks are loaded.
     */
    public static boolean wiped(ServerLevel level, BaseSite site) {
        // The roster is trusted only once it is known. Otherwise a base with unloaded chunks never
        // counts as wiped.
        if (site.garrisoned && site.rosterKnown) {
            return site.roster.isEmpty();
        }
        return allLoaded(level, site) && countInside(level, site) == 0;
    }

    // ------- releasing and replenishing ------------------------------------------------------

    /** The point a garrison guards: the centre of the plan's bounds, at surface height. */
    public static BlockPos guardHome(BaseSite site) {
        int[] bounds = site.plan(site.level()).bounds();
        // Bounds are (minX, minZ, maxX, maxZ); bounds of (0, 0, 10, 7) give a centre of (5, 3).
        int lx = (bounds[0] + bounds[2]) / 2;
        int lz = (bounds[1] + bounds[3]) / 2;
        return site.toWorld(lx, site.emitter(site.level()).target(lx, lz), lz);
    }

    /** The radius a garrison is tethered to: half the base's longer side, plus two. */
    public static int guardRadius(BaseSite site) {
        int[] bounds = site.plan(site.level()).bounds();
        // Bounds 20 wide and 12 deep give 20 / 2 + 2 = 12.
        return Math.max(bounds[2] - bounds[0], bounds[3] - bounds[1]) / 2 + 2;
    }

    /**
     * Re-tether every troop of this site whose guard point or radius is off; returns how many
     * were changed.
     */
    public static int rehome(ServerLevel level, BaseSite site) {
        BlockPos home = guardHome(site);
        int radius = guardRadius(site);
        int touched = 0;
        for (Entity entity : level.getAllEntities()) {
            if (entity instanceof SoldierEntity troop
                    && troop.siteId() == site.id && needsRehome(troop, home, radius)) {
                troop.guard(site.id, home, radius);
                touched++;
            }
        }
        return touched;
    }

    private static boolean needsRehome(SoldierEntity troop, BlockPos home, int radius) {
        return !troop.hasRestriction()
                || !troop.getRestrictCenter().equals(home)
                || Math.round(troop.getRestrictRadius()) != radius;
    }

    /**
     * Field the missing garrison for a site at once, free of charge, on open ground across the
     * base; returns how many were spawned.
     */
    public static int reinforce(ServerLevel level, BaseSite site) {
        if (site.fallen()) {
            return 0;
        }
        BaseSites sites = BaseSites.get(level.getServer());
        // With an unknown roster and no full census possible, size the release by the troops
        // that can be found inside the base and add them to the roster.
        Map<SoldierKind, Integer> want;
        // Census runs only for a garrisoned site with an unknown roster. If it succeeds, the
        // roster is known and the else branch's deficit applies; if it fails, the release is sized
        // from the troops found in the bounds box instead.
        if (site.garrisoned && !site.rosterKnown && !census(level, sites, site)) {
            want = quota(site.level());
            AABB zone = box(level, site);
            for (SoldierEntity troop : level.getEntitiesOfClass(SoldierEntity.class, zone,
                    t -> t.siteId() == site.id && t.isAlive())) {
                // Extra troops of a kind can push its want below zero; the inner loop then spawns
                // none of that kind. The roster gains these troops but stays unknown.
                want.merge(troop.kind(), -1, Integer::sum);
                site.roster.putIfAbsent(troop.getUUID(), troop.kind());
            }
        } else {
            want = deficit(site);
        }
        site.garrisoned = true;
        sites.changed();

        BaseEmitter emitter = site.emitter(site.level());
        BlockPos home = guardHome(site);
        int radius = guardRadius(site);
        List<int[]> gen = spots(site.plan(site.level()),
                new Random(site.seed ^ site.id * 0x9E3779B97F4A7C15L ^ site.roster.size()));
        int released = 0;
        int cursor = 0;
        for (Map.Entry<SoldierKind, Integer> e : want.entrySet()) {
            // The isEmpty test avoids a modulo by zero. The cursor wraps, so more troops than
            // spots reuse spots, and a failed spawn still uses up a spot.
            for (int i = 0; i < e.getValue() && !gen.isEmpty(); i++) {
                int[] spot = gen.get(cursor++ % gen.size());
                int fy = emitter.target(spot[0], spot[1]);
                // Unlike barracksExit, this position is not checked with standable; the troop goes
                // one block above the surface target.
                BlockPos pos = site.toWorld(spot[0], fy + 1, spot[1]);
                if (enlist(level, sites, site, e.getKey(), pos, level.getRandom().nextFloat() * 360f,
                        home, radius) != null) {
                    released++;
                }
            }
        }
        return released;
    }

    /** Spawn one troop, recorded as the site's, and count it in. Null when the spawn failed. */
    @Nullable
    static SoldierEntity enlist(ServerLevel level, BaseSites sites, BaseSite site, SoldierKind kind,
                                BlockPos pos, float yaw, BlockPos guard, int radius) {
        SoldierEntity troop = AllyEntities.type(kind).create(level, null, pos,
                MobSpawnType.EVENT, false, false);
        if (troop == null) {
            return null;
        }
        troop.setYRot(yaw);
        troop.setYHeadRot(yaw);
        troop.setYBodyRot(yaw);
        troop.guard(site.id, guard, radius);
        if (!dryRunForTests && !level.addFreshEntity(troop)) {
            return null;
        }
        // addFreshEntity fires the join event, so onJoin may already have put this troop in the
        // roster; putting the same UUID again changes nothing. With dryRunForTests the troop is
        // recorded here without ever joining the level.
        site.roster.put(troop.getUUID(), kind);
        sites.changed();
        return troop;
    }

    /**
     * The replenishment tick: a garrisoned base short of troops fields one new soldier at a
     * barracks door every replenish interval, paid for out of its stock.
     */
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        int tick = server.getTickCount();
        if (tick % STEP != 0) {
            return;
        }
        BaseSites sites = BaseSites.get(server);
        if (sites.all().isEmpty()) {
            return;
        }
        int every = DesignData.defense().baseReplenishIntervalTicks();
        // Iterates a copy so that changes to the site list during the pass do not disturb the
        // loop.
        for (BaseSite site : List.copyOf(sites.all())) {
            if (site.fallen() || site.building() || !site.garrisoned) {
                continue;
            }
            ServerLevel level = server.getLevel(site.dimension);
            if (level == null || !BaseEconomy.present(server, site)) {
                continue;
            }
            // Recount often until the roster is known, then only as a slow check.
            if (tick % (site.rosterKnown ? CENSUS_INTERVAL : UNKNOWN_CENSUS_INTERVAL) == 0) {
                census(level, sites, site);
            }
            // The census above still runs while replenishment is disabled.
            if (!enabled || !site.rosterKnown) {
                continue;
            }
            SoldierKind kind = nextKind(site);
            if (kind == null) {
                // A full base resets the clock, so the next loss waits a whole interval.
                site.replenishTimer = 0;
                continue;
            }
            // The timer moves one step per pass, only while the base is present and short; an
            // interval of 600 ticks takes 30 passes.
            site.replenishTimer += STEP;
            if (site.replenishTimer < every) {
                continue;
            }
            if (site.stock < price(kind, site.type)) {
                // Not enough stock: the clock starts again.
                site.replenishTimer = 0;
                continue;
            }
            Exit exit = barracksExit(level, site);
            // When there is no exit or the spawn fails, the timer is not reset and stays at or
            // past the interval, so the next pass, one step later, tries again.
            if (exit != null && replenishAt(level, sites, site, exit.pos(), exit.yaw()) != null) {
                site.replenishTimer = 0;
            }
        }
    }

    /**
     * Field the most-needed kind at the given spot; the cost is charged only if the soldier
     * actually spawned.
     */
    @Nullable
    public static SoldierEntity replenishAt(ServerLevel level, BaseSites sites, BaseSite site,
                                            BlockPos spot, float yaw) {
        SoldierKind kind = nextKind(site);
        if (kind == null || site.fallen()) {
            return null;
        }
        int price = price(kind, site.type);
        if (site.stock < price) {
            return null;
        }
        SoldierEntity troop = enlist(level, sites, site, kind, spot, yaw, guardHome(site),
                guardRadius(site));
        if (troop != null) {
            // Stock is charged only after a successful spawn, so a failed spawn costs nothing.
            site.stock -= price;
            sites.changed();
        }
        return troop;
    }

    /**
     * Field one soldier now at the next barracks exit, without waiting for the clock.
     */
    @Nullable
    public static SoldierEntity replenishNow(ServerLevel level, BaseSites sites, BaseSite site) {
        Exit exit = barracksExit(level, site);
        return exit == null ? null : replenishAt(level, sites, site, exit.pos(), exit.yaw());
    }

    /**
     * Catch-up replenishment for a base away from players: fields troops on open ground out of
     * the same stock, until the base is full, the stock runs out, or a day's worth of intervals
     * is used up. Returns how many were fielded.
     */
    public static int replenishAway(MinecraftServer server, BaseSites sites, BaseSite site) {
        if (!enabled || site.fallen() || site.building() || !site.garrisoned || !site.rosterKnown) {
            return 0;
        }
        ServerLevel level = server.getLevel(site.dimension);
        if (level == null) {
            return 0;
        }
        // At most as many as one day (24000 ticks) of replenish intervals allows.
        int ceiling = 24000 / Math.max(1, DesignData.defense().baseReplenishIntervalTicks());
        List<int[]> gen = null;
        BaseEmitter emitter = null;
        BlockPos home = null;
        int radius = 0;
        int done = 0;
        while (done < ceiling) {
            SoldierKind kind = nextKind(site);
            if (kind == null || site.stock < price(kind, site.type)) {
                break;
            }
            if (gen == null) {
                gen = spots(site.plan(site.level()),
                        new Random(site.seed ^ site.lastDay * 0xC2B2AE3D27D4EB4FL ^ site.roster.size()));
                if (gen.isEmpty()) {
                    break;
                }
                emitter = site.emitter(site.level());
                home = guardHome(site);
                radius = guardRadius(site);
            }
            int[] spot = gen.get(done % gen.size());
            int[] col = spot;
            int fy = emitter.target(col[0], col[1]);
            BlockPos pos = site.toWorld(col[0], fy + 1, col[1]);
            if (enlist(level, sites, site, kind, pos, level.getRandom().nextFloat() * 360f, home,
                    radius) == null) {
                // Stops at the first failed spawn; troops already fielded stay paid for.
                break;
            }
            site.stock -= price(kind, site.type);
            done++;
        }
        return done;
    }

    /** Where a replenished soldier walks out of, and which way it faces. */
    record Exit(BlockPos pos, float yaw) {}

    /**
     * The exit replenishment uses: the door of a barracks, stepping in rotation order so each
     * arrival picks up where the last left off, passing over a door with nothing safe to stand
     * on. A base with no barracks falls back to open ground in the base.
     */
    @Nullable
    static Exit barracksExit(ServerLevel level, BaseSite site) {
        BasePlan plan = site.plan(site.level());
        BaseEmitter emitter = site.emitter(site.level());
        List<Plot> barracks = new ArrayList<>();
        for (Plot plot : plan.plots) {
            if (plot.kind() == BuildingKind.BARRACKS_TENT
                    || plot.kind() == BuildingKind.BARRACKS_TENT_LARGE) {
                barracks.add(plot);
            }
        }
        for (int i = 0; i < barracks.size(); i++) {
            // floorMod keeps the start index in range even when nextBarracks is past the end, or
            // negative. After the last barracks, index + 1 equals the size and wraps to 0 on the
            // next call.
            int index = Math.floorMod(site.nextBarracks + i, barracks.size());
            Plot plot = barracks.get(index);
            int[] door = doorstep(plot);
            BlockPos pos = standable(level, site.toWorld(door[0],
                    emitter.target(door[0], door[1]) + 1, door[1]));
            if (pos != null) {
                site.nextBarracks = index + 1;
                // The plot's facing is rotated by the site rotation so the yaw matches the door's
                // direction in the world.
                return new Exit(pos, yaw(plot.facing().rotateCw(site.rotation)));
            }
        }
        // Open ground is used only when the plan has no barracks at all. If barracks exist but
        // none has footing, the result is null. The fixed seed gives the same spot order on every
        // call, and the first standable spot wins.
        if (barracks.isEmpty()) {
            for (int[] spot : spots(plan, new Random(site.seed))) {
                BlockPos pos = standable(level, site.toWorld(spot[0],
                        emitter.target(spot[0], spot[1]) + 1, spot[1]));
                if (pos != null) {
                    return new Exit(pos, level.getRandom().nextFloat() * 360f);
                }
            }
        }
        return null;
    }

    /**
     * The column just outside a door: one step out from the middle of the face the entrance is on.
     */
    static int[] doorstep(Plot plot) {
        // For x0 = 2, x1 = 6 and a south facing with z1 = 9, the doorstep is (4, 10).
        int mx = (plot.x0() + plot.x1()) / 2;
        int mz = (plot.z0() + plot.z1()) / 2;
        return switch (plot.facing()) {
            case SOUTH -> new int[] {mx, plot.z1() + 1};
            case NORTH -> new int[] {mx, plot.z0() - 1};
            case EAST -> new int[] {plot.x1() + 1, mz};
            case WEST -> new int[] {plot.x0() - 1, mz};
        };
    }

    /** Mob yaw for a facing: 0 looks +z (south), 180 looks -z (north). */
    static float yaw(Facing facing) {
        return switch (facing) {
            case SOUTH -> 0;
            case NORTH -> 180;
            case EAST -> 270;
            case WEST -> 90;
        };
    }

    /**
     * Feet for a soldier near {@code floor}, searching from above down: solid underfoot, open
     * where the body stands and free of fluid.
     */
    @Nullable
    static BlockPos standable(ServerLevel level, BlockPos floor) {
        // Only spawn into entity-ticking chunks; unloaded chunks would read as air.
        if (!level.isPositionEntityTicking(floor)) {
            return null;
        }
        // Tries nine heights from four above to four below and returns the highest fit: solid
        // ground, a free fluid-free foot block and a free head block.
        for (int dy = STAND_SEARCH; dy >= -STAND_SEARCH; dy--) {
            BlockPos p = floor.above(dy);
            BlockPos ground = p.below();
            if (level.getBlockState(ground).getCollisionShape(level, ground).isEmpty()) {
                continue;
            }
            if (!level.getBlockState(p).getCollisionShape(level, p).isEmpty()) {
                continue;
            }
            if (!level.getFluidState(p).isEmpty()) {
                continue;
            }
            if (!level.getBlockState(p.above()).getCollisionShape(level, p.above()).isEmpty()) {
                continue;
            }
            return p;
        }
        return null;
    }

    /**
     * A troop of a standing site joining its level is counted into the roster of a garrisoned
     * site, and re-tethered to the base if its guard point or radius is off.
     */
    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        // Troops with a site id of zero or below are ignored.
        if (!(event.getLevel() instanceof ServerLevel level)
                || !(event.getEntity() instanceof SoldierEntity troop) || troop.siteId() <= 0) {
            return;
        }
        BaseSites sites = BaseSites.get(level.getServer());
        BaseSite site = sites.byId(troop.siteId());
        if (site == null || site.fallen() || !site.dimension.equals(level.dimension())) {
            return;
        }
        if (site.garrisoned && troop.isAlive() && !site.roster.containsKey(troop.getUUID())) {
            site.roster.put(troop.getUUID(), troop.kind());
            // A roster holding at least the full quota is treated as known, since the deficit can
            // then no longer be overstated; at level 2 that takes 25 entries.
            if (!site.rosterKnown && site.roster.size() >= quotaTotal(site.level())) {
                site.rosterKnown = true;
            }
            sites.changed();
        }
        BlockPos home = guardHome(site);
        int radius = guardRadius(site);
        // Re-tethering runs even when the site is not garrisoned.
        if (needsRehome(troop, home, radius)) {
            troop.guard(site.id, home, radius);
        }
    }

    /**
     * A fallen troop leaves its site's roster.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof SoldierEntity troop) || troop.siteId() <= 0) {
            return;
        }
        if (!(troop.level() instanceof ServerLevel level)) {
            return;
        }
        BaseSites sites = BaseSites.get(level.getServer());
        BaseSite site = sites.byId(troop.siteId());
        // remove returns null for a troop not on the roster, so a repeated death does not mark the
        // sites changed.
        if (site != null && site.roster.remove(troop.getUUID()) != null) {
            sites.changed();
        }
    }

    /** The garrison status line for a base. */
    public static Component describe(BaseSite site) {
        int full = quotaTotal(site.level());
        if (!site.garrisoned) {
            return Component.translatable("message.overgrown_vegetation.base.garrison_none", full);
        }
        if (!site.rosterKnown) {
            return Component.translatable("message.overgrown_vegetation.base.garrison_unknown", full);
        }
        SoldierKind next = nextKind(site);
        if (next == null) {
            return Component.translatable("message.overgrown_vegetation.base.garrison_full",
                    site.rosterSize(), full);
        }
        int price = price(next, site.type);
        MutableComponent name = Component.translatable(AllyEntities.type(next).getDescriptionId());
        if (site.stock < price) {
            // Waiting for stock: show which kind is next and what it costs.
            return Component.translatable("message.overgrown_vegetation.base.garrison_waiting",
                    site.rosterSize(), full, name, price);
        }
        int every = DesignData.defense().baseReplenishIntervalTicks();
        // A 600-tick interval with 200 ticks elapsed shows 20 of 30 seconds.
        int until = Math.max(0, every - site.replenishTimer);
        return Component.translatable("message.overgrown_vegetation.base.garrison_replenishing",
                site.rosterSize(), full, name, price, until / STEP, every / STEP);
    }

    static AABB box(ServerLevel level, BaseSite site) {
        int[] bounds = site.plan(site.level()).bounds();
        BlockPos min = site.toWorld(bounds[0], 0, bounds[1]);
        BlockPos max = site.toWorld(bounds[2], 0, bounds[3]);
        // min and max are taken because rotation can swap the corners. The +1 includes the far
        // block, and the box spans the full build height.
        return new AABB(Math.min(min.getX(), max.getX()), level.getMinBuildHeight(),
                Math.min(min.getZ(), max.getZ()),
                Math.max(min.getX(), max.getX()) + 1, level.getMaxBuildHeight(),
                Math.max(min.getZ(), max.getZ()) + 1);
    }

    /** The live troops of this site found within the base's bounds. */
    public static int countInside(ServerLevel level, BaseSite site) {
        return level.getEntitiesOfClass(SoldierEntity.class, box(level, site),
                s -> s.siteId() == site.id && s.isAlive()).size();
    }

    /**
     * Every third cell of road, plaza, apron or path that lies off any plot and at least four
     * cells inside the base, shuffled.
     */
    static List<int[]> spots(BasePlan plan, Random random) {
        List<int[]> out = new ArrayList<>();
        for (int x = plan.minX(); x <= plan.maxX(); x += 3) {
            for (int z = plan.minZ(); z <= plan.maxZ(); z += 3) {
                // The grid steps three cells at a time from the plan's minimum corner. Cells
                // within four of the edge or on a plot are skipped.
                if (plan.inDist(x, z) < 4 || plan.plotAt(x, z) != null) {
                    continue;
                }
                Surface s = plan.surfaceAt(x, z);
                if (s == Surface.ROAD || s == Surface.PLAZA || s == Surface.APRON || s == Surface.PATH) {
                    out.add(new int[] {x, z});
                }
            }
        }
        // The shuffle depends only on the given Random, so the same seed yields the same order.
        Collections.shuffle(out, random);
        return out;
    }
}
