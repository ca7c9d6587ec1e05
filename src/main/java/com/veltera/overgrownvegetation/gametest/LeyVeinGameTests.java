/*
 * Samples LeyVeinField's strengthAt and isVeinAt functions with a fixed SEED, and checks that the
 * field is deterministic, that it responds to the seed, how much of the area it covers, and how
 * far one connected vein region reaches. The coverage and connectivity tests both scan a 256 by
 * 256 square centred on the origin. The connectivity test first stores isVeinAt for every cell in
 * a flat array, then floods each unvisited vein cell breadth-first to measure its region. The last
 * test checks only the cell size and width values in the climax table's leyVein settings.
 * Registration hands the class to the game test registry on RegisterGameTestsEvent.
 */
package com.veltera.overgrownvegetation.gametest;

import com.veltera.overgrownvegetation.corruption.LeyVeinField;
import com.veltera.overgrownvegetation.data.ClimaxTable;
import com.veltera.overgrownvegetation.data.DesignData;

import java.util.ArrayDeque;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.event.RegisterGameTestsEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * 地脈網目({@link LeyVeinField})のゲームテスト。
 *
 * <p>{@link LeyVeinField#strengthAt} は副作用のない純粋計算だけなので、座標を振って結果を
 * 数値で検証する。「同じ座標は常に同じ」「地脈は現実的な範囲にだけ出て、しかも途切れずに
 * 長くつながる」ことを確かめる。
 *
 * <p>つながり({@link #veinsSpanManyChunks})は、広い平面を走査し、地脈が途切れずにつながる
 * 広がりを浸水フィルで測る。1 チャンクでは完結しない大きな網目になっていることを保証する回帰テスト。
 */
@GameTestHolder("overgrown_vegetation")
@PrefixGameTestTemplate(false)
public final class LeyVeinGameTests {

    /**
     * Fixed seed so every run samples the same pattern; changing it changes the coverage and
     * extent numbers the later tests check.
     */
    private static final long SEED = 123456789L;

    @Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Registration {
        @SubscribeEvent
        public static void onRegisterGameTests(RegisterGameTestsEvent event) {
            event.register(LeyVeinGameTests.class);
        }

        private Registration() {
        }
    }

    /** 同じシード・座標なら常に同じ結果、シードを変えれば別の模様になることを確認する。 */
    @GameTest(template = "gametest_empty7", timeoutTicks = 200)
    public static void fieldIsDeterministic(GameTestHelper helper) {
        for (int i = 0; i < 64; i++) {
            // Strides of 37 and 53 spread the 64 samples over x from -500 to 1831 and z from 200
            // to 3539.
            int x = i * 37 - 500;
            int z = i * 53 + 200;
            double a = LeyVeinField.strengthAt(SEED, x, z);
            double b = LeyVeinField.strengthAt(SEED, x, z);
            // Exact comparison: the same inputs must give identical doubles, not merely close
            // ones.
            if (a != b) {
                helper.fail("同じ座標で答えが変わった (" + x + ", " + z + "): " + a + " / " + b);
                return;
            }
        }
        // シードを変えたら、どこかで値が変わっていること(乱数として機能している)。
        boolean anyDifferent = false;
        // Stops at the first x where the two seeds differ; at most 256 samples along z = 0, with x
        // running from 0 to 2805.
        for (int i = 0; i < 256 && !anyDifferent; i++) {
            int x = i * 11;
            if (LeyVeinField.strengthAt(SEED, x, 0) != LeyVeinField.strengthAt(SEED + 1, x, 0)) {
                anyDifferent = true;
            }
        }
        if (!anyDifferent) {
            helper.fail("シードを変えても模様が同じ");
            return;
        }
        helper.succeed();
    }

    /**
     * 地脈が「現実的な量」あること。広い area を走査して地脈率を測り、
     * ゼロではなく全面でもない範囲に入ることを確かめる。
     */
    @GameTest(template = "gametest_empty7", timeoutTicks = 200)
    public static void coverageIsSane(GameTestHelper helper) {
        int area = 256;
        int total = area * area;
        int hits = 0;
        for (int x = 0; x < area; x++) {
            for (int z = 0; z < area; z++) {
                // Subtracting area / 2 = 128 centres the scan, so both axes run from -128 to 127.
                if (LeyVeinField.isVeinAt(SEED, x - area / 2, z - area / 2)) {
                    hits++;
                }
            }
        }
        // The cast avoids integer division; for example 6554 hits out of 65536 gives about 0.1,
        // which is inside the accepted band (above 0.001, about 66 cells, and below 0.25, 16384
        // cells).
        double ratio = hits / (double) total;
        // 下限: 地脈がほとんど出ないのは不具合。
        if (ratio <= 0.001) {
            helper.fail("地脈がほとんど無い: " + String.format("%.3f%%", ratio * 100));
            return;
        }
        // 上限: 地脈が地面の 4 分の 1 以上を埋めるなら網目ではなく面になっている。
        if (ratio >= 0.25) {
            helper.fail("地脈が地面を埋めすぎ: " + String.format("%.1f%%", ratio * 100));
            return;
        }
        helper.succeed();
    }

    /**
     * 地脈が途切れずに長くつながっていること。
     * 広い area を走査し、地脈セルを4近傍でつなぐ浸水フィルで塊ごとの X/Z の広がりを測り、
     * 最大の広がりが 1 チャンクより明確に大きいことを確かめる。
     */
    @GameTest(template = "gametest_empty7", timeoutTicks = 400)
    public static void veinsSpanManyChunks(GameTestHelper helper) {
        int area = 256; // 16チャンク四方。1チャンクでは完結しない大きさ。
        int half = area / 2;
        // Flat layout with index x * area + z, decoded again when each index is polled.
        boolean[] vein = new boolean[area * area];
        for (int x = 0; x < area; x++) {
            for (int z = 0; z < area; z++) {
                vein[x * area + z] = LeyVeinField.isVeinAt(SEED, x - half, z - half);
            }
        }
        int bestExtent = 0;
        // A cell is marked when it is queued, not when it is polled, so no cell enters the queue
        // twice and no region is measured from more than one start.
        boolean[] seen = new boolean[area * area];
        ArrayDeque<Integer> queue = new ArrayDeque<>();
        for (int start = 0; start < vein.length; start++) {
            if (!vein[start] || seen[start]) {
                continue;
            }
            // この塊の広がり(X/Zの最大到達幅)を浸水フィルで測る。
            int minX = area;
            // The starting values are outside the square, so the first polled cell replaces all
            // four bounds.
            int maxX = -1;
            int minZ = area;
            int maxZ = -1;
            seen[start] = true;
            queue.add(start);
            while (!queue.isEmpty()) {
                int idx = queue.poll();
                int x = idx / area;
                int z = idx % area;
                if (x < minX) {
                    minX = x;
                }
                if (x > maxX) {
                    maxX = x;
                }
                if (z < minZ) {
                    minZ = z;
                }
                if (z > maxZ) {
                    maxZ = z;
                }
                int[][] around = {{x - 1, z}, {x + 1, z}, {x, z - 1}, {x, z + 1}};
                for (int[] n : around) {
                    // Neighbours outside the scanned square are skipped, so a region that crosses
                    // the edge is measured only inside the scan.
                    if (n[0] < 0 || n[0] >= area || n[1] < 0 || n[1] >= area) {
                        continue;
                    }
                    int ni = n[0] * area + n[1];
                    if (vein[ni] && !seen[ni]) {
                        seen[ni] = true;
                        queue.add(ni);
                    }
                }
            }
            // The extent is max minus min on the wider axis, so a straight run of 65 cells
            // measures 64.
            int extent = Math.max(maxX - minX, maxZ - minZ);
            if (extent > bestExtent) {
                bestExtent = extent;
            }
        }
        // 最大の塊が 64 ブロック(4チャンク)以上に広がっていれば、複数チャンクを
        // またいで途切れず続く網目だと言える。
        int needed = 64;
        // Fails when even the largest region's bounding extent is shorter than 64 blocks.
        if (bestExtent < needed) {
            helper.fail("地脈のひと続きが短すぎる(" + bestExtent + " ブロック)。"
                    + "1 チャンクで完結しない巨大な網目になっていない");
            return;
        }
        helper.succeed();
    }

    /**
     * 網の目のセルが十分大きく、地脈の帯の幅がセルに対して現実的な範囲にあること。
     * 帯がセルに対して太すぎると網に見えず面に見える。
     */
    @GameTest(template = "gametest_empty7", timeoutTicks = 200)
    public static void cellSizeIsRespected(GameTestHelper helper) {
        ClimaxTable.LeyVein spec = DesignData.climax().leyVein();
        // 網の目の間隔が 64 ブロック未満だと、細かい染みに見えてしまう。
        if (spec.cellSize() < 64.0) {
            helper.fail("網目のセルが 1 チャンク級に小さい: " + spec.cellSize());
            return;
        }
        // 1 本の地脈の帯の幅が正で、網の目の間隔の 1/4 以内であること(網が詰まりすぎない)。
        if (spec.width() <= 0.0 || spec.width() > spec.cellSize() * 0.25) {
            helper.fail("地脈の幅がセルに対して不自然: 幅 " + spec.width() + " / セル " + spec.cellSize());
            return;
        }
        helper.succeed();
    }

    private LeyVeinGameTests() {
    }
}
