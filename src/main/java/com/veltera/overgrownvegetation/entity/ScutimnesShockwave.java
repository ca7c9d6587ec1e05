/*
 * Spawns a fan-shaped ground shockwave that hits grounded foes on the server and plays
 * rising-column particles on the client. spawn clamps the stored damage, writes yaw and damage
 * into synced data, adds the entity and sends a screen shake to nearby players. Each server tick,
 * strike derives a hit band from f_19797_ times SPEED and passes each matching entity to hit,
 * which scales damage by falloff and pushes the target outward. The client builds the Column list
 * lazily from the same synced yaw and damage, drops it when either changes, and emits particles as
 * each column's arrive tick passes.
 */
package com.veltera.overgrownvegetation.entity;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.network.EarthquakeShakePayload;
import com.veltera.overgrownvegetation.phase.MobGroup;
import com.veltera.overgrownvegetation.quake.EarthquakeData;
import com.veltera.overgrownvegetation.registry.ModEntities;

import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.ints.IntSet;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import com.veltera.overgrownvegetation.port.network.PacketDistributor;

/**
 * スキムネスの衝撃波。前方 {@value #HALF_ANGLE_DEG}° の扇形に広がり、接地している相手を打ち上げる。
 * <p>
 * 貯め込んだダメージはこのエンティティの同期データで持ち回る。{@link #LIFETIME} tick で自壊する
 * 一過性の存在だ。セーブもしない。
 */
public class ScutimnesShockwave extends Entity {

    public static final double RANGE = 6.0;
    public static final double HALF_ANGLE_DEG = 60.0;
    /**
     * Centre-based fan test used by buildColumns; for entities, inFan instead widens the angle by
     * body width.
     */
    private static final double COS_HALF_ANGLE = Math.cos(Math.toRadians(HALF_ANGLE_DEG));
    public static final double SPEED = 0.5;
    /** 最遠の柱が立ち切るまでの tick 数。 */
    public static final int RISE_TICKS = 8;
    /**
     * Ticks for the front to reach RANGE, plus column rise, plus slack: ceil(6.0 / 0.5) + 8 + 3 =
     * 23.
     */
    public static final int LIFETIME = Mth.ceil(RANGE / SPEED) + RISE_TICKS + 3;
    /**
     * spawn and readAdditionalSaveData clamp stored damage to [0, 60], and shake and buildColumns
     * use stored / MAX_STORED as a 0..1 fraction.
     */
    public static final float MAX_STORED = 60.0F;
    /** この距離まではダメージが減らない。 */
    public static final double FULL_RADIUS = 1.0;
    /** 扇の端のダメージ倍率。中心からの距離で線形に落ちる。 */
    public static final float FAR_FACTOR = 0.3F;

    /** 波面の内側に取る当たり判定の詰まりしろ。 */
    private static final double INWARD_SLACK = 0.5;
    /** 当たり判定の上下の幅。 */
    private static final double VERTICAL_REACH = 3.0;

    /**
     * Added to half the body width in inFan; inside that radius the angle test is skipped, so
     * targets at the origin are hit whatever their direction.
     */
    private static final double APEX_RADIUS = 0.3;
    /** 足元からこの深さまでに床があれば接地とみなす。 */
    public static final double AIRBORNE_GAP = 0.5;
    /**
     * Base push components in hit, both multiplied by one minus the target's knockback resistance,
     * which is halved again when storage is empty.
     */
    private static final double PUSH_UP = 0.5;
    private static final double PUSH_OUT = 0.6;
    /** 貯めが空のときの吹き飛ばし倍率。 */
    private static final double EMPTY_PUSH = 0.5;

    /**
     * Looked up on the first hit of each strike pass; if the registry lacks it, damageSource falls
     * back to built-in sources.
     */
    public static final ResourceKey<DamageType> DAMAGE_TYPE = ResourceKey.create(
            Registries.DAMAGE_TYPE, OvergrownVegetation.id("scutimnes_shockwave"));

    /** 地表を上下に探す段数。 */
    public static final int SURFACE_SEARCH = 3;

    /**
     * Lift at or inside FULL_RADIUS and at RANGE; liftAt interpolates linearly between them.
     */
    public static final float LIFT_NEAR = 1.0F;
    public static final float LIFT_FAR = 0.2F;
    /** 貯めが空に近いときは上がる高さも削る。 */
    private static final float LIFT_EMPTY_SCALE = 0.6F;
    /** 着弾タイミングを柱ごとにばらす。 */
    private static final float ARRIVE_JITTER = 0.8F;
    /** 上がる高さを柱ごとにばらす。 */
    private static final float LIFT_JITTER = 0.1F;

    /**
     * Players within 24 blocks (3D distance) of the origin get the payload; SHAKE_RADIUS travels
     * inside the payload itself.
     */
    private static final double SHAKE_REACH = 24.0;
    private static final int SHAKE_RADIUS = 16;
    private static final int SHAKE_RISE_TICKS = 3;
    private static final int SHAKE_FADE_TICKS = 14;
    /**
     * Amplitude runs from 0.35 at empty storage to 0.9 at MAX_STORED.
     */
    private static final float SHAKE_MIN = 0.35F;
    private static final float SHAKE_MAX = 0.9F;

    /**
     * Both values are synced so clients build the same columns; a change to either clears the
     * cached list in onSyncedDataUpdated.
     */
    private static final EntityDataAccessor<Float> DATA_YAW =
            SynchedEntityData.defineId(ScutimnesShockwave.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> DATA_STORED =
            SynchedEntityData.defineId(ScutimnesShockwave.class, EntityDataSerializers.FLOAT);

    /**
     * Static, so the missing-damage-type warning is logged once for all waves.
     */
    private static boolean warnedMissingDamageType;

    /**
     * Set only by spawn; an instance created on a client keeps it null, so isFoe then skips the
     * owner checks.
     */
    @Nullable
    private LivingEntity owner;
    /** この衝撃波で既に殴った相手。1発につき1回だけ当てる。 */
    private final IntSet struck = new IntOpenHashSet();
    /**
     * Null means the layout must be rebuilt on the next columns() call.
     */
    @Nullable
    private List<Column> columns;

    public ScutimnesShockwave(EntityType<? extends ScutimnesShockwave> type, Level level) {
        super(type, level);
        f_19794_ = true;
        // Lets blocks be placed where the wave stands.
        blocksBuilding = false;
    }

    /**
     * NaN stored becomes 0 and other values clamp to [0, 60], e.g. 75 becomes 60. Yaw is wrapped
     * to [-180, 180) and set on both rotation and DATA_YAW before addFreshEntity, so the spawned
     * entity already carries it. The shake uses the clamped value.
     */
    public static void spawn(ServerLevel level, LivingEntity owner, Vec3 origin, float yaw, float stored) {
        float clamped = Float.isNaN(stored) ? 0.0F : Mth.clamp(stored, 0.0F, MAX_STORED);
        float wrappedYaw = Mth.wrapDegrees(yaw);

        ScutimnesShockwave wave = new ScutimnesShockwave(ModEntities.SCUTIMNES_SHOCKWAVE.get(), level);
        wave.owner = owner;
        wave.moveTo(origin.x, origin.y, origin.z, wrappedYaw, 0.0F);
        wave.entityData.set(DATA_YAW, wrappedYaw);
        wave.entityData.set(DATA_STORED, clamped);
        level.addFreshEntity(wave);

        shake(level, origin, clamped);
    }

    /** 着弾点を中心に画面を揺らす。 */
    private static void shake(ServerLevel level, Vec3 origin, float stored) {
        // No shake is sent in the overworld while EarthquakeData reports an active quake.
        if (level.dimension() == Level.OVERWORLD && EarthquakeData.get(level).hasActive()) {
            return;
        }

        // e.g. stored 30 gives lerp(0.5, 0.35, 0.9) = 0.625.
        float amplitude = Mth.lerp(stored / MAX_STORED, SHAKE_MIN, SHAKE_MAX);
        EarthquakeShakePayload payload = new EarthquakeShakePayload(
                origin.x, origin.y, origin.z, 0, 0, SHAKE_RISE_TICKS, SHAKE_FADE_TICKS, amplitude, SHAKE_RADIUS);
        double reachSqr = SHAKE_REACH * SHAKE_REACH;
        for (ServerPlayer player : level.players()) {
            if (player.distanceToSqr(origin) <= reachSqr) {
                PacketDistributor.sendToPlayer(player, payload);
            }
        }
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA_YAW, 0.0F);
        builder.define(DATA_STORED, 0.0F);
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        // Yaw or stored can arrive after columns were built, so the cached list is dropped and
        // rebuilt from the new values.
        if (DATA_YAW.equals(key) || DATA_STORED.equals(key)) {
            columns = null;
        }
    }

    public float yawDegrees() {
        return entityData.get(DATA_YAW);
    }

    public float storedDamage() {
        return entityData.get(DATA_STORED);
    }

    @Override
    public void tick() {
        if (level().isClientSide) {
            clientTick();
            return;
        }
        // The server discards once f_19797_ passes LIFETIME; clientTick checks the same bound but
        // only stops emitting.
        if (f_19797_ > LIFETIME) {
            discard();
            return;
        }
        strike((ServerLevel) level());
    }

    private void strike(ServerLevel level) {
        double maxDist = RANGE;

        // e.g. at f_19797_ = 10, traveled is 5.0 and closest is 5.0 - 0.5 - 0.5 = 4.0, so gaps in
        // [4.0, 5.0] qualify.
        double traveled = SPEED * f_19797_;
        // 波面より少し内側までを当たりの帯にする。
        double closest = traveled - AIRBORNE_GAP - INWARD_SLACK;
        // Once the band's inner edge passes RANGE (f_19797_ above 14) nothing can qualify, so the
        // entity query is skipped.
        if (closest > maxDist) {
            return;
        }

        Vec3 center = position();
        double vertical = VERTICAL_REACH;
        // Box half-width is the front distance capped at RANGE, padded by VERTICAL_REACH so wide
        // bodies near the edge are still collected; exact tests follow per entity.
        double candidateReach = Math.min(traveled, maxDist) + vertical;
        AABB box = new AABB(
                center.x - candidateReach, center.y - vertical, center.z - candidateReach,
                center.x + candidateReach,
                // 上は1ブロック余分に拾う。
                center.y + vertical + 1.0,
                center.z + candidateReach);

        // Created lazily, so the registry lookup runs only when something is actually hit.
        DamageSource source = null;
        for (LivingEntity entity : level.getEntitiesOfClass(LivingEntity.class, box, this::isFoe)) {
            // struck persists across ticks, so each entity is hit at most once per wave.
            if (struck.contains(entity.getId())) {
                continue;
            }
            double dx = entity.getX() - center.x;
            double dz = entity.getZ() - center.z;
            double distance = Math.sqrt(dx * dx + dz * dz);
            double bodyWidth = entity.getBbWidth() * 0.5;
            // Distance to the body's near edge: a 0.6-wide mob centred 3.3 away has gap 3.0.
            double gap = Math.max(0, distance - bodyWidth) ;
            if (gap > maxDist || gap > traveled || gap < closest || Math.abs(entity.getY() - center.y) > vertical) {
                continue;
            }
            // Rejected entities are not added to struck, so an airborne target can still be hit on
            // a later tick while the band passes it.
            if (!inFan(dx, dz, distance, bodyWidth) || !isGrounded(level, entity)) {
                continue;
            }
            struck.add(entity.getId());
            if (source == null) {
                source = damageSource(level);
            }
            hit(entity, source, gap, dx, dz, distance);
        }
    }

    private void hit(LivingEntity target, DamageSource source, double gap, double dx, double dz, double distance) {
        float stored = storedDamage();
        // Holds the push multiplier, not the resistance: one minus resistance clamped to [0, 1],
        // so resistance 0.4 gives 0.6.
        double knockbackResistance = Mth.clamp(
                1.0 - target.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE), 0.0, 1.0);
        if (stored > 0) {
            // e.g. stored 40 at gap 3.5 deals 40 * falloff(3.5) = 40 * 0.65 = 26.
            target.hurt(source, stored * falloff(gap));
        } else {
            // 貯めが空ならダメージは無く、吹き飛ばしも弱める。
            knockbackResistance *= EMPTY_PUSH;
        }
        // A fully resistant target gets no push; with empty storage, resistance 0.4 gives 0.6 *
        // 0.5 = 0.3.
        if (knockbackResistance <= 0) {
            return;
        }

        double horizontalX;
        double horizontalZ;
        // Push points away from the wave origin; a target almost exactly on it uses forward() to
        // avoid dividing by near zero.
        if (distance > 1.0e-3) {
            horizontalX = dx / distance;
            horizontalZ = dz / distance;
        } else {
            Vec3 direction = forward();
            horizontalX = direction.x;
            horizontalZ = direction.z;
        }
        target.push(horizontalX * PUSH_OUT * knockbackResistance, PUSH_UP * knockbackResistance,
                horizontalZ * PUSH_OUT * knockbackResistance);
        target.f_19864_ = true;
    }

    /** 扇の中にいるか。体の幅のぶんだけ角度を広げ、頂点のすぐそばは常に当てる。 */
    private boolean inFan(double dx, double dz, double distance, double bodyWidth) {
        if (distance <= bodyWidth + APEX_RADIUS) {
            return true;
        }
        Vec3 direction = forward();
        // Clamping keeps acos inside its domain when rounding pushes the cosine just past ±1.
        double angle = Math.acos(Mth.clamp((dx * direction.x + dz * direction.z) / distance, -1.0, 1.0));
        // Half the angle the body subtends; a 0.6-wide body at distance 4 adds asin(0.075), about
        // 4.3°, to the 60° half angle.
        double subtended = Math.asin(Math.min(1.0, bodyWidth / distance));
        return angle <= Math.toRadians(HALF_ANGLE_DEG) + subtended;
    }

    /**
     * 足元の少し下に床かエンティティがあるか。乗り物に乗っていれば、一番下の乗り物で判定する。
     */
    public static boolean isGrounded(Level level, Entity entity) {
        if (entity.isPassenger()) {
            // A rider counts as grounded when its root vehicle is.
            return isGrounded(level, entity.getRootVehicle());
        }
        AABB box = entity.getBoundingBox();
        // The feet box is inset 0.001 on each side so blocks only touching the sides don't count,
        // and reaches AIRBORNE_GAP below the feet.
        double epsilon = 0.001;
        AABB feet = new AABB(
                box.minX + epsilon, box.minY - AIRBORNE_GAP, box.minZ + epsilon,
                box.maxX - epsilon, box.minY, box.maxZ - epsilon);
        return !level.noBlockCollision(entity, feet) || !level.getEntityCollisions(entity, feet).isEmpty();
    }

    private boolean isFoe(LivingEntity entity) {
        if (entity == owner || !entity.isAlive() || entity.isSpectator()) {
            return false;
        }
        // Entities sharing a vehicle with the owner, or riding the owner, are spared.
        if (owner != null && (entity.isPassengerOfSameVehicle(owner) || entity.getVehicle() == owner)) {
            return false;
        }
        if (entity instanceof Player player && player.isCreative()) {
            return false;
        }

        // 持ち主の狙っている相手は、所属に関係なく当てる。
        if (owner instanceof Mob mob && entity == mob.getTarget()) {
            return true;
        }
        // Otherwise only entities for which MobGroup.of returns null are foes.
        return MobGroup.of(entity) == null;
    }

    private DamageSource damageSource(ServerLevel level) {
        // A removed owner is not credited as the attacker.
        LivingEntity attacker = owner != null && !owner.isRemoved() ? owner : null;
        Optional<Holder.Reference<DamageType>> type = level.registryAccess()
                .registryOrThrow(Registries.DAMAGE_TYPE)
                .getHolder(DAMAGE_TYPE);
        if (type.isPresent()) {
            // 衝撃波本体を直接の原因、持ち主を攻撃者にする。
            return new DamageSource(type.get(), this, attacker);
        }

        if (!warnedMissingDamageType) {
            warnedMissingDamageType = true;
            OvergrownVegetation.LOGGER.warn(
                    "ダメージの種類 {} が登録されていない。衝撃波は持ち主の近接攻撃として当てる。", DAMAGE_TYPE.location());
        }
        // Fallback credits the owner with a mob attack when present, else uses generic damage.
        return attacker != null ? level.damageSources().mobAttack(attacker) : level.damageSources().generic();
    }

    /** 近くは全力から、端で {@code FAR_FACTOR} までじわじわ落ちる。到達点は最大距離で一致させる。 */
    public static float falloff(double gap) {
        // Gap up to 1.0 gives 1.0, gap 6.0 or more gives 0.3, and gap 3.5 gives 1 - 0.7 * 0.5 =
        // 0.65.
        return (float) (1.0 - (1.0 - FAR_FACTOR) * Mth.clamp((gap - FULL_RADIUS) / (RANGE - FULL_RADIUS), 0.0, 1.0));
    }

    /**
     * Yaw 0 points to +Z and yaw 90 to -X; buildColumns uses the same -sin/cos pair.
     */
    public Vec3 forward() {
        float yaw = yawDegrees() * Mth.DEG_TO_RAD;
        return new Vec3(-Mth.sin(yaw), 0.0, Mth.cos(yaw));
    }

    /** 扇の下で立ち上がる床の柱の1本。 */
    public record Column(BlockPos pos, BlockState state, float distance, float outX, float outZ,
            float arriveTick, float lift, float inset) {
    }

    public List<Column> columns() {
        if (columns == null) {
            columns = buildColumns(level(), position(), yawDegrees(), storedDamage());
        }
        return columns;
    }

    /**
     * 扇の下の床の柱を組み立てる。
     */
    public static List<Column> buildColumns(BlockGetter blocks, Vec3 origin, float yaw, float stored) {
        float yawRad = yaw * Mth.DEG_TO_RAD;
        double forwardX = -Mth.sin(yawRad);
        double forwardZ = Mth.cos(yawRad);

        // 足元の1段下を基準に地表を探す。
        int feet = Mth.floor(origin.y + 1.0E-3) - 1;
        int originX = Mth.floor(origin.x);
        int originZ = Mth.floor(origin.z);
        // ceil(6.0) + 1 = 7, so a 15 by 15 grid of block centres is tested.
        int span = Mth.ceil(RANGE) + 1;

        // Ranges from 0.6 at empty storage to 1.0 at MAX_STORED.
        float storedFactor = Mth.lerp(Mth.clamp(stored / MAX_STORED, 0.0F, 1.0F), LIFT_EMPTY_SCALE, 1.0F);

        List<Column> result = new ArrayList<>();
        for (int x = originX - span; x <= originX + span; x++) {
            for (int z = originZ - span; z <= originZ + span; z++) {
                // 判定はブロック中心でやる。足元の1マスは常に含める。
                double dx = x + 0.5 - origin.x;
                double dz = z + 0.5 - origin.z;
                double distance = Math.sqrt(dx * dx + dz * dz);
                // The origin block skips the range and angle tests, which also avoids dividing by
                // a zero distance.
                if (!(x == originX && z == originZ)) {
                    // Keeps centres within RANGE whose direction cosine to forward is at least cos
                    // 60° = 0.5.
                    if (distance > RANGE || (dx * forwardX + dz * forwardZ) / distance < COS_HALF_ANGLE) {
                        continue;
                    }
                }

                BlockPos pos = findSurface(blocks, x, feet, z);
                if (pos == null) {
                    continue;
                }

                // Noise depends only on position, so the same layout always gets the same jitter;
                // the low 16 bits vary timing and inset, the next 16 bits vary lift.
                long noise = hash(x, pos.getY(), z);
                float jitter = (noise & 0xFFFF) / 65535.0F;
                float lift = (noise >>> 16) & 0xFFFF;
                double dirX = distance > 1.0e-4 ? dx / distance : forwardX;
                double dirZ = distance > 1.0e-4 ? dz / distance : forwardZ;
                // 波の速さで届く tick に、柱ごとのばらつきを足す。
                float arriveTick = Math.max(0.0F, (float) (distance / SPEED) + (jitter - 0.5F) * ARRIVE_JITTER);
                // Lift is liftAt(distance) times storedFactor, varied by up to ±10%; inset runs
                // from 0.985 to 0.995 with the timing jitter.
                result.add(new Column(pos, blocks.getBlockState(pos), (float) distance,
                        (float) dirX, (float) dirZ, arriveTick,
                        liftAt(distance) * storedFactor * (1.0F + (lift / 65535.0F * 2.0F - 1.0F) * LIFT_JITTER),
                        (0.985F + jitter * 0.01F)));
            }
        }
        return result;
    }

    private static long hash(int x, int y, int z) {
        long value = x * 0x9E3779B97F4A7C15L + y * 0xC2B2AE3D27D4EB4FL + z * 0x165667B19E3779F9L;
        value = (value ^ (value >>> 29)) * 0xBF58476D1CE4E5B9L;
        return value ^ (value >>> 32);
    }

    /**
     * e.g. gap 3.5 gives 1.0 - 0.8 * 0.5 = 0.6.
     */
    public static float liftAt(double gap) {
        return (float) (LIFT_NEAR - (LIFT_NEAR - LIFT_FAR) * Mth.clamp((gap - FULL_RADIUS) / (RANGE - FULL_RADIUS), 0.0, 1.0));
    }

    @Nullable
    public static BlockPos findSurface(BlockGetter blocks, int x, int feet, int z) {
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        // 基準の高さから上下交互に探し、上が空いている地面を返す。
        for (int i = 0; i <= SURFACE_SEARCH * 2; i++) {
            // i = 0..6 gives dy = 0, +1, -1, +2, -2, +3, -3, so the surface nearest feet wins and
            // ties prefer the upper one.
            int dy = (i + 1) / 2 * (((i & 1) == 1) ? 1 : -1);
            cursor.set(x, feet + dy, z);
            if (isGround(blocks, cursor) && !isGround(blocks, cursor.above())) {
                return cursor.immutable();
            }
        }
        return null;
    }

    private static boolean isGround(BlockGetter blocks, BlockPos pos) {
        BlockState state = blocks.getBlockState(pos);
        // Any non-air block with a non-empty collision shape counts as ground.
        return !state.isAir() && !state.getCollisionShape(blocks, pos).isEmpty();
    }

    private void clientTick() {
        if (f_19797_ > LIFETIME) {
            return;
        }

        List<Column> columns = columns();
        float nowTick = f_19797_;
        // When f_19797_ is 1, prevTick is -1 so columns clamped to arriveTick 0 fall inside the
        // first window.
        float prevTick = f_19797_ == 1 ? -1 : nowTick - 1.0F;

        for (Column column : columns) {
            // A first-step burst at columns within 0.75 of the origin.
            if (f_19797_ == 1 && column.distance() < 0.75F) {
                burst(column, 8);
            }
            // この tick に波が届いた柱だけ崩す。
            if (column.arriveTick() > prevTick && column.arriveTick() <= nowTick) {
                debris(column);
            }
        }
    }

    private void burst(Column column, int count) {
        BlockParticleOption chunks = new BlockParticleOption(ParticleTypes.BLOCK, column.state());
        double cx = column.pos().getX() + 0.5;
        double cy = column.pos().getY() + 1.05;
        double cz = column.pos().getZ() + 0.5;
        for (int i = 0; i < count; i++) {
            level().addParticle(chunks,
                    cx + (random.nextDouble() - 0.5) * 1.2, cy,
                    cz + (random.nextDouble() - 0.5) * 1.2, 0.0, 0.25, 0.0);
        }
    }

    private void debris(Column column) {
        BlockParticleOption dust = new BlockParticleOption(ParticleTypes.DUST_PILLAR, column.state());
        BlockParticleOption chunks = new BlockParticleOption(ParticleTypes.BLOCK, column.state());
        double cx = column.pos().getX() + 0.5;
        double cy = column.pos().getY() + 1.02;
        double cz = column.pos().getZ() + 0.5;

        // 高く上がる柱ほど土煙を多くする。
        int dustCount = column.lift() > 0.55F ? 2 : 1;
        for (int i = 0; i < dustCount; i++) {
            level().addParticle(dust,
                    cx + (random.nextDouble() - 0.5) * 0.7, cy,
                    cz + (random.nextDouble() - 0.5) * 0.7, 0.0, 0.10 + 0.30 * column.lift(), 0.0);
        }
        level().addParticle(chunks, cx, cy, cz, column.outX() * 0.2, 0.2, column.outZ() * 0.2);
    }

    @Override
    public AABB getBoundingBoxForCulling() {
        // The culling box spans the whole fan and the vertical band, not just the entity's own
        // box.
        double reach = RANGE + 1.0;
        return new AABB(getX() - reach, getY() - VERTICAL_REACH - 1.5, getZ() - reach,
                getX() + reach, getY() + VERTICAL_REACH + 2.5, getZ() + reach);
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        // Renders within 96 blocks times the view scale, compared as squared distances.
        double range = 96.0 * getViewScale();
        return distance < range * range;
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        return false;
    }

    @Override
    public boolean isAttackable() {
        return false;
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    public boolean ignoreExplosion(Explosion explosion) {
        return true;
    }

    @Override
    public PushReaction getPistonPushReaction() {
        return PushReaction.IGNORE;
    }

    @Override
    public boolean shouldBeSaved() {
        // Never written to disk, so the save-data methods below only run if something else
        // serialises it.
        return false;
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        entityData.set(DATA_YAW, tag.getFloat("Yaw"));
        // Reading clamps stored to [0, 60], as spawn does.
        entityData.set(DATA_STORED, Mth.clamp(tag.getFloat("Stored"), 0.0F, MAX_STORED));
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putFloat("Yaw", yawDegrees());
        tag.putFloat("Stored", storedDamage());
    }
}
