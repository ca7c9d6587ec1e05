package com.veltera.overgrownvegetation.corruption.cliff;

import com.veltera.overgrownvegetation.organ.OrganBlocks;
import com.veltera.overgrownvegetation.port.event.tick.EntityTickEvent;
import com.veltera.overgrownvegetation.spore.PlantSideRules;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Root climbing movement; gravity is handled manually through the mob's velocity.
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class RootClimbAssist {
    private RootClimbAssist() {}

    /**
     * Mobs clinging to tangled roots, mapped to the target they had.
     * Weak keys so removed entities are not kept alive.
     */
    private static final Map<Mob, LivingEntity> HELD = new WeakHashMap<>();

    /**
     * Pre phase: remember the target of an airborne plant-side mob on roots, otherwise forget it.
     */
    @SubscribeEvent
    public static void onEntityTickPre(EntityTickEvent.Pre ev) {
        // Only server-level mobs are handled, so client copies never enter HELD.
        if (!(ev.getEntity() instanceof Mob mob) || !(mob.m_9236_() instanceof ServerLevel)) return;

        LivingEntity target = mob.m_5448_();
        boolean shouldHold = target != null
            && !mob.m_20096_()
            && PlantSideRules.isPlantSide(mob)
            && RootClimb.touching(mob);
        if (shouldHold) {
            HELD.put(mob, target);
            return;
        }
        // Any Pre tick where the hold conditions fail drops the stored target, so a mob that lands
        // or leaves the roots cannot get it back later. The isEmpty check only skips the lookup.
        if (!HELD.isEmpty()) HELD.remove(mob);
    }

    /** The held targets hold their world, so the world's entries go with it. */
    @SubscribeEvent
    public static void onLevelUnload(LevelEvent.Unload ev) {
        HELD.keySet().removeIf(m -> m.m_9236_() == ev.getLevel());
    }

    /**
     * Post phase: apply root climbing and restore a target lost during the tick.
     */
    @SubscribeEvent
    public static void onEntityTickPost(EntityTickEvent.Post ev) {
        if (!(ev.getEntity() instanceof Mob mob) || !(mob.m_9236_() instanceof ServerLevel level)) return;
        cling(level, mob);
        // cling runs for every mob before this, so returning early only skips restoring the
        // target.
        if (HELD.isEmpty()) return;
        LivingEntity held = HELD.get(mob);
        if (held == null) return;
        // Target was dropped while still on the roots: give it back.
        if (mob.m_5448_() == null
            && held.m_6084_()
            && held.m_9236_() == mob.m_9236_()
            && RootClimb.touching(mob)) {
            // Restores only a stored target that still passes m_6084_ and is in the mob's own
            // level, and only while the mob still touches roots.
            mob.m_6710_(held);
        }
    }

    /**
     * Moves the mob toward its next path node when that node lies along tangled roots,
     * lifting it against gravity while the node is above it.
     */
    static void cling(ServerLevel level, Mob mob) {
        Path path = mob.m_21573_().m_26570_();
        if (path == null || path.m_77392_()) return;
        BlockPos next = path.m_77400_();
        double dy = next.m_123342_() - mob.m_20186_();
        // Nodes at most 0.05 above count as level, not as a climb.
        boolean wantUp = dy > 0.05;
        if (mob.m_20096_() && !wantUp) return;
        // Nodes more than 0.6 below or 6 above are left to normal movement. Beyond 1.6 above, the
        // mob itself must be touching roots.
        if (dy < -0.6 || dy > 6.0) return;
        if (dy > 1.6
            && !RootClimb.touching(mob)) {
            return;
        }
        double hx = (next.m_123341_() + 0.5) - mob.m_20185_();
        double hz = (next.m_123343_() + 0.5) - mob.m_20189_();
        double horizSq = hx * hx + hz * hz;
        // Compared squared: hx = 1, hz = 1 gives 2, which is within 2.25, so it passes.
        if (horizSq > 1.5 * 1.5) return;
        if (!touchesRoot(level, next)
            && !RootClimb.touching(mob)) return;
        if (!PlantSideRules.isPlantSide(mob)) return;

        Vec3 current = mob.m_20184_();
        double vy = current.f_82480_;
        double rise = RootClimb.riseFor(mob);
        double g = RootClimb.gravityOf(mob);
        // Example: rise 0.2 and g 0.08 give (0.12) * 0.98 = 0.1176. Max only ever raises vy, so a
        // faster upward speed is kept. When not climbing and off the ground, vy is floored at 0 so
        // the mob holds instead of falling.
        double climbVy = (rise - g) * 0.98;
        if (wantUp) vy = Math.max(vy, climbVy);
        else if (!mob.m_20096_()) vy = Math.max(vy, 0.0);

        double vx = current.f_82479_, vz = current.f_82481_;
        // Below 0.1 blocks away the horizontal speed is left unchanged, which also avoids dividing
        // by a near-zero length.
        if (!mob.m_20096_() && horizSq > 0.01) {
            double horiz = Math.sqrt(horizSq);
            // Step is capped at 0.15 per tick and never overshoots. At 0.5 blocks away the step is
            // scaled to length 0.15; at 0.12 it is exactly hx, hz.
            double corr = 0.15;
            if (corr > horiz) corr = horiz;
            vx = hx * (corr / horiz);
            vz = hz * (corr / horiz);
        }
        mob.m_20334_(vx, vy, vz);
        mob.m_183634_();
    }

    /**
     * True when the mob's next path node is close by and next to tangled roots.
     */
    public static boolean onRopePath(Mob mob) {
        if (!(mob.m_9236_() instanceof ServerLevel level)) return false;
        Path path = mob.m_21573_().m_26570_();
        if (path == null || path.m_77392_()) return false;
        BlockPos next = path.m_77400_();
        double hx = (next.m_123341_() + 0.5) - mob.m_20185_();
        double hz = (next.m_123343_() + 0.5) - mob.m_20189_();
        double dy = next.m_123342_() - mob.m_20186_();
        // This window differs from cling's: dy must lie strictly between -1 and 2, and the roots
        // must be beside the node, not the mob.
        boolean horizontalClose = hx * hx + hz * hz <= 1.5 * 1.5;
        if (!horizontalClose
            || dy <= -1.0 || dy >= 2.0
            || !touchesRoot(level, next)) {
            return false;
        }
        return true;
    }

    /**
     * Checks only the four horizontal neighbours at pos's y and one above, never pos itself or
     * diagonals.
     */
    static boolean touchesRoot(ServerLevel level, BlockPos pos) {
        var mi = new net.minecraft.core.BlockPos.MutableBlockPos();
        for (int dy = 0; dy <= 1; dy++) {
            for (var d : Direction.Plane.HORIZONTAL) {
                BlockState n = level.m_8055_(mi.m_122178_(pos.m_123341_() + d.m_122429_(), pos.m_123342_() + dy, pos.m_123343_() + d.m_122431_()));
                if (n.m_60713_(OrganBlocks.TANGLED_ROOT.get())) return true;
            }
        }
        return false;
    }

    /** True when this mob is currently tracked with a held target. */
    public static boolean holding(Mob mob) { return HELD.containsKey(mob); }
}
