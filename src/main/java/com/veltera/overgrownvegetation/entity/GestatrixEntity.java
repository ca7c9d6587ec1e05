package com.veltera.overgrownvegetation.entity;

import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.data.DirectorTable;
import com.veltera.overgrownvegetation.data.MobStats;
import com.veltera.overgrownvegetation.director.BaseMemory;
import com.veltera.overgrownvegetation.director.BaseRaids;
import com.veltera.overgrownvegetation.director.DirectorGates;
import com.veltera.overgrownvegetation.director.ForestDirector;
import com.veltera.overgrownvegetation.entity.crawler.SmallCrawler;
import com.veltera.overgrownvegetation.entity.g1.G1Unbury;
import com.veltera.overgrownvegetation.entity.parts.HitPart;
import com.veltera.overgrownvegetation.entity.parts.HitPartSet;
import com.veltera.overgrownvegetation.phase.ParasitizedMob;
import com.veltera.overgrownvegetation.phase.PhaseData;
import com.veltera.overgrownvegetation.registry.ModCrawlers;
import com.veltera.overgrownvegetation.registry.ModSounds;
import com.veltera.overgrownvegetation.spawn.SpawnTable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.entity.PartEntity;
import net.minecraftforge.event.ForgeEventFactory;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * {@code mob.gestatrix} — the brood mother. It roams toward a base or a player, settles, and births
 * Gregaria from the sacs on its back (a sac hit during the wind-up cancels the birth). After
 * {@link SpawnTable.Gestatrix#birthsToRoot} births it roots and becomes a <b>nursery</b>: it sprouts
 * blight ferns around itself and hatches mobs bought from the director's spawn pool, until its
 * life caps in {@link DirectorTable} are spent. Stats come from {@link MobStats} and
 * {@link SpawnTable.Gestatrix}; the nursery pool from {@link ForestDirector#nurserySpawns()}.
 */
public class GestatrixEntity extends SmallCrawler implements GeoEntity, ParasitizedMob {

    public static final String ID = "gestatrix";
    /** Render-time model scale. */
    public static final float RENDER_SCALE = 1.00F;
    public static final boolean FINAL_CLIPS = true;

    /* ===== state machine (synced int) ===== */
    public static final int ROAM = 0;         // mobile (walk / idle)
    public static final int SETTLE = 1;       // settle clip
    public static final int REST = 2;         // settled_idle (loop)
    public static final int WINDUP = 3;       // birth_windup — a sac hit cancels the birth
    public static final int BIRTH = 4;        // birth clip
    public static final int CANCEL = 5;       // birth_cancel
    public static final int ROOTING = 6;      // root clip
    public static final int ROOTED = 7;       // rooted_idle / sprout_N / hatch_N

    /* ===== clip lengths and beats (server ticks) ===== */
    public static final int SETTLE_T = 30;
    public static final int WINDUP_T = 40;
    public static final int BIRTH_T = 24;
    public static final int BIRTH_AT = 8;        // tick of the birth clip the brood is laid
    public static final int CANCEL_T = 20;
    public static final int ROOT_T = 60;
    public static final int SPROUT_T = 32;
    public static final int SPROUT_AT = 12;      // tick of the sprout clip the fern appears
    public static final int HATCH_T = 60;
    public static final int HATCH_AT = 24;       // tick of the hatch clip the mob appears

    public static final int SPROUTS = 5;         // sprout_1 .. sprout_5 clips
    public static final int PODS = 2;
    public static final double SAC_LINE = 0.55;

    /* ===== internal cadence ===== */
    static final int REPATH = 40;                // 2s repath toward the destination
    static final float TURN_PER_TICK = 8F;       // slow turning when roaming
    static final double STROLL_SPEED = 0.6D;

    /**
     * STATE, SACS and NURSE are synced so the client can pick clips and place hitboxes. The
     * countdowns stay on the server.
     */
    private static final EntityDataAccessor<Integer> STATE = SynchedEntityData.m_135353_(
            GestatrixEntity.class, EntityDataSerializers.f_135028_);
    /** Sacs still on the back. */
    private static final EntityDataAccessor<Integer> SACS = SynchedEntityData.m_135353_(
            GestatrixEntity.class, EntityDataSerializers.f_135028_);
    /** Nursery cycle (rooted): &gt;0 = sprout stage 1–5, &lt;0 = hatch −1/−2, 0 = no cycle. */
    private static final EntityDataAccessor<Integer> NURSE = SynchedEntityData.m_135353_(
            GestatrixEntity.class, EntityDataSerializers.f_135028_);

    private final AnimatableInstanceCache geoCache = GeckoLibUtil.createInstanceCache(this);

    private int stateLeft;                       // ticks left in the current state
    private int stateAge;                        // ticks spent in the current state
    private int roamAge; private int repathIn;
    private int births;
    private int cancels;
    private double baseX = Double.NaN, baseZ = Double.NaN;   // recall target set by sendTo
    /** Live children (the brood cap), by UUID; {@link #onBroodLeave} drops the ones that are gone. */
    private final List<UUID> brood = new ArrayList<>();
    /** Nursery cycle timer (server side). */
    private int nurseLeft, nurseAge;
    /**
     * -1 means unset. tickRooted reseeds both countdowns when they are negative.
     */
    private int sproutIn = -1, hatchAskIn = -1;  // event countdowns (server side; not synced)
    private int sprouted, hatches;               // nursery output (the life-cap counters)
    @Nullable
    private EntityType<? extends Mob> hatching;  // the hatch pick, held until the hatch frame
    /** Planted yaw; NaN until the body is first held in place. */
    private float anchorYaw = Float.NaN;
    /** Test seam: null in the world (live spawn pool). */
    @Nullable
    private List<Supplier<? extends EntityType<? extends Mob>>> spawnPoolOverride;

    public GestatrixEntity(EntityType<? extends GestatrixEntity> type, Level level) {
        super(type, level);
        this.xpReward = MobStats.xpReward("gestatrix", 10);
        this.sacParts = new HitPartSet(this, SAC_NAMES, SAC_W, SAC_H);
        // Only records which sac took the hit. m_6469_ reads the name after the superclass has
        // handled the damage and makes the cancel decision there.
        this.sacParts.onHurt((part, src) -> this.lastSacHit = part.name);
        // Reserve one id for the body plus one per sac part.
        this.m_20234_(f_19843_.getAndAdd(this.sacParts.count() + 1) + 1);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return MobStats.apply(Monster.m_33035_(), "gestatrix");
    }

    /* ===== per-sac part hitboxes ===== */
    static final String[] SAC_NAMES = { "sac_0", "sac_1", "sac_2", "sac_3" };
    static final float[] SAC_W  = { 1.03F, 1.08F, 1.69F, 1.45F };
    static final float[] SAC_H  = { 0.64F, 1.17F, 1.17F, 1.28F };
    /* Sac hitbox centre offsets per pose: x, y, z for each sac in turn. */
    static final double[] SAC_STAND   = {                    // roaming
        -0.33, -0.04,  3.19,     // sac_0
         0.09,  0.58,  2.92,     // sac_1
        -0.87, -0.69,  2.49,     // sac_2
        -1.57,  0.31,  1.58      // sac_3
    };
    static final double[] SAC_SETTLED = {                    // every settled state but the wind-up
        -0.51, -0.04,  2.80,     // sac_0
        -0.07,  0.58,  2.56,     // sac_1
        -0.99, -0.69,  2.05,     // sac_2
        -1.62,  0.31,  1.11      // sac_3
    };
    /** birth_windup; see also {@link #sacGlow} / {@link #eyeGlow}. */
    static final double[] SAC_WINDUP = {
        -0.63, -0.14,  2.67,     // sac_0
        -0.17,  0.57,  2.52,     // sac_1
        -1.16, -0.77,  1.87,     // sac_2
        -1.66,  0.35,  0.84      // sac_3
    };
    /** Parked far below while a sac is spent or the body is rooted. */
    static final double SAC_GONE = -64D;

    private final HitPartSet sacParts;
    /** Reused array for placing the sacs each tick. */
    private final double[] sacCenters = new double[SAC_NAMES.length * 3];
    /** Name of the sac part hit during the current hurt; cleared after the reaction in {@link #m_6469_}. */
    @Nullable
    private String lastSacHit;
    /** Client-only wind-up tick count (drives the sac glow). */
    private int windupClient;

    @Override
    public void m_20234_(int id) {
        super.m_20234_(id);
        // The null check covers calls made before this constructor has assigned sacParts, such as
        // one from the superclass constructor. Those calls only set the body id. The reservation
        // in the constructor then re-assigns both the body and the sac ids.
        if (this.sacParts != null) this.sacParts.assignIds(id + 1);
    }

    @Override
    public boolean isMultipartEntity() { return true; }
    @Override
    public PartEntity<?>[] getParts() { return this.sacParts.parts(); }
    public HitPart sacPart(int i) { return this.sacParts.part(i); }
    /** True when the current hurt landed on a sac hitbox. */
    public boolean hitsSac(DamageSource src) { return this.lastSacHit != null; }

    /** Places the sac hitboxes for the current pose; the spent sacs (lowest indices first), or all
     *  of them when rooted, are parked out of reach. */
    private void placeSacs() {
        int s = this.state();
        double[] pose = (s == ROAM) ? SAC_STAND
                : (s == WINDUP ? SAC_WINDUP : SAC_SETTLED);
        int peeled = SAC_NAMES.length - sacs();
        for (int i = 0; i < SAC_NAMES.length; i++) {
            this.sacCenters[i * 3] = pose[i * 3];
            this.sacCenters[i * 3 + 1] = pose[i * 3 + 1];
            // With sacs() at 2, sac_0 and sac_1 have their third offset replaced by SAC_GONE.
            // Rooting replaces it for all four sacs.
            this.sacCenters[i * 3 + 2] = (i >= peeled && s != ROOTED)
                    ? pose[i * 3 + 2] : SAC_GONE;
        }
        // Roaming sacs follow the body yaw; every other state uses the planted yaw.
        float facing = (s == ROAM) ? this.f_20883_
                : (Float.isNaN(this.anchorYaw) ? this.m_146908_() : this.anchorYaw);
        this.sacParts.place(this, facing, this.sacCenters);
    }

    private static SpawnTable.Gestatrix table() {
        return DesignData.spawns().gestatrix;
    }

    /* ===== creature-controller overrides ===== */

    @Override
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(STATE, ROAM);
        this.f_19804_.m_135372_(SACS, 4);   // one per sac hitbox
        this.f_19804_.m_135372_(NURSE, 0);
    }

    @Override
    protected void m_8099_() {
        super.m_8099_();
    }

    @Override
    protected float turnPerTick() { return TURN_PER_TICK; }
    @Override
    protected double strollSpeed() { return STROLL_SPEED; }
    @Override
    protected double bodyHalfLength() { return 0.9D; }

    /** Every state but ROAM holds the body in place. */
    @Override
    public boolean isSteered() { return this.state() != ROAM || super.isSteered(); }

    /* ===== state accessors ===== */

    public int state() {
        return this.f_19804_.m_135370_(STATE);
    }

    public int sacs() {
        return this.f_19804_.m_135370_(SACS);
    }

    public int births() {
        return this.births;
    }

    public int cancels() {
        return this.cancels;
    }

    public boolean rooted() {
        return this.state() == ROOTED;
    }

    private void enter(int state, int ticks) {
        this.f_19804_.m_135381_(STATE, state);
        this.stateLeft = ticks;
        this.stateAge = 0;
    }

    /** Recall seam: roam toward this base. */
    public void sendTo(BaseMemory.Base base) {
        this.baseX = base.centerX();
        this.baseZ = base.centerZ();
    }

    /* ===== behaviour ===== */

    @Override
    public void m_7023_(Vec3 travelVec) {
        // Horizontal motion is zeroed before and after travel so that pushes cannot slide a
        // settled or rooted body. Vertical motion is kept so gravity still applies.
        if (this.state() != ROAM) {
            this.m_20334_(0D, this.m_20184_().f_82480_, 0D);
            super.m_7023_(Vec3.f_82478_);
            this.m_20334_(0D, this.m_20184_().f_82480_, 0D);
            return;
        }
        super.m_7023_(travelVec);
    }

    @Override
    public boolean m_6094_() {
        return this.state() == ROAM && super.m_6094_();
    }

    @Override
    public void m_147240_(double strength, double x, double z) {
        // The push is applied only while roaming.
        if (this.state() == ROAM) super.m_147240_(strength, x, z);
    }

    /** A rooted mother ignores these two damage types. */
    @Override
    public boolean m_6673_(DamageSource source) {
        // && binds tighter than ||, so the superclass check applies in every state.
        return this.rooted() && (source.m_276093_(DamageTypes.f_268612_)
                || source.m_276093_(DamageTypes.f_268613_))
                || super.m_6673_(source);
    }

    @Override
    public boolean m_6785_(double distSqr) {
        return !this.rooted() && super.m_6785_(distSqr); // a rooted mother never despawns
    }

    /**
     * A sac hit during the wind-up cancels the birth; a hit while resting may start an early one
     * when the table allows it and there is brood room.
     */
    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        boolean hit = super.m_6469_(source, amount);
        // A wind-up sac hit cancels the birth. The early-birth branch is reached only when that
        // does not apply.
        if (hit && !this.m_9236_().m_5776_() && this.m_6084_() && this.state() == WINDUP
                && this.hitsSac(source)) {
            this.cancels++;
            this.enter(CANCEL, CANCEL_T);
            this.m_5496_(ModSounds.G1_SAC_BURST.get(), 1F, 1.3F);
            if (this.m_9236_() instanceof ServerLevel birthSl) {
                birthSl.m_8767_(ParticleTypes.f_175833_, this.m_20185_(),
                        this.m_20186_() + this.m_20206_() * 0.8D, this.m_20189_(), 24, 0.5D, 0.2D, 0.5D, 0.02D);
            }
        } else if (hit && !this.m_9236_().m_5776_() && this.m_6084_()
                && this.state() == REST && table().birthWhenHurt
                && this.m_9236_() instanceof ServerLevel sl && this.broodRoom(sl) > 0) {
            this.enter(WINDUP, WINDUP_T);
        }
        // Cleared on every hurt, including rejected ones, so a sac name never carries over to the
        // next hit.
        this.lastSacHit = null;
        return hit;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();

        // Runs on both sides so the client hitboxes match the server's.
        this.placeSacs(); // server and client

        if (this.m_9236_().m_5776_()) {
            // Counts client ticks spent in the wind-up and resets in any other state. sacGlow
            // reads it.
            this.windupClient = (this.state() == WINDUP) ? this.windupClient + 1 : 0;
            return;
        }
        if (!(this.m_9236_() instanceof ServerLevel sl) || !this.m_6084_()) return;

        int s = this.state();
        if (s == ROOTED) {
            this.holdYaw();
            this.tickRooted(sl);
            return;
        }
        if (s == ROAM) {
            this.tickRoam(sl);
            return;
        }

        // Settled states: the body stays put and keeps its planted yaw.
        this.holdYaw();
        this.m_21573_().m_26573_();
        this.stateAge++;

        // Particles appear every fourth tick of the wind-up.
        if (s == WINDUP && (this.stateAge & 3) == 0) {
            sl.m_8767_(ParticleTypes.f_175833_, this.m_20185_(),
                    this.m_20186_() + this.m_20206_() * 0.9D, this.m_20189_(), 3, 0.4D, 0.1D, 0.4D, 0.0D);
        }
        // stateAge is raised before this check, so the brood is laid on the eighth tick of the
        // birth clip.
        if (s == BIRTH && this.stateAge == BIRTH_AT) this.giveBirth(sl);

        // ROOTED is handled above with a stateLeft of 0 and never reaches this switch. A state
        // entered with 0 ticks falls through on its first tick.
        if (--this.stateLeft > 0) return;
        switch (s) {
            case SETTLE, CANCEL -> this.rest();
            case REST -> {
                // The body stays in REST without resetting stateAge, and rechecks the brood room
                // every 100 ticks.
                if (this.broodRoom(sl) <= 0) this.stateLeft = 100; // full: re-check in 5s
                else this.enter(WINDUP, WINDUP_T);
            }
            case WINDUP -> this.enter(BIRTH, BIRTH_T);
            case BIRTH -> {
                if (this.births >= table().birthsToRoot) this.enter(ROOTING, ROOT_T);
                else this.rest();
            }
            case ROOTING -> this.becomeRooted();
            // Catches any state value not listed above and sends the body back to roaming.
            default -> this.enter(ROAM, 0);
        }
    }

    private void rest() {
        SpawnTable.Gestatrix g = table();
        // The rest length is inclusive, from restMin to restMax. With 100 and 200 there are 101
        // possible lengths. This assumes restMax is at least restMin.
        this.enter(REST, g.restMin + this.m_217043_().m_188503_(g.restMax - g.restMin + 1));
    }

    /** Pins the body to the planted yaw, taking the current yaw if none is set yet. */
    private void holdYaw() {
        if (Float.isNaN(this.anchorYaw)) this.anchorYaw = this.m_146908_();
        this.m_146922_(this.anchorYaw);
        // Body and head yaw are pinned too, so the model does not turn while planted.
        this.f_20883_ = this.f_20885_ = this.anchorYaw;
    }

    private void tickRoam(ServerLevel sl) {
        SpawnTable.Gestatrix g = table();
        this.roamAge++;
        Vec3 dest = this.destination(sl, g);
        // Arrival uses horizontal distance only. The roamTicks limit settles the body even when
        // there is no destination.
        boolean arrived = dest != null && this.horizontalDistance(dest) <= g.settleBlocks;
        if (arrived || this.roamAge >= g.roamTicks) {
            this.settle();
            return;
        }
        // repathIn starts at 0 and is not saved, so a path is requested on the first roaming tick
        // and again after a reload.
        if (dest != null && --this.repathIn <= 0) {
            this.repathIn = REPATH;
            this.m_21573_().m_26519_(dest.f_82479_, dest.f_82480_, dest.f_82481_, 1.0D);
        }
    }

    private double horizontalDistance(Vec3 p) {
        double dx = p.f_82479_ - this.m_20185_(), dz = p.f_82481_ - this.m_20189_();
        return Math.sqrt(dx * dx + dz * dz);
    }

    /** Where to roam: the recall spot, else the nearest recognized base, else the nearest
     *  non-spectator, non-creative player within reach. */
    @Nullable
    private Vec3 destination(ServerLevel sl, SpawnTable.Gestatrix g) {
        // baseX is NaN until sendTo sets it, and sendTo always sets baseZ with it.
        if (!Double.isNaN(this.baseX)) {
            // Base destinations keep the mother's own Y.
            return new Vec3(this.baseX, this.m_20186_(), this.baseZ);
        }
        var base = ForestDirector.nearestRecognized(sl, this.m_20185_(), this.m_20189_());
        if (base != null) return new Vec3(base.centerX(), this.m_20186_(), base.centerZ());
        Player p = sl.m_5788_(this.m_20185_(), this.m_20186_(), this.m_20189_(), g.approachBlocks,
                e -> e instanceof Player pl && !pl.m_5833_() && !pl.m_7500_());
        return p != null ? p.m_20182_() : null;
    }

    /** Client sac glow: rises with the wind-up progress, off in every other state. */
    public float sacGlow(float partialTick) {
        if (this.state() != WINDUP) return 0F;
        // At 20 wind-up ticks the glow is 0.35 + 0.65 × 20 / 40 = 0.675. It reaches 1 at tick 40.
        return Math.min(1F, 0.35F + 0.65F * (this.windupClient + partialTick) / WINDUP_T);
    }

    /** The eyes go out when the body dies. */
    public float eyeGlow(float partialTick) {
        return this.m_21224_() ? 0F : 1F;
    }

    /** Stops roaming and plants the body (only from ROAM). */
    public void settle() {
        // roamAge is not reset when the body settles.
        if (this.state() != ROAM) return;
        this.m_21573_().m_26573_();
        this.anchorYaw = this.m_146908_(); // pin the planting facing
        this.enter(SETTLE, SETTLE_T);
    }

    /* ===== brood accounting ===== */

    /** Room left under {@link SpawnTable.Gestatrix#broodCap}; loaded children that are dead are pruned first. */
    public int broodRoom(ServerLevel sl) {
        // Only loaded children that are no longer alive are pruned. An unloaded child still counts
        // against the cap until it loads again or its leave event frees it.
        this.brood.removeIf(uuid -> {
            Entity e = sl.m_8791_(uuid);
            return e != null && !e.m_6084_();
        });
        // Can go below zero if broodCap is lowered under the current brood size. Callers treat any
        // value of zero or less as full.
        return table().broodCap - this.brood.size();
    }

    @Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
    public static final class BroodEvents {
        private BroodEvents() {}

        @SubscribeEvent
        public static void onLeave(EntityLeaveLevelEvent event) {
            GestatrixEntity.onBroodLeave(event);
        }
    }

    /** Persistent-data key holding a child's mother UUID. */
    public static final String MOTHER_KEY = "ov_gestatrix_mother";

    /** Brood born across every mother this session. */
    public static long broodBorn;

    /** A child that leaves the level for good (its removal reason destroys it) frees its slot
     *  in its mother's brood. */
    public static void onBroodLeave(EntityLeaveLevelEvent event) {
        if (!(event.getLevel() instanceof ServerLevel sl)) return;
        Entity entity = event.getEntity();
        Entity.RemovalReason reason = entity.m_146911_();
        // A child that leaves without being destroyed, such as by unloading, keeps its slot. The
        // slot is freed here only when the mother is loaded in the same level.
        if (reason != null && reason.m_146965_() && entity.getPersistentData().m_128403_(MOTHER_KEY)) {
            if (sl.m_8791_(entity.getPersistentData().m_128342_(MOTHER_KEY)) instanceof GestatrixEntity mother) {
                mother.brood.remove(entity.m_20148_());
            }
        }
    }

    public int broodAlive(ServerLevel sl) {
        this.broodRoom(sl);
        return this.brood.size();
    }

    /** Lays a clutch of Gregaria within the brood room, flung out from the body and tagged with
     *  their mother. */
    private void giveBirth(ServerLevel sl) {
        SpawnTable.Gestatrix g = table();
        // want ranges from broodMin to broodMax inclusive and is then capped by the room left.
        int want = g.broodMin + this.m_217043_().m_188503_(g.broodMax - g.broodMin + 1);
        int born = Math.min(want, this.broodRoom(sl));
        // A birth counts toward rooting even when the brood is full and no child is born.
        this.births++;
        // With birthsToRoot at 3, the first birth leaves 2 sacs and the third leaves 0.
        this.f_19804_.m_135381_(SACS, Math.max(0, g.birthsToRoot - this.births)); // 0 at the root
        this.m_5496_(ModSounds.NURSERY_SPROUT.get(), 1.2F, 0.8F);
        sl.m_8767_(ParticleTypes.f_175833_, this.m_20185_(),
                this.m_20186_() + this.m_20206_() * 0.9D, this.m_20189_(), 30, 0.6D, 0.3D, 0.6D, 0.05D);
        for (int i = 0; i < born; i++) {
            GregariaEntity hatch = ModCrawlers.GREGARIA.get().m_20615_(sl);
            // A failed creation skips this child without using a slot.
            if (hatch == null) continue;
            double a = this.m_217043_().m_188500_() * Math.PI * 2D;
            hatch.m_7678_(this.m_20185_() + Math.cos(a) * 0.4D, this.m_20186_() + this.m_20206_() * 0.8D,
                    this.m_20189_() + Math.sin(a) * 0.4D, this.m_217043_().m_188501_() * 360F, 0F);
            ForgeEventFactory.onFinalizeSpawn(
                    hatch, sl, sl.m_6436_(hatch.m_20183_()), MobSpawnType.BREEDING, null, null);
            // The fling follows the same angle as the spawn offset: 0.35 outward and 0.3 upward.
            hatch.m_20334_(Math.cos(a) * 0.35D, 0.3D, Math.sin(a) * 0.35D); // fling outward
            // The tag is written before the child is added to the level, so a leave event can
            // always find its mother.
            hatch.getPersistentData().m_128362_(MOTHER_KEY, this.m_20148_());
            // Only children that were actually added to the level are tracked in the brood.
            if (sl.m_7967_(hatch)) {
                this.brood.add(hatch.m_20148_());
            }
        }
        broodBorn += born;
    }

    /* ===== rooting & the nursery ===== */

    private void becomeRooted() {
        this.enter(ROOTED, 0);
        this.m_21530_();
        this.sproutIn = this.nextSproutDelay();
        this.hatchAskIn = NurseryParasitized.hatchAskInterval();
    }

    private int nextSproutDelay() {
        // The delay is 1200 to 2400 ticks.
        return 1200 + this.m_217043_().m_188503_(1201); // 60–120s
    }

    /**
     * Rooted nursery tick: finishes the running sprout/hatch cycle, else asks the director for a
     * hatch every {@link NurseryParasitized#hatchAskInterval hatchAskInterval}, else sprouts a fern
     * now and then.
     */
    private void tickRooted(ServerLevel sl) {
        this.m_21573_().m_26573_();
        // Checked every 40 ticks.
        if (this.f_19797_ % 40 == 0) G1Unbury.liftIfBuried(this);
        // A negative countdown, which is the field default or what a save without the key leaves,
        // is reseeded here.
        if (this.sproutIn < 0) this.sproutIn = this.nextSproutDelay();
        if (this.hatchAskIn < 0) this.hatchAskIn = NurseryParasitized.hatchAskInterval();

        int nurse = this.f_19804_.m_135370_(NURSE);
        // While a cycle runs, the hatch-ask and sprout countdowns are paused.
        if (nurse != 0) {
            this.nurseAge++;
            // nurseAge is raised first, so the fern comes on tick 12 of the sprout clip and the
            // hatch on tick 24 of the hatch clip.
            if (nurse > 0 && this.nurseAge == SPROUT_AT) this.sproutFern(sl);
            if (nurse < 0 && this.nurseAge == HATCH_AT) {
                this.m_5496_(ModSounds.G1_SAC_BURST.get(), 1F, 0.8F);
                this.hatch(sl);
            }
            if (--this.nurseLeft <= 0) {
                this.f_19804_.m_135381_(NURSE, 0);
                // The caps are checked only when a cycle ends. The counters only rise inside a
                // cycle, so the cycle that reaches a cap always plays out before the body is
                // removed.
                if (this.spent()) this.m_6074_(); // the cycle that reached the cap finishes first
            }
            return;
        }

        // A hatch ask takes priority over sprouting. If the ask buys nothing, the sprout countdown
        // still runs on the same tick.
        if (--this.hatchAskIn <= 0) {
            this.hatchAskIn = NurseryParasitized.hatchAskInterval();
            List<Supplier<? extends EntityType<? extends Mob>>> pool =
                    this.spawnPoolOverride != null ? this.spawnPoolOverride
                            : ForestDirector.nurserySpawns();
            EntityType<? extends Mob> et = ForestDirector.get(sl)
                    .buySpawn(sl, this.m_217043_(), pool, this.m_20182_());
            if (et != null) {
                this.hatching = et;
                // A code of -1 or -2 selects the hatch_1 or hatch_2 clip.
                this.startNurse(-(1 + this.m_217043_().m_188503_(2)), HATCH_T); // hatch_1 or hatch_2
                return;
            }
        }
        if (--this.sproutIn <= 0) {
            // The delay is re-armed even when the conditions below block the sprout.
            this.sproutIn = this.nextSproutDelay();
            // No sprouting in overgrown overworld chunks.
            if (!(sl.m_46472_() == Level.f_46428_
                    && PhaseData.get(sl).isOvergrownChunk(new ChunkPos(this.m_20183_())))
                    && this.fernsNearby(sl) < 3
                    && !DirectorGates.plantSpawnsSuppressed(sl)) {
                // A code of 1 to 5 selects one of the sprout clips, sprout_1 to sprout_5.
                this.startNurse(1 + this.m_217043_().m_188503_(5), SPROUT_T);
                this.m_5496_(ModSounds.NURSERY_SPROUT.get(), 1F, 1F);
            }
        }
    }

    private void startNurse(int code, int ticks) {
        this.f_19804_.m_135381_(NURSE, code);
        this.nurseLeft = ticks;
        this.nurseAge = 0;
    }

    /** Life cap spent: either output counter has reached the director table's cap. */
    public boolean spent() {
        DirectorTable d = DesignData.director();
        return (this.hatches >= d.nurseryLifeHatches) || (this.sprouted >= d.nurseryLifeSprouts);
    }

    public int hatches() {
        return this.hatches;
    }

    private int fernsNearby(ServerLevel sl) {
        double r = 16D;
        // The box grows by 16 blocks horizontally and 6 vertically around the body's bounding box.
        return sl.m_45976_(BlightFernEntity.class,
                this.m_20191_().m_82377_(r, 6D, r)).size();
    }

    /** A random spot rMin..rMax blocks out, probed from one block above foot level down to two
     *  below; null after 16 misses. */
    @Nullable
    private BlockPos spotAround(ServerLevel sl, double rMin, double rMax) {
        BlockPos origin = this.m_20183_();
        // Each attempt picks an angle and a radius uniformly between rMin and rMax.
        for (int attempts = 0; attempts < 16; attempts++) {
            double a = this.m_217043_().m_188500_() * Math.PI * 2D;
            double r = rMin + this.m_217043_().m_188500_() * (rMax - rMin);
            int bx = (int) Math.floor(this.m_20185_() + Math.cos(a) * r);
            int bz = (int) Math.floor(this.m_20189_() + Math.sin(a) * r);
            for (int dy = 1; dy >= -2; dy--) {
                BlockPos spot = new BlockPos(bx, origin.m_123342_() + dy, bz);
                // Sturdy floor, two collision-free blocks and no fluid.
                if (sl.m_8055_(spot.m_7495_()).m_60783_(sl, spot.m_7495_(), Direction.UP)
                        && sl.m_8055_(spot).m_60812_(sl, spot).m_83281_()
                        && sl.m_8055_(spot.m_7494_()).m_60812_(sl, spot.m_7494_()).m_83281_()
                        && sl.m_6425_(spot).m_76178_()) {
                    return spot;
                }
            }
        }
        return null;
    }

    private void sproutFern(ServerLevel sl) {
        this.sprouted++; // counts even when no spot is found
        BlockPos spot = this.spotAround(sl, 2D, 4.5D);
        if (spot != null) {
            BlightFernPlacement.spawn(sl, spot, MobSpawnType.MOB_SUMMONED);
        }
    }

    /** Spawns the held pick on an open spot nearby (or on the mother) and reports it to BaseRaids. */
    private void hatch(ServerLevel sl) {
        EntityType<? extends Mob> et = this.hatching;
        this.hatching = null;
        // The hatch counts toward the life cap even when there was no pick or the mob could not be
        // created.
        this.hatches++;
        if (et == null) return;
        BlockPos spot = this.spotAround(sl, 1.5D, 3D);
        Mob young = (Mob) et.m_20615_(sl);
        if (young == null) return;
        // Without an open spot, the young mob appears on the mother.
        Vec3 at = spot != null ? Vec3.m_82539_(spot) : this.m_20182_();
        young.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_,
                this.m_217043_().m_188501_() * 360F, 0F);
        ForgeEventFactory.onFinalizeSpawn(young, sl,
                sl.m_6436_(young.m_20183_()), MobSpawnType.SPAWNER, null, null);
        sl.m_7967_(young);
        BaseRaids.onNurseryHatched(sl, young);
    }

    /* ===== persistence & GeckoLib ===== */

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128405_("GState", this.state());
        tag.m_128405_("GStateLeft", this.stateLeft);
        tag.m_128405_("RoamAge", this.roamAge);
        tag.m_128405_("Births", this.births);
        tag.m_128405_("Cancels", this.cancels);
        // Absent keys on load leave baseX as NaN, so a mother that was never recalled stays
        // unrecalled.
        if (!Double.isNaN(this.baseX)) {
            tag.m_128347_("BaseX", this.baseX);
            tag.m_128347_("BaseZ", this.baseZ);
        }
        ListTag list = new ListTag();
        for (UUID u : this.brood) list.add(NbtUtils.m_129226_(u));
        tag.m_128365_("Brood", list);
        // Saved only once the yaw is planted. On load, NaN is kept until the body is held.
        if (!Float.isNaN(this.anchorYaw)) tag.m_128350_("AnchorYaw", this.anchorYaw);
        tag.m_128405_("SproutIn", this.sproutIn);
        tag.m_128405_("HatchAskIn", this.hatchAskIn);
        tag.m_128405_("Sprouted", this.sprouted);
        tag.m_128405_("Hatches", this.hatches);
        if (this.hatching != null) {
            // Saved as the registry id of the pick.
            tag.m_128359_("Hatching", BuiltInRegistries.f_256780_
                    .m_7981_(this.hatching).toString());
        }
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        int saved = tag.m_128451_("GState");
        // Roam, rooting and rooted are kept; any other saved state resumes from rest.
        this.f_19804_.m_135381_(STATE, saved == ROOTED ? ROOTED
                : (saved == ROAM ? ROAM : (saved == ROOTING ? ROOTING : REST)));
        // At least one tick passes before a reloaded state's switch runs.
        this.stateLeft = Math.max(1, tag.m_128451_("GStateLeft"));
        this.roamAge = tag.m_128451_("RoamAge");
        this.births = tag.m_128451_("Births");
        this.cancels = tag.m_128451_("Cancels");
        // The sac count is rebuilt from births rather than saved.
        this.f_19804_.m_135381_(SACS, Math.max(0, table().birthsToRoot - this.births));
        if (tag.m_128441_("BaseX")) {
            this.baseX = tag.m_128459_("BaseX");
            this.baseZ = tag.m_128459_("BaseZ");
        }
        this.brood.clear();
        // Tag type 11 is an int array, the form NbtUtils uses to store a UUID.
        for (Tag t : tag.m_128437_("Brood", 11)) this.brood.add(NbtUtils.m_129233_(t)); // 11 = int array (UUID)
        if (tag.m_128441_("AnchorYaw")) this.anchorYaw = tag.m_128457_("AnchorYaw");
        // Missing keys leave the -1 defaults, which tickRooted reseeds.
        if (tag.m_128441_("SproutIn")) this.sproutIn = tag.m_128451_("SproutIn");
        if (tag.m_128441_("HatchAskIn")) this.hatchAskIn = tag.m_128451_("HatchAskIn");
        this.sprouted = tag.m_128451_("Sprouted");
        this.hatches = tag.m_128451_("Hatches");
        // Only the pick is saved, not the cycle progress. A saved pick restarts at the hatch_1
        // clip's first tick, and a sprout cycle in progress is dropped on reload.
        this.hatching = NurseryParasitized.readHatching(tag); // a saved pick restarts its hatch cycle
        if (this.hatching != null) {
            this.f_19804_.m_135381_(NURSE, -1);
            this.nurseLeft = HATCH_T;
            this.nurseAge = 0;
        }
        // An unrooted mother that already has enough births goes straight to rooting.
        if (saved != ROOTED && this.births >= table().birthsToRoot) {
            this.f_19804_.m_135381_(STATE, ROOTING);
            this.stateLeft = ROOT_T;
        }
    }

    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("idle");

    private static final RawAnimation WALK = RawAnimation.begin().thenLoop("walk");
    /** Move speed at which the walk clip plays at 1x. */
    public static final double WALK_REF = 0.08D;
    static final double WALK_SPEED_MIN = 0.3D, WALK_SPEED_MAX = 2.5D;

    /** Cached state clips: non-looping ones hold their last frame, the idles loop. */
    private static final Map<String, RawAnimation> CLIPS = new HashMap<>();

    private static RawAnimation clip(String name, boolean loop) {
        // The key carries the mode, so one clip name can be cached as both looping and held.
        return CLIPS.computeIfAbsent(name + (loop ? "#loop" : "#hold"),
                k -> loop ? RawAnimation.begin().thenLoop(name)
                        : RawAnimation.begin().thenPlayAndHold(name));
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Clips blend over 4 ticks.
        controllers.add(new AnimationController<>(this, "main", 4, state -> {
            int s = this.state();
            AnimationController<?> ctrl = state.getController();
            double speed = this.clientMoveSpeed(state.getPartialTick());
            if (s == ROAM && speed > 0.01D) {
                // A speed of 0.04 plays walk at 0.5x, 0.3 is clamped to 2.5x, and anything under
                // 0.024 is clamped to 0.3x.
                ctrl.setAnimationSpeed(Math.max(WALK_SPEED_MIN, Math.min(WALK_SPEED_MAX, speed / WALK_REF)));
                return state.setAndContinue(WALK);
            }
            ctrl.setAnimationSpeed(1.0D);
            if (s == ROAM) return state.setAndContinue(IDLE);
            // Death is checked only after the roaming branches, so a roaming body keeps its walk
            // or idle clip.
            if (this.m_21224_()) return state.setAndContinue(clip("death", false));
            int nurse = this.f_19804_.m_135370_(NURSE);
            RawAnimation play = switch (s) {
                case SETTLE -> clip("settle", false);
                case REST -> clip("settled_idle", true);
                case WINDUP -> clip("birth_windup", false);
                case BIRTH -> clip("birth", false);
                case CANCEL -> clip("birth_cancel", false);
                case ROOTING -> clip("root", false);
                case ROOTED -> nurse > 0 ? clip("sprout_" + nurse, false)
                        : nurse < 0 ? clip("hatch_" + (-nurse), false) : clip("rooted_idle", true);
                default -> IDLE;
            };
            return state.setAndContinue(play);
        }));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.geoCache;
    }

    /** Test/debug seam: drop it in any state instantly. */
    public void forceStateForTests(int state, int ticksLeft) {
        // ROOTED goes through becomeRooted so the nursery countdowns are seeded.
        if (state == ROOTED) {
            this.becomeRooted();
            return;
        }
        // Settled states need a planted yaw, matching what settle sets.
        if (state != ROAM && Float.isNaN(this.anchorYaw)) this.anchorYaw = this.m_146908_();
        this.enter(state, ticksLeft);
    }

    public void setBirthsForTests(int births) {
        this.births = births;
        // Keeps the synced sac count in step with births, as giveBirth and load do.
        this.f_19804_.m_135381_(SACS, Math.max(0, table().birthsToRoot - births));
    }

    public void setRootedTimersForTests(int sproutIn, int hatchAskIn) {
        this.sproutIn = sproutIn;
        this.hatchAskIn = hatchAskIn;
    }

    /** Spawn pool override for tests — null restores the live {@link ForestDirector#nurserySpawns()} pool. */
    public void setSpawnPoolForTests(
            @Nullable List<Supplier<? extends EntityType<? extends Mob>>> pool) {
        this.spawnPoolOverride = pool;
    }
}
