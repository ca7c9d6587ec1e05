package com.veltera.overgrownvegetation.entity;

import com.veltera.overgrownvegetation.director.PlantSideCall;
import com.veltera.overgrownvegetation.director.Watchers;

import java.util.EnumSet;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Calls nearby mobs of the tagged groups toward a target. Arbora and Falcimnes
 * get the target set directly; other called mobs are walked toward the target
 * by a {@link GuideGoal} until they are close enough to take it as their own.
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation")
public final class PhyllosensCall {

    private PhyllosensCall() {}

    public static void register() {
        PlantSideCall.registerListener(PhyllosensCall::call);
    }

    // Entity type tags of the mobs that answer a call.
    static final TagKey<EntityType<?>> G2 = TagKey.m_203882_(
        Registries.f_256939_, ResourceLocation.fromNamespaceAndPath("overgrown_vegetation", "group_2"));
    static final TagKey<EntityType<?>> G3 = TagKey.m_203882_(
        Registries.f_256939_, ResourceLocation.fromNamespaceAndPath("overgrown_vegetation", "group_3"));

    /** Distance within which a guided mob takes the target itself. */
    static final double ENGAGE = 12.0;

    /** Guided mobs &rarr; {target, expiry tick}. */
    private static final Map<Mob, Object[]> GUIDED = new WeakHashMap<>();

    static void seen(PhyllosensEntity leaf, LivingEntity target) {
        if (leaf.m_9236_() instanceof ServerLevel level) {
            Watchers.markSeen(level, leaf.m_20183_(), target);
        }
    }

    static void cut(PhyllosensEntity leaf, ServerLevel level) {
        Watchers.onCut(level, leaf.m_20183_());
    }

    /** Whether the mob's type is in one of the callable tags. */
    static boolean calledKind(Mob mob) {
        return mob.m_6095_().m_204039_(G2) || mob.m_6095_().m_204039_(G3);
    }

    /** Calls idle tagged mobs in range toward the target. Returns the number of mobs recruited. */
    static int call(ServerLevel level, Vec3 pos, LivingEntity target, double range, int grace) {
        int recruited = 0;
        // The entry expires grace ticks after the call's game time.
        long expiry = level.m_46467_() + grace;
        // The box spans range horizontally and 64 blocks vertically. The squared-distance check
        // below then narrows it to a sphere.
        AABB scan = new AABB(pos, pos).m_82377_(range, 64.0, range);
        for (Mob mob : level.m_6443_(Mob.class, scan, PhyllosensCall::calledKind)) {
            if (!mob.m_6084_() || mob.m_20238_(pos) > range * range
                || mob instanceof PhyllosensEntity) continue;
            LivingEntity cur = mob.m_5448_();
            // A mob that already has a live target ignores the call.
            if (cur != null && cur.m_6084_()) continue;
            // Arbora and Falcimnes take the target directly; the rest are guided.
            if (mob instanceof ArboraEntity || mob instanceof FalcimnesEntity) {
                mob.m_6710_(target);
            } else {
                // Calling an already guided mob again replaces its target and expiry.
                GUIDED.put(mob, new Object[] {target, expiry});
            }
            recruited++;
        }
        return recruited;
    }

    public static boolean guided(Mob mob) {
        return GUIDED.containsKey(mob);
    }

    /** The targets in the entries hold their world, so the world's entries go with it. */
    @SubscribeEvent
    public static void onLevelUnload(LevelEvent.Unload event) {
        GUIDED.keySet().removeIf(m -> m.m_9236_() == event.getLevel());
    }

    // --- guide goal for callable mobs ------------------------------------

    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        // The goal is added on the server only, and only to guided kinds. Arbora and Falcimnes get
        // their target directly and never need it.
        if (event.getLevel().m_5776_()) return;
        if (!(event.getEntity() instanceof PathfinderMob mob)) return;
        if (!calledKind(mob) || mob instanceof ArboraEntity || mob instanceof FalcimnesEntity
                || mob instanceof PhyllosensEntity) return;
        mob.f_21345_.m_25352_(3, new GuideGoal(mob));
    }

    static final class GuideGoal extends Goal {
        private final PathfinderMob mob;
        private int repath;

        GuideGoal(PathfinderMob mob) {
            this.mob = mob;
            this.m_7021_(EnumSet.of(Goal.Flag.MOVE));
        }

        private LivingEntity quarry() {
            Object[] g = GUIDED.get(mob);
            if (g == null) return null;
            LivingEntity target = (LivingEntity) g[0];
            // The entry is removed as soon as the target dies, the expiry passes or the player
            // checks fail, so a stale call never restarts the goal.
            if (!target.m_6084_() || mob.m_9236_().m_46467_() > (Long) g[1]
                || target instanceof Player p && (p.m_7500_() || p.m_5833_())) {
                GUIDED.remove(mob);
                return null;
            }
            return target;
        }

        @Override
        public boolean m_8036_() {
            LivingEntity cur = mob.m_5448_();
            if (cur != null && cur.m_6084_()) return false; // already fighting on its own
            LivingEntity target = quarry();
            // Within ENGAGE (12) blocks, the first tick hands the target over.
            return target != null;
        }

        @Override
        public boolean m_8045_() {
            // The goal keeps running only while the start conditions hold, so it stops once the
            // mob picks its own live target.
            return m_8036_();
        }

        @Override
        public void m_8056_() {
            repath = 0;
        }

        @Override
        public void m_8041_() {
            // Stopping the navigation keeps the guide path from carrying on after the goal ends.
            mob.m_21573_().m_26573_();
        }

        @Override
        public void m_8037_() {
            LivingEntity target = quarry();
            if (target == null) return;
            if (mob.m_20280_(target) <= ENGAGE * ENGAGE) {
                // Close enough: hand it back to the mob's own AI, aimed at the target.
                mob.m_6710_(target);
                GUIDED.remove(mob);
                return;
            }
            // repath starts at 0, so the first tick paths at once. After that the goal repaths
            // every 20 ticks.
            if (--repath > 0) return;
            repath = 20;
            Vec3 goal = target.m_20182_();
            Vec3 delta = goal.m_82546_(mob.m_20182_());
            // Each path leg is capped at 24 blocks. Example: for a target 60 blocks away, the mob
            // paths to a point 24 blocks toward it.
            if (delta.m_82553_() > ENGAGE * 2) {
                goal = mob.m_20182_().m_82549_(delta.m_82541_().m_82490_(ENGAGE * 2));
            }
            mob.m_21573_().m_26519_(goal.f_82479_, goal.f_82480_, goal.f_82481_, 1.0);
        }
    }
}
