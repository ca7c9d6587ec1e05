/*
 * Steers a flying entity toward its move target each tick. Yaw turns toward the target by at most
 * the configured turn rate, and pitch aims straight at it. A scalar speed ramps up on
 * near-straight steps and decays toward a floor on sharp turns. A horizontal collision starts a
 * fixed-length escape phase that replaces the target with a climbing point offset from the current
 * heading. An optional formation speed, set and cleared by callers, replaces cruise speed as the
 * straight-flight goal until its deadline.
 */
package com.veltera.overgrownvegetation.entity;

import com.veltera.overgrownvegetation.config.OvergrownVegetationConfig;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.phys.Vec3;

/**
 * 雑草羽毛的巡航控制器 —— 加速有斜坡、转向有角速度上限、身体随航线抬头低头，巡航速度可调。
 *
 * <p>直飞时速度逼近巡航速度，急弯时减速到最低速度；撞墙后在一段时间内朝侧后方爬升脱困。
 */
public class VelophyllFlightMoveControl extends MoveControl {
    /**
     * ACCELERATION applies only while speed is below the target speed; STALL is used both for
     * slowing to a lower target and for decay during turns.
     */
    private static final float ACCELERATION = 0.03F;
    private static final float STALL = 0.018F;
    private static final float MIN_SPEED = 0.6F;
    /** 本帧转向量低于转速此比例才算直飞，否则视为急弯。 */
    private static final float STRAIGHT_FRACTION = 0.8F;
    /** 每 tick 当前速度向目标速度混合的比例。 */
    private static final double BLEND = 0.18;

    private static final int AVOID_TICKS = 25;
    private static final float AVOID_TURN = 130.0F;

    /** 撞墙脱困时逃逸目标的水平距离。 */
    private static final double AVOID_DISTANCE = 30.0;
    /** 撞墙脱困时逃逸目标的爬升高度。 */
    private static final double AVOID_CLIMB = 10.0;

    private final VelophyllEntity velophyll;
    private float speed = MIN_SPEED;
    private int avoidTicks;
    private float avoidHeading;

    /** 编队期速度覆盖（NaN = 不接管）。 */
    private double formationSpeed = Double.NaN;
    private int formationUntil;

    public VelophyllFlightMoveControl(VelophyllEntity velophyll) {
        super(velophyll);
        this.velophyll = velophyll;
    }

    /**
     * 编队接管：在 {@code duration} tick 内以 {@code speed} 作为直飞目标速度
     * （夹在最低速度与巡航速度之间，加速斜坡照走）。
     */
    public void setFormationSpeed(double speed, int duration) {
        formationSpeed = speed;
        // Duration is raised to at least 1, so even a zero or negative duration keeps the override
        // for one f_19797_ value.
        formationUntil = velophyll.f_19797_ + Math.max(1, duration);
    }

    /** 离开编队：恢复巡航速度。 */
    public void clearFormationSpeed() {
        // NaN alone disables the override, because tick checks isNaN before the deadline, so
        // formationUntil needs no reset.
        formationSpeed = Double.NaN;
    }

    /** 当前飞行速度。 */
    public float currentSpeed() {
        return speed;
    }

    /** 急弯与撞墙脱困时的最低速度。 */
    public static float minSpeed() {
        return MIN_SPEED;
    }

    private Vec3 escapeTarget() {
        // avoidHeading uses the movement frame (entity yaw plus 90), so cos and sin map directly
        // to x and z, as at the velocity step below.
        float yaw = avoidHeading * Mth.DEG_TO_RAD;
        return new Vec3(
                velophyll.getX() + Mth.cos(yaw) * AVOID_DISTANCE,
                velophyll.getY() + AVOID_CLIMB,
                velophyll.getZ() + Mth.sin(yaw) * AVOID_DISTANCE);
    }

    @Override
    public void tick() {
        Vec3 target = velophyll.getMoveTargetPoint();
        if (target == null) {
            return;
        }
        // A new escape starts only after the previous one has run out, so repeated collisions
        // don't re-roll the heading. For example, yaw 0 gives a heading of 220 or -40.
        if (velophyll.horizontalCollision && avoidTicks <= 0) {
            avoidTicks = AVOID_TICKS;
            avoidHeading = velophyll.getYRot() + 90.0F
                    + (velophyll.getRandom().nextBoolean() ? AVOID_TURN : -AVOID_TURN);
            speed = MIN_SPEED;
        }
        if (avoidTicks > 0) {
            avoidTicks--;
            target = escapeTarget();
        }

        double dx = target.x - velophyll.getX();
        double dy = target.y - velophyll.getY();
        double dz = target.z - velophyll.getZ();
        double horizontalDist = Math.sqrt(dx * dx + dz * dz);
        // Directly above or below the target there is no horizontal direction to steer toward, so
        // the tick leaves motion unchanged.
        if (horizontalDist < 1.0E-5) {
            return;
        }
        // 高度差越大，水平分量压得越低（最低 0.15）。
        double factor = Math.max(0.15, 1.0 - Math.abs(dy * 0.7) / horizontalDist);
        double hx = dx * factor;
        double hz = dz * factor;
        double horizontal = Math.sqrt(hx * hx + hz * hz);
        double distance = Math.sqrt(hx * hx + hz * hz + dy * dy);
        float turnRate = OvergrownVegetationConfig.COMMON.velophyllTurnRate.get().floatValue();
        float maxSpeed = OvergrownVegetationConfig.COMMON.velophyllCruiseSpeed.get().floatValue();

        // 偏航按配置的转速逼近航线方向。
        float yRotBefore = velophyll.getYRot();
        float steerYaw = (float) (Mth.atan2(hz, hx) * (180.0F / (float) Math.PI));
        // Entity yaw is offset by 90 degrees from the atan2 angle of the x/z direction, so it is
        // converted before approaching and converted back afterward.
        float currentYaw = Mth.wrapDegrees(velophyll.getYRot() + 90.0F);
        velophyll.setYRot(Mth.approachDegrees(currentYaw, Mth.wrapDegrees(steerYaw), turnRate) - 90.0F);
        velophyll.f_20883_ = velophyll.getYRot();

        // 直飞时加速到巡航速度（编队接管期改用编队速度），急弯时减速到最低速度。
        if (Mth.degreesDifferenceAbs(yRotBefore, velophyll.getYRot()) < turnRate * STRAIGHT_FRACTION) {
            float targetSpeed = maxSpeed;
            if (!Double.isNaN(formationSpeed)) {
                if (velophyll.f_19797_ < formationUntil) {
                    targetSpeed = (float) Math.min(Math.max(formationSpeed, MIN_SPEED), maxSpeed);
                } else {
                    // An expired override is only dropped here, on a straight tick.
                    formationSpeed = Double.NaN;
                }
            }
            speed = Mth.approach(speed, targetSpeed, speed < targetSpeed ? ACCELERATION : STALL);
        } else {
            speed = Mth.approach(speed, MIN_SPEED, STALL);
        }

        // 俯仰角直接瞄准目标点。
        float pitch = (float) -(Mth.atan2(-dy, horizontal) * (180.0F / (float) Math.PI));
        velophyll.setXRot(pitch);

        float yawRad = (velophyll.getYRot() + 90.0F) * Mth.DEG_TO_RAD;
        // Each axis is weighted by its absolute share of distance, while the sign comes from yaw
        // and pitch, so the entity moves along its current heading even mid-turn.
        double fx = speed * Mth.cos(yawRad) * Math.abs(hx / distance);
        double fz = speed * Mth.sin(yawRad) * Math.abs(hz / distance);
        double fy = speed * Mth.sin(pitch * Mth.DEG_TO_RAD) * Math.abs(dy / distance);

        // 当前速度按 BLEND 比例逼近理想速度。
        Vec3 velocity = velophyll.getDeltaMovement();
        Vec3 desired = new Vec3(fx, fy, fz);
        // Velocity moves 18% of the way toward the desired vector each tick, which smooths out
        // changes in heading and speed.
        velophyll.setDeltaMovement(velocity.add(desired.subtract(velocity).scale(BLEND)));
    }
}
