package com.veltera.overgrownvegetation.phase;

import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.data.PhaseTable;

import net.minecraft.server.level.ServerLevel;

/**
 * 阶段与段位的查询入口，以及按段位倍率计算的阶段强度。
 */
public final class PhaseStages {

    private PhaseStages() {}

    /** 当前阶段。 */
    public static int phase(ServerLevel overworld) {
        return PhaseData.get(overworld).getPhase();
    }

    public static PhaseStage stage(ServerLevel overworld) {
        return PhaseData.get(overworld).getStage();
    }

    /** 本阶段内的段位进度；阶段 < 1 时为 -1。 */
    public static double progress(ServerLevel overworld) {
        PhaseData data = PhaseData.get(overworld);
        int phase = data.getPhase();
        // -1 marks "no progress" before phase 1, matching the command and the sync payload.
        return phase < 1
            ? -1.0 : DesignData.phases().stageProgress(phase, data.getPoints());
    }

    /** 指定阶段在当前状态下的强度。 */
    public static double strength(ServerLevel overworld, int phase) {
        PhaseData data = PhaseData.get(overworld);
        return strength(DesignData.phases(), data.getPhase(), data.getStage(), phase);
    }

    /** 等同于 strength(overworld, 当前阶段)。 */
    public static double currentStrength(ServerLevel overworld) {
        PhaseData data = PhaseData.get(overworld);
        return strength(DesignData.phases(), data.getPhase(), data.getStage(), data.getPhase());
    }

    /**
     * 纯函数：阶段 < 1 或查询阶段高于当前阶段时为 0；查询当前阶段时取当前段位的倍率；
     * 查询更早的阶段时取该阶段 PEAK 段的倍率。
     */
    public static double strength(PhaseTable table, int phase, PhaseStage stage, int queried) {
        // Here phase is the current phase and queried is the one asked for; at phase 3, asking for
        // phase 2 gives phase 2's PEAK multiplier and asking for phase 4 gives 0.
        if (phase < 1 || phase < queried) return 0.0;
        if (phase == queried) return table.stageMultiplier(phase, stage);
        return table.stageMultiplier(queried, PhaseStage.PEAK);
    }
}
