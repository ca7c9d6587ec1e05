/*
 * Registers the /ov perf infection command tree, which reads and changes the state that
 * MobInfection keeps. The bare command counts infected and counting living entities across all
 * levels and prints MobInfection's lifetime counters. The infect subcommand passes the selected
 * entities to MobInfection.infect at the source level's game time. The show subcommand prints each
 * entity's attachment fields and its shouldFlee result.
 */
package com.veltera.overgrownvegetation.spore;

import com.veltera.overgrownvegetation.port.attachment.OvAttach;
import com.veltera.overgrownvegetation.registry.ModAttachments;

import java.util.Collection;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * /ov perf infection コマンド(権限 2)。感染の集計・強制感染・個体の観測値表示。
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class MobInfectionCommand {

    private MobInfectionCommand() {}

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        // The permission check sits on the perf node, so it also covers infection, infect and show
        // beneath it.
        event.getDispatcher().register(
                Commands.m_82127_("ov")
                        .then(Commands.m_82127_("perf")
                                .requires(source -> source.m_6761_(2))
                                .then(Commands.m_82127_("infection")
                                        .executes(c -> status(c.getSource()))
                                        .then(Commands.m_82127_("infect")
                                                .then(Commands.m_82129_("targets", EntityArgument.m_91460_())
                                                        .executes(c -> infect(c.getSource(),
                                                                EntityArgument.m_91461_(c, "targets")))))
                                        .then(Commands.m_82127_("show")
                                                .then(Commands.m_82129_("targets", EntityArgument.m_91460_())
                                                        .executes(c -> show(c.getSource(),
                                                                EntityArgument.m_91461_(c, "targets")))))))
        );
    }

    /** 全次元の生きているモブを感染済み・数え途中で数える。 */
    private static int status(CommandSourceStack source) {
        int infected = 0;
        int counting = 0;
        // Walks every loaded server level and every entity in it, so the cost grows with the total
        // entity count.
        for (ServerLevel level : source.m_81377_().m_129785_()) {
            for (Entity entity : level.m_8583_()) {
                if (entity instanceof LivingEntity living && living.m_6084_()) {
                    // Infected entities are tested first. Since isCounting is also false for them,
                    // no entity is counted in both groups.
                    if (MobInfection.isInfected(living)) {
                        infected++;
                    } else if (MobInfection.isCounting(living)) {
                        counting++;
                    }
                }
            }
        }
        // The "last" value is whatever lastJumpForTests holds, and it prints null before any jump
        // has happened since startup.
        String line = "感染 " + infected + " 体・数えている途中 " + counting + " 体"
                + " / 起動してから 感染 " + MobInfection.infectedCount + " 回"
                + "・飛び火 " + MobInfection.jumpCount + " 回(最後 "
                + MobInfection.lastJumpForTests + ")";
        source.m_288197_(() -> Component.m_237113_(line), false);
        // The command result is the number of infected entities, not the total of both groups.
        return infected;
    }

    /** 対象を即座に感染させる。 */
    private static int infect(CommandSourceStack source, Collection<? extends Entity> targets) {
        int applied = 0;
        long gameTime = source.m_81372_().m_46467_();
        for (Entity entity : targets) {
            // Non-living entities and unmeasured mobs are skipped. The same isMeasuredMob test
            // runs again inside infect.
            if (entity instanceof LivingEntity living
                    && SporeExposureTracker.isMeasuredMob(living)) {
                MobInfection.infect(living, gameTime);
                // applied counts every mob that passed the filter, including mobs that were
                // already infected or that infect's own m_6084_ check turned away.
                applied++;
            }
        }
        final int count = applied;
        source.m_288197_(() -> Component.m_237113_(count + " 体を感染させた"), true);
        return applied;
    }

    /** 個体ごとの観測値を表示する。 */
    private static int show(CommandSourceStack source, Collection<? extends Entity> targets) {
        for (Entity entity : targets) {
            if (entity instanceof LivingEntity living) {
                String line;
                if (!OvAttach.hasData(living, ModAttachments.SPORE_EXPOSURE)) {
                    line = entity.m_7755_().getString() + ": 記録なし";
                } else {
                    SporeExposure exp = OvAttach.getData(living, ModAttachments.SPORE_EXPOSURE);
                    line = String.format(
                            "%s: 暴露 %.0f・感染 %s(%d tick 前)・数え %d tick・逃げる向き %.2f,%.2f・逃げる %s・体力 %.1f/%.1f",
                            entity.m_7755_().getString(), exp.dose, exp.infected,
                            exp.infectedGameTime < 0L ? -1L
                                    : source.m_81372_().m_46467_() - exp.infectedGameTime,
                            exp.exposedTicks, exp.fleeX, exp.fleeZ,
                            MobInfection.shouldFlee(living, source.m_81372_().m_46467_()),
                            living.m_21223_(), living.m_21233_());
                }
                source.m_288197_(() -> Component.m_237113_(line), false);
            }
        }
        // Returns the number of selected entities, including non-living ones that printed nothing.
        return targets.size();
    }
}
