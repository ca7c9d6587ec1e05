/*
 * Resolves one soldier shot on the server: fire picks a muzzle point, refuses to shoot when out of
 * range or when a soldier or player stands on the line, randomizes the aim by the kind's spread,
 * then clips against blocks before searching for an entity so walls stop bullets. A living
 * non-soldier non-player on the line takes kind.damage from a bullet damage source; otherwise a
 * block impact shows particles. Every shot that passes the checks then draws a spark tracer,
 * muzzle smoke and a sound, and tracer sends each player only the points within 32 blocks of them.
 */
package com.veltera.overgrownvegetation.ally;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBundlePacket;
import net.minecraft.network.protocol.game.ClientboundLevelParticlesPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** 战士开枪：友军挡线则不开火；朝目标包围盒中心加散布射击，由服务端判定命中。 */
public final class SoldierGun {
    /** 弹道粒子步距。 */
    private static final double TRACER_STEP = 1.6;

    /** @return 是否开火（false = 不在服务端、距离不合适或友军挡线）。 */
    public static boolean fire(SoldierEntity soldier, LivingEntity target, SoldierKind kind) {
        if (!(soldier.level() instanceof ServerLevel level)) return false;
        Vec3 eye = muzzle(soldier);
        // Aims at the centre of the target's bounding box, not its feet or eyes.
        Vec3 aim = target.getBoundingBox().getCenter().subtract(eye);
        double distance = aim.length();
        // Very short vectors are rejected because normalize needs a direction; the 2-block slack
        // over kind.range (rifleman 40 → 42) covers the muzzle-to-centre distance exceeding the
        // feet-to-feet distance the goal checked.
        if (distance < 0.001 || distance > kind.range + 2) return false;
        // 战士或玩家挡在枪线上时不开火
        if (friendlyInLine(level, soldier, eye, eye.add(aim))) return false;
        Vec3 dir = spread(aim.normalize(), kind.spread, soldier);
        // The ray runs the full weapon range in the spread direction, so a shot that misses keeps
        // travelling past the target.
        Vec3 end = eye.add(dir.scale(kind.range));
        BlockHitResult block = SoldierSight.clip(level, eye, end, soldier);
        // Shortening end at the first block keeps the entity search below from reaching anything
        // behind a wall.
        if (block.getType() != HitResult.Type.MISS) end = block.getLocation();

        // The filter skips soldiers and dead entities but not players; a player found here is
        // turned away by the check that follows.
        EntityHitResult hit = ProjectileUtil.getEntityHitResult(level, soldier, eye, end,
                new AABB(eye, end).inflate(1.0),
                e -> e instanceof LivingEntity le && le.isAlive() && e != soldier
                        && !(e instanceof SoldierEntity));
        // A player caught by the ray takes no damage, and the shot falls through to the
        // block-impact branch.
        if (hit != null && hit.getEntity() instanceof LivingEntity victim && !(victim instanceof Player)) {
            end = hit.getLocation();
            // Clearing invulnerableTime lets every shot of a burst land even though they are only
            // a few ticks apart.
            victim.invulnerableTime = 0;
            victim.hurt(bullet(level, soldier), kind.damage);
            level.sendParticles(ParticleTypes.CRIT, end.x, end.y, end.z, 4, 0.1, 0.1, 0.1, 0.2);
        } else if (block.getType() == HitResult.Type.BLOCK) {
            BlockState state = level.getBlockState(block.getBlockPos());
            if (!state.isAir()) {
                level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, state),
                        end.x, end.y, end.z, 3, 0.05, 0.05, 0.05, 0.1);
            }
        }
        // The tracer ends at the entity hit point, the block hit point or the end of the range,
        // whichever applied.
        tracer(level, eye, end);
        level.sendParticles(ParticleTypes.SMOKE, eye.x, eye.y, eye.z, 1, 0.02, 0.02, 0.02, 0.0);
        level.playSound(null, soldier.getX(), soldier.getEyeY(), soldier.getZ(),
                SoundEvents.FIREWORK_ROCKET_BLAST, SoundSource.HOSTILE, 1.6F,
                1.5F + soldier.getRandom().nextFloat() * 0.2F);
        return true;
    }

    static DamageSource bullet(ServerLevel level, SoldierEntity soldier) {
        // Looked up on each shot; lookupOrThrow and getOrThrow throw if the registry or the BULLET
        // type is absent. The soldier is both the direct and the causing entity.
        var damageType = level.registryAccess()
                .lookupOrThrow(Registries.DAMAGE_TYPE)
                .getOrThrow(AllyEntities.BULLET);
        return new DamageSource(damageType, soldier);
    }

    /** 枪口：眼高下方 0.25、沿视线前方 0.9 处，随视线偏转。 */
    static Vec3 muzzle(SoldierEntity soldier) {
        // Direction is built from the pitch and f_20885_.
        Vec3 look = Vec3.directionFromRotation(soldier.getXRot(), soldier.f_20885_);
        // 再向水平侧方偏 0.25
        Vec3 right = new Vec3(-look.z, 0.0, look.x).normalize();
        return soldier.getEyePosition().add(0.0, -0.25, 0.0).add(look.scale(0.9)).add(right.scale(0.25));
    }

    private static Vec3 spread(Vec3 dir, float degrees, Entity shooter) {
        // Splits the direction into yaw and pitch, adds Gaussian noise with a standard deviation
        // of the spread in degrees to each, and rebuilds a unit vector; a rifleman's 2.5° spread
        // puts about two-thirds of shots within 2.5° on each axis.
        double s = Math.toRadians(degrees);
        double yaw = Math.atan2(-dir.x, dir.z) + shooter.getRandom().nextGaussian() * s;
        // The clamp keeps asin defined when rounding pushes the y component just outside [−1, 1].
        double pitch = Math.asin(Mth.clamp(-dir.y, -1.0, 1.0)) + shooter.getRandom().nextGaussian() * s;
        return new Vec3(-Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
    }

    /** 战士或非旁观玩家的身体挡在枪线上：不开火。 */
    static boolean friendlyInLine(ServerLevel level, SoldierEntity soldier, Vec3 from, Vec3 to) {
        // A coarse box search excluding the shooter, then an exact segment test against each body
        // grown by 0.3 on every side; spectators are ignored.
        for (Entity e : level.getEntities(soldier, new AABB(from, to).inflate(1.0),
                e -> e instanceof SoldierEntity || (e instanceof Player p && !p.isSpectator()))) {
            if (e.getBoundingBox().inflate(0.3).clip(from, to).isPresent()) return true;
        }
        return false;
    }

    /** 弹道线——沿程散布粒子；每个玩家只收到离自己 32 格内的粒子。 */
    private static void tracer(ServerLevel level, Vec3 from, Vec3 to) {
        Vec3 delta = to.subtract(from);
        // Points sit at i/(steps+1) along the line, so both ends are left out; 10 blocks gives 6
        // points about 1.43 apart, and anything under 1.6 blocks draws nothing.
        int steps = (int) (delta.length() / TRACER_STEP);
        if (steps <= 0) return;
        List<Packet<? super ClientGamePacketListener>> packets = new ArrayList<>(steps);
        for (int i = 1; i <= steps; i++) {
            Vec3 p = from.add(delta.scale((double) i / (steps + 1)));
            packets.add(new ClientboundLevelParticlesPacket(
                    ParticleTypes.ELECTRIC_SPARK, false, p.x, p.y, p.z, 0, 0, 0, 0, 1));
        }
        // Packets are filtered per player rather than broadcast, so each player receives only the
        // points within 32 blocks of the centre of their block position.
        for (ServerPlayer player : level.players()) {
            List<Packet<? super ClientGamePacketListener>> near = new ArrayList<>();
            for (var packet : packets) {
                var pp = (ClientboundLevelParticlesPacket) packet;
                if (player.blockPosition().closerToCenterThan(new Vec3(pp.getX(), pp.getY(), pp.getZ()), 32.0)) {
                    near.add(packet);
                }
            }
            // A single point goes out as its own packet; several go out as one bundle.
            if (near.size() == 1) player.connection.send(near.get(0));
            else if (!near.isEmpty()) player.connection.send(new ClientboundBundlePacket(near));
        }
    }

    private SoldierGun() {
    }
}
