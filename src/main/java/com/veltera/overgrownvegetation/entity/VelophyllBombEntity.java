package com.veltera.overgrownvegetation.entity;

import com.veltera.overgrownvegetation.ModTags;
import com.veltera.overgrownvegetation.data.DefenseTable;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.data.MobStat;
import com.veltera.overgrownvegetation.data.MobStats;
import com.veltera.overgrownvegetation.defense.GunTurrets;
import com.veltera.overgrownvegetation.defense.RepellentLamps;
import com.veltera.overgrownvegetation.effect.ParasitizedCreeperDetonation;
import com.veltera.overgrownvegetation.effect.SporeInfectionEffects;
import com.veltera.overgrownvegetation.phase.MobGroup;
import com.veltera.overgrownvegetation.phase.ParasitizedMob;
import com.veltera.overgrownvegetation.registry.ModDamageTypes;
import com.veltera.overgrownvegetation.registry.ModEntities;
import com.veltera.overgrownvegetation.registry.ModParticles;
import com.veltera.overgrownvegetation.spore.SporeDeviceData;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.longs.LongArrayList;

import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Velophyll's thrown flask: a ballistic spore bomb ({@link #GRAVITY} a tick,
 * {@link #DRAG} air resistance) that detonates on a struck living entity or
 * on landing, dealing blast damage and poison, infecting nearby victims,
 * covering lamps, corrupting turrets, clearing foliage and corrupting the
 * ground.
 *
 * Extends {@link Entity} with its own flight loop rather than a vanilla
 * projectile.
 *
 * A fern bomb ({@link #plantsFern()}) additionally seeds a
 * {@link BlightFernEntity} on the ground below the impact.
 */
public class VelophyllBombEntity extends Entity {

    /** Lifetime cap in ticks; past it the flask is discarded without bursting. */
    private static final int MAX_LIFETIME_TICKS = 20 * 20;

    /** Downward acceleration, blocks/tick². */
    public static final double GRAVITY = 0.05;
    /** Per-tick velocity damping. */
    public static final double DRAG = 0.995;
    /** AABB inflation for the direct-hit check. */
    private static final double HIT_INFLATE = 0.35;

    /** Bounding box padding for the foliage probe on collision. */
    private static final double SHATTER_PROBE = 0.2;
    /** Radius of foliage cleared when the flask flies through a purely foliage obstacle. */
    private static final double SHATTER_HOLE_RADIUS = 1.4;
    /** Cap on block-break effects sent per canopy clear; the rest break silently. */
    private static final int BOMB_LEAF_EFFECT_MAX = 20;

    // Synced size scale of the flask.
    private static final EntityDataAccessor<Float> DATA_SIZE = SynchedEntityData.defineId(VelophyllBombEntity.class,
            EntityDataSerializers.FLOAT);

    /** Seeds a blight fern at the impact spot on detonation. Persisted. */
    private boolean plantsFern;
    /** How many blocks below the impact block the fern looks for ground. */
    private static final int FERN_GROUND_REACH = 3;
    /** Mortar round: uses the mortar turret-disable chance. Persisted. */
    private boolean mortarShell;
    /** Species stat block id ({@link MobStat.Bomb}); null = Velophyll's own
     *  flask. When set, stats are not scaled by size and no target counts as
     *  prey. Persisted. */
    @Nullable
    private String statsId;
    /** Render-only spin offset, rolled when the flask is thrown. */
    private float spinSeed;
    @Nullable private LivingEntity owner;
    private boolean exploded;

    public VelophyllBombEntity(EntityType<? extends VelophyllBombEntity> type, Level level) {
        super(type, level);
        // Lets blocks be placed where the flask is.
        this.blocksBuilding = false;
    }

    public VelophyllBombEntity(Level level, Vec3 origin, Vec3 velocity, @Nullable LivingEntity owner) {
        this(level, origin, velocity, owner, 1.0F);
    }

    /** Size-scaled flask. */
    public VelophyllBombEntity(Level level, Vec3 origin, Vec3 velocity, @Nullable LivingEntity owner, float size) {
        this(ModEntities.VELOPHYLL_BOMB.get(), level);
        setPos(origin.x, origin.y, origin.z);
        setDeltaMovement(velocity);
        this.owner = owner;
        this.spinSeed = level.random.nextFloat() * 360.0F;
        // Size is floored at 0.05 so scaled radii and damage never collapse to zero or go
        // negative.
        entityData.set(DATA_SIZE, Math.max(0.05F, size));
    }

    public float spinSeed() {
        return spinSeed;
    }

    /** Size scale of the flask. */
    public float size() {
        return entityData.get(DATA_SIZE);
    }

    /** Builder: mark this flask as a fern payload. */
    public VelophyllBombEntity plantingFern() {
        this.plantsFern = true;
        return this;
    }

    public boolean plantsFern() {
        return plantsFern;
    }

    /**
     * Builder: swap the stat source to a species block
     * ({@code MobStat.Bomb}). Stats are then fixed and not scaled by size.
     */
    public VelophyllBombEntity withStats(String statsId) {
        this.statsId = statsId;
        return this;
    }

    @Nullable
    public String statsId() {
        return statsId;
    }

    /** Active stat block: the species named by {@link #statsId}, else Velophyll's. */
    private MobStat.Bomb cfg() {
        // With no statsId, Velophyll's own stat block is used.
        return MobStats.bomb(statsId != null ? statsId : "velophyll");
    }

    /** Species flasks use fixed stats (scale 1); Velophyll's flask scales with size. */
    private float statScale() {
        return statsId != null ? 1F : size();
    }

    /** Make it a mortar round. */
    public VelophyllBombEntity asMortarShell() {
        this.mortarShell = true;
        return this;
    }

    public boolean isMortarShell() {
        return mortarShell;
    }

    /**
     * Turret-disable chance for this flask: the mortar chance for mortar
     * rounds, otherwise the bomb chance ({@link DesignData#defense}).
     */
    public double turretDisableChance() {
        DefenseTable dt = DesignData.defense();
        return mortarShell ? dt.turretMortarDisableChance() : dt.turretBombDisableChance();
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA_SIZE, 1.0F);
    }

    @Override
    public void tick() {
        super.tick();
        // Ballistic step: gravity, then drag, then move.
        Vec3 velocity = getDeltaMovement().add(0.0, -GRAVITY, 0.0).scale(DRAG);
        setDeltaMovement(velocity);
        move(MoverType.SELF, velocity);

        // The client runs the same ballistic step so its motion tracks the server's. All hit and
        // detonation logic is server-only.
        if (level().isClientSide()) {
            // Trailing spore particles.
            level().addParticle(ModParticles.OVERGROWN_SPORE_SHORT.get(),
                    getX(), getY() + getBbHeight() * 0.5, getZ(), 0.0, 0.0, 0.0);
            return;
        }

        // The lifetime cap is 400 ticks (20 s). A flask falling 8 blocks below the world floor is
        // also dropped without bursting.
        if (f_19797_ > MAX_LIFETIME_TICKS || getY() < level().getMinBuildHeight() - 8) {
            discard();
            return;
        }

        // In flight the flask bursts only on a living entity it can harm.
        if (!onGround() && !f_19863_ && !horizontalCollision) {
            LivingEntity struck = firstStruck();
            if (struck != null) {
                detonate((ServerLevel) level(), struck);
            }
            return;
        }
        ServerLevel sv = (ServerLevel) level();
        // Collided with foliage only: break through it and keep flying.
        if (shatterFoliage(sv)) {
            return;
        }
        detonate(sv, null);
    }

    /**
     * If the blocks around the flask are only air and {@link ModTags#BOMB_SHATTERS}
     * foliage, clears a {@link #SHATTER_HOLE_RADIUS} hole and returns true so
     * the flask survives. Any other solid block returns false.
     */
    private boolean shatterFoliage(ServerLevel level) {
        AABB box = getBoundingBox().inflate(SHATTER_PROBE);
        boolean leafy = false;
        for (BlockPos pos : BlockPos.betweenClosed(
                BlockPos.containing(box.minX, box.minY, box.minZ),
                BlockPos.containing(box.maxX, box.maxY, box.maxZ))) {
            BlockState state = level.getBlockState(pos);
            if (state.isAir()) {
                continue;
            }
            if (state.is(ModTags.BOMB_SHATTERS)) {
                leafy = true;
            } else if (!state.getCollisionShape(level, pos).isEmpty()) {
                return false;
            }
        }
        // Nothing but non-tagged obstacles: this is real ground or a wall, so detonate.
        if (!leafy) {
            return false;
        }
        // The hole is centred on the flask's block, not on the probe box, and can reach past it.
        clearFoliageAround(level, blockPosition(), SHATTER_HOLE_RADIUS);
        return true;
    }

    /**
     * Destroy every loaded {@link ModTags#BOMB_SHATTERS} block within
     * {@code radius} of {@code center}, without drops.
     */
    private static void clearFoliageAround(ServerLevel level, BlockPos center, double radius) {
        int ext = Mth.ceil(radius);
        double radiusSq = radius * radius;
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int dx = -ext; dx <= ext; dx++) {
            for (int dy = -ext; dy <= ext; dy++) {
                for (int dz = -ext; dz <= ext; dz++) {
                    if (dx * dx + dy * dy + dz * dz > radiusSq) {
                        continue;
                    }
                    cursor.set(center.getX() + dx, center.getY() + dy, center.getZ() + dz);
                    if (level.isLoaded(cursor) && level.getBlockState(cursor).is(ModTags.BOMB_SHATTERS)) {
                        level.destroyBlock(cursor, false);
                    }
                }
            }
        }
    }

    /**
     * Detonation canopy clear: removes {@link ModTags#BOMB_SHATTERS} blocks
     * within {@code radius}, replacing them with their fluid, and sends at
     * most {@link #BOMB_LEAF_EFFECT_MAX} break effects sampled evenly across
     * the broken blocks.
     */
    private static void clearCanopyAround(ServerLevel level, BlockPos center, double radius) {
        int ext = Mth.ceil(radius);
        if (noShatterableAround(level, center, ext)) {
            return;
        }
        double radiusSq = radius * radius;
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        LongArrayList brokenPositions = new LongArrayList();
        IntArrayList brokenStateIds = new IntArrayList();
        for (int dx = -ext; dx <= ext; dx++) {
            for (int dy = -ext; dy <= ext; dy++) {
                for (int dz = -ext; dz <= ext; dz++) {
                    if (dx * dx + dy * dy + dz * dz > radiusSq) {
                        continue;
                    }
                    cursor.set(center.getX() + dx, center.getY() + dy, center.getZ() + dz);
                    if (!level.isLoaded(cursor)) {
                        continue;
                    }
                    BlockState state = level.getBlockState(cursor);
                    // Air is never broken, even if tagged.
                    if (!state.is(ModTags.BOMB_SHATTERS) || state.isAir()) {
                        continue;
                    }
                    FluidState fluid = level.getFluidState(cursor);
                    // Fire gets no break effect, as with vanilla block destruction.
                    if (!(state.getBlock() instanceof BaseFireBlock)) {
                        // Positions and state ids are appended in pairs so the two lists stay
                        // index-aligned for the effect loop.
                        brokenPositions.add(cursor.asLong());
                        brokenStateIds.add(Block.getId(state));
                    }
                    // The block is replaced by its own fluid's block, so a waterlogged shatterable
                    // leaves water behind. The game event fires only when the block actually
                    // changed.
                    if (level.setBlock(cursor, fluid.createLegacyBlock(), 3, 512)) {
                        level.gameEvent(GameEvent.BLOCK_DESTROY, cursor, GameEvent.Context.of((Entity) null, state));
                    }
                }
            }
        }
        int count = brokenPositions.size();
        int effects = Math.min(count, BOMB_LEAF_EFFECT_MAX);
        for (int i = 0; i < effects; i++) {
            // Picks evenly spaced breaks, using long math so the product cannot overflow. For
            // example, 50 broken blocks and 20 effects give indices 0, 2, 5, 7, 10 … 47. The index
            // always stays below count because i < effects.
            int index = (int) ((long) i * count / effects);
            level.levelEvent(2001, BlockPos.of(brokenPositions.getLong(index)), brokenStateIds.getInt(index));
        }
    }

    private static final Predicate<BlockState> IS_SHATTERABLE = s -> s.is(ModTags.BOMB_SHATTERS);

    /**
     * Fast pre-check for the canopy clear: returns true only when every
     * section touching the area is known to hold no shatterable block
     * according to its palette. Returns false whenever the full walk is
     * needed.
     */
    private static boolean noShatterableAround(ServerLevel level, BlockPos center, int ext) {
        // Debug worlds, or air itself tagged shatterable, always take the full walk.
        if (level.isDebug() || Blocks.AIR.defaultBlockState().is(ModTags.BOMB_SHATTERS)
                || Blocks.VOID_AIR.defaultBlockState().is(ModTags.BOMB_SHATTERS)
                || Blocks.CAVE_AIR.defaultBlockState().is(ModTags.BOMB_SHATTERS)) {
            return false;
        }
        // The shift binds looser than the subtraction, so this is (y - ext) >> 4. The arithmetic
        // shift floors negative Y, so y = -1 maps to section -1. The result is clamped to the
        // world's sections, and getMaxSection is exclusive, hence the -1 on the next line.
        int sMin = Math.max(level.getMinSection(), center.getY() - ext >> 4);
        int sMax = Math.min(level.getMaxSection() - 1, center.getY() + ext >> 4);
        // The whole area lies above or below the build height, so there is nothing to break.
        if (sMin > sMax) {
            return true;
        }
        for (int cx = center.getX() - ext >> 4; cx <= center.getX() + ext >> 4; cx++) {
            for (int cz = center.getZ() - ext >> 4; cz <= center.getZ() + ext >> 4; cz++) {
                LevelChunk chunk = level.getChunkSource().getChunkNow(cx, cz);
                if (chunk == null) {
                    // A chunk that is not fully loaded cannot be inspected, so defer to the full
                    // walk, which skips unloaded positions itself.
                    return false;
                }
                for (int sectionY = sMin; sectionY <= sMax; sectionY++) {
                    LevelChunkSection section = chunk.getSection(chunk.getSectionIndexFromSectionY(sectionY));
                    // The palette check may answer yes for a block no longer present, but never no
                    // for one that is. A false here only costs the full walk.
                    if (!section.hasOnlyAir() && section.maybeHas(IS_SHATTERABLE)) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /** First living entity near the flask that it can harm. */
    @Nullable
    private LivingEntity firstStruck() {
        AABB box = getBoundingBox().inflate(HIT_INFLATE);
        for (LivingEntity living : level().getEntitiesOfClass(LivingEntity.class, box)) {
            if (canHarm(living)) {
                return living;
            }
        }
        return null;
    }

    private boolean canHarm(LivingEntity living) {
        // The owner is not written to save data, so a reloaded flask has no owner. It can then
        // harm its thrower, and prey falls back to the group rule.
        if (living == owner || !living.isAlive()) {
            return false;
        }
        // Players are decided here, before prey and the spared groups. Only creative and spectator
        // players are exempt.
        if (living instanceof Player player) {
            return !player.isCreative() && !player.isSpectator();
        }
        // Prey is checked before the spared groups, so a mob that is prey gets harmed even if it
        // is parasitized or grouped.
        if (isPrey(living)) {
            return true;
        }
        // Parasitized mobs, blight ferns and grouped mobs are spared.
        if (living instanceof ParasitizedMob || living instanceof BlightFernEntity
                || MobGroup.of(living) != null) {
            return false;
        }
        return true;
    }

    /** Prey of the thrower per {@link Predation}; with no thrower, the generic group rule. */
    private boolean isPrey(LivingEntity living) {
        if (statsId != null) {
            // Species flasks treat nothing as prey.
            return false;
        }
        return owner != null
                ? Predation.isInvaderPrey(owner, living)
                : Predation.isInvaderPreyGroup(living);
    }

    private void detonate(ServerLevel level, @Nullable LivingEntity directHit) {
        // Detonation can be reached from both tick and hurt. This flag makes it run at most once.
        if (exploded) {
            return;
        }
        exploded = true;
        Vec3 center = position();

        applyBlast(level, center, directHit);
        // Lamp and turret radii scale with size() even for species flasks, unlike the stat-block
        // radii, which use statScale().
        RepellentLamps.coverNear(level, center, DesignData.defense().lampCoverRadius() * size());
        GunTurrets.corruptNear(level, center, DesignData.defense().turretCorruptRadius() * size(),
                turretDisableChance(), level.getRandom());
        // A non-positive leaf radius disables the canopy clear.
        double leafRadius = cfg().leafClearRadius() * statScale();
        if (leafRadius > 0.0) {
            clearCanopyAround(level, blockPosition(), leafRadius);
        }

        corrupt(level, center);
        if (plantsFern) {
            plantFern(level, center);
        }
        playEffects(level, center);
        // The flask is discarded only after every effect has run, because those effects read
        // position() and blockPosition().
        discard();
    }

    /** Fern payload: spawns a blight fern on the ground below the impact spot. */
    private static void plantFern(ServerLevel level, Vec3 center) {
        BlockPos spot = groundSpot(level, BlockPos.containing(center));
        if (spot != null) {
            BlightFernPlacement.spawn(level, spot, MobSpawnType.MOB_SUMMONED);
        }
    }

    /**
     * First loaded non-blocking position at or up to {@value #FERN_GROUND_REACH}
     * blocks below {@code around} that stands on a motion-blocking block, or
     * null if there is none.
     */
    @Nullable
    private static BlockPos groundSpot(ServerLevel level, BlockPos around) {
        BlockPos.MutableBlockPos cursor = around.mutable();
        for (int drop = 0; drop <= FERN_GROUND_REACH; drop++) {
            cursor.set(around.getX(), around.getY() - drop, around.getZ());
            // Checks drop 0 to FERN_GROUND_REACH inclusive, so four positions. A position
            // qualifies when it does not block motion but the block under it does.
            if (level.isLoaded(cursor) && !level.getBlockState(cursor).blocksMotion()
                    && level.getBlockState(cursor.below()).blocksMotion()) {
                return cursor.immutable();
            }
        }
        return null;
    }

    private void applyBlast(ServerLevel level, Vec3 center, @Nullable LivingEntity directHit) {
        MobStat.Bomb bomb = cfg();
        float scale = statScale();
        double radius = bomb.blastRadius() * scale;
        float blastDamage = (float) bomb.blastDamage() * scale;
        float directDamage = (float) bomb.directDamage() * scale;
        double knockback = bomb.knockback() * scale;
        double infectRadius = bomb.infectRadius() * scale;
        DamageSource source = statsId != null
                ? ModDamageTypes.sporeBombShot(level, this, owner)
                : ModDamageTypes.velophyllBomb(level, this, owner);

        // Direct hit damage on the struck entity.
        if (directHit != null && directDamage > 0F) {
            directHit.hurt(source, directDamage);
            poison(directHit, bomb);
        }
        // Non-positive blast radius: direct-hit damage still applies, but there is no splash,
        // infection or knockback.
        if (radius <= 0.0) {
            return;
        }
        double radiusSq = radius * radius;
        double infectSq = infectRadius * infectRadius;
        AABB area = new AABB(center.x - radius, center.y - radius, center.z - radius,
                center.x + radius, center.y + radius, center.z + radius);
        for (LivingEntity living : level.getEntitiesOfClass(LivingEntity.class, area)) {
            double distSq = living.distanceToSqr(center);
            if (distSq > radiusSq) {
                continue;
            }
            // Infection runs before canHarm, so spared mobs can still be infected. Only entities
            // inside the blast radius reach this point, so an infect radius larger than the blast
            // radius has no effect. A blast radius of zero or below means no infection at all.
            if (infectRadius > 0.0 && distSq <= infectSq
                    && AbstractOvergrownInvaderEntity.isSporeVictim(owner, living)) {
                SporeInfectionEffects.infect(living, 0);
            }
            if (!canHarm(living)) {
                continue;
            }
            // When direct damage applied, the direct-hit target already took it and poison, so it
            // is not damaged again here. It still receives knockback.
            if ((living != directHit || directDamage <= 0F) && blastDamage > 0F) {
                living.hurt(source, blastDamage);
                poison(living, bomb);
            }
            // Splash knockback, falling off with distance.
            if (knockback > 0.0) {
                Vec3 push = living.position().subtract(center);
                double dist = push.length();
                // An entity exactly at the centre has no push direction; skipping it avoids
                // dividing by zero.
                if (dist > 1.0E-4) {
                    // Strength falls linearly from full at the centre to zero at the blast edge,
                    // plus a 30% upward lift. For example, knockback 1.0, radius 4 and distance 2
                    // give 0.5 outward and 0.15 up. The distSq check above keeps this from going
                    // negative.
                    double strength = knockback * (1.0 - dist / radius);
                    living.push(push.x / dist * strength, push.y / dist * strength + strength * 0.3, push.z / dist * strength);
                }
            }
        }
    }

    private void poison(LivingEntity living, MobStat.Bomb bomb) {
        // Converts seconds to ticks, so 2.5 s becomes 50 ticks. Poison is skipped if the hit
        // already killed the target.
        int ticks = (int) Math.round(bomb.poisonSeconds() * 20.0);
        if (ticks > 0 && living.isAlive()) {
            living.addEffect(new MobEffectInstance(MobEffects.POISON, ticks, bomb.poisonAmplifier()), owner);
        }
    }

    /**
     * Corrupt a surface disc sized by the corruption radius, unless a spore
     * device inhibits corruption here.
     */
    private void corrupt(ServerLevel level, Vec3 center) {
        MobStat.Bomb bomb = cfg();
        double radius = bomb.corruptionRadius() * statScale();
        if (radius <= 0.0 || SporeDeviceData.inhibits(level, blockPosition(), SporeDeviceData.Inhibit.CORRUPTION)) {
            return;
        }
        ParasitizedCreeperDetonation.corruptSurfaceDisc(level, center, radius,
                bomb.corruptionNoise());
    }

    /** Explosion and spore particles plus explosion and sculk bloom sounds. */
    private void playEffects(ServerLevel level, Vec3 center) {
        double radius = cfg().blastRadius() * statScale();
        // Species flasks get the smaller explosion particle.
        level.sendParticles(statsId != null ? ParticleTypes.EXPLOSION : ParticleTypes.EXPLOSION_EMITTER,
                center.x, center.y, center.z, 1, 0.0, 0.0, 0.0, 0.0);
        level.sendParticles(ModParticles.OVERGROWN_SPORE_SHORT.get(),
                center.x, center.y + 0.5, center.z, 80, radius * 0.4, radius * 0.25, radius * 0.4, 0.05);
        level.sendParticles(ParticleTypes.SPORE_BLOSSOM_AIR,
                center.x, center.y + 0.8, center.z, 30, radius * 0.4, radius * 0.3, radius * 0.4, 0.0);
        level.playSound(null, center.x, center.y, center.z,
                SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 3.0F, 0.8F);
        level.playSound(null, center.x, center.y, center.z,
                SoundEvents.SCULK_CATALYST_BLOOM, SoundSource.HOSTILE, 1.4F, 0.7F);
    }

    @Override
    public boolean ignoreExplosion(Explosion explosion) {
        // Other explosions do not affect the flask, so a blast cannot chain into it through
        // explosion handling.
        return true;
    }

    @Override
    public boolean isPickable() {
        // Being pickable lets players hit the flask, and any hit detonates it through hurt.
        return !isRemoved();
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Any damage sets the flask off.
        if (level() instanceof ServerLevel server && !isRemoved() && !exploded) {
            detonate(server, null);
            return true;
        }
        return false;
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        spinSeed = tag.getFloat("SpinSeed");
        // A tag without Size loads as full size, with the same floor as the constructor.
        entityData.set(DATA_SIZE, tag.contains("Size") ? Math.max(0.05F, tag.getFloat("Size")) : 1.0F);
        // These keys are only written when true, so an absent key correctly reads as false.
        plantsFern = tag.getBoolean("PlantsFern");
        mortarShell = tag.getBoolean("Mortar");
        // An absent key means Velophyll's own flask.
        statsId = tag.contains("StatsId") ? tag.getString("StatsId") : null;
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putFloat("SpinSeed", spinSeed);
        tag.putFloat("Size", size());
        if (plantsFern) {
            tag.putBoolean("PlantsFern", true);
        }
        if (mortarShell) {
            tag.putBoolean("Mortar", true);
        }
        if (statsId != null) {
            tag.putString("StatsId", statsId);
        }
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distanceSq) {
        // The flask renders out to 192 blocks.
        return distanceSq < 192.0 * 192.0;
    }

    @Override
    public boolean isPushable() {
        return false;
    }
}
