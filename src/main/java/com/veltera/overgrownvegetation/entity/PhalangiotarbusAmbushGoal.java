/*
 * Runs a four-phase ambush. SEEK walks toward a perch from findPerchLog. CLIMB rises up a
 * perch-tagged wall with gravity off. CLING pins the mob to an anchor until a visible huntable
 * entity is within 5 blocks. POUNCE holds a short wind-up, launches, steers toward the victim and
 * either latches on or gives up. tick dispatches on phase, and setPhase zeroes phaseTicks, which
 * each phase uses for its timeouts. When no perch or cling spot is found, restartSeek sets
 * nextTryTime, so canUse and canContinueToUse refuse until it passes. A missed pounce sets
 * nextPounceTime instead, which only blocks new pounces from CLING. A hit sets the latch target,
 * which makes canContinueToUse return false.
 */
package com.veltera.overgrownvegetation.entity;

import com.veltera.overgrownvegetation.ModTags;
import com.veltera.overgrownvegetation.registry.ModSounds;

import java.util.EnumSet;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * 蛰伏伏击：寻枯木→上爬→钳停→扑击四个阶段。到位后钳停等待猎物，
 * 猎物进入探测半径才扑击，而非贴树即扑。
 */
public class PhalangiotarbusAmbushGoal extends Goal {

    /** 搜索枯木的半径（格）。 */
    public static final int PERCH_SEARCH_RADIUS = 6;
    /** 进入此半径（格）即从钳停状态扑击。 */
    private static final double POUNCE_DETECT_RADIUS = 5.0;

    /**
     * Horizontal limit checked in beginPounce; POUNCE_SPEED and POUNCE_LIFT are the launch
     * velocity's horizontal and vertical parts per tick, and POUNCE_MAX_TICKS caps airborne ticks
     * after launch.
     */
    private static final double POUNCE_MAX_RANGE = 6.0;
    private static final double POUNCE_SPEED = 0.62;
    private static final double POUNCE_LIFT = 0.42;
    private static final int POUNCE_MAX_TICKS = 30;
    /** 扑失败（未命中或落地）后的冷却，避免连环扑。 */
    private static final int POUNCE_COOLDOWN = 60;

    private static final double PERCH_REACHED_DIST = 2.6;
    /**
     * 贴木后额外上爬 2~5 格：随机。
     */
    private static final int CLIMB_MIN = 2;
    private static final int CLIMB_MAX = 5;
    /** 上爬速度（每 tick 上升 0.14 格，约 2.8 格/秒）。 */
    private static final double CLIMB_RISE = 0.14;
    /** 上爬超时上限（tick）。兜底防失控。 */
    private static final int CLIMB_TIMEOUT = 80;

    /** 上爬目标与枯木列顶之间至少保留的格数。 */
    private static final int CLING_CLEARANCE = 3;
    /** 钳停脚点层向上/向下的搜索范围（格）。 */
    private static final int CLING_SCAN_RANGE = 6;

    /** 寻枯木超时上限（tick），超时放弃。 */
    private static final int SEEK_TIMEOUT = 120;
    /** 寻枯木放弃后再次尝试前的等待时长（tick）。 */
    private static final int SEEK_RETRY_COOLDOWN = 80;

    /**
     * Values of the phase field; tick's switch does nothing for any other value.
     */
    private static final int PHASE_SEEK = 0;
    private static final int PHASE_CLIMB = 1;
    private static final int PHASE_CLING = 2;
    private static final int PHASE_POUNCE = 3;

    private final PhalangiotarbusEntity mob;

    /**
     * Reset to SEEK by start and stop.
     */
    private int phase = PHASE_SEEK;
    /**
     * Chosen in canUse and reused by start; cleared by stop and restartSeek so tickSeek asks
     * findPerchLog again.
     */
    private BlockPos perch;
    /**
     * Counts down in tickSeek so navigation is re-issued only every 10 ticks.
     */
    private int repathCooldown;
    /**
     * Ticks since the last setPhase; tick increments it before dispatch, so a phase's first tick
     * sees 1.
     */
    private int phaseTicks;
    /** 上爬：起点/目标 Y + 连续脱离墙面计数。 */
    private double climbStartY;
    private double climbTargetY;
    private int wallLostTicks;
    /** 扑的节流：下一次允许发起扑击的 tick。 */
    private int nextPounceTime;
    /**
     * 下一次允许寻枯木的 tick。与扑击冷却分离。
     * 寻枯木放弃后重设，到期后由 canUse 重试。
     */
    private int nextTryTime;
    /**
     * Chosen in CLING; cleared on latch, on failure and when the wind-up aborts.
     */
    private LivingEntity pounceVictim;
    /** 钳停锚点：钳停与扑击蓄力期间把生物钉在此位置。 */
    private Vec3 clingAnchor;

    public PhalangiotarbusAmbushGoal(PhalangiotarbusEntity mob) {
        this.mob = mob;
        // Claims movement, look and jump control, so goals needing those flags cannot run at the
        // same time.
        this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK, Flag.JUMP));
    }

    @Override
    public boolean canUse() {
        // Never starts while latched or during combat cooldown.
        if (mob.isInCombatCooldown() || mob.getLatchTarget() != null) return false;
        // f_19797_ is compared with nextTryTime, the wait set by restartSeek.
        if (mob.f_19797_ < nextTryTime) return false;
        if (!mob.isMimicryEnvironment()) return false;
        // The perch found here is kept; start searches again only if it is null.
        perch = mob.findPerchLog();
        return perch != null;
    }

    @Override
    public boolean canContinueToUse() {
        if (mob.getLatchTarget() != null || !mob.isAlive()) return false;
        // 扑击中始终保持。
        if (phase == PHASE_POUNCE) return true;
        // Checked after the pounce early return, so combat cooldown cannot cut off a pounce in
        // progress.
        if (mob.isInCombatCooldown()) return false;
        // 同 canUse：放弃后的等待期未到 → 结束。
        if (mob.f_19797_ < nextTryTime) return false;
        return mob.isMimicryEnvironment();
    }

    @Override
    public void start() {
        setPhase(PHASE_SEEK);
        repathCooldown = 0;
        wallLostTicks = 0;
        pounceVictim = null;
        clingAnchor = null;

        if (perch == null) perch = mob.findPerchLog();
    }

    @Override
    public void stop() {
        // CLIMB and CLING turn on wall lock and noGravity; they are cleared here so the mob does
        // not stay floating once the goal ends.
        mob.setWallLocked(false);
        mob.setNoGravity(false);
        // 已吸附（动作状态 3）时保留，其余归为待机。
        if (mob.getActionState() != 3) {
            mob.setActionState(0);
        }
        mob.getNavigation().stop();

        phase = PHASE_SEEK;
        perch = null;
        pounceVictim = null;
        clingAnchor = null;
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    // --- phase transitions ---

    private void setPhase(int p) {
        phase = p;
        phaseTicks = 0;
    }

    /**
     * 寻枯木失败：解锁重置，并设等待期避免反复寻找。
     */
    private void restartSeek() {
        mob.setWallLocked(false);
        mob.setNoGravity(false);
        mob.setActionState(0);
        mob.getNavigation().stop();
        // Example: at f_19797_ 1000 both canUse and canContinueToUse refuse until 1080, so the
        // goal ends at its next continue check.
        nextTryTime = mob.f_19797_ + SEEK_RETRY_COOLDOWN;
        perch = null;
        setPhase(PHASE_SEEK);
    }

    // --- main loop ---

    @Override
    public void tick() {
        phaseTicks++;
        switch (phase) {
            case PHASE_SEEK -> tickSeek();
            case PHASE_CLIMB -> tickClimb();
            case PHASE_CLING -> tickCling();
            case PHASE_POUNCE -> tickPounce();
            default -> {
            }
        }
    }

    // --- phase: seek ---

    private void tickSeek() {
        // Reasserted every seek tick, so SEEK never keeps a climbing or clinging state.
        mob.setWallLocked(false);
        mob.setActionState(0);

        if (perch == null) {
            perch = mob.findPerchLog();
            if (perch == null) {
                // 找不到枯木：等待一段时间后再由 canUse 重试。
                restartSeek();
                return;
            }
        }

        // 贴到任一枯木墙立刻进 CLIMB（不要求走到正下方）。
        if (mob.isAgainstAnyPerchWall(true)) { beginClimb(); return; }

        // Pre-decrement: repathCooldown is 0 after start, so the first seek tick paths at once,
        // then every 10 ticks.
        if (--repathCooldown <= 0) {
            repathCooldown = 10;
            mob.getNavigation().moveTo(perch.getX() + 0.5, perch.getY(), perch.getZ() + 0.5, 1.0);
        }

        // After 120 ticks without touching a perch wall, gives up and waits SEEK_RETRY_COOLDOWN.
        if (phaseTicks > SEEK_TIMEOUT) {
            restartSeek();
        }
    }

    // --- phase: climb ---

    private void beginClimb() {
        setPhase(PHASE_CLIMB);
        wallLostTicks = 0;
        mob.getNavigation().stop();
        mob.setWallLocked(true);             // 爬时锁定在墙上
        mob.setNoGravity(true);               // 攀爬时 noGravity 防坠
        mob.setActionState(4);
        // nextInt(4) yields 0 to 3, so height is 2 to 5.
        int height = CLIMB_MIN + mob.getRandom().nextInt(CLIMB_MAX - CLIMB_MIN + 1);
        climbStartY = mob.getY();
        // 爬升不超过枯木列顶以下 CLING_CLEARANCE 格。
        double columnTop = perchColumnTopY(mob.getClimbFacing());
        // Example: at Y 64 with a roll of 5 beside a column whose top face is 68, the target is
        // min(69, 65) = 65.
        climbTargetY = Math.min(mob.getY() + height, columnTop - CLING_CLEARANCE);
        mob.playSound(ModSounds.PHALANGIOTARBUS_STEP.get(), 0.25F, 0.8F);
    }

    private void tickClimb() {
        Direction face = mob.getClimbFacing();
        if (!mob.isAgainstAnyPerchWall(true)) {
            // 短暂脱离墙面容忍（12 ticks）。连续脱离 → 过渡到 CLING。
            wallLostTicks++;
            // Gravity is off while climbing, so this is what lowers the mob when it has lost the
            // wall.
            mob.setDeltaMovement(0, -0.12, 0);
            if (wallLostTicks > 12) {
                beginCling();
            }
            return;
        }
        wallLostTicks = 0;

        // 已爬升 ≥2 格且当前为有效钳停位 → 进入钳停。
        if (mob.getY() - climbStartY >= CLING_CLEARANCE - 1 && isValidClingHere()) {
            beginCling();
            return;
        }

        // 引导攀爬：沿墙面方向推向枯木格中心，并贴向枯木。
        BlockPos logBlock = wallBlock(face);
        double pullX = 0.0;
        double pullZ = 0.0;
        if (logBlock != null) {
            if (face.getAxis() == Direction.Axis.X) {
                // For a wall on the X axis only Z is centred, and vice versa; the correction is at
                // most 0.1 per tick.
                pullZ = Mth.clamp((logBlock.getZ() + 0.5) - mob.getZ(), -0.1, 0.1);
            } else {
                pullX = Mth.clamp((logBlock.getX() + 0.5) - mob.getX(), -0.1, 0.1);
            }
        }
        // Read before being overwritten, so it holds the vertical speed left by the previous tick;
        // the stall check below uses it.
        double lastRiseY = mob.getDeltaMovement().y;
        mob.setDeltaMovement(face.getStepX() * 0.1 + pullX, CLIMB_RISE, face.getStepZ() * 0.1 + pullZ);
        mob.hasImpulse = true;

        // Reaching the target height or the 80-tick timeout both move to CLING.
        if (mob.getY() >= climbTargetY || phaseTicks > CLIMB_TIMEOUT) {
            beginCling();
            return;
        }
        // 受阻：水平碰撞 + 向上速度不足 + 已爬 >10 tick → 过渡到 CLING。
        if (mob.horizontalCollision && lastRiseY < 0.02 && phaseTicks > 10) {
            beginCling();
        }
    }

    private void beginCling() {
        Direction face = mob.getClimbFacing();
        // 锁定整数 XZ 列，逐格搜索离 mob.getY() 最近的有效钳停脚点层。
        int colX = Mth.floor(mob.getX());
        int colZ = Mth.floor(mob.getZ());
        int baseFeet = findClingFeetY(face, colX, colZ, Mth.floor(mob.getY()));
        // MIN_VALUE is findClingFeetY's sentinel for no spot within ±6 layers.
        if (baseFeet == Integer.MIN_VALUE) {
            // 列内找不到钳停位：放弃并等待重试。
            restartSeek();
            return;
        }

        setPhase(PHASE_CLING);
        mob.getNavigation().stop();
        mob.setWallLocked(true);             // 钳停时锁定在墙上
        mob.setNoGravity(true);               // 钳停时 noGravity 防坠
        mob.setDeltaMovement(Vec3.ZERO);
        mob.setActionState(1);
        snapToWallFace(face, colX, colZ, baseFeet);
        // Read after snapping, so the anchor is the snapped wall spot that CLING and the wind-up
        // pin the mob to.
        clingAnchor = mob.position();
    }

    /** 把 entity 贴在 baseFeet 层 face 面：以枯木格中心为准，向外推出半格加半个身宽。 */
    private void snapToWallFace(Direction face, int colX, int colZ, int baseFeet) {
        // face points from the mob's column to the log, so logPos is the log. Example with width
        // 0.8 and face EAST: pushOut = 0.5 + 0.4 - 0.02 = 0.88, giving x = logX - 0.38, which puts
        // the mob's edge 0.02 inside the log.
        BlockPos logPos = new BlockPos(colX, baseFeet, colZ).relative(face);
        double halfW = mob.getBbWidth() * 0.5;
        double pushOut = 0.5 + halfW - 0.02;
        double x = (logPos.getX() + 0.5);
        double z = (logPos.getZ() + 0.5);
        if (face.getAxis() == Direction.Axis.X) {
            x -= face.getStepX() * pushOut;
        } else {
            z -= face.getStepZ() * pushOut;
        }
        mob.setPos(x, baseFeet, z);
        mob.setDeltaMovement(Vec3.ZERO);
        // 朝向枯木。
        float y = face.toYRot();
        mob.setYRot(y);
        mob.f_19859_ = y;
        mob.f_20883_ = y;
        mob.f_20884_ = y;
    }

    /** 当前所在格是不是有效钳停位。 */
    private boolean isValidClingHere() {
        Direction face = mob.getClimbFacing();
        return isValidClingSpot(face, Mth.floor(mob.getX()), Mth.floor(mob.getY()), Mth.floor(mob.getZ()));
    }

    /** 从 fromOffset 层起上下交替搜索最近的有效钳停脚点层；无则 MIN_VALUE。 */
    private int findClingFeetY(Direction face, int colX, int colZ, int fromOffset) {
        // Offset 0 is tested once; then each step checks below before above. From 70 the order is
        // 70, 69, 71, 68, 72, so ties favour the lower layer.
        for (int offset = 0; offset <= CLING_SCAN_RANGE; offset++) {
            if (isValidClingSpot(face, colX, fromOffset - offset, colZ)) return fromOffset - offset;
            if (offset > 0 && isValidClingSpot(face, colX, fromOffset + offset, colZ)) return fromOffset + offset;
        }
        return Integer.MIN_VALUE;
    }

    /**
     * 从脚点层起的三格都满足：{@code face} 方向相邻格是枯木，
     * 本格不阻挡移动且没有流体。
     */
    private boolean isValidClingSpot(Direction face, int colX, int feetY, int colZ) {
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int dy = 0; dy < 3; dy++) {
            cursor.set(colX, feetY + dy, colZ).move(face);
            if (!mob.level().getBlockState(cursor).is(ModTags.PHALANGIOTARBUS_PERCH)) return false;
            cursor.set(colX, feetY + dy, colZ);
            if (mob.level().getBlockState(cursor).blocksMotion()) return false;
            if (!mob.level().getFluidState(cursor).isEmpty()) return false;
        }
        return true;
    }

    /** 取 face 方向邻接、脚下到头顶一格范围内的一块枯木方块（从上往下找）。 */
    private BlockPos wallBlock(Direction face) {
        BlockPos feet = mob.blockPosition();
        // dy runs 1, 0, -1, so the highest matching block wins.
        for (int dy = 1; dy >= -1; dy--) {
            BlockPos probe = feet.above(dy).relative(face);
            if (mob.level().getBlockState(probe).is(ModTags.PHALANGIOTARBUS_PERCH)) return probe;
        }
        return null;
    }

    /** 沿枯木列向上探（最多 40 格）至最顶枯木顶面的 Y。无方块时返回 mob 当前 Y。 */
    private double perchColumnTopY(Direction face) {
        BlockPos seed = wallBlock(face);
        // With no wall block, beginClimb's target becomes 3 below the start, and tickClimb moves
        // to CLING on its first wall-contact tick.
        if (seed == null) return mob.getY();
        BlockPos.MutableBlockPos cursor = seed.mutable();
        int topY = seed.getY();
        // Stops at the first untagged block or after 40 steps; topY stays at the seed's Y if the
        // block above is untagged.
        for (int i = 0; i < 40; i++) {
            cursor.move(Direction.UP);
            if (mob.level().getBlockState(cursor).is(ModTags.PHALANGIOTARBUS_PERCH)) {
                topY = cursor.getY();
            } else break;
        }
        return topY + 1.0; // 最顶枯木的顶面 Y
    }

    // --- phase: cling（不主动扑，等猎物进入半径后才扑）---

    private void tickCling() {
        if (clingAnchor == null) clingAnchor = mob.position(); // 兜底初始化
        mob.getNavigation().stop();

        // 钉在锚点。
        mob.setPos(clingAnchor.x, clingAnchor.y, clingAnchor.z);
        mob.setDeltaMovement(Vec3.ZERO);
        mob.setNoGravity(true);

        // 扑击冷却中：只维持钳停，不找猎物。
        if (mob.f_19797_ < nextPounceTime) return;

        LivingEntity target = nearestHuntableInRange();
        if (target != null) {
            beginPounce(target);
        }
    }

    /** 探测半径内、可见的最近猎物。 */
    private LivingEntity nearestHuntableInRange() {
        // bestDist starts at 25, so entities in the box corners beyond 5 blocks are excluded; only
        // those in line of sight count.
        AABB area = mob.getBoundingBox().inflate(POUNCE_DETECT_RADIUS);
        List<LivingEntity> candidates = mob.level().getEntitiesOfClass(
                LivingEntity.class, area, mob::isHuntable);
        LivingEntity best = null;
        double bestDist = POUNCE_DETECT_RADIUS * POUNCE_DETECT_RADIUS;
        for (LivingEntity e : candidates) {
            double d = mob.distanceToSqr(e);
            if (d < bestDist && mob.getSensing().hasLineOfSight(e)) {
                bestDist = d;
                best = e;
            }
        }
        return best;
    }

    private void beginPounce(LivingEntity victim) {
        double hdx = victim.getX() - mob.getX();
        double hdz = victim.getZ() - mob.getZ();
        // When too far, the phase stays CLING and the check repeats next tick.
        if (Math.sqrt(hdx * hdx + hdz * hdz) > POUNCE_MAX_RANGE) {
            return; // 超过最大水平距离，不扑
        }
        // Resets phaseTicks: tickPounce winds up on ticks 1 and 2 and launches on tick 3.
        setPhase(PHASE_POUNCE);
        this.pounceVictim = victim;
        mob.setActionState(2);
        mob.getNavigation().stop();
        // 不立即起跳——蓄力期（phaseTicks < 3）在 tickPounce 里实现。
    }

    private void launch(LivingEntity target) {
        double hdx = target.getX() - mob.getX();
        double hdz = target.getZ() - mob.getZ();
        double hd = Math.sqrt(hdx * hdx + hdz * hdz);
        // 解除墙面锁定与 noGravity：起跳靠初速，下落靠引力。
        mob.setWallLocked(false);
        mob.setNoGravity(false);
        // Uses the look vector when the victim is straight above or below.
        Vec3 dir = hd > 1.0E-4 ? new Vec3(hdx / hd, 0, hdz / hd) : mob.getLookAngle();

        // 附加离开墙面的偏移：从墙面弹开而非推入枯木。
        Direction climbFace = mob.getClimbFacing();
        double offsetX = -climbFace.getStepX() * 0.25;
        double offsetZ = -climbFace.getStepZ() * 0.25;
        // Example: climbing face EAST and victim due west, x velocity = -0.62 - 0.25 = -0.87 with
        // 0.42 upward.
        mob.setDeltaMovement(dir.x * POUNCE_SPEED + offsetX, POUNCE_LIFT, dir.z * POUNCE_SPEED + offsetZ);
        mob.hasImpulse = true;

        float yaw = yawTo(hdx, hdz);
        mob.setYRot(yaw);
        mob.f_20883_ = yaw;

        mob.playSound(ModSounds.PHALANGIOTARBUS_POUNCE.get(), 0.5F, 1.0F);
        if (mob.level() instanceof ServerLevel sl) {
            sl.sendParticles(ParticleTypes.SPORE_BLOSSOM_AIR, mob.getX(), mob.getY() + 0.3, mob.getZ(),
                    8, 0.3, 0.2, 0.3, 0.01);
        }
    }

    private void tickPounce() {
        LivingEntity victim = pounceVictim;
        // 蓄力期：若猎物已死/失踪则回 CLING。
        if (phaseTicks <= 3 && (victim == null || !victim.isAlive())) {
            this.pounceVictim = null;
            mob.setActionState(1);
            setPhase(PHASE_CLING);
            return;
        }
        if (phaseTicks < 3) {
            // 蓄力：锁在锚位（与 CLING 同点）并朝向猎物。
            if (clingAnchor != null) mob.setPos(clingAnchor.x, clingAnchor.y, clingAnchor.z);
            mob.setDeltaMovement(Vec3.ZERO);
            mob.getLookControl().setLookAt(victim, 30.0F, 30.0F);
            return;
        }
        // Steering below also applies on the launch tick, when airTicks is 0.
        if (phaseTicks == 3) {
            launch(victim);
        }
        int airTicks = phaseTicks - 3;

        if (victim != null && victim.isAlive()) {
            double vdx = victim.getX() - mob.getX();
            double vdz = victim.getZ() - mob.getZ();
            double vd = Math.sqrt(vdx * vdx + vdz * vdz);
            if (vd > 1.0E-4) {
                Vec3 v = mob.getDeltaMovement();
                // Adds 0.04 per tick toward the victim on top of the launch velocity.
                mob.setDeltaMovement(v.x + (vdx / vd) * 0.04, v.y, v.z + (vdz / vd) * 0.04);
            }
            mob.getLookControl().setLookAt(victim, 30.0F, 30.0F);
            // Hit when the mob's box, grown by 0.4, overlaps the victim and the victim is still
            // huntable.
            if (mob.getBoundingBox().inflate(0.4).intersects(victim.getBoundingBox()) && mob.isHuntable(victim)) {
                attachTo(victim);
                return;
            }
        }

        // Ground contact counts only once airTicks exceeds 2; more than 30 air ticks or a lost
        // victim also fail.
        boolean failed = (mob.onGround() && airTicks > 2) || airTicks > POUNCE_MAX_TICKS
                || victim == null || !victim.isAlive();
        if (failed) {
            // Example: failing at 500 allows the next pounce at 560, but the mob first returns to
            // SEEK and must climb again.
            nextPounceTime = mob.f_19797_ + POUNCE_COOLDOWN;
            this.pounceVictim = null;
            mob.setActionState(0);
            // 扑空：重新寻找枯木。
            perch = mob.findPerchLog();
            setPhase(PHASE_SEEK);
        }
    }

    private void attachTo(LivingEntity victim) {
        // 扑中时造成首次伤害；doHurtTarget 未生效则直接按攻击力造成伤害。
        if (!mob.doHurtTarget(victim)) {
            // When doHurtTarget returns false, deals ATTACK_DAMAGE directly.
            victim.hurt(mob.damageSources().mobAttack(mob), (float) mob.getAttributeValue(Attributes.ATTACK_DAMAGE));
        }
        // Setting the latch target makes canContinueToUse false, and stop keeps action state 3.
        mob.setLatchTarget(victim);
        mob.setTarget(victim);
        mob.setActionState(3);
        mob.playSound(ModSounds.PHALANGIOTARBUS_LATCH.get(), 0.5F, 0.9F);
        pounceVictim = null;
    }

    private static float yawTo(double dx, double dz) {
        // Converts an XZ offset to yaw in degrees: the atan2 angle from +X minus 90. For example,
        // dx 0, dz 1 gives 90 - 90 = 0.
        return (float) (Mth.atan2(dz, dx) * (180.0D / Math.PI)) - 90.0F;
    }
}
