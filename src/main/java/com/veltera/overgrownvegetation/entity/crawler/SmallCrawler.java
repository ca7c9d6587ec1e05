package com.veltera.overgrownvegetation.entity.crawler;

import com.veltera.overgrownvegetation.entity.AcumnesEntity;
import com.veltera.overgrownvegetation.entity.ClientTickTrim;
import com.veltera.overgrownvegetation.entity.DevNames;

import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySelector;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.util.LandRandomPos;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.BlockPathTypes;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Shared base for small ground crawlers: a scurrying stroll in short dashes, optional pack
 * behaviour, soft separation between crawlers, and a client-side body tilt that follows the ground.
 */
public abstract class SmallCrawler extends Monster {

    /** Set by the {@code ov.devbridge} system property. */
    protected static final boolean DEV_HOOKS = Boolean.getBoolean("ov.devbridge");

    /** Scurrying only starts while a player is within this distance. */
    public static final double STROLL_RANGE = 64.0;

    static final float LIFT_TICKS = 4.0F;
    /** Fraction of the bounding-box width within which crawlers push each other apart. */
    static final double SEPARATE_SHARE = 0.45;
    static final double SEPARATE_PUSH = 0.012;

    // Client-only pose state.

    /** Ground tilt (deg) along the body axis, eased toward {@link #tiltGoal}. */
    private float tilt, tiltO;

    /** Vertical offset after a step up or down, eased back to 0. Independent of {@link #tilt}. */
    private float lift, liftO;
    /**
     * NaN marks "no previous sample", so the first client tick never reads a step from an unset
     * height.
     */
    private double lastY = Double.NaN;
    /**
     * Horizontal distance moved over the last tick, in blocks.
     */
    private float moveSpeed, moveSpeedO;

    // Shared pack behavior (opted in via usesPack()).

    /** The pack this crawler is registered with, or null. */
    @Nullable private CrawlerPack pack;

    /** Key of the pack this crawler belongs to; persisted so membership survives reloads. */
    @Nullable private UUID packId;

    /** Ground tilt (deg) that {@link #tilt} eases toward on the client. */
    private float tiltGoal;

    protected SmallCrawler(EntityType<? extends SmallCrawler> type, Level level) {
        super(type, level);
        // Replaces the default move control so the turn-rate cap and turn slowdown apply to every
        // path.
        this.moveControl = new CrawlerMoveControl(this);
        // Never path through water, and avoid its edges.
        this.m_21441_(BlockPathTypes.WATER, -1.0F);
        // A malus of -1 makes water unwalkable for the pathfinder; the positive malus on its
        // border only makes those nodes cost more.
        this.m_21441_(BlockPathTypes.WATER_BORDER, 4.0F);
    }

    // Scurry tuning — subclasses tune the feel via these hooks.

    /** Max heading change per tick (deg). Lower = wider, more committed turns. */
    protected abstract float turnPerTick();

    /** Stroll walk speed modifier. */
    protected abstract double strollSpeed();

    /** Burst dash length range in ticks (lo, hi). */
    protected int[] dashTicks() { return new int[]{10, 30}; }

    /** Pause length range between dashes in ticks (lo, hi). */
    protected int[] pauseTicks() { return new int[]{6, 24}; }

    /** Dash speed for rushing a target. Default 1.0. */
    public double rushSpeed() { return 1.0; }

    /** True while the pack steers this crawler: the pack has a target, or another member leads. */
    public boolean isSteered() {
        // Read once into a local so both checks see the same pack reference.
        CrawlerPack p = this.pack;
        // A lone member leads itself, so it counts as steered only once the pack has a target.
        return p != null && !p.members.isEmpty() && (p.target() != null || p.leader() != this);
    }

    @Override
    protected void m_8099_() {
        // Lower number means higher priority: pack chase and follow outrank the stroll, which only
        // runs when nothing else claims movement.
        this.f_21345_.m_25352_(0, new FloatGoal(this));
        if (usesPack()) {
            this.f_21345_.m_25352_(3, new CrawlerPack.ChaseGoal(this));
            this.f_21345_.m_25352_(5, new CrawlerPack.FollowGoal(this));
        }
        this.f_21345_.m_25352_(6, new ScurryGoal(this));
    }

    // Pack behavior — see the fields above.

    /**
     * True when this creature travels with a pack. Opt-in (default false); when on,
     * {@link #m_8099_} adds the pack's {@link CrawlerPack.ChaseGoal} and {@link CrawlerPack.FollowGoal}.
     */
    protected boolean usesPack() { return false; }

    /** Point to lunge at when attacking {@code target}, or null for none. */
    @Nullable protected Vec3 lungePoint(LivingEntity target) { return null; }

    /** Horde focus gate: is {@code target} prey the pack should pile onto? */
    protected boolean isPackPrey(LivingEntity target) {
        return AcumnesEntity.isPrey(this, target);
    }

    /** Dev switch: the "notarget" dev name disables hunting. */
    boolean huntsDisabled() { return DevNames.has(this, "notarget"); }

    /** Dev switch "nopack", or membership in an external pack, turns off pack ticking. */
    private boolean packDisabled() { return DevNames.has(this, "nopack") || CrawlerPack.inExternal(this); }

    /** Leave the current pack and forget its key. */
    void leaveOwnPack(ServerLevel level) {
        if (pack != null) pack.remove(level, this);
        this.pack = null;
        this.packId = null;
    }

    /** The subscribed pack, or null. */
    @Nullable public CrawlerPack pack() { return pack; }

    /**
     * Keep pack membership current: register under the pack key (joining a nearby pack or minting a
     * new key), prune members, rejoin a nearby pack when left alone, let the leader tick the pack,
     * and adopt the pack's target.
     */
    private void packTick(ServerLevel level) {
        // Adding the entity id staggers the once-per-second membership check across crawlers. A
        // crawler with no pack registers on the very next tick.
        if (pack == null || (this.f_19797_ + this.m_19879_()) % 20 == 0) {
            if (pack == null || !pack.members.contains(this)) { // fresh spawn, or a purge dropped us
                if (packId == null) {
                    CrawlerPack near = CrawlerPack.nearby(level, this, null);
                    // A key read from saved data is kept here, so a reloaded crawler rejoins its
                    // old pack instead of picking one nearby.
                    packId = near != null ? near.id : UUID.randomUUID();
                }
                pack = CrawlerPack.obtain(level, packId, m_6095_());
                pack.add(this);
            }
        }
        CrawlerPack p = pack;
        p.prune(level); // count the living before deciding this straggler is orphaned
        // Checked every 100 ticks, staggered by id like the membership check.
        if (p.size() == 1 && (this.f_19797_ + this.m_19879_()) % 100 == 0) {
            // Alone in the pack: try to join a nearby one.
            CrawlerPack near = CrawlerPack.nearby(level, this, p);
            if (near != null) {
                // Leave the old pack before joining the new one, and move packId along with it so
                // the saved key follows the switch.
                p.remove(level, this);
                near.add(this);
                pack = near;
                packId = near.id;
                p = near;
            }
        }
        // Only the leader ticks the pack, so pack logic runs once per tick rather than once per
        // member. The prey test comes from each caller's own isPackPrey.
        if (p.leader() == this) p.leaderTick(level, this, (v, t) -> v.isPackPrey(t));
        // Horde focus: adopt the pack's target as your own.
        LivingEntity focus = p.target();
        // The focus may be null, which clears this crawler's target. The setter is skipped when
        // nothing changed.
        if (focus != m_5448_()) m_6710_(focus);
    }

    @Override
    protected void m_8024_() {
        super.m_8024_();
        // Pack state is kept on the server only.
        if (usesPack() && !packDisabled() && m_9236_() instanceof ServerLevel level) packTick(level);
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        boolean hurt = super.m_6469_(source, amount);
        // Only damage that actually landed counts, and only from a living attacker that passes the
        // prey gate. The whole pack then turns on that attacker.
        if (hurt && pack != null && source.m_7639_() instanceof LivingEntity attacker && isPackPrey(attacker)) {
            pack.setTarget(attacker);
        }
        return hurt;
    }

    /** Leave the pack on any removal. */
    @Override
    public void m_142687_(Entity.RemovalReason reason) {
        // Every removal reason drops membership, unloading included. packId stays set and is
        // saved, so a reload rejoins under the same key.
        if (pack != null && m_9236_() instanceof ServerLevel level) pack.remove(level, this);
        super.m_142687_(reason);
    }

    // Pack key across reloads.

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        if (packId != null) tag.m_128362_("OvPack", packId);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // With no "OvPack" tag, packId stays null and the first pack tick picks or mints a key.
        if (tag.m_128403_("OvPack")) packId = tag.m_128342_("OvPack");
    }

    // Body and head are pinned to the facing; the turn rate in CrawlerMoveControl decides how fast
    // the facing changes.

    protected float m_5632_(float walkRate, float tick) {
        this.f_20883_ = this.m_146908_();
        this.f_20885_ = this.m_146908_();
        return tick;
    }

    @Override
    public int m_8085_() {
        return 0; // head never turns away from the body
    }

    /** Snap the facing, body and head rotations (current and previous) to {@code yw}. */
    public void snapFacing(float yw) {
        // Setting the previous rotations too stops render interpolation from sweeping in from the
        // old angle.
        this.m_146922_(yw);
        this.f_19859_ = yw;
        this.f_20883_ = yw;
        this.f_20884_ = yw;
        this.f_20885_ = yw;
        this.f_20886_ = yw;
    }

    // Skipped on client ticks trimmed by ClientTickTrim.
    @Override public boolean m_5830_() { return !ClientTickTrim.skip(this) && super.m_5830_(); }

    @Override
    protected boolean m_20073_() {
        // Far away on the client: only report whether it is in water, without fluid handling.
        if (ClientTickTrim.farOnClient(this)) return this.m_20069_();
        return super.m_20073_();
    }

    @Override protected void m_147225_() { if (!ClientTickTrim.skip(this)) super.m_147225_(); }
    @Override protected void m_147226_() { if (!ClientTickTrim.skip(this)) super.m_147226_(); }

    /**
     * Crawlers push each other apart with a small horizontal nudge instead of full collision;
     * other entities are pushed as usual, and cramming damage follows {@code maxEntityCramming}.
     */
    @Override
    protected void m_6138_() {
        Level level = this.m_9236_();
        if (level.m_5776_()) {
            // Client: only push when trimming is off or a player touches this crawler.
            if (!ClientTickTrim.enabled || ClientTickTrim.anyPlayerTouching(this)) super.m_6138_();
            return;
        }

        List<Entity> pushers = level.m_6249_(this, this.m_20191_(), EntitySelector.m_20421_(this));
        if (pushers.isEmpty()) return;

        int crammers = 0;
        // Only non-crawler entities that are not passengers count toward cramming. Crawlers piling
        // on each other never cause cramming damage.
        for (Entity e : pushers) if (!(e instanceof SmallCrawler) && !e.m_20159_()) crammers++;
        int cap = level.m_46469_().m_46215_(GameRules.f_46149_);
        // A cap of 0 turns cramming off. crammers > cap - 1 means at least cap others. With cap 24
        // and 24 others, each tick has a 1-in-4 chance of 6 cramming damage.
        if (cap > 0 && crammers > cap - 1 && this.f_19796_.m_188503_(4) == 0) {
            this.m_6469_(this.m_269291_().m_269354_(), 6.0F);
        }

        // Separation radius, for example 0.6 wide × 0.45 = 0.27 blocks. Distances are compared
        // squared to skip the root.
        double w = this.m_20205_() * SEPARATE_SHARE;
        double pushX = 0, pushZ = 0;
        for (Entity e : pushers) {
            if (e instanceof SmallCrawler) {
                double dx = this.m_20185_() - e.m_20185_();
                double dz = this.m_20189_() - e.m_20189_();
                double d2 = dx * dx + dz * dz;
                if (d2 >= w * w) continue;
                if (d2 < 1.0e-6) { // dead overlap: break the tie with a random bearing
                    float a = this.f_19796_.m_188501_() * Mth.TWO_PI;
                    dx = Mth.m_14089_(a);
                    dz = Mth.m_14031_(a);
                    // The random bearing is already a unit vector, so d2 = 1 keeps the division
                    // below a no-op.
                    d2 = 1.0;
                }
                double d = Math.sqrt(d2);
                // Unit vectors away from each close crawler are summed, so every neighbour weighs
                // the same whatever its distance.
                pushX += dx / d;
                pushZ += dz / d;
            } else {
                this.m_7324_(e); // non-crawler entities still bump back
            }
        }
        // The sum is normalized, so the push is always 0.012 per tick however many neighbours
        // there are. Neighbours on opposite sides cancel out and give no push.
        double len = Math.sqrt(pushX * pushX + pushZ * pushZ);
        if (len > 1.0e-6) {
            double push = 0.012; // a small nudge
            this.m_5997_(pushX / len * push, 0, pushZ / len * push);
        }
    }

    // Client-side body-pose state: ground tilt along the facing, a lift offset after steps, and the
    // horizontal move speed.

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (this.m_9236_().m_5776_()) tickClientPose();
    }

    /** Reused scratch position for ground sampling. */
    private final BlockPos.MutableBlockPos groundPos = new BlockPos.MutableBlockPos();

    /** Client tilt/lift/speed update — see {@link #tilt}. */
    private void tickClientPose() {
        this.tiltO = this.tilt;
        this.liftO = this.lift;
        this.moveSpeedO = this.moveSpeed;
        double dx = this.m_20185_() - this.f_19854_;
        double dz = this.m_20189_() - this.f_19856_;
        this.moveSpeed = (float) Math.sqrt(dx * dx + dz * dz);

        double baseY = this.m_20186_();
        if (!Double.isNaN(this.lastY) && this.m_20096_()) {
            double level = baseY - this.lastY;
            // On the ground, a height change between 0.3 and 1.3 is treated as a step. The lift
            // cancels it so the drawn body starts at the old height. A 1.0 step eases back at 0.25
            // per tick, taking 4 ticks.
            if (Math.abs(level) > 0.3 && Math.abs(level) < 1.3) this.lift -= (float) level; // offset the step, then ease out
        }
        this.lastY = baseY;
        this.lift = approach(this.lift, 0, 0.25F);

        // Ground tilt only while a player is nearby, since sampling reads block collision shapes.
        // Re-aim every 4th tick; the ease below leans into whatever goal it last saw.
        if ((this.f_19797_ + this.m_19879_() & 3) == 0) {
            this.tiltGoal = playerWithin(TILT_RANGE) ? groundTilt() : 0;
        }
        // Closes 35% of the remaining gap each tick, for example 0 → 7 → 11.55 toward a goal of
        // 20.
        this.tilt += (this.tiltGoal - this.tilt) * TILT_RATE;
    }

    /** Steps {@code value} toward {@code target} by at most {@code rate}, never overshooting. */
    private static float approach(float value, float target, float rate) {
        return value > target ? Math.max(target, value - rate) : Math.min(target, value + rate);
    }

    /** Ground tilt (deg): the slope between the ground heights ahead of and behind the body along
     *  the body's facing. Airborne, the current tilt decays toward level; a tip without ground
     *  gives 0. */
    private float groundTilt() {
        // Returned as the goal, so the tilt keeps shrinking by 10% at each re-aim until the
        // crawler lands.
        if (!this.m_20096_()) return this.tilt * 0.9F; // airborne: decay toward level
        float yRad = this.f_20883_ * (float) (Math.PI / 180);
        // Forward vector for a Minecraft yaw: (-sin, cos).
        double fx = -Mth.m_14031_(yRad), fz = Mth.m_14089_(yRad);
        double r = bodyHalfLength();
        double nose = groundAt(this.m_20185_() + fx * r, this.m_20189_() + fz * r);
        double tail = groundAt(this.m_20185_() - fx * r, this.m_20189_() - fz * r);
        if (Double.isNaN(nose) || Double.isNaN(tail)) return 0;
        // Slope over the full body length 2r. With r = 0.5 and the nose 1 block higher, atan2(1,
        // 1) = 45°, which clamps to 40.
        return Mth.m_14036_((float) Math.toDegrees(Math.atan2(nose - tail, r * 2)), -TILT_MAX, TILT_MAX);
    }

    /** Half the body length (blocks) — how far the tilt samples sit on each side of center. */
    protected double bodyHalfLength() { return 0.5; }

    /** Topmost collision top face at (x, z) within 1.2 blocks above or below the current Y, or NaN. */
    private double groundAt(double x, double z) {
        Level level = this.m_9236_();
        int bx = Mth.m_14107_(x), bz = Mth.m_14107_(z);
        double feet = this.m_20186_();
        BlockPos.MutableBlockPos mp = this.groundPos;
        // Scans top-down so the highest surface in range is found first.
        for (int y = Mth.m_14107_(feet + 1.2); y >= Mth.m_14107_(feet - 1.2); y--) {
            mp.m_122178_(bx, y, bz);
            VoxelShape shape = level.m_8055_(mp).m_60812_(level, mp);
            // Blocks without collision, such as air or plants, give no ground.
            if (shape.m_83281_()) continue;
            double top = y + shape.m_83297_(Direction.Axis.Y);
            // A top above feet + 1.2, for example a full block in the highest cell, is skipped and
            // the scan goes lower.
            if (top <= feet + 1.2) return top;
        }
        return Double.NaN;
    }

    static final float TILT_MAX = 40f;
    static final float TILT_RATE = 0.35f; // per-tick ease toward the slope
    /** Ground tilt is only sampled while a player is within this distance. */
    static final double TILT_RANGE = 48;

    /** Smoothed ground tilt (deg) interpolated to this frame. */
    public float tilt(float partialTick) { return Mth.m_14179_(partialTick, this.tiltO, this.tilt); }
    /** Smoothed lift to this frame. */
    public float lift(float partialTick) { return Mth.m_14179_(partialTick, this.liftO, this.lift); }
    /** Smoothed horizontal speed to this frame (blocks/tick). */
    public float clientMoveSpeed(float partialTick) { return Mth.m_14179_(partialTick, this.moveSpeedO, this.moveSpeed); }

    /** True if any player is within {@code radius} of this entity. */
    public boolean playerWithin(double radius) {
        double r2 = radius * radius;
        for (Player player : this.m_9236_().m_6907_()) {
            if (player.m_20280_(this) <= r2) return true;
        }
        return false;
    }

    /** Move control that caps the turn rate at {@link #turnPerTick} and slows the mob while turning. */
    static final class CrawlerMoveControl extends MoveControl {
        private final SmallCrawler crawler;

        CrawlerMoveControl(SmallCrawler crawler) {
            super(crawler);
            this.crawler = crawler;
        }

        @Override
        public void m_8126_() {
            // Read before the vanilla step, which moves the f_24981_ off MOVE_TO and turns the
            // mob itself. The capped turn below starts from the heading before that.
            boolean moving = this.operation == MoveControl.Operation.MOVE_TO;
            float yRot = this.f_24974_.m_146908_();
            double wx = this.wantedX;
            double wz = this.wantedZ;
            // Vanilla movement first; heading and speed are adjusted below.
            super.m_8126_();
            if (!moving) return;
            double ddx = wx - this.f_24974_.m_20185_();
            double ddz = wz - this.f_24974_.m_20189_();
            if (ddx * ddx + ddz * ddz < 1.0e-6) return; // arrived

            // Turn from the previous heading toward the target, at most turnPerTick degrees.
            float desired = (float) (Mth.m_14136_(ddz, ddx) * Mth.RAD_TO_DEG) - 90f;
            float step = crawler.turnPerTick();
            // Wrapped into ±180 so the turn always takes the shorter side.
            float diff = Mth.m_14177_(desired - yRot);
            float newYaw = yRot + Mth.m_14036_(diff, -step, step);
            this.f_24974_.m_146922_(newYaw);
            // Full speed while facing the target, slower the further off the heading is, floored at 0.15.
            float off = Math.abs(Mth.m_14177_(desired - newYaw));
            // cos of the remaining error, for example 60° off gives half speed. Near 90° the floor
            // of 0.15 keeps the mob creeping forward while it turns.
            float face = off >= 90f ? 0.15f : Math.max(0.15f, Mth.m_14089_(off * Mth.DEG_TO_RAD));
            // Scales the speed the vanilla step has just set.
            this.f_24974_.m_7910_(this.f_24974_.m_6113_() * face);
        }
    }

    /** Stroll goal — a few short dashes to random nearby land spots with pauses between them. */
    public static class ScurryGoal extends Goal {
        protected final SmallCrawler mob;
        private int bursts;
        private int t;
        private boolean dashing;

        public ScurryGoal(SmallCrawler mob) {
            this.mob = mob;
            // The MOVE flag makes this goal yield movement to the pack goals.
            this.m_7021_(EnumSet.of(Goal.Flag.MOVE));
        }

        @Override
        public boolean m_8036_() {
            if (mob.isSteered() || mob.m_20160_() || mob.m_5448_() != null) return false;
            if (DevNames.noStroll(mob)) return false;
            // Random gate of roughly one start per 40 ticks' worth of checks. The player scan runs
            // last because it walks every player.
            if (mob.m_217043_().m_188503_(this.m_186073_(40)) != 0) return false;
            return mob.playerWithin(STROLL_RANGE);
        }

        @Override
        public boolean m_8045_() {
            return bursts > 0 && !mob.isSteered() && mob.m_5448_() == null;
        }

        @Override
        public void m_8056_() {
            // 2 to 5 dashes per stroll.
            bursts = 2 + mob.m_217043_().m_188503_(4);
            startDash();
        }

        @Override
        public void m_8041_() {
            mob.m_21573_().m_26573_();
            bursts = 0;
        }

        @Override
        public boolean m_183429_() {
            // Ticked every game tick, so t counts real ticks.
            return true;
        }

        @Override
        public void m_8037_() {
            // Advance when the timer runs out, or early once a dash's path is done.
            if (--t > 0 && (!dashing || !mob.m_21573_().m_26571_())) return;
            if (dashing) {
                mob.m_21573_().m_26573_();
                dashing = false;
                int[] p = mob.pauseTicks();
                // Inclusive range, for example 6..24 gives 6 + nextInt(19). max(1, …) keeps
                // nextInt's bound positive if hi < lo.
                t = p[0] + mob.m_217043_().m_188503_(Math.max(1, p[1] - p[0] + 1));
                // A burst is used up only by a finished dash, and the goal ends at 0.
                bursts--;
            } else {
                startDash();
            }
        }

        /** One burst: path to a fresh random spot for a jittered duration. */
        private void startDash() {
            Vec3 spot = pickSpot();
            int[] d = mob.dashTicks();
            t = d[0] + mob.m_217043_().m_188503_(Math.max(1, d[1] - d[0] + 1));
            dashing = spot != null && mob.m_21573_().m_26519_(spot.f_82479_, spot.f_82480_, spot.f_82481_, mob.strollSpeed());
            // A failed pick uses up no burst, so the goal can keep re-rolling every 10 ticks while
            // it continues.
            if (!dashing) t = 10; // no reachable spot — wait a beat and re-roll
        }

        @Nullable
        protected Vec3 pickSpot() {
            // Up to 8 blocks horizontally and 3 vertically.
            return LandRandomPos.m_148488_(mob, 8, 3);
        }
    }
}
