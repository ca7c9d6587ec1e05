/*
 * A ground puddle entity with no collision. spawn() finds a surface below a point, sets the synced
 * radius and duration, and adds the puddle to the level. On the server, each tick ages the puddle
 * and discards it once its age passes the duration. Every CHECK_INTERVAL ticks it scans a padded
 * box and strips beneficial effects from each living entity whose feet are inside the puddle. The
 * radius, duration and age are written to and read from the save tag, so a reloaded puddle keeps
 * its remaining lifetime.
 */
package com.veltera.overgrownvegetation.entity.g1.skill;

import com.veltera.overgrownvegetation.registry.ModG1;
import com.veltera.overgrownvegetation.spore.SporeExposureTracker;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * G1 的地面奶渍：定时剥离站在其中的生物身上的增益效果，存在时间到后自动消失。
 * 本体无碰撞、不可被选中、不可攻击、不可推动。
 */
public class G1MilkPuddle extends Entity {
    /** 接触检查间隔(tick)。 */
    static final int CHECK_INTERVAL = 5;
    /**
     * Stored in synced entity data rather than plain fields, so that the client copies of the
     * entity receive the values too.
     */
    private static final EntityDataAccessor<Float> RADIUS =
            SynchedEntityData.m_135353_(G1MilkPuddle.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Integer> DURATION_TICKS =
            SynchedEntityData.m_135353_(G1MilkPuddle.class, EntityDataSerializers.f_135028_);

    public G1MilkPuddle(EntityType<? extends G1MilkPuddle> type, Level level) {
        super(type, level);
        this.f_19794_ = true; // 无物理碰撞
    }

    /** 在 pos 附近找到地面后生成奶渍；找不到地面返回 null。 */
    @Nullable
    public static G1MilkPuddle spawn(ServerLevel level, Vec3 pos, float radius, int durationTicks) {
        Vec3 at = ground(level, pos);
        if (at == null) return null;
        G1MilkPuddle puddle = new G1MilkPuddle(ModG1.MILK_PUDDLE.get(), level);
        puddle.m_146884_(at);
        // Set after construction and before the puddle is added, overriding the defaults from
        // m_8097_.
        puddle.f_19804_.m_135381_(RADIUS, radius);
        puddle.f_19804_.m_135381_(DURATION_TICKS, durationTicks);
        level.m_7967_(puddle);
        return puddle;
    }

    /** 从 pos 上方一格起向下找地面表面；五格内无着陆点或其上方被堵返回 null。 */
    @Nullable
    static Vec3 ground(ServerLevel level, Vec3 pos) {
        // The scan starts one block above pos and covers at most five blocks, from pos+1 down to
        // pos-3.
        BlockPos.MutableBlockPos cur = BlockPos.m_274561_(pos.f_82479_, pos.f_82480_ + 1, pos.f_82481_).m_122032_();
        for (int i = 0; i < 5; i++) { // 找首个有碰撞体的方块，再确认其正上方无碰撞且无流体
            VoxelShape shape = level.m_8055_(cur).m_60812_(level, cur);
            // Blocks with an empty collision shape are passed through, and the scan moves one
            // block down.
            if (shape.m_83281_()) { cur.m_122184_(0, -1, 0); continue; }
            BlockPos above = cur.m_7494_();
            BlockState aboveState = level.m_8055_(above);
            // The spot is accepted only if the block above is free of collision and fluid. Y is
            // the top of the solid shape, so a half-height shape at y = 64 gives 64.5. X and Z are
            // kept from pos.
            return aboveState.m_60812_(level, above).m_83281_() && aboveState.m_60819_().m_76178_()
                    ? new Vec3(pos.f_82479_, cur.m_123342_() + shape.m_83297_(Direction.Axis.Y), pos.f_82481_)
                    : null;
        }
        return null;
    }

    /**
     * 剥离活体所有 BENEFICIAL 效果，返回剥离数。
     * 已死亡、植物侧生物以及创造/旁观模式玩家不受影响。
     */
    public static int stripBuffs(LivingEntity entity) {
        // Dead and plant-side entities are skipped, and each gets a count of 0.
        if (!entity.m_6084_() || SporeExposureTracker.isPlantSide(entity)) return 0;
        if (entity instanceof Player p && (p.m_7500_() || p.m_5833_())) return 0; // 创造/旁观免疫
        // 先收集再移除，避免遍历时修改效果集合
        List<MobEffect> toRemove = new ArrayList<>();
        for (MobEffectInstance e : entity.m_21220_()) {
            if (e.m_19544_().m_19483_() == MobEffectCategory.BENEFICIAL) toRemove.add(e.m_19544_());
        }
        // Effects are removed by effect type; the returned count is the number of beneficial
        // instances found.
        for (MobEffect effect : toRemove) entity.m_21195_(effect);
        return toRemove.size();
    }

    @Override
    protected void m_8097_() {
        // Defaults of radius 1 and 120 ticks, which spawn() replaces and which m_7378_ replaces
        // when loading.
        this.f_19804_.m_135372_(RADIUS, 1f);
        this.f_19804_.m_135372_(DURATION_TICKS, 120);
    }

    public float radius() { return this.f_19804_.m_135370_(RADIUS); }
    public int duration() { return this.f_19804_.m_135370_(DURATION_TICKS); }

    /** 水平距离在半径(加实体半宽)内，且脚底高度在奶渍附近。 */
    public boolean touches(LivingEntity e) {
        // Worked example: radius 1 and an entity 0.6 wide give a reach of 1.3 from the centre.
        double r = radius() + e.m_20205_() * 0.5;
        double dx = e.m_20185_() - this.m_20185_(), dz = e.m_20189_() - this.m_20189_();
        // Feet must be between 0.4 below and 0.6 above the puddle's Y.
        return dx * dx + dz * dz <= r * r
                && e.m_20186_() >= this.m_20186_() - 0.4 && e.m_20186_() <= this.m_20186_() + 0.6;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (this.m_9236_().m_5776_()) return;
        // With duration 120, the puddle is still present at age 120 and discarded at age 121.
        if (this.f_19797_ > duration()) { this.m_146870_(); return; }
        // Matches ages 1, 6, 11 and so on, so the first check comes one tick after spawning.
        if (this.f_19797_ % CHECK_INTERVAL == 1) { // 每 CHECK_INTERVAL tick 检查一次
            // The query box is wider than the touch test, so touches() filters the candidates it
            // returns.
            float r = radius() + 1f;
            AABB box = new AABB(this.m_20185_() - r, this.m_20186_() - 0.5, this.m_20189_() - r,
                    this.m_20185_() + r, this.m_20186_() + 1.0, this.m_20189_() + r);
            for (LivingEntity e : this.m_9236_().m_45976_(LivingEntity.class, box)) {
                if (touches(e)) stripBuffs(e);
            }
        }
    }

    @Override public boolean m_6087_() { return false; }            // 不可被选中
    @Override public boolean m_6097_() { return false; }            // 不可攻击
    @Override public boolean m_6094_() { return false; }            // 不可推动
    @Override protected void m_7378_(CompoundTag tag) {
        this.f_19804_.m_135381_(RADIUS, tag.m_128457_("Radius"));
        this.f_19804_.m_135381_(DURATION_TICKS, tag.m_128451_("Duration"));
        // The age is restored so that a reloaded puddle expires on its original schedule.
        this.f_19797_ = tag.m_128451_("Age");
    }
    @Override protected void m_7380_(CompoundTag tag) {
        tag.m_128350_("Radius", radius());
        tag.m_128405_("Duration", duration());
        tag.m_128405_("Age", this.f_19797_);
    }
}
