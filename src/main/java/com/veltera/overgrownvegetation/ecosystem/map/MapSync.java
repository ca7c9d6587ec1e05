package com.veltera.overgrownvegetation.ecosystem.map;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.corpse.G1Infection;
import com.veltera.overgrownvegetation.infect.GenericInfection;
import com.veltera.overgrownvegetation.spore.SporeExposureTracker;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.BabyEntitySpawnEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Keeps the map ecosystem ledger and the real world in step.
 *
 * <ol>
 * <li><b>Real &rarr; ledger</b> ({@link #onRealInfected}): a real infection of a
 *     tracked animal adds one infected unit to its cell.</li>
 * <li><b>Births and deaths</b>: an ordinary death adds one unit of lack to the
 *     cell, a baby removes one.</li>
 * <li><b>Ledger &rarr; real</b> ({@link #tick}): where the ledger holds more
 *     infected than have been synced, real animals near players are removed,
 *     hidden and far ones first.</li>
 * </ol>
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class MapSync {

    private MapSync() {
    }

    public static boolean tracked(Entity e) {
        if (!(e instanceof Animal) && !(e instanceof AbstractVillager)) return false;
        if (e instanceof TamableAnimal tame && tame.m_21824_()) return false;
        // The mod's own entities are not part of the ecosystem.
        if ("overgrown_vegetation".equals(
                BuiltInRegistries.f_256780_.m_7981_(e.m_6095_()).m_135827_())) {
            return false;
        }
        if (e instanceof LivingEntity le && SporeExposureTracker.isPlantSide(le)) return false;
        return true;
    }

    /** A real infection in the overworld adds one infected unit to the entity's cell. */
    public static void onRealInfected(ServerLevel level, LivingEntity entity) {
        if (level.m_46472_() != Level.f_46428_) return;
        if (!tracked(entity)) return;
        if (!MapEcology.active(level)) return;
        try {
            // The cell comes from the entity's chunk, using the same block-to-chunk shift as the
            // rest of this class.
            long cell = MapEcology.cellOf(entity.m_146903_() >> 4, entity.m_146907_() >> 4);
            MapEcology.addInfected(level, cell, 1.0, true);
        } catch (RuntimeException e) {
            OvergrownVegetation.LOGGER.error("地図の上の生態系: 実物の感染を台帳へ返せなかった", e);
        }
    }

    /**
     * LOWEST, so other handlers have had their chance to cancel the death; a
     * cancelled death is not counted.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDeath(LivingDeathEvent event) {
        if (event.isCanceled()) return;
        LivingEntity entity = event.getEntity();
        if (!(entity.m_9236_() instanceof ServerLevel level)) return;
        if (level.m_46472_() != Level.f_46428_) return;
        if (!tracked(entity)) return;
        if (!MapEcology.active(level)) return;
        // Infection deaths and turned animals are not counted as lack.
        if (G1Infection.isInfectionDeath(entity, event.getSource())
                || GenericInfection.isTurned(entity)) return;
        changeLack(level, entity, 1.0);
    }

    /** A baby reduces the lack of its parent's cell by one. */
    @SubscribeEvent
    public static void onBaby(BabyEntitySpawnEvent event) {
        if (event.isCanceled()) return;
        if (event.getChild() == null) return;
        AgeableMob child = event.getChild();
        if (!(event.getParentA().m_9236_() instanceof ServerLevel level)) return;
        if (level.m_46472_() != Level.f_46428_) return;
        if (!tracked(child)) return;
        if (!MapEcology.active(level)) return;
        // The lack change goes to the parent's cell, not the child's, but only when the child is
        // tracked.
        changeLack(level, event.getParentA(), -1.0);
    }

    /** Change a cell's lack by {@code delta}; barren cells are left alone, and a
     * reduction never creates a new cell. */
    private static void changeLack(ServerLevel level, Entity entity, double delta) {
        MapTable t = MapEcology.table();
        long cell = MapEcology.cellOf(entity.m_146903_() >> 4, entity.m_146907_() >> 4);
        MapLedger ledger = MapLedger.get(level.m_7654_());
        MapLedger.Cell c = ledger.get(cell);
        long now = MapEcology.now(level);
        double recovery = MapEcology.recoveryTicks(t);
        if (c == null) {
            if (delta < 0) return;
            MapCapacity.Info ci = MapEcology.info(level, cell);
            // The barren test comes before creation, so barren cells never enter the ledger
            // through a death.
            if (ci.full() < t.barrenBelow) return;
            c = ledger.getOrCreate(cell, ci);
        } else if (c.full() < t.barrenBelow) {
            return;
        }
        if (delta > 0) ledger.addLack(c, delta, now, recovery);
        else ledger.reduceLack(c, -delta, now, recovery);
    }

    // ---------------- Ledger -> reality ----------------

    private static final LongOpenHashSet SEEN = new LongOpenHashSet();
    /**
     * Running total across all syncs; clear() leaves it untouched.
     */
    public static long reconciled;

    static void clear() {
        SEEN.clear();
    }

    static void tick(ServerLevel level, MapTable t) {
        // Runs once every syncIntervalTicks ticks, at phase 3 of each interval; with 100 that is
        // game time 3, 103, 203. Taking 3 modulo the interval keeps the phase reachable for
        // intervals of 3 or less.
        if (level.m_46467_() % t.syncIntervalTicks != 3 % t.syncIntervalTicks) return;
        if (!MapEcology.active(level)) return;
        // An empty ledger has no cell with a deficit.
        if (MapLedger.get(level.m_7654_()).size() == 0) return;
        SEEN.clear();
        int shift = MapEcology.shift();
        for (ServerPlayer p : level.m_6907_()) {
            if (p.m_5833_()) continue;
            // Block to chunk (>> 4), then chunk to cell (>> shift). Arithmetic shifts keep
            // negative coordinates in the right cell, for example block -1 goes to chunk -1.
            int px = p.m_146903_() >> 4 >> shift;
            int pz = p.m_146907_() >> 4 >> shift;
            // The player's cell and its eight neighbours.
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    long key = net.minecraft.world.level.ChunkPos.m_45589_(px + dx, pz + dz);
                    // Neighbouring players share cells; the set makes each cell reconcile at most
                    // once per sync.
                    if (!SEEN.add(key)) continue;
                    // Only cells whose centre chunk is already loaded; nothing is loaded here.
                    BlockPosHelper bp = BlockPosHelper.of(key, shift);
                    if (level.m_7726_().m_7131_(bp.cx, bp.cz) == null) continue;
                    reconcile(level, key, t.reconcilePerSync);
                }
            }
        }
    }

    /** Chunk coordinates of a cell's centre chunk. */
    private record BlockPosHelper(int cx, int cz) {
        static BlockPosHelper of(long chunkKey, int shift) {
            // Example: shift 2 makes cells 4 chunks wide, so the centre offset is 2. Shift 0 gives
            // offset 0.
            int half = (1 << shift) / 2;
            return new BlockPosHelper(
                    (net.minecraft.world.level.ChunkPos.m_45592_(chunkKey) << shift) + half,
                    (net.minecraft.world.level.ChunkPos.m_45602_(chunkKey) << shift) + half);
        }
    }

    /**
     * Remove up to {@code limit} real animals so the cell's synced count catches up
     * with its ledger infected count. Returns how many were removed.
     */
    public static int reconcile(ServerLevel level, long cellKey, int limit) {
        MapLedger ledger = MapLedger.get(level.m_7654_());
        MapLedger.Cell c = ledger.get(cellKey);
        if (c == null) return 0;
        // The small epsilon lets a float sum such as 2.9999999999 count as 3. The deficit is the
        // number of whole infected units not yet paid for with real removals.
        int deficit = (int) Math.floor(c.infected + 1e-9) - c.synced;
        if (deficit <= 0) return 0;
        MapTable t = MapEcology.table();
        double healthy = MapLedger.healthy(c, MapEcology.now(level), MapEcology.recoveryTicks(t));
        // Share of the real candidates to remove: the deficit against healthy plus deficit.
        double owed = Math.min(1.0, deficit / Math.max(1.0, healthy + deficit));
        List<LivingEntity> candidates = candidates(level, cellKey);
        // Example: 8 candidates at 0.25 gives want = 2; 1 candidate at 0.25 rounds to 0.
        int want = (int) Math.round(candidates.size() * owed);
        if (healthy < 0.5) want = candidates.size(); // nothing healthy left to leave untouched
        int turned = 0;
        if (want > 0 && limit > 0) {
            sortHiddenFarFirst(level, candidates);
            for (LivingEntity e : candidates) {
                // The per-call limit caps removals, so a limit of 0 removes nothing and leaves the
                // deficit in place.
                if (turned >= Math.min(want, limit)) break;
                if (removeReal(e)) turned++;
            }
        }
        // A partial removal pays its share of the deficit, at least one unit if anything was removed.
        int synced;
        // With nothing to remove, the whole deficit is settled so it is not carried into later
        // syncs.
        if (want <= 0) synced = deficit;
        else if (turned >= want) synced = deficit;
        else synced = Math.max(turned > 0 ? 1 : 0, (int) ((long) deficit * turned / want));
        // The synced count never passes floor(infected), so the next deficit is never negative
        // from this step.
        c.synced += synced;
        ledger.markDirty();
        reconciled += turned;
        return turned;
    }

    /** Living, tracked, unnamed, unridden, unleashed animals inside the cell. */
    static List<LivingEntity> candidates(ServerLevel level, long cellKey) {
        final int shift = MapEcology.shift();
        int size = 16 << shift;
        // The addition binds before the shift, so this is cell x times (16 << shift) blocks. With
        // shift 2, cell 3 starts at block 192 and is 64 blocks wide.
        int minX = net.minecraft.world.level.ChunkPos.m_45592_(cellKey) << shift + 4;
        int minZ = net.minecraft.world.level.ChunkPos.m_45602_(cellKey) << shift + 4;
        // The box spans the full build height, so animals underground or in the sky are included.
        AABB box = new AABB(minX, level.m_141937_(), minZ, minX + size, level.m_151558_(), minZ + size);
        List<LivingEntity> out = new ArrayList<>();
        for (LivingEntity e : level.m_6443_(LivingEntity.class, box, entity -> entity.m_6084_()
                && tracked(entity)
                && !GenericInfection.isTurned(entity)
                && !entity.m_8077_()              // a named animal is someone's
                && !entity.m_20160_()             // carrying a rider ...
                && !entity.m_20159_()             // ... or riding something
                && !(entity instanceof Mob mob && mob.m_21523_()))) {
            out.add(e);
        }
        return out;
    }

    /** Unseen first, then farthest from any player, then by entity id. */
    static void sortHiddenFarFirst(ServerLevel level, List<LivingEntity> list) {
        // Sort keys are computed once per entity rather than inside the comparator.
        Map<LivingEntity, double[]> key = new IdentityHashMap<>();
        for (LivingEntity e : list) {
            double nearest = Double.MAX_VALUE;
            boolean seen = false;
            for (ServerPlayer p : level.m_6907_()) {
                if (p.m_5833_()) continue;
                double d = p.m_20280_(e);
                nearest = Math.min(nearest, d);
                // Distances here are squared, so this is 128 blocks. Once one player sees the
                // animal, later players skip the sight test.
                if (!seen && d < 128 * 128) {
                    // Seen: roughly in front of the player and in line of sight.
                    Vec3 toEntity = e.m_146892_().m_82546_(p.m_146892_()).m_82541_();
                    // A dot product of at least 0.5 is within about 60 degrees of the view
                    // direction.
                    if (p.m_20252_(1.0F).m_82526_(toEntity) >= 0.5 && p.m_142582_(e)) seen = true;
                }
            }
            // Unseen (0) sorts before seen (1). The negated squared distance puts the farthest
            // first, and with no players every animal ties at the far end. The id makes the order
            // repeatable.
            key.put(e, new double[] {seen ? 1 : 0, -nearest, e.m_19879_()});
        }
        list.sort(Comparator
                .comparingDouble((LivingEntity e) -> key.get(e)[0])
                .thenComparingDouble(e -> key.get(e)[1])
                .thenComparingDouble(e -> key.get(e)[2]));
    }

    /**
     * Discard one animal, with no drops and no death event. Returns false if it was
     * no longer alive.
     */
    static boolean removeReal(LivingEntity e) {
        if (!e.m_6084_()) return false;
        // No death event fires, so onDeath adds no lack for these removals.
        e.m_146870_();
        return true;
    }
}
