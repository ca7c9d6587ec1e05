/*
 * Registers the op-level-2 commands under "ov smallraid": start forces a raid band around the
 * calling player, and status reports the seconds until the saved next raid. Both read phase,
 * Peaceful state and schedule from the overworld whatever dimension the caller is in, but start
 * spawns the band in the player's own level.
 */
package com.veltera.overgrownvegetation.raid;

import com.mojang.brigadier.context.CommandContext;
import com.veltera.overgrownvegetation.difficulty.Peaceful;
import com.veltera.overgrownvegetation.phase.PhaseData;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.event.RegisterCommandsEvent;

/**
 * {@code /ov smallraid start} — start a small raid now, or
 * {@code /ov smallraid status} — report the next scheduled one. op 2.
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class SmallRaidCommand {

  @SubscribeEvent
  public static void onRegisterCommands(RegisterCommandsEvent event) {
    event.getDispatcher().register(Commands.literal("ov")
        .then(Commands.literal("smallraid")
            .requires(src -> src.hasPermission(2))
            .then(Commands.literal("start").executes(SmallRaidCommand::start))
            .then(Commands.literal("status").executes(SmallRaidCommand::status))));
  }

  private static int start(CommandContext<CommandSourceStack> ctx) {
    CommandSourceStack src = ctx.getSource();
    ServerLevel level = src.getServer().overworld();
    if (Peaceful.is(level)) {
      src.sendFailure(Component.translatable("commands.overgrown_vegetation.peaceful_blocked"));
      return 0;
    }
    // Console and non-player sources stop here, because the band needs a player to hunt.
    if (!(src.getEntity() instanceof ServerPlayer target)) {
      src.sendFailure(Component.translatable("commands.overgrown_vegetation.small_raid.need_player"));
      return 0;
    }
    // Clamped so that a world still at phase 0 gets the phase-1 distance and composition; for
    // example, phase 0 becomes 1.
    int phase = Math.max(1, PhaseData.get(level).getPhase());
    if (!SmallRaidController.start(target.serverLevel(), target, phase)) {
      src.sendFailure(Component.translatable("commands.overgrown_vegetation.small_raid.start_failed"));
      return 0;
    }
    // Passing true also broadcasts the message to other operators.
    src.sendSuccess(() -> Component.translatable("commands.overgrown_vegetation.small_raid.started"), true);
    return 1;
  }

  private static int status(CommandContext<CommandSourceStack> ctx) {
    ServerLevel level = ctx.getSource().getServer().overworld();
    SmallRaidData raid = SmallRaidData.get(level);
    long next = raid.getNextGameTime();
    long now = level.getGameTime();
    // A value of -1 means unscheduled, which SmallRaidData sets when raids are off for the phase;
    // returning 0 reports that nothing is pending.
    if (next < 0L) {
      ctx.getSource().sendSuccess(
          () -> Component.translatable("commands.overgrown_vegetation.small_raid.not_scheduled"), false);
      return 0;
    }
    // Converts ticks to whole seconds at 20 per second, and an overdue raid shows 0. For example,
    // next 2450 and now 1000 give 1450 ticks, which is 72 s.
    long ticksLeft = Math.max(0L, next - now);
    ctx.getSource().sendSuccess(
        () -> Component.translatable("commands.overgrown_vegetation.small_raid.next_in", ticksLeft / 20L),
        false);
    return 1;
  }

  private SmallRaidCommand() {}
}
