/*
 * Drives the thrown seed projectile. Each tick m_8119_ runs the base projectile update, then
 * removes the seed once it outlives MAX_AGE. On a hit, m_6532_ calls the static land, which adds
 * germThreshold × DEPOSIT_PERCENT / 100 to the spore field at the impact block and increments
 * landed. When the ov.devbridge system property is set, land also logs the impact position, its
 * chunk, and that chunk's PhaseData flag.
 */
package com.veltera.overgrownvegetation.entity;

import com.mojang.logging.LogUtils;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.phase.PhaseData;
import com.veltera.overgrownvegetation.registry.ModFlyers;
import com.veltera.overgrownvegetation.registry.ModItems;
import com.veltera.overgrownvegetation.spore.field.SporeFieldServer;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * 胞子の種の投射物: 着弾点に胞子場を堆積する。エンティティには当たらず、一定時間で消える。
 */
public class SeminariaSeed extends ThrowableItemProjectile {

    /**
     * At 100 the deposit equals exactly one germThreshold. At 50 it would be half of one.
     */
    public static final double DEPOSIT_PERCENT = 100.0;
    static final int MAX_AGE = 200;
    /**
     * Counts every land call, including direct calls that involve no projectile.
     */
    public static volatile int landed;

    public SeminariaSeed(EntityType<? extends SeminariaSeed> type, Level level) {
        super(type, level);
    }

    public SeminariaSeed(Level level, LivingEntity thrower, Vec3 pos) {
        super(ModFlyers.SEMINARIA_SEED.get(), thrower, level);
        // Replaces the start position chosen by the super constructor with pos.
        m_146884_(pos);
    }

    /** 生体に触れない。着弾は常に地形。 */
    @Override
    protected boolean m_5603_(Entity target) { return false; }

    @Override
    protected Item m_7881_() { return ModItems.SPORE_SAC.get(); }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Removal happens only when the level's f_46443_ flag is false and f_19797_ exceeds
        // MAX_AGE (200).
        if (!m_9236_().f_46443_ && f_19797_ > MAX_AGE)   // 着弾しないまま残らないよう打ち止め
            m_146870_();
    }

    @Override
    protected void m_6532_(HitResult hit) {
        super.m_6532_(hit);
        if (!(m_9236_() instanceof ServerLevel sl) || m_213877_())   // 既に消えていれば二重に着弾しない
            return;
        // Uses the hit's location, not the projectile's current position.
        land(sl, hit.m_82450_());
        m_146870_();
    }

    /** 着弾: 着弾点へ胞子場を一括加算する。 */
    public static void land(ServerLevel sl, Vec3 at) {
        var cfg = DesignData.sporeField();
        BlockPos cap = BlockPos.m_274446_(at);
        // The deposit goes to a single block position with no spreading in this method.
        SporeFieldServer.depositPoint(sl, cap, cfg.field().germThreshold * DEPOSIT_PERCENT / 100.0);
        landed++;
        if (Boolean.getBoolean("ov.devbridge")) {
            // Shifting right by 4 divides by 16, rounding toward negative infinity. For example,
            // 37 → 2 and -1 → -1.
            int cx = Mth.m_14107_(at.f_82479_) >> 4;
            int cz = Mth.m_14107_(at.f_82481_) >> 4;
            LogUtils.getLogger().info("SEMI_LAND 種が落ちた: {} {} {} 升 {} {} 台帳 {}",
                    String.format("%.1f", at.f_82479_), String.format("%.1f", at.f_82480_), String.format("%.1f", at.f_82481_),
                    cx, cz, PhaseData.get(sl).isOvergrownKey(ChunkPos.m_45589_(cx, cz)));
        }
    }
}
