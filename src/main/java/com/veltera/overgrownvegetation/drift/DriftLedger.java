package com.veltera.overgrownvegetation.drift;

import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.director.ForestEconomy;
import com.veltera.overgrownvegetation.port.event.tick.LevelTickEvent;
import com.veltera.overgrownvegetation.port.saved.OvSavedData;
import com.veltera.overgrownvegetation.registry.ModDrift;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Saved records of drift mimics that left the simulated area over water.
 *
 * <p>In the overworld the records are carried by the wind every 20 ticks (a
 * ferry also steers toward its landing) and turn back into entities, riders
 * included, once their position is entity-ticking again. Records older than the
 * configured lifetime are dropped.
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class DriftLedger extends OvSavedData {

    /**
     * Storage name passed to get; records saved under a different name are not read back.
     */
    public static final String ID = "overgrown_vegetation_drift_ledger";

    /** Maximum number of stored records. */
    static final int CAP = 64;

    /** A mob within this distance of a player stays a real entity. */
    static final double KEEP_NEAR = 48.0;

    /** One stored mob. Plain data: no references to the entity it came from. */
    static final class Rec {
        double x, z;
        int wy;                            // water surface Y
        DriftMimicEntity.Mode mode;
        BlockPos target;                   // ferry landing
        long born;
        double paid;
        /**
         * Only the type is kept, so a rider comes back as a fresh entity of that type with none of
         * its earlier state.
         */
        final List<String> riders = new ArrayList<>();     // EntityType ids aboard
    }

    final List<Rec> recs = new ArrayList<>();

    public static final OvSavedData.Factory<DriftLedger> FACTORY =
            new OvSavedData.Factory<>(DriftLedger::new, DriftLedger::load, null);

    public static DriftLedger get(ServerLevel level) {
        return level.m_7654_().m_129783_().m_8895_().m_164861_(
                FACTORY.load(), FACTORY.constructor(), ID);
    }

    /** Records on this level (0 off the overworld). */
    public static int count(ServerLevel level) {
        return level.m_46472_() == Level.f_46428_ ? get(level).recs.size() : 0;
    }

    /**
     * Whether a drifting mob should be turned into a record. All of these must
     * hold:
     * <ol>
     *   <li>The level is the overworld.</li>
     *   <li>The mob is moving horizontally.</li>
     *   <li>The position a few blocks ahead along its movement is not
     *       entity-ticking.</li>
     *   <li>No player is within {@link #KEEP_NEAR}.</li>
     *   <li>The ledger holds fewer than {@link #CAP} records.</li>
     * </ol>
     */
    static boolean shouldGoVirtual(ServerLevel level, DriftMimicEntity e) {
        if (level.m_46472_() != Level.f_46428_) {
            return false;
        }
        Vec3 v = e.driftVelocity();
        // Horizontal speed; below the threshold the mob counts as still, which also keeps the
        // division on the next line away from zero.
        double sp = Math.sqrt(v.m_165925_());
        if (sp < 1e-4) {
            return false;
        }
        // Probes 3 blocks plus the mob's width ahead along the unit direction; a mob 2 wide probes
        // 5 blocks out.
        BlockPos ahead = BlockPos.m_274446_(e.m_20182_().m_82520_(
                v.f_82479_ / sp * (3.0 + e.m_20205_()), 0.0, v.f_82481_ / sp * (3.0 + e.m_20205_())));
        if (level.m_143340_(ahead)) {                                // ahead is still simulated
            return false;
        }
        if (DriftMimicEntity.playerNear(level, e.m_20182_(), KEEP_NEAR)) {
            return false;
        }
        // Checked last so the saved data is only fetched once the cheaper tests have passed.
        return get(level).recs.size() < CAP;
    }

    /** Converts a qualifying mob into a record and ends its entity's life. */
    static void store(ServerLevel level, DriftMimicEntity e) {
        DriftLedger ledger = get(level);
        Rec r = new Rec();
        r.x = e.m_20185_();
        r.z = e.m_20189_();
        int wy = DriftShore.waterSurfaceY(level, e.m_20183_());
        // Integer.MIN_VALUE means no water surface was found; the mob's own block Y is stored
        // instead, so materialize never places anything at that sentinel.
        r.wy = wy == Integer.MIN_VALUE ? e.m_146904_() : wy;
        r.mode = e.mode;
        r.target = e.target;
        // Long.MIN_VALUE marks an unset birth time; stamping the current game time starts the
        // lifetime now.
        r.born = e.born == Long.MIN_VALUE ? level.m_46467_() : e.born;
        r.paid = ForestEconomy.paid(e);
        // Riders are kept as entity type ids and removed along with the mob.
        for (Entity rider : new ArrayList<>(e.m_20197_())) {
            r.riders.add(EntityType.m_20613_(rider.m_6095_()).toString());
            rider.m_146870_();
        }
        // The record is added and the data marked dirty before the mob is removed, so the mob is
        // kept either as an entity or as a record.
        ledger.recs.add(r);
        ledger.m_77762_();
        e.m_146870_();
        DriftStats.wentVirtual++;
    }

    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level) || level.m_46472_() != Level.f_46428_) {
            return;
        }
        // Runs every 20 ticks, and step is given 20 so each call covers 20 ticks of movement.
        if (level.m_46467_() % 20L != 0L) {
            return;
        }
        DriftLedger ledger = get(level);
        if (ledger.recs.isEmpty()) {
            return;
        }
        long t0 = System.nanoTime();
        step(level, ledger, 20);
        DriftStats.ledger(System.nanoTime() - t0);
    }

    /**
     * Reused buffer that DriftWind.now fills with the wind's x and z.
     */
    private final double[] wind2 = new double[2];

    static void step(ServerLevel level, DriftLedger ledger, int dtTicks) {
        DriftTable.Drift cfg = DesignData.drift().drift;
        DriftWind.now(level, null, ledger.wind2);
        // Keeps the wind direction but clamps its strength to windCap; wind (3, 4) with windCap 2
        // and blocksPerWind 1 gives 1.2 and 1.6 blocks per tick, 24 and 32 per step.
        double cap = Math.min(cfg.windCap, Math.hypot(ledger.wind2[0], ledger.wind2[1]));
        double len = Math.hypot(ledger.wind2[0], ledger.wind2[1]);
        double wx = len > 1e-9 ? ledger.wind2[0] / len * cap * cfg.blocksPerWind : 0.0;
        double wz = len > 1e-9 ? ledger.wind2[1] / len * cap * cfg.blocksPerWind : 0.0;
        // Days of 24000 ticks; a lifetime of 0.5 days is 12000 ticks.
        long lifetime = (long) (cfg.lifetimeDays * 24000.0);

        for (Iterator<Rec> it = ledger.recs.iterator(); it.hasNext(); ) {
            Rec r = it.next();
            // Records past their lifetime are lost.
            if (level.m_46467_() - r.born > lifetime) {
                it.remove();
                DriftStats.lost++;
                continue;
            }
            // A ferry paddles toward its landing; the wind still pushes a little.
            double dx = wx, dz = wz;
            if (r.target != null && r.mode == DriftMimicEntity.Mode.FERRY) {
                double tx = r.target.m_123341_() + 0.5 - r.x;
                double tz = r.target.m_123343_() + 0.5 - r.z;
                double d = Math.hypot(tx, tz);
                if (d > 1e-6) {
                    // While paddling, the wind is cut to 30%. A ferry already on its landing (d at
                    // most 1e-6) drifts with the full wind.
                    dx = wx * 0.3 + tx / d * cfg.paddleSpeed;
                    dz = wz * 0.3 + tz / d * cfg.paddleSpeed;
                }
            }
            r.x += dx * dtTicks;
            r.z += dz * dtTicks;
            BlockPos col = BlockPos.m_274561_(r.x, r.wy, r.z);
            // Needs both an entity-ticking position and a loaded chunk. The record is dropped
            // through the iterator right after being spawned, so the list is never modified while
            // it is walked.
            if (level.m_143340_(col)
                    && level.m_7726_().m_7131_(col.m_123341_() >> 4, col.m_123343_() >> 4) != null) {
                materialize(level, r);
                it.remove();
            }
        }
        // Positions change on every step, so the data is always marked dirty.
        ledger.m_77762_();
    }

    private static void materialize(ServerLevel level, Rec r) {
        DriftMimicEntity raft = ModDrift.DRIFT_MIMIC.get().m_20615_(level);
        if (raft == null) {
            return;
        }
        raft.m_7678_(r.x, r.wy + 0.5, r.z, 0.0f, 0.0f);
        // A ferry's target is restored only in FERRY mode; every other mode comes back without
        // one.
        raft.mode = r.mode == DriftMimicEntity.Mode.SEEK
                ? DriftMimicEntity.Mode.DRIFT : r.mode;            // a seek resumes as a drift
        raft.target = r.mode == DriftMimicEntity.Mode.FERRY ? r.target : null;
        raft.born = r.born;
        ForestEconomy.markPaid(raft, r.paid);                      // carry the recorded payment over
        level.m_7967_(raft);
        for (String id : r.riders) {
            EntityType.m_20632_(id).ifPresent(t -> {
                Entity rider = t.m_20615_(level);
                if (rider == null) {
                    return;
                }
                // Riders are placed half a block above the raft and are added to the level before
                // they mount it.
                rider.m_7678_(r.x, r.wy + 1.0, r.z, 0.0f, 0.0f);
                if (rider instanceof Mob m) {
                    m.m_6518_(level, level.m_6436_(rider.m_20183_()),
                            MobSpawnType.EVENT, null, null);
                    m.m_21530_();
                }
                level.m_7967_(rider);
                rider.m_7998_(raft, true);
            });
        }
        DriftStats.cameBack++;
    }

    static DriftLedger load(CompoundTag tag, HolderLookup.Provider lookup) {
        DriftLedger ledger = new DriftLedger();
        // 10 selects compound entries and 8 selects string entries; entries of other types are not
        // returned.
        ListTag list = tag.m_128437_("recs", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag t = list.m_128728_(i);
            Rec r = new Rec();
            r.x = t.m_128459_("x");
            r.z = t.m_128459_("z");
            r.wy = t.m_128451_("wy");
            // Unknown or missing mode names fall back to drifting.
            try {
                r.mode = DriftMimicEntity.Mode.valueOf(t.m_128461_("mode"));
            } catch (IllegalArgumentException unknownWord) {
                r.mode = DriftMimicEntity.Mode.DRIFT;
            }
            // A missing key means no landing, matching save, which omits the key when target is
            // null.
            r.target = t.m_128441_("target") ? BlockPos.m_122022_(t.m_128454_("target")) : null;
            r.born = t.m_128454_("born");
            r.paid = t.m_128459_("paid");
            ListTag riders = t.m_128437_("riders", 8);
            for (int j = 0; j < riders.size(); j++) {
                r.riders.add(riders.m_128778_(j));
            }
            ledger.recs.add(r);
        }
        return ledger;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider lookup) {
        ListTag list = new ListTag();
        for (Rec r : recs) {
            CompoundTag t = new CompoundTag();
            t.m_128347_("x", r.x);
            t.m_128347_("z", r.z);
            t.m_128405_("wy", r.wy);
            // Saved by constant name; renaming a Mode constant makes older records load as DRIFT.
            t.m_128359_("mode", r.mode.name());
            if (r.target != null) {
                t.m_128356_("target", r.target.m_121878_());
            }
            t.m_128356_("born", r.born);
            t.m_128347_("paid", r.paid);
            ListTag riders = new ListTag();
            for (String id : r.riders) {
                riders.add(StringTag.m_129297_(id));
            }
            t.m_128365_("riders", riders);
            list.add(t);
        }
        tag.m_128365_("recs", list);
        return tag;
    }

    /** Test-only: removes every record. */
    public static void clearForTests(ServerLevel level) {
        DriftLedger ledger = get(level);
        ledger.recs.clear();
    }

    /** Horizontal distance between a record and a point. */
    static double dist(Rec r, double x, double z) {
        return Mth.m_184645_(r.x - x, r.z - z);
    }
}
