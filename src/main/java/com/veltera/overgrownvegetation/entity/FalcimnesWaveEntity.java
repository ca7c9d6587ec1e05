package com.veltera.overgrownvegetation.entity;

import com.veltera.overgrownvegetation.registry.ModDamageTypes;
import com.veltera.overgrownvegetation.registry.ModEntities;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * A wave of force that slides in a straight line away from its shooter. It damages the first foe found inside
 * its width and height band and vanishes; it also vanishes when it runs into terrain or outlives its lifetime.
 *
 * <p>Each tick the whole step is traced against block colliders and checked for foes, so the wave never
 * tunnels through blocks or entities.
 */
public class FalcimnesWaveEntity extends Entity {

    /**
     * Width and lifetime are synced data, not plain fields; shoot() overwrites both defaults.
     */
    private static final EntityDataAccessor<Float> DATA_WIDTH = SynchedEntityData.m_135353_(FalcimnesWaveEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Integer> DATA_LIFE = SynchedEntityData.m_135353_(FalcimnesWaveEntity.class, EntityDataSerializers.f_135028_);

    @Nullable
    private UUID ownerId;
    @Nullable
    private Entity cachedOwner;
    private float damage = 10.0F;
    private float height = 0.5F;

    public FalcimnesWaveEntity(EntityType<? extends FalcimnesWaveEntity> type, Level level) {
        super(type, level);
        this.f_19794_ = true; // we resolve terrain ourselves
    }

    /** Spawn at {@code origin} travelling {@code dir} * {@code speed}; it lives long enough to cover {@code range}
     *  blocks, or until impact. */
    public static FalcimnesWaveEntity shoot(ServerLevel level, LivingEntity owner, Vec3 origin, Vec3 dir,
                                            double speed, double range, float damage, float width, float height) {
        FalcimnesWaveEntity wave = new FalcimnesWaveEntity(ModEntities.FALCIMNES_WAVE.get(), level);
        wave.ownerId = owner.m_20148_();
        wave.cachedOwner = owner;
        wave.damage = damage;
        wave.height = height;
        wave.f_19804_.m_135381_(DATA_WIDTH, width);
        // Lifetime is the number of steps needed to cover range, at least 1. Range 12 at speed 0.8
        // gives 15. Speed is floored at 0.05 so zero speed can't divide by zero: range 10 then
        // gives 200.
        wave.f_19804_.m_135381_(DATA_LIFE, Math.max(1, (int) Math.ceil(range / Math.max(0.05, speed))));
        wave.m_7678_(origin.f_82479_, origin.f_82480_, origin.f_82481_,
                (float) (Mth.m_14136_(dir.f_82481_, dir.f_82479_) * Mth.RAD_TO_DEG) - 90.0F, 0.0F);
        wave.m_20256_(dir.m_82490_(speed));
        level.m_7967_(wave);
        return wave;
    }

    @Override
    protected void m_8097_() {
        this.f_19804_.m_135372_(DATA_WIDTH, 3.0F);
        this.f_19804_.m_135372_(DATA_LIFE, 16);
    }

    public float width() { return f_19804_.m_135370_(DATA_WIDTH); }
    public int life() { return f_19804_.m_135370_(DATA_LIFE); }

    @Nullable
    public Entity getOwner() {
        // The cached owner is reused until removed, then looked up again by UUID on a ServerLevel.
        // Elsewhere the stale cache is returned. Either way the result may be null.
        if (cachedOwner != null && !cachedOwner.m_213877_()) return cachedOwner;
        if (ownerId != null && m_9236_() instanceof ServerLevel sl) cachedOwner = sl.m_8791_(ownerId);
        return cachedOwner;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        final Vec3 start = m_20182_();
        final Vec3 delta = m_20184_();
        final Vec3 end = start.m_82549_(delta);
        // Hit logic runs only when m_5776_() is false, and the ServerLevel casts below depend on
        // that. The move at the end runs in both cases.
        if (!m_9236_().m_5776_()) {
            // Old age: the wave has run out its lifetime.
            if (f_19797_ > life()) {
                m_146870_();
                return;
            }
            // Terrain: a COLLIDER trace of the whole step, so foes are only searched up to the first block hit.
            final HitResult hit = m_9236_().m_45547_(new ClipContext(start, end, ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, this));
            // With no block hit, foes are searched over the whole step; otherwise only up to the
            // impact point, so a foe behind a wall is not hit.
            final double limit = hit.m_6662_() == HitResult.Type.MISS ? delta.m_82553_()
                    : hit.m_82450_().m_82554_(start);
            final LivingEntity foe = firstHit(start, delta, limit);
            // Foes are checked before terrain, so a foe standing in front of a wall takes the hit
            // instead of the wave bursting on the block.
            if (foe != null) {
                final Entity owner = getOwner();
                // The wave is passed as the direct source and the owner, possibly null, as the
                // cause.
                foe.m_6469_(ModDamageTypes.falcimnesWave((ServerLevel) m_9236_(), this, owner), damage);
                m_146870_();
                return;
            }
            if (hit.m_6662_() != HitResult.Type.MISS) {
                // Ran into terrain: burst of particles at the impact point, then gone.
                ((ServerLevel) m_9236_()).m_8767_(ParticleTypes.f_123797_, hit.m_82450_().f_82479_, hit.m_82450_().f_82480_,
                        hit.m_82450_().f_82481_, 6, 0.3, 0.2, 0.3, 0.1);
                m_146870_();
                return;
            }
        }
        m_6034_(end.f_82479_, end.f_82480_, end.f_82481_);
    }

    /** Nearest foe inside the wave's width and height band within {@code limit} blocks ahead of {@code start},
     *  or null. */
    @Nullable
    private LivingEntity firstHit(Vec3 start, Vec3 delta, double limit) {
        final double len = delta.m_82553_();
        // A zero-length step has no forward direction; returning early avoids dividing by zero
        // below.
        if (len < 1e-6) return null;
        final Vec3 fwd = delta.m_82490_(1.0 / len);
        // Horizontal perpendicular (-z, 0, x): forward (1, 0, 0) gives right (0, 0, 1). For a
        // purely vertical step this is zero, and the sideways test below always passes.
        final Vec3 right = new Vec3(-fwd.f_82481_, 0, fwd.f_82479_);
        final double half = width() * 0.5;
        // The box is padded one block beyond the band so entities whose centres lie just outside
        // still get the exact tests below.
        final AABB box = new AABB(start, start.m_82549_(fwd.m_82490_(limit)))
                .m_82377_(half + 1.0, height + 1.0, half + 1.0);
        final Entity owner = getOwner();
        LivingEntity best = null;
        double bestDist = Double.MAX_VALUE;
        for (LivingEntity e : m_9236_().m_6443_(LivingEntity.class, box, c -> c.m_6084_() && c != owner)) {
            // skip creative/spectator players and anything the owner does not count as a foe
            if (e instanceof Player p && (p.m_7500_() || p.m_5833_())) continue;
            if (owner instanceof FalcimnesEntity a ? !a.isFoeForWave(e) : !PlantFoes.isFoe(null, e)) continue;
            final Vec3 to = e.m_20191_().m_82399_().m_82546_(start);
            final double hr = e.m_20205_() * 0.5;
            final double along = to.m_82526_(fwd);
            // Along the path, a foe is kept from half its width plus 0.25 behind the start to the
            // same margin past the limit.
            if (along < -hr - 0.25 || along > limit + hr + 0.25) continue;
            if (Math.abs(to.m_82526_(right)) > half + hr) continue;
            // The foe's box must overlap the wave's Y ± height/2; height 0.5 gives a band of
            // ±0.25.
            if (e.m_20191_().f_82292_ < m_20186_() - height * 0.5 || e.m_20191_().f_82289_ > m_20186_() + height * 0.5) continue;
            // Nearest is measured along the path only, and the value can be negative for a foe
            // just behind the start.
            if (along < bestDist) { bestDist = along; best = e; }
        }
        return best;
    }

    @Override public boolean m_6087_() { return false; }
    @Override public boolean m_142391_() { return false; }

    @Override protected void m_7378_(CompoundTag tag) { }
    @Override protected void m_7380_(CompoundTag tag) { }

    @Override
    public boolean m_6783_(double distance) {
        // The argument is compared with 96 squared, so it is a squared distance: the wave is drawn
        // within 96 blocks.
        return distance < 96.0 * 96.0;
    }
}
