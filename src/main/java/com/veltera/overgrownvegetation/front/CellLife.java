/*
 * Keeps one replaceable CellLife implementation behind get and register. NONE, which infects
 * nothing and reports View.UNKNOWN, is the default until another is registered, and again whenever
 * null is registered.
 */
package com.veltera.overgrownvegetation.front;

import net.minecraft.server.level.ServerLevel;

public interface CellLife {

    record Result(int infected, int villagers, double gain, boolean nowOvergrown) {
        public static final Result NOTHING = new Result(0, 0, 0.0, false);
    }

    Result infect(ServerLevel level, int cellX, int cellZ, int count, double gain);

    record View(int heads, int infected, boolean sparse) {

        public static final View UNKNOWN = new View(0, 0, false);

        /**
         * Heads not yet infected, floored at zero even if infected exceeds heads.
         */
        public int left() {
            return Math.max(0, heads - infected);
        }
    }

    View view(ServerLevel level, int cellX, int cellZ);

    static CellLife get() {
        return Holder.impl;
    }

    static void register(CellLife life) {
        Holder.impl = life != null ? life : NONE;
    }

    /**
     * Interface fields are always final, so the mutable slot lives in this nested class; volatile
     * makes a register on one thread visible to get on others.
     */
    final class Holder {

        static volatile CellLife impl = NONE;

        private Holder() {}
    }

    CellLife NONE = new CellLife() {

        @Override
        public Result infect(ServerLevel level, int cellX, int cellZ, int count, double gain) {
            return Result.NOTHING;
        }

        @Override
        public View view(ServerLevel level, int cellX, int cellZ) {
            return View.UNKNOWN;
        }
    };
}
