// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.LivingEntity (plain host stand-in, not the real class).
package net.minecraft.world.entity;

import java.util.*;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class LivingEntity extends Entity {
    private final AttributeMap f_20943_;
    private final Map<MobEffect, MobEffectInstance> activeEffects = new LinkedHashMap<>();
    private final EnumMap<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private float health;
    public int f_20916_, hurtDuration, f_20919_;
    protected boolean dead;
    public float f_20883_, f_20884_, f_20885_, f_20886_;
    public boolean f_20911_;
    public int f_20913_;
    public InteractionHand swingingArm;
    private ItemStack useItem = ItemStack.EMPTY;
    private InteractionHand usedHand = InteractionHand.MAIN_HAND;
    private int useItemRemaining;
    private float absorptionAmount;
    private LivingEntity lastHurtMob;
    private int lastHurtMobTimestamp;
    private net.minecraft.core.BlockPos sleepingPos;
    public float xxa, yya, zza;
    protected boolean jumping;
    private float speed;
    private LivingEntity lastHurtByMob;
    private int lastHurtByMobTimestamp;
    private DamageSource lastDamageSource;
    protected float f_20898_;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        AttributeSupplier supplier = type == null ? null : DefaultAttributes.getSupplier(type);
        // A type with no registered supplier falls back to built monster or living attributes
        // here, whereas the real constructor takes the type's supplier as it is.
        this.f_20943_ = new AttributeMap(supplier != null ? supplier
            : (this instanceof Mob ? net.minecraft.world.entity.monster.Monster.createMonsterAttributes() : createLivingAttributes()).build());
        this.health = getMaxHealth();
    }

    public static AttributeSupplier.Builder createLivingAttributes() {
        // Adds scale, jump strength, fall damage multiplier and other attributes that 1.20.1 does
        // not define, so its real builder has no such entries.
        return AttributeSupplier.builder().add(Attributes.MAX_HEALTH).add(Attributes.KNOCKBACK_RESISTANCE).add(Attributes.MOVEMENT_SPEED)
            .add(Attributes.ARMOR).add(Attributes.ARMOR_TOUGHNESS).add(Attributes.STEP_HEIGHT).add(Attributes.SCALE)
            .add(Attributes.JUMP_STRENGTH).add(Attributes.FALL_DAMAGE_MULTIPLIER).add(Attributes.ENTITY_INTERACTION_RANGE)
            .add(Attributes.BLOCK_BREAK_SPEED);
    }

    // attributes
    public AttributeMap getAttributes() { return f_20943_; }
    public AttributeMap m_21204_() { return getAttributes(); }
    public AttributeInstance getAttribute(Holder<Attribute> attribute) { return f_20943_.getInstance(attribute); }
    public AttributeInstance getAttribute(Attribute attribute) { return f_20943_.getInstance(attribute); }
    public AttributeInstance m_21051_(Attribute attribute) { return getAttribute(attribute); }
    public double getAttributeValue(Holder<Attribute> attribute) { return f_20943_.getValue(attribute.value()); }
    public double getAttributeValue(Attribute attribute) { return f_20943_.getValue(attribute); }
    public double m_21133_(Attribute attribute) { return getAttributeValue(attribute); }
    public double m_21172_(Attribute attribute) { return f_20943_.getBaseValue(attribute); }

    // health
    public float getHealth() { return health; }
    public float m_21223_() { return getHealth(); }
    public void setHealth(float h) { this.health = Math.max(0.0F, Math.min(h, getMaxHealth())); }
    public void m_21153_(float h) { setHealth(h); }
    public float getMaxHealth() { return (float) getAttributeValue(Attributes.MAX_HEALTH); }
    public float m_21233_() { return getMaxHealth(); }
    public void heal(float amount) {
        var ev = new net.minecraftforge.event.entity.living.LivingHealEvent(this, amount);
        if (net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(ev)) return;
        amount = ev.getAmount();
        if (amount > 0 && getHealth() > 0.0F) setHealth(getHealth() + amount);
    }
    public void m_5634_(float amount) { heal(amount); }
    public boolean isDeadOrDying() { return getHealth() <= 0.0F; }
    public boolean m_21224_() { return isDeadOrDying(); }
    @Override public boolean isAlive() { return !isRemoved() && getHealth() > 0.0F; }

    public boolean m_6469_(DamageSource source, float amount) {
        if (isRemoved() || level().isClientSide() || isDeadOrDying()) return false;
        if (isInvulnerableTo(source)) return false;
        if (net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.living.LivingAttackEvent(this, source, amount))) return false;
        // Unlike the real hurt, this one makes no shield, helmet or totem check and applies no
        // knockback, so the damage goes straight to actuallyHurt.
        if (invulnerableTime > 10) {
            if (amount <= f_20898_) return false;
            actuallyHurt(source, amount - f_20898_);
            f_20898_ = amount;
        } else {
            f_20898_ = amount;
            invulnerableTime = 20;
            actuallyHurt(source, amount);
            hurtDuration = 10;
            f_20916_ = hurtDuration;
        }
        if (source.getEntity() instanceof LivingEntity attacker) setLastHurtByMob(attacker);
        f_19864_ = true;
        if (!isDeadOrDying()) m_6677_(source);
        lastDamageSource = source;
        if (isDeadOrDying()) die(source);
        return true;
    }
    /** Posts LivingHurtEvent, takes off armor and absorption, posts LivingDamageEvent, then lowers health. */
    protected void actuallyHurt(DamageSource source, float amount) { m_6475_(source, amount); }
    protected void m_6475_(DamageSource source, float amount) {
        if (isInvulnerableTo(source)) return;
        var hurt = new net.minecraftforge.event.entity.living.LivingHurtEvent(this, source, amount);
        if (net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(hurt)) return;
        amount = hurt.getAmount();
        if (amount <= 0) return;
        // Only armor and absorption reduce the damage here, while the real method also applies
        // Resistance and protection enchantments and wears down the armor.
        if (!source.is(net.minecraft.tags.DamageTypeTags.BYPASSES_ARMOR)) {
            amount = net.minecraft.world.damagesource.CombatRules.getDamageAfterAbsorb(amount, getArmorValue(), (float) attributeOr(Attributes.ARMOR_TOUGHNESS, 0.0));
        }
        float afterAbsorb = Math.max(amount - getAbsorptionAmount(), 0.0F);
        setAbsorptionAmount(getAbsorptionAmount() - (amount - afterAbsorb));
        var dmg = new net.minecraftforge.event.entity.living.LivingDamageEvent(this, source, afterAbsorb);
        if (net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(dmg)) return;
        afterAbsorb = dmg.getAmount();
        if (afterAbsorb != 0.0F) setHealth(getHealth() - afterAbsorb);
    }
    public void die(DamageSource source) { m_6667_(source); }
    public void m_6667_(DamageSource source) {
        if (net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.living.LivingDeathEvent(this, source))) return;
        if (dead) return;
        dead = true;
        net.minecraft.sounds.SoundEvent s = getDeathSound();
        if (s != null) playSound(s, getSoundVolume(), getVoicePitch());
    }
    public DamageSource getLastDamageSource() { return lastDamageSource; }
    public LivingEntity getLastHurtByMob() { return lastHurtByMob; }
    public LivingEntity m_21188_() { return getLastHurtByMob(); }
    public void setLastHurtByMob(LivingEntity mob) { this.lastHurtByMob = mob; this.lastHurtByMobTimestamp = f_19797_; }
    public void m_6703_(LivingEntity mob) { setLastHurtByMob(mob); }
    public int getLastHurtByMobTimestamp() { return lastHurtByMobTimestamp; }

    // effects
    public boolean addEffect(MobEffectInstance effect) { return addEffect(effect, null); }
    public boolean m_7292_(MobEffectInstance effect) { return addEffect(effect); }
    /** Adds or merges the effect, unless MobEffectEvent.Applicable denies it; posts MobEffectEvent.Added. */
    public boolean addEffect(MobEffectInstance effect, Entity source) {
        if (!canBeAffected(effect)) return false;
        var applicable = new net.minecraftforge.event.entity.living.MobEffectEvent.Applicable(this, effect);
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(applicable);
        if (applicable.getResult() == net.minecraftforge.eventbus.api.Event.Result.DENY) return false;
        MobEffectInstance old = activeEffects.get(effect.m_19544_());
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.living.MobEffectEvent.Added(this, effect));
        if (old == null) {
            activeEffects.put(effect.m_19544_(), effect);
            effect.m_19544_().addAttributeModifiers(getAttributes(), effect.getAmplifier());
            return true;
        }
        boolean changed = old.update(effect);
        if (changed) {
            old.m_19544_().removeAttributeModifiers(getAttributes());
            old.m_19544_().addAttributeModifiers(getAttributes(), old.getAmplifier());
        }
        return changed;
    }
    public boolean m_147207_(MobEffectInstance effect, Entity source) { return addEffect(effect, source); }
    public boolean hasEffect(Holder<MobEffect> effect) { return activeEffects.containsKey(effect.value()); }
    public boolean hasEffect(MobEffect effect) { return activeEffects.containsKey(effect); }
    public boolean m_21023_(MobEffect effect) { return hasEffect(effect); }
    public MobEffectInstance getEffect(Holder<MobEffect> effect) { return activeEffects.get(effect.value()); }
    public MobEffectInstance getEffect(MobEffect effect) { return activeEffects.get(effect); }
    public MobEffectInstance m_21124_(MobEffect effect) { return getEffect(effect); }
    public boolean removeEffect(Holder<MobEffect> effect) { return removeEffect(effect.value()); }
    public boolean removeEffect(MobEffect effect) {
        MobEffectInstance gone = activeEffects.remove(effect);
        if (gone == null) return false;
        effect.removeAttributeModifiers(getAttributes());
        return true;
    }
    public boolean m_21195_(MobEffect effect) { return removeEffect(effect); }
    public Collection<MobEffectInstance> getActiveEffects() { return activeEffects.values(); }
    public Collection<MobEffectInstance> m_21220_() { return getActiveEffects(); }
    protected void tickEffects() {
        Iterator<MobEffectInstance> it = activeEffects.values().iterator();
        while (it.hasNext()) {
            MobEffectInstance e = it.next();
            if (!e.tick(this)) {
                net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.living.MobEffectEvent.Expired(this, e));
                it.remove();
                e.m_19544_().removeAttributeModifiers(getAttributes());
            }
        }
    }

    /** Eats the food: its effects are rolled onto the eater (on the server) and one is taken from the stack (not from a creative player's). */
    public ItemStack eat(Level level, ItemStack stack, net.minecraft.world.food.FoodProperties food) {
        // No eating sound or eat game event is produced here, as it is in the real eat.
        if (!level.isClientSide()) for (var e : food.effects()) if (random.nextFloat() < e.probability()) addEffect(new MobEffectInstance(e.effect()));
        if (!(this instanceof net.minecraft.world.entity.player.Player p && p.isCreative())) stack.shrink(1);
        return stack;
    }

    // equipment
    public ItemStack getItemBySlot(EquipmentSlot slot) { return equipment.getOrDefault(slot, ItemStack.EMPTY); }
    public ItemStack m_6844_(EquipmentSlot slot) { return getItemBySlot(slot); }
    /**
     * Every subclass shares this one slot map, whereas in the real class these slot accessors are
     * abstract and subclasses keep the items.
     */
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) { equipment.put(slot, stack == null ? ItemStack.EMPTY : stack); }
    public void m_8061_(EquipmentSlot slot, ItemStack stack) { setItemSlot(slot, stack); }
    public ItemStack getItemInHand(InteractionHand hand) { return getItemBySlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND); }
    public ItemStack m_21120_(InteractionHand hand) { return getItemInHand(hand); }
    public void setItemInHand(InteractionHand hand, ItemStack stack) { setItemSlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack); }
    public void m_21008_(InteractionHand hand, ItemStack stack) { setItemInHand(hand, stack); }
    public ItemStack getMainHandItem() { return getItemBySlot(EquipmentSlot.MAINHAND); }
    public ItemStack m_21205_() { return getMainHandItem(); }
    public ItemStack getOffhandItem() { return getItemBySlot(EquipmentSlot.OFFHAND); }
    public ItemStack m_21206_() { return getOffhandItem(); }

    // movement
    public float getSpeed() { return m_6113_(); }
    public float m_6113_() { return speed; }
    public void setSpeed(float s) { m_7910_(s); }
    public void m_7910_(float s) { this.speed = s; }
    public void setZza(float v) { this.zza = v; }
    public void m_21564_(float v) { setZza(v); }
    public void setYya(float v) { this.yya = v; }
    public void setXxa(float v) { this.xxa = v; }
    public void setJumping(boolean j) { this.jumping = j; }
    public void m_6862_(boolean j) { setJumping(j); }
    @Override public float m_6080_() { return f_20885_; }
    @Override public void m_5616_(float r) { this.f_20885_ = r; }
    @Override public void m_5618_(float r) { this.f_20883_ = r; }
    protected void jumpFromGround() { m_6135_(); }
    protected void m_6135_() {
        Vec3 v = getDeltaMovement();
        // No Jump Boost bonus or sprinting push is added, unlike the real jump.
        setDeltaMovement(v.x, Math.max(getJumpPower(), v.y), v.z);
    }
    /** The upward speed of a jump. */
    protected float getJumpPower() { return 0.42F; }
    public void travel(Vec3 input) { m_7023_(input); }
    /**
     * Walks by the input (strafe, up, forward) turned by the yaw: on the ground the input is scaled by the
     * speed against ground friction (0.6 * 0.91), in the air by the flying speed; then moves, applies
     * gravity and slows by the friction.
     */
    public void m_7023_(Vec3 input) {
        // Ground friction is fixed at 0.6 whatever the block, and water, lava, elytra flight, Slow
        // Falling and Levitation get no handling, unlike the real travel.
        float blockFriction = onGround() ? 0.6F : 1.0F;
        float friction = blockFriction * 0.91F;
        Vec3 after = handleRelativeFrictionAndCalculateMovement(input, blockFriction);
        double vy = isNoGravity() ? after.y * friction : (after.y - 0.08) * 0.98;
        setDeltaMovement(after.x * friction, vy, after.z * friction);
    }
    /**
     * Adds the input, turned by the yaw and scaled by the speed against the friction of the block below
     * (in the air by the flying speed), to the motion; holds it to the climbing limits on a climbable, moves,
     * rises at 0.2 when pushing into a wall while climbing, and returns the motion.
     */
    public Vec3 handleRelativeFrictionAndCalculateMovement(Vec3 input, float blockFriction) {
        float friction = blockFriction * 0.91F;
        double accel = onGround() ? getSpeed() * (0.21600002 / (friction * friction * friction)) : getFlyingSpeed();
        double len = input.lengthSqr();
        Vec3 in = len < 1.0E-7 ? Vec3.ZERO : (len > 1.0 ? input.normalize() : input).scale(accel);
        float yaw = getYRot() * ((float) Math.PI / 180F);
        double sin = Math.sin(yaw), cos = Math.cos(yaw);
        // Vertical input is dropped unless gravity is off, whereas the real input vector keeps its
        // vertical part.
        Vec3 v = getDeltaMovement().add(in.x * cos - in.z * sin, isNoGravity() ? in.y : 0.0, in.z * cos + in.x * sin);
        if (onClimbable()) {
            f_19789_ = 0.0F;
            v = new Vec3(Math.max(-0.15, Math.min(0.15, v.x)), Math.max(v.y, -0.15), Math.max(-0.15, Math.min(0.15, v.z)));
        }
        setDeltaMovement(v);
        move(MoverType.SELF, v);
        // Only a wall collision lifts the climber here, while the real class also lifts while
        // jumping and on powder snow.
        if (horizontalCollision && onClimbable()) setDeltaMovement(getDeltaMovement().x, 0.2, getDeltaMovement().z);
        return getDeltaMovement();
    }
    /** Pushes apart the pushable entities this one overlaps. */
    protected void pushEntities() {
        if (level().isClientSide()) return;
        for (Entity e : level().getEntities(this, getBoundingBox(), net.minecraft.world.entity.EntitySelector.pushableBy(this))) doPush(e);
    }
    protected void m_6138_() { pushEntities(); }
    protected void doPush(Entity e) { m_7324_(e); }
    protected void m_7324_(Entity e) { e.push(this); }
    /** The input scale in the air. */
    protected float getFlyingSpeed() { return isNoGravity() ? getSpeed() : 0.02F; }
    public void aiStep() { m_8107_(); }
    /** Jumps, runs the server AI and walks; a dead or dying mob is immobile: no input and no AI. */
    public void m_8107_() {
        if (isDeadOrDying()) { jumping = false; xxa = 0.0F; zza = 0.0F; }
        // There is no jump delay, so a held jump fires on every tick on the ground, where the real
        // aiStep waits ten ticks between jumps.
        if (jumping && onGround()) jumpFromGround();
        if (isEffectiveAi() && !isDeadOrDying()) { serverAiStep(); }
        if (!isPassenger()) travel(new Vec3(xxa, yya, zza));
        m_6138_();
    }
    protected void serverAiStep() { m_6140_(); }
    protected void m_6140_() { }
    public boolean isEffectiveAi() { return m_21515_(); }
    public boolean m_21515_() { return !level().isClientSide(); }
    /** Advances the limb-swing animation (client look only; the stand-in keeps no animation state). */
    public void calculateEntityAnimation(boolean flying) { }
    public void m_267651_(boolean flying) { calculateEntityAnimation(flying); }

    @Override public void m_8119_() {
        if (net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.living.LivingEvent.LivingTickEvent(this))) return;
        super.m_8119_();
        if (f_20916_ > 0) f_20916_--;
        f_20884_ = f_20883_; f_20886_ = f_20885_;
        // The swing always lasts six ticks, while in the real class Haste and Mining Fatigue
        // change that length.
        if (f_20911_ && ++f_20913_ >= 6) { f_20911_ = false; f_20913_ = 0; }
        if (isUsingItem()) {
            // The held stack is compared by identity, so an equal copy stops the use, where the
            // real class compares with ItemStack.isSameItem and keeps using.
            if (getItemInHand(usedHand) != useItem) stopUsingItem();
            else if (--useItemRemaining <= 0) { ItemStack done = useItem; stopUsingItem(); setItemInHand(usedHand, done.getItem().finishUsingItem(done, level(), this)); }
        }
        if (invulnerableTime > 0) invulnerableTime--;
        if (!level().isClientSide()) tickEffects();
        // A sleeper whose bed is gone wakes up.
        if (!level().isClientSide() && sleepingPos != null && !level().getBlockState(sleepingPos).isBed(level(), sleepingPos, this)) { sleepingPos = null; setPose(Pose.STANDING); }
        m_147225_();
        m_147226_();
        aiStep();
        if (isDeadOrDying()) tickDeath();
    }
    @Override public void tick() { super.tick(); }
    protected void tickDeath() { m_6153_(); }
    protected void m_6153_() {
        // Removal happens on either side and without the death-poof entity event, while the real
        // tickDeath removes only on the server, after sending it.
        if (++f_20919_ >= 20 && !isRemoved()) remove(RemovalReason.KILLED);
    }


    // ---- further state the code reads ----
        public float getScale() { return (float) attributeOr(Attributes.SCALE, 1.0); }
    public float m_6134_() { return getScale(); }
    /** The attribute's value, or the given default for an entity type that lacks it (1.21 attributes). */
    private double attributeOr(Holder<Attribute> attribute, double def) {
        AttributeInstance i = getAttribute(attribute);
        return i == null ? def : i.getValue();
    }
    /** The type's size scaled by the entity's scale. */
    @Override public EntityDimensions m_6972_(Pose pose) { return super.m_6972_(pose).scale(getScale()); }
    public boolean isBaby() { return m_6162_(); }
    public boolean m_6162_() { return false; }
    public int getArmorValue() { return m_21230_(); }
    public int m_21230_() { return (int) Math.floor(attributeOr(Attributes.ARMOR, 0.0)); }
    public float getAbsorptionAmount() { return m_6103_(); }
    public float m_6103_() { return absorptionAmount; }
    public void setAbsorptionAmount(float v) { absorptionAmount = Math.max(0.0F, v); }
    public boolean attackable() { return m_142066_(); }
    public boolean m_142066_() { return true; }
    public boolean canAttack(LivingEntity target) { return m_6779_(target); }
    public boolean m_6779_(LivingEntity target) { return !(target instanceof net.minecraft.world.entity.player.Player p && (p.isSpectator() || p.isCreative())) && target.attackable(); }
    public boolean hasLineOfSight(Entity other) { return m_142582_(other); }
    public boolean m_142582_(Entity other) {
        if (other.level() != level()) return false;
        net.minecraft.world.phys.Vec3 from = new net.minecraft.world.phys.Vec3(getX(), getEyeY(), getZ());
        net.minecraft.world.phys.Vec3 to = new net.minecraft.world.phys.Vec3(other.getX(), other.getEyeY(), other.getZ());
        if (to.distanceTo(from) > 128.0) return false;
        return level().clip(new net.minecraft.world.level.ClipContext(from, to, net.minecraft.world.level.ClipContext.Block.COLLIDER,
            net.minecraft.world.level.ClipContext.Fluid.NONE, this)).getType() == net.minecraft.world.phys.HitResult.Type.MISS;
    }
    public boolean onClimbable() { return m_6147_(); }
    public boolean m_6147_() { return false; }
    public boolean doHurtTarget(Entity target) { return m_7327_(target); }
    public boolean m_7327_(Entity target) {
        // Deals the attack damage here (1 without the attribute), whereas the real LivingEntity
        // only records the target and returns false.
        float dmg = getAttribute(Attributes.ATTACK_DAMAGE) == null ? 1.0F : (float) getAttributeValue(Attributes.ATTACK_DAMAGE);
        DamageSource src = this instanceof net.minecraft.world.entity.player.Player p ? damageSources().playerAttack(p) : damageSources().mobAttack(this);
        boolean hit = target.hurt(src, dmg);
        if (hit) setLastHurtMob(target);
        return hit;
    }
    public void knockback(double strength, double dx, double dz) { m_147240_(strength, dx, dz); }
    public void m_147240_(double strength, double dx, double dz) {
        // No LivingKnockBackEvent is posted before the push, unlike the Forge class.
        strength *= 1.0 - attributeOr(Attributes.KNOCKBACK_RESISTANCE, 0.0);
        if (strength <= 0.0) return;
        Vec3 v = getDeltaMovement();
        Vec3 push = new Vec3(dx, 0.0, dz).normalize().scale(strength);
        setDeltaMovement(v.x / 2.0 - push.x, onGround() ? Math.min(0.4, v.y / 2.0 + strength) : v.y, v.z / 2.0 - push.z);
    }
    public DamageSource m_21225_() { return getLastDamageSource(); }
    public int m_21213_() { return getLastHurtByMobTimestamp(); }
    public LivingEntity m_21214_() { return lastHurtMob; }
    public int m_21215_() { return lastHurtMobTimestamp; }
    public void setLastHurtMob(Entity e) { m_21335_(e); }
    public void m_21335_(Entity e) { if (e instanceof LivingEntity l) lastHurtMob = l; else lastHurtMob = null; lastHurtMobTimestamp = f_19797_; }
    public void swing(InteractionHand hand) { m_6674_(hand); }
    public void m_6674_(InteractionHand hand) { f_20911_ = true; f_20913_ = 0; swingingArm = hand; }
    public boolean isUsingItem() { return m_6117_(); }
    public boolean m_6117_() { return !useItem.isEmpty(); }
    public ItemStack getUseItem() { return m_21211_(); }
    public ItemStack m_21211_() { return useItem; }
    public InteractionHand getUsedItemHand() { return usedHand; }
    public int getTicksUsingItem() { return m_21252_(); }
    public int m_21252_() { return isUsingItem() ? useItem.getItem().getUseDuration(useItem) - useItemRemaining : 0; }
    public void m_6672_(InteractionHand hand) { startUsingItem(hand); }
    public void startUsingItem(InteractionHand hand) {
        ItemStack s = getItemInHand(hand);
        if (s.isEmpty() || isUsingItem()) return;
        useItem = s; usedHand = hand; useItemRemaining = s.getItem().getUseDuration(s);
    }
    public void stopUsingItem() { m_5810_(); }
    public void m_5810_() { useItem = ItemStack.EMPTY; useItemRemaining = 0; }
    public boolean isBlocking() { return m_21254_(); }
    public boolean m_21254_() { return isUsingItem() && useItem.getItem().getUseAnimation(useItem) == net.minecraft.world.item.UseAnim.BLOCK; }
    public boolean isDamageSourceBlocked(DamageSource source) { return m_21275_(source); }
    public boolean m_21275_(DamageSource source) {
        // The real method first checks for shield-bypassing damage and piercing arrows, and this
        // one does not.
        if (!isBlocking()) return false;
        Vec3 from = source.getSourcePosition();
        if (from == null) return false;
        Vec3 look = getViewVector(1.0F);
        Vec3 dir = from.subtract(position()).normalize();
        return dir.x * look.x + dir.z * look.z < 0.0 ? false : true;
    }
    public net.minecraft.world.entity.HumanoidArm m_5737_() { return net.minecraft.world.entity.HumanoidArm.RIGHT; }
    public boolean m_5803_() { return sleepingPos != null; }
    public java.util.Optional<net.minecraft.core.BlockPos> m_21257_() { return java.util.Optional.ofNullable(sleepingPos); }
    /**
     * The bed is not marked occupied, riding is not stopped and motion is not zeroed, as they are
     * when sleep starts in the real class.
     */
    public void m_5802_(net.minecraft.core.BlockPos pos) { sleepingPos = pos; setPose(Pose.SLEEPING); setPos(pos.getX() + 0.5, pos.getY() + 0.6875, pos.getZ() + 0.5); }
        public void m_21570_(float v) { setXxa(v); }
    public net.minecraft.world.entity.ai.Brain<?> m_6274_() { if (brain == null) brain = new net.minecraft.world.entity.ai.Brain<>(); return brain; }
    private net.minecraft.world.entity.ai.Brain<?> brain;
    @Override public Entity m_6688_() { return null; }
    @Override public boolean m_6087_() { return !isRemoved(); }
    @Override public boolean m_6094_() { return isAlive() && !onClimbable(); }
    /** Falls of more than three blocks hurt: one point per further block, times the multiplier. */
    @Override public boolean m_142535_(float distance, float multiplier, DamageSource source) {
        // No Jump Boost is taken off the height, and no fall event or fall sounds come first, and
        // the multiplier attribute read here is not in 1.20.1.
        int dmg = (int) Math.ceil((distance - 3.0F) * multiplier * attributeOr(Attributes.FALL_DAMAGE_MULTIPLIER, 1.0));
        if (dmg <= 0) return false;
        hurt(source, dmg);
        return true;
    }
    protected net.minecraft.sounds.SoundEvent getHurtSound(DamageSource source) { return m_7975_(source); }
    protected net.minecraft.sounds.SoundEvent m_7975_(DamageSource source) { return null; }
    protected net.minecraft.sounds.SoundEvent getDeathSound() { return m_5592_(); }
    protected net.minecraft.sounds.SoundEvent m_5592_() { return null; }
    protected float getSoundVolume() { return m_6121_(); }
    protected float m_6121_() { return 1.0F; }
    public float getVoicePitch() { return m_6100_(); }
    public float m_6100_() { return isBaby() ? (random.nextFloat() - random.nextFloat()) * 0.2F + 1.5F : (random.nextFloat() - random.nextFloat()) * 0.2F + 1.0F; }
    protected void playHurtSound(DamageSource source) {
        net.minecraft.sounds.SoundEvent s = getHurtSound(source);
        if (s != null) playSound(s, getSoundVolume(), getVoicePitch());
    }
    protected void m_6677_(DamageSource source) { playHurtSound(source); }
    protected void m_147225_() { }
    protected void m_147226_() { }
    public void broadcastBreakEvent(EquipmentSlot slot) { m_21166_(slot); }
    /**
     * Empty here, while the real method sends the item-break entity event for the slot.
     */
    public void m_21166_(EquipmentSlot slot) { }
    public void broadcastBreakEvent(InteractionHand hand) { m_21190_(hand); }
    public void m_21190_(InteractionHand hand) { m_21166_(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND); }

    // ---- members the entity code calls or overrides ----
    /** Whether the effect may be put on this entity. */
    public boolean canBeAffected(MobEffectInstance effect) { return m_7301_(effect); }
    /**
     * Accepts every effect, while the real check turns Regeneration and Poison away from undead
     * mobs.
     */
    public boolean m_7301_(MobEffectInstance effect) { return true; }
    public boolean isAffectedByFluids() { return true; }
    public boolean canBeSeenAsEnemy() { return !isInvulnerable() && !isSpectator(); }
    public boolean canBreatheUnderwater() { return false; }
    /** The air left after one tick without air. */
    protected int decreaseAirSupply(int air) { return m_7302_(air); }
    /**
     * Always loses one, while with Respiration the real method can keep the air.
     */
    protected int m_7302_(int air) { return air - 1; }
    /** The client's reaction to a hurt the server sent: the hurt time starts. */
    public void m_269138_(DamageSource source) { hurtDuration = 10; f_20916_ = hurtDuration; }

    @Override protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putFloat("Health", getHealth());
        tag.putFloat("AbsorptionAmount", absorptionAmount);
        tag.putShort("HurtTime", (short) f_20916_);
        tag.putShort("DeathTime", (short) f_20919_);
        // No active effects, sleeping position or brain are written, unlike the real save.
        tag.put("attributes", f_20943_.save());
        super.addAdditionalSaveData(tag);
    }
    @Override protected void readAdditionalSaveData(CompoundTag tag) {
        if (tag.contains("attributes", Tag.TAG_LIST)) f_20943_.load(tag.getList("attributes", Tag.TAG_COMPOUND));
        if (tag.contains("Health", Tag.TAG_ANY_NUMERIC)) setHealth(tag.getFloat("Health"));
        f_20916_ = tag.getShort("HurtTime");
        absorptionAmount = tag.getFloat("AbsorptionAmount");
        f_20919_ = tag.getShort("DeathTime");
        super.readAdditionalSaveData(tag);
    }
}
