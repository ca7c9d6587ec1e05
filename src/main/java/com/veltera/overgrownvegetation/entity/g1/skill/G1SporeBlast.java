/*
 * blast() collects living entities around a point 0.6 blocks above the centre and doses each one,
 * then returns the list so callers can act on whoever was hit. World effects follow only when
 * corruption is allowed, and particle counts grow with the square of the radius.
 */
package com.veltera.overgrownvegetation.entity.g1.skill;

import com.veltera.overgrownvegetation.corruption.CorruptionSwitch;
import com.veltera.overgrownvegetation.corruption.NoisyCorruptionBurst;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.registry.ModParticles;
import com.veltera.overgrownvegetation.spore.SporeDeviceData;
import com.veltera.overgrownvegetation.spore.SporeExposureTracker;
import com.veltera.overgrownvegetation.spore.field.SporeFieldServer;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * 孢子爆发的共用结算:半径内、视线未被方块挡住的非植物生物按表面距离在
 * {@code innerDose}~{@code outerDose} 间插值加孢子剂量,可附带伤害与击退;
 * 腐化未关闭且未被装置抑制时生成死亡场并往孢子场放雾;最后播放粒子。
 */
public final class G1SporeBlast {

    private G1SporeBlast() {
    }

    /**
     * @param caster      谁发的(伤害归属 + 排除自己;可空)
     * @param center      爆心
     * @param deathRadius 死亡场半径,为 0 则不生成
     * @return 被波及的实体(不含施术者)
     */
    public static List<LivingEntity> blast(ServerLevel level, @Nullable LivingEntity caster, Vec3 center,
                                           int deathRadius, double deathFlatten, double spikeDose, double innerDose,
                                           double outerDose, double radius, float damage, double kbStrength) {
        Vec3 c = center.m_82520_(0, 0.6, 0);
        List<LivingEntity> hit = new ArrayList<>();
        // The box is padded one block past the radius because the test below uses distance to the
        // body surface, so an entity whose centre lies beyond the radius can still qualify.
        AABB aabb = new AABB(c, c).m_82400_(radius + 1.0);
        for (LivingEntity e : level.m_45976_(LivingEntity.class, aabb)) {
            if (e == caster || !e.m_6084_() || SporeExposureTracker.isPlantSide(e)) continue;
            if (e instanceof Player p && (p.m_7500_() || p.m_5833_())) continue;
            Vec3 ec = e.m_20182_().m_82520_(0.0, e.m_20206_() * 0.5, 0.0);
            // Surface distance subtracts half the width and clamps at 0. For example, a 0.6-wide
            // entity whose middle is 3 blocks away counts as 2.7.
            double distSurface = Math.max(0.0, ec.m_82554_(c) - e.m_20205_() * 0.5);
            if (distSurface > radius) continue;
            BlockHitResult wall = level.m_45547_(new ClipContext(c, ec, ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, e));
            if (wall.m_6662_() == HitResult.Type.BLOCK) continue;   // 隔墙不中
            hit.add(e);
            // 剂量按表面距离从 innerDose 插值到 outerDose
            G1SporeDose.add(e, Mth.m_14139_(radius <= 0 ? 0 : distSurface / radius, innerDose, outerDose));
            // Damage needs a caster because the damage source is built from it.
            if (damage > 0 && caster != null) e.m_6469_(level.m_269111_().m_269333_(caster), damage);
            if (kbStrength > 0) e.m_147240_(kbStrength, center.f_82479_ - e.m_20185_(),
                    center.f_82481_ - e.m_20189_());
        }

        // 腐化关闭或被装置抑制时不生成死亡场、不放雾
        if (!CorruptionSwitch.isOff()
                && !SporeDeviceData.inhibits(level,
                        BlockPos.m_274446_(center), SporeDeviceData.Inhibit.CORRUPTION)) {
            if (deathRadius > 0) NoisyCorruptionBurst.deathSphere(level, center, deathRadius, deathFlatten, false);
            // 只在主世界与下界往孢子场放雾
            if (spikeDose > 0 && (level.m_46472_() == Level.f_46428_ || level.m_46472_() == Level.f_46429_)) {
                // spikeDose is a percentage of the full field level, so a value of 5 emits 5% of
                // fullAt().
                SporeFieldServer.emitPoint(level,
                        BlockPos.m_274446_(center),
                        spikeDose / 100.0 * DesignData.sporeField().fullAt());
            }
        }

        double viz = Math.max(1.0, radius);
        // viz is at least 1, so a radius of 4 gives round(2.5 × 16) = 40 cloud particles and 35 ×
        // 16 = 560 jets, which the cap cuts to 500.
        level.m_8767_(ModParticles.SPORE_BURST_CLOUD.get(), c.f_82479_, c.f_82480_ + 0.3, c.f_82481_,
                (int) Math.round(2.5 * viz * viz), viz * 0.4, 0.4, viz * 0.4, 0.02);
        level.m_8767_(ModParticles.SPORE_JET.get(), c.f_82479_, c.f_82480_ + 0.3, c.f_82481_,
                Math.min(500, (int) Math.round(35 * viz * viz)), viz * 0.45, 0.5, viz * 0.45, 0.04);
        return hit;
    }
}
