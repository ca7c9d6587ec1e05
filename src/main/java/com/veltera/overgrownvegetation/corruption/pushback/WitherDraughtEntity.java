/*
 * A thrown projectile that runs splash around the hit point's block on the server and then removes
 * itself. splash walks a cube of half-width ceil(radius) and keeps positions inside the sphere and
 * in loaded chunks. For each one it takes the first matching action: brush and overgrown leaves
 * become air, withering soil becomes WitheredSoilBlock.from, and a covered non-air block is
 * uncovered through OvergrownLayerData. Each change is recorded in LedgerShrink as REMOVED.
 */
package com.veltera.overgrownvegetation.corruption.pushback;

import com.veltera.overgrownvegetation.ModTags;
import com.veltera.overgrownvegetation.corruption.OvergrownLayerData;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.perf.ChunkEdgeGuard;
import com.veltera.overgrownvegetation.registry.ModBlocks;
import com.veltera.overgrownvegetation.registry.ModPushBack;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * 投げると当たった地点の周囲 {@link PushBackTable.Spray} 範囲で、刈れる草や葉を消し、
 * 草盤を枯らし、覆いを剥がす投擲物。着弾点に霧の粒子と効果音を出す。
 */
public class WitherDraughtEntity extends ThrowableItemProjectile {

    /** 霧の塵(残像・着弾の飛沫)。 */
    private static final DustParticleOptions MIST = new DustParticleOptions(
            new Vector3f(0.35f, 0.62f, 0.72f), 1.4f);

    public WitherDraughtEntity(EntityType<? extends WitherDraughtEntity> type, Level level) {
        super(type, level);
    }

    public WitherDraughtEntity(Level level, LivingEntity shooter) {
        super(ModPushBack.WITHER_DRAUGHT_ENTITY.get(), shooter, level);
    }

    @Override
    protected Item m_7881_() {
        return ModPushBack.WITHER_DRAUGHT.get();
    }

    @Override
    protected void m_6532_(HitResult hit) {
        super.m_6532_(hit);
        // On a non-server level nothing happens beyond super, and the entity is not removed here.
        if (m_9236_() instanceof ServerLevel sl) {
            splash(sl, BlockPos.m_274446_(hit.m_82450_()));
            m_146870_();
        }
    }

    /**
     * {@code center} を中心に半径 spray.radius の球内へ効果を当てる。
     * 戻り値は変化したマス数(霧の粒子・効果音は変化量によらず出す)。
     */
    public static int splash(ServerLevel sl, BlockPos center) {
        PushBackTable.Spray spray = DesignData().spray;
        // Worked example: radius 2.5 gives r = 3, a 7×7×7 cube of 343 positions, and r2 = 6.25
        // trims that cube to the sphere.
        int r = (int) Math.ceil(spray.radius);
        double r2 = spray.radius * spray.radius;
        int affected = 0;
        for (BlockPos pos : BlockPos.m_121940_(
                center.m_7918_(-r, -r, -r), center.m_7918_(r, r, r))) {
            if (pos.m_123331_(center) > r2) continue;
            // 読み込まれていないチャンクには触れない
            if (!ChunkEdgeGuard.isLoaded(sl, pos)) continue;
            BlockState st = sl.m_8055_(pos);
            BlockPos imm = pos.m_7949_();
            boolean changed;
            // The order decides the outcome: brush or leaves are cleared even if they would also
            // wither. Uncovering is tried only for non-air blocks that match neither of those.
            if (st.m_204336_(ModTags.CLEARABLE_BRUSH)
                    || st.m_60713_(ModBlocks.OVERGROWN_LEAVES.get())) {
                sl.m_7731_(imm, Blocks.f_50016_.m_49966_(), 3); // 枯れて消える
                changed = true;
            } else if (WitheredSoilBlock.withers(st)) {
                sl.m_7731_(imm, WitheredSoilBlock.from(st), 3); // 枯れ土に変える
                changed = true;
            } else if (!st.m_60795_() && OvergrownLayerData.isCovered(sl, imm)) {
                // changed follows what uncover returns, so an uncover that does nothing is neither
                // counted nor recorded.
                changed = OvergrownLayerData.uncover(sl, imm);
            } else {
                changed = false;
            }
            if (changed) {
                // Only changed positions add to affected; misses and unloaded positions add 0.
                affected++;
                // 除去として台帳へ記録する
                LedgerShrink.touch(sl, imm, LedgerShrink.Cause.REMOVED);
                // A random draw against 3 thins the per-block mist, so not every changed block
                // gets a puff.
                if (sl.f_46441_.m_188503_(3) == 0) {
                    sl.m_8767_(MIST, imm.m_123341_() + 0.5, imm.m_123342_() + 0.8, imm.m_123343_() + 0.5, 1, 0.3, 0.2, 0.3, 0);
                }
            }
        }
        Vec3 effect = Vec3.m_82512_(center);
        // The spread scales with spray.radius: a radius of 2.5 gives 1.0 across for this burst and
        // 1.25 for the mist below.
        sl.m_8767_(ParticleTypes.f_123769_, effect.f_82479_, effect.f_82480_, effect.f_82481_, 30, spray.radius * 0.4, 0.4, spray.radius * 0.4, 0.1);
        sl.m_8767_(MIST, effect.f_82479_, effect.f_82480_ + 0.5, effect.f_82481_, 40, spray.radius * 0.5, 0.6, spray.radius * 0.5, 0);
        sl.m_5594_(null, center, SoundEvents.f_12436_, SoundSource.NEUTRAL, 1.0f, 0.9f);
        return affected;
    }

    /**
     * The table is fetched on each splash, not stored, so each throw uses whatever
     * DesignData.pushBack() returns at that moment.
     */
    private static PushBackTable DesignData() {
        return DesignData.pushBack();
    }
}
