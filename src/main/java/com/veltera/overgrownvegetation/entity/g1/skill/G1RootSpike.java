/*
 * Provides a short-lived decorative spike entity. spawn() places one on top of a given block with
 * a small random X/Z offset and yaw, and throws debris particles of that block. The server removes
 * the spike once its age reaches LIFE. height() gives the renderer a 0-to-1 rise, hold and sink
 * curve over the same lifetime.
 */
package com.veltera.overgrownvegetation.entity.g1.skill;

import com.veltera.overgrownvegetation.registry.ModG1;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/**
 * 震爆刺:一格一根，立在收集点格顶，渲染按 {@link #height(float)} 升起/回落，寿命 LIFE tick 后移除。
 * 无碰撞、不存盘、不可选中。
 */
public class G1RootSpike extends Entity {

    /**
     * Lifetime in ticks; both server removal and the sink phase of height() count against it.
     */
    public static final int LIFE = 14;
    public static final int RISE = 3;
    public static final int SINK = 4;

    public G1RootSpike(EntityType<? extends G1RootSpike> type, Level level) {
        super(type, level);
        this.f_19794_ = true;
    }

    public static void spawn(ServerLevel level, BlockPos at) {
        G1RootSpike spike = ModG1.ROOT_SPIKE.get().m_20615_(level);
        // If creating the entity returns null, nothing is spawned and no particles are sent.
        if (spike == null) return;
        // The offset is at most ±0.15 blocks from the column center.
        double x = at.m_123341_() + 0.5 + (level.f_46441_.m_188500_() - 0.5) * 0.3;
        double z = at.m_123343_() + 0.5 + (level.f_46441_.m_188500_() - 0.5) * 0.3;
        spike.m_6034_(x, at.m_123342_() + 1, z); // 立于格顶，X/Z 轻微扰动
        spike.m_146922_(level.f_46441_.m_188501_() * 360f); // 随机朝向，整簇不划一
        level.m_7967_(spike);
        // 起刺处按该格方块撒碎屑
        BlockState st = level.m_8055_(at);
        // Air blocks produce no debris particles.
        if (!st.m_60795_()) level.m_8767_(
                new BlockParticleOption(ParticleTypes.f_123794_, st),
                x, at.m_123342_() + 1.1, z, 8, 0.15, 0.1, 0.15, 0.08);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (!this.m_9236_().m_5776_()) {
            // Removal happens only on the server, at age 14.
            if (this.f_19797_ >= LIFE) this.m_146870_();
        }
    }

    /** 当前高度比(供渲染):RISE 内升起，之后常驻，末 SINK tick 回落。 */
    public float height(float partial) {
        float age = this.f_19797_ + partial;
        if (age < RISE) return age / RISE;
        // With RISE 3, SINK 4 and LIFE 14: age 1.5 gives 0.5, ages 3 to 10 give 1, age 12 gives
        // 0.5, and age 14 or more gives 0.
        if (age > LIFE - SINK) return Math.max(0, (LIFE - age) / SINK);
        return 1;
    }

    @Override public boolean m_142391_() { return false; }
    @Override public boolean m_6087_() { return false; }
    /**
     * Defines no synced data, and the two methods below read and write nothing.
     */
    @Override protected void m_8097_() {}
    @Override protected void m_7378_(CompoundTag tag) {}
    @Override protected void m_7380_(CompoundTag tag) {}
}
