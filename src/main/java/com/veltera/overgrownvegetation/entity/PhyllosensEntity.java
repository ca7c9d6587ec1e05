/*
 * A rooted monster with five hit boxes, the head and four root plates, which are re-placed around
 * it on both sides every tick. Hits on a plate lower that plate's own health, after an armor
 * reduction and a short cooldown, and tell the watch. Head and body hits go to normal health, and
 * accepted head hits also notify the watch. Each server tick packs the watch's state, aim and
 * broken-plate mask into synced fields. Each client tick unpacks them into previous and current
 * values, which the renderer interpolates and the animation controller reads.
 */
package com.veltera.overgrownvegetation.entity;

import com.veltera.overgrownvegetation.data.MobStats;
import com.veltera.overgrownvegetation.entity.parts.HitPart;
import com.veltera.overgrownvegetation.entity.parts.HitPartSet;
import com.veltera.overgrownvegetation.entity.tower.TowerNeck;
import com.veltera.overgrownvegetation.phase.ParasitizedMob;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.CombatRules;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.control.BodyRotationControl;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.entity.PartEntity;

import org.joml.Vector3f;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Phyllosens — a rooted tower mob with a hittable head and four breakable root plates.
 * {@link #hitParts} holds the head plus the four root plates; damage to a plate is
 * routed to that plate's own health instead of the entity's.
 */
public class PhyllosensEntity extends Monster implements GeoEntity, ParasitizedMob {

    public static final String ID = "phyllosens";
    /**
     * Written as true on save and read back into settled, so a loaded tower skips the one-shot
     * ground snap.
     */
    static final String TAG_TOWER = "OvTower";

    /**
     * Plates take damage only after reduction by PLATE_ARMOR with zero toughness, and a plate at
     * zero health is broken.
     */
    public static final float PLATE_HP = 16.0F;
    public static final float PLATE_ARMOR = 8.0F;
    /**
     * Ticks a plate ignores further hits after an accepted one.
     */
    static final int PLATE_INVUL = 10;
    static final int DEATH_TICKS = 40;

    /**
     * Order matters: index 0 is the head, and indices 1 to 4 map to plateHp[0..3] in damage
     * routing and in the offset triplets built by placeParts.
     */
    static final String[] PART_NAMES = {"head", "root_1", "root_2", "root_3", "root_4"};
    /** Local offsets of the four root plates, radius 2.5. */
    static final double[][] PLATE_AT = {
            {2.11875, 1.325, 0.5}, {-1.175, 2.20625, 0.5}, {-2.28125, -1.01875, 0.5}, {0.9375, -2.31875, 0.5}};

    // Encoded sync:
    //   DATA_STATE   bits 0-7 State ordinal, bits 8-23 act serial
    //   DATA_NECK    peek aim (r, y, yaw) snapshot
    //   DATA_LOOK    lookAt offset from position (x,y,z)
    //   DATA_PACK    0-1 peek kind | 2-8 peekW×100 | 9-15 lockW×100 |
    //                16-19 broken-plate mask | 20-28 lock yaw (+180)
    private static final EntityDataAccessor<Integer> DATA_STATE =
            SynchedEntityData.m_135353_(PhyllosensEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Vector3f> DATA_NECK =
            SynchedEntityData.m_135353_(PhyllosensEntity.class, EntityDataSerializers.f_268676_);
    private static final EntityDataAccessor<Vector3f> DATA_LOOK =
            SynchedEntityData.m_135353_(PhyllosensEntity.class, EntityDataSerializers.f_268676_);
    /**
     * See the sync() example for a full packed value.
     */
    private static final EntityDataAccessor<Integer> DATA_PACK =
            SynchedEntityData.m_135353_(PhyllosensEntity.class, EntityDataSerializers.f_135028_);

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    private final HitPartSet hitParts;
    private final PhyllosensWatch watch;
    /**
     * Entry p belongs to part root_{p+1}. A value of zero or below marks the plate as broken, and
     * the value never goes negative.
     */
    final float[] plateHp = {PLATE_HP, PLATE_HP, PLATE_HP, PLATE_HP};

    /**
     * Remaining cooldown ticks per plate, counted down once per server tick.
     */
    private final int[] plateInvul = new int[4];
    /**
     * Set by the part callback before the damage call and cleared at its start, so a later
     * unrouted hit is not charged to a stale part.
     */
    private int hurtPart = -1;
    private boolean settled;

    // client render interpolation
    private float peekW0, peekW1, lockW0, lockW1, lockYaw0, lockYaw1;
    /**
     * Minus one means no serial seen yet, so the first one observed never forces an animation
     * reset.
     */
    private int lastSerial = -1;

    private PhyllosensWatch.State lastState;
    /**
     * Read once when the class loads.
     */
    private static final boolean DEV_LOG = Boolean.getBoolean("ov.devbridge");
    private String lastAnimName = "";
    static final String PUFF = "puff";

    public PhyllosensEntity(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        // The same call is repeated after loading from a tag.
        this.m_20242_(true);
        this.xpReward = 12;
        // Per-part width and height, in PART_NAMES order.
        float[] w = {1.5f, 1.4f, 1.4f, 1.4f, 1.4f};
        float[] h = {1.3f, 1.0f, 1.0f, 1.0f, 1.0f};
        this.hitParts = new HitPartSet(this, PART_NAMES, w, h);
        this.hitParts.onHurt(this::onPartHurt);
        // Reserves one id for the entity plus one per part. For example, a counter at 100 with
        // five parts moves to 106, the entity gets 101, and the override below gives the parts 102
        // to 106.
        this.m_20234_(f_19843_.getAndAdd(hitParts.count() + 1) + 1);
        // Built after hitParts, since the watch is handed this entity.
        this.watch = new PhyllosensWatch(this);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return MobStats.apply(Monster.m_33035_(), "phyllosens");
    }

    // ---- entity data ----
    @Override
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(DATA_STATE, 0);
        this.f_19804_.m_135372_(DATA_NECK, new Vector3f());
        // Default look target, offset from the position rather than absolute.
        this.f_19804_.m_135372_(DATA_LOOK, new Vector3f(0f, 21f, 4f));
        this.f_19804_.m_135372_(DATA_PACK, 180 << 20); // lock yaw 0 (stored +180)
        // Phase 0 is off, so the beam starts hidden.
        this.f_19804_.m_135372_(DATA_BEAM_PHASE, (byte) 0);
        this.f_19804_.m_135372_(DATA_BEAM_TARGET, new Vector3f());
    }

    // ---- state the beam and scout goals read and write (PhyllosensBeamGoal, PhyllosensScoutGoal/Action) ----

    /** Action state while scouting; 0 is idle, 5 is the beam. */
    public static final int STATE_SCOUT = 6;
    /** Range within which a player keeps the player-free count at zero. */
    public static final double PLAYER_FREE_RANGE = 32.0;
    /** Beam phase (0 off, 1 tracking, 2 locked, 3 firing) and beam end point, synced for the beam renderer. */
    private static final EntityDataAccessor<Byte> DATA_BEAM_PHASE =
            SynchedEntityData.m_135353_(PhyllosensEntity.class, EntityDataSerializers.f_135027_);
    private static final EntityDataAccessor<Vector3f> DATA_BEAM_TARGET =
            SynchedEntityData.m_135353_(PhyllosensEntity.class, EntityDataSerializers.f_268676_);
    /**
     * Plain field, not synced, so only the side that writes it sees it.
     */
    private int actionState;
    private boolean beamApproaching;
    /**
     * Reset to 0 whenever a non-spectator is near, and otherwise grows by one per step.
     */
    private int playerFreeTicks;
    /** Game time before which no new scout begins. */
    private long nextScoutAt;

    public int getActionState() { return actionState; }
    public void setActionState(int state) { this.actionState = state; }

    /** Where the beam leaves: the head. */
    public Vec3 beamOrigin() { return watch.headPartCenter(); }
    public byte getBeamPhase() { return this.f_19804_.m_135370_(DATA_BEAM_PHASE); }
    public void setBeamPhase(byte phase) { this.f_19804_.m_135381_(DATA_BEAM_PHASE, phase); }
    public Vec3 getBeamTarget() {
        Vector3f t = this.f_19804_.m_135370_(DATA_BEAM_TARGET);
        return new Vec3(t.x, t.y, t.z);
    }
    /**
     * Stored as floats, so large coordinates come back with float precision.
     */
    public void setBeamTarget(Vec3 target) {
        this.f_19804_.m_135381_(DATA_BEAM_TARGET, new Vector3f((float) target.f_82479_, (float) target.f_82480_, (float) target.f_82481_));
    }
    /** Whether the beam goal is still closing in on its victim before locking on. */
    public void setBeamApproaching(boolean approaching) { this.beamApproaching = approaching; }

    /** Spore corruption radius of a scout's spore field: the invaders' config value. */
    public int sporeCorruptionRadius() { return com.veltera.overgrownvegetation.config.OvergrownVegetationConfig.COMMON.invaderCorruptionRadius.get(); }

    /** Ticks since a player (not a spectator) was last within {@link #PLAYER_FREE_RANGE}. */
    public int getPlayerFreeTicks() { return playerFreeTicks; }

    /** A scout may begin once no player is near and the rest after the last scout is over. */
    public boolean canBeginScout() { return playerFreeTicks > 0 && this.m_9236_().m_46467_() >= nextScoutAt; }

    /** After a scout it rests as long as a scout lasts. */
    public void onScoutFinished() {
        // canBeginScout compares with >=, so a new scout may begin on exactly this game time.
        this.nextScoutAt = this.m_9236_().m_46467_() + com.veltera.overgrownvegetation.config.OvergrownVegetationConfig.COMMON.phyllosensScoutDurationTicks.get();
    }

    private void tickPlayerFree() {
        // Nearest player within 32 blocks, ignoring spectators. Any match counts as near.
        boolean playerNear = this.m_9236_().m_5788_(this.m_20185_(), this.m_20186_(), this.m_20189_(),
                PLAYER_FREE_RANGE, e -> !e.m_5833_()) != null;
        this.playerFreeTicks = playerNear ? 0 : this.playerFreeTicks + 1;
    }

    public PhyllosensWatch watch() { return watch; }

    public HitPartSet hitParts() { return hitParts; }

    @Override
    public void m_20234_(int id) {
        super.m_20234_(id);
        // The null check skips part ids when the constructor has not yet built hitParts; otherwise
        // the parts take id+1 upward.
        if (this.hitParts != null) this.hitParts.assignIds(id + 1);
    }

    @Override
    public boolean isMultipartEntity() { return true; }

    @Override
    public PartEntity<?>[] getParts() { return hitParts.parts(); }

    private void onPartHurt(HitPart part, DamageSource src) {
        // Only records the index; the damage method that follows reads it.
        this.hurtPart = hitParts.indexOf(part.name);
    }

    // ---- damage routing ----
    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // Taken once and cleared right away, so each recorded part index serves a single damage
        // call.
        int part = hurtPart;
        hurtPart = -1;
        // On the client side, or once the dying check also used for the DEAD animation holds,
        // damage goes straight to the superclass without plate routing.
        if (this.m_9236_().m_5776_() || this.m_21224_()) return super.m_6469_(source, amount);
        // Sources refused here are refused for plates too, since this check runs before routing.
        if (this.m_6673_(source)) return false;

        if (part >= 1 && part <= 4) {
            return hurtPlate(part - 1, source, amount);
        }
        boolean res = super.m_6469_(source, amount);
        // Only an accepted hit on part 0 reaches the watch. Unrouted hits (-1) just lower normal
        // health.
        if (res && part == 0) watch.onHeadHit(source);
        return res;
    }

    private boolean hurtPlate(int p, DamageSource source, float amount) {
        // Broken or cooling plates absorb the hit and report it as not taken.
        if (plateHp[p] <= 0f || plateInvul[p] > 0) return false;
        float dealt = CombatRules.m_19272_(amount, PLATE_ARMOR, 0f);
        // Clamped at zero, so the broken check and the saved value never go negative.
        plateHp[p] = Math.max(0f, plateHp[p] - dealt);
        plateInvul[p] = PLATE_INVUL;
        // block-crack particles at the struck plate
        if (m_9236_() instanceof ServerLevel sl) {
            Vec3 rp = platePos(p);
            sl.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_,
                    Blocks.f_50012_.m_49966_()), rp.f_82479_, rp.f_82480_, rp.f_82481_, 10, 0.4, 0.3, 0.4, 0.1);
        }
        // The second argument is true only on the hit that breaks the plate, because broken plates
        // return early above.
        watch.onPlateHit(p, plateHp[p] <= 0f, source);
        // Returns true even if the reduced damage rounds the plate's loss to zero.
        return true;
    }

    /** World position of root-plate {@code p} (rotated by tower facing). */
    public Vec3 platePos(int p) {
        // o[0] lies along the facing, o[1] along the side axis, and o[2] is height.
        double[] o = PLATE_AT[p];
        float yaw = m_146908_() * ((float) Math.PI / 180f);
        // Forward axis is (-sin, cos) and the side axis is (cos, sin). At yaw 0, plate 0 lands at
        // x+1.325, z+2.11875, y+0.5. At yaw 90 it lands at x-2.11875, z+1.325.
        double fx = -Mth.m_14031_(yaw), fz = Mth.m_14089_(yaw);
        double rx = Mth.m_14089_(yaw), rz = Mth.m_14031_(yaw);
        return new Vec3(m_20185_() + fx * o[0] + rx * o[1], m_20186_() + o[2], m_20189_() + fz * o[0] + rz * o[1]);
    }

    public int brokenPlates() {
        int n = 0;
        for (float h : plateHp) if (h <= 0f) n++;
        return n;
    }

    /** Broken-plate bitmask (bit p = root p is dead). */
    int brokenMask() {
        int m = 0;
        for (int p = 0; p < 4; p++) if (plateHp[p] <= 0f) m |= 1 << p;
        return m;
    }

    void restorePlates() {
        // Resets health only; cooldowns are left as they are.
        for (int p = 0; p < 4; p++) plateHp[p] = PLATE_HP;
    }

    // ---- placement + tick ----
    private void placeParts() {
        // One (forward, side, up) triplet per part, in PART_NAMES order and in the same frame as
        // PLATE_AT.
        double[] offs = new double[PART_NAMES.length * 3];
        Vec3 hc = watch.headPartCenter();
        float yaw = m_146908_() * ((float) Math.PI / 180f);
        // The head's world offset is projected back onto the facing axes, undoing platePos's
        // rotation. This works because the two axes are orthonormal.
        double dx = hc.f_82479_ - m_20185_(), dz = hc.f_82481_ - m_20189_();
        offs[0] = dx * -Mth.m_14031_(yaw) + dz * Mth.m_14089_(yaw);
        offs[1] = dx * Mth.m_14089_(yaw) + dz * Mth.m_14031_(yaw);
        offs[2] = hc.f_82480_ - m_20186_();
        // The client reads the synced mask in bits 16 to 19 while the server computes it, so both
        // sides hide the same plates.
        int mask = m_9236_().m_5776_() ? (f_19804_.m_135370_(DATA_PACK) >> 16) & 0xF : brokenMask();
        for (int p = 0; p < 4; p++) {
            double[] o = PLATE_AT[p];
            boolean down = (mask & (1 << p)) != 0;
            offs[(p + 1) * 3] = o[0];
            offs[(p + 1) * 3 + 1] = o[1];
            // broken plates are moved far below so they can no longer be hit
            offs[(p + 1) * 3 + 2] = down ? -50.0 : o[2];
        }
        hitParts.place(this, m_146908_(), offs);
    }

    @Override
    public void m_8119_() {
        // Motion is zeroed before the superclass tick, so no velocity carries into it.
        m_20256_(Vec3.f_82478_);
        super.m_8119_();
        // Body and head yaw are pinned to the entity's yaw every tick.
        f_20883_ = m_146908_();
        f_20885_ = m_146908_();
        if (m_9236_().m_5776_()) {
            clientTick();
        } else {
            // Runs on the first server tick of a new tower; towers loaded from a tag have settled
            // already set.
            if (!settled) settle();
            for (int p = 0; p < 4; p++) if (plateInvul[p] > 0) plateInvul[p]--;
            // Every server tick rewrites all four packed fields from the watch.
            sync();
        }
        // Runs on both sides after the sync or unpack, so hit boxes follow the latest state.
        placeParts();
    }

    @Override
    protected void m_8024_() {
        super.m_8024_();
        tickPlayerFree();
        // The watch only ticks while m_6084_ holds, but the player-free count advances regardless.
        if (m_6084_()) watch.tick();
    }

    /** Snap onto the first solid block below (up to 24 blocks down); one-shot. */
    void settle() {
        // Set first, so the scan runs only once even when no ground is found.
        settled = true;
        BlockPos.MutableBlockPos cur = new BlockPos.MutableBlockPos();
        int x = Mth.m_14107_(m_20185_()), z = Mth.m_14107_(m_20189_());
        // The 0.01 nudge keeps a height a hair below a whole number from flooring one block too
        // low.
        int top = Mth.m_14107_(m_20186_() + 0.01);
        // Scans at most 24 levels and stops above m_141937_.
        for (int y = top; y > top - 24 && y > m_9236_().m_141937_(); y--) {
            cur.m_122178_(x, y - 1, z);
            BlockState bs = m_9236_().m_8055_(cur);
            if (!bs.m_60812_(m_9236_(), cur).m_83281_()) {
                // Top of the collision shape. A shape at y=63 with top 0.5 gives ground 63.5.
                double ground = cur.m_123342_() + bs.m_60812_(m_9236_(), cur).m_83297_(Direction.Axis.Y);
                // Moves only for gaps over 0.001, keeping yaw and setting pitch to 0.
                if (Math.abs(ground - m_20186_()) > 0.001) m_7678_(m_20185_(), ground, m_20189_(), m_146908_(), 0f);
                return;
            }
        }
    }

    private void sync() {
        PhyllosensWatch w = watch;
        // The ordinal goes in the low 8 bits and the serial, modulo 65536, above it. For ordinal 3
        // and serial 70000: 70000 & 0xFFFF = 4464, packed as 3 | 4464<<8 = 1142787.
        f_19804_.m_135381_(DATA_STATE, w.state().ordinal() | ((w.serial() & 0xFFFF) << 8));
        f_19804_.m_135381_(DATA_NECK, new Vector3f((float) w.peekR(), (float) w.peekY(), (float) w.peekYaw()));
        // Sent as an offset from the position; clientTick adds the position back.
        Vec3 look = w.lookAt().m_82546_(m_20182_());
        f_19804_.m_135381_(DATA_LOOK, new Vector3f((float) look.f_82479_, (float) look.f_82480_, (float) look.f_82481_));
        // Whole degrees plus 180, clamped to 0..360 so the value fits the 9-bit field.
        int yawPlus = Mth.m_14045_((int) Math.round(Mth.m_14175_(w.lockYaw())) + 180, 0, 360);
        // For kind 1, peek weight 0.5, lock weight 1.0, mask 0b0101 and stored yaw 90, the value
        // is 1 + 200 + 51200 + 327680 + 94371840 = 94750921. Each weight field holds 7 bits, so at
        // most 1.27.
        int pack = (w.peekKind().ordinal() & 3)
                | (Math.round(w.peekWeight() * 100f) << 2)
                | (Math.round(w.lockWeight() * 100f) << 9)
                | (brokenMask() << 16)
                | (yawPlus << 20);
        f_19804_.m_135381_(DATA_PACK, pack);
    }

    private void clientTick() {
        int pack = f_19804_.m_135370_(DATA_PACK);
        // Current values shift into previous before decoding, giving the renderer one tick to
        // interpolate across.
        peekW0 = peekW1; lockW0 = lockW1; lockYaw0 = lockYaw1;
        peekW1 = ((pack >> 2) & 0x7F) / 100f;
        lockW1 = ((pack >> 9) & 0x7F) / 100f;
        lockYaw1 = ((pack >> 20) & 0x1FF) - 180f;
        // On the first ticks, when f_19797_ is at most 1, previous is set equal to current so
        // nothing interpolates from zero.
        if (f_19797_ <= 1) { peekW0 = peekW1; lockW0 = lockW1; lockYaw0 = lockYaw1; }
        watch.clientTick(state(), peekW1, lockW1, lockYaw1, peekKind(), neckTarget(),
                m_20182_().m_82549_(lookOffset()));
    }

    // ---- accessors ----
    public PhyllosensWatch.State state() {
        int o = f_19804_.m_135370_(DATA_STATE) & 0xFF;
        PhyllosensWatch.State[] v = PhyllosensWatch.State.values();
        // A stored ordinal past the last state reads as the last state instead of failing.
        return v[Mth.m_14045_(o, 0, v.length - 1)];
    }

    public int stateSerial() { return (f_19804_.m_135370_(DATA_STATE) >> 8) & 0xFFFF; }

    public PhyllosensWatch.PeekKind peekKind() {
        int o = f_19804_.m_135370_(DATA_PACK) & 3;
        PhyllosensWatch.PeekKind[] v = PhyllosensWatch.PeekKind.values();
        // The two bits can hold 3, which reads as kind index 2.
        return v[Math.min(o, 2)];
    }

    public Vector3f neckTarget() { return f_19804_.m_135370_(DATA_NECK); }

    public Vec3 lookOffset() {
        Vector3f v = f_19804_.m_135370_(DATA_LOOK);
        return new Vec3(v.x(), v.y(), v.z());
    }

    /**
     * Linear blend between the previous and current tick by partial tick pt, for example 0.5 gives
     * the midpoint.
     */
    public float peekWeight(float pt) { return Mth.m_14179_(pt, peekW0, peekW1); }

    public float lockWeight(float pt) { return Mth.m_14179_(pt, lockW0, lockW1); }

    public float lockYaw(float pt) { return Mth.m_14179_(pt, lockYaw0, lockYaw1); }

    public int clientBrokenMask() { return (f_19804_.m_135370_(DATA_PACK) >> 16) & 0xF; }

    // ---- anchored: no movement, pushing or knockback ----
    @Override
    public void m_7023_(Vec3 travel) { /* rooted */ }

    @Override
    public boolean m_6094_() { return false; }

    @Override
    public void m_7334_(Entity other) { /* no pushing */ }

    @Override
    public void m_5997_(double x, double y, double z) { /* anchored */ }

    @Override
    public void m_147240_(double strength, double x, double z) { /* immune to knockback */ }

    public boolean m_6063_() { return false; }

    @Override
    public boolean m_142535_(float distance, float damageMultiplier, DamageSource source) { return false; }

    @Override
    protected void m_7840_(double h, boolean og, BlockState state, BlockPos pos) { /* anchored */ }

    @Override
    public boolean m_5830_() { return false; }

    @Override
    public boolean m_6785_(double distance) { return false; }

    @Override
    protected BodyRotationControl m_7560_() {
        return new BodyRotationControl(this) {
            @Override
            public void m_8121_() { // body and head always follow the entity's yaw
                PhyllosensEntity.this.f_20883_ = PhyllosensEntity.this.m_146908_();
                PhyllosensEntity.this.f_20885_ = PhyllosensEntity.this.m_146908_();
            }
        };
    }

    @Override
    public AABB m_6921_() {
        return m_20191_().m_82363_(0, 11, 0).m_82377_(11, 0, 11);
    }

    // ---- persistence ----
    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128379_(TAG_TOWER, true);
        // Plate health is saved under the keys Plate0 to Plate3, with the watch's own data after
        // it.
        for (int p = 0; p < 4; p++) tag.m_128350_("Plate" + p, plateHp[p]);
        watch.save(tag);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        settled = tag.m_128471_(TAG_TOWER);
        // A missing key leaves that plate at its current value, PLATE_HP for a new entity.
        for (int p = 0; p < 4; p++) if (tag.m_128441_("Plate" + p)) plateHp[p] = tag.m_128457_("Plate" + p);
        watch.load(tag);
        this.m_20242_(true);
    }

    // ---- death ----
    @Override
    protected void m_6153_() {
        BurstDeath.tick(this, DEATH_TICKS);
    }

    @Override
    public void m_6667_(DamageSource source) {
        super.m_6667_(source);
        watch.onDeath();
    }

    // ---- geo ----
    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // The "main" controller blends changes over 4 ticks. The "puff" controller plays only its
        // triggered "head" and "base" animations.
        controllers.add(new AnimationController<>(this, "main", 4, this::mainState));
        controllers.add(new AnimationController<>(this, "puff", 0, state -> PlayState.STOP)
                .triggerableAnim("head", RawAnimation.begin().thenPlay("spore_puff_head"))
                .triggerableAnim("base", RawAnimation.begin().thenPlay("spore_puff_base")));
    }

    private PlayState mainState(AnimationState<PhyllosensEntity> state) {
        AnimationController<?> ctl = state.getController();
        // Dying overrides the synced state, so DEAD plays even before the server's next sync
        // arrives.
        PhyllosensWatch.State cur = m_21224_() ? PhyllosensWatch.State.DEAD : state();
        // A lock weight above one half selects the locked variant.
        var rawAnim = PhyllosensWatch.animation(cur, peekKind(), lockWeight(1f) > 0.5f);
        int ser = stateSerial();
        if (ser != lastSerial) {
            // A reset needs a serial seen before and an unchanged state; a state change already
            // starts a new animation.
            boolean sameState = lastSerial >= 0 && cur == lastState;
            lastSerial = ser; lastState = cur;
            // A new serial in the same state restarts the animation, unless that
            // state keeps its loop running.
            if (sameState && !PhyllosensWatch.keepsLoop(cur)) ctl.forceAnimationReset();
        }
        // Logs each change of the playing animation's name when the ov.devbridge property is set.
        if (DEV_LOG && ctl.getCurrentAnimation() != null
                && !ctl.getCurrentAnimation().animation().name().equals(lastAnimName)) {
            lastAnimName = ctl.getCurrentAnimation().animation().name();
            System.out.println("[phyllosens-anim] t=" + f_19797_ + " " + cur + " → " + lastAnimName);
        }
        // For the watch and closed loops, an already-playing loop with the expected name continues
        // rather than being set again.
        if (rawAnim == PhyllosensWatch.A_WATCH || rawAnim == PhyllosensWatch.A_CLOSED) {
            if (ctl.getCurrentAnimation() != null
                    && PhyllosensWatch.loopName(cur, peekKind()).equals(ctl.getCurrentAnimation().animation().name())) {
                return PlayState.CONTINUE;
            }
        }
        return state.setAndContinue(rawAnim);
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() { return cache; }

    public Vec3 neckBase() { return TowerNeck.baseWorld(TowerNeck.PHYLLOSENS, m_20182_(), m_146908_()); }
}
