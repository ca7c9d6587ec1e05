/*
 * Holds push-back tuning values as nested groups of public, mutable fields whose defaults come
 * from their initialisers; DEFAULT is one shared instance built with those defaults.
 */
package com.veltera.overgrownvegetation.corruption.pushback;

/**
 * 押し返しの調整値。
 */
public final class PushBackTable {

    public static final PushBackTable DEFAULT = new PushBackTable();

    public Shrink shrink = new Shrink();
    public Vent vent = new Vent();
    public Ring ring = new Ring();
    public Fire fire = new Fire();
    public Spray spray = new Spray();
    public Absent absent = new Absent();

    public static final class Shrink {
        /** 地面の汚染の割合がこれ未満なら台帳から外す */
        public double threshold = 0.3;
        public double graceDays = 1.0;
        public int recheckSeconds = 10;
        public int chunksPerTick = 4;
        /**
         * The pushback command passes it to LedgerShrink.groundShare as the second argument.
         */
        public int minColumns = 32;
    }

    public static final class Vent {
        public double noSproutRadiusChunks = 2;
        public int spareFilters = 4;
        public int cloggedSlots = 4;
    }

    public static final class Ring {
        public int bandHits = 16;
        public int bandHitCooldownSeconds = 60;
        /** 杭のバッファ（FE） */
        public int stakeBuffer = 10000;
        /** 杭が常時消費する FE（毎tick） */
        public int stakeFePerTick = 2;
        /**
         * Also sets the stake's slack, 2 × max(stakeFePerBlock, stakeFePerTick), which is 40 FE
         * with these defaults.
         */
        public int stakeFePerBlock = 20;
        /**
         * The stake's status message shows it cast to an int, 12.
         */
        public double stakeRadius = 12.0;
        public int below = 8;
        public int above = 24;
    }

    public static final class Fire {
        /** 焼けてから復帰するまでの日数 */
        public double burntDays = 1.0;
    }

    public static final class Spray {
        public double radius = 4;
        public double reviveDays = 1.0;
    }

    public static final class Absent {
        public int supplyWindowSeconds = 60;
        /** 杭の支払いの平均を取り直すのに要る区間の最短秒数 */
        public int stakePayMinSeconds = 30;
    }
}
