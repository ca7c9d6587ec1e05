package com.veltera.overgrownvegetation.drift;

import com.veltera.overgrownvegetation.corpse.G1DeathBurst;
import com.veltera.overgrownvegetation.corruption.pushback.RingWards;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.data.MobStats;
import com.veltera.overgrownvegetation.phase.ParasitizedMob;
import com.veltera.overgrownvegetation.phase.PhaseData;
import com.veltera.overgrownvegetation.spore.PlantSideRules;
import com.veltera.overgrownvegetation.spore.field.SporeFieldServer;
import com.veltera.overgrownvegetation.spore.field.SporeSprouts;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fluids.FluidType;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * The Drift Mimic ({@code drift_mimic}) — a buoyant mob that drifts on the wind across water, seeks a shore, and on
 * arrival grips, bursts and roots there. Speeds, distances and timings come from {@code DesignData.drift()}.
 *
 * <h3>Synced data</h3>
 * <ul>
 *   <li>{@code DATA_FLAGS} (byte): {@link #F_REVEALED} (sacs shown — a non-plant-side player is within
 *       {@code revealDistance}, or the mimic is gripping), {@link #F_PADDLING} (moving toward a known target),
 *       {@link #F_GRIPPING} (arrival grip), {@link #F_BURSTING} (arrival burst; rooting follows during it).</li>
 * </ul>
 */
public class DriftMimicEntity extends Monster implements ParasitizedMob, GeoEntity {
    /** The registry name. */
    public static final String ID = "drift_mimic";

    /**
     * DRIFT moves with the wind alone. SEEK paddles toward a shore picked by seek(). FERRY paddles
     * toward the dock set by ferryTo(); seek() never runs in FERRY, and a refused root leaves the
     * mode as FERRY.
     */
    public enum Mode { DRIFT, SEEK, FERRY }

    // --- synced data ---
    static final EntityDataAccessor<Byte> DATA_FLAGS =
            SynchedEntityData.m_135353_(DriftMimicEntity.class, EntityDataSerializers.f_135027_);
    /**
     * Each flag is a separate bit, so all four share the one synced byte. setFlag() writes the
     * byte only when a bit actually changes.
     */
    static final byte F_REVEALED = 0x01;
    static final byte F_PADDLING = 0x02;
    static final byte F_GRIPPING = 0x04;
    static final byte F_BURSTING = 0x08;

    /** How long the arrival grip lasts before the burst starts. */
    public static final int GRIP_TICKS = 50;
    /** Ticks into the burst at which the body roots. */
    public static final int BURST_PEAK_TICKS = 29;
    /** Length of the burst phase; the body despawns at its end. */
    public static final int BURST_TICKS = 60;

    /** The arrival state machine, timed by {@link #arrivalTick}: grip 0..50, burst from 50, rooting at 79, despawn
     *  at 110. Arrival phase = {@link #arrivalStand} != null; the data flags mirror it for the client animation. */
    @Nullable BlockPos arrivalShore;
    /**
     * A non-null arrivalStand is what puts the mimic in the arrival phase. It is saved only
     * together with arrivalShore, and on load it is read only when arrivalShore is present.
     */
    @Nullable BlockPos arrivalStand;
    /**
     * Counts up in tickArrival() before the checks. The burst starts at 50, rooting happens at 50
     * + 29 = 79, and the body despawns at 50 + 60 = 110.
     */
    int arrivalTick;

    Mode mode = Mode.DRIFT;
    @Nullable BlockPos target;
    /** World time of the first server tick; Long.MIN_VALUE until then. */
    long born = Long.MIN_VALUE;
    /** Ticks spent grounded out of water; at {@code strandedRootTicks} the mimic roots below its feet. */
    int stranded;
    /** Chunk keys this mimic was turned away from; skipped by shore searches. */
    final LongOpenHashSet refused = new LongOpenHashSet();

    /** Test override: a fixed wind vector. Null → world wind. */
    @Nullable public Vec3 forcedWind;
    /** Test override: land-search radius (-1 = the table; 0 = never seek). */
    public int seekRadiusOverride = -1;
    /** Test override: never stored into the ledger. */
    public boolean stayMaterial;
    /** Test override: minimum water depth (-1 = use the table). */
    public int minDepthOverride = -1;
    /** Test overrides for body geometry (-1 = the table). */
    public double bodyRadiusOverride = -1.0;
    /**
     * landWithinGrip() floors this to a whole search radius, so 2.7 searches a radius of 2.
     */
    public double gripReachOverride = -1.0;
    /** Set when the water ahead is shallower than {@link #minDepth()}. */
    boolean shallowAhead;

    // Drift parameters, read live from the table unless overridden.
    int minDepth() { return minDepthOverride >= 0 ? minDepthOverride : DesignData.drift().drift.minDepth; }
    /**
     * Any negative override falls through to the table. Zero is a valid override value.
     */
    double bodyRadius() { return bodyRadiusOverride >= 0 ? bodyRadiusOverride : DesignData.drift().drift.bodyRadius; }
    double gripReach() { return gripReachOverride >= 0 ? gripReachOverride : DesignData.drift().drift.gripReach; }

    public DriftMimicEntity(EntityType<? extends DriftMimicEntity> type, Level level) {
        super(type, level);
        this.m_21530_();
        this.xpReward = MobStats.xpReward(ID, 3);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return MobStats.apply(Monster.m_33035_(), ID);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(DATA_FLAGS, (byte) 0);
    }

    boolean flag(byte bit) { return (this.f_19804_.m_135370_(DATA_FLAGS) & bit) != 0; }

    void setFlag(byte bit, boolean on) {
        byte cur = this.f_19804_.m_135370_(DATA_FLAGS);
        byte next = (byte) (on ? cur | bit : cur & ~bit);
        if (next != cur) this.f_19804_.m_135381_(DATA_FLAGS, next);
    }

    /** Sacs shown (a non-plant-side player within {@code revealDistance}, or gripping). */
    public boolean revealed() { return flag(F_REVEALED); }
    public boolean gripping() { return flag(F_GRIPPING); }
    public boolean bursting() { return flag(F_BURSTING); }
    /** Any arrival phase (grip/burst/rooting tail). */
    public boolean arriving() { return arrivalStand != null || flag(F_GRIPPING) || flag(F_BURSTING); }

    public Mode mode() { return mode; }
    @Nullable public BlockPos target() { return target; }
    /** Sends the mimic toward {@code dock} instead of seeking a shore. */
    public void ferryTo(BlockPos dock) {
        this.mode = Mode.FERRY;
        this.target = dock.m_7949_();
    }
    public int refusedCount() { return refused.size(); }

    /**
     * Reads 0 until born is set on the first server tick, so the lifetime and ignoreHomeTicks
     * checks treat an unticked mimic as brand new.
     */
    long age() { return born == Long.MIN_VALUE ? 0L : this.m_9236_().m_46467_() - born; }

    // ----- Body: no goals, no drowning, no fall damage, no despawning -----
    protected void m_8099_() { }
    public boolean canDrownInFluidType(FluidType type) { return false; }
    public boolean m_6063_() { return false; }
    @Override public boolean m_142535_(float fall, float mul, DamageSource src) { return false; }
    @Override public boolean m_6785_(double dist) { return false; }
    /** Up to the ferry's seat count may ride. */
    protected boolean m_7310_(Entity entity) {
        // A negative seat count in the table is clamped to 0, which means no riders.
        return this.m_20197_().size() < Math.max(0, DesignData.drift().ferry.seats);
    }
    /** No controlling passenger — riders go wherever the hull drifts. */
    @Nullable public LivingEntity m_6688_() { return null; }

    // ----- Seats & culling -----
    /** {x, y, z (forward +)} per seat, in model pixels (1/16 block). */
    static final double[][] SEATS = {
            { 82.0, 7.0, 2.0 },
            { 86.0, 7.0, 34.0 },
            { 80.0, 7.0, 64.0 },
            { -84.0, 4.0, 22.0 },
            { -86.0, 4.0, 54.0 },
            { -6.0, 6.0, 86.0 },
    };
    /**
     * Raises every seat by 0.2 blocks. The vertical bob in travel also aims for a submersion of
     * 0.2.
     */
    static final double SUBMERGE = 0.2;
    /** How far the seats are shifted back along the hull, in blocks. */
    public static final double MODEL_BACK = 0.875;
    /**
     * The culling box spans 21 blocks across, from 9.5 below the origin to 2 above it.
     */
    static final double CULL_RADIUS = 10.5;
    static final double CULL_DOWN = 9.5;
    static final double CULL_UP = 2.0;

    /** Render-culling box around the whole hull. */
    @Override
    public AABB m_6921_() {
        double x = this.m_20185_(), y = this.m_20186_(), z = this.m_20189_();
        return new AABB(x - CULL_RADIUS, y - CULL_DOWN, z - CULL_RADIUS,
                x + CULL_RADIUS, y + CULL_UP, z + CULL_RADIUS);
    }

    /** The rider's position is set every tick from the rotated seat offset. */
    @Override
    protected void m_19956_(Entity passenger, Entity.MoveFunction moveFunction) {
        if (!this.m_20363_(passenger)) return;
        Vec3 seat = getPassengerAttachmentPoint(passenger, this.m_6972_(this.m_20089_()), 1.0f);
        moveFunction.m_20372_(passenger,
                this.m_20185_() + seat.f_82479_,
                this.m_20186_() + seat.f_82480_ + passenger.m_6049_(),
                this.m_20189_() + seat.f_82481_);
    }

    /** Seat = the fixed model offset rotated by yaw. */
    protected Vec3 getPassengerAttachmentPoint(Entity passenger, EntityDimensions dims, float partialTicks) {
        // An index of -1 (not found) clamps to seat 0. The modulo wraps any rider past the sixth
        // back onto the seat table, so with more than 6 seats in the table, riders share seats.
        int slot = Math.max(0, this.m_20197_().indexOf(passenger)) % SEATS.length;
        double[] seat = SEATS[slot];
        // Seat 0 {82, 7, 2} gives x 5.125, y 0.2 + 0.4375 = 0.6375, z -0.125 - 0.875 = -1.0. That
        // offset is then rotated by the negated yaw in radians.
        return new Vec3(seat[0] / 16.0, SUBMERGE + seat[1] / 16.0, -seat[2] / 16.0 - MODEL_BACK)
                .m_82524_(-this.m_146908_() * (float) (Math.PI / 180.0));
    }

    // ----- Movement: no gravity, pushed by wind and paddling -----
    private final double[] wind = new double[2];
    double driftVx, driftVz;
    /** The stand of the most recent rooting; null until the first rooting. */
    @Nullable public static volatile BlockPos lastRoot;

    /** The drift's current horizontal velocity in blocks per tick. */
    public Vec3 driftVelocity() { return new Vec3(this.driftVx, 0.0, this.driftVz); }

    /** Sinking speed of a dead body. */
    static final double SINK_SPEED = 0.05;
    static final int SINK_TICKS = 60;

    @Override
    public void m_7023_(Vec3 movement) {
        // On the server a dead body ignores wind and paddling and only sinks at 0.05 blocks per
        // tick.
        if (!this.m_9236_().f_46443_ && this.m_21224_()) {
            // Dead: sink straight down.
            this.m_20334_(0.0, -SINK_SPEED, 0.0);
            this.m_6478_(MoverType.SELF, this.m_20184_());
            return;
        }

        // The client, and a body out of water, use the inherited movement. Only a server-side body
        // in water drifts.
        if (this.m_9236_().f_46443_ || !this.m_20069_()) {
            super.m_7023_(movement);
            return;
        }
        DriftTable.Drift d = DesignData.drift().drift;

        // Wind push, capped at windCap.
        DriftWind.now((ServerLevel) this.m_9236_(), this.forcedWind, this.wind);
        // The push keeps the wind's direction but caps its speed. For wind (3, 4) with windCap 2,
        // the speed is min(2, 5) = 2 along the unit vector (0.6, 0.8), scaled by blocksPerWind.
        double windSpeed = Math.min(d.windCap, Math.hypot(this.wind[0], this.wind[1]));
        double wlen = Math.hypot(this.wind[0], this.wind[1]);
        // A near-zero wind would divide by its length, so it yields no push at all.
        double ux = wlen > 1.0e-9 ? this.wind[0] / wlen * windSpeed * d.blocksPerWind : 0.0;
        double uz = wlen > 1.0e-9 ? this.wind[1] / wlen * windSpeed * d.blocksPerWind : 0.0;
        // Any arrival phase parks the body.
        boolean arriving = this.arrivalStand != null;
        if (arriving) { ux = 0.0; uz = 0.0; }
        if (!arriving && this.target != null && (this.mode == Mode.SEEK || this.mode == Mode.FERRY)) {
            // Paddle toward the target, keeping 30% of the wind.
            double dx = this.target.m_123341_() + 0.5 - this.m_20185_();
            double dz = this.target.m_123343_() + 0.5 - this.m_20189_();
            double dl = Math.hypot(dx, dz);
            if (dl > 1.0e-6) {
                // Paddling keeps 30% of the wind push and adds paddleSpeed toward the target's
                // block centre. With an east push of 0.1 and a target due north, the result is
                // 0.03 east plus paddleSpeed north.
                ux = ux * 0.3 + dx / dl * d.paddleSpeed;
                uz = uz * 0.3 + dz / dl * d.paddleSpeed;
            }
        }

        // Stop the push when the water one body radius (+1) ahead is too shallow.
        this.shallowAhead = false;
        // The shallow check needs a direction, so a zero push skips it and shallowAhead stays
        // false.
        double mag = Math.hypot(ux, uz);
        if (mag > 1.0e-9) {
            ServerLevel level = (ServerLevel) this.m_9236_();
            int surfaceY = DriftShore.waterSurfaceY(level, this.m_20183_());
            double ahead = bodyRadius() + 1.0;
            // Integer.MIN_VALUE means no water surface was found under the mimic, so the depth
            // probe is skipped.
            if (surfaceY != Integer.MIN_VALUE
                    && DriftShore.depth(level,
                            Mth.m_14107_(this.m_20185_() + ux / mag * ahead),
                            Mth.m_14107_(this.m_20189_() + uz / mag * ahead), surfaceY, minDepth()) < minDepth()) {
                this.shallowAhead = true;
                ux = 0.0;
                uz = 0.0;
            }
        }

        // Inertia eases the drift velocity toward the push; vertical motion bobs toward the submerge depth.
        Vec3 before = this.m_20184_();
        // Inertia is clamped to 0..1. At 1 the velocity snaps to the push; at 0 it never changes.
        // At 0.25, easing from 0 toward 0.1 gives 0.025, then 0.04375.
        double inertia = Mth.m_14008_(d.inertia, 0.0, 1.0);
        this.driftVx += (ux - this.driftVx) * inertia;
        this.driftVz += (uz - this.driftVz) * inertia;
        double submersion = this.m_204036_(FluidTags.f_13131_);
        // Keeps 70% of the last vertical speed and adds 0.08 per unit of submersion beyond 0.2.
        // For example, a submersion of 0.7 adds +0.04. The result is clamped to ±0.1.
        double defaultY = before.f_82480_ * 0.7 + (submersion - SUBMERGE) * 0.08;
        this.m_20334_(this.driftVx, Mth.m_14008_(defaultY, -0.1, 0.1), this.driftVz);
        this.m_6478_(MoverType.SELF, this.m_20184_());

        // Turn toward the drift heading.
        Vec3 vel = driftVelocity();
        if (vel.m_165925_() > 1.0e-6) {
            // The atan2 result is converted to degrees and shifted by -90 to match the yaw
            // convention. Body, head and rotation all receive the same stepped yaw.
            float yaw = (float) (Mth.m_14136_(vel.f_82481_, vel.f_82479_) * Mth.RAD_TO_DEG) - 90.0f;
            float newYaw = Mth.m_14148_(this.m_146908_(), yaw, 1.5f);
            this.m_146922_(newYaw);
            this.m_5618_(newYaw);
            this.m_5616_(newYaw);
        }
    }

    // ----- AI -----
    @Override
    protected void m_8024_() {
        super.m_8024_();
        ServerLevel level = (ServerLevel) this.m_9236_();
        if (born == Long.MIN_VALUE) born = level.m_46467_();
        DriftTable.Drift d = DesignData.drift().drift;

        // During arrival the reveal check, lifetime limit, seeking and stranding are all skipped.
        // tickArrival() alone drives the body.
        if (arrivalStand != null) { tickArrival(level); return; }

        // Reveal check, every 10 ticks.
        if ((this.f_19797_ + this.m_19879_()) % 10 == 0)
            setFlag(F_REVEALED, this.revealTo(level, d.revealDistance));

        setFlag(F_PADDLING, this.target != null && (this.mode == Mode.SEEK || this.mode == Mode.FERRY) && !this.shallowAhead);
        // Lifetime is in game days of 24000 ticks each, so 1.5 days is 36000 ticks.
        if (this.age() > (long) (d.lifetimeDays * 24000.0)) // past its lifetime: drop riders and despawn
        {
            this.ejectRiders(null);
            this.m_146870_();
            return;
        }

        if (this.m_20069_()) {
            this.stranded = 0;
            if (this.mode != Mode.FERRY) {
                // Adding the entity id spreads different mimics over different ticks. Math.max(1,
                // …) keeps a zero or negative seekEvery from causing a modulo by zero.
                if ((this.f_19797_ + this.m_19879_()) % Math.max(1, d.seekEvery) == 0) this.seek(level, d);
            }
            // Coming within gripReach of the target's block centre roots there directly. Otherwise
            // a blocked approach falls back to the nearest shore in reach.
            if (this.target != null) {
                if (Math.hypot(this.target.m_123341_() + 0.5 - this.m_20185_(), this.target.m_123343_() + 0.5 - this.m_20189_())
                        <= gripReach()) { this.rootAt(level, this.target); return; }
                // Blocked by shallows or a wall: grip the nearest shore in reach, or give up a sought target.
                if (this.shallowAhead || this.horizontalCollision) {
                    BlockPos stand = landWithinGrip(level);
                    if (stand != null) { this.rootAt(level, stand); return; }
                    if (this.mode == Mode.SEEK) {
                        // Only a SEEK target is given up here, and its chunk key is refused so
                        // later searches skip it. A FERRY keeps its dock.
                        this.refused.add(ChunkPos.m_45589_(this.target.m_123341_() >> 4, this.target.m_123343_() >> 4));
                        this.target = null;
                        this.mode = Mode.DRIFT;
                        DriftStats.refused++;
                    }
                }
            } else if (this.shallowAhead || this.horizontalCollision) {
                // No target: grip the nearest shore in reach, if any.
                BlockPos stand = landWithinGrip(level);
                if (stand != null) { this.rootAt(level, stand); return; }
            }
            // The ledger check runs once every 20 ticks, staggered by entity id. stayMaterial
            // bypasses it completely.
            if (!this.stayMaterial && (this.f_19797_ + this.m_19879_()) % 20 == 0 && DriftLedger.shouldGoVirtual(level, this))
                DriftLedger.store(level, this);
        } else if (this.m_20096_() && ++this.stranded >= d.strandedRootTicks) {
            // Beached: root below its feet.
            BlockPos feet = this.m_20183_();
            // stranded is reset only while in water. Ticks in the air out of water neither reset
            // nor add to it. Rooting uses the block one below the feet.
            this.rootAt(level, new BlockPos(feet.m_123341_(), feet.m_123342_() - 1, feet.m_123343_()));
        }
    }

    /** Picks a shore target, skipping refused chunks and, while the mimic is younger than {@code ignoreHomeTicks},
     *  overgrown chunks. */
    private void seek(ServerLevel level, DriftTable.Drift d) {
        // The search time is recorded in DriftStats.
        long t0 = System.nanoTime();
        int surfaceY = DriftShore.waterSurfaceY(level, this.m_20183_());
        if (surfaceY == Integer.MIN_VALUE) return;
        // Overgrown chunks are skipped only while the mimic is younger than ignoreHomeTicks. After
        // that, home is null and only refused chunks are skipped.
        PhaseData home = age() < d.ignoreHomeTicks
                ? PhaseData.get(level.m_7654_().m_129783_()) : null;
        int radius = this.seekRadiusOverride >= 0 ? this.seekRadiusOverride : d.seekRadius;
        // A failed or disabled search also clears any current target and returns the mode to
        // DRIFT.
        BlockPos pick = radius <= 0 ? null : DriftShore.findShore(level, this.m_20185_(), this.m_20189_(), surfaceY,
                radius, d.seekRingStep, k -> this.refused.contains(k)
                        || (home != null && home.isOvergrownKey(k)));
        this.target = pick;
        this.mode = pick != null ? Mode.SEEK : Mode.DRIFT;
        DriftStats.seek(System.nanoTime() - t0);
    }

    /** The nearest shore within grip reach of the mimic, skipping refused chunks. */
    @Nullable
    private BlockPos landWithinGrip(ServerLevel level) {
        int surfaceY = DriftShore.waterSurfaceY(level, this.m_20183_());
        if (surfaceY == Integer.MIN_VALUE) return null;
        return DriftShore.findShore(level, this.m_20185_(), this.m_20189_(), surfaceY,
                (int) Math.floor(gripReach()), 1, this.refused::contains);
    }

    /** Tries to root at {@code rootBase}: on a free, unguarded stand it drops the riders there and starts the arrival;
     *  otherwise the chunk is refused and the hull pushes off (a ferry also drops its riders). */
    public boolean rootAt(ServerLevel level, BlockPos rootBase) {
        DriftTable.Root root = DesignData.drift().root;
        BlockPos stand = DriftShore.standOn(level, rootBase.m_123341_(), rootBase.m_123343_(), rootBase.m_123342_(), 6);
        long refusedKey = ChunkPos.m_45589_(rootBase.m_123341_() >> 4, rootBase.m_123343_() >> 4);
        // The site is refused if either the stand or the block directly below it is guarded.
        if (stand == null || RingWards.guarded(level, stand) || RingWards.guarded(level, stand.m_7495_())) {
            this.refused.add(refusedKey);
            this.target = null;
            // A refused ferry keeps FERRY mode but loses its target, so it stops paddling until
            // ferryTo() is called again.
            if (this.mode != Mode.FERRY) this.mode = Mode.DRIFT;
            // Ease back away from the refused site.
            Vec3 away = new Vec3(this.m_20185_() - (rootBase.m_123341_() + 0.5), 0.0, this.m_20189_() - (rootBase.m_123343_() + 0.5));
            if (away.m_82556_() > 1.0e-6) {
                // The push-off speed of 0.08 directly away from the site is then eased back toward
                // the wind by inertia.
                this.driftVx = away.m_82541_().f_82479_ * 0.08;
                this.driftVz = away.m_82541_().f_82481_ * 0.08;
            }
            DriftStats.refused++;
            // When stand is null here, the riders are only dismounted and are not placed anywhere.
            if (this.mode == Mode.FERRY) this.ejectRiders(stand);
            return false;
        }
        // Riders are set down at the stand before the grip begins.
        this.ejectRiders(stand);
        this.arrivalShore = rootBase.m_7949_();
        this.arrivalStand = stand.m_7949_();
        this.arrivalTick = 0;
        this.target = null;
        this.driftVx = 0.0;
        this.driftVz = 0.0;
        setFlag(F_PADDLING, false);
        setFlag(F_REVEALED, true);
        setFlag(F_GRIPPING, true);
        return true;
    }

    /** The server-timed arrival (grip 0..50 → burst from 50 → rooting at 79 → despawn at 110); the flags follow the
     *  ticks for the client clips. */
    void tickArrival(ServerLevel level) {
        this.arrivalTick++;
        if (this.arrivalTick == GRIP_TICKS) {
            setFlag(F_GRIPPING, false);
            setFlag(F_REVEALED, false);
            setFlag(F_BURSTING, true);
        }
        // Rooting fires exactly once, on tick 79. It is skipped when no shore was stored.
        if (this.arrivalTick == GRIP_TICKS + BURST_PEAK_TICKS && this.arrivalShore != null) {
            burstAndRoot(level, this.arrivalShore, this.arrivalStand);
        }
        // Uses >= rather than == so an arrivalTick loaded at or past 110 still despawns.
        if (this.arrivalTick >= GRIP_TICKS + BURST_TICKS) {
            this.m_146870_();
        }
    }

    /** Bursts the body at the stand, plants a rooted sprout, scatters extra sprout points around the stand heading,
     *  deposits spores and starts a swollen island when the shore forms one. Skipped if the stand is guarded. */
    void burstAndRoot(ServerLevel level, BlockPos shore, BlockPos stand) {
        DriftTable.Root root = DesignData.drift().root;
        // The ward is checked again at tick 79 because the stand may have become guarded during
        // the grip. On that path nothing is counted or planted and lastRoot stays unchanged, but
        // the body still despawns at 110.
        if (RingWards.guarded(level, stand)) {
            return;
        }
        G1DeathBurst.burst(level, Vec3.m_82539_(stand), this.m_20205_(), this.m_20206_());
        DriftStats.bursts++;
        BlockPos trunk = SporeSprouts.rootedSpot(level, stand);
        if (trunk != null) SporeSprouts.placeRootedAt(level, trunk, this.m_146908_(), true);
        double bx = stand.m_123341_() + 0.5 - this.m_20185_(), bz = stand.m_123343_() + 0.5 - this.m_20189_();
        double blen = Math.hypot(bx, bz);
        // When the body sits exactly over the stand there is no heading, so +x is used instead.
        if (blen < 1e-6) { bx = 1.0; blen = 1.0; }
        double ux = bx / blen, uz = bz / blen; // heading from the body toward the stand
        for (int i = 0; i < root.extraPoints; i++) {
            // Reach is at least 2 and less than extraPointReach; a reach of 6 gives 2..6. At 2 or
            // below, every point lands at reach 2.
            double reach = 2.0 + this.f_19796_.m_188500_() * Math.max(0, root.extraPointReach - 2);
            double ang = (this.f_19796_.m_188500_() - 0.5) * 1.2; // within +/-0.6 rad of the heading
            double cs = Math.cos(ang), sn = Math.sin(ang);
            // Rotates the unit heading by ang. Points are searched from the shore's height, not
            // the stand's.
            double px = stand.m_123341_() + 0.5 + (ux * cs - uz * sn) * reach;
            double pz = stand.m_123343_() + 0.5 + (ux * sn + uz * cs) * reach;
            BlockPos pt = DriftShore.standOn(level, Mth.m_14107_(px), Mth.m_14107_(pz), shore.m_123342_(), 8);
            if (pt != null && !RingWards.guarded(level, pt)) SporeSprouts.addPoint(level, pt);
        }
        SporeFieldServer.depositPoint(level, stand, root.deposit);
        DriftShore.Island island = DriftShore.island(level, shore.m_123341_(), shore.m_123343_(), shore.m_123342_(),
                root.islandMaxColumns, root.islandScanRadius);
        if (island != null) SwollenIslands.start(level, island, shore.m_123342_());
        DriftStats.rooted++;
        // Static and shared by all mimics. It holds only the stand of the latest successful
        // rooting.
        lastRoot = stand;
    }

    /** Dismounts all riders; with a position, sets them down side by side there. */
    void ejectRiders(@Nullable BlockPos pos) {
        List<Entity> riders = new ArrayList<>(this.m_20197_());
        int i = 0;
        for (Entity rider : riders) {
            rider.m_8127_();
            if (pos != null) {
                // Riders are spaced 0.8 blocks apart along x, centred on the block. With 3 riders
                // the offsets are -0.8, 0 and +0.8.
                double offset = (i - (riders.size() - 1) / 2.0) * 0.8;
                rider.m_6021_(pos.m_123341_() + 0.5 + offset, pos.m_123342_(), pos.m_123343_() + 0.5);
            }
            i++;
        }
    }

    // ----- Death -----
    /** Removes the body 60 ticks after death. */
    @Override
    protected void m_6153_() {
        this.f_20919_++;
        // The same death counter drives the 18-tick glow fade, so the glow is dark well before the
        // body is removed at 60.
        if (this.f_20919_ >= SINK_TICKS && !this.m_9236_().f_46443_ && !this.m_213877_()) {
            this.m_142687_(Entity.RemovalReason.KILLED);
        }
    }

    @Override
    public void m_6667_(DamageSource source) {
        if (!this.m_9236_().f_46443_) {
            // On the server, riders are dismounted before the inherited death handling runs.
            this.ejectRiders(null);
        }
        super.m_6667_(source);
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        boolean hit = super.m_6469_(source, amount);
        // The hurt clip is triggered only for a hit that landed on a body that is still alive.
        if (hit && !this.m_9236_().f_46443_ && this.m_6084_()) {
            this.triggerAnim("hurt", "hurt");
        }
        return hit;
    }

    /** True when any non-spectator, non-plant-side player stands within {@code distance}. */
    boolean revealTo(ServerLevel level, double distance) {
        // A distance of zero or less disables the reveal. Distances are compared squared.
        if (distance <= 0.0) return false;
        for (Player p : level.m_6907_()) {
            if (!p.m_5833_() && !PlantSideRules.isPlantSide(p)
                    && p.m_20280_(this) < distance * distance) return true;
        }
        return false;
    }

    // ----- GeckoLib -----
    static final RawAnimation A_DRIFT = RawAnimation.begin().thenLoop("drift");
    static final RawAnimation A_SWIM = RawAnimation.begin().thenLoop("swim");
    static final RawAnimation A_REVEAL = RawAnimation.begin().thenPlay("reveal").thenLoop("reveal_hold");
    static final RawAnimation A_GRIP = RawAnimation.begin().thenPlayAndHold("grip");
    static final RawAnimation A_BURST = RawAnimation.begin().thenPlayAndHold("burst");
    static final RawAnimation A_DEATH = RawAnimation.begin().thenPlayAndHold("death");
    static final RawAnimation A_HURT = RawAnimation.begin().thenPlay("hurt");

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() { return this.cache; }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Body states, sac states, and a triggerable hurt clip.
        controllers.add(new AnimationController<>(this, "main", 10, this::mainState));
        controllers.add(new AnimationController<>(this, "sacs", 5, this::sacState));
        // This controller idles stopped and plays only when "hurt" is triggered.
        controllers.add(new AnimationController<>(this, "hurt", 0, state -> PlayState.STOP)
                .triggerableAnim("hurt", A_HURT));
    }

    private PlayState mainState(AnimationState<DriftMimicEntity> state) {
        if (this.m_21224_()) return state.setAndContinue(A_DEATH);
        // Priority order is death, then burst, then swim or drift.
        if (flag(F_BURSTING)) return state.setAndContinue(A_BURST);
        return state.setAndContinue(flag(F_PADDLING) ? A_SWIM : A_DRIFT);
    }

    private PlayState sacState(AnimationState<DriftMimicEntity> state) {
        // The sac controller stops once dead or bursting, leaving the burst to the main
        // controller.
        if (this.m_21224_() || flag(F_BURSTING)) return PlayState.STOP;
        if (flag(F_GRIPPING)) return state.setAndContinue(A_GRIP);
        if (flag(F_REVEALED)) return state.setAndContinue(A_REVEAL);
        return PlayState.STOP;
    }

    // ----- Glow timing, tracked on flag changes -----
    private long revealSince = Long.MIN_VALUE;
    private long burstSince = Long.MIN_VALUE;

    @Override
    public void m_7350_(EntityDataAccessor<?> key) {
        super.m_7350_(key);
        if (key == DATA_FLAGS && this.m_9236_() != null) {
            long now = this.m_9236_().m_46467_();
            // revealSince is kept while bursting and cleared only when none of revealed, gripping
            // or bursting is set.
            if (flag(F_REVEALED) || flag(F_GRIPPING)) {
                if (this.revealSince == Long.MIN_VALUE) this.revealSince = now;
            } else if (!flag(F_BURSTING)) this.revealSince = Long.MIN_VALUE;
            if (flag(F_BURSTING)) {
                if (this.burstSince == Long.MIN_VALUE) this.burstSince = now;
            } else this.burstSince = Long.MIN_VALUE;
        }
    }

    /** Sac glow for the renderer: 0 when idle; after a reveal it stays dark for 0.3s, ramps up over 0.9s and
     *  pulses slightly after 1.75s; 1 while gripping; during the burst it ramps up with a flicker over 1.3s, holds
     *  until 1.45s, then goes dark; on death it fades out over 18 ticks if it had been revealed. */
    public float glow(float partialTicks) {
        // After a reveal, at t = 0.75 s the base glow is (0.75 - 0.3) / 0.9 = 0.5.
        float now = this.m_9236_().m_46467_() + partialTicks;
        if (this.m_21224_()) {
            return this.revealSince == Long.MIN_VALUE ? 0.0f
                    : Math.max(0.0f, 1.0f - (this.f_20919_ + partialTicks) / 18.0f);
        }
        if (this.burstSince != Long.MIN_VALUE) {
            float t = (now - this.burstSince) / 20.0f;
            // The burst ramp lasts 1.3 s, or 26 ticks, with a ±25% flicker. Glow holds at 1 until
            // 1.45 s and is 0 after that.
            if (t < 1.3f) return Mth.m_14036_(t / 1.3f, 0.0f, 1.0f) * (0.75f + 0.25f * Mth.m_14031_(t * 40.0f));
            return t < 1.45f ? 1.0f : 0.0f;
        }
        if (flag(F_GRIPPING)) return 1.0f;
        if (this.revealSince == Long.MIN_VALUE) return 0.0f;
        float t = (now - this.revealSince) / 20.0f;
        if (t < 0.30f) return 0.0f;
        float base = Math.min(1.0f, (t - 0.30f) / 0.9f);
        return t > 1.75f ? base * (0.9f + 0.1f * Mth.m_14031_(t * Mth.PI)) : base;
    }

    // ----- NBT -----
    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128359_("DriftMode", this.mode.name());
        if (this.target != null) tag.m_128365_("DriftTarget", NbtUtils.m_129224_(this.target));
        tag.m_128356_("DriftBorn", this.born);
        tag.m_128388_("DriftRefused", this.refused.toLongArray());
        // Arrival state is saved only when both positions are set, along with the current tick.
        if (this.arrivalStand != null && this.arrivalShore != null) {
            tag.m_128365_("DriftArrivalShore", NbtUtils.m_129224_(this.arrivalShore));
            tag.m_128365_("DriftArrivalStand", NbtUtils.m_129224_(this.arrivalStand));
            tag.m_128405_("DriftArrivalTick", this.arrivalTick);
        }
    }

    @Nullable
    private static BlockPos readPos(CompoundTag tag, String key) {
        return tag.m_128425_(key, 10) ? NbtUtils.m_129239_(tag.m_128469_(key)) : null;
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        try {
            // An unknown mode name falls back to DRIFT.
            this.mode = Mode.valueOf(tag.m_128461_("DriftMode"));
        } catch (IllegalArgumentException ignored) {
            this.mode = Mode.DRIFT;
        }
        this.target = readPos(tag, "DriftTarget");
        // Without a saved DriftBorn, born is set again on the next server tick, so age restarts
        // from 0.
        this.born = tag.m_128441_("DriftBorn") ? tag.m_128454_("DriftBorn") : Long.MIN_VALUE;
        this.refused.clear();
        for (long key : tag.m_128467_("DriftRefused")) this.refused.add(key);
        this.arrivalShore = readPos(tag, "DriftArrivalShore");
        // arrivalStand is read only alongside arrivalShore, which mirrors how they are saved.
        this.arrivalStand = this.arrivalShore == null ? null : readPos(tag, "DriftArrivalStand");
        this.arrivalTick = tag.m_128451_("DriftArrivalTick");
        if (this.arrivalStand != null) {
            // Resume the flags matching the saved arrival tick.
            boolean grip = this.arrivalTick < GRIP_TICKS;
            setFlag(F_PADDLING, false);
            setFlag(F_REVEALED, grip);
            setFlag(F_GRIPPING, grip);
            setFlag(F_BURSTING, !grip);
        }
    }

    /** True when any non-spectator player is within {@code radius} of {@code center}. */
    static boolean playerNear(net.minecraft.server.level.ServerLevel level, Vec3 center, double radius) {
        for (Player p : level.m_6907_()) {
            // Unlike revealTo(), plant-side players count here too. Distances are compared
            // squared.
            if (!p.m_5833_() && p.m_20182_().m_82557_(center) < radius * radius) return true;
        }
        return false;
    }
}
