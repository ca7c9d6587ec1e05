package com.veltera.overgrownvegetation.block;

import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.defense.GunTurretClaims;
import com.veltera.overgrownvegetation.defense.GunTurretGeometry;
import com.veltera.overgrownvegetation.defense.GunTurretTargeting;
import com.veltera.overgrownvegetation.defense.GunTurrets;
import com.veltera.overgrownvegetation.registry.ModBlockEntities;
import com.veltera.overgrownvegetation.registry.ModDamageTypes;
import com.veltera.overgrownvegetation.registry.ModItems;
import com.veltera.overgrownvegetation.siege.CannonBallistics;
import com.veltera.overgrownvegetation.siege.ShellTracker;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.WorldlyContainer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.DispenserMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BaseContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.animatable.GeoBlockEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * The gun turret's state: a nine-slot magazine of autocannon rounds, a two-axis aim stored in
 * tenths of a degree, and the committed target (an entity or a tracked shell).
 *
 * <p>On the server ({@link #serverTick}) it drops targets that are gone, out of reach or filtered
 * by the mode, re-scans on a cooldown, slews toward the target ({@link #advanceAim}) and fires
 * once the barrel is within {@code turretAimTolerance} of it on a fire tick. Hits land on the
 * tracked target: autocannon damage to an entity, or {@link ShellTracker#intercept} on a shell.
 *
 * <p>On the client ({@link #tickClient}) the same slewing and fire gate run off the synced target
 * to show the muzzle flash, the tracer and the recoil. A player opens the magazine as a vanilla
 * {@link DispenserMenu}.
 */
public class GunTurretBlockEntity extends BaseContainerBlockEntity implements WorldlyContainer, GeoBlockEntity {

    /** Magazine size: the 3×3 grid of the dispenser menu. */
    public static final int SLOTS = 9;

    /**
     * Must list every index below SLOTS, since it is the face slot list handed to automation.
     */
    private static final int[] ALL_SLOTS = {0, 1, 2, 3, 4, 5, 6, 7, 8};

    /** Peak barrel kick-back after a shot, in blocks. */
    public static final float RECOIL_BLOCKS = 0.1F;

    /** Ticks the barrel takes to spring back after a shot. */
    public static final float RECOIL_TICKS = 4.0F;

    /** Squared distance bound within which a round hits a tracked shell. */
    private static final double SHELL_HIT_RADIUS = 1.0;

    /** Fraction of the gap between the current and the demanded slew speed closed each tick. */
    private static final double SLEW_SMOOTHING = 0.18;

    /** Grid, in ticks, of the staggered scans while no target is held. */
    private static final int IDLE_PICK_INTERVAL = 4;

    /** Ticks after acquiring or firing at a target during which a re-scan is limited by its rank. */
    private static final long STICK_TICKS = 40L;

    /** Client-side shell position lookup by id. */
    private static ShellLocator clientShells = (id, t, pt) -> null;

    /**
     * With the default locator every shell lookup is null, so a client turret never gets a point
     * for a shell target.
     */
    public static void setClientShellLocator(ShellLocator locator) {
        clientShells = locator;
    }

    /** Client-side receiver for tracers of fired rounds. */
    private static TracerSink clientTracers = (muzzle, endpoint, t) -> {};

    /**
     * With the default sink, tracers are discarded.
     */
    public static void setClientTracerSink(TracerSink sink) {
        clientTracers = sink;
    }

    /** The magazine; only autocannon rounds may be placed in it. */
    private NonNullList<ItemStack> items = NonNullList.withSize(SLOTS, ItemStack.EMPTY);

    /** Aim, stored in tenths of a degree. */
    private int elevationTenths;
    private int azimuthTenths;
    /**
     * Aim as of the previous tick, in degrees, which renderers interpolate from.
     */
    private double prevElevation;
    private double prevAzimuth;
    /**
     * Slew speeds in degrees per tick, eased by SLEW_SMOOTHING.
     */
    private double azimuthSpeed;
    private double elevationSpeed;

    /** The committed target: kind 0 = none, 1 = entity, 2 = shell; {@code targetId} is the entity or shell id. */
    private int targetKind;
    /**
     * Kept at -1 whenever targetKind is 0.
     */
    private int targetId = -1;

    /** {@code armed} = unpowered, not overgrown, and holding at least one round. */
    private boolean armed;
    /** A redstone signal disables the turret. */
    private boolean powered;

    /**
     * Ticks to skip before the next scan; 0 scans on this tick.
     */
    private int retargetCooldown;
    /**
     * Long.MIN_VALUE means never fired; recoil() and the stick window test against it.
     */
    private long lastFiredGameTime = Long.MIN_VALUE;
    /** When the current target was picked (the stick timer's clock — see {@code STICK_TICKS}). */
    private long acquiredGameTime = Long.MIN_VALUE;

    private final AnimatableInstanceCache geoCache = GeckoLibUtil.createInstanceCache(this);

    public GunTurretBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.GUN_TURRET.get(), pos, state);
    }

    // ------------------------------------------------------------------ aim geometry

    public double elevation() { return elevationTenths / 10.0; }

    public double azimuth() { return azimuthTenths / 10.0; }

    /** Interpolated elevation for a frame, degrees — reads the smoothed aim, not the target. */
    public double aimElevation(float partialTick) {
        return Mth.lerp(partialTick, prevElevation, elevation());
    }

    /** Interpolated azimuth for a frame, degrees, taking the shortest way round. */
    public double aimAzimuth(float partialTick) {
        // wrapDegrees picks the short way across north: prev 359.0 and current 1.0 give a span of
        // +2.0, not -358.0.
        double span = Mth.wrapDegrees(azimuth() - prevAzimuth);
        return CannonBallistics.normalizeAzimuth(prevAzimuth + span * partialTick);
    }

    public void setAzimuth(double deg) {
        // floorMod keeps the value in 0..3599 when rounding reaches a full turn, for example
        // 359.96 rounds to 3600 and is stored as 0.
        azimuthTenths = (int) Math.floorMod(Math.round(CannonBallistics.normalizeAzimuth(deg) * 10.0), 3600L);
        // Resetting prev and speed makes a set aim jump at once instead of being interpolated or
        // coasted into.
        prevAzimuth = azimuth();
        azimuthSpeed = 0.0;
        setChanged();
    }

    public void setElevation(double deg) {
        elevationTenths = (int) Math.round(GunTurretGeometry.clampElevation(deg) * 10.0);
        prevElevation = elevation();
        elevationSpeed = 0.0;
        setChanged();
    }

    /** The barrel pivot world position. */
    public Vec3 trunnion() {
        return GunTurretGeometry.trunnion(worldPosition, azimuth());
    }

    /** The tip of the barrel — where the muzzle flash and the tracer start. */
    public Vec3 muzzle() {
        return GunTurretGeometry.muzzle(worldPosition, elevation(), azimuth());
    }

    /**
     * The committed target's world point — {@code null} when idle, when the target entity is gone,
     * or when the shell lookup has no position for it.
     */
    @Nullable
    public Vec3 targetPoint(float partialTick) {
        if (level == null || targetKind == 0) {
            return null;
        }
        if (targetKind == 1) {
            Entity e = level.getEntity(targetId);
            return e != null && e.isAlive() ? GunTurretTargeting.aimPoint(e, partialTick) : null;
        }
        // The client reads shells from the installed locator; the server reads them from
        // ShellTracker.
        return level.isClientSide
                ? clientShells.position(targetId, level.getGameTime(), partialTick)
                : ShellTracker.get((ServerLevel) level).shellPosition((ServerLevel) level, targetId);
    }

    /**
     * One tick of slewing: each axis' speed eases toward the remaining error, clamped to
     * {@code turretTraverseSpeed} on azimuth and {@code turretElevationSpeed} on elevation, and a
     * step never overshoots the target. A {@code null} aim lets the barrel coast to a stop. Runs on
     * both sides.
     *
     * @param aim the target's world point, or {@code null} to stop
     */
    private void advanceAim(@Nullable Vec3 aim) {
        // Snapshot before stepping so aimElevation and aimAzimuth blend from last tick's aim to
        // this one.
        prevElevation = elevation();
        prevAzimuth = azimuth();
        double maxAlpha = DesignData.defense().turretTraverseSpeed();
        double maxBeta = DesignData.defense().turretElevationSpeed();
        double errAlpha = 0, errBeta = 0;
        if (aim != null) {
            double[] rot = GunTurretGeometry.aimAt(trunnion(), aim);
            // azimuthDelta supplies a signed error, so the barrel turns the short way round.
            errAlpha = CannonBallistics.azimuthDelta(azimuth(), rot[1]);
            errBeta = GunTurretGeometry.clampElevation(rot[0]) - elevation();
        }

        double demAlpha = Mth.clamp(errAlpha, -maxAlpha, maxAlpha);
        double demBeta = Mth.clamp(errBeta, -maxBeta, maxBeta);
        // Eases speed toward the clamped error, for example speed 0 and demand 10 give 1.8 after
        // one tick and about 3.3 after two.
        azimuthSpeed += (demAlpha - azimuthSpeed) * SLEW_SMOOTHING;
        elevationSpeed += (demBeta - elevationSpeed) * SLEW_SMOOTHING;

        // Dead band, so decaying speeds reach exactly zero instead of shrinking forever.
        if (Math.abs(azimuthSpeed) < 0.0001 && Math.abs(elevationSpeed) < 0.0001) {
            azimuthSpeed = 0.0;
            elevationSpeed = 0.0;
            return;
        }

        // Taking the error when the speed exceeds it lands exactly on the target. With a null aim
        // both errors are 0, so the step is 0 and only the speeds decay.
        double stepAlpha = Math.abs(azimuthSpeed) > Math.abs(errAlpha) ? errAlpha : azimuthSpeed;
        double stepBeta = Math.abs(elevationSpeed) > Math.abs(errBeta) ? errBeta : elevationSpeed;
        double newAzimuth = azimuth() + stepAlpha;
        double newElevation = elevation() + stepBeta;
        // Aim is stored to 0.1 degree, so a step under 0.05 degree rounds back to the same value.
        azimuthTenths = (int) Math.floorMod(Math.round(CannonBallistics.normalizeAzimuth(newAzimuth) * 10.0), 3600L);
        elevationTenths = (int) Math.round(GunTurretGeometry.clampElevation(newElevation) * 10.0);
    }

    /**
     * Still valid to shoot at under the current mode? A shell is wanted while the mode engages air;
     * an entity must pass the mode filter, and a missing entity passes here.
     */
    private boolean wantsCurrentTarget(ServerLevel level, GunTurretMode mode) {
        if (targetKind == 2) {
            return mode.engagesAir();
        }
        Entity e = level.getEntity(targetId);
        // A vanished entity passes here; its null aim point has already made tickServer drop it.
        return e == null || GunTurretTargeting.wants(mode, e);
    }

    /** Drop this turret's fire-control claim, if it holds one. */
    private void releaseClaim(ServerLevel sl) {
        // Nothing is released while idle, so targetId -1 is never passed to GunTurretClaims.
        if (targetKind != 0) {
            GunTurretClaims.release(sl, worldPosition, targetKind, targetId);
        }
    }

    /** Engagement range against the committed target; the configured turret range unless it is an entity. */
    private double currentTargetRange() {
        if (level != null && targetKind == 1) {
            return GunTurretTargeting.rangeFor(level.getEntity(targetId));
        }
        return DesignData.defense().turretRange();
    }

    /** Angular miss between the barrel and {@code aim}, degrees. */
    private double aimError(Vec3 aim) {
        double[] rot = GunTurretGeometry.aimAt(trunnion(), aim);
        return GunTurretTargeting.aimError(elevation(), azimuth(),
                GunTurretGeometry.clampElevation(rot[0]), rot[1]);
    }

    // ------------------------------------------------------------------ ticking

    /** Server tick: re-evaluate power and ammo, (re)acquire a target, aim, and fire. */
    public static void serverTick(Level level, BlockPos pos, BlockState state, GunTurretBlockEntity turret) {
        turret.tickServer((ServerLevel) level);
    }

    /**
     * Client tick: the same {@link #advanceAim} slewing and fire gate as the server, driven by the
     * synced target, spawning the muzzle flash and tracer and starting the recoil clock.
     */
    public static void clientTick(Level level, BlockPos pos, BlockState state, GunTurretBlockEntity turret) {
        turret.tickClient(level);
    }

    private void tickServer(ServerLevel sl) {
        boolean wasArmed = armed;
        int wasKind = targetKind;
        int wasId = targetId;

        // A turret is inert if any of these holds: redstone power, the OVERGROWN block state, or
        // an empty magazine.
        armed = !powered
                && !getBlockState().getValue(GunTurretBlock.OVERGROWN)
                && ammoCount() > 0;
        if (!armed) {
            // Inert — overgrown, powered, or out of rounds: let the barrel stop, drop any target.
            releaseClaim(sl);
            targetKind = 0;
            targetId = -1;
            retargetCooldown = 0;
            advanceAim(null);
            syncIfChanged(wasArmed, wasKind, wasId);
            return;
        }

        GunTurretMode mode = getBlockState().getValue(GunTurretBlock.MODE);
        Vec3 targetPoint = targetPoint(1.0F);
        // A target the current mode no longer allows is treated like a lost one.
        if (targetPoint != null && !wantsCurrentTarget(sl, mode)) {
            targetPoint = null;
        }
        if (targetPoint == null || !GunTurretTargeting.canEngage(sl, worldPosition, azimuth(), targetPoint, currentTargetRange())) {
            // Dead, mode-filtered, or out of reach — drop it; scan again at once if a target was
            // held or a threat is in range.
            if (targetKind != 0
                      || retargetCooldown > 0 && GunTurretTargeting.interceptInRange(sl, worldPosition, azimuth(), mode)) {
                // Clearing the cooldown lets the scan below run on this same tick rather than
                // leaving the turret idle for the rest of the interval.
                retargetCooldown = 0;
            }
            targetPoint = null;
            releaseClaim(sl);
            targetKind = 0;
            targetId = -1;
        }

        if (retargetCooldown > 0) {
            retargetCooldown--;
        } else {
            // Stick: while a target was recently acquired or fired at, only re-pick against its rank
            // (and only with a threat in range); otherwise scan for the best target of the mode.
            long now = sl.getGameTime();
            GunTurretTargeting.Target best;
            // The stick window lasts STICK_TICKS ticks after acquiring or after the last shot. A
            // Long.MIN_VALUE time never qualifies, and now - STICK_TICKS cannot overflow.
            if (targetPoint != null
                      && (acquiredGameTime >= now - STICK_TICKS || lastFiredGameTime >= now - STICK_TICKS)) {
                int aboveRank = GunTurretTargeting.rankOf(sl, targetKind, targetId);
                // A re-pick is tried only if the current target has a positive rank and a threat
                // is in range; the search is bounded by that rank.
                best = aboveRank > 0
                          && GunTurretTargeting.interceptInRange(sl, worldPosition, azimuth(), mode)
                        ? GunTurretTargeting.pick(sl, worldPosition, azimuth(), elevation(), aboveRank, mode)
                        : null;
            } else {
                best = GunTurretTargeting.pick(sl, worldPosition, azimuth(), elevation(), Integer.MAX_VALUE, mode);
            }
            // Claims and the acquisition time change only for a new target; re-picking the same
            // one leaves the stick timer alone.
            if (best != null && (best.kind() != targetKind || best.id() != targetId)) {
                releaseClaim(sl);
                targetKind = best.kind();
                targetId = best.id();
                acquiredGameTime = now;
            }
            // If the scan finds nothing, the point computed earlier this tick is kept.
            targetPoint = best != null ? best.point() : targetPoint;
            // While holding a target, scans use the configured interval; while idle they use the
            // staggered grid.
            retargetCooldown = targetKind != 0
                    ? DesignData.defense().turretRetargetIntervalTicks()
                    : idleRetryCooldown(sl.getGameTime());
        }

        if (targetKind != 0) {
            // Renewed on every armed tick while a target is held, not only on acquisition.
            GunTurretClaims.claim(sl, worldPosition, targetKind, targetId);
        }

        // Comparing against this snapshot tells fire() whether the barrel traversed this tick.
        int prevAz = azimuthTenths;
        advanceAim(targetPoint);

        if (targetPoint != null
                && isFireTick(sl.getGameTime())
                && aimError(targetPoint) <= DesignData.defense().turretAimTolerance()) {
            fire(sl, targetPoint, azimuthTenths == prevAz);
        }
        syncIfChanged(wasArmed, wasKind, wasId);
    }

    /**
     * Ticks until the next idle scan: idle turrets scan on an {@link #IDLE_PICK_INTERVAL}-tick grid,
     * staggered per position.
     */
    private int idleRetryCooldown(long gameTime) {
        // Idle scans land on ticks where gameTime plus the position offset is a multiple of 4. For
        // example, with offset 1 a scan at tick 10 sets cooldown 0, and the next scan runs at tick
        // 11 (11 + 1 = 12).
        return (int) Math.floorMod(-(gameTime + 1 + Math.floorMod(worldPosition.hashCode(), IDLE_PICK_INTERVAL)), (long) IDLE_PICK_INTERVAL);
    }

    private void tickClient(Level level) {
        // Uses the synced armed flag; an inert turret only lets its barrel come to rest.
        Vec3 targetPoint = armed ? targetPoint(1.0F) : null;
        advanceAim(targetPoint);
        if (targetPoint != null
                && isFireTick(level.getGameTime())
                && aimError(targetPoint) <= DesignData.defense().turretAimTolerance()) {
            // The client keeps its own shot time, which drives recoil().
            lastFiredGameTime = level.getGameTime();
            Vec3 muzzle = muzzle();
            spawnMuzzleFlash(level, muzzle);
            clientTracers.add(muzzle, impactPoint(level, targetPoint), level.getGameTime());
        }
    }

    /** Where the tracer ends: the first blocking point found by {@link GunTurretTargeting#blockedAt}, else the target. */
    private Vec3 impactPoint(Level level, Vec3 targetPoint) {
        Vec3 hit = GunTurretTargeting.blockedAt(level, worldPosition, azimuth(), targetPoint);
        return hit != null ? hit : targetPoint;
    }

    // ------------------------------------------------------------------ firing

    /**
     * The fire cadence: one shot every {@code turretFireIntervalTicks} ticks, staggered per position
     * so neighbouring turrets don't fire in lockstep.
     */
    private boolean isFireTick(long gameTime) {
        int fireInterval = DesignData.defense().turretFireIntervalTicks();
        // floorMod keeps a negative hashCode offset in range. For example, with interval 5 and
        // offset 3, shots fall on ticks where gameTime mod 5 is 2. An interval of 0 would make
        // floorMod throw.
        return Math.floorMod(gameTime + Math.floorMod(worldPosition.hashCode(), fireInterval), (long) fireInterval) == 0;
    }

    private void fire(ServerLevel sl, Vec3 targetPoint, boolean stationary) {
        // An empty magazine gives no shot, no effects and no change to lastFiredGameTime.
        if (!consumeRound()) {
            return;
        }
        lastFiredGameTime = sl.getGameTime();
        Vec3 muzzle = muzzle();
        // A turret that traversed this tick re-checks the line of fire; a blocked round hits the
        // block and does no damage.
        Vec3 blocked = stationary ? null : GunTurretTargeting.blockedAt(sl, worldPosition, azimuth(), targetPoint);
        if (blocked == null) {
            hit(sl, targetPoint);
        }
        // The spark lands on the blocking point when the round was stopped, otherwise on the
        // target.
        playFireEffects(sl, muzzle, blocked != null ? blocked : targetPoint);
    }

    /** Apply the round: damage the tracked entity, or intercept the tracked shell if it is close enough. */
    private void hit(ServerLevel sl, Vec3 targetPoint) {
        if (targetKind == 2) {
            Vec3 pos = ShellTracker.get(sl).shellPosition(sl, targetId);
            // SHELL_HIT_RADIUS is compared to a squared distance, so a hit needs the shell's
            // current position within 1 block of the aimed point.
            if (pos != null && pos.distanceToSqr(targetPoint) <= SHELL_HIT_RADIUS
                    && ShellTracker.get(sl).intercept(sl, targetId)) {
                // A successful intercept clears the target, and the cooldown reset makes the next
                // tick scan at once.
                targetKind = 0;
                targetId = -1;
                retargetCooldown = 0;
            }
            return;
        }

        Entity target = sl.getEntity(targetId);
        if (target == null || !target.isAlive()) {
            return;
        }
        // The damage source is built from the trunnion position.
        target.hurt(ModDamageTypes.autocannon(sl, trunnion()),
                (float) DesignData.defense().turretDamage());
    }

    private void playFireEffects(ServerLevel sl, Vec3 muzzle, Vec3 targetPoint) {
        sl.playSound(null, muzzle.x, muzzle.y, muzzle.z, SoundEvents.GENERIC_EXPLODE.value(),
                SoundSource.BLOCKS, 0.7F, 1.8F + sl.random.nextFloat() * 0.2F);
        sl.sendParticles(ParticleTypes.CRIT, targetPoint.x, targetPoint.y, targetPoint.z,
                3, 0.1, 0.1, 0.1, 0.02);
    }

    /** Client-side muzzle flame and smoke, blown out along the barrel. */
    private void spawnMuzzleFlash(Level level, Vec3 muzzle) {
        Vec3 dir = CannonBallistics.direction(elevation(), azimuth());
        level.addParticle(ParticleTypes.FLAME, muzzle.x, muzzle.y, muzzle.z, dir.x * 0.3, dir.y * 0.3, dir.z * 0.3);
        level.addParticle(ParticleTypes.SMOKE, muzzle.x, muzzle.y, muzzle.z, dir.x * 0.1, dir.y * 0.1 + 0.02, dir.z * 0.1);
    }

    /** Barrel kick-back this frame, in blocks: a half sine over {@link #RECOIL_TICKS} after the last shot. */
    public float recoil(long gameTime, float partialTick) {
        // The guard keeps gameTime - Long.MIN_VALUE from overflowing.
        if (lastFiredGameTime == Long.MIN_VALUE) {
            return 0.0F;
        }
        float ticksSinceFire = (gameTime - lastFiredGameTime) + partialTick;
        // A shot time later than gameTime gives a negative age, and no recoil is shown for it.
        if (ticksSinceFire < 0.0F || ticksSinceFire >= RECOIL_TICKS) {
            return 0.0F;
        }
        // With RECOIL_TICKS 4, the kick is sin(pi/4)*0.1, about 0.071 blocks, at 1 tick, and the
        // full 0.1 at 2 ticks.
        return Mth.sin(Mth.PI * ticksSinceFire / RECOIL_TICKS) * RECOIL_BLOCKS;
    }

    // ------------------------------------------------------------------ ammunition

    /** Total rounds across the magazine. */
    public int ammoCount() {
        int count = 0;
        for (ItemStack stack : items) {
            // Only autocannon rounds are counted; anything else in a slot is ignored.
            if (stack.is(ModItems.AUTOCANNON_ROUND.get())) {
                count += stack.getCount();
            }
        }
        return count;
    }

    /** Consume one round from the first slot holding rounds; false when dry. */
    private boolean consumeRound() {
        for (int i = 0; i < items.size(); i++) {
            ItemStack stack = items.get(i);
            if (stack.is(ModItems.AUTOCANNON_ROUND.get())) {
                stack.shrink(1);
                if (stack.isEmpty()) {
                    // A used-up stack is replaced with ItemStack.EMPTY so the slot reads as empty.
                    items.set(i, ItemStack.EMPTY);
                }
                setChanged();
                return true;
            }
        }
        return false;
    }

    /**
     * Pour the hand stack into the magazine slot by slot, in order: an empty slot takes up to a full
     * stack, a matching slot is topped up. {@code stack} is reduced to the rounds left over.
     * Returns the rounds moved.
     */
    public int loadFromHand(ItemStack stack) {
        int moved = 0;
        for (int i = 0; i < items.size() && !stack.isEmpty(); i++) {
            ItemStack slot = items.get(i);
            if (slot.isEmpty()) {
                // At most one max-size stack goes into a single empty slot; the rest carries on to
                // later slots.
                int take = Math.min(stack.getCount(), stack.getMaxStackSize());
                items.set(i, stack.split(take));
                moved += take;
            } else if (ItemStack.isSameItemSameComponents(slot, stack)) {
                int take = Math.min(slot.getMaxStackSize() - slot.getCount(), stack.getCount());
                if (take > 0) {
                    slot.grow(take);
                    stack.shrink(take);
                    moved += take;
                }
            }
        }
        if (moved > 0) {
            setChanged();
        }
        return moved;
    }

    public void setPowered(boolean value) {
        if (powered != value) {
            powered = value;
            setChanged();
        }
    }

    public boolean isArmed() { return armed; }

    public boolean hasTarget() { return targetKind != 0; }

    /** The id of the tracked enemy, or {@code -1} (no target / shell target). */
    public int targetEntityId() {
        return targetKind == 1 ? targetId : -1;
    }

    /** Push armed/target state to the client only when it actually changed. */
    private void syncIfChanged(boolean wasArmed, int wasKind, int wasId) {
        // Aim is not part of this check; each side slews from the target on its own.
        if (wasArmed != armed || wasKind != targetKind || wasId != targetId) {
            setChanged();
            if (level != null) {
                level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
            }
        }
    }

    // ------------------------------------------------------------------ sync + NBT

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        tag.putInt("Elevation", elevationTenths);
        tag.putInt("Azimuth", azimuthTenths);
        tag.putInt("TargetKind", targetKind);
        tag.putInt("TargetId", targetId);
        tag.putBoolean("Armed", armed);
        return tag;
    }

    @Override
    public void handleUpdateTag(CompoundTag tag, HolderLookup.Provider registries) {
        elevationTenths = tag.getInt("Elevation");
        azimuthTenths = tag.getInt("Azimuth");
        // Resetting prev prevents a freshly loaded turret from interpolating a sweep from zero.
        prevElevation = elevation();
        prevAzimuth = azimuth();
        targetKind = tag.getInt("TargetKind");
        targetId = tag.getInt("TargetId");
        armed = tag.getBoolean("Armed");
    }

    @Override
    public void onDataPacket(Connection net, ClientboundBlockEntityDataPacket pkt, HolderLookup.Provider registries) {
        CompoundTag tag = pkt.getTag();
        if (tag == null) {
            return;
        }
        // Aim is left as is here, so the client's own slewing continues without a jump.
        targetKind = tag.getInt("TargetKind");
        targetId = tag.getInt("TargetId");
        armed = tag.getBoolean("Armed");
    }

    @Nullable
    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        // Intentionally leaner than getUpdateTag(): only targeting/armed fields flow in this
        // packet, not the barrel's aim (see getUpdateTag).
        return ClientboundBlockEntityDataPacket.create(this, (be, provider) -> {
            CompoundTag tag = new CompoundTag();
            tag.putInt("TargetKind", targetKind);
            tag.putInt("TargetId", targetId);
            tag.putBoolean("Armed", armed);
            return tag;
        });
    }

    @Override
    public void onLoad() {
        super.onLoad();
        // Only the server-side instance is synced with GunTurrets.
        if (level != null && !level.isClientSide) {
            GunTurrets.sync(level, worldPosition, getBlockState());
        }
    }

    @Override
    public void setRemoved() {
        super.setRemoved();
        if (level != null && !level.isClientSide) {
            // Removal and chunk unload both unregister, so an unloaded turret leaves nothing
            // registered for its position.
            GunTurrets.unregister(level, worldPosition);
        }
    }

    @Override
    public void onChunkUnloaded() {
        super.onChunkUnloaded();
        if (level != null && !level.isClientSide) {
            GunTurrets.unregister(level, worldPosition);
        }
    }

    // ------------------------------------------------------------------ container

    @Override
    protected Component getDefaultName() {
        return Component.translatable("container.overgrown_vegetation.gun_turret");
    }

    @Override
    protected AbstractContainerMenu createMenu(int id, Inventory inventory) {
        return new DispenserMenu(id, inventory, this);
    }

    @Override
    protected NonNullList<ItemStack> getItems() {
        return items;
    }

    @Override
    protected void setItems(NonNullList<ItemStack> items) {
        this.items = items;
    }

    @Override
    public int getContainerSize() {
        return items.size();
    }

    @Override
    public boolean canPlaceItem(int slot, ItemStack stack) {
        return stack.is(ModItems.AUTOCANNON_ROUND.get());
    }

    // Automation may insert rounds through any face but never extract.
    @Override
    public int[] getSlotsForFace(Direction side) {
        // The same shared array is returned on every call, so callers must not modify it.
        return ALL_SLOTS;
    }

    @Override
    public boolean canPlaceItemThroughFace(int slot, ItemStack stack, @Nullable Direction side) {
        return canPlaceItem(slot, stack);
    }

    @Override
    public boolean canTakeItemThroughFace(int slot, ItemStack stack, Direction side) {
        return false;
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // A fresh list means slots missing from the tag load as empty, not as stale items.
        items = NonNullList.withSize(SLOTS, ItemStack.EMPTY);
        ContainerHelper.loadAllItems(tag, items, registries);
        elevationTenths = tag.getInt("Elevation");
        azimuthTenths = tag.getInt("Azimuth");
        powered = tag.getBoolean("Powered");
        // The target is not saved; it is re-acquired by the next scan.
        prevElevation = elevation();
        prevAzimuth = azimuth();
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        ContainerHelper.saveAllItems(tag, items, registries);
        tag.putInt("Elevation", elevationTenths);
        tag.putInt("Azimuth", azimuthTenths);
        tag.putBoolean("Powered", powered);
    }

    // ------------------------------------------------------------------ geckolib

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // No animation controllers.
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return geoCache;
    }

    /** Client-side lookup of a tracked shell's position by id. */
    public interface ShellLocator {
        @Nullable
        Vec3 position(int id, long gameTime, float partialTick);
    }

    /** Client-side receiver for the tracer of a fired round. */
    public interface TracerSink {
        void add(Vec3 muzzle, Vec3 target, long gameTime);
    }
}
