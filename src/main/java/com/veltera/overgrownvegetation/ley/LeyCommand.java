/*
 * Registers /ov perf ley and /ov perf ley near for sources with permission level 2. show reports,
 * at the source's block, the distance to the ley line, the efficiency and whether the spot is in
 * the flower band, all derived from the world seed by LeyLines. near searches outward from the
 * player in square rings and teleports to the surface of the first band column it finds.
 */
package com.veltera.overgrownvegetation.ley;

import com.mojang.brigadier.context.CommandContext;
import com.veltera.overgrownvegetation.corruption.LeyLines;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class LeyCommand {

    private LeyCommand() {}

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        // The permission check sits on "perf", so both subcommands inherit it.
        event.getDispatcher().register(Commands.m_82127_("ov")
                .then(Commands.m_82127_("perf")
                        .requires(stack -> stack.m_6761_(2))
                        .then(Commands.m_82127_("ley")
                                .executes(LeyCommand::show)
                                .then(Commands.m_82127_("near").executes(LeyCommand::near)))));
    }

    private static int show(CommandContext<CommandSourceStack> context) {
        ServerLevel level = context.getSource().m_81372_();
        BlockPos pos = BlockPos.m_274446_(context.getSource().m_81371_());
        long seed = level.m_7328_();
        // All three queries use only the seed and x/z; height plays no part.
        double distance = LeyLines.distanceToLine(seed, pos.m_123341_(), pos.m_123343_());
        double efficiency = LeyLines.efficiency(seed, pos.m_123341_(), pos.m_123343_());
        boolean inBand = LeyLines.inFlowerBand(seed, pos.m_123341_(), pos.m_123343_());
        context.getSource().m_288197_(() -> Component.m_237113_(
                "地脈: 線まで " + LeyText.one(distance) + " ブロック・効率 " + LeyText.percent(efficiency)
                        + "%・花の帯 " + (inBand ? "中" : "外")), false);
        return 1;
    }

    /** 2ブロック刻みの環を外へ広げて最寄りの花の帯を探し、見つかった地点の地表へ転送する。 */
    private static int near(CommandContext<CommandSourceStack> context) {
        ServerPlayer player = context.getSource().m_230896_();
        // A source that is not a player gets 0 and no message.
        if (player == null) return 0;
        ServerLevel level = context.getSource().m_81372_();
        BlockPos origin = player.m_20183_();
        long seed = level.m_7328_();
        // Both the ring and the offsets step by 2, so only columns at even offsets from the player
        // are sampled.
        for (int ring = 0; ring <= 256; ring += 2) {
            for (int dx = -ring; dx <= ring; dx += 2) {
                for (int dz = -ring; dz <= ring; dz += 2) {
                    // Keeps only the ring's perimeter: ring 4 visits cells with dx or dz equal to
                    // ±4, since inner cells were covered by earlier rings; ring 0 is just the
                    // origin.
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != ring) continue;
                    int x = origin.m_123341_() + dx;
                    int z = origin.m_123343_() + dz;
                    if (!LeyLines.inFlowerBand(seed, x, z)) continue;
                    // Loads the chunk first so the heightmap gives the real surface; the shift
                    // maps block to chunk coordinates, including negative ones.
                    level.m_6325_(x >> 4, z >> 4);
                    int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
                    // Teleports to the centre of the column, standing on the surface height.
                    player.m_6021_(x + 0.5, y, z + 0.5);
                    context.getSource().m_288197_(() -> Component.m_237113_(
                            "地脈の線へ: " + x + " " + y + " " + z), false);
                    return 1;
                }
            }
        }
        // Reached only when every sampled column out to ring 256 lies outside the band.
        context.getSource().m_81352_(Component.m_237113_("256 ブロックの中に線が無い"));
        return 0;
    }
}
