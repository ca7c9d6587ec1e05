/*
 * Implements developer commands for stress-testing spread. fill writes a large synthetic set of
 * chunk keys around the command source into the PhaseData ledger and the spore field. stat prints
 * counters from SporeFieldServer.DevStats together with heap use and on-disk sizes, deep forwards
 * a sampling interval, and saveTest times each stage of saving the phase data. Each command reads
 * the server and level from the command context, replies only to the caller, and returns an
 * integer command result. fileSize and dirSize supply the disk figures for stat and turn missing
 * paths and I/O errors into zero.
 */
package com.veltera.overgrownvegetation.perf;

import com.mojang.brigadier.context.CommandContext;
import com.veltera.overgrownvegetation.phase.PhaseData;
import com.veltera.overgrownvegetation.spore.field.SporeFieldServer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;

/** 传播性能/压测开发工具的一组命令实现：人造账本填充、运行期统计（含锁等待与文件字节量）、
 *  深度探针采样间隔、保存耗时分段测量。 */
final class SpreadPerfDev {
    /** 孔洞密度；当前为 0，未被引用。 */
    static final double HOLES = 0.0;

    private SpreadPerfDev() {}

    /** 人造大账本：以玩家所在区块为中心填入约 target 个区块（不规则圆形主体 + 外缘零散斑块），
     *  写入账本并同步腐化孢子场，返回新加入账本的数量。 */
    static int fill(CommandContext<CommandSourceStack> context, int target) {
        ServerLevel level = context.getSource().m_81377_().m_129783_();
        BlockPos at = BlockPos.m_274446_(context.getSource().m_81371_());
        // The >> 4 shift turns block coordinates into chunk coordinates and floors toward negative
        // infinity, so x=-17 gives chunk -2.
        int ox = at.m_123341_() >> 4;
        int oz = at.m_123343_() >> 4;
        PhaseData data = PhaseData.get(level);
        // The same backdated timestamp goes to both devBulkMark and devBulkCorrupt, so the ledger
        // and the field receive matching times.
        long now = data.clock(level.m_7654_()) - 72000L;      // 时间回拨 72000 tick
        // For target=10000, 10000/3.19185813604723 is about 3133, so r0 is about 55.97 chunks.
        double r0 = Math.sqrt(target / 3.19185813604723);  // 主体半径 R0
        // The angular factor below peaks at 1+0.10+0.05+0.03=1.18, so r never exceeds 1.18*r0, and
        // a half-width of ceil(1.25*r0)+1 keeps the whole body inside the scanned square; for
        // r0≈55.97 the half-width is 71.
        int size = (int) Math.ceil(r0 * 1.25) + 1;
        // The capacity of target+target/8 is only a starting size, and the list grows if the body
        // plus the specks exceed it.
        it.unimi.dsi.fastutil.longs.LongArrayList keys = new it.unimi.dsi.fastutil.longs.LongArrayList(target + target / 8);
        // 主体：径向半径乘一组缓变角函数，外缘呈不规则的近圆形。
        for (int dz = -size; dz <= size; dz++) {
            for (int dx = -size; dx <= size; dx++) {
                double rr = Math.sqrt((double) dx * dx + (double) dz * dz);
                double ang = Math.atan2(dz, dx);
                // The three sine terms move the boundary between 0.82 and 1.18 times r0 depending
                // on the angle, which gives a lobed edge instead of a round one.
                double r = r0 * (1.0 + 0.10 * Math.sin(3 * ang + 0.7) + 0.05 * Math.sin(7 * ang + 2.1) + 0.03 * Math.sin(13 * ang));
                if (rr > r) continue;
                long k = (((long) (ox + dx)) << 32) ^ ((oz + dz) & 0xffffffffL);
                // Each offset in the square is visited once, so the body itself adds no repeated
                // keys.
                keys.add(ChunkPos.m_45589_(ox + dx, oz + dz));
            }
        }
        // 外缘斑块：在 1.15–1.35 R0 处撒圆形斑块，直到追加约 1.5% target 个键。
        int extraSpecks = (int) (target * 0.015);
        int added = 0, ci = 0;
        // The target is checked only between patches, so added can overshoot by up to one whole
        // patch; a patch of radius 3 already covers 29 cells. ci caps the number of patches at
        // 100000.
        while (added < extraSpecks && ci < 100000) {
            // Each patch draws three hash values from inputs s, s+1 and s+2, and the step of 3
            // keeps the inputs of successive patches from overlapping; because the seed is fixed,
            // the inputs are the same on every call.
            long s = ci * 3L;
            double da = 2 * Math.PI * com.veltera.overgrownvegetation.spore.field.PrevailingWind.unit(com.veltera.overgrownvegetation.spore.field.PrevailingWind.hash(236722814L, s));
            double dr = r0 * (1.15 + 0.20 * com.veltera.overgrownvegetation.spore.field.PrevailingWind.unit(com.veltera.overgrownvegetation.spore.field.PrevailingWind.hash(236722814L, s + 1)));
            int br = 3 + (int) (6 * com.veltera.overgrownvegetation.spore.field.PrevailingWind.unit(com.veltera.overgrownvegetation.spore.field.PrevailingWind.hash(236722814L, s + 2)));   // 3-8 块
            // The int casts truncate toward zero, placing the patch centre at the drawn angle and
            // distance from the origin chunk.
            int bx = ox + (int) (Math.cos(da) * dr), bz = oz + (int) (Math.sin(da) * dr);
            for (int dz = -br; dz <= br; dz++) for (int dx = -br; dx <= br; dx++) {
                // Cells outside the disc of radius br are skipped, so each patch is a filled
                // circle and not a square.
                if (dx * dx + dz * dz > br * br) continue;
                keys.add(ChunkPos.m_45589_(bx + dx, bz + dz));
                added++;
            }
            ci++;
        }
        // 整批写入账本与孢子场。
        long[] bulk = keys.toLongArray();
        // Timing starts after key generation, so ms measures only the ledger and field writes.
        long t = System.nanoTime();
        int onLedger = data.devBulkMark(bulk, now);
        com.veltera.overgrownvegetation.spore.field.SporeFieldServer.devBulkCorrupt(bulk, now);
        double ms = (System.nanoTime() - t) / 1e6;
        // The added= slot receives onLedger, the count returned by devBulkMark; keys= is
        // bulk.length including repeats, and ledger= is the total ledger size after the write.
        String msg = String.format("SPREADFILL target=%d r0=%.0f keys=%d added=%d ledger=%d ms=%.0f center=%d,%d",
                target, r0, bulk.length, onLedger, data.overgrownLedgerSize(), ms, ox, oz);
        context.getSource().m_288197_(() -> Component.m_237113_(msg), false); // 不广播
        // The command result is the number of keys newly placed on the ledger.
        return onLedger;
    }

    /** SPREADSTAT —— 切换保留空瓦片 / 重置统计，或输出运行期指标（场热度 / 保存耗时 / 堆+文件）。 */
    static int stat(CommandContext<CommandSourceStack> context, boolean reset, boolean keepEmpty) {
        // Giving both flags toggles devKeepEmptyTiles and returns without clearing the counters,
        // so this check has to come before the reset-only branch.
        if (reset && keepEmpty) {
            com.veltera.overgrownvegetation.spore.field.SporeField.devKeepEmptyTiles =
                    !com.veltera.overgrownvegetation.spore.field.SporeField.devKeepEmptyTiles;
            boolean v = com.veltera.overgrownvegetation.spore.field.SporeField.devKeepEmptyTiles;
            context.getSource().m_288197_(() -> Component.m_237113_("SPREADSTAT keepEmptyTiles=" + v), false);
            return 1;
        }
        if (reset) {
            com.veltera.overgrownvegetation.spore.field.SporeFieldServer.DevStats.reset();
            context.getSource().m_288197_(() -> Component.m_237113_("SPREADSTAT reset"), false);
            return 1;
        }
        ServerLevel lvl = context.getSource().m_81377_().m_129783_();
        PhaseData data = PhaseData.get(lvl);
        long clock = data.clock(lvl.m_7654_());
        // Long.MIN_VALUE is treated as "no field clock", and lag is then printed as -1 instead of
        // clock minus that value.
        long fld = com.veltera.overgrownvegetation.spore.field.SporeFieldServer.fieldClockForTests();
        Runtime rt = Runtime.getRuntime();
        // Running a collection first brings heap used closer to the live data, at the cost of a
        // pause on the thread running the command.
        System.gc();
        long heapUsed = rt.totalMemory() - rt.freeMemory();
        // Averages divide by at least 1, so before any runs they print 0 instead of dividing by
        // zero.
        long n = Math.max(1, com.veltera.overgrownvegetation.spore.field.SporeFieldServer.DevStats.runs);
        Path dataDir = lvl.m_7654_().m_129843_(net.minecraft.world.level.storage.LevelResource.f_78182_).resolve("data");
        // dirSize returns {file count, total bytes}, and both are 0 when the directory is missing.
        long[] fieldFiles = dirSize(dataDir.resolve("overgrown_vegetation_spore_field"));
        String msg1 = String.format("SPREADSTAT ledger=%d phase=%d lag=%d tiles=%d parcels=%d pending=%d | "
                        + "field(bg) runs=%d steps=%d avg=%.1fms max=%.1fms last=%.1fms perStep=%.1fms | "
                        + "serverThread gather avg=%.3fms max=%.3fms apply avg=%.3fms max=%.3fms | "
                        + "load=%.0fms | "
                        + "mainLockWait n=%d total=%.1fms max=%.1fms | %s | %s",
                data.overgrownLedgerSize(), data.getPhase(), fld == Long.MIN_VALUE ? -1 : clock - fld,
                SporeFieldServer.DevStats.lastTiles, SporeFieldServer.DevStats.lastParcels,
                com.veltera.overgrownvegetation.corruption.LedgerSpreadData.get(lvl.m_7654_()).pendingCount(),
                SporeFieldServer.DevStats.runs, SporeFieldServer.DevStats.steps,
                SporeFieldServer.DevStats.computeNanos / 1e6 / n,
                SporeFieldServer.DevStats.computeMaxNanos / 1e6,
                SporeFieldServer.DevStats.lastComputeNanos / 1e6,
                SporeFieldServer.DevStats.computeNanos / 1e6 / Math.max(1, SporeFieldServer.DevStats.steps),
                SporeFieldServer.DevStats.gatherNanos / 1e6 / n,
                SporeFieldServer.DevStats.gatherMaxNanos / 1e6,
                SporeFieldServer.DevStats.applyNanos / 1e6 / n,
                SporeFieldServer.DevStats.applyMaxNanos / 1e6,
                SporeFieldServer.DevStats.loadNanos / 1e6,
                SporeFieldServer.DevStats.mainLockWaits,
                SporeFieldServer.DevStats.mainLockWaitNanos / 1e6,
                SporeFieldServer.DevStats.mainLockWaitMaxNanos / 1e6,
                SporeFieldServer.devLive(), SporeFieldServer.devShape());
        // 保存分段 + 磁盘：data/ 下本模组文件大小 | 场目录 N files / 总 MB
        long saves = Math.max(1, SporeFieldServer.DevStats.saves + SporeFieldServer.DevStats.savesSkipped);
        StringBuilder modFiles = new StringBuilder();
        // If listing data/ fails, including when the directory does not exist, the exception is
        // swallowed and the module file list stays empty.
        try (var st = java.nio.file.Files.list(dataDir)) {
            // Only regular files pass this filter, so the spore field directory is left out here
            // and is reported by count and size through fieldFiles.
            st.filter(p -> p.getFileName().toString().startsWith("overgrown_vegetation") && java.nio.file.Files.isRegularFile(p))
                    .forEach(p -> modFiles.append(' ').append(p.getFileName()).append('=').append(String.format("%.2fMB", fileSize(p) / 1048576.0)));
        } catch (java.io.IOException ignored) { }
        // Heap figures use >> 20 to convert bytes to whole MB, truncating, while file sizes divide
        // by 1048576.0 to keep two decimals.
        String msg2 = String.format("SPREADSAVE fieldSave saves=%d skipped=%d lockWait avg=%.1fms max=%.1fms snapshot(serverThread) avg=%.1fms max=%.1fms tiles=%d changed=%d write(IO)=%.0fms dir=%d files %.1fMB | heap used=%dMB max=%dMB |%s",
                SporeFieldServer.DevStats.saves, SporeFieldServer.DevStats.savesSkipped,
                SporeFieldServer.DevStats.saveLockNanos / 1e6 / saves, SporeFieldServer.DevStats.saveLockMaxNanos / 1e6,
                SporeFieldServer.DevStats.saveSnapNanos / 1e6 / Math.max(1, SporeFieldServer.DevStats.saves), SporeFieldServer.DevStats.saveSnapMaxNanos / 1e6,
                SporeFieldServer.DevStats.lastSaveTiles, SporeFieldServer.DevStats.lastSaveChanged,
                SporeFieldServer.DevStats.lastWriteNanos / 1e6,
                fieldFiles[0], fieldFiles[1] / 1048576.0, heapUsed >> 20, rt.maxMemory() >> 20, modFiles);
        // Both lines go only to the caller; the false argument turns broadcasting off.
        context.getSource().m_288197_(() -> Component.m_237113_(msg1), false);
        context.getSource().m_288197_(() -> Component.m_237113_(msg2), false);
        return 1;
    }

    // SPREADDEEP：设置深度探针的采样间隔。
    static int deep(CommandContext<CommandSourceStack> context, int every) {
        // The value of every is forwarded with no range check here.
        com.veltera.overgrownvegetation.spore.field.SporeFieldServer.devDeepEvery(every);
        context.getSource().m_288197_(() -> Component.m_237113_("SPREADDEEP every=" + every), false);
        return 1;
    }

    /**
     * Takes nanoTime checkpoints between stages, and each reported figure is the gap between two
     * neighbouring checkpoints. The stages run in order: build the tag, compress-write it to a
     * temp file, snapshot the ledger, save DataStorage, then save the field.
     */
    public static int saveTest(CommandContext<CommandSourceStack> context) {
        ServerLevel overworld = context.getSource().m_81377_().m_129783_();
        PhaseData data = PhaseData.get(overworld);
        long t0 = System.nanoTime();
        CompoundTag tag = data.save(new CompoundTag(), overworld.m_9598_());
        long tBuild = System.nanoTime();
        // 把完整阶段树压缩写入临时文件，测写盘耗时与大小。
        long nbtBytes = -1;
        // On IOException, nbtBytes stays -1, so the size prints as -0.0MB; an error message is
        // sent, but the remaining stages still run.
        try {
            Path tmp = Files.createTempFile("ov-phase-savetest", ".dat");
            CompoundTag wrap = new CompoundTag();
            wrap.m_128365_("data", tag);
            NbtIo.m_128944_(wrap, tmp.toFile());
            nbtBytes = Files.size(tmp);
            // The temp file is removed as soon as its size has been read, so repeated runs do not
            // leave files behind.
            Files.deleteIfExists(tmp);
        } catch (IOException e) {
            context.getSource().m_81352_(Component.m_237113_("write failed: " + e));
        }
        // tWrite is taken even after a failed write, so compressWrite then reports the time up to
        // the failure.
        long tWrite = System.nanoTime();
        // 账本快照耗时。
        int n = data.snapshotLedger().size();
        long tClone = System.nanoTime();
        // 标脏后立即让 DataStorage 同步保存，再单独计时场保存。
        data.m_77762_();
        overworld.m_8895_().m_78151_();
        long tDataStorage = System.nanoTime();
        com.veltera.overgrownvegetation.spore.field.SporeFieldServer.devSave(overworld.m_7654_());
        long tFieldSaveDone = System.nanoTime();
        // dataStorage.save is measured from tClone, so it also covers marking data dirty.
        String msg0 = String.format("SPREADSAVETEST2 dataStorage.save=%.1fms fieldSave(serverThread)=%.1fms ledgerFlush=%s",
                (tDataStorage - tClone) / 1e6, (tFieldSaveDone - tDataStorage) / 1e6, PhaseData.lastLedgerFlush());
        // The SPREADSAVETEST2 line is sent before the per-stage SPREADSAVETEST line.
        context.getSource().m_288197_(() -> Component.m_237113_(msg0), false);
        String msg = String.format("SPREADSAVETEST ledger=%d buildTag=%.1fms compressWrite=%.1fms size=%.1fMB cloneLedger=%.1fms",
                n, (tBuild - t0) / 1e6, (tWrite - tBuild) / 1e6, nbtBytes / 1048576.0, (tClone - tWrite) / 1e6);
        context.getSource().m_288197_(() -> Component.m_237113_(msg), false);
        return 1;
    }

    /** 辅助：单个文件大小（缺失返回 0）。 */
    private static long fileSize(Path f) {
        try {
            // Directories and missing paths count as 0 bytes, and an I/O error while reading the
            // size also gives 0.
            return java.nio.file.Files.isRegularFile(f) ? java.nio.file.Files.size(f) : 0;
        } catch (java.io.IOException e) {
            return 0;
        }
    }

    /** 辅助：目录下所有文件 {个数, 总字节}（只扫一层）。 */
    private static long[] dirSize(Path dir) {
        long[] acc = new long[]{0, 0};
        // A missing path or a plain file gives {0, 0} without listing anything.
        if (!java.nio.file.Files.isDirectory(dir)) return acc;
        try (var st = java.nio.file.Files.list(dir)) {
            // Every entry is counted, including subdirectories, which add 0 bytes through
            // fileSize; nested contents are not visited.
            st.forEach(f -> { acc[0]++; acc[1] += fileSize(f); });
        } catch (java.io.IOException ignored) { }
        return acc;
    }

}
