package com.veltera.overgrownvegetation.entity;

import com.veltera.overgrownvegetation.registry.ModDamageTypes;
import com.veltera.overgrownvegetation.registry.ModEntities;
import com.veltera.overgrownvegetation.registry.ModSounds;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Ground rift cast by Falcimnes. A glowing trail first runs along the ground (a straight line, or an expanding
 * ring in burst mode); after a delay the band erupts over the whole area, damaging and lifting each foe once,
 * then fades.
 *
 * Hits are computed on the server; the client only draws particles.
 */
public class FalcimnesRiftEntity extends Entity {

    private static final EntityDataAccessor<Float> DATA_LENGTH =
            SynchedEntityData.m_135353_(FalcimnesRiftEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_WIDTH =
            SynchedEntityData.m_135353_(FalcimnesRiftEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_SPEED =
            SynchedEntityData.m_135353_(FalcimnesRiftEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Integer> DATA_DELAY =
            SynchedEntityData.m_135353_(FalcimnesRiftEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> DATA_BAND =
            SynchedEntityData.m_135353_(FalcimnesRiftEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Float> DATA_HEIGHT =
            SynchedEntityData.m_135353_(FalcimnesRiftEntity.class, EntityDataSerializers.f_135029_);
    // Radial burst instead of a line: the length is then the radius.
    private static final EntityDataAccessor<Boolean> DATA_BURST =
            SynchedEntityData.m_135353_(FalcimnesRiftEntity.class, EntityDataSerializers.f_135035_);

    /** Ticks the rift lingers after the band has ended. */
    public static final int FADE_TICKS = 10;
    /** Vertical reach, in blocks each way, when looking for the ground surface. */
    static final int GROUND_SEARCH = 4;

    /** The caster; never hit by its own rift. */
    @Nullable private UUID ownerId;
    @Nullable private Entity cachedOwner;

    /**
     * This and lift keep these defaults unless spawn or spawnBurst sets them.
     */
    private float damage = 14;
    /** Minimum upward velocity given to struck entities. */
    private double lift = 0.6;
    /** Entities already struck; each is hit at most once. */
    private final Set<UUID> hit = new HashSet<>();

    public FalcimnesRiftEntity(EntityType<? extends FalcimnesRiftEntity> entityType, Level level) {
        super(entityType, level);
        // No block collision.
        this.f_19794_ = true;
    }

    public static FalcimnesRiftEntity spawn(
            ServerLevel level, LivingEntity owner, Vec3 origin, float facingDeg,
            double length, double width, double speed, int delay, int band, double height,
            float damage, double lift) {
        FalcimnesRiftEntity rift = new FalcimnesRiftEntity(ModEntities.FALCIMNES_RIFT.get(), level);
        rift.ownerId = owner.m_20148_();
        rift.cachedOwner = owner;
        rift.damage = damage;
        rift.lift = lift;
        // All data and the position are set before the rift is added to the level.
        rift.f_19804_.m_135381_(DATA_LENGTH, (float) length);
        rift.f_19804_.m_135381_(DATA_WIDTH, (float) width);
        // Speed is floored at 0.05 so the trail time stays finite. Delay is floored at 0 and band
        // at 1, so the band always hits for at least one tick.
        rift.f_19804_.m_135381_(DATA_SPEED, (float) Math.max(0.05, speed));
        rift.f_19804_.m_135381_(DATA_DELAY, Math.max(0, delay));
        rift.f_19804_.m_135381_(DATA_BAND, Math.max(1, band));
        rift.f_19804_.m_135381_(DATA_HEIGHT, (float) height);
        rift.m_7678_(origin.f_82479_, origin.f_82480_, origin.f_82481_, facingDeg, 0);
        level.m_7967_(rift);
        return rift;
    }

    /**
     * Spawns a radial rift centred on {@code origin}: the trail expands as a ring up to {@code radius}, then the
     * whole disc erupts.
     */
    public static FalcimnesRiftEntity spawnBurst(
            ServerLevel level, LivingEntity owner, Vec3 origin, float facingDeg,
            double radius, double speed, int delay, int band, double height,
            float damage, double lift) {
        FalcimnesRiftEntity rift = new FalcimnesRiftEntity(ModEntities.FALCIMNES_RIFT.get(), level);
        rift.ownerId = owner.m_20148_();
        rift.cachedOwner = owner;
        rift.damage = damage;
        rift.lift = lift;
        rift.f_19804_.m_135381_(DATA_BURST, true);
        rift.f_19804_.m_135381_(DATA_LENGTH, (float) radius);
        // Width is the diameter in burst mode.
        rift.f_19804_.m_135381_(DATA_WIDTH, (float) (radius * 2));
        rift.f_19804_.m_135381_(DATA_SPEED, (float) Math.max(0.05, speed));
        rift.f_19804_.m_135381_(DATA_DELAY, Math.max(0, delay));
        rift.f_19804_.m_135381_(DATA_BAND, Math.max(1, band));
        rift.f_19804_.m_135381_(DATA_HEIGHT, (float) height);
        rift.m_7678_(origin.f_82479_, origin.f_82480_, origin.f_82481_, facingDeg, 0);
        level.m_7967_(rift);
        return rift;
    }

    /** Whether this is a radial burst rather than a line. */
    public boolean burst() {
        return this.f_19804_.m_135370_(DATA_BURST);
    }

    @Override
    protected void m_8097_() {
        // These defaults apply only to a rift not built through spawn or spawnBurst: 8 long, 1.5
        // wide, speed 1.2, delay 12, band 8, height 3.
        this.f_19804_.m_135372_(DATA_LENGTH, 8f);
        this.f_19804_.m_135372_(DATA_WIDTH, 1.5f);
        this.f_19804_.m_135372_(DATA_SPEED, 1.2f);
        this.f_19804_.m_135372_(DATA_DELAY, 12);
        this.f_19804_.m_135372_(DATA_BAND, 8);
        this.f_19804_.m_135372_(DATA_HEIGHT, 3f);
        this.f_19804_.m_135372_(DATA_BURST, false);
    }

    public float length() { return this.f_19804_.m_135370_(DATA_LENGTH); }
    public float width() { return this.f_19804_.m_135370_(DATA_WIDTH); }
    public float bandHeight() { return this.f_19804_.m_135370_(DATA_HEIGHT); }
    /** Ticks for the trail to cover the full length. */
    public int lineTicks() {
        // With the defaults, 8 / 1.2 ≈ 6.67 becomes a whole tick count. The max keeps it at least
        // 1 even for zero length.
        return Math.max(1, Mth.m_14167_(length() / this.f_19804_.m_135370_(DATA_SPEED)));
    }
    /** Tick at which the band erupts; used on both client and server. */
    public int bandStart() {
        return lineTicks() + this.f_19804_.m_135370_(DATA_DELAY);
    }
    /** First tick at which the band no longer hits. */
    public int bandEnd() {
        return bandStart() + this.f_19804_.m_135370_(DATA_BAND);
    }
    /** Lifetime of the entity: band end plus the fade. */
    public int totalTicks() {
        return bandEnd() + FADE_TICKS;
    }

    /** Band end computed from spawn parameters, before any rift exists. */
    public static int bandEndTicks(double length, double speed, int delay, int band) {
        // This repeats the clamps from spawn, so it predicts bandEnd() of a rift spawned with the
        // same arguments.
        return Math.max(1, Mth.m_14165_(length / Math.max(0.05, speed)))
                + Math.max(0, delay) + Math.max(1, band);
    }

    public Vec3 dir() {
        float rad = this.m_146908_() * Mth.DEG_TO_RAD;
        // Yaw 0 points along +z and yaw 90 along −x.
        return new Vec3(-Mth.m_14031_(rad), 0, Mth.m_14089_(rad));
    }

    /** Distance the trail has travelled at the given partial tick, capped at the length. */
    public float reached(float partial) {
        // Speed is in blocks per tick, counted from the rift's first tick.
        return Math.min(length(), (this.f_19797_ + partial) * this.f_19804_.m_135370_(DATA_SPEED));
    }

    /** Ground height at distance {@code d} along the line. */
    public double groundAt(BlockGetter level, double d) {
        Vec3 p = this.m_20182_().m_82549_(dir().m_82490_(d));
        return groundAt(level, p.f_82479_, p.f_82481_);
    }

    /**
     * Ground height at (x, z): the top of the first sturdy block with a non-sturdy block above it, searched
     * alternately above and below the rift's level; falls back to the rift's own height.
     */
    public double groundAt(BlockGetter level, double x, double z) {
        int bx = Mth.m_14107_(x);
        int bz = Mth.m_14107_(z);
        // The 0.01 offset makes a rift standing exactly on a block top start in that block. At y =
        // 64.0 this is block 63, found first, and the result is 64.0.
        int dy = Mth.m_14107_(this.m_20186_() - 0.01);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int i = 0; i <= GROUND_SEARCH * 2; i++) {
            // The order is dy, dy−1, dy+1, dy−2, … up to dy±4: nine blocks, nearest first, below
            // before above.
            int y = dy + (i % 2 == 0 ? 1 : -1) * ((i + 1) / 2);
            pos.m_122178_(bx, y, bz);
            if (!level.m_8055_(pos).m_60838_(level, pos)) continue;
            pos.m_122178_(bx, y + 1, bz);
            if (!level.m_8055_(pos).m_60838_(level, pos)) return y + 1.0;
        }
        // No surface within four blocks either way.
        return this.m_20186_();
    }

    @Nullable
    public Entity getOwner() {
        // A removed owner is dropped and looked up again by UUID. That lookup only happens on the
        // server.
        if (cachedOwner != null && !cachedOwner.m_213877_()) return cachedOwner;
        if (ownerId != null && this.m_9236_() instanceof ServerLevel sl) {
            cachedOwner = sl.m_8791_(ownerId);
        }
        return cachedOwner;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // The client only draws. Hits, sound and removal happen on the server alone.
        if (this.m_9236_().m_5776_()) {
            clientParticles();
            return;
        }
        int t = this.f_19797_;
        // Rumble as the band erupts.
        if (t == bandStart()) {
            Vec3 soundSpot = burst() ? this.m_20182_() : this.m_20182_().m_82549_(dir().m_82490_(length() * 0.5));
            this.m_9236_().m_6263_(null, soundSpot.f_82479_, soundSpot.f_82480_, soundSpot.f_82481_,
                    ModSounds.FALCIMNES_RIFT_RUMBLE.get(), SoundSource.HOSTILE, 3.0F, 0.75F);
        }
        // The band hits on ticks bandStart() to bandEnd() − 1.
        if (t >= bandStart() && t < bandEnd()) {
            hitBand();
        }
        // The rift stays FADE_TICKS past the band so client particles can finish.
        if (t >= totalTicks()) this.m_146870_();
    }

    /**
     * Point on the rift's plane {@code along} blocks forward and {@code across} blocks sideways. In burst mode
     * {@code along} is the radius and {@code across} the angle in radians.
     */
    public Vec3 groundPoint(double along, double across) {
        if (burst()) {
            return this.m_20182_().m_82520_(Math.cos(across) * along, 0, Math.sin(across) * along);
        }
        Vec3 fwd = dir();
        // The across offset runs along (−fz, fx), at right angles to the forward direction.
        return this.m_20182_().m_82520_(fwd.f_82479_ * along - fwd.f_82481_ * across, 0,
                fwd.f_82481_ * along + fwd.f_82479_ * across);
    }

    private void clientParticles() {
        Level level = this.m_9236_();
        RandomSource rnd = this.f_19796_;
        int t = this.f_19797_;
        int bandStart = bandStart();
        float tip = reached(0);
        double width = width();

        DustParticleOptions glow = new DustParticleOptions(new Vector3f(0.83f, 1.0f, 0.23f), 1.2f);

        if (t < lineTicks()) {
            // Trail: glowing dust at the tip of the line, or around the ring in burst mode.
            for (int i = 0; i < (burst() ? 3 : 1); i++) {
                Vec3 p = burst() ? groundPoint(tip, rnd.m_188500_() * Math.PI * 2.0)
                        : groundPoint(tip, (rnd.m_188500_() - 0.5) * width * 0.5);
                double gy = groundAt(level, p.f_82479_, p.f_82481_);
                level.m_7106_(glow, p.f_82479_, gy + 0.1, p.f_82481_, 0, 0.05, 0);
            }
        } else if (t < bandStart) {
            // Delay: ground debris thickens as the eruption nears.
            int swarm = 1 + (int) (3.0F * (t - lineTicks()) / Math.max(1, bandStart - lineTicks()));
            for (int i = 0; i < swarm; i++) {
                Vec3 p = randomInside(rnd);
                double gy = groundAt(level, p.f_82479_, p.f_82481_);
                BlockPos bp = BlockPos.m_274561_(p.f_82479_, gy - 0.5, p.f_82481_);
                level.m_7106_(new BlockParticleOption(ParticleTypes.f_123794_, level.m_8055_(bp)),
                        p.f_82479_, gy + 0.05, p.f_82481_, 0, 0.15 + rnd.m_188500_() * 0.15, 0);
                if (rnd.m_188503_(3) == 0) {
                    level.m_7106_(glow, p.f_82479_, gy + 0.1, p.f_82481_, 0, 0.10, 0);
                }
            }
        } else if (t < bandStart + 3) {
            // Eruption: a burst of debris and dust across the area, scaled to its size.
            int count = Mth.m_14045_((int) ((burst() ? Math.PI * length() * length()
                            : length() * width) * 1.5), 8, 60);
            for (int i = 0; i < count; i++) {
                Vec3 p = randomInside(rnd);
                double gy = groundAt(level, p.f_82479_, p.f_82481_);
                BlockPos bp = BlockPos.m_274561_(p.f_82479_, gy - 0.5, p.f_82481_);
                double vy = 0.35 + rnd.m_188500_() * 0.45;
                level.m_7106_(new BlockParticleOption(ParticleTypes.f_123794_, level.m_8055_(bp)),
                        p.f_82479_, gy + 0.1, p.f_82481_,
                        (rnd.m_188500_() - 0.5) * 0.3, vy, (rnd.m_188500_() - 0.5) * 0.3);
                // Glowing dust spread over the band's height.
                level.m_7106_(glow, p.f_82479_, gy + 0.2 + rnd.m_188500_() * bandHeight(), p.f_82481_,
                        0, 0.2 + rnd.m_188500_() * 0.2, 0);
            }
        }
    }

    /** Random point in the area: uniform over the disc in burst mode, over the strip otherwise. */
    private Vec3 randomInside(RandomSource rnd) {
        if (burst()) {
            // The square root spreads points evenly by area. Without it they would crowd the
            // centre.
            return groundPoint(Math.sqrt(rnd.m_188500_()) * length(), rnd.m_188500_() * Math.PI * 2.0);
        }
        return groundPoint(rnd.m_188500_() * length(), (rnd.m_188500_() - 0.5) * width());
    }

    /** Hits foes inside the strip whose bounding box overlaps the band above the local ground. */
    private void hitBand() {
        if (burst()) { hitBurst(); return; }
        Vec3 fwd = dir();
        // Forward is a horizontal unit vector, so its cross product with up is a unit sideways
        // vector. A dot product with it is a distance in blocks.
        Vec3 side = fwd.m_82537_(new Vec3(0, 1, 0));
        double half = width() * 0.5;
        double len = length();
        double height = bandHeight();
        Vec3 origin = this.m_20182_();

        // Coarse search box around the whole strip; the exact test follows per target.
        Vec3 end = origin.m_82549_(fwd.m_82490_(len));
        AABB area = new AABB(origin, end).m_82377_(half + 1, height + 4, half + 1);

        Entity owner = getOwner();
        List<LivingEntity> targets = this.m_9236_().m_6443_(LivingEntity.class, area, e ->
                e.m_6084_() && e != owner);
        for (LivingEntity target : targets) {
            if (hit.contains(target.m_20148_())) continue;
            // Players skipped here are not marked as hit, so a later tick of the band can still
            // strike them.
            if (target instanceof Player plr && (plr.m_7500_() || plr.m_5833_())) continue;
            if (owner instanceof FalcimnesEntity falcimnes
                    ? !falcimnes.isFoeForWave(target) : !PlantFoes.isFoe(null, target)) continue;

            Vec3 rel = target.m_20182_().m_82546_(origin);
            double along = rel.m_82526_(fwd);
            double r = target.m_20205_() * 0.5;
            // Half the target's width is allowed past each end and each edge.
            if (along < -r || along > len + r) continue;
            if (Math.abs(rel.m_82526_(side)) > half + r) continue;
            // Vertical test against the ground below the target's position along the line.
            double ground = groundAt(this.m_9236_(), Mth.m_14008_(along, 0, len));
            // The box must overlap the span from 0.5 below the ground to the band height above it.
            if (target.m_20191_().f_82289_ > ground + height) continue;
            if (target.m_20191_().f_82292_ < ground - 0.5) continue;

            strike(target, owner);
        }
    }

    /** Hits foes within the radius whose bounding box overlaps the band above the local ground. */
    private void hitBurst() {
        double radius = length();
        double height = bandHeight();
        Vec3 origin = this.m_20182_();
        AABB area = new AABB(origin, origin).m_82377_(radius + 1, height + 4, radius + 1);

        Entity owner = getOwner();
        List<LivingEntity> targets = this.m_9236_().m_6443_(LivingEntity.class, area, e ->
                e.m_6084_() && e != owner);
        for (LivingEntity target : targets) {
            if (hit.contains(target.m_20148_())) continue;
            if (target instanceof Player plr && (plr.m_7500_() || plr.m_5833_())) continue;
            if (owner instanceof FalcimnesEntity falcimnes
                    ? !falcimnes.isFoeForWave(target) : !PlantFoes.isFoe(null, target)) continue;

            double dx = target.m_20185_() - origin.f_82479_;
            double dz = target.m_20189_() - origin.f_82481_;
            double r = target.m_20205_() * 0.5;
            // Squared distances avoid a square root. Radius 4 with a 0.6-wide target allows 4.3² =
            // 18.49.
            if (dx * dx + dz * dz > (radius + r) * (radius + r)) continue;
            double ground = groundAt(this.m_9236_(), target.m_20185_(), target.m_20189_());
            if (target.m_20191_().f_82289_ > ground + height) continue;
            if (target.m_20191_().f_82292_ < ground - 0.5) continue;

            strike(target, owner);
        }
    }

    private void strike(LivingEntity target, @Nullable Entity owner) {
        // Marked before damage so the target is never struck twice by this rift.
        hit.add(target.m_20148_());
        if (target.m_6469_(ModDamageTypes.falcimnesRift((ServerLevel) this.m_9236_(), this, owner), damage)) {
            Vec3 mo = target.m_20184_();
            // Knockback applies only when damage lands. Horizontal motion keeps 30%, and upward
            // motion is raised to at least lift but never lowered.
            target.m_20334_(mo.f_82479_ * 0.3, Math.max(mo.f_82480_, lift), mo.f_82481_ * 0.3);
            target.f_19864_ = true;
        }
    }

    // Not persisted: the rift is short-lived.

    @Override
    public boolean m_6087_() {
        return false;
    }

    @Override
    public boolean m_142391_() {
        return false;
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
    }

    @Override
    public boolean m_6783_(double distSq) {
        // Rendered up to 128 blocks away.
        return distSq < 128 * 128;
    }

    @Override
    public AABB m_6921_() {
        // Culling box covering the whole area and the band's height.
        if (burst()) {
            return new AABB(this.m_20182_(), this.m_20182_())
                    .m_82377_(length() + 1, bandHeight() + 4, length() + 1);
        }
        Vec3 start = this.m_20182_();
        Vec3 extent = start.m_82549_(dir().m_82490_(length()));
        // The box is padded by the full width, not half, plus four blocks above the band.
        return new AABB(start, extent).m_82377_(width() + 1, bandHeight() + 4, width() + 1);
    }
}
