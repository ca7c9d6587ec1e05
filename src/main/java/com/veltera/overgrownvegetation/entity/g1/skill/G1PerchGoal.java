/*
 * Runs a wall-hanging ambush as a five-phase state machine (SEEK, CLIMB, HANG, WINDUP, FALL).
 * m_8036_ picks a Spot, either a forced one from takeForcedPerch or the nearest climbable face
 * from findSpot when the mob is calm and off cooldown. m_8056_ then derives hangAt and wallYaw
 * from that Spot and paths toward it, and m_8037_ advances one phase step per call. hold pins the
 * mob at hangAt while hanging and winding up, release launches it with pounceVelocity, and land
 * deals the hit and sets done. spot, prey, hangAt, wallYaw and phaseTicks carry state between
 * these calls, and m_8041_ clears the perch state and draws the next cooldown.
 */
package com.veltera.overgrownvegetation.entity.g1.skill;

import com.veltera.overgrownvegetation.entity.DevelopedParasitized;
import com.veltera.overgrownvegetation.entity.g1.G1TargetGoal;
import com.veltera.overgrownvegetation.perf.ChunkEdgeGuard;
import com.veltera.overgrownvegetation.registry.ModBlocks;
import com.veltera.overgrownvegetation.registry.ModParticles;

import java.util.EnumSet;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * 攀爬吊伏——G1 的被动伏击。平静时在近处找一段能贴上去的垂直面，爬到吊伏高度，
 * 以倒挂姿态(HANG_IDLE)静止等猎物，猎物进入身下范围时窝身蓄力，再松手下坠扑向猎物。
 *   - 受击即松手落地，松手后一段时间免摔伤；
 *   - 长时间吊伏不下（一直没等到猎物）也会松手。
 */
public class G1PerchGoal extends Goal {

    /** 平静判定半径——周围平静才允许找点吊伏。 */
    static final double CALM_RADIUS = 8.0;
    /** 找点水平半径与间隔（格）。 */
    static final int SEARCH_RADIUS = 5;
    /**
     * nextSearchAt is pushed forward by this amount before the calm check, so a failed calm check
     * also waits 40 ticks before the next scan.
     */
    static final int SEARCH_INTERVAL = 40;
    /** 可攀爬高度门槛（方块数）：可吊伏高度限于 3..8 格。 */
    public static final int MIN_CLIMB = 3;
    /**
     * Besides capping the hang height, this bounds climbable's loop (i up to MAX_CLIMB + 1) and
     * sets the lower edge of preyBelow's box at MAX_CLIMB + 2 below the mob.
     */
    public static final int MAX_CLIMB = 8;
    /** 走向墙面的超时、以及爬墙的守卫超时（tick）。 */
    static final int SEEK_TIMEOUT = 8 * 20;
    /**
     * enter resets phaseTicks, so SEEK gets its own 160-tick budget and CLIMB gets a separate
     * 240-tick budget.
     */
    static final int CLIMB_TIMEOUT = 12 * 20;
    /** 走向/爬墙阶段的平静判定半径（不平静即中断）。 */
    static final double ABORT_RADIUS = 4.0;
    /** 单次吊伏上限（~30s）即便没窝到人也松手。 */
    public static final int MAX_HANG = 30 * 20;
    /** 吊伏期菌尘粒子间隔（tick）。 */
    static final int DUST_INTERVAL = 30;
    /** 松手冷却区间（tick）。 */
    static final int COOLDOWN_MIN = 20 * 20;
    /**
     * m_8041_ adds COOLDOWN_MIN plus a random draw bounded by COOLDOWN_MAX - COOLDOWN_MIN + 1, so
     * readyAt lands 400 to 800 ticks after the goal stops.
     */
    static final int COOLDOWN_MAX = 40 * 20;

    // === 窝身落地（松手后的下坠扑杀）===
    /** 吊伏时搜猎物的水平半径。 */
    public static final double POUNCE_RANGE = 6.0;
    public static final double DROP_RADIUS = 2.0;
    /** 最小下坠高度：猎物离得过近（不够高）不窝。 */
    static final double MIN_DROP = 2.0;
    /** 窝身蓄力 tick 数。 */
    public static final int WINDUP = 10;
    /** 下坠超时兜底（tick）：贴地/入水落地，超出即强制落地。 */
    static final int FALL_TIMEOUT = 80;
    /** 模拟法求初速水平分量上限（格/刻）：再远用满力扑。 */
    static final double POUNCE_SPEED_MAX = 0.9;
    /** 落地 AoE 水平命中范围。 */
    static final double LAND_REACH = 0.7;
    /**
     * land applies slowness to each hit prey for LAND_SLOW_TICKS; LAND_RECOVER is how long
     * holdAction keeps LEAP_RECOVER after landing.
     */
    public static final int LAND_SLOW_TICKS = 20;
    public static final int LAND_RECOVER = 16;

    /**
     * The phases only move forward: SEEK to CLIMB to HANG to WINDUP to FALL. HANG can also skip
     * WINDUP and go straight to FALL through release(null).
     */
    private enum Phase { SEEK, CLIMB, HANG, WINDUP, FALL }

    private final DevelopedParasitized mob;
    private Phase phase = Phase.SEEK;
    /**
     * Game time before which m_8036_ will not search. It is set only in m_8041_ and cleared by
     * resetCooldown.
     */
    private long readyAt;
    private long nextSearchAt;
    @Nullable private Spot spot;
    private int phaseTicks;
    /**
     * A snapshot of hurtCount at start. CLIMB and HANG compare against it to detect a hit taken
     * since the goal began.
     */
    private int hurtAtStart;
    /**
     * Set when any phase aborts or land finishes; m_8045_ keeps the goal running only while this
     * is false.
     */
    private boolean done;
    /** 锁定的贴附点：贴墙站位 + 墙面朝向 + 目标吊伏高度(=站位以上格数)。 */
    public record Spot(BlockPos stand, Direction toWall, int climb) {}
    /** 落地扑击目标（WINDUP 前锁定，松手时朝它扑）。 */
    @Nullable private LivingEntity prey;
    /** 吊伏中心（爬墙目的地 / 悬停锚点）。 */
    private Vec3 hangAt = Vec3.f_82478_;
    /** 吊伏朝向（贴墙那一面；窝身/掉落沿用）。 */
    private float wallYaw;

    public G1PerchGoal(DevelopedParasitized mob) {
        this.mob = mob;
        this.m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK, Goal.Flag.JUMP));
    }

    @Override
    public boolean m_8036_() {
        // These checks come first, so even a forced perch is refused while the mob is stunned,
        // evolving or already busy with a non-zero action.
        if (!mob.m_6084_() || mob.isEvolving() || mob.isStunned() || mob.m_20159_()
                || mob.action() != 0) {
            return false;
        }
        // 强制吊伏点优先，不受冷却与平静判定限制。
        Spot forced = mob.takeForcedPerch();
        if (forced != null) {
            this.spot = forced;
            return true;
        }
        long now = mob.m_9236_().m_46467_();
        // The search interval is only consumed once the cheaper time and ground checks pass.
        if (now < readyAt || now < nextSearchAt || !mob.m_20096_()) return false;
        nextSearchAt = now + SEARCH_INTERVAL;
        if (!mob.calm(CALM_RADIUS)) return false;
        spot = findSpot();
        return spot != null;
    }

    @Override
    public boolean m_8045_() {
        // Phases end the goal only by setting done.
        return !done && mob.m_6084_();
    }

    /** 重置冷却/搜点计时，立刻可重新找点贴墙。 */
    public void resetCooldown() {
        // Both timers are compared against game time, so zero makes the next m_8036_ call eligible
        // at once.
        this.readyAt = 0;
        this.nextSearchAt = 0;
    }

    @Override
    public boolean m_183429_() { return true; }

    @Override
    public void m_8056_() {
        this.done = false;
        this.prey = null;
        this.hurtAtStart = mob.hurtCount();
        Spot s = spot;
        // m_8056_ dereferences spot without a null check, so it relies on m_8036_ having just
        // returned true with spot set.
        this.wallYaw = s.toWall().m_122435_();
        // The initial hangAt is the computed hang centre at the target height. CLIMB later
        // overwrites it with the mob's real position.
        this.hangAt = center(s, s.climb());
        enter(Phase.SEEK);
        // The mob paths to the hang column's x and z but at the stand block's y, so it walks to
        // the foot of the wall.
        mob.m_21573_().m_26519_(hangAt.f_82479_, s.stand().m_123342_(), hangAt.f_82481_, 1.0);
    }

    @Override
    public void m_8041_() {
        mob.setPerched(false);
        mob.m_21573_().m_26573_();
        int id = mob.action();
        // Only this goal's own moves are cleared. LEAP_RECOVER, set by land through holdAction, is
        // not in this list and outlives the stop.
        if (id == G1Move.HANG_IDLE.id() || id == G1Move.DROP_WINDUP.id() || id == G1Move.DROP.id()) {
            mob.setAction(0);
        }
        this.readyAt = mob.m_9236_().m_46467_() + COOLDOWN_MIN + mob.m_217043_().m_188503_(COOLDOWN_MAX - COOLDOWN_MIN + 1);
        this.spot = null;
    }

    private void enter(Phase p) {
        this.phase = p;
        this.phaseTicks = 0;
    }

    @Override
    public void m_8037_() {
        Spot s = this.spot;
        // A cleared spot or a non-server level ends the goal at once; the phase code below needs a
        // ServerLevel.
        if (s == null || !(mob.m_9236_() instanceof ServerLevel level)) { done = true; return; }
        phaseTicks++;
        switch (phase) {
            case SEEK -> {
                double ddx = hangAt.f_82479_ - mob.m_20185_(), ddz = hangAt.f_82481_ - mob.m_20189_();
                if (ddx * ddx + ddz * ddz < 0.8 * 0.8) { // 已到墙根（水平 0.8 格内，衔接 CLIMB 爬墙）
                    mob.m_21573_().m_26573_();
                    enter(Phase.CLIMB);
                } else if (phaseTicks > SEEK_TIMEOUT || !mob.calm(ABORT_RADIUS)) {
                    done = true;
                } else if (mob.m_21573_().m_26571_()) {
                    mob.m_21573_().m_26573_();
                    mob.m_21566_().m_6849_(hangAt.f_82479_, mob.m_20186_(), hangAt.f_82481_, 1.0);
                }
            }
            case CLIMB -> {
                // 贴墙：朝墙格中心推进。
                BlockPos wall = s.stand().m_121945_(s.toWall());
                mob.m_21566_().m_6849_(wall.m_123341_() + 0.5, mob.m_20186_(), wall.m_123343_() + 0.5, 1.0);
                // A 0.05 tolerance lets a mob that stops just under stand.y + climb still count as
                // arrived.
                if (mob.m_20186_() >= s.stand().m_123342_() + s.climb() - 0.05) {
                    mob.setPerched(true);
                    mob.setAction(G1Move.HANG_IDLE.id());
                    // hangAt is re-anchored to where the mob actually ended up, so hold pins it
                    // there rather than snapping it to the computed centre.
                    hangAt = new Vec3(mob.m_20185_(), mob.m_20186_(), mob.m_20189_());
                    enter(Phase.HANG);
                } else if (phaseTicks > CLIMB_TIMEOUT || mob.hurtCount() != hurtAtStart || !mob.calm(ABORT_RADIUS)) {
                    done = true; // 爬不动 / 被惊扰：原地松手
                }
            }
            case HANG -> {
                hold();
                // With DUST_INTERVAL 30, the dust and sound fire on phase ticks 1, 31, 61 and so
                // on, starting on the first hanging tick.
                if (phaseTicks % DUST_INTERVAL == 1) {
                    dust(level, 6);
                    level.m_6263_(null, mob.m_20185_(), mob.m_20186_(), mob.m_20189_(),
                            SoundEvents.f_12435_, SoundSource.HOSTILE, 0.35f, 0.6f);
                }
                // The hurt check runs before the prey scan. A hit on the same tick as a sighting
                // therefore drops with no target and only a small push off the wall.
                if (mob.hurtCount() != hurtAtStart) { release(null); return; } // 被打下来：松手
                // preyBelow does entity and line-of-sight queries, so it runs only every fifth
                // tick.
                if (phaseTicks % 5 == 0) {
                    LivingEntity prey = preyBelow(level);
                    if (prey != null) {
                        this.prey = prey;
                        mob.m_6710_(prey); // 设为攻击目标
                        mob.setAction(G1Move.DROP_WINDUP.id());
                        enter(Phase.WINDUP);
                        return;
                    }
                }
                // After 600 hanging ticks with no prey found, the mob lets go with no target.
                if (phaseTicks > MAX_HANG) release(null);
            }
            case WINDUP -> {
                hold();
                // Windup effects play twice, on ticks 1 and 6. The release follows on tick 10.
                if (phaseTicks == 1 || phaseTicks == 6) {
                    dust(level, 12);
                    level.m_6263_(null, mob.m_20185_(), mob.m_20186_(), mob.m_20189_(),
                            SoundEvents.f_12435_, SoundSource.HOSTILE, 0.8f, 1.4f);
                }
                // The prey is the one locked during HANG, and release checks again that it is
                // still alive.
                if (phaseTicks >= WINDUP) release(prey);
            }
            case FALL -> {
                mob.m_146922_(wallYaw); // 下坠不随朝向转身
                // Ground or water contact is ignored for the first two ticks, which avoids an
                // instant landing while the mob is still at the wall's base. FALL_TIMEOUT forces a
                // landing after 80 ticks.
                if ((phaseTicks > 2 && (mob.m_20096_() || mob.m_20069_())) || phaseTicks > FALL_TIMEOUT) {
                    land(level);
                }
            }
        }
    }

    /** 吊伏静止：清寻路、清速度、钉住坐标，并把身体/头朝向锁到墙面。 */
    private void hold() {
        mob.m_21573_().m_26573_();
        mob.m_20256_(Vec3.f_82478_);
        // The mob is teleported back only when it drifts more than 0.1 blocks from hangAt (squared
        // distance above 0.01).
        if (mob.m_20182_().m_82557_(hangAt) > 0.01) mob.m_6034_(hangAt.f_82479_, hangAt.f_82480_, hangAt.f_82481_);
        mob.m_146922_(wallYaw);
        mob.m_5618_(wallYaw);
        mob.f_20885_ = wallYaw;
    }

    /** 松手下坠：免摔伤、置动作槽；有猎物时按模拟初速扑向猎物，否则轻推离墙。 */
    private void release(@Nullable LivingEntity target) {
        mob.setPerched(false);
        // The fall-damage grace of 100 ticks is longer than FALL_TIMEOUT (80), so it covers the
        // whole fall.
        mob.noFallDamageFor(100);
        mob.setAction(G1Move.DROP.id());
        Vec3 v;
        if (target != null && target.m_6084_()) {
            double dx = target.m_20185_() - mob.m_20185_(), dz = target.m_20189_() - mob.m_20189_();
            double h = Math.sqrt(dx * dx + dz * dz);
            // Drop height is floored at 1 so pounceVelocity always simulates some fall, even when
            // the prey is level with or above the mob.
            double drop = Math.max(1.0, mob.m_20186_() - target.m_20186_());
            v = pounceVelocity(dx, dz, h, drop);
        } else {
            // Without a live target, the mob gets a 0.12 horizontal push opposite toWall, away
            // from the wall. If spot is null it falls back to NORTH.
            Direction d = spot != null ? spot.toWall().m_122424_() : Direction.NORTH;
            v = new Vec3(d.m_122429_() * 0.12, 0, d.m_122431_() * 0.12);
        }
        mob.m_20256_(v);
        mob.hasImpulse = true;
        enter(Phase.FALL);
    }

    /** 模拟下落 drop 格所需刻数（最多 60），再按水平阻尼求这段时间内飞 h 格的初速（封顶 POUNCE_SPEED_MAX）。 */
    public static Vec3 pounceVelocity(double dx, double dz, double h, double drop) {
        // A horizontal distance near zero returns zero velocity, which avoids dividing by h.
        if (h < 1e-3) return Vec3.f_82478_;
        double y = 0, vy = 0;
        int t = 0;
        // Steps vertical motion as gravity 0.08 then drag 0.98 until y passes -drop or 60 ticks
        // pass. For drop 3, y reaches about -3.35 at t = 9.
        while (y > -drop && t < 60) { vy = (vy - 0.08) * 0.98; y += vy; t++; }
        // k is the distance covered per unit of starting speed over t ticks with 0.91 horizontal
        // drag per tick, i.e. the sum of 0.91^i. For t = 9, k ≈ (1 - 0.428) / 0.09 ≈ 6.36.
        double k = (1 - Math.pow(0.91, t)) / 0.09;
        // For h = 4, s = 4 / 6.36 ≈ 0.63. For h = 6, 6 / 6.36 ≈ 0.94 is capped to 0.9, so the
        // pounce falls short.
        double s = Math.min(POUNCE_SPEED_MAX, h / k);
        return new Vec3(dx / h * s, 0, dz / h * s);
    }

    /** 落地：攻击身边猎物并减速，扬起落地尘土。 */
    private void land(ServerLevel level) {
        // Hit box is the mob's own box grown by 0.7 horizontally and 0.25 vertically. Every prey
        // inside is checked, not just the locked target.
        AABB box = mob.m_20191_().m_82377_(LAND_REACH, 0.25, LAND_REACH);
        for (LivingEntity t : level.m_45976_(LivingEntity.class, box)) {
            if (!G1TargetGoal.isPrey(mob, t)) continue;
            // Slowness is applied only when the m_7327_ call returns true for that entity.
            if (!mob.m_7327_(t)) continue;
            t.m_147207_(new MobEffectInstance(MobEffects.f_19597_, LAND_SLOW_TICKS, 0), mob);
        }
        level.m_6263_(null, mob.m_20185_(), mob.m_20186_(), mob.m_20189_(),
                SoundEvents.f_12040_, SoundSource.HOSTILE, 1.0f, 0.6f);
        // The block sampled is 0.2 below the feet. Particles are skipped when that block is empty.
        BlockState ground = level.m_8055_(BlockPos.m_274561_(mob.m_20185_(), mob.m_20186_() - 0.2, mob.m_20189_()));
        if (!ground.m_60795_()) {
            level.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, ground),
                    mob.m_20185_(), mob.m_20186_() + 0.1, mob.m_20189_(), 12, 0.5, 0.05, 0.5, 0.05);
        }
        // LEAP_RECOVER holds for 16 ticks, and setting done ends the goal on the next continue
        // check.
        mob.holdAction(G1Move.LEAP_RECOVER, LAND_RECOVER);
        done = true;
    }

    /** 现场大气：原地撒点菌尘（SPORE_JET）+ 一小撮 CURLED_FERN 方块粉尘。 */
    private void dust(ServerLevel level, int count) {
        level.m_8767_(ModParticles.SPORE_JET.get(),
                mob.m_20185_(), mob.m_20186_() - 0.1, mob.m_20189_(), count, 0.4, 0.1, 0.4, 0.0);
        level.m_8767_(new BlockParticleOption(ParticleTypes.f_123814_,
                        ModBlocks.OVERGROWN_CURLED_FERN.get().m_49966_()),
                mob.m_20185_(), mob.m_20186_() - 0.1, mob.m_20189_(), Math.max(2, count / 3),
                0.4, 0.1, 0.4, 0.0);
    }

    /** 扫身下范围，取够高、可见且水平最近的猎物。 */
    @Nullable
    private LivingEntity preyBelow(ServerLevel level) {
        // Vertical span runs from MAX_CLIMB + 2 below the mob up to the mob's own y, since
        // MIN_DROP - 2 cancels the +2. The horizontal extent is a square that the distance check
        // below narrows to a circle.
        AABB box = new AABB(mob.m_20185_() - POUNCE_RANGE, mob.m_20186_() - MAX_CLIMB - 2, mob.m_20189_() - POUNCE_RANGE,
                mob.m_20185_() + POUNCE_RANGE, mob.m_20186_() - MIN_DROP + 2, mob.m_20189_() + POUNCE_RANGE);
        LivingEntity best = null;
        double bd = Double.MAX_VALUE;
        for (LivingEntity t : level.m_45976_(LivingEntity.class, box)) {
            if (!G1TargetGoal.isPrey(mob, t)) continue;
            double drop = mob.m_20186_() - t.m_20186_();
            if (drop < MIN_DROP) continue; // 不够高，不窝
            double dx = t.m_20185_() - mob.m_20185_(), dz = t.m_20189_() - mob.m_20189_();
            double d2 = dx * dx + dz * dz;
            // The d2 >= bd test keeps the first-found prey on ties. It also runs before the
            // line-of-sight check, so farther candidates skip that query.
            if (d2 > POUNCE_RANGE * POUNCE_RANGE || d2 >= bd) continue;
            if (!mob.m_21574_().m_148306_(t)) continue; // 需有视线
            best = t; bd = d2;
        }
        return best;
    }

    /** 贴墙吊伏中心：墙格 (stand + 朝墙一格)，按体宽退到墙前。 */
    private Vec3 center(Spot s, int climbed) {
        BlockPos wall = s.stand().m_121945_(s.toWall());
        // push puts the mob's near edge 0.02 in front of the wall face. Width 0.6 gives push 0.82,
        // so the centre sits 0.32 out from the face.
        double push = 0.5 + mob.m_20205_() * 0.5 + 0.02;
        return new Vec3(wall.m_123341_() + 0.5 - s.toWall().m_122429_() * push,
                s.stand().m_123342_() + climbed,
                wall.m_123343_() + 0.5 - s.toWall().m_122431_() * push);
    }

    /** 在身侧 5 格内找离得最近的可爬垂直面。 */
    @Nullable
    private Spot findSpot() {
        BlockPos origin = mob.m_20183_();
        Spot best = null;
        double bd = Double.MAX_VALUE;
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int dx = -SEARCH_RADIUS; dx <= SEARCH_RADIUS; dx++) {
            for (int dz = -SEARCH_RADIUS; dz <= SEARCH_RADIUS; dz++) {
                double h2 = dx * dx + dz * dz;
                // Cells no closer than the current best, or outside the radius-5 circle, are
                // skipped before any block queries.
                if (h2 >= bd || h2 > SEARCH_RADIUS * SEARCH_RADIUS) continue;
                p.m_122178_(origin.m_123341_() + dx, origin.m_123342_(), origin.m_123343_() + dz);
                for (Direction d : Direction.Plane.HORIZONTAL) {
                    int climb = climbable(mob, p, d);
                    if (climb < MIN_CLIMB) continue;
                    // The hang height is a random value from 3 to 8 drawn from MIN_CLIMB plus a
                    // bound-6 roll, capped by what the wall allows. p.m_7949_ is stored so the
                    // Spot doesn't keep the reused mutable position.
                    best = new Spot(p.m_7949_(), d, Math.min(climb, MIN_CLIMB + mob.m_217043_().m_188503_(6)));
                    bd = h2;
                    // Only the first valid direction at each cell is kept.
                    break;
                }
            }
        }
        return best;
    }

    /** stand 可站（实心承重地）时，沿 dir 侧的墙往上数连续可攀爬格数（自身 AABB 放得下才算），
     *  减 1 后钳到 [0, MAX_CLIMB]。 */
    public static int climbable(DevelopedParasitized mob, BlockPos stand, Direction dir) {
        Level level = mob.m_9236_();
        // An unloaded stand position returns 0, which is below MIN_CLIMB, so findSpot rejects it.
        if (!ChunkEdgeGuard.isLoaded(level, stand)) return 0; // 站位区块未加载不算可爬
        BlockPos floor = stand.m_7495_();
        if (!level.m_8055_(floor).m_60783_(level, floor, Direction.UP)) return 0; // 必须有实心可站
        BlockPos wall = stand.m_121945_(dir);
        double push = 0.5 + mob.m_20205_() * 0.5 + 0.02;
        double cx = wall.m_123341_() + 0.5 - dir.m_122429_() * push;
        double cz = wall.m_123343_() + 0.5 - dir.m_122431_() * push;
        float half = mob.m_20205_() * 0.5f, h = mob.m_20206_();
        int climb = 0;
        for (int i = 0; i <= MAX_CLIMB + 1; i++) {
            // Counting stops at the first wall block that fails the solid-shape check, so
            // climbable height must be contiguous from stand level.
            if (!level.m_8055_(wall.m_6630_(i)).m_60838_(level, wall.m_6630_(i))) break; // 须连续贴着实心墙
            double boxY = stand.m_123342_() + i;
            // The mob's box must also fit at each level beside the wall. It uses the same push
            // offset as center, so the tested box is where hold will pin the mob.
            if (!level.m_45756_(mob, new AABB(cx - half, boxY + 0.01, cz - half, cx + half, boxY + h, cz + half))) break;
            climb = i;
        }
        // climb is the last passing i. If levels 0 to 5 pass and 6 fails, climb is 5 and the
        // method returns 4. If level 0 fails, -1 clamps to 0.
        return Mth.m_14045_(climb - 1, 0, MAX_CLIMB);
    }
}
