package com.veltera.overgrownvegetation.entity;

import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.entity.PartEntity;

import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * One independently-collidable hitbox for a Fodimnes body segment. Damage is delegated to the parent
 * through {@link FodimnesEntity#hurtFromPart}, and the part is animated with GeckoLib like the head.
 */
public class FodimnesPart extends PartEntity<FodimnesEntity> implements GeoAnimatable {
    private static final RawAnimation CRAWL = RawAnimation.begin().thenLoop("crawl");
    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("idle");
    private static final RawAnimation FLARE = RawAnimation.begin().thenPlayAndHold("flare");

    public final int index;
    private EntityDimensions size;
    private final AnimatableInstanceCache geoCache = GeckoLibUtil.createInstanceCache(this);

    public FodimnesPart(FodimnesEntity parent, int index, float width, float height) {
        super(parent);
        this.index = index;
        this.size = EntityDimensions.scalable(width, height);
        refreshDimensions();
    }

    /** Tail segments are those with an index above 16. */
    public boolean isTail() {
        // Only indices 17 and up are tail segments; 16 itself is not.
        return index > 16;
    }

    /**
     * Place the hitbox: stores the current position as the previous one, then moves the part so that its
     * box is centred on {@code (x, y, z)} with half-extents {@code hw/hh/hd}.
     */
    void place(double x, double y, double z, double hw, double hh, double hd) {
        // Both previous-position field pairs take the last placement, so interpolation between
        // ticks covers exactly one placement step.
        f_19854_ = getX();
        f_19855_ = getY();
        f_19856_ = getZ();
        xOld = f_19854_;
        yOld = f_19855_;
        zOld = f_19856_;
        // setPos takes the feet position, so y - hh is the bottom of the box.
        setPos(x, y - hh, z);
        // The box is set after setPos, which rebuilds it from the dimensions, so the given
        // half-extents (depth may differ from width) win.
        setBoundingBox(new AABB(x - hw, y - hh, z - hd, x + hw, y + hh, z + hd));
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    public boolean isPickable() {
        return true;
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // An invulnerable part rejects the hit before the parent is involved; otherwise the
        // parent's result decides.
        return !isInvulnerableTo(source) && getParent().hurtFromPart(this, source, amount);
    }

    /** Treat the parent as the same entity as this part. */
    @Override
    public boolean is(Entity other) {
        // A check between this part and its own parent, in either direction, counts as the same
        // entity.
        return this == other || getParent() == other;
    }

    @Override
    public EntityDimensions getDimensions(Pose pose) {
        return this.size;
    }

    @Override
    public boolean shouldBeSaved() {
        // Parts are never written to the save on their own.
        return false;
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar registrar) {
        // Offset the looping crawl/idle clips by index so the segments play as a travelling wave.
        double desync = (index - 1) * 5.0;
        // Offset is (index - 1) * 5 ticks: index 1 plays at 0, index 3 at 10, index 0 at -5, which
        // the controller wraps. Clip changes blend over 4 ticks.
        registrar.add(new FodimnesPhaseController<>(this, "main", 4, this::animState, desync,
                Set.of("crawl", "idle")));
    }

    /** Idle while dying, flare if the parent reports this non-tail segment flaring, else crawl/idle. */
    private PlayState animState(AnimationState<FodimnesPart> state) {
        FodimnesEntity p = getParent();
        // Dying is checked first, so it overrides both flare and crawl.
        if (p.isDeadOrDying()) {
            return state.setAndContinue(IDLE);
        }
        // Tail segments never flare.
        if (!isTail() && p.isFlaring(this.index)) {
            return state.setAndContinue(FLARE);
        }
        return state.setAndContinue(p.isCrawlingClient() ? CRAWL : IDLE);
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return geoCache;
    }

    /**
     * All parts read the parent's tick count, so their fixed offsets stay in step with each other.
     */
    @Override
    public double getTick(Object object) {
        // Animations run on the parent's tick clock.
        return getParent().f_19797_;
    }

}
