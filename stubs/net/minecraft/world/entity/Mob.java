// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.Mob (plain host stand-in, not the real class).
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.BodyRotationControl;
import net.minecraft.world.entity.ai.control.JumpControl;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;

public abstract class Mob extends LivingEntity {
    public final GoalSelector goalSelector;
    public final GoalSelector targetSelector;
    public final GoalSelector f_21345_;
    public final GoalSelector f_21346_;
    protected LookControl lookControl;
    protected MoveControl moveControl;
    protected JumpControl jumpControl;
    private final BodyRotationControl bodyRotationControl;
    protected PathNavigation navigation;
    private LivingEntity target;
    private boolean persistenceRequired;
    private boolean aggressive;
    private boolean noAi;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        this.goalSelector = new GoalSelector();
        this.targetSelector = new GoalSelector();
        this.f_21345_ = goalSelector;
        this.f_21346_ = targetSelector;
        this.lookControl = new LookControl(this);
        this.moveControl = new MoveControl(this);
        this.jumpControl = new JumpControl(this);
        this.bodyRotationControl = createBodyControl();
        this.navigation = createNavigation(level);
        if (level != null && !level.isClientSide()) registerGoals();
    }

    public static AttributeSupplier.Builder createMobAttributes() {
        return LivingEntity.createLivingAttributes().add(Attributes.FOLLOW_RANGE, 16.0).add(Attributes.f_22282_);
    }
    public static AttributeSupplier.Builder m_21552_() { return createMobAttributes(); }

    protected void registerGoals() { m_8099_(); }
    protected void m_8099_() { }
    protected PathNavigation createNavigation(Level level) { return m_6037_(level); }
    protected PathNavigation m_6037_(Level level) { return new GroundPathNavigation(this, level); }
    protected BodyRotationControl createBodyControl() { return m_7560_(); }
    protected BodyRotationControl m_7560_() { return new BodyRotationControl(this); }

    public PathNavigation getNavigation() { return navigation; }
    public PathNavigation m_21573_() { return getNavigation(); }
    public MoveControl getMoveControl() { return moveControl; }
    public MoveControl m_21566_() { return getMoveControl(); }
    public LookControl getLookControl() { return lookControl; }
    public LookControl m_21563_() { return getLookControl(); }
    public JumpControl getJumpControl() { return jumpControl; }
    public JumpControl m_21569_() { return getJumpControl(); }

    public LivingEntity getTarget() { return target; }
    public LivingEntity m_5448_() { return getTarget(); }
    public void setTarget(LivingEntity target) { m_6710_(target); }
    public void m_6710_(LivingEntity target) { this.target = target; }
    public void setAggressive(boolean a) { this.aggressive = a; }
    public void m_21561_(boolean a) { setAggressive(a); }
    /** A mob's speed is also its forward input. */
    @Override public void m_7910_(float s) { super.m_7910_(s); setZza(s); }
    public boolean isNoAi() { return m_21525_(); }
    public boolean m_21525_() { return noAi; }
    public void setNoAi(boolean noAi) { this.noAi = noAi; }
    public void m_21557_(boolean noAi) { setNoAi(noAi); }
    public boolean isPersistenceRequired() { return persistenceRequired; }
    public boolean m_21532_() { return isPersistenceRequired(); }
    public void setPersistenceRequired() { this.persistenceRequired = true; }
    public void m_21530_() { setPersistenceRequired(); }
    public boolean removeWhenFarAway(double distanceToClosestPlayer) { return m_6785_(distanceToClosestPlayer); }
    public boolean m_6785_(double distanceToClosestPlayer) { return true; }

    /** 1.21 form (no tag); the 1.20.1 form below delegates to it so both overrides are reached. */
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty, MobSpawnType reason, SpawnGroupData data) {
        // Returns the group data unchanged; Minecraft's Mob also adds a random spawn bonus to
        // follow range here and may make the mob left-handed.
        return data;
    }
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty, MobSpawnType reason, SpawnGroupData data, CompoundTag tag) {
        return m_6518_(level, difficulty, reason, data, tag);
    }
    public SpawnGroupData m_6518_(ServerLevelAccessor level, DifficultyInstance difficulty, MobSpawnType reason, SpawnGroupData data, CompoundTag tag) {
        return finalizeSpawn(level, difficulty, reason, data);
    }
    protected net.minecraft.sounds.SoundEvent getAmbientSound() { return m_7515_(); }
    protected net.minecraft.sounds.SoundEvent m_7515_() { return null; }

    public void lookAt(Entity e, float yMax, float xMax) { m_21391_(e, yMax, xMax); }
    public void m_21391_(Entity e, float yMax, float xMax) {
        double dx = e.getX() - getX(), dz = e.getZ() - getZ(), dy = e.getEyeY() - getEyeY();
        double h = Math.sqrt(dx * dx + dz * dz);
        // Sets both rotations straight to the target direction and ignores yMax and xMax, unlike
        // Minecraft, which turns by at most those many degrees per call.
        setYRot((float) (Math.atan2(dz, dx) * (180.0 / Math.PI)) - 90.0F);
        setXRot((float) (-(Math.atan2(dy, h) * (180.0 / Math.PI))));
    }
    private final java.util.Map<String, Float> pathfindingMalus = new java.util.HashMap<>();
    public float getPathfindingMalus(net.minecraft.world.level.pathfinder.BlockPathTypes type) { return m_21439_(type); }
    public float m_21439_(net.minecraft.world.level.pathfinder.BlockPathTypes type) { return pathfindingMalus.getOrDefault(type.name(), type.getMalus()); }
    public void setPathfindingMalus(net.minecraft.world.level.pathfinder.BlockPathTypes type, float malus) { m_21441_(type, malus); }
    public void m_21441_(net.minecraft.world.level.pathfinder.BlockPathTypes type, float malus) { pathfindingMalus.put(type.name(), malus); }
    public int getMaxHeadYRot() { return m_8085_(); }
    /**
     * Fixed at 10 in this stub, whereas Minecraft's Mob returns 75 here.
     */
    public int m_8085_() { return 10; }
    public int getMaxHeadXRot() { return m_8132_(); }
    public int m_8132_() { return 40; }
    protected int xpReward;
    private net.minecraft.core.BlockPos restrictCenter = net.minecraft.core.BlockPos.ZERO;
    private float restrictRadius = -1.0F;
    public void restrictTo(net.minecraft.core.BlockPos pos, int radius) { m_21446_(pos, radius); }
    public void m_21446_(net.minecraft.core.BlockPos pos, int radius) { restrictCenter = pos; restrictRadius = radius; }
    public boolean hasRestriction() { return m_21536_(); }
    public boolean m_21536_() { return restrictRadius != -1.0F; }
    public net.minecraft.core.BlockPos getRestrictCenter() { return m_21534_(); }
    public net.minecraft.core.BlockPos m_21534_() { return restrictCenter; }
    public float getRestrictRadius() { return restrictRadius; }
    public boolean m_21444_(net.minecraft.core.BlockPos pos) { return restrictRadius == -1.0F || restrictCenter.distSqr(pos) < (double) (restrictRadius * restrictRadius); }
    private final float[] dropChances = new float[EquipmentSlot.values().length];
    { java.util.Arrays.fill(dropChances, 0.085F); }
    public void setDropChance(EquipmentSlot slot, float chance) { m_21409_(slot, chance); }
    public void m_21409_(EquipmentSlot slot, float chance) { dropChances[slot.ordinal()] = chance; }
    protected float m_21519_(EquipmentSlot slot) { return dropChances[slot.ordinal()]; }
    protected float getEquipmentDropChance(EquipmentSlot slot) { return m_21519_(slot); }
    /**
     * Always false, and the method below does nothing, so a mob here is never leashed, unlike
     * Minecraft, which tracks a leash holder.
     */
    public boolean m_21523_() { return false; }
    public void m_21455_(boolean broadcast, boolean drop) { }
    public boolean isWithinMeleeAttackRange(LivingEntity target) { return m_217066_(target); }
    public boolean m_217066_(LivingEntity target) {
        double reach = getBbWidth() * 2.0F * getBbWidth() * 2.0F + target.getBbWidth();
        return distanceToSqr(target.getX(), target.getY(), target.getZ()) <= reach;
    }
    public net.minecraft.world.entity.ai.sensing.Sensing getSensing() { return m_21574_(); }
    public net.minecraft.world.entity.ai.sensing.Sensing m_21574_() { return sensing; }
    private final net.minecraft.world.entity.ai.sensing.Sensing sensing = new net.minecraft.world.entity.ai.sensing.Sensing(this);
    public boolean requiresCustomPersistence() { return false; }
    /** Drops the equipment that is kept on death (drop chance above 1, as for picked-up items) and clears those slots. */
    public void dropPreservedEquipment() {
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            net.minecraft.world.item.ItemStack stack = getItemBySlot(slot);
            if (!stack.isEmpty() && dropChances[slot.ordinal()] > 1.0F) {
                spawnAtLocation(stack);
                setItemSlot(slot, net.minecraft.world.item.ItemStack.EMPTY);
            }
        }
    }

    @Override protected void m_6140_() {
        sensing.tick();
        if (isNoAi()) return;
        // Both selectors get a full tick on every call, whereas Minecraft runs full ticks only
        // every other tick and just updates the running goals in between.
        targetSelector.tick();
        goalSelector.tick();
        navigation.tick();
        customServerAiStep();
        moveControl.tick();
        lookControl.tick();
        jumpControl.tick();
    }
    protected void customServerAiStep() { m_8024_(); }
    protected void m_8024_() { }

    // ---- members the entity code calls or overrides ----
    /** Removes the mob when it may despawn and no player is near (the stand-in's level keeps every mob). */
    public void checkDespawn() { }
    /** 1.21 form; the 1.20.1 form with the player delegates to it. */
    public boolean canBeLeashed() { return true; }
    /**
     * Ignores the player and always allows leashing, unlike Minecraft, which refuses a mob that is
     * already leashed or is an Enemy.
     */
    public boolean m_6573_(net.minecraft.world.entity.player.Player player) { return canBeLeashed(); }
    public void playAmbientSound() { m_8032_(); }
    public void m_8032_() {
        net.minecraft.sounds.SoundEvent s = getAmbientSound();
        if (s != null) playSound(s, getSoundVolume(), getVoicePitch());
    }
    /** Ticks between ambient sounds. */
    public int getAmbientSoundInterval() { return m_8100_(); }
    public int m_8100_() { return 80; }
    /** A player's use on the mob. */
    protected net.minecraft.world.InteractionResult m_6071_(net.minecraft.world.entity.player.Player player, net.minecraft.world.InteractionHand hand) { return net.minecraft.world.InteractionResult.PASS; }

    @Override protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Only these two flags are written, while Minecraft also saves equipment, drop chances,
        // loot pickup, leash and handedness.
        tag.putBoolean("PersistenceRequired", persistenceRequired);
        if (noAi) tag.putBoolean("NoAI", true);
    }
    @Override protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        persistenceRequired = tag.getBoolean("PersistenceRequired");
        noAi = tag.getBoolean("NoAI");
    }
}
