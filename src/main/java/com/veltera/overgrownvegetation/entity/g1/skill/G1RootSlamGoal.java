/*
 * Runs a ground-slam technique as three stages (windup, slam, recover). ready() only starts it
 * when the target is within radius() and stands on corrupted ground. At SHAKE_TICK of the windup,
 * collectCells() scans the circle around the mob for corrupted surface blocks and scatters debris
 * on each one. On the first tick of the slam stage, slam() damages and lifts prey whose ground
 * block is among those cells, then spawns G1RootSpike entities on the hit cells and on shuffled
 * remaining cells. The cells and hits fields hold per-use state that m_8056_ resets.
 */
package com.veltera.overgrownvegetation.entity.g1.skill;

import com.veltera.overgrownvegetation.corruption.OvergrownLayerData;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.entity.DevelopedParasitized;
import com.veltera.overgrownvegetation.entity.g1.G1TargetGoal;
import com.veltera.overgrownvegetation.perf.ChunkEdgeGuard;
import com.veltera.overgrownvegetation.registry.ModSounds;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * 根脉震爆：以自身为中心的圆内，从腐化地面撑起根刺。
 * 几何:圆内每列从脚上 1 格起向下至多探到 -3 格，取首个有碰撞的方块；它是腐化格且上方无碰撞时记为收集点。
 * 目标脚下须有腐化地面（且在收集点内）才会被命中：伤害 6 并轻微击飞，命中处就地长刺；
 * 其余收集点随机洗牌补刺，总数封顶 14。
 */
public class G1RootSlamGoal extends G1TechniqueGoal {

    /**
     * Default radius in blocks; every geometry check here reads radius(), so a DesignData override
     * replaces this value everywhere.
     */
    public static final double RADIUS = 5.0;
    public static final int WINDUP = 14;
    /**
     * Tick inside the 14-tick windup at which cells are collected, so the cells exist before the
     * slam stage starts.
     */
    static final int SHAKE_TICK = 8;

    public static final float DAMAGE = 6.0F;
    /**
     * Vertical speed given to each damaged target; its horizontal speed is left unchanged.
     */
    public static final double LIFT = 0.4;

    /** 目标脚底与其下地面方块顶面的高度差上限。 */
    static final double REACH_UP = 1.0;
    public static final int COOLDOWN = 240;
    /**
     * Caps only the random fill in slam(); hit cells are added before that check, so they are
     * always kept.
     */
    static final int MAX_SPIKES = 14;

    /** 半径经 DesignData(id "developed_parasitized_enderman","rootSlam") 可调。 */
    static double radius() {
        return DesignData.actions().num("developed_parasitized_enderman", "rootSlam", "radius", RADIUS);
    }

    /**
     * Immutable positions of the collected surface blocks for the current use; slam() tests prey
     * ground blocks against this list by position.
     */
    private final List<BlockPos> cells = new ArrayList<>();
    /**
     * Count of successful damage calls in the latest slam, read by hitsLast() and passed to
     * countSlam().
     */
    private int hits;

    public G1RootSlamGoal(DevelopedParasitized parasitized) {
        // Stage durations of 14, 3 and 14 ticks; onTick sees these stages as indices 0, 1 and 2 in
        // this order.
        super(parasitized, new G1Move[]{G1Move.SLAM_WINDUP, G1Move.SLAM, G1Move.SLAM_RECOVER},
                new int[]{WINDUP, 3, 14});
    }

    @Override
    protected boolean ready() {
        if (!mob.rootSkillReady() || target == null || !target.m_6084_() || !mob.m_6779_(target)) return false;
        // The range gate uses the mob's distance to the target; slam() later filters prey again by
        // horizontal() distance.
        if (mob.m_20270_(target) > radius()) return false;
        if (!mob.m_21574_().m_148306_(target)) return false;
        // Requires the target's ground block to be corrupted now, using the same groundUnder()
        // test that slam() uses for hits.
        return mob.m_9236_() instanceof ServerLevel sl && groundUnder(sl, target) != null;
    }

    @Override protected int aimUntil() { return 0; } // 半径圆形，朝向不限
    @Override protected int cooldown() { return COOLDOWN; }

    /**
     * Clearing here keeps cells and hits from an earlier use from leaking into this one.
     */
    @Override public void m_8056_() { super.m_8056_(); cells.clear(); hits = 0; }

    @Override public void m_8041_() { super.m_8041_(); mob.lockRootSkills(80); }

    @Override
    protected void onTick(int stage, int tick) {
        // Every effect below needs a server level; on a client the method does nothing.
        if (!(mob.m_9236_() instanceof ServerLevel level)) return;
        if (stage == 0 && tick == SHAKE_TICK) {
            // 起震：采集收集点并在每格撒碎屑
            collectCells(level);
            for (BlockPos c : cells) {
                BlockState st = level.m_8055_(c);
                level.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, st),
                        c.m_123341_() + 0.5, c.m_123342_() + 1.05, c.m_123343_() + 0.5, 3, 0.25, 0.02, 0.25, 0.02);
            }
            level.m_6263_(null, mob.m_20185_(), mob.m_20186_(), mob.m_20189_(),
                    ModSounds.G1_ROOT_BREAK.get(), SoundSource.HOSTILE, 0.8F, 0.5F);
        } else if (stage == 1 && tick == 1) {
            // The slam runs exactly once, on tick 1 of stage 1.
            slam(level);
        }
    }

    private void slam(ServerLevel level) {
        // If cells is still empty (the shake step found nothing or did not run), the circle is
        // scanned again here, around the mob's current position.
        if (cells.isEmpty()) collectCells(level);
        // The unit vector from lockedYaw places the impact sound one block in front of the mob.
        Vec3 dir = Vec3.m_82498_(0, lockedYaw);
        level.m_6263_(null, mob.m_20185_() + dir.f_82479_, mob.m_20186_(), mob.m_20189_() + dir.f_82481_,
                SoundEvents.f_11908_, SoundSource.HOSTILE, 0.8F, 0.6F);
        List<BlockPos> spawn = new ArrayList<>();
        // Pads the mob's box by radius()+1 horizontally and 3 vertically; with radius 5, prey up
        // to 6 blocks past the box edge are found, and horizontal() then trims them to 5.
        AABB box = mob.m_20191_().m_82377_(radius() + 1, 3, radius() + 1);
        for (LivingEntity e : level.m_45976_(LivingEntity.class, box)) {
            if (!G1TargetGoal.isPrey(mob, e) || horizontal(e) > radius()) continue;
            BlockPos g = groundUnder(level, e);
            // A prey counts only when its ground block matches a collected cell, so it must stand
            // on corrupted ground inside the scanned circle that has free space above.
            if (g == null || !cells.contains(g)) continue;
            spawn.add(g); // 命中的就地长刺
            // The spike is recorded before damage, so a prey whose damage call fails still gets a
            // spike but no lift and no hit count.
            if (e.m_6469_(mob.m_269291_().m_269333_(mob), DAMAGE)) {
                hits++;
                Vec3 v = e.m_20184_();
                e.m_20334_(v.f_82479_, LIFT, v.f_82481_);
                // Marks the entity's motion as changed so the new velocity is sent out.
                e.f_19864_ = true;
            }
        }
        // 未被命中的收集点随机补刺，总数封顶 14
        List<BlockPos> rest = new ArrayList<>(cells);
        // Removing hit cells keeps the random fill from placing a second spike on a cell that
        // already has one.
        rest.removeAll(spawn);
        Collections.shuffle(rest, new Random(mob.m_217043_().m_188505_()));
        // For example, with 3 hits and 20 remaining cells, 11 shuffled cells are added, giving 14
        // spikes.
        for (BlockPos c : rest) { if (spawn.size() >= MAX_SPIKES) break; spawn.add(c); }
        for (BlockPos c : spawn) G1RootSpike.spawn(level, c);
        if (!spawn.isEmpty()) {
            level.m_6263_(null, mob.m_20185_(), mob.m_20186_(), mob.m_20189_(),
                    ModSounds.G1_ROOT_BREAK.get(), SoundSource.HOSTILE, 1.0F, 0.6F);
        }
        // Reports the spike count and the hit count of this slam to the mob.
        mob.countSlam(spawn.size(), hits);
    }

    private double horizontal(LivingEntity e) {
        double dx = e.m_20185_() - mob.m_20185_(), dz = e.m_20189_() - mob.m_20189_();
        // Horizontal distance ignores height, so prey on a ledge above or below still count if
        // they are within radius().
        return Math.sqrt(dx * dx + dz * dz);
    }

    /** 扫圆内:每列自脚上 1 格起向下至多 3 格，取首个有碰撞的方块；它是腐化格且上方无碰撞时收集。 */
    private void collectCells(ServerLevel level) {
        cells.clear();
        // The ceiling of the radius bounds the square loop; radius 5.0 gives r=5, an 11x11 square
        // that the circle test then trims.
        int r = Mth.m_14165_(radius());
        BlockPos c0 = mob.m_20183_();
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        for (int dx = -r; dx <= r; dx++) {
            for (int dz = -r; dz <= r; dz++) {
                // Keeps columns where dx²+dz² ≤ radius²; with radius 5, offset (3,4) gives 25 and
                // is kept, while (4,4) gives 32 and is skipped.
                if (dx * dx + dz * dz > radius() * radius()) continue;
                // Probes five heights per column, from one block above the mob's feet block down
                // to three blocks below.
                for (int dy = 1; dy >= -3; dy--) {
                    m.m_122178_(c0.m_123341_() + dx, c0.m_123342_() + dy, c0.m_123343_() + dz);
                    // 未加载区块不探
                    if (!ChunkEdgeGuard.isLoaded(level, m)) break;
                    var st = level.m_8055_(m);
                    if (st.m_60812_(level, m).m_83281_()) continue; // 无碰撞：继续下探
                    // 腐化格且其上方无碰撞才收集
                    if (OvergrownLayerData.isCorruptedCell(level, m, st)
                            && level.m_8055_(m.m_7494_()).m_60812_(level, m.m_7494_()).m_83281_()) {
                        // m is reused for every probe, so an immutable copy is stored.
                        cells.add(m.m_7949_());
                    }
                    // The first colliding block ends the column whether or not it was collected,
                    // so a solid non-corrupted block hides any corrupted block below it.
                    break;
                }
            }
        }
    }

    /** 目标脚下 REACH_UP 格内首个有碰撞的方块；须为腐化格，否则返回 null。 */
    @Nullable
    public static BlockPos groundUnder(ServerLevel level, LivingEntity e) {
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        // The probed column is the block that contains the entity's feet.
        int bx = Mth.m_14107_(e.m_20185_()), bz = Mth.m_14107_(e.m_20189_());
        // The 0.01 margins handle feet exactly on a block boundary; feet at y=64.0 give top=64 and
        // bottom=62, so blocks 64, 63 and 62 are probed.
        int top = Mth.m_14107_(e.m_20186_() + 0.01);
        int bottom = Mth.m_14107_(e.m_20186_() - REACH_UP - 0.01);
        for (int y = top; y >= bottom; y--) {
            m.m_122178_(bx, y, bz);
            BlockState st = level.m_8055_(m);
            // 无碰撞：继续下探
            if (st.m_60812_(level, m).m_83281_()) continue;
            // 首个有碰撞方块的顶面离目标脚底过远：视为悬空
            if (e.m_20186_() - (y + 1) > REACH_UP) return null;
            if (!OvergrownLayerData.isCorruptedCell(level, m, st)) return null;
            // An immutable copy, so it can be compared with and stored alongside the entries in
            // cells.
            return m.m_7949_();
        }
        return null; // 脚下无地面：拒绝
    }

    /**
     * Keeps its value after the goal stops, until the next start resets it.
     */
    public int hitsLast() { return hits; }
}
