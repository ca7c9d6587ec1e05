/*
 * Defines two immutable Forge events, one for phase changes and one for stage changes within a
 * phase. Each carries the overworld level, the before and after values, and a natural flag
 * supplied by whoever posts it.
 */
package com.veltera.overgrownvegetation.phase;

import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.eventbus.api.Event;

/** 阶段系统对外广播的事件。 */
public final class PhaseEvents {

    /** 阶段发生变化时发出。 */
    public static final class PhaseChanged extends Event {
        private final ServerLevel overworld;
        private final int oldPhase;
        private final int newPhase;
        private final boolean natural;

        /**
         * All fields are final and assigned only here, so every listener sees the same values
         * regardless of listener order.
         */
        public PhaseChanged(ServerLevel overworld, int oldPhase, int newPhase, boolean natural) {
            this.overworld = overworld;
            this.oldPhase = oldPhase;
            this.newPhase = newPhase;
            this.natural = natural;
        }

        public ServerLevel overworld() { return overworld; }
        public int oldPhase() { return oldPhase; }
        public int newPhase() { return newPhase; }
        public boolean natural() { return natural; }

        /** 新阶段高于旧阶段即为推进。 */
        public boolean advanced() { return newPhase > oldPhase; }
    }

    /** 阶段内段位发生变化时发出。 */
    public static final class StageChanged extends Event {
        private final ServerLevel overworld;
        private final int phase;
        private final PhaseStage oldStage;
        private final PhaseStage newStage;
        private final boolean natural;

        /**
         * Both stages belong to the single phase given here. Unlike PhaseChanged there is no
         * advanced() helper, so comparing oldStage and newStage is left to the caller.
         */
        public StageChanged(ServerLevel overworld, int phase,
                            PhaseStage oldStage, PhaseStage newStage, boolean natural) {
            this.overworld = overworld;
            this.phase = phase;
            this.oldStage = oldStage;
            this.newStage = newStage;
            this.natural = natural;
        }

        public ServerLevel overworld() { return overworld; }
        public int phase() { return phase; }
        public PhaseStage oldStage() { return oldStage; }
        public PhaseStage newStage() { return newStage; }
        public boolean natural() { return natural; }
    }

    private PhaseEvents() {}
}
