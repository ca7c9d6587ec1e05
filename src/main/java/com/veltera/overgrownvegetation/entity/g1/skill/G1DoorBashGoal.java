/*
 * Makes the mob break a closed wooden door that stands between it and its target. m_8036_ locates
 * the door with findDoor(), first along the next nodes of the current path, then along two sight
 * lines toward the target, and stores its lower half in door. m_8037_ then loops a 40-tick windup
 * and bash cycle driven by the counter t, and hit() lands on the third bash tick, deepening the
 * crack and breaking the door on the fourth landed hit. breakDoor() clears door, which ends the
 * goal; m_8041_ removes any crack and returns the action channel either way.
 */
package com.veltera.overgrownvegetation.entity.g1.skill;

import com.veltera.overgrownvegetation.corruption.CorruptionSwitch;
import com.veltera.overgrownvegetation.corruption.NoisyCorruptionBurst;
import com.veltera.overgrownvegetation.entity.DevelopedParasitized;
import com.veltera.overgrownvegetation.spore.SporeDeviceData;

import java.util.EnumSet;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * 撞门 — 目标被一扇关着的木门挡住时，本体反复撞门直到撞碎。
 *
 * <p>门碎后，门洞周围的方块会被腐化（腐化开关关闭或有孢子装置抑制时除外）。
 */
public class G1DoorBashGoal extends Goal {

    /** 前摇与撞击各自的拍数。 */
    static final int WINDUP = 20;
    /**
     * One cycle is WINDUP + BASH = 40 ticks: windup action at t = 1, bash action at t = 21, hit at
     * t = 23. The door breaks on the fourth landed hit, so no earlier than the fourth cycle.
     */
    static final int BASH = 20;
    /** 撞击段第几拍落肩。 */
    static final int HIT_AT = 3;
    /** 撞这么多下才碎。 */
    static final int HITS = 4;
    /** 视线上找门时，门离眼睛的最远距离。 */
    static final double REACH = 2.2D;
    /** 破门之后的腐化半径。 */
    static final int CORRUPT_RADIUS = 1;

    private final DevelopedParasitized mob;
    @Nullable
    private BlockPos door;
    /** 招式拍对齐计数器。 */
    private int t;
    private int hits;

    public G1DoorBashGoal(DevelopedParasitized mob) {
        this.mob = mob;
        this.m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    /**
     * 能破的门：带标签的木制门类，且当前关着。
     */
    public static boolean bashable(BlockState state) {
        // Wooden means carrying any one of the three block tags.
        boolean wooden = state.m_204336_(BlockTags.f_13095_)
                || state.m_204336_(BlockTags.f_13102_)
                || state.m_204336_(BlockTags.f_13055_);
        // The state must carry the boolean property and have it false; a tagged block without that
        // property is never bashable.
        return wooden
                && state.m_61138_(BlockStateProperties.f_61446_)
                && !state.m_61143_(BlockStateProperties.f_61446_);
    }

    @Override
    public boolean m_8036_() {
        if (mob.action() != 0 || mob.isStunned()) {
            return false;
        }
        LivingEntity target = mob.m_5448_();
        if (target == null || !target.m_6084_()) {
            return false;
        }
        door = findDoor(target);
        return door != null;
    }

    @Override
    public boolean m_8045_() {
        if (door == null) {
            return false;
        }
        // Inside a cycle the goal continues even if the door opened or the target left; hit()
        // re-checks the block before counting.
        if (t > 0 && t < WINDUP + BASH) {
            /* 一轮撞门动作进行中，不中断。 */
            return true;
        }
        LivingEntity target = mob.m_5448_();
        // Between cycles the door must still be bashable and its centre within REACH + 1 = 3.2
        // blocks, 10.24 squared.
        return target != null && target.m_6084_()
                && bashable(mob.m_9236_().m_8055_(door))
                && mob.m_20238_(Vec3.m_82512_(door)) <= (REACH + 1D) * (REACH + 1D);
    }

    @Override
    public boolean m_183429_() {
        return true;
    }

    @Override
    public void m_8056_() {
        t = 0;
        hits = 0;
        mob.m_21573_().m_26573_();
    }

    @Override
    public void m_8041_() {
        /* 没砸碎也卸掉裂纹。 */
        if (door != null) {
            mob.m_9236_().m_6801_(mob.m_19879_(), door, -1);
        }
        door = null;
        t = 0;
        mob.setAction(0);
        // Stopping always marks a technique used, whether or not the door broke.
        mob.markTechniqueUsed();
    }

    @Override
    public void m_8037_() {
        if (door == null) {
            return;
        }
        mob.m_21573_().m_26573_();
        mob.m_21563_().m_24964_(Vec3.m_82512_(door));
        // Wraps after the last bash tick, so t runs 1 to 40 and the tick after 40 opens a new
        // windup at t = 1.
        if (t >= WINDUP + BASH) {
            t = 0;
        }
        t++;
        if (t == 1) {
            mob.setAction(G1Move.DOOR_BASH_WINDUP.id());
        } else if (t == WINDUP + 1) {
            mob.setAction(G1Move.DOOR_BASH.id());
        } else if (t == WINDUP + HIT_AT) {
            hit();
        }
    }

    private void hit() {
        if (!(mob.m_9236_() instanceof ServerLevel level) || door == null) {
            return;
        }
        BlockState state = level.m_8055_(door);
        // The door may have opened or changed since the cycle began; such a swing counts no hit.
        if (!bashable(state)) {
            return;
        }
        hits++;

        /* 1019：撞木门的声音。 */
        level.m_46796_(1019, door, 0);
        /* 裂纹进度随撞击次数增长，最高 9。 */
        level.m_6801_(mob.m_19879_(), door, Math.min(9, hits * 10 / HITS - 1));

        Vec3 center = Vec3.m_82512_(door);
        level.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, state),
                center.f_82479_, center.f_82480_, center.f_82481_, 12, 0.3D, 0.4D, 0.3D, 0.05D);
        // Debris at the door's base grows with each hit: 9, 12, 15, then 18 particles.
        level.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, Blocks.f_152549_.m_49966_()),
                center.f_82479_, door.m_123342_() + 0.1D, center.f_82481_,
                6 + hits * 3, 0.45D, 0.05D, 0.45D, 0.0D);

        if (hits >= HITS) {
            breakDoor(level, state);
        }
    }

    private void breakDoor(ServerLevel level, BlockState state) {
        // door is copied first because it is nulled at the end; that null makes m_8045_ return
        // false, ending the goal even mid-cycle.
        BlockPos pos = door;
        /* 先卸裂纹再拆门。 */
        level.m_6801_(mob.m_19879_(), pos, -1);
        level.m_7471_(pos, false);

        /* 1021：木门被撞碎的声音。 */
        level.m_46796_(1021, pos, 0);
        /* 2001：方块破坏效果。 */
        level.m_46796_(2001, pos, Block.m_49956_(state));

        /* 门洞周围的实心方块被腐化。 */
        if (!CorruptionSwitch.isOff()
                && !SporeDeviceData.inhibits(level, pos, SporeDeviceData.Inhibit.CORRUPTION)) {
            // The box spans one block either side horizontally and from one below to two above the
            // lower half, 3 × 4 × 3 = 36 positions, each passed to NoisyCorruptionBurst.single
            // unless m_60795_ is true for it.
            for (BlockPos p : BlockPos.m_121940_(
                    pos.m_7918_(-CORRUPT_RADIUS, -1, -CORRUPT_RADIUS),
                    pos.m_7918_(CORRUPT_RADIUS, 2, CORRUPT_RADIUS))) {
                if (!level.m_8055_(p).m_60795_()) {
                    NoisyCorruptionBurst.single(level, p.m_7949_());
                }
            }
        }
        door = null;
    }

    // ——————————————————————————————————————————————————————————————————————————
    // 找门

    /**
     * 挡在本体和目标之间、够得着的可破门。
     *
     * <p>先顺着当前寻路的前几个节点找；找不到再从身体的两个高度向目标拉视线找。
     */
    @Nullable
    BlockPos findDoor(LivingEntity target) {
        /* 顺着寻路找。 */
        Path path = mob.m_21573_().m_26570_();
        if (path != null && !path.m_77392_()) {
            // Scans from node 0 to two nodes past m_77399_(), capped at the node count, so nodes
            // already walked are checked too.
            int ahead = Math.min(path.m_77399_() + 2, path.m_77398_());
            for (int i = 0; i < ahead; i++) {
                Node node = path.m_77375_(i);
                /* 门两格高：节点那格和上面一格都看。 */
                for (int dy = 0; dy <= 1; dy++) {
                    BlockPos p = new BlockPos(node.f_77271_, node.f_77272_ + dy, node.f_77273_);
                    // Measured at the mob's own y, so only horizontal offset counts: within 1.5
                    // blocks, 2.25 squared, of the block centre.
                    if (mob.m_20275_(p.m_123341_() + 0.5D, mob.m_20186_(), p.m_123343_() + 0.5D)
                            <= 2.25D && bashable(mob.m_9236_().m_8055_(p))) {
                        return lower(p);
                    }
                }
            }
        }
        /* 寻路上没有门，退到视线上找。 */
        for (double off : new double[] {0.5D, mob.m_20192_()}) {
            Vec3 from = mob.m_20182_().m_82520_(0D, off, 0D);
            // The end height is capped at 90% of the target's m_20206_(), so the higher ray does
            // not pass over a short target.
            Vec3 to = target.m_20182_().m_82520_(0D, Math.min(off, target.m_20206_() * 0.9D), 0D);
            BlockHitResult hit = mob.m_9236_().m_45547_(
                    new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, mob));
            if (hit.m_6662_() != HitResult.Type.BLOCK) {
                continue;
            }
            // Only a door hit within REACH = 2.2 blocks of the ray start counts.
            if (hit.m_82450_().m_82554_(from) <= REACH
                    && bashable(mob.m_9236_().m_8055_(hit.m_82425_()))) {
                return lower(hit.m_82425_());
            }
        }
        return null;
    }

    /** 门的上半格换成下半格，其余位置原样返回。 */
    private BlockPos lower(BlockPos pos) {
        // findDoor may find either half, while bashing and the corruption box are centred on the
        // lower half, so an upper half is moved down one block.
        BlockState state = mob.m_9236_().m_8055_(pos);
        if (state.m_60734_() instanceof DoorBlock
                && state.m_61143_(DoorBlock.f_52730_) == DoubleBlockHalf.UPPER) {
            return pos.m_7495_();
        }
        return pos;
    }
}
