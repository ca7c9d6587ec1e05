// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.Entity (plain host stand-in, not the real class).
package net.minecraft.world.entity;

import java.util.*;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public abstract class Entity extends net.minecraftforge.common.capabilities.CapabilityProvider<Entity> {
    public static final java.util.concurrent.atomic.AtomicInteger f_19843_ = new java.util.concurrent.atomic.AtomicInteger();
    protected final EntityType<?> type;
    protected Level level;
    private int id = f_19843_.incrementAndGet();
    public boolean blocksBuilding;
    public boolean f_201939_;
    private static double viewScale = 1.0;
    protected UUID uuid = UUID.randomUUID();
    protected final RandomSource random = RandomSource.create();
    protected final RandomSource f_19796_ = random;
    protected final SynchedEntityData entityData;
    protected final SynchedEntityData f_19804_;
    private double x, y, z;
    public double f_19854_, f_19855_, f_19856_;
    public double xOld, yOld, zOld;
    private Vec3 deltaMovement = Vec3.ZERO;
    private float yRot, xRot;
    public float f_19859_, f_19860_;
    protected boolean onGround;
    public int f_19797_;
    public int invulnerableTime;
    public boolean horizontalCollision, f_19863_;
    public boolean f_19864_;
    public boolean hasImpulse;
    public boolean f_19811_;
    private int airSupply = 300;
    private Entity vehicle;
    private final java.util.List<Entity> passengers = new java.util.ArrayList<>();
    private int remainingFireTicks;
    private boolean silent, invulnerable, sprinting, shiftKeyDown, invisible;
    private Pose pose = Pose.STANDING;
    private net.minecraft.network.chat.Component customName;
    private RemovalReason removalReason;
    private final Set<String> tags = new HashSet<>();
    private CompoundTag persistentData;
    protected EntityDimensions dimensions;
    private AABB bb;
    public boolean f_19794_;
    public float f_19789_;
    private boolean noGravity;

    public Entity(EntityType<?> type, Level level) {
        super(Entity.class);
        this.type = type;
        this.level = level;
        this.dimensions = type == null ? EntityDimensions.scalable(0.6F, 1.8F) : type.getDimensions();
        SynchedEntityData.Builder builder = new SynchedEntityData.Builder(this);
        defineSynchedData(builder);
        this.entityData = builder.build();
        this.f_19804_ = this.entityData;
        defineSynchedData();
        setPos(0, 0, 0);
    }

    protected void defineSynchedData(SynchedEntityData.Builder builder) { }
    protected void defineSynchedData() { m_8097_(); }
    protected void m_8097_() { }

    public SynchedEntityData getEntityData() { return entityData; }
    public SynchedEntityData m_20088_() { return getEntityData(); }

    public EntityType<?> getType() { return type; }
    public EntityType<?> m_6095_() { return getType(); }
    public Level level() { return level; }
    public Level m_9236_() { return level(); }
    public int getId() { return id; }
    public int m_19879_() { return getId(); }
    public void setId(int id) { m_20234_(id); }
    public void m_20234_(int id) { this.id = id; }
    public UUID getUUID() { return uuid; }
    public UUID m_20148_() { return getUUID(); }
    public void setUUID(UUID uuid) { this.uuid = uuid; }
    public RandomSource getRandom() { return random; }
    public RandomSource m_217043_() { return getRandom(); }

    // position
    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public double m_20185_() { return getX(); }
    public double m_20186_() { return getY(); }
    public double m_20189_() { return getZ(); }
    public Vec3 position() { return new Vec3(x, y, z); }
    public Vec3 m_20182_() { return position(); }
    public BlockPos blockPosition() { return BlockPos.containing(x, y, z); }
    public BlockPos m_20183_() { return blockPosition(); }
    public void setPos(double x, double y, double z) {
        this.x = x; this.y = y; this.z = z;
        this.bb = dimensions.makeBoundingBox(x, y, z);
    }
    public void m_6034_(double x, double y, double z) { setPos(x, y, z); }
    public void setPos(Vec3 pos) { setPos(pos.x, pos.y, pos.z); }
    public void m_146884_(Vec3 pos) { setPos(pos); }
    public void moveTo(double x, double y, double z, float yRot, float xRot) { m_7678_(x, y, z, yRot, xRot); }
    public void m_7678_(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z); setYRot(yRot); setXRot(xRot);
        this.f_19854_ = x; this.f_19855_ = y; this.f_19856_ = z; this.f_19859_ = yRot; this.f_19860_ = xRot;
    }
    public void moveTo(double x, double y, double z) { moveTo(x, y, z, yRot, xRot); }
    public void moveTo(Vec3 pos) { moveTo(pos.x, pos.y, pos.z); }
    public double getEyeY() { return y + getEyeHeight(); }
    public float getEyeHeight() { return dimensions.height * 0.85F; }
    public Vec3 getEyePosition() { return new Vec3(x, getEyeY(), z); }
    /** The eye position between the last tick's place and this one's. */
    public Vec3 m_20299_(float partial) {
        return new Vec3(f_19854_ + (x - f_19854_) * partial, f_19855_ + (y - f_19855_) * partial + getEyeHeight(), f_19856_ + (z - f_19856_) * partial);
    }
    /** The yaw seen from outside between ticks. */
    public float getViewYRot(float partial) { return partial == 1.0F ? getYRot() : f_19859_ + (getYRot() - f_19859_) * partial; }
    /** Whether the fluid at the eyes is of the tag. */
    public boolean m_204029_(net.minecraft.tags.TagKey<net.minecraft.world.level.material.Fluid> tag) {
        // Minecraft also compares the eye height with the fluid's surface height, while this stub
        // counts the eyes as in the fluid as soon as that block holds it.
        return level != null && level.getFluidState(BlockPos.containing(x, getEyeY(), z)).is(tag);
    }
    public boolean m_5842_() { return m_204029_(net.minecraft.tags.FluidTags.WATER); }
    public float getBbWidth() { return dimensions.width; }
    public float getBbHeight() { return dimensions.height; }
    public AABB getBoundingBox() { return bb; }
    public AABB m_20191_() { return getBoundingBox(); }
    public void setBoundingBox(AABB bb) { this.bb = bb; }

    // motion
    public Vec3 getDeltaMovement() { return deltaMovement; }
    public Vec3 m_20184_() { return getDeltaMovement(); }
    public void setDeltaMovement(Vec3 v) { this.deltaMovement = v; }
    public void m_20256_(Vec3 v) { setDeltaMovement(v); }
    public void setDeltaMovement(double x, double y, double z) { setDeltaMovement(new Vec3(x, y, z)); }
    public void m_20334_(double x, double y, double z) { setDeltaMovement(x, y, z); }
    public void push(double dx, double dy, double dz) { m_5997_(dx, dy, dz); }
    /** Moves by delta; without f_19794_ a downward move stops on top of the first non-air block. */
    public void move(MoverType type, Vec3 delta) { m_6478_(type, delta); }
    /**
     * Moves by delta against the blocks' collision boxes, one axis at a time (Y, then X, then Z), sets the
     * collision flags and onGround, stops the blocked motion and counts the fall distance.
     */
    public void m_6478_(MoverType type, Vec3 delta) {
        // Unlike Minecraft, this stub ignores the mover type, entity and world-border collisions
        // and the stuck-in-block slowdown, and never steps up by the step height.
        if (f_19794_ || level == null) { setPos(x + delta.x, y + delta.y, z + delta.z); return; }
        AABB box = getBoundingBox();
        java.util.List<AABB> walls = new java.util.ArrayList<>();
        for (net.minecraft.world.phys.shapes.VoxelShape s : level.getBlockCollisions(this, box.expandTowards(delta.x, delta.y, delta.z))) walls.addAll(s.toAabbs());
        double dy = delta.y;
        for (AABB w : walls) if (w.maxX > box.minX && w.minX < box.maxX && w.maxZ > box.minZ && w.minZ < box.maxZ) {
            if (dy < 0 && w.maxY <= box.minY + 1.0E-7) dy = Math.max(dy, w.maxY - box.minY);
            else if (dy > 0 && w.minY >= box.maxY - 1.0E-7) dy = Math.min(dy, w.minY - box.maxY);
        }
        box = box.move(0, dy, 0);
        double dx = delta.x;
        for (AABB w : walls) if (w.maxY > box.minY && w.minY < box.maxY && w.maxZ > box.minZ && w.minZ < box.maxZ) {
            if (dx < 0 && w.maxX <= box.minX + 1.0E-7) dx = Math.max(dx, w.maxX - box.minX);
            else if (dx > 0 && w.minX >= box.maxX - 1.0E-7) dx = Math.min(dx, w.minX - box.maxX);
        }
        box = box.move(dx, 0, 0);
        double dz = delta.z;
        for (AABB w : walls) if (w.maxY > box.minY && w.minY < box.maxY && w.maxX > box.minX && w.minX < box.maxX) {
            if (dz < 0 && w.maxZ <= box.minZ + 1.0E-7) dz = Math.max(dz, w.maxZ - box.minZ);
            else if (dz > 0 && w.minZ >= box.maxZ - 1.0E-7) dz = Math.min(dz, w.minZ - box.maxZ);
        }
        box = box.move(0, 0, dz);
        horizontalCollision = dx != delta.x || dz != delta.z;
        f_19863_ = dy != delta.y;
        onGround = f_19863_ && delta.y < 0.0;
        f_201939_ = onGround;
        setPos((box.minX + box.maxX) / 2.0, box.minY, (box.minZ + box.maxZ) / 2.0);
        Vec3 m = deltaMovement;
        setDeltaMovement(dx != delta.x ? 0.0 : m.x, f_19863_ ? 0.0 : m.y, dz != delta.z ? 0.0 : m.z);
        BlockPos below = BlockPos.containing(getX(), getY() - 0.2, getZ());
        checkFallDamage(dy, onGround, level().getBlockState(below), below);
        m_146872_();
    }
    /** Counts the fall and, on landing, hands it to causeFallDamage. */
    protected void checkFallDamage(double dy, boolean onGround, net.minecraft.world.level.block.state.BlockState state, BlockPos pos) { m_7840_(dy, onGround, state, pos); }
    protected void m_7840_(double dy, boolean onGround, net.minecraft.world.level.block.state.BlockState state, BlockPos pos) {
        if (onGround) {
            // Minecraft hands the fall to the landed block's fallOn, which lets blocks change the
            // damage, while this stub calls causeFallDamage directly with multiplier 1.
            if (f_19789_ > 0.0F) causeFallDamage(f_19789_, 1.0F, damageSources().fall());
            f_19789_ = 0.0F;
        } else if (dy < 0.0) {
            f_19789_ -= (float) dy;
        }
    }
    public boolean onGround() { return onGround; }
    public boolean isNoGravity() { return noGravity; }
    public boolean m_20068_() { return isNoGravity(); }
    public void setNoGravity(boolean b) { this.noGravity = b; }
    public void m_20242_(boolean b) { setNoGravity(b); }
    public float maxUpStep() { return m_274421_(); }
    public float m_274421_() { return 0.6F; }
    /** Forge: the step height the entity climbs without jumping. */
    public float getStepHeight() { return maxUpStep(); }
    public boolean m_20096_() { return onGround(); }
    public void setOnGround(boolean onGround) { this.onGround = onGround; }

    public float getYRot() { return yRot; }
    public float m_146908_() { return getYRot(); }
    public void setYRot(float r) { this.yRot = r; }
    public void m_146922_(float r) { setYRot(r); }
    public float getXRot() { return xRot; }
    public float m_146909_() { return getXRot(); }
    public void setXRot(float r) { this.xRot = r; }
    public void m_146926_(float r) { setXRot(r); }

    public double distanceToSqr(double x, double y, double z) {
        double dx = this.x - x, dy = this.y - y, dz = this.z - z;
        return dx * dx + dy * dy + dz * dz;
    }
    public double m_20275_(double x, double y, double z) { return distanceToSqr(x, y, z); }
    public double distanceToSqr(Vec3 v) { return distanceToSqr(v.x, v.y, v.z); }
    public double m_20238_(Vec3 v) { return distanceToSqr(v); }
    public double distanceToSqr(Entity e) { return distanceToSqr(e.x, e.y, e.z); }
    public double m_20280_(Entity e) { return distanceToSqr(e); }
    public float distanceTo(Entity e) { return (float) Math.sqrt(distanceToSqr(e)); }
    public float m_20270_(Entity e) { return distanceTo(e); }

    // lifecycle
    public void tick() { m_8119_(); }
    public void m_8119_() { baseTick(); }
    public void baseTick() {
        xOld = x; yOld = y; zOld = z;
        f_19854_ = x; f_19855_ = y; f_19856_ = z; f_19859_ = yRot; f_19860_ = xRot;
        f_19797_++;
        updateInWaterStateAndDoFluidPushing();
        // Minecraft burns a burning entity that is not fire immune once a second and drains fire
        // faster for an immune one, while this stub only counts down one tick.
        if (remainingFireTicks > 0) remainingFireTicks--;
        // In Minecraft each rider's ride tick asks its vehicle to place it, while this stub places
        // every rider from the vehicle's own base tick.
        for (Entity p : new java.util.ArrayList<>(passengers)) positionRider(p);
    }
    public boolean isAlive() { return !isRemoved(); }
    public boolean m_6084_() { return isAlive(); }
    public boolean isRemoved() { return removalReason != null; }
    public boolean m_213877_() { return isRemoved(); }
    public RemovalReason getRemovalReason() { return removalReason; }
    public void remove(RemovalReason reason) { m_142687_(reason); }
    public void m_142687_(RemovalReason reason) { setRemoved(reason); }
    /**
     * Minecraft's removal also dismounts the entity for destroying reasons, dismounts its riders
     * and notifies the level, while this stub only records the first reason.
     */
    public void setRemoved(RemovalReason reason) { if (removalReason == null) removalReason = reason; }
    public void discard() { remove(RemovalReason.DISCARDED); }
    public void m_146870_() { discard(); }
    public void kill() { remove(RemovalReason.KILLED); }

    // tags and data
    public Set<String> getTags() { return tags; }
    public Set<String> m_19880_() { return getTags(); }
    public boolean addTag(String t) { return tags.size() < 1024 && tags.add(t); }
    public boolean m_20049_(String t) { return addTag(t); }
    public boolean removeTag(String t) { return tags.remove(t); }
    public boolean m_20137_(String t) { return removeTag(t); }
    public CompoundTag getPersistentData() {
        if (persistentData == null) persistentData = new CompoundTag();
        return persistentData;
    }

    public CompoundTag saveWithoutId(CompoundTag tag) {
        ListTag pos = new ListTag();
        pos.add(DoubleTag.valueOf(x)); pos.add(DoubleTag.valueOf(y)); pos.add(DoubleTag.valueOf(z));
        tag.put("Pos", pos);
        ListTag motion = new ListTag();
        motion.add(DoubleTag.valueOf(deltaMovement.x)); motion.add(DoubleTag.valueOf(deltaMovement.y)); motion.add(DoubleTag.valueOf(deltaMovement.z));
        tag.put("Motion", motion);
        tag.putFloat("Yaw", yRot);
        tag.putFloat("Pitch", xRot);
        tag.putFloat("FallDistance", f_19789_);
        tag.putBoolean("OnGround", onGround);
        if (noGravity) tag.putBoolean("NoGravity", true);
        tag.putUUID("UUID", uuid);
        if (!tags.isEmpty()) {
            ListTag list = new ListTag();
            for (String t : tags) list.add(StringTag.valueOf(t));
            tag.put("Tags", list);
        }
        if (persistentData != null) tag.put("ForgeData", persistentData.copy());
        CompoundTag caps = serializeCaps();
        if (caps != null) tag.put("ForgeCaps", caps);
        // Minecraft saves the name as JSON text with its styling, while this stub saves only the
        // plain string, and load reads it back as literal text.
        if (customName != null) tag.putString("CustomName", customName.getString());
        if (silent) tag.putBoolean("Silent", true);
        if (invulnerable) tag.putBoolean("Invulnerable", true);
        // Unlike Minecraft, this stub saves neither the air supply, the custom-name visibility nor
        // the passengers, and load restores none of them.
        tag.putShort("Fire", (short) remainingFireTicks);
        addAdditionalSaveData(tag);
        return tag;
    }
    public CompoundTag m_20240_(CompoundTag tag) { return saveWithoutId(tag); }
    public void load(CompoundTag tag) {
        ListTag pos = tag.getList("Pos", Tag.TAG_DOUBLE);
        if (pos.size() == 3) setPos(pos.getDouble(0), pos.getDouble(1), pos.getDouble(2));
        ListTag motion = tag.getList("Motion", Tag.TAG_DOUBLE);
        if (motion.size() == 3) setDeltaMovement(motion.getDouble(0), motion.getDouble(1), motion.getDouble(2));
        setYRot(tag.getFloat("Yaw"));
        setXRot(tag.getFloat("Pitch"));
        f_19854_ = x; f_19855_ = y; f_19856_ = z; f_19859_ = yRot; f_19860_ = xRot;
        f_19789_ = tag.getFloat("FallDistance");
        onGround = tag.getBoolean("OnGround");
        noGravity = tag.getBoolean("NoGravity");
        if (tag.hasUUID("UUID")) uuid = tag.getUUID("UUID");
        tags.clear();
        ListTag list = tag.getList("Tags", Tag.TAG_STRING);
        for (int i = 0; i < list.size(); i++) tags.add(list.getString(i));
        if (tag.contains("ForgeData", Tag.TAG_COMPOUND)) persistentData = tag.getCompound("ForgeData");
        if (tag.contains("ForgeCaps", Tag.TAG_COMPOUND)) deserializeCaps(tag.getCompound("ForgeCaps"));
        if (tag.contains("CustomName", Tag.TAG_STRING)) customName = net.minecraft.network.chat.Component.literal(tag.getString("CustomName"));
        silent = tag.getBoolean("Silent");
        invulnerable = tag.getBoolean("Invulnerable");
        remainingFireTicks = tag.getShort("Fire");
        readAdditionalSaveData(tag);
    }
    public void m_20258_(CompoundTag tag) { load(tag); }
    protected void addAdditionalSaveData(CompoundTag tag) { m_7380_(tag); }
    protected void m_7380_(CompoundTag tag) { }
    protected void readAdditionalSaveData(CompoundTag tag) { m_7378_(tag); }
    protected void m_7378_(CompoundTag tag) { }


    // ---- further state the code reads ----
    public boolean isSpectator() { return m_5833_(); }
    public boolean m_5833_() { return false; }
    public boolean isMultipartEntity() { return false; }
    public net.minecraftforge.entity.PartEntity<?>[] getParts() { return null; }
    public boolean isSilent() { return silent; }
    public boolean m_20067_() { return isSilent(); }
    public void setSilent(boolean b) { silent = b; }
    public boolean isInvulnerable() { return invulnerable; }
    public boolean m_20147_() { return isInvulnerable(); }
    public void setInvulnerable(boolean b) { invulnerable = b; }
    public boolean isInvulnerableTo(net.minecraft.world.damagesource.DamageSource source) { return m_6673_(source); }
    /**
     * Minecraft also checks the source (damage that bypasses invulnerability, creative players,
     * fire against fire-immune types, fall against immune types), while this stub looks only at
     * removal and the flag.
     */
    public boolean m_6673_(net.minecraft.world.damagesource.DamageSource source) { return isRemoved() || invulnerable; }
    public boolean hurt(net.minecraft.world.damagesource.DamageSource source, float amount) { return m_6469_(source, amount); }
    /**
     * Minecraft's base Entity hurt always returns false, while this stub returns true whenever the
     * entity is not invulnerable.
     */
    public boolean m_6469_(net.minecraft.world.damagesource.DamageSource source, float amount) { return !isInvulnerableTo(source); }
    public net.minecraft.world.damagesource.DamageSources damageSources() { return level.damageSources(); }
    public net.minecraft.world.damagesource.DamageSources m_269291_() { return damageSources(); }
    public net.minecraft.sounds.SoundSource getSoundSource() { return m_5720_(); }
    public net.minecraft.sounds.SoundSource m_5720_() { return net.minecraft.sounds.SoundSource.NEUTRAL; }
    public void playSound(net.minecraft.sounds.SoundEvent sound, float volume, float pitch) { m_5496_(sound, volume, pitch); }
    /**
     * Minecraft plays the sound unless the entity is silent, while this stub plays nothing.
     */
    public void m_5496_(net.minecraft.sounds.SoundEvent sound, float volume, float pitch) { }
    public boolean isInWater() { return m_20069_(); }
    /**
     * Minecraft tracks water from the fluid heights across the whole bounding box each tick, while
     * this stub tests the single block at the feet.
     */
    public boolean m_20069_() { return level != null && level.getFluidState(blockPosition()).is(net.minecraft.tags.FluidTags.WATER); }
    public boolean isInWaterOrBubble() { return m_20072_(); }
    public boolean m_20072_() { return isInWater(); }
    public boolean isInLava() { return m_20077_(); }
    public boolean m_20077_() { return level != null && level.getFluidState(blockPosition()).is(net.minecraft.tags.FluidTags.LAVA); }
    public boolean isInLiquid() { return isInWater() || isInLava(); }
    public int m_20094_() { return remainingFireTicks; }
    public void m_7311_(int t) { remainingFireTicks = t; }
    /**
     * Minecraft shortens this for living entities by their fire protection armor, while this stub
     * ignores armor.
     */
    public void m_20254_(int s) { if (remainingFireTicks < s * 20) m_7311_(s * 20); }
    public void m_20095_() { m_7311_(0); }
    public boolean isSprinting() { return m_20142_(); }
    public boolean m_20142_() { return sprinting; }
    public boolean isShiftKeyDown() { return m_6144_(); }
    public boolean m_6144_() { return shiftKeyDown; }
    public boolean m_20161_() { return isShiftKeyDown(); }
    public boolean isCrouching() { return m_6047_(); }
    public boolean m_6047_() { return pose == Pose.CROUCHING; }
    public boolean isInvisible() { return m_20145_(); }
    public boolean m_20145_() { return invisible; }
    public void setInvisible(boolean b) { invisible = b; }
    public Pose getPose() { return m_20089_(); }
    public Pose m_20089_() { return pose; }
    /**
     * In Minecraft a pose change goes through synched data and refreshes the dimensions, while
     * this stub only sets the field.
     */
    public void setPose(Pose p) { this.pose = p; }
    public EntityDimensions getDimensions(Pose pose) { return m_6972_(pose); }
    public EntityDimensions m_6972_(Pose pose) { return getDefaultDimensions(pose); }
    /** 1.21: the size for the pose before scaling: the type's size. */
    protected EntityDimensions getDefaultDimensions(Pose pose) { return type == null ? dimensions : type.getDimensions(); }
    public void refreshDimensions() { m_6210_(); }
    public void m_6210_() { dimensions = getDimensions(getPose()); setPos(x, y, z); }
        public float m_20205_() { return getBbWidth(); }
    public float m_20206_() { return getBbHeight(); }
    public float m_20192_() { return getEyeHeight(); }
    public double m_20188_() { return getEyeY(); }
    public Vec3 m_146892_() { return getEyePosition(); }
    public double getY(double frac) { return y + getBbHeight() * frac; }
    public double m_20227_(double frac) { return getY(frac); }
    public int getBlockX() { return m_146903_(); }
    public int m_146903_() { return (int) Math.floor(x); }
    public int getBlockY() { return m_146904_(); }
    public int m_146904_() { return (int) Math.floor(y); }
    public int getBlockZ() { return m_146907_(); }
    public int m_146907_() { return (int) Math.floor(z); }
    public Vec3 getPosition(float partial) { return m_20318_(partial); }
    public Vec3 m_20318_(float partial) {
        return new Vec3(f_19854_ + (x - f_19854_) * partial, f_19855_ + (y - f_19855_) * partial, f_19856_ + (z - f_19856_) * partial);
    }
    public Vec3 getViewVector(float partial) { return m_20252_(partial); }
    public Vec3 m_20252_(float partial) { return calculateViewVector(getXRot(), getYRot()); }
    public Vec3 getLookAngle() { return getViewVector(1.0F); }
    protected final Vec3 calculateViewVector(float xRot, float yRot) {
        float f = xRot * ((float) Math.PI / 180F), g = -yRot * ((float) Math.PI / 180F);
        double h = Math.cos(g), i = Math.sin(g), j = Math.cos(f), k = Math.sin(f);
        return new Vec3(i * j, -k, h * j);
    }
    public net.minecraft.core.Direction getDirection() { return net.minecraft.core.Direction.fromYRot(getYRot()); }
    public void teleportTo(double x, double y, double z) { m_6021_(x, y, z); }
    public void m_6021_(double x, double y, double z) { moveTo(x, y, z, getYRot(), getXRot()); }
    public void m_5997_(double dx, double dy, double dz) { setDeltaMovement(deltaMovement.add(dx, dy, dz)); hasImpulse = true; }
    public void makeStuckInBlock(net.minecraft.world.level.block.state.BlockState state, Vec3 mul) { m_7601_(state, mul); }
    /**
     * Minecraft also stores the multiplier to slow later movement, while this stub only resets the
     * fall distance.
     */
    public void m_7601_(net.minecraft.world.level.block.state.BlockState state, Vec3 mul) { f_19789_ = 0.0F; }
    public net.minecraft.server.MinecraftServer getServer() { return m_20194_(); }
    public net.minecraft.server.MinecraftServer m_20194_() { return level == null ? null : level.getServer(); }
    public net.minecraft.world.item.ItemStack m_142340_() { return null; }
    public boolean save(CompoundTag tag) { return m_20086_(tag); }
    public boolean m_20086_(CompoundTag tag) {
        // Minecraft refuses a removed entity only when the reason's shouldSave is false, so an
        // entity unloaded to its chunk still saves, while this stub refuses any removed entity.
        if (isRemoved() || vehicle != null || type == null || !type.canSerialize()) return false;
        net.minecraft.resources.ResourceLocation id = EntityType.getKey(type);
        if (id == null) return false;
        tag.putString("id", id.toString());
        saveWithoutId(tag);
        return true;
    }
    public RemovalReason m_146911_() { return getRemovalReason(); }

    // names
    public net.minecraft.network.chat.Component getName() { return m_7755_(); }
    public net.minecraft.network.chat.Component m_7755_() {
        return customName != null ? customName : net.minecraft.network.chat.Component.translatable(type == null ? "entity.unknown" : type.getDescriptionId());
    }
    /**
     * Minecraft adds team formatting, a hover event and the UUID as insertion text, while this
     * stub returns the plain name.
     */
    public net.minecraft.network.chat.Component getDisplayName() { return getName(); }
    public net.minecraft.network.chat.Component m_5446_() { return getDisplayName(); }
    public boolean hasCustomName() { return m_8077_(); }
    public boolean m_8077_() { return customName != null; }
    public net.minecraft.network.chat.Component getCustomName() { return m_7770_(); }
    public net.minecraft.network.chat.Component m_7770_() { return customName; }
    public void setCustomName(net.minecraft.network.chat.Component name) { customName = name; }
    public void m_6593_(net.minecraft.network.chat.Component name) { setCustomName(name); }
    public void sendSystemMessage(net.minecraft.network.chat.Component message) { }

    // riding
    public Entity getVehicle() { return m_20202_(); }
    public Entity m_20202_() { return vehicle; }
    public boolean isPassenger() { return m_20159_(); }
    public boolean m_20159_() { return vehicle != null; }
    public boolean isVehicle() { return m_20160_(); }
    public boolean m_20160_() { return !passengers.isEmpty(); }
    public java.util.List<Entity> getPassengers() { return m_20197_(); }
    public java.util.List<Entity> m_20197_() { return java.util.Collections.unmodifiableList(passengers); }
    public Entity getControllingPassenger() { return m_6688_(); }
    public Entity m_6688_() { return null; }
    public java.util.stream.Stream<Entity> getSelfAndPassengers() {
        return java.util.stream.Stream.concat(java.util.stream.Stream.of(this), passengers.stream().flatMap(Entity::getSelfAndPassengers));
    }
    public boolean startRiding(Entity v, boolean force) { return m_7998_(v, force); }
    public boolean m_7998_(Entity v, boolean force) {
        // Minecraft also refuses a vehicle that cannot accept passengers or that rides this
        // entity, and resets the pose to standing, while this stub checks only these two cases.
        if (v == vehicle || v == this) return false;
        if (!force && !v.canAddPassenger(this)) return false;
        if (isPassenger()) stopRiding();
        if (net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.EntityMountEvent(this, v, level, true))) return false;
        vehicle = v;
        v.addPassenger(this);
        return true;
    }
    public boolean startRiding(Entity v) { return startRiding(v, false); }
    protected boolean canAddPassenger(Entity passenger) { return m_7310_(passenger); }
    protected boolean m_7310_(Entity passenger) { return passengers.isEmpty(); }
    public void stopRiding() { m_8127_(); }
    public void m_8127_() { removeVehicle(); }
    public void removeVehicle() {
        if (vehicle != null) {
            Entity v = vehicle;
            if (net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.EntityMountEvent(this, v, level, false))) return;
            vehicle = null;
            v.removePassenger(this);
            if (this instanceof LivingEntity rider) { Vec3 out = v.getDismountLocationForPassenger(rider); if (out != null) setPos(out); }
        }
    }
    public void ejectPassengers() { m_20153_(); }
    public void m_20153_() { for (Entity p : new java.util.ArrayList<>(passengers)) p.stopRiding(); }
    public boolean isPassengerOfSameVehicle(Entity other) { return m_20365_(other); }
    public boolean m_20365_(Entity other) { return getRootVehicle() == other.getRootVehicle(); }
    public double getMyRidingOffset() { return m_6049_(); }
    public double m_6049_() { return 0.0; }
    public Vec3 getVehicleAttachmentPoint(Entity vehicle) { return new Vec3(0.0, vehicle.getBbHeight(), 0.0); }
    public boolean isAddedToLevel() { return level != null; }
    public Entity getFirstPassenger() { return m_146895_(); }
    public Entity m_146895_() { return passengers.isEmpty() ? null : passengers.get(0); }
    public void m_6074_() { kill(); }
    public boolean isOnFire() { return m_6060_(); }
    /**
     * Minecraft never reports a fire-immune entity as burning, while this stub ignores fire
     * immunity.
     */
    public boolean m_6060_() { return remainingFireTicks > 0; }
    public net.minecraft.world.level.ChunkPos chunkPosition() { return m_146902_(); }
    public net.minecraft.world.level.ChunkPos m_146902_() { return new net.minecraft.world.level.ChunkPos(blockPosition()); }
    public static double getViewScale() { return viewScale; }
    public boolean isControlledByLocalInstance() { return !level.isClientSide(); }
    public net.minecraft.world.item.ItemStack getPickResult() { return m_142340_(); }
    /** 1.21: sets the entity on fire for the ticks. */
    public void igniteForTicks(int ticks) { m_7311_(Math.max(remainingFireTicks, ticks)); }
    /** Forge: how deep the entity stands in the fluid type (0 when not in it). */
    public double getFluidTypeHeight(net.minecraftforge.fluids.FluidType type) { return 0.0; }
    public boolean is(Entity other) { return m_7306_(other); }
    public boolean m_7306_(Entity other) { return this == other; }
    public boolean isPickable() { return m_6087_(); }
    public boolean m_6087_() { return false; }
    public boolean isPushable() { return m_6094_(); }
    public boolean m_6094_() { return false; }
    public boolean isAttackable() { return m_6097_(); }
    public boolean m_6097_() { return true; }
    public boolean shouldBeSaved() { return m_142391_(); }
    /**
     * Minecraft also returns false for passengers and for a vehicle carrying exactly one player,
     * while this stub checks only the removal reason.
     */
    public boolean m_142391_() { return !isRemoved() || (removalReason != null && removalReason.shouldSave()); }
    public boolean isInWall() { return m_5830_(); }
    /**
     * Minecraft tests for suffocating blocks around the eyes, while this stub always returns
     * false.
     */
    public boolean m_5830_() { return false; }
    public boolean causeFallDamage(float distance, float multiplier, net.minecraft.world.damagesource.DamageSource source) { return m_142535_(distance, multiplier, source); }
    public boolean m_142535_(float distance, float multiplier, net.minecraft.world.damagesource.DamageSource source) { return false; }
    public void push(Entity other) { m_7334_(other); }
    public void m_7334_(Entity other) {
        if (isPassengerOfSameVehicle(other) || other.f_19794_ || f_19794_) return;
        double dx = other.x - x, dz = other.z - z;
        double d = Math.max(Math.abs(dx), Math.abs(dz));
        if (d < 0.01) return;
        d = Math.sqrt(d);
        dx = dx / d * Math.min(1.0, 1.0 / d) * 0.05;
        dz = dz / d * Math.min(1.0, 1.0 / d) * 0.05;
        if (!isVehicle() && isPushable()) push(-dx, 0.0, -dz);
        if (!other.isVehicle() && other.isPushable()) other.push(dx, 0.0, dz);
    }
    public net.minecraft.world.entity.item.ItemEntity spawnAtLocation(net.minecraft.world.level.ItemLike item) { return m_19998_(item); }
    public net.minecraft.world.entity.item.ItemEntity m_19998_(net.minecraft.world.level.ItemLike item) { return spawnAtLocation(new net.minecraft.world.item.ItemStack(item), 0.0F); }
    public net.minecraft.world.entity.item.ItemEntity spawnAtLocation(net.minecraft.world.item.ItemStack stack) { return m_19983_(stack); }
    public net.minecraft.world.entity.item.ItemEntity m_19983_(net.minecraft.world.item.ItemStack stack) { return spawnAtLocation(stack, 0.0F); }
    public net.minecraft.world.entity.item.ItemEntity spawnAtLocation(net.minecraft.world.item.ItemStack stack, float yOffset) { return m_5552_(stack, yOffset); }
    public net.minecraft.world.entity.item.ItemEntity m_5552_(net.minecraft.world.item.ItemStack stack, float yOffset) {
        if (stack.isEmpty() || level.isClientSide()) return null;
        net.minecraft.world.entity.item.ItemEntity e = new net.minecraft.world.entity.item.ItemEntity(level, x, y + yOffset, z, stack);
        e.setDefaultPickUpDelay();
        level.addFreshEntity(e);
        return e;
    }
    public float getPickRadius() { return m_6143_(); }
    public void setYBodyRot(float r) { m_5618_(r); }
    public void m_5618_(float r) { }
    public void setYHeadRot(float r) { m_5616_(r); }
    public void m_5616_(float r) { }
    public float m_6080_() { return 0.0F; }
    public void setOldPosAndRot() { m_146867_(); }
    public void m_146867_() { f_19854_ = x; f_19855_ = y; f_19856_ = z; xOld = x; yOld = y; zOld = z; f_19859_ = yRot; f_19860_ = xRot; }
    public void m_6027_(double x, double y, double z) { teleportTo(x, y, z); }
    public boolean teleportTo(net.minecraft.server.level.ServerLevel level, double x, double y, double z, java.util.Set<net.minecraft.world.entity.RelativeMovement> relative, float yRot, float xRot) {
        return m_264318_(level, x, y, z, relative, yRot, xRot);
    }
    public boolean m_264318_(net.minecraft.server.level.ServerLevel level, double x, double y, double z, java.util.Set<net.minecraft.world.entity.RelativeMovement> relative, float yRot, float xRot) {
        // Minecraft moves the entity into another level by recreating it there and clamps the
        // pitch to between -90 and 90, while this stub returns false for another level and ignores
        // relative.
        if (level != this.level) return false;
        moveTo(x, y, z, yRot, xRot);
        setYHeadRot(yRot);
        return true;
    }
    public void m_183634_() { f_19789_ = 0.0F; }
    public void m_20331_(boolean b) { setInvulnerable(b); }
    public int getAirSupply() { return m_20146_(); }
    public int m_20146_() { return airSupply; }
    public void setAirSupply(int a) { m_20301_(a); }
    public void m_20301_(int a) { airSupply = a; }
    /**
     * Minecraft records the highest fluid level over every block the bounding box touches, while
     * this stub samples only the block at the feet.
     */
    public double getFluidHeight(net.minecraft.tags.TagKey<net.minecraft.world.level.material.Fluid> tag) {
        if (level == null) return 0.0;
        BlockPos p = blockPosition();
        net.minecraft.world.level.material.FluidState fs = level.getFluidState(p);
        if (!fs.is(tag)) return 0.0;
        return Math.max(0.0, p.getY() + fs.getHeight(level, p) - y);
    }
    public double m_204036_(net.minecraft.tags.TagKey<net.minecraft.world.level.material.Fluid> tag) { return getFluidHeight(tag); }
    public double getFluidJumpThreshold() { return getEyeHeight() < 0.4 ? 0.0 : 0.4; }
    public Entity getRootVehicle() { Entity e = this; while (e.isPassenger()) e = e.getVehicle(); return e; }
    public boolean hasIndirectPassenger(Entity e) {
        for (Entity p : passengers) if (p == e || p.hasIndirectPassenger(e)) return true;
        return false;
    }
    public boolean shouldRenderAtSqrDistance(double d) { return m_6783_(d); }
    /**
     * Minecraft treats a NaN box size as 1 and multiplies by the view scale, while this stub does
     * neither.
     */
    public boolean m_6783_(double d) { double size = getBoundingBox().getSize() * 64.0; return d < size * size; }
    private boolean customNameVisible;
    public boolean isCustomNameVisible() { return customNameVisible; }
    public boolean m_20151_() { return isCustomNameVisible(); }
    public void setCustomNameVisible(boolean visible) { customNameVisible = visible; }
    public void m_20340_(boolean visible) { setCustomNameVisible(visible); }
    /** The pitch between the last tick and this one. */
    public float getViewXRot(float partial) { return partial == 1.0F ? getXRot() : f_19860_ + (getXRot() - f_19860_) * partial; }
    public float getLightLevelDependentMagicValue() { return m_213856_(); }
    /**
     * Minecraft reads the light level at the eyes (0 when the chunk is not loaded), while this
     * stub always returns full brightness 1.
     */
    public float m_213856_() { return 1.0F; }
    /** Where light is sampled for the entity: its eyes. */
    public Vec3 m_7371_(float partial) { return m_20299_(partial); }
    /** 1.21: sets the entity on fire for the seconds. */
    public void igniteForSeconds(float seconds) { m_7311_(Math.max(remainingFireTicks, (int) (seconds * 20.0F))); }
    public float m_6143_() { return 0.0F; }
    public boolean shouldRiderSit() { return true; }
    public boolean canRiderInteract() { return false; }
    public boolean hasPassenger(Entity e) { return m_20363_(e); }
    public boolean m_20363_(Entity e) { return passengers.contains(e); }
    /** Places a passenger; the vehicle's base tick calls this for each passenger. */
    public void positionRider(Entity passenger) { positionRider(passenger, Entity::setPos); }
    protected void positionRider(Entity passenger, MoveFunction move) { m_19956_(passenger, move); }
    protected void m_19956_(Entity passenger, MoveFunction move) {
        if (!hasPassenger(passenger)) return;
        Vec3 seat = getPassengerAttachmentPoint(passenger, getDimensions(getPose()), 1.0F);
        move.m_20372_(passenger, x + seat.x, y + seat.y + passenger.getMyRidingOffset(), z + seat.z);
    }
    protected Vec3 getPassengerAttachmentPoint(Entity passenger, EntityDimensions dims, float scale) { return new Vec3(0.0, dims.height, 0.0); }
    public void m_6853_(boolean b) { setOnGround(b); }
    public int getMaxFallDistance() { return m_6056_(); }
    public int m_6056_() { return 3; }
    public void onSyncedDataUpdated(net.minecraft.network.syncher.EntityDataAccessor<?> key) { m_7350_(key); }
    public void m_7350_(net.minecraft.network.syncher.EntityDataAccessor<?> key) { }
    public net.minecraft.world.phys.AABB getBoundingBoxForCulling() { return m_6921_(); }
    public net.minecraft.world.phys.AABB m_6921_() { return getBoundingBox(); }

    // ---- members the entity code calls or overrides ----
    /** Adds the input (strafe, up, forward), scaled to the speed and turned by the yaw, to the motion. */
    public void moveRelative(float speed, Vec3 input) {
        double len = input.lengthSqr();
        if (len < 1.0E-7) return;
        Vec3 in = (len > 1.0 ? input.normalize() : input).scale(speed);
        float yaw = getYRot() * ((float) Math.PI / 180F);
        double sin = Math.sin(yaw), cos = Math.cos(yaw);
        setDeltaMovement(getDeltaMovement().add(in.x * cos - in.z * sin, in.y, in.z * cos + in.x * sin));
    }
    /** 1.21: whether the entity may go through a portal (a rider only when allowed). */
    public boolean canUsePortal(boolean allowVehicle) { return isAlive() && (allowVehicle || !isPassenger()); }
    public double getRandomX(double scale) { return x + (2.0 * random.nextDouble() - 1.0) * getBbWidth() * scale; }
    public double getRandomZ(double scale) { return z + (2.0 * random.nextDouble() - 1.0) * getBbWidth() * scale; }
    /** Updates the in-water state each tick; true when in water. */
    protected boolean updateInWaterStateAndDoFluidPushing() { return m_20073_(); }
    /**
     * Minecraft also pushes the entity along flowing water and lava here, while this stub only
     * reports the water test.
     */
    protected boolean m_20073_() { return isInWater(); }
    public Vec3 m_20154_() { return getLookAngle(); }
    public static double m_20150_() { return getViewScale(); }
    /** The block under the feet that affects movement (half a block down). */
    protected BlockPos m_216999_() { return BlockPos.containing(x, y - 0.5000001, z); }
    /** Lets the blocks the box is inside act on the entity. */
    protected void m_146872_() { checkInsideBlocks(); }
    protected void checkInsideBlocks() {
        if (level == null) return;
        AABB box = getBoundingBox();
        BlockPos from = BlockPos.containing(box.minX + 1.0E-7, box.minY + 1.0E-7, box.minZ + 1.0E-7);
        BlockPos to = BlockPos.containing(box.maxX - 1.0E-7, box.maxY - 1.0E-7, box.maxZ - 1.0E-7);
        for (int bx = from.getX(); bx <= to.getX(); bx++) for (int by = from.getY(); by <= to.getY(); by++) for (int bz = from.getZ(); bz <= to.getZ(); bz++) {
            BlockPos p = new BlockPos(bx, by, bz);
            level.getBlockState(p).entityInside(level, p, this);
        }
    }
    /** Where a rider that leaves this entity is put: on top of it. */
    public Vec3 getDismountLocationForPassenger(LivingEntity passenger) { return m_7688_(passenger); }
    public Vec3 m_7688_(LivingEntity passenger) { return new Vec3(x, getBoundingBox().maxY, z); }
    protected void addPassenger(Entity passenger) { passengers.add(passenger); }
    protected void removePassenger(Entity passenger) { passengers.remove(passenger); }
    public void onPassengerTurned(Entity passenger) { }
    public boolean canBeCollidedWith() { return false; }
    /** 1.21 form: moves the entity to the position the server sent (the stand-in moves at once). */
    public void lerpTo(double x, double y, double z, float yRot, float xRot, int steps) { setPos(x, y, z); setYRot(yRot); setXRot(xRot); }
    public boolean ignoreExplosion(net.minecraft.world.level.Explosion explosion) { return false; }
    public boolean fireImmune() { return type != null && type.fireImmune(); }
    public boolean isPushedByFluid() { return m_6063_(); }
    public boolean m_6063_() { return true; }
    public net.minecraft.world.level.material.PushReaction getPistonPushReaction() { return net.minecraft.world.level.material.PushReaction.NORMAL; }
    /** What movement the entity gives off (sounds, game events). */
    protected MovementEmission getMovementEmission() { return MovementEmission.ALL; }
    /** Forge: called when the entity is added to / removed from a level. */
    public void onAddedToLevel() { }
    public void onRemovedFromLevel() { }
    /** 1.21: how a projectile that hits this entity is turned away. */
    public net.minecraft.world.entity.projectile.ProjectileDeflection deflection(net.minecraft.world.entity.projectile.Projectile projectile) { return net.minecraft.world.entity.projectile.ProjectileDeflection.NONE; }
    /** Handles an entity event byte the level broadcast. */
    public void m_7822_(byte id) { }
    protected void playStepSound(BlockPos pos, net.minecraft.world.level.block.state.BlockState state) { m_7355_(pos, state); }
    protected void m_7355_(BlockPos pos, net.minecraft.world.level.block.state.BlockState state) { }

    public enum MovementEmission { NONE, SOUNDS, EVENTS, ALL }

    @FunctionalInterface
    public interface MoveFunction {
        void m_20372_(Entity entity, double x, double y, double z);
        default void accept(Entity entity, double x, double y, double z) { m_20372_(entity, x, y, z); }
    }

    public enum RemovalReason {
        KILLED(true, false), DISCARDED(true, false), UNLOADED_TO_CHUNK(false, true), UNLOADED_WITH_PLAYER(false, false), CHANGED_DIMENSION(false, false);
        private final boolean destroy, save;
        RemovalReason(boolean destroy, boolean save) { this.destroy = destroy; this.save = save; }
        public boolean shouldDestroy() { return destroy; }
        public boolean m_146965_() { return shouldDestroy(); }
        public boolean shouldSave() { return save; }
    }
}
