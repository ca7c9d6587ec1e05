package com.veltera.overgrownvegetation.entity;

import com.veltera.overgrownvegetation.data.MobStats;
import com.veltera.overgrownvegetation.phase.ParasitizedMob;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.entity.PartEntity;

import org.joml.Quaternionf;
import org.joml.Vector3d;
import org.joml.Vector3f;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Fodimnes: a burrowing serpent. The head swims through earth and the air just above it; the
 * body does not move on its own but follows the path the head took ({@link FodimnesBody}), one
 * {@link FodimnesPart} hitbox per segment (16 segments and the tail). It surfaces under its prey
 * and strikes, flaring the segments behind its head. Buried parts cannot be hit.
 */
public class FodimnesEntity extends Monster implements GeoEntity, ParasitizedMob, EggPreviewPose {

    public static final String ID = "fodimnes";

    /** Body parts after the head: 16 segments, then the tail (index 17). */
    public static final int PARTS = 17;
    /** Path distance between two segment centres, per unit of scale. */
    static final double SPACING = 0.55;
    /** Segment hitbox half extents, per unit of scale. */
    static final double PART_HALF_WIDTH = 0.3;
    static final double PART_HALF_HEIGHT = 0.3;
    /** Head pivot height above the feet, per unit of scale; the body path runs through it. */
    static final double PIVOT_Y = 0.26875;

    /** Head turn per tick, in degrees, and the share of speed kept in open air. */
    static final float TURN_PER_TICK = 9.0F;
    static final double AIR_SPEED = 0.6;
    /** Open air deeper than this above earth pulls the head back down. */
    static final int MAX_AIR = 2;
    static final double SINK = 0.08;
    /** Wander: radius of the next point, depth below the surface, and when to pick again. */
    static final int WANDER_RADIUS = 10;
    static final int WANDER_DEPTH = 2;
    static final int WANDER_TICKS = 200;
    /** Strike: reach per unit of scale, flaring segments, flare and cooldown ticks. */
    static final double STRIKE_REACH = 1.2;
    static final int FLARE_SEGMENTS = 4;
    static final int FLARE_TICKS = 12;
    static final int STRIKE_COOLDOWN = 30;
    /** Body roll and head frame blend toward upright per tick. */
    static final float UPRIGHT_BLEND = 0.1F;

    private static final EntityDataAccessor<Integer> DATA_FLARE =
            SynchedEntityData.defineId(FodimnesEntity.class, EntityDataSerializers.INT);

    private final AnimatableInstanceCache geoCache = GeckoLibUtil.createInstanceCache(this);
    private final FodimnesPart[] parts;
    private final FodimnesBody body = new FodimnesBody();

    // Solved layout: per part centre and direction (world), current and previous tick.
    private final double[] pos = new double[PARTS * 3];
    private final double[] dir = new double[PARTS * 3];
    private final float[] roll = new float[PARTS];
    private final double[] axis = new double[(PARTS + 1) * 3];
    private final double[] axisO = new double[(PARTS + 1) * 3];
    private final boolean[] buried = new boolean[PARTS + 1];
    private boolean solved;

    // Client frames: index 0 is the head.
    private final Quaternionf[] frames = new Quaternionf[PARTS + 1];
    private final Quaternionf[] framesO = new Quaternionf[PARTS + 1];
    private final Vector3f headDir = new Vector3f(0.0F, 0.0F, 1.0F);
    private final Vector3f[] dirs = new Vector3f[PARTS];
    private boolean framesReady;

    private boolean eggPreview;
    private Vec3 eggShift = Vec3.ZERO;

    @org.jetbrains.annotations.Nullable private Vec3 wanderTo;
    private int wanderLeft;
    private int flareLeft;
    private int strikeCooldown;
    private double clientMoved;

    public FodimnesEntity(EntityType<? extends FodimnesEntity> type, Level level) {
        super(type, level);
        this.xpReward = MobStats.xpReward(ID, 40);
        this.f_19794_ = true;
        this.setNoGravity(true);
        this.parts = new FodimnesPart[PARTS];
        for (int i = 0; i < PARTS; i++) {
            float w = (float) (PART_HALF_WIDTH * 2.0);
            this.parts[i] = new FodimnesPart(this, i + 1, w, w);
        }
        for (int i = 0; i <= PARTS; i++) {
            frames[i] = new Quaternionf();
            framesO[i] = new Quaternionf();
        }
        for (int i = 0; i < PARTS; i++) {
            dirs[i] = new Vector3f(0.0F, 0.0F, 1.0F);
        }
    }

    public static AttributeSupplier.Builder createAttributes() {
        return MobStats.apply(Monster.createMonsterAttributes(), ID);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_FLARE, 0);
    }

    @Override
    protected void registerGoals() {
        this.targetSelector.addGoal(1, new HurtByTargetGoal(this));
        this.targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, false));
        this.targetSelector.addGoal(3, new NearestAttackableTargetGoal<>(this, LivingEntity.class, 10, false, false,
                e -> !(e instanceof Player) && PlantFoes.isFoe(this, e)));
    }

    // --- parts ---------------------------------------------------------------------------------

    @Override
    public boolean isMultipartEntity() {
        return true;
    }

    @Override
    public PartEntity<?>[] getParts() {
        return this.parts;
    }

    /** Segment 1..17 (17 is the tail). */
    public FodimnesPart part(int segment) {
        return this.parts[segment - 1];
    }

    @Override
    public void setId(int id) {
        super.setId(id);
        // parts is still null while the superclass constructor runs.
        if (this.parts != null) {
            for (int i = 0; i < this.parts.length; i++) {
                this.parts[i].setId(id + i + 1);
            }
        }
    }

    /** A hit on a part is a hit on the serpent, unless the part is buried. */
    public boolean hurtFromPart(FodimnesPart part, DamageSource source, float amount) {
        if (!source.is(DamageTypes.GENERIC_KILL) && isPartBuried(part.index)) {
            return false;
        }
        return hurt(source, amount);
    }

    @Override
    public boolean isInvulnerableTo(DamageSource source) {
        // It lives in the earth: no suffocation, no falls.
        return source.is(DamageTypes.IN_WALL) || source.is(DamageTypes.FALL) || super.isInvulnerableTo(source);
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    /** Earth the serpent moves through: blocks that stop motion, leaves excepted. */
    public static boolean isEarth(Level level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        return state.blocksMotion() && !state.is(BlockTags.LEAVES);
    }

    /** Cross-section scale of a part: full along the body, narrowing over the last five to the tail. */
    public static float partTaper(int segment) {
        if (segment <= 12) return 1.0F;
        return 1.0F - (segment - 12) * 0.09F;
    }

    public boolean isPartBuried(int index) {
        return buried[index];
    }

    /** The part's length axis (unit); the head's facing for index 0. */
    public Vec3 partForward(int index) {
        if (index <= 0 || !solved) return Vec3.directionFromRotation(getXRot(), getYRot());
        int k = (index - 1) * 3;
        // Solved directions point toward the head.
        return new Vec3(dir[k], dir[k + 1], dir[k + 2]);
    }

    /** Interpolated centre of the part (index 0: the head pivot). */
    public void renderAxis(int index, float partialTick, Vector3d out) {
        int k = index * 3;
        out.set(Mth.lerp(partialTick, axisO[k], axis[k]),
                Mth.lerp(partialTick, axisO[k + 1], axis[k + 1]),
                Mth.lerp(partialTick, axisO[k + 2], axis[k + 2]));
    }

    /** Interpolated orientation of the part (index 0: the head). */
    public Quaternionf renderFrame(int index, float partialTick, Quaternionf out) {
        return out.set(framesO[index]).slerp(frames[index], partialTick);
    }

    /** The head flares with the first few segments while striking. */
    public boolean isFlaring(int index) {
        int flare = this.entityData.get(DATA_FLARE);
        return flare > 0 && index <= flare;
    }

    public boolean isCrawlingClient() {
        return clientMoved > 0.01;
    }

    /** Nothing is drawn until the body path has been laid out once. */
    public boolean isVisualReady() {
        return solved && framesReady;
    }

    public boolean isEggPreview() {
        return eggPreview;
    }

    public Vec3 eggShift() {
        return eggShift;
    }

    /** A point just ahead of the mouth, for the head's light. */
    public BlockPos mouthLightProbe() {
        Vec3 f = partForward(0);
        double s = getScale();
        return BlockPos.containing(getX() + f.x * 0.6 * s, getY() + PIVOT_Y * s, getZ() + f.z * 0.6 * s);
    }

    /** Lays the body out straight behind the head and centres the whole length on the preview. */
    @Override
    public void prepareEggPreview() {
        eggPreview = true;
        double s = getScale();
        Vec3 f = partForward(0);
        double headY = getY() + PIVOT_Y * s;
        body.setUnit(s);
        body.seedStraight(getX(), headY, getZ(), -f.x, -f.y, -f.z, SPACING * s * (PARTS + 2), 0.0F);
        layOut();
        layOut();
        double half = SPACING * s * PARTS * 0.5;
        eggShift = new Vec3(f.x * half, 0.0, f.z * half);
    }

    // --- ticking -------------------------------------------------------------------------------

    @Override
    public void tick() {
        this.f_19794_ = true;
        super.tick();
        double s = getScale();
        body.setUnit(s);
        double headY = getY() + PIVOT_Y * s;
        if (body.size() == 0 || body.distanceFromNewest(getX(), headY, getZ()) > FodimnesBody.RESET_JUMP * s) {
            // First tick, or the head jumped (teleport): start from a straight body behind it.
            Vec3 f = partForward(0);
            body.seedStraight(getX(), headY, getZ(), -f.x, -f.y, -f.z, SPACING * s * (PARTS + 2), 0.0F);
        } else {
            body.offer(getX(), headY, getZ(), 0.0F);
        }
        layOut();
        if (level().isClientSide()) {
            double dx = getX() - f_19854_, dy = getY() - f_19855_, dz = getZ() - f_19856_;
            clientMoved = Math.sqrt(dx * dx + dy * dy + dz * dz);
        } else if (flareLeft > 0 && --flareLeft == 0) {
            this.entityData.set(DATA_FLARE, 0);
        }
    }

    /** Solves the body along the head path, places the hitboxes and, on the client, the frames. */
    private void layOut() {
        double s = getScale();
        Vec3 f = partForward(0);
        double headY = getY() + PIVOT_Y * s;
        System.arraycopy(axis, 0, axisO, 0, axis.length);
        body.solve(getX(), headY, getZ(), 0.0F, -f.x, -f.y, -f.z, SPACING * s, PARTS, pos, dir, roll);
        axis[0] = getX();
        axis[1] = headY;
        axis[2] = getZ();
        buried[0] = isEarth(level(), BlockPos.containing(getX(), headY, getZ()));
        double hw = PART_HALF_WIDTH * s, hh = PART_HALF_HEIGHT * s;
        for (int i = 0; i < PARTS; i++) {
            int k = i * 3;
            double x = pos[k], y = pos[k + 1], z = pos[k + 2];
            double taper = partTaper(i + 1);
            parts[i].place(x, y, z, hw * taper, hh * taper, hw * taper);
            axis[k + 3] = x;
            axis[k + 4] = y;
            axis[k + 5] = z;
            buried[i + 1] = isEarth(level(), BlockPos.containing(x, y, z));
        }
        if (!solved) {
            System.arraycopy(axis, 0, axisO, 0, axis.length);
            solved = true;
        }
        if (level().isClientSide() || eggPreview) {
            tickFrames(f);
        }
    }

    private void tickFrames(Vec3 forward) {
        for (int i = 0; i <= PARTS; i++) framesO[i].set(frames[i]);
        Vector3f newDir = new Vector3f((float) forward.x, (float) forward.y, (float) forward.z);
        if (newDir.lengthSquared() < 1.0e-6F) newDir.set(0.0F, 0.0F, 1.0F);
        newDir.normalize();
        if (!framesReady) {
            FodimnesFrames.fromForwardUp(newDir, FodimnesFrames.MODEL_UP, frames[0]);
            headDir.set(newDir);
        } else {
            FodimnesFrames.advanceHead(frames[0], headDir, newDir, getYRot(), getXRot(), UPRIGHT_BLEND);
            headDir.set(newDir);
        }
        for (int i = 0; i < PARTS; i++) {
            int k = i * 3;
            dirs[i].set((float) dir[k], (float) dir[k + 1], (float) dir[k + 2]);
            if (dirs[i].lengthSquared() < 1.0e-6F) dirs[i].set(headDir);
            dirs[i].normalize();
        }
        Quaternionf[] segs = new Quaternionf[PARTS];
        System.arraycopy(frames, 1, segs, 0, PARTS);
        FodimnesFrames.propagate(frames[0], headDir, dirs, segs);
        if (!framesReady) {
            for (int i = 0; i <= PARTS; i++) framesO[i].set(frames[i]);
            framesReady = true;
        }
    }

    @Override
    protected void customServerAiStep() {
        super.customServerAiStep();
        if (strikeCooldown > 0) strikeCooldown--;
        LivingEntity target = getTarget();
        Vec3 goal;
        double speed = getAttributeValue(Attributes.MOVEMENT_SPEED);
        if (target != null && target.isAlive()) {
            goal = target.position();
            double reach = STRIKE_REACH * getScale() + target.getBbWidth() * 0.5;
            if (strikeCooldown == 0 && distanceTo(target) <= reach) {
                strike(target);
            }
        } else {
            if (wanderTo == null || --wanderLeft <= 0 || wanderTo.distanceToSqr(position()) < 1.0) {
                wanderTo = pickWander();
                wanderLeft = WANDER_TICKS;
            }
            goal = wanderTo;
            speed *= 0.6;
        }
        if (goal != null) moveHead(goal, speed);
    }

    /** A point under the surface within WANDER_RADIUS, or null where there is no ground. */
    @org.jetbrains.annotations.Nullable
    private Vec3 pickWander() {
        int x = Mth.floor(getX()) + random.nextInt(WANDER_RADIUS * 2 + 1) - WANDER_RADIUS;
        int z = Mth.floor(getZ()) + random.nextInt(WANDER_RADIUS * 2 + 1) - WANDER_RADIUS;
        for (int y = Mth.floor(getY()) + 4; y >= Mth.floor(getY()) - 6; y--) {
            if (isEarth(level(), new BlockPos(x, y, z)) && !isEarth(level(), new BlockPos(x, y + 1, z))) {
                return new Vec3(x + 0.5, y - WANDER_DEPTH + 0.5, z + 0.5);
            }
        }
        return null;
    }

    /**
     * Turns the head toward the goal at most TURN_PER_TICK and moves it: full speed in earth,
     * slower in open air, and sinking back when more than MAX_AIR blocks of air lie below.
     */
    private void moveHead(Vec3 goal, double speed) {
        Vec3 to = goal.subtract(position());
        double d = to.length();
        if (d < 1.0e-3) {
            setDeltaMovement(Vec3.ZERO);
            return;
        }
        float wantYaw = (float) (Mth.atan2(to.z, to.x) * Mth.RAD_TO_DEG) - 90.0F;
        float wantPitch = (float) -(Mth.atan2(to.y, Math.sqrt(to.x * to.x + to.z * to.z)) * Mth.RAD_TO_DEG);
        setYRot(Mth.approachDegrees(getYRot(), wantYaw, TURN_PER_TICK));
        setXRot(Mth.approachDegrees(getXRot(), Mth.clamp(wantPitch, -60.0F, 60.0F), TURN_PER_TICK));
        this.f_20883_ = getYRot();
        this.f_20885_ = getYRot();
        Vec3 step = Vec3.directionFromRotation(getXRot(), getYRot()).scale(Math.min(speed, d));
        BlockPos at = BlockPos.containing(getX(), getY() + PIVOT_Y * getScale(), getZ());
        if (!isEarth(level(), at)) {
            step = step.scale(AIR_SPEED);
            int air = 0;
            while (air <= MAX_AIR && !isEarth(level(), at.below(air + 1))) air++;
            if (air > MAX_AIR) step = step.add(0.0, -SINK, 0.0);
        }
        setDeltaMovement(step);
        setPos(getX() + step.x, getY() + step.y, getZ() + step.z);
    }

    private void strike(LivingEntity target) {
        strikeCooldown = STRIKE_COOLDOWN;
        flareLeft = FLARE_TICKS;
        this.entityData.set(DATA_FLARE, FLARE_SEGMENTS);
        doHurtTarget(target);
    }

    @Override
    public void travel(Vec3 input) {
        // The head moves only by moveHead; vanilla travel would drop it through the ground.
    }

    @Override
    public boolean removeWhenFarAway(double distanceSq) {
        return false;
    }

    // --- saving --------------------------------------------------------------------------------

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        body.save(tag, "Body", getX(), getY(), getZ());
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        body.setUnit(getScale());
        body.load(tag, "Body", getX(), getY(), getZ());
    }

    // --- animation -----------------------------------------------------------------------------

    private static final RawAnimation CRAWL = RawAnimation.begin().thenLoop("crawl");
    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("idle");
    private static final RawAnimation FLARE = RawAnimation.begin().thenPlayAndHold("flare");

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar registrar) {
        // The head runs one step ahead of segment 1 in the travelling wave (-5 ticks).
        registrar.add(new FodimnesPhaseController<>(this, "main", 4, this::animState, -5.0,
                Set.of("crawl", "idle")));
    }

    private PlayState animState(AnimationState<FodimnesEntity> state) {
        if (isDeadOrDying()) return state.setAndContinue(IDLE);
        if (isFlaring(0)) return state.setAndContinue(FLARE);
        return state.setAndContinue(isCrawlingClient() ? CRAWL : IDLE);
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return geoCache;
    }
}
