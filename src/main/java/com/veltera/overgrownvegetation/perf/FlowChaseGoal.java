/*
 * A movement goal for selected PathfinderMob species that steers toward the targeted player
 * through FlowFields.Steer while that player is farther than flowChaseNearBlocks. m_8036_ decides
 * whether to begin, and m_8045_ keeps the goal running while the player is far and the steer is
 * active. m_8037_ re-steers on every fourth tick and otherwise reapplies the last heading.
 * Failures set a 40-tick cooldown in blockedUntil, measured against the level's m_46467_ value.
 * The nested Attach handler adds the goal at priority 0 when a listed entity joins a non-client
 * level.
 */
package com.veltera.overgrownvegetation.perf;

import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.entity.crawler.CrawlerPack;
import com.veltera.overgrownvegetation.entity.crawler.SmallCrawler;

import java.util.EnumSet;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 狙うプレイヤーが flowChaseNearBlocks より遠い間だけ、FlowFields で行き先を引く。
 */
public final class FlowChaseGoal extends Goal {

    /** 追跡を始めた回数 */
    public static long starts;
    /** 追跡中に諦めた回数 */
    public static long gaveUp;

    private final PathfinderMob mob;
    private final FlowFields.Steer steer = new FlowFields.Steer();
    /**
     * Level time before which m_8036_ refuses to start. Both failed starts and give-ups in m_8037_
     * write it.
     */
    private long blockedUntil;
    /**
     * Reset to 0 by m_8056_, so ticks 1 to 3 only reapply the heading and tick 4 steers again.
     */
    private int timer;

    public FlowChaseGoal(PathfinderMob mob) {
        this.mob = mob;
        this.m_7021_(EnumSet.of(Flag.MOVE));
    }

    private double speed() {
        // Mobs other than SmallCrawler steer at speed 1.0.
        return mob instanceof SmallCrawler c ? c.rushSpeed() : 1.0;
    }

    private Player farTarget() {
        if (!(mob.m_5448_() instanceof Player p) || !p.m_6084_() || p.m_5833_()) return null;
        double r = DesignData.perf().flowChaseNearBlocks;
        // Squared distance is compared with r*r. With r = 24 the player must be more than 576
        // squared blocks away; at or inside that, null is returned.
        return mob.m_20280_(p) > r * r ? p : null;
    }

    @Override
    public boolean m_8036_() {
        if (!FlowFields.enabled() || mob.m_9236_().m_46467_() < blockedUntil) return false;
        Player target = farTarget();
        if (target == null) return false;
        // 群れに属するならリーダーだけが引く
        CrawlerPack pack = CrawlerPack.externalOf(mob);
        // A mob with no pack, or with an empty pack, steers for itself. Pack members other than
        // the leader never start this goal.
        if (pack != null && pack.size() > 0 && pack.leader() != mob) return false;
        if (!steer.steerTo(mob, target, speed())) {
            // 引けなければ 40 tick 休む
            blockedUntil = mob.m_9236_().m_46467_() + 40L;
            return false;
        }
        // Counted only when the first steer succeeds.
        starts++;
        return true;
    }

    @Override
    public boolean m_8045_() {
        // Stops once the feature is off, the player is lost or within range, or the steer is no
        // longer active.
        return FlowFields.enabled() && farTarget() != null && steer.active();
    }

    @Override public boolean m_183429_() { return true; }

    @Override
    public void m_8056_() { timer = 0; }

    /**
     * Clears the steer on stop, so a later start begins from a fresh state.
     */
    @Override
    public void m_8041_() { steer.reset(); }

    @Override
    public void m_8037_() {
        // 4 tick ごとに引き直し、それ以外は前の向きをかけ直す
        if ((++timer & 3) != 0) { steer.reapply(mob); return; }

        Player target = farTarget();
        // A lost target, a target within range and a failed steer all count as gaveUp and set the
        // same 40-tick cooldown.
        if (target == null || !steer.steerTo(mob, target, speed())) {
            blockedUntil = mob.m_9236_().m_46467_() + 40L;
            gaveUp++;
            steer.pause();
        }
    }

    @Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
    public static final class Attach {
        private Attach() {}

        /** flowChaseSpecies に載った種にだけ、サーバー側で付ける */
        @SubscribeEvent
        public static void onJoin(EntityJoinLevelEvent ev) {
            if (ev.getLevel().m_5776_() || !(ev.getEntity() instanceof PathfinderMob pm)) return;
            // The entity type's registry key is matched against the configured species set.
            ResourceLocation id = BuiltInRegistries.f_256780_.m_7981_(pm.m_6095_());
            if (!DesignData.perf().flowChaseSpecies.contains(id)) return;
            pm.f_21345_.m_25352_(0, new FlowChaseGoal(pm));
        }
    }
}
