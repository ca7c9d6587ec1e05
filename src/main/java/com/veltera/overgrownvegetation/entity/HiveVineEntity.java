package com.veltera.overgrownvegetation.entity;

import com.veltera.overgrownvegetation.data.MobStats;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.entity.PartEntity;

/**
 * A vine strung between two anchor points. Built from small {@link HiveVinePart} segments laid
 * along a sagging curve. Immobile, persistent and ignores wall, cramming and fall damage.
 */
public class HiveVineEntity extends PathfinderMob {

    /**
     * Anchor and origin are synced so clients can lay out the parts and the culling box. They are
     * stored as block positions, so a point given at x 10.2 reads back as the block centre 10.5.
     */
    private static final EntityDataAccessor<BlockPos> DATA_ANCHOR =
            SynchedEntityData.defineId(HiveVineEntity.class, EntityDataSerializers.BLOCK_POS);
    private static final EntityDataAccessor<BlockPos> DATA_ORIGIN =
            SynchedEntityData.defineId(HiveVineEntity.class, EntityDataSerializers.BLOCK_POS);

    /** Hitbox segments strung along the span. */
    private static final int PARTS = 14;

    private final HiveVinePart[] parts;

    /** The node this vine belongs to. */
    private UUID nodeId;

    public HiveVineEntity(EntityType<? extends HiveVineEntity> type, Level level) {
        super(type, level);
        // Together with removeWhenFarAway returning false, this keeps the vine through natural
        // despawning.
        this.setPersistenceRequired();
        this.setNoGravity(true);
        this.parts = new HiveVinePart[PARTS];
        for (int i = 0; i < PARTS; i++) {
            this.parts[i] = new HiveVinePart(this, 1.1f, 1.1f);
        }
    }

    @Override
    public boolean isMultipartEntity() {
        return true;
    }

    @Override
    public PartEntity<?>[] getParts() {
        return this.parts;
    }

    /**
     * Each part takes an id right after the vine's own. A vine with id 100 gets parts 101 to 114.
     */
    @Override
    public void setId(int id) {
        super.setId(id);
        for (int i = 0; i < this.parts.length; i++) {
            this.parts[i].setId(id + i + 1);
        }
    }

    /**
     * Spreads the segments along a quadratic curve between the two anchors that passes through the
     * entity's centre. The segment size grows with the span length.
     */
    private void positionParts() {
        Vec3 origin = getOrigin();
        Vec3 anchor = getAnchor();
        if (!isStretched()) {
            return;
        }
        // This is the control point of a quadratic curve. At t = 0.5 the curve gives 0.25 origin +
        // 0.5 mid + 0.25 anchor, so setting mid = 2 * centre - (origin + anchor) / 2 makes the
        // curve pass through the entity's centre.
        Vec3 mid = new Vec3(getX(), getY() + this.getBbHeight() * 0.5, getZ())
                .scale(2.0).subtract(origin.add(anchor).scale(0.5));
        // Each segment is 1.4 times its share of the straight span, so neighbours overlap, and
        // never smaller than 1.1. A 28-block span gives 28 / 14 * 1.4 = 2.8.
        float segH = (float) Math.max(1.1, origin.distanceTo(anchor) / PARTS * 1.4);
        for (int i = 0; i < PARTS; i++) {
            this.parts[i].setSize(segH);
            // Samples the middle of each of the 14 equal slices, from 0.5/14 to 13.5/14, so no
            // part sits exactly on an anchor.
            double t = (i + 0.5) / PARTS;
            double u = 1.0 - t;
            double x = u * u * origin.x + 2.0 * u * t * mid.x + t * t * anchor.x;
            double y = u * u * origin.y + 2.0 * u * t * mid.y + t * t * anchor.y;
            double z = u * u * origin.z + 2.0 * u * t * mid.z + t * t * anchor.z;
            // setPos places the part's feet, so it is lowered by half its height to centre it on
            // the curve.
            this.parts[i].setPos(x, y - this.parts[i].getBbHeight() * 0.5, z);
        }
    }

    @Override
    public void tick() {
        super.tick();
        // Parts are laid out again every tick, so they follow the synced anchors and the entity's
        // current position.
        positionParts();
    }

    public static AttributeSupplier.Builder createAttributes() {
        return MobStats.apply(Mob.createMobAttributes(), "hive_vine");
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_ANCHOR, BlockPos.ZERO);
        builder.define(DATA_ORIGIN, BlockPos.ZERO);
    }

    @Override
    protected void registerGoals() {
        // Immobile obstacle only.
    }

    /**
     * Anchors the vine between two points and parks it at their midpoint, lowered by half the
     * given sag so it hangs.
     */
    public void stretch(Vec3 origin, Vec3 anchor, double clearance, UUID nodeId) {
        this.nodeId = nodeId;
        this.entityData.set(DATA_ORIGIN, BlockPos.containing(origin));
        this.entityData.set(DATA_ANCHOR, BlockPos.containing(anchor));

        // The centre hangs half the clearance below the anchor midpoint. Anchors at y 70 with
        // clearance 4 put the centre at y 68.
        Vec3 mid = origin.add(anchor).scale(0.5).subtract(0.0, clearance * 0.5, 0.0);
        // moveTo takes the feet position, so this drops by half the height to put the body centre
        // on mid, matching the centre positionParts reads.
        this.moveTo(mid.x, mid.y - this.getBbHeight() * 0.5, mid.z, 0, 0);
        positionParts();
    }

    public Vec3 getOrigin() {
        return Vec3.atCenterOf(this.entityData.get(DATA_ORIGIN));
    }

    /** True once both synced anchors have been set away from the zero block position. */
    private boolean isStretched() {
        return !this.entityData.get(DATA_ORIGIN).equals(BlockPos.ZERO)
                && !this.entityData.get(DATA_ANCHOR).equals(BlockPos.ZERO);
    }

    public Vec3 getAnchor() {
        return Vec3.atCenterOf(this.entityData.get(DATA_ANCHOR));
    }

    /** The node this vine belongs to, or {@code null} if none was set. */
    public UUID getNodeId() {
        return nodeId;
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.put("anchor", NbtUtils.writeBlockPos(this.entityData.get(DATA_ANCHOR)));
        tag.put("origin", NbtUtils.writeBlockPos(this.entityData.get(DATA_ORIGIN)));
        if (nodeId != null) {
            tag.putUUID("nodeId", nodeId);
        }
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // A missing tag leaves the current value, which is BlockPos.ZERO for a fresh entity.
        NbtUtils.readBlockPos(tag, "anchor").ifPresent(p -> this.entityData.set(DATA_ANCHOR, p));
        NbtUtils.readBlockPos(tag, "origin").ifPresent(p -> this.entityData.set(DATA_ORIGIN, p));
        if (tag.hasUUID("nodeId")) {
            nodeId = tag.getUUID("nodeId");
        }
    }

    /** Plays the break sound and removes the vine. */
    public void snap(ServerLevel level) {
        level.playSound(null, this.getX(), this.getY(), this.getZ(), SoundEvents.VINE_BREAK,
                this.getSoundSource(), 1.0f, 0.7f);
        this.discard();
    }

    /** Keep rendering the full span regardless of where the entity origin sits. */
    @Override
    public AABB getBoundingBoxForCulling() {
        if (!isStretched()) {
            return super.getBoundingBoxForCulling();
        }
        // The box spans both anchors and the hanging centre plus 2 blocks, so the whole sag stays
        // visible while the entity itself is off screen.
        return new AABB(getOrigin(), getAnchor()).minmax(this.getBoundingBox()).inflate(2.0);
    }

    @Override
    public boolean removeWhenFarAway(double distanceToClosestPlayer) {
        return false;
    }

    // The vine cannot be pushed.
    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    protected void doPush(Entity entity) {
    }

    @Override
    public void push(double x, double y, double z) {
    }

    @Override
    public boolean canBeAffected(MobEffectInstance effect) {
        return false;
    }

    @Override
    public boolean canAttack(LivingEntity target) {
        return false;
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Suffocation, cramming and fall damage are ignored; everything else applies normally.
        if (source.is(DamageTypes.IN_WALL)
                || source.is(DamageTypes.CRAMMING)
                || source.is(DamageTypes.FALL)) {
            // Returning false skips both the damage and the hurt reaction for these sources.
            return false;
        }
        return super.hurt(source, amount);
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return SoundEvents.VINE_STEP;
    }

    @Override
    protected SoundEvent getDeathSound() {
        return SoundEvents.VINE_BREAK;
    }
}
