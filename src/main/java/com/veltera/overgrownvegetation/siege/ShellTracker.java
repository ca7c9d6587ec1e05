/*
 * Keeps the level's in-flight siege shells as saved data, storing only launch state, so a shell's
 * position at any tick comes from elapsed game time instead of being stepped. fire and fireSpore
 * go through add, which assigns an id, marks the data dirty and broadcasts the launch. Each tick
 * call tests every shell's last one-tick segment against siege part boxes, then terrain, then
 * living entities, removes it on the first hit or on timeout, and broadcasts an impact. intercept
 * and sporeShellsNear let other code find spore shells and destroy any shell by id in mid-flight.
 * nextId is saved with the list, so ids keep increasing across reloads.
 */
package com.veltera.overgrownvegetation.siege;

import com.veltera.overgrownvegetation.config.OvergrownVegetationConfig;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.entity.DorgaArchelausTitanicaEntity;
import com.veltera.overgrownvegetation.entity.SiegeBombEntity;
import com.veltera.overgrownvegetation.network.ShellFiredPayload;
import com.veltera.overgrownvegetation.network.ShellImpactPayload;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import com.veltera.overgrownvegetation.port.saved.OvSavedData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import com.veltera.overgrownvegetation.port.network.PacketDistributor;

/**
 * 攻城炮弹的<b>确定性飞行</b>状态。炮弹只记"怎么飞"(起点/速度/重力/起飞时刻/伤害),任意 tick 的位置
 * 由 {@link CannonBallistics} 解析求出。服务端每 tick 推进,撞本体靶盒/撞地/撞生物/超时就判定并移除;
 * 发射由 {@link ShellFiredPayload} 同步给客户端,落点由 {@link ShellImpactPayload} 通知客户端。
 */
public final class ShellTracker extends OvSavedData {
    private static final String ID = "overgrown_vegetation_shells";
    /**
     * Builds an empty tracker for a fresh level and otherwise rebuilds one through load; the
     * registries argument of the loader is not used.
     */
    public static final Factory<ShellTracker> FACTORY = new Factory<>(ShellTracker::new, (t, p) -> load(t), null);
    private ShellTracker() {}

    /** 炮弹种类:实心炮弹 / 孢子炮弹。 */
    public static final int KIND_CANNON = 0;
    /**
     * Kind values are written to NBT and sent in ShellFiredPayload, so renumbering them changes
     * what saved shells and clients read.
     */
    public static final int KIND_SPORE = 1;

    /** 炮弹落点类型,客户端据此挑落点特效:超时 / 撞地 / 撞生物 / 撞攻城本体 / 被拦截。 */
    public static final int IMPACT_EXPIRE = 0;
    public static final int IMPACT_TERRAIN = 1;
    public static final int IMPACT_ENTITY = 2;
    public static final int IMPACT_BOSS = 3;
    /** 被拦截后的空爆。 */
    public static final int IMPACT_INTERCEPT = 4;

    /** 出膛后的前几 tick 不判撞生物,只判地形。 */
    private static final int ENTITY_GRACE_TICKS = 3;

    /** 一发炮弹的全部状态:轨迹由它唯一确定。 */
    public static final class Shell {
        /**
         * Taken from nextId at firing, so ids stay unique within one tracker, including after a
         * reload.
         */
        public final int id;
        public final int kind;
        public final Vec3 origin;
        public final Vec3 velocity;
        public final double gravity;
        /**
         * Game time at firing; elapsed ticks are always now minus this value, clamped to zero
         * where it could be negative.
         */
        public final long startGameTime;
        /** 对攻城本体的伤害、对命中生物的伤害、孢子弹落爆时召出的增援数量。 */
        public final float bossDamage;
        public final float entityDamage;
        public final int reinforcements;

        Shell(int id, int kind, Vec3 origin, Vec3 velocity, double gravity, long startGameTime, float bossDamage, float entityDamage, int reinforcements) {
            this.id = id;
            this.kind = kind;
            this.origin = origin;
            this.velocity = velocity;
            this.gravity = gravity;
            this.startGameTime = startGameTime;
            this.bossDamage = bossDamage;
            this.entityDamage = entityDamage;
            this.reinforcements = reinforcements;
        }

        /** 起飞后经过给定 tick 数时的位置。 */
        public Vec3 positionAt(double elapsedTicks) {
            // Only final launch fields feed the result, so calls with the same elapsed ticks
            // always give the same point.
            return CannonBallistics.positionAt(origin, velocity, gravity, elapsedTicks);
        }

        /**
         * These keys are the persisted format; Shell.load must read exactly the same keys.
         */
        CompoundTag save() {
            CompoundTag t = new CompoundTag();
            t.putInt("id", id);
            t.putInt("kind", kind);
            t.putDouble("ox", origin.x); t.putDouble("oy", origin.y); t.putDouble("oz", origin.z);
            t.putDouble("vx", velocity.x); t.putDouble("vy", velocity.y); t.putDouble("vz", velocity.z);
            t.putDouble("gravity", gravity);
            t.putLong("start", startGameTime);
            t.putFloat("bossDamage", bossDamage);
            t.putFloat("entityDamage", entityDamage);
            t.putInt("reinforcements", reinforcements);
            return t;
        }

        /**
         * A key missing from the tag reads as zero, so a damaged entry loads as a zero-velocity
         * shell rather than failing.
         */
        static Shell load(CompoundTag t) {
            return new Shell(t.getInt("id"), t.getInt("kind"),
                new Vec3(t.getDouble("ox"), t.getDouble("oy"), t.getDouble("oz")),
                new Vec3(t.getDouble("vx"), t.getDouble("vy"), t.getDouble("vz")),
                t.getDouble("gravity"), t.getLong("start"),
                t.getFloat("bossDamage"), t.getFloat("entityDamage"), t.getInt("reinforcements"));
        }
    }

    /**
     * Kept in firing order; tick removes entries through its iterator, so other code should not
     * modify this list while tick is running.
     */
    private final List<Shell> shells = new ArrayList<>();
    /**
     * Starts at 1 and only increases, so no shell ever gets id 0.
     */
    private int nextId = 1;

    public static ShellTracker get(ServerLevel level) {
        // One tracker per level's data storage, created empty on first access.
        return OvSavedData.computeIfAbsent(level.getDataStorage(), FACTORY, ID);
    }

    private static ShellTracker load(CompoundTag tag) {
        ShellTracker data = new ShellTracker();
        // Clamped so that a tag without nextId (read as 0) still resumes at 1.
        data.nextId = Math.max(1, tag.getInt("nextId"));
        ListTag list = tag.getList("shells", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) data.shells.add(Shell.load(list.getCompound(i)));
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        // Saved alongside the shells so ids issued after a reload don't collide with saved ones.
        tag.putInt("nextId", nextId);
        ListTag list = new ListTag();
        for (Shell shell : shells) list.add(shell.save());
        tag.put("shells", list);
        return tag;
    }

    /** 在飞的炮弹。 */
    public List<Shell> shells() {
        // Returns the live list itself, not a copy; changes made through it skip setDirty.
        return shells;
    }

    /** 发射一发实心炮弹:登记、标脏、同步给客户端。重力与伤害取配置值。 */
    public int fire(ServerLevel level, Vec3 origin, Vec3 velocity) {
        // Config is read at firing and copied into the Shell, so later config edits leave shells
        // already in flight unchanged.
        OvergrownVegetationConfig.Common c = OvergrownVegetationConfig.COMMON;
        return add(level, KIND_CANNON, origin, velocity, c.cannonGravity.get(),
            c.cannonShellDamage.get().floatValue(), c.cannonShellEntityDamage.get().floatValue(), 0);
    }

    /** 发射一发孢子炮弹:重力、对生物伤害和增援数量由调用方给出,不伤攻城本体。 */
    public int fireSpore(ServerLevel level, Vec3 origin, Vec3 velocity, double gravity, float entityDamage, int reinforcements) {
        // bossDamage is fixed at 0, and tick only tests part boxes for cannon shells anyway.
        return add(level, KIND_SPORE, origin, velocity, gravity, 0f, entityDamage, reinforcements);
    }

    private int add(ServerLevel level, int kind, Vec3 origin, Vec3 velocity, double gravity, float damage, float entityDamage, int reinforcements) {
        // Start time is the current tick; tick skips age 0, so the first segment is tested on the
        // next tick.
        long now = level.getGameTime();
        Shell shell = new Shell(nextId++, kind, origin, velocity, gravity, now, damage, entityDamage, reinforcements);
        shells.add(shell);
        // Marks the data dirty so the new shell is persisted even if no tick runs before the save.
        setDirty();
        // 把发射参数同步给本维度所有玩家。
        PacketDistributor.sendToPlayersInDimension(level,
            new ShellFiredPayload(shell.id, kind, origin, velocity, (float) gravity, now));
        // The id is what shell, shellPosition and intercept accept later.
        return shell.id;
    }

    /** 一发在飞的孢子弹:id、当前位置、是否带增援。 */
    public record Incoming(int id, Vec3 pos, boolean reinforcements) {}

    /** center 周围 radius 内在飞的孢子弹。 */
    public List<Incoming> sporeShellsNear(ServerLevel level, Vec3 center, double radius) {
        if (shells.isEmpty()) return List.of();
        long nowGt = level.getGameTime();
        // Compares squared distances to avoid square roots: radius 10 gives r2 = 100, so a shell
        // exactly 10 blocks away is included.
        double r2 = radius * radius;
        List<Incoming> out = new ArrayList<>();
        for (Shell s : shells) {
            if (s.kind != KIND_SPORE) continue;
            // Clamping keeps a shell whose start time is ahead of the current game time at its
            // origin.
            Vec3 pos = s.positionAt(Math.max(0L, nowGt - s.startGameTime));
            if (pos.distanceToSqr(center) <= r2) out.add(new Incoming(s.id, pos, s.reinforcements > 0));
        }
        // 按距离由近到远排序。
        out.sort(java.util.Comparator.comparingDouble(inc -> inc.pos().distanceToSqr(center)));
        // Nearest first; an empty list is returned when no spore shell is in range.
        return out;
    }

    /** 按 id 查一发在飞炮弹的当前位置;不存在时返回 null。 */
    @Nullable
    public Vec3 shellPosition(ServerLevel level, int shellId) {
        Shell shell = shell(shellId);
        return shell == null ? null : shell.positionAt(Math.max(0L, level.getGameTime() - shell.startGameTime));
    }

    /** 按 id 取一发在飞炮弹;不存在时返回 null。 */
    @Nullable
    public Shell shell(int shellId) {
        // Linear scan that returns the first shell with a matching id; cost grows with the number
        // of shells in flight.
        for (Shell shell : shells) if (shell.id == shellId) return shell;
        return null;
    }

    /** 拦爆一发在飞炮弹:移除、带增援时撒出子炸弹、播放爆炸效果并通知客户端。true=确实拦下了一发。 */
    public boolean intercept(ServerLevel level, int shellId) {
        Shell shell = shell(shellId);
        // An unknown or already removed id returns false without any side effects.
        if (shell == null) return false;
        long nowGame = level.getGameTime();
        Vec3 pos = shell.positionAt(Math.max(0L, nowGame - shell.startGameTime));
        // Removed before the effects run, so a second intercept of the same id returns false and
        // tick can no longer detonate it.
        shells.remove(shell);
        setDirty();
        // 带增援的炮弹被拦下时在空中撒出子炸弹。
        if (shell.reinforcements > 0) scatterBomblets(level, pos);
        // One explosion particle at the point, with zero spread and zero speed.
        level.sendParticles(net.minecraft.core.particles.ParticleTypes.EXPLOSION, pos.x, pos.y, pos.z, 1, 0, 0, 0, 0);
        level.playSound(null, pos.x, pos.y, pos.z,
            net.minecraft.sounds.SoundEvents.GENERIC_EXPLODE.value(), net.minecraft.sounds.SoundSource.BLOCKS, 2.0F, 1.6F);
        // Interception does not call detonate, so there is no ground explosion, crater or
        // reinforcement spawn; only the bomblet scatter and the effects above happen.
        impact(level, shell, pos, IMPACT_INTERCEPT, -1);
        return true;
    }

    /** 从 pos 向四周大致均匀地抛出子炸弹,数量与大小取防御设计数据。 */
    private static void scatterBomblets(ServerLevel level, Vec3 pos) {
        // A count of zero or less scatters nothing.
        int bomblets = DesignData.defense().turretClusterBomblets();
        if (bomblets <= 0) return;
        float ownerSize = (float) DesignData.defense().turretClusterBombletSize();
        // A random base angle turns the whole ring, so the pattern has no fixed orientation.
        double base = level.random.nextDouble() * Math.PI * 2;
        for (int i = 0; i < bomblets; i++) {
            // Angles are spaced evenly around the circle, with up to ±0.2 rad of jitter each; for
            // example, 4 bomblets sit about 90° apart, each shifted by up to roughly 11°.
            double angle = base + Math.PI * 2 * i / bomblets + (level.random.nextDouble() - 0.5) * 0.4;
            // Horizontal speed falls in [0.30, 0.45) blocks per tick, and every bomblet gets the
            // same upward kick of 0.12.
            double speed = 0.30 + level.random.nextDouble() * 0.15;
            Vec3 vel = new Vec3(
                Math.cos(angle) * speed,
                0.12,
                Math.sin(angle) * speed
            );
            level.addFreshEntity(new com.veltera.overgrownvegetation.entity.VelophyllBombEntity(
                level, pos, vel, null, ownerSize));
        }
    }

    /** 逐发推进所有在飞炮弹:超时或落出世界就移除;实心炮弹先判攻城本体靶盒,再判地形,最后判生物。 */
    public void tick(ServerLevel level) {
        if (shells.isEmpty()) return;
        OvergrownVegetationConfig.Common c = OvergrownVegetationConfig.COMMON;
        long now = level.getGameTime();
        int maxLife = c.cannonShellLifetimeTicks.get();
        // Part boxes only exist in the overworld; in other dimensions siege and boxes stay null
        // and the boss check is skipped.
        SiegeData siege = level.dimension() == net.minecraft.world.level.Level.OVERWORLD ? SiegeData.get(level) : null;
        // Boxes are computed once per call and shared by every shell in this pass.
        List<AABB> boxes = siege != null ? siege.partBoxes(level) : null;
        boolean changed = false;
        Iterator<Shell> it = shells.iterator();
        while (it.hasNext()) {
            Shell s = it.next();
            long age = now - s.startGameTime;
            if (age <= 0) continue;  // 同 tick 发射的,下 tick 才有一段弹道
            // The segment from last tick's point to this tick's point is what every collision test
            // below sweeps.
            Vec3 prev = s.positionAt(age - 1), pos = s.positionAt(age);
            // Set for every shell that is advanced, so the data is marked dirty on any tick where
            // at least one shell has a positive age.
            changed = true;
            // The void cutoff is 64 blocks below the minimum build height; shells removed here are
            // reported as expired without detonating.
            if (age > maxLife || pos.y < level.getMinBuildHeight() - 64) {  // 超时或落进虚空就移除
                it.remove();
                impact(level, s, pos, IMPACT_EXPIRE, -1);
                continue;
            }
            if (boxes != null && s.kind == KIND_CANNON) {  // 本体靶盒只判实心炮弹,取离上一位置最近的命中
                int hitBox = -1;
                double bestDist = Double.MAX_VALUE;
                Vec3 bestHit = null;
                // For each box the hit point is the segment's entry point, or prev itself when
                // prev is already inside the box (clip gives no entry then). The hit nearest prev
                // wins, and its box index is sent as the impact part.
                for (int bi = 0; bi < boxes.size(); bi++) {
                    AABB box = boxes.get(bi);
                    Vec3 hit;
                    if (box.contains(prev)) hit = prev;
                    else {
                        Optional<Vec3> clip = box.clip(prev, pos);
                        if (clip.isEmpty()) continue;
                        hit = clip.get();
                    }
                    double dist = hit.distanceToSqr(prev);
                    if (dist < bestDist) { bestDist = dist; hitBox = bi; bestHit = hit; }
                }
                // A boss hit applies bossDamage only; there is no detonation, and terrain and
                // entities are not tested for this shell.
                if (hitBox >= 0) {
                    it.remove();
                    siege.hurt(level, s.bossDamage, com.veltera.overgrownvegetation.registry.ModDamageTypes.siegeShell(level));
                    // onShelled receives the firing position, not the hit point.
                    siege.onShelled(level, s.origin);
                    siege.sync(level);
                    impact(level, s, bestHit, IMPACT_BOSS, hitBox);
                    continue;
                }
            }
            BlockPos to = net.minecraft.core.BlockPos.containing(pos);
            // 地形与生物只在弹道两端的区块都已加载时判定。
            if (level.hasChunkAt(net.minecraft.core.BlockPos.containing(prev)) && level.hasChunkAt(to)) {
                // Sweeps collider shapes and ignores fluids, so shells pass through water and
                // lava.
                BlockHitResult terrain = level.clip(new ClipContext(prev, pos, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, net.minecraft.world.phys.shapes.CollisionContext.empty()));
                if (terrain.getType() == HitResult.Type.BLOCK) {
                    it.remove();
                    // Detonation happens on the server before the impact notice is broadcast.
                    detonate(level, s, terrain.getLocation());
                    impact(level, s, terrain.getLocation(), IMPACT_TERRAIN, -1);
                    continue;
                }
                // 出膛后的前几 tick 不判撞生物。
                if (age > ENTITY_GRACE_TICKS) {
                    // Entity hits are tested only when no block was hit along the same segment.
                    Entity victim = findVictim(level, prev, pos);
                    if (victim != null) {
                        it.remove();
                        // 孢子弹与实心炮弹各用自己的伤害类型。
                        if (s.entityDamage > 0) {
                            // With entityDamage 0 the victim is not hurt, but the shell still
                            // detonates at the victim.
                            victim.hurt(s.kind == KIND_SPORE ? com.veltera.overgrownvegetation.registry.ModDamageTypes.siegeBomb(level) : com.veltera.overgrownvegetation.registry.ModDamageTypes.siegeShell(level), s.entityDamage);
                        }
                        // The reported point is the centre of the victim's box, not where the
                        // segment crossed it.
                        Vec3 hit = victim.getBoundingBox().getCenter();
                        detonate(level, s, hit);
                        impact(level, s, hit, IMPACT_ENTITY, -1);
                        continue;
                    }
                }
            }
        }
        if (changed) setDirty();
    }

    /** from→to 这段弹道上离 from 最近的活体(不含攻城本体)。 */
    @Nullable
    private static Entity findVictim(ServerLevel level, Vec3 from, Vec3 to) {
        // Search area is the segment's bounds grown by one block, so entities whose boxes only
        // reach near the segment are still found.
        AABB seg = new AABB(from, to).inflate(1.0);
        Entity nearest = null;
        double nearD = Double.MAX_VALUE;
        for (Entity e : level.getEntities((Entity) null, seg,
                en -> en instanceof LivingEntity && en.isAlive() && !(en instanceof DorgaArchelausTitanicaEntity))) {
            // Each box is widened by 0.3, which makes small entities easier to hit; as in tick,
            // prev inside the box counts as a hit at prev.
            AABB box = e.getBoundingBox().inflate(0.3);
            Vec3 hit;
            if (box.contains(from)) hit = from;
            else {
                Optional<Vec3> clip = box.clip(from, to);
                if (clip.isEmpty()) continue;
                hit = clip.get();
            }
            double d = hit.distanceToSqr(from);
            // Strict less-than keeps the first entity found when two are at equal distance.
            if (d < nearD) { nearD = d; nearest = e; }
        }
        return nearest;
    }

    /** 按弹种引爆:孢子弹触发孢子爆炸,带增援时召出增援;实心炮弹爆炸并挖坑。 */
    private static void detonate(ServerLevel level, Shell shell, Vec3 at) {
        if (shell.kind == KIND_SPORE) {
            SiegeBombEntity.detonateAt(level, at);
            // Reinforcements are spawned only when the count is positive, so a count of zero gives
            // a plain spore burst.
            if (shell.reinforcements > 0) SporeBombReinforcements.spawn(level, at, shell.reinforcements);
        } else explodeAt(level, at);
    }

    /** 实心炮弹落点:按配置威力爆炸(不破坏方块),再按配置半径挖出弹坑。 */
    private static void explodeAt(ServerLevel level, Vec3 at) {
        OvergrownVegetationConfig.Common c = OvergrownVegetationConfig.COMMON;
        float power = c.cannonShellExplosionPower.get().floatValue();
        // A power of zero or less skips the explosion; ExplosionInteraction.NONE keeps it from
        // breaking blocks.
        if (power > 0) {
            level.explode(null, com.veltera.overgrownvegetation.registry.ModDamageTypes.siegeShell(level), null, at.x, at.y, at.z, power, false, Level.ExplosionInteraction.NONE);
        }
        int radius = c.cannonShellCraterRadius.get();
        if (radius > 0) {
            // Crater carving is separate from the explosion and uses the siege bomb's maximum
            // block resistance setting.
            SiegeBombEntity.carveMinimalCrater(level, net.minecraft.core.BlockPos.containing(at), radius, c.siegeBombCraterMaxResistance.get().floatValue());
        }
    }

    /**
     * part is the hit box index for boss hits and -1 for every other impact kind.
     */
    private static void impact(ServerLevel level, Shell shell, Vec3 at, int kind, int part) {
        PacketDistributor.sendToPlayersInDimension(level,
            new ShellImpactPayload(shell.id, at, kind, part));
    }
}
