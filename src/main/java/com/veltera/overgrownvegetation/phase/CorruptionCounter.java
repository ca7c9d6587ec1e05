package com.veltera.overgrownvegetation.phase;

import net.minecraft.server.level.ServerLevel;

/**
 * 异化方块的累计计数：调用方上报新增的异化方块数，本类写入 {@link PhaseData}。
 */
public final class CorruptionCounter {
    private CorruptionCounter() {
    }

    /**
     * 入库新增异化方块数。无命中（{@code count <= 0}）直接忽略。
     *
     * @param level 服务端世界
     * @param count 新增的异化方块数
     */
    public static void record(ServerLevel level, long count) {
        // Zero or negative counts return before PhaseData is loaded, so empty reports write
        // nothing.
        if (count <= 0) {
            return;
        }
        PhaseData.get(level).addCorruptedBlocks(level, count);
    }
}
