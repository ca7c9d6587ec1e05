/*
 * Registers a chat command tree under ov perf spread, whose default and cx cz forms measure the
 * 4-connected component of the phase ledger that holds a chunk, and whose other branches either
 * dump the ledger to a TSV file or pass through to SpreadPerfDev. The measure path reads the
 * ledger and phase state from PhaseData, floods the component, buckets its farthest reach into
 * eight 45-degree sectors and adds wind, clock lag and difficulty values from SporeFieldServer and
 * WorldDifficultyData. It then sends one SPREAD line, plus a SPREADFIELD line in the level
 * compared against Level.f_46428_.
 */
package com.veltera.overgrownvegetation.perf;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.data.PhaseTable;
import com.veltera.overgrownvegetation.difficulty.WorldDifficultyData;
import com.veltera.overgrownvegetation.phase.PhaseData;
import com.veltera.overgrownvegetation.spore.field.PrevailingWind;
import com.veltera.overgrownvegetation.spore.field.SporeFieldServer;

import it.unimi.dsi.fastutil.longs.Long2LongMap;
import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLPaths;

/**
 * /ov perf spread [cx cz] — 台帳の連結成分を測り、方向別の到達距離と環境を出す。OP限定。
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class SpreadMeasureCommand {

    /**
     * Holds only static members, so no instance is ever made.
     */
    private SpreadMeasureCommand() {}

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        // The requires predicate on the perf node applies to every branch below it. A bare spread
        // measures from the caller's chunk, while cx cz measures from explicit chunk coordinates.
        event.getDispatcher().register(
                Commands.m_82127_("ov")
                        .then(Commands.m_82127_("perf")
                                .requires(s -> s.m_6761_(2))
                                .then(Commands.m_82127_("spread")
                                        .executes(ctx -> {
                                            BlockPos pos = BlockPos.m_274446_(ctx.getSource().m_81371_());
                                            // An arithmetic shift floors, so block x = -17 gives
                                            // chunk -2 rather than -1.
                                            return measure(ctx, pos.m_123341_() >> 4, pos.m_123343_() >> 4);
                                        })
                                        .then(Commands.m_82127_("dump").executes(SpreadMeasureCommand::dump))
                                        .then(Commands.m_82127_("fill")
                                                .then(Commands.m_82129_("chunks",
                                                        IntegerArgumentType.integer(1, 20_000_000))
                                                        .executes(ctx -> SpreadPerfDev.fill(ctx,
                                                                IntegerArgumentType.getInteger(ctx, "chunks")))))
                                        .then(Commands.m_82127_("stat")
                                                .executes(ctx -> SpreadPerfDev.stat(ctx, false, false))
                                                .then(Commands.m_82127_("reset")
                                                        .executes(ctx -> SpreadPerfDev.stat(ctx, true, false)))
                                                .then(Commands.m_82127_("keep")
                                                        .executes(ctx -> SpreadPerfDev.stat(ctx, true, true))))
                                        .then(Commands.m_82127_("savetest")
                                                .executes(SpreadPerfDev::saveTest))
                                        .then(Commands.m_82127_("deep")
                                                .then(Commands.m_82129_("every",
                                                        IntegerArgumentType.integer(1, 64))
                                                        .executes(ctx -> SpreadPerfDev.deep(ctx,
                                                                IntegerArgumentType.getInteger(ctx, "every")))))
                                        .then(Commands.m_82129_("cx", IntegerArgumentType.integer())
                                                .then(Commands.m_82129_("cz", IntegerArgumentType.integer())
                                                        .executes(ctx -> measure(ctx,
                                                                IntegerArgumentType.getInteger(ctx, "cx"),
                                                                IntegerArgumentType.getInteger(ctx, "cz"))))))));
    }

    /**
     * 起点を含む台帳の連結成分を求め、方向別の最遠距離・フェーズ・環境を報告する。
     * 起点が台帳にない場合は最も近い台帳チャンクを起点にする。戻り値は台帳サイズ。
     */
    private static int measure(CommandContext<CommandSourceStack> ctx, int fromX, int fromZ) {
        ServerLevel level = ctx.getSource().m_81377_().m_129783_();
        PhaseData data = PhaseData.get(level);
        Long2LongOpenHashMap ledger = data.snapshotLedger();
        // Chunk keys in the ledger are packed longs, unpacked through the ChunkPos helpers to x
        // and z.
        long startKey;
        if (ledger.containsKey(ChunkPos.m_45589_(fromX, fromZ))) {
            startKey = ChunkPos.m_45589_(fromX, fromZ);
        } else {
            // 起点が台帳外なら最も近い台帳チャンクから（台帳が空ならなし）
            startKey = Long.MIN_VALUE;
            long bestDistSq = Long.MAX_VALUE;
            LongIterator it = ledger.keySet().iterator();
            while (it.hasNext()) {
                long k = it.nextLong();
                long dx = ChunkPos.m_45592_(k) - fromX;
                long dz = ChunkPos.m_45602_(k) - fromZ;
                // Squares are taken in long so that large chunk offsets cannot overflow int. The
                // comparison is strict, so on a tie the first key in hash iteration order wins.
                long distSq = dx * dx + dz * dz;
                if (distSq < bestDistSq) {
                    bestDistSq = distSq;
                    startKey = k;
                }
            }
        }
        long[] seeds = startKey == Long.MIN_VALUE ? new long[0] : new long[]{startKey};
        LongOpenHashSet current = new LongOpenHashSet();
        // Each key is pushed at most once, because current.add guards it, and only ledger keys are
        // pushed, so a stack of ledger size never overflows.
        long[] stack = new long[ledger.size()];
        int depth = 0;
        for (long s : seeds) {
            if (current.add(s)) stack[depth++] = s;
        }
        while (depth > 0) {
            long k = stack[--depth];
            int x = ChunkPos.m_45592_(k);
            int z = ChunkPos.m_45602_(k);
            long[] n = {
                    ChunkPos.m_45589_(x + 1, z), ChunkPos.m_45589_(x - 1, z),
                    ChunkPos.m_45589_(x, z + 1), ChunkPos.m_45589_(x, z - 1)};
            for (long nn : n) {
                // Only the four edge neighbours count. Chunks touching only at a corner fall into
                // separate components and are reported as enclaves.
                if (ledger.containsKey(nn) && current.add(nn)) stack[depth++] = nn;
            }
        }
        // 45度刻みの方向ごとに、起点からの最遠距離
        double[] sector = new double[8];
        for (long k : current) {
            // Distances are measured from the requested chunk, not from the nearest-chunk start,
            // so they include the gap when the request lay outside the ledger.
            double dx = ChunkPos.m_45592_(k) - fromX;
            double dz = ChunkPos.m_45602_(k) - fromZ;
            double dist = Math.sqrt(dx * dx + dz * dz);
            // The origin chunk has no direction and is skipped.
            if (dist == 0) continue;
            double deg = Math.toDegrees(Math.atan2(dz, dx));
            if (deg < 0) deg += 360;
            // Rounding centres each sector on its axis. For example, 350 degrees gives 7.78, which
            // rounds to 8, and the mask wraps it to 0, while 100 degrees gives 2.22, which becomes
            // 2.
            int idx = ((int) Math.round(deg / 45.0)) & 7; // 0=東,2=南,4=西,6=北
            sector[idx] = Math.max(sector[idx], dist);
        }
        PhaseTable table = DesignData.phases();
        long cumulative = data.getPoints();
        // Adds pointsToAdvance for every phase from 2 up to the current one onto the current
        // points, skipping MAX_VALUE entries. Phase 3 with 50 points and needs of 100 and 200
        // gives 350, and at phase 1 the loop never runs.
        for (int p = 2; p <= data.getPhase(); p++) {
            long need = table.pointsToAdvance(p);
            if (need != Long.MAX_VALUE) cumulative += need;
        }
        // 風と天候、スポア場の時計の遅れ
        PrevailingWind.Sample wind = SporeFieldServer.windNow(level);
        // A storm takes precedence over a strong day, which takes precedence over the level rain
        // check; a null sample yields "-".
        String windKind = wind == null ? "-" : wind.storm ? "storm" : wind.strongDay ? "strong"
                : level.m_46471_() ? "rain" : "clear";
        long fieldClock = data.clock(level.m_7654_());
        // Lag is -1 while the spore field reports its Long.MIN_VALUE sentinel. Otherwise a clock
        // of 1000 against a field clock of 960 gives 40.
        long fieldLagTicks = SporeFieldServer.fieldClockForTests() == Long.MIN_VALUE
                ? -1 : fieldClock - SporeFieldServer.fieldClockForTests();
        StringBuilder sb = new StringBuilder();
        // Day is the clock over 24000. Enclaves are ledger chunks outside the main component.
        // meanR is the radius of a disc with the main component's area, so 314 chunks give about
        // 10.00.
        sb.append(String.format("SPREAD gt=%d clock=%d day=%.3f phase=%d points=%d cum=%d ledger=%d overgrown=%d main=%d enclaves=%d meanR=%.2f",
                level.m_46467_(), fieldClock, fieldClock / 24000.0,
                data.getPhase(), data.getPoints(), cumulative, ledger.size(),
                data.getOvergrownChunks(), current.size(), ledger.size() - current.size(),
                Math.sqrt(current.size() / Math.PI)));
        sb.append(" sec=");
        for (int i = 0; i < 8; i++) {
            sb.append(i == 0 ? "" : ",").append(String.format("%.1f", sector[i]));
        }
        // Sectors are listed in index order, comma separated, with no trailing comma.
        sb.append(String.format(" income=%.1f kills=%.1f", data.incomePerDay(), data.killPointsTotal()));
        sb.append(String.format(" wind=%.0f kind=%s str=%.2f lag=%d mult=%.2f unloaded=%s thunder=%s",
                wind == null ? Double.NaN : wind.angleDeg(), windKind,
                wind == null ? Double.NaN : wind.strength, fieldLagTicks,
                WorldDifficultyData.phasePointMultiplier(level.m_7654_()),
                WorldDifficultyData.unloadedSpread(level.m_7654_()),
                level.m_46470_()));
        String line = sb.toString();
        // The text is built once beforehand so the supplier captures an effectively final string.
        ctx.getSource().m_288197_(() -> Component.m_237113_(line), false);
        // オーバーワールドでは実行地点のスポア場の記述（最後の行）も出す
        if (level.m_46472_() == Level.f_46428_) {
            List<String> desc = SporeFieldServer.describe(level,
                    BlockPos.m_274446_(ctx.getSource().m_81371_()));
            // An empty description sends no second line.
            if (!desc.isEmpty()) {
                String field = desc.get(desc.size() - 1);
                ctx.getSource().m_288197_(() -> Component.m_237113_("SPREADFIELD " + field), false);
            }
        }
        return ledger.size();
    }

    /** 台帳をゲームディレクトリにTSVで書き出す */
    private static int dump(CommandContext<CommandSourceStack> ctx) {
        ServerLevel level = ctx.getSource().m_81377_().m_129783_();
        Long2LongOpenHashMap ledger = PhaseData.get(level).snapshotLedger();
        // The file name carries the level's game time, so two dumps in the same tick write the
        // same path.
        Path out = FMLPaths.GAMEDIR.get()
                .resolve("ov-ledger-" + level.m_46467_() + ".tsv");
        // Rows follow hash iteration order, not sorted coordinates, with since holding the raw
        // ledger value for each chunk.
        StringBuilder sb = new StringBuilder("cx\tcz\tsince\n");
        for (Long2LongMap.Entry e : ledger.long2LongEntrySet()) {
            sb.append(ChunkPos.m_45592_(e.getLongKey())).append('\t')
                    .append(ChunkPos.m_45602_(e.getLongKey())).append('\t')
                    .append(e.getLongValue()).append('\n');
        }
        try {
            // Files.writeString creates the file or truncates an existing one and writes UTF-8.
            Files.writeString(out, sb.toString());
        } catch (IOException e) {
            // On failure the error goes back to the caller and the command returns 0 instead of
            // the ledger size.
            ctx.getSource().m_81352_(Component.m_237113_("書けない: " + e));
            return 0;
        }
        ctx.getSource().m_288197_(() ->
                Component.m_237113_("SPREADDUMP " + ledger.size() + " " + out), false);
        return ledger.size();
    }

}
