/*
 * Registers the diagnostic commands under ov perf spore room, which report how room detection sees
 * the caller's block position. The bare command runs a full scan and also fetches the scan the
 * concentration reading uses, then prints status, size, built blocks, sealed faces and room
 * factor, and marks gap cells with particles for a player. The stats branch prints the counters
 * kept on RoomCache, and bench times repeated RoomFinder.scan calls. Each handler reads the
 * source's level and position and returns 1 on success or on finding a room, otherwise 0.
 */
package com.veltera.overgrownvegetation.survival.room;

import com.mojang.brigadier.context.CommandContext;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.data.RoomSpec;
import com.veltera.overgrownvegetation.spore.SporeConcentration;

import it.unimi.dsi.fastutil.longs.LongIterator;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 部屋の判定を見る診断コマンド。
 *
 * <p><b>/ov perf spore room</b> : 今いる箇所の判定と、すき間があればパーティクルで印をつける。
 * <br><b>/ov perf spore room stats</b> : 部屋の判定のキャッシュの実測。
 * <br><b>/ov perf spore room bench</b> : 部屋をたどる速さの実測。
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class RoomCommand {
    private RoomCommand() {
    }

    /**
     * Runs on the Forge bus. The permission check with level 2 sits on the perf node, so it
     * applies to every branch below it.
     */
    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.m_82127_("ov")
                .then(Commands.m_82127_("perf").requires(s -> s.m_6761_(2))
                        .then(Commands.m_82127_("spore")
                                .then(Commands.m_82127_("room")
                                        .executes(RoomCommand::show)
                                        .then(Commands.m_82127_("stats").executes(RoomCommand::stats))
                                        .then(Commands.m_82127_("bench").executes(RoomCommand::bench))))));
    }

    /** 今いる所から部屋を 20 回たどり、1 回あたりの時間を見せる。 */
    private static int bench(CommandContext<CommandSourceStack> ctx) {
        var src = ctx.getSource();
        var level = src.m_81372_();
        var world = new RoomCache.LevelWorld(level);
        // A null start means the position gives no open cell to start from, so the command reports
        // that it is inside a block and returns 0.
        BlockPos start = RoomFinder.start(world, BlockPos.m_274446_(src.m_81371_()));
        if (start == null) {
            src.m_81352_(Component.m_237113_("ブロックの中"));
            return 0;
        }
        RoomSpec spec = DesignData.sporeField().room();
        int iterations = 20;
        // This untimed warm-up run keeps first-run costs out of the average, and its result is
        // replaced by the timed runs.
        RoomScan scan = RoomFinder.scan(world, start, spec, false); // 温め
        long t = System.nanoTime();
        for (int i = 0; i < iterations; i++) {
            // Each timed run gets a new LevelWorld rather than reusing world.
            scan = RoomFinder.scan(new RoomCache.LevelWorld(level), start, spec, false);
        }
        // This is the mean per run. For example, 20 runs taking 10,000,000 ns in total give 0.500
        // ms.
        double ms = (System.nanoTime() - t) / 1.0e6 / iterations;
        // The lambda needs an effectively final copy of the last scan result.
        RoomScan fin = scan;
        src.m_288197_(() -> Component.m_237113_(String.format(
                "部屋をたどる 1 回 %.3f ms(%s・%d マス・空が開けている: %s)",
                ms, fin.status().label, fin.volume(),
                world.openSky(start.m_123341_(), start.m_123342_(), start.m_123343_()))),
                false);
        return 1;
    }

    private static int show(CommandContext<CommandSourceStack> ctx) {
        var src = ctx.getSource();
        var level = src.m_81372_();
        BlockPos pos = BlockPos.m_274446_(src.m_81371_());
        RoomScan scan = RoomCache.scanFull(level, pos);
        // The full scan drives the text and particles, while this result shows what the
        // concentration code actually sees.
        RoomScan here = RoomCache.scanAt(level, pos);          // 濃度の読みが使う結果(判定を切ってある・上限のときは null)

        // Sizes are inclusive on both ends. For example, minX 3 and maxX 7 gives a width of 5.
        String volume = scan.volume() > 0
                ? String.format("%d マス(%d×%d×%d)", scan.volume(),
                scan.maxX() - scan.minX() + 1, scan.maxY() - scan.minY() + 1, scan.maxZ() - scan.minZ() + 1)
                : "-";
        // For a room, the marker is scan.id() unpacked as a packed BlockPos.
        src.m_288197_(() -> Component.m_237113_(String.format(
                        "部屋の判定: %s・大きさ %s・人の手のブロック %d・ふさいだ面 %d%s",
                        scan.status().label, volume, scan.built(), scan.boundary(),
                        scan.isRoom() ? String.format("・印 %s", BlockPos.m_122022_(scan.id()).m_123344_()) : "")),
                false);
        src.m_288197_(() -> Component.m_237113_(String.format(
                "濃度の読みに効く結果: %s・部屋の倍率 ×%.2f",
                here == null ? "なし(判定を切ってある・この tick の上限)" : here.status().label,
                SporeConcentration.roomFactorAt(level, pos))),
                false);

        if (!scan.gaps().isEmpty()) {
            StringBuilder gaps = new StringBuilder("すき間(内側のマス、" + scan.gaps().size()
                    + (scan.gaps().size() >= 32 ? " 以上" : "") + "): ");
            int shown = 0;
            LongIterator it = scan.gaps().iterator();
            // The text lists at most the first 8 gaps in iteration order, with a separator before
            // every entry except the first.
            while (it.hasNext() && shown < 8) {
                gaps.append(shown++ > 0 ? " / " : "").append(BlockPos.m_122022_(it.nextLong()).m_123344_());
            }
            src.m_288197_(() -> Component.m_237113_(gaps.toString()), false);
            // Particles are sent only when the source entity is a ServerPlayer, and there is one
            // burst for every gap rather than only the 8 listed. Each burst is 12 particles
            // centred in the cell with a spread of 0.25.
            if (src.m_81373_() instanceof ServerPlayer player) {
                for (LongIterator it2 = scan.gaps().iterator(); it2.hasNext(); ) {
                    BlockPos g = BlockPos.m_122022_(it2.nextLong());
                    level.m_8624_(player, ParticleTypes.f_123810_,
                            true, g.m_123341_() + 0.5, g.m_123342_() + 0.5, g.m_123343_() + 0.5, 12, 0.25, 0.25, 0.25, 0);
                }
            }
        }
        // The result is 1 only when the full scan found a room.
        return scan.isRoom() ? 1 : 0;
    }

    private static int stats(CommandContext<CommandSourceStack> ctx) {
        var level = ctx.getSource().m_81372_();
        ctx.getSource().m_288197_(() -> Component.m_237113_(String.format(
                "部屋の覚え: 覚えから %d 回・たどった %d 回(平均 %.3f ms)・上限で断った %d 回・捨てた %d 件・覚えているマス %d",
                RoomCache.hits,
                RoomCache.scans,
                RoomCache.scans == 0 ? 0 : RoomCache.scanNanos / 1.0e6 / RoomCache.scans,
                RoomCache.refused,
                RoomCache.invalidated,
                RoomCache.cachedCells(level))), false);
        return 1;
    }
}
