/*
 * Turns an optional, possibly partial Json of boxed fields into an immutable table of raid
 * settings. Every null field gets a default, and most fields are clamped into a range. The three
 * night ticks are kept in order, so nightStartTicks ≤ nightEndTicks ≤ nightLastTicks. DEFAULT is
 * built from null, so it holds only the defaults.
 */
package com.veltera.overgrownvegetation.data;

public final class AssaultTable {

    public static final class Json {
        public BaseMemoryTable.WaveJson firstRaid;
        public Integer nightStartTicks;
        public Integer nightEndTicks;

        public Double foulRadius;
        public Double foulAirPercentPerMinute;
        public Double foulDepositShare;
        public Integer foulIntervalTicks;

        public Integer breakStuckTicks;
        public Integer breakTicksBase;
        public Integer breakTicksPerHardness;
        public Double breakReach;
        public Integer hoardMaxAlive;
        public Integer hoardRefillTicks;

        public Double firstRetryPoorDays;
        public Integer nightLastTicks;
    }

    public static final AssaultTable DEFAULT = fromJson(null);

    public final BaseMemoryTable.Wave firstRaid;
    public final int nightStartTicks;
    public final int nightEndTicks;
    public final int nightLastTicks;

    public final double foulRadius;
    public final double foulAirPercentPerMinute;
    public final double foulDepositShare;
    public final int foulIntervalTicks;
    public final int breakStuckTicks;
    public final int breakTicksBase;
    public final int breakTicksPerHardness;
    public final double breakReach;
    public final int hoardMaxAlive;
    public final int hoardRefillTicks;
    public final double firstRetryPoorDays;

    private AssaultTable(Json raw) {
        // A null raw becomes an empty Json, so every field below takes its default.
        var data = raw != null ? raw : new Json();
        BaseMemoryTable.WaveJson fr = data.firstRaid;
        if (fr == null) {
            // These counts are the same values cnt would produce for a WaveJson whose fields are
            // all null. The leading 0D is fixed whatever the input says.
            this.firstRaid = new BaseMemoryTable.Wave(0D, 7, 2, 6, 0);
        } else {
            // Each count is clamped to 0..200 separately, so a partial firstRaid keeps the
            // defaults for the fields it omits.
            this.firstRaid = new BaseMemoryTable.Wave(0D,
                    cnt(fr.stageZero, 7), cnt(fr.developed, 2), cnt(fr.g2, 6), cnt(fr.g3plus, 0));
        }

        this.nightStartTicks = clampTick(data.nightStartTicks, 13_000);
        // nightEndTicks is raised to nightStartTicks when set earlier. For example, start 14000
        // and end 12000 gives an end of 14000.
        this.nightEndTicks = Math.max(this.nightStartTicks,
                clampTick(data.nightEndTicks, 15_000));
        // nn floors at 0 and this raises the result further to 4. For example, an input of 2 gives
        // 4. There is no upper bound.
        this.foulRadius = Math.max(4D, nn(data.foulRadius, 24D));
        // Only floored at 0 by nn, with no upper limit.
        this.foulAirPercentPerMinute = nn(data.foulAirPercentPerMinute, 1.0D);
        this.foulDepositShare = nn(data.foulDepositShare, 0.25D);
        this.foulIntervalTicks = Math.max(20, data.foulIntervalTicks != null ? data.foulIntervalTicks : 100);
        this.breakStuckTicks = Math.max(10, data.breakStuckTicks != null ? data.breakStuckTicks : 40);
        this.breakTicksBase = Math.max(1, data.breakTicksBase != null ? data.breakTicksBase : 60);
        this.breakTicksPerHardness = Math.max(0, data.breakTicksPerHardness != null ? data.breakTicksPerHardness : 40);
        // Clamped to 1..4, so an input of 6 gives 4.
        this.breakReach = Math.max(1D, Math.min(4D, nn(data.breakReach, 2D)));
        this.hoardMaxAlive = Math.max(1, Math.min(200, data.hoardMaxAlive != null ? data.hoardMaxAlive : 40));
        this.hoardRefillTicks = Math.max(20, data.hoardRefillTicks != null ? data.hoardRefillTicks : 200);
        // Floored at 0.005, so an input of 0 gives 0.005 rather than zero.
        this.firstRetryPoorDays = Math.max(0.005D, nn(data.firstRetryPoorDays, 0.05D));
        // Assigned last because it depends on nightEndTicks. A value earlier than the end is
        // raised to the end.
        this.nightLastTicks = Math.max(this.nightEndTicks,
                clampTick(data.nightLastTicks, 23_000));
    }

    public static AssaultTable fromJson(Json raw) {
        return new AssaultTable(raw);
    }

    private static int cnt(Integer raw, int def) {
        // Null gives the default unchanged. Any other value is clamped to 0..200.
        return raw != null ? Math.max(0, Math.min(200, raw)) : def;
    }

    private static int clampTick(Integer raw, int def) {
        // Keeps a tick within 0..23999. For example, 30000 gives 23999 and -5 gives 0. Null gives
        // the default, which is not clamped.
        return raw != null ? Math.max(0, Math.min(23_999, raw)) : def;
    }

    private static double nn(Double raw, double def) {
        // NaN, infinities and null fall back to the default. A finite negative value becomes 0 and
        // does not fall back.
        return raw != null && Double.isFinite(raw) ? Math.max(0.0D, raw) : def;
    }
}
