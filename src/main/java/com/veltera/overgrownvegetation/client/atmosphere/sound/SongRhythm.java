package com.veltera.overgrownvegetation.client.atmosphere.sound;

import java.util.Random;

/**
 * The rhythm of singing, kept pure so it can be simulated on its own: bouts of song and silence
 * within a song, and lulls between songs. Times are in ticks, lengths are drawn in seconds.
 */
public final class SongRhythm {

    private SongRhythm() {
    }

    /** Alternating song / silence; the first switch comes after a random part of a song bout. */
    public static final class Bouts {
        private boolean singing = true;
        /**
         * -1 means not started; the first call draws from there.
         */
        private long until = -1;

        public boolean tick(long tick, Random random, float songMin, float songMax, float quietMin, float quietMax) {
            // Seconds × 20 give ticks. The first bout is a random fraction of a song: a 40 s draw
            // with nextFloat 0.5 switches after 400 ticks.
            if (this.until < 0) {
                // Join mid-song.
                this.until = tick + (long) (span(random, songMin, songMax) * random.nextFloat() * 20.0f);
            } else if (tick >= this.until) {
                // Only one switch per call, so a long gap between calls yields one switch, not
                // several.
                this.singing = !this.singing;
                this.until = tick + (long) ((this.singing ? span(random, songMin, songMax)
                        : span(random, quietMin, quietMax)) * 20.0f);
            }
            return this.singing;
        }
    }

    /** The pauses between songs; after a reset the next tick draws a fresh gap and lull. */
    public static final class Lull {
        private long start = -1;
        private long end = -1;

        public boolean tick(long tick, Random random, float gapMin, float gapMax, float lullMin, float lullMax) {
            if (this.start < 0) {
                // First call: draw the first gap and lull.
                this.start = tick + (long) (span(random, gapMin, gapMax) * 20.0f);
                this.end = this.start + (long) (span(random, lullMin, lullMax) * 20.0f);
            } else if (tick >= this.end) {
                this.start = tick + (long) (span(random, gapMin, gapMax) * 20.0f);
                this.end = this.start + (long) (span(random, lullMin, lullMax) * 20.0f);
            }
            // True for ticks in [start, end): a 180 s gap and a 30 s lull drawn at tick 0 give a
            // rest from 3600 to 4200.
            return tick >= this.start && tick < this.end;
        }

        public void reset() {
            this.start = -1;
            this.end = -1;
        }
    }

    /** A uniform draw from [min, max]; min when max is below it. */
    static float span(Random random, float min, float max) {
        // A reversed range adds nothing, giving min.
        return min + random.nextFloat() * Math.max(0.0f, max - min);
    }

    /** Simulates ten minutes per seed and prints the shares of song, lull and cricket time. */
    public static void main(String[] args) {
        final int songs = 20;
        final long ticks = 20 * 600;
        double bird = 0, quiet = 0, cricket = 0;
        int bouts = 0;
        for (int s = 0; s < songs; s++) {
            Random random = new Random(s * 7919L + 1L);
            Bouts body = new Bouts();
            Lull gap = new Lull();
            long birdTicks = 0;
            long quietTicks = 0;
            boolean wasQuiet = false;
            long burst = -1;
            long chirp = 0;
            long cricketTicks = 0;
            for (long tick = 0; tick < ticks; tick++) {
                // Gaps of 180–360 s and lulls of 30–90 s; song bouts of 20–60 s and silences of
                // 15–40 s.
                boolean rest = gap.tick(tick, random, 180, 360, 30, 90);
                // Counts each lull once, on its first tick.
                if (rest && !wasQuiet) bouts++;
                wasQuiet = rest;
                if (rest) quietTicks++;
                if (body.tick(tick, random, 20, 60, 15, 40) && !rest) birdTicks++;
                // A burst ends at its end tick or when a lull starts; the next chirp is then drawn
                // 20–60 s later.
                if (burst >= 0) {
                    if (tick < burst && !rest) cricketTicks++;
                    else {
                        burst = -1;
                        chirp = tick + (long) (span(random, 20, 60) * 20.0f);
                    }
                } else if (tick >= chirp && !rest) {
                    burst = tick + (long) (span(random, 10, 30) * 20.0f);
                }
            }
            // Each share is a fraction of the 12000 ticks and is averaged over the seeds when
            // printed.
            bird += (double) birdTicks / ticks;
            quiet += (double) quietTicks / ticks;
            cricket += (double) cricketTicks / (double) ticks;
        }
        System.out.printf("10 \u5206 \u00d7 %d \u56de: \u30b3\u30aa\u30ed\u30ae 1 \u5339\u304c\u9cf4\u3044\u3066\u3044\u308b\u5272\u5408 %.1f%% / \u51ea\u306e\u5272\u5408 %.1f%%(10 \u5206\u3042\u305f\u308a %.1f \u56de)/ \u30ad\u30ea\u30ae\u30ea\u30b9\u69d8 1 \u5339\u3076\u3093 %.1f%%%n",
                songs, 100.0 * bird / songs, 100.0 * quiet / songs, (double) bouts / songs, 100.0 * cricket / songs);
    }
}
