/*
 * Gives raiding pathfinder mobs a goal to mine through blocks near a recognized base. After the
 * mob's horizontal movement has stayed small for breakStuckTicks, it mines the nearest tagged
 * block toward its attack target or march destination. The start check samples position and game
 * time on each call, building up still time in the instance fields; only then does it search and
 * store target. The start override sizes total from the block's hardness. The per-tick method
 * advances progress, shows crack stages and destroys the block once progress reaches total. The
 * stop override clears the crack and resets stuck tracking.
 */
package com.veltera.overgrownvegetation.spawn;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.data.AssaultTable;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.difficulty.DifficultySetting;
import com.veltera.overgrownvegetation.difficulty.WorldDifficultyData;
import com.veltera.overgrownvegetation.director.BaseMemory;

import java.util.EnumSet;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * 破墙行动：突袭中的兵种在基地附近被挡住时，砸开前方可破坏的方块。
 */
public final class BreachGoal extends Goal {

    /**
     * Block tag under the mod's namespace; only blocks in it can be mined by raiders.
     */
    public static final TagKey<Block> BREAKABLE = TagKey.m_203882_(Registries.f_256747_,
            OvergrownVegetation.id("raid_breakable"));

    /** 累计砸开的方块数。 */
    public static long broken;
    /** 测试开关：不在基地范围内也砸。 */
    public static boolean breakAnywhereForTests;

    private final PathfinderMob mob;
    @Nullable
    private BlockPos target;
    /**
     * progress counts ticks spent on target; total is the number of ticks the block needs.
     */
    private int progress;
    private int total;
    /** 上次采样的位置与时间；still 为原地不动累计的 tick。 */
    private double lastX = Double.NaN;
    private double lastZ;
    private long lastTime;
    private int still;

    /** 基地范围半径。 */
    public static final double BASE_RANGE = 48.0;

    public BreachGoal(PathfinderMob mob) {
        this.mob = mob;
        // Declaring MOVE and LOOK keeps other goals that use those flags from running while this
        // one is active.
        m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    /** 能不能砸：在 raid_breakable 标签里、不带方块实体、且不是不可破坏的方块。 */
    public static boolean breakable(BlockState state) {
        // Excludes blocks that carry a block entity and blocks whose hardness value is negative.
        return state.m_204336_(BREAKABLE)
                && !state.m_155947_()
                && state.m_60734_().m_155943_() >= 0.0F;
    }

    /** 砸完要多少 tick：行动表的底数加每级硬度的增量。 */
    public static int breakTicks(BlockState state) {
        AssaultTable table = DesignData.director().assault;
        // Example: a base of 20 and 10 per hardness point give 20 + round(10 * 1.5) = 35 ticks for
        // hardness 1.5. Negative hardness is clamped to 0.
        return table.breakTicksBase
                + Math.round(table.breakTicksPerHardness
                        * Math.max(0.0F, state.m_60734_().m_155943_()));
    }

    @Override
    public boolean m_8036_() {
        if (!(mob.m_9236_() instanceof ServerLevel level)) {
            return false;
        }
        // mobGriefing 关闭时不砸。
        if (!level.m_46469_().m_46207_(GameRules.f_46132_)) {
            return false;
        }
        // 难度设置里关掉破墙就不砸。
        if (!WorldDifficultyData.on(level.m_7654_(), DifficultySetting.RAID_BREACH)) {
            return false;
        }
        // Leaving raid conditions clears the stuck sample, so a later raid starts measuring from
        // scratch.
        if (!raiding(level)) {
            still = 0;
            lastX = Double.NaN;
            return false;
        }
        Vec3 goal = destination();
        if (goal == null) {
            still = 0;
            lastX = Double.NaN;
            return false;
        }
        // 按实际流逝的 tick 判断是否卡住：水平移动足够小就累计原地时间。
        long now = level.m_46467_();
        // The first call after a reset only records a sample and never starts the goal.
        if (Double.isNaN(lastX)) {
            lastX = mob.m_20185_();
            lastZ = mob.m_20189_();
            lastTime = now;
            return false;
        }
        double moved2 = (mob.m_20185_() - lastX) * (mob.m_20185_() - lastX)
                + (mob.m_20189_() - lastZ) * (mob.m_20189_() - lastZ);
        // elapsed is at least 1, so repeated calls within one game tick still count one tick and
        // the movement threshold never drops to zero.
        int elapsed = (int) Math.max(1L, now - lastTime);
        lastX = mob.m_20185_();
        lastZ = mob.m_20189_();
        lastTime = now;
        // Threshold is 0.1 blocks per tick, squared. With 5 ticks elapsed, moving more than 0.5
        // blocks resets still to 0.
        if (moved2 > 0.01 * elapsed * elapsed) {
            still = 0;
            return false;
        }
        still += elapsed;
        if (still < DesignData.director().assault.breakStuckTicks) {
            return false;
        }
        // The search runs only once the mob counts as stuck; a null result means the goal does not
        // start.
        target = find(level, goal);
        return target != null;
    }

    /**
     * 只有突袭成员（正在行进或带 ov_large_raid 标签）在已识别基地范围内才动手；
     * 测试开关打开时不限范围。
     */
    private boolean raiding(ServerLevel level) {
        // Marching mobs, and mobs tagged ov_large_raid, count as raiders; all others never mine.
        boolean raid = PlantMarch.active(mob) || mob.m_19880_().contains("ov_large_raid");
        if (!raid) {
            return false;
        }
        for (BaseMemory.Base base : BaseMemory.get(level.m_7654_()).bases()) {
            if (base.stage() != BaseMemory.Stage.RECOGNIZED) {
                continue;
            }
            double dx = base.centerX() - mob.m_20185_();
            double dz = base.centerZ() - mob.m_20189_();
            // Compared in squared form, this accepts a horizontal distance of up to 48 blocks from
            // any recognized base centre.
            if (dx * dx + dz * dz <= BASE_RANGE * BASE_RANGE) {
                return true;
            }
        }
        return breakAnywhereForTests;
    }

    /** 要去的地方：活着的攻击目标，否则是行进目标。 */
    @Nullable
    private Vec3 destination() {
        LivingEntity attack = mob.m_5448_();
        if (attack != null && attack.m_6084_()) {
            // 离得近能直接攻击，就不砸。
            return mob.m_20280_(attack) < 9.0 ? null : attack.m_20182_();
        }
        return PlantMarch.target(mob);
    }

    /**
     * 朝目的地水平方向找最近的可破坏方块：身高范围内（最多三格）从脚下往上，最远够到 breakReach。
     */
    @Nullable
    private BlockPos find(ServerLevel level, Vec3 towards) {
        double dx = towards.f_82479_ - mob.m_20185_();
        double dz = towards.f_82481_ - mob.m_20189_();
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        // Standing almost on the destination leaves no direction to probe, so nothing is picked.
        if (horizontal < 0.001) {
            return null;
        }
        double dirX = dx / horizontal;
        double dirZ = dz / horizontal;
        double halfWidth = mob.m_20205_() * 0.5;
        // At least two rows are probed even for short mobs; the loop below caps the rows at three.
        int height = Math.max(2, (int) Math.ceil(mob.m_20206_()));
        double reach = DesignData.director().assault.breakReach;

        // Probes at 0.3, 0.8, 1.3 ... blocks beyond the half width, with the epsilon letting a
        // reach that lands exactly on a step be included. At each distance the rows run from the
        // feet upward, so nearer blocks win first and lower blocks win at equal distance.
        for (double step = 0.3; step <= reach + 1.0e-6; step += 0.5) {
            for (int y = 0; y < Math.min(height, 3); y++) {
                BlockPos pos = BlockPos.m_274561_(mob.m_20185_() + dirX * (halfWidth + step),
                        mob.m_20186_() + y + 0.1, mob.m_20189_() + dirZ * (halfWidth + step));
                if (breakable(level.m_8055_(pos))) {
                    return pos;
                }
            }
        }
        return null;
    }

    @Override
    public void m_8056_() {
        progress = 0;
        // Without a target, total is 1 so the progress comparisons stay well defined.
        total = target == null ? 1 : breakTicks(mob.m_9236_().m_8055_(target));
        mob.m_21573_().m_26573_();
    }

    @Override
    public boolean m_8045_() {
        // Stops once mining has finished or there is nothing to mine.
        if (target == null || progress >= total) {
            return false;
        }
        // 方块已经没了或够不着了就停。
        if (!breakable(mob.m_9236_().m_8055_(target))) {
            return false;
        }
        // The continue range adds the mob's width and 1.5 blocks of slack to breakReach, and is
        // compared squared against the block centre.
        double reach = DesignData.director().assault.breakReach + mob.m_20205_() + 1.5;
        return mob.m_20238_(Vec3.m_82512_(target)) < reach * reach;
    }

    @Override
    public boolean m_183429_() {
        return true;
    }

    @Override
    public void m_8037_() {
        if (target == null) {
            return;
        }
        mob.m_21563_().m_24964_(Vec3.m_82512_(target));
        mob.m_21573_().m_26573_();
        progress++;
        // The sound plays on progress 1, 21, 41 and so on.
        if (progress % 20 == 1) {
            // 砸门的声音。
            mob.m_9236_().m_46796_(1019, target, 0);
        }
        // Crack stage is progress*10/total, capped at 9. For total 35 and progress 18 the stage is
        // 5.
        mob.m_9236_().m_6801_(mob.m_19879_(), target,
                Math.min(9, progress * 10 / Math.max(1, total)));
        if (progress >= total) {
            // At full progress the block is destroyed with this mob as the breaker and added to
            // the shared broken count.
            mob.m_9236_().m_46953_(target, false, mob);
            broken++;
        }
    }

    @Override
    public void m_8041_() {
        if (target != null) {
            // Sends stage -1 for this mob's id, ending the crack display that the per-tick updates
            // drew.
            mob.m_9236_().m_6801_(mob.m_19879_(), target, -1);
        }
        target = null;
        still = 0;
        lastX = Double.NaN;
    }
}
