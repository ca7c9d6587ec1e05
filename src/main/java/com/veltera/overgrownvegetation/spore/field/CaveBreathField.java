/*
 * A static, non-instantiable gateway that forwards cave breath data, ley parameters and
 * underground spore movement to SporeFieldServer, and that reads the full-strength threshold from
 * the design table.
 */
package com.veltera.overgrownvegetation.spore.field;

import com.veltera.overgrownvegetation.data.DesignData;

import it.unimi.dsi.fastutil.longs.Long2FloatOpenHashMap;

import java.util.function.Consumer;

/**
 * 洞窟由来の胞子入力を {@link SporeFieldServer} へ渡す窓口。
 * publish と spreadUnder は入力キュー経由で胞子場へ反映され、exhale は直接セルへ放出する。
 */
public final class CaveBreathField {
    private CaveBreathField() {}

    /** 胞子場の呼吸データと ley パラメータを差し替える */
    public static void publish(final Long2FloatOpenHashMap soak, final long seed, final double nearBlocks, final double germMax) {
        // All four fields are set inside one consumer, so they change together when it runs and
        // not at the moment publish is called.
        SporeFieldServer.INPUTS.add((Consumer<SporeField>) f -> {
            f.breathSoak = soak;
            f.leySeed = seed;
            f.leyNearBlocks = nearBlocks;
            f.leyGermMax = germMax;
        });
    }

    /** 地中での胞子移動を胞子場へ依頼する */
    public static void spreadUnder(final int blockX, final int blockZ, final int count, final int rangeBlocks, final double strength) {
        SporeFieldServer.INPUTS.add((Consumer<SporeField>) f -> f.moveUnder(blockX, blockZ, count, rangeBlocks, strength));
    }

    /** 指定位置のセルへ胞子を放出する */
    public static void exhale(final int blockX, final int blockZ, final double strength) {
        SporeFieldServer.emitCell(blockX, blockZ, strength);
    }

    /**
     * Read from the design table on every call instead of being cached here.
     */
    public static double fullAt() {
        return DesignData.sporeField().fullAt();
    }
}
