/*
 * Keeps the client's list of giant trees by merging two sources: server payloads (tree origins,
 * spore and ley values, and whether the field is running) and local voxel scans (trunk axis,
 * height, crown radius and a per-height trunk Profile). accept and fromScan mutate the private
 * ENTRIES list, pairing new data with existing entries by exact origin or by horizontal distance.
 * Each then calls publish, which rebuilds the volatile snapshot that readers get from all and
 * nearest. Every public entry point first calls checkLevel, which wipes all state when the client
 * level object changes, so data never carries across worlds.
 */
package com.veltera.overgrownvegetation.client.atmosphere;

import com.veltera.overgrownvegetation.network.GiantTreesPayload;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.SectionPos;

public final class GiantTrees {

    /**
     * Horizontal distance in blocks within which a server origin and a scanned trunk base count as
     * the same tree; compared squared.
     */
    static final double MATCH = 48.0;

    /**
     * Horizontal distance within which a new scan replaces an earlier scan's entry rather than
     * adding a second tree.
     */
    private static final double SAME_AXIS = 24.0;

    /**
     * Horizontal distance from the player beyond which forgetFar drops entries.
     */
    static final double FORGET = 2048.0;

    /**
     * Trunk shape sampled every STEP blocks from baseY upward: the wood centroid per band and, for
     * each of VEINS compass directions, how far wood extends from that centroid.
     */
    public static final class Profile {

        public static final int VEINS = 8;

        public static final int STEP = 2;

        final int baseY;
        final float[] cx;
        final float[] cz;

        /**
         * Indexed [direction][band]; a value is NaN when measure found no wood-to-air edge in that
         * direction.
         */
        final float[][] radius;

        Profile(int baseY, float[] cx, float[] cz, float[][] radius) {
            this.baseY = baseY;
            this.cx = cx;
            this.cz = cz;
            this.radius = radius;
        }

        public int bands() {
            return cx.length;
        }

        public double centerX(double y) {
            return sample(cx, y);
        }

        public double centerZ(double y) {
            return sample(cz, y);
        }

        /**
         * floorMod wraps any direction index, so dir -1 reads direction 7 and dir 9 reads
         * direction 1.
         */
        public double radius(int dir, double y) {
            return sample(radius[Math.floorMod(dir, VEINS)], y);
        }

        /**
         * Each step is an eighth of a turn, so dir 2 gives π/2; measure uses the same angles,
         * which keeps radius(dir) aligned with its rays.
         */
        public static double angle(int dir) {
            return dir * (Math.PI * 2 / VEINS);
        }

        /**
         * Linear interpolation between bands, clamped to the first and last entries. With baseY
         * 64, y 67 gives f 1.5 and i 1, so the result is halfway between table[1] and table[2].
         */
        private double sample(float[] table, double y) {
            double f = (y - baseY) / (double) STEP;
            if (f <= 0) {
                return table[0];
            }
            int i = (int) f;
            if (i >= table.length - 1) {
                return table[table.length - 1];
            }
            return table[i] + (table[i + 1] - table[i]) * (f - i);
        }
    }

    public record Info(int originX, int originZ, boolean fromServer, boolean scanned,
            double axisX, double axisZ, int baseY, int topY, double crownRadius,
            int crownBottomY,
            Profile profile, float spore, float ley) {
    }

    private static final class Entry {
        int originX;
        int originZ;
        boolean fromServer;
        boolean scanned;
        double axisX;
        double axisZ;
        int baseY = Integer.MIN_VALUE;
        int topY = Integer.MIN_VALUE;
        double crownRadius;
        Profile profile;
        float spore = Float.NaN;
        float ley = Float.NaN;

        /**
         * Bottom-band trunk center when a profile exists; server-only entries fall back to their
         * block-center axis.
         */
        double baseX() {
            return profile != null ? profile.cx[0] : axisX;
        }

        double baseZ() {
            return profile != null ? profile.cz[0] : axisZ;
        }

        /**
         * crownBottomY is derived only for scanned trees: topY 200 with crownRadius 20 gives
         * trough 189 and crown base floor(177) = 177. Unscanned trees report Integer.MIN_VALUE.
         */
        Info info() {
            int crownBase = Integer.MIN_VALUE;
            if (scanned) {
                double troughY = topY - crownRadius * 0.55;
                crownBase = (int) Math.floor(troughY - 12.0);
            }
            return new Info(originX, originZ, fromServer, scanned, axisX, axisZ, baseY, topY,
                    crownRadius, crownBase, profile, spore, ley);
        }
    }

    private static final List<Entry> ENTRIES = new ArrayList<>();
    private static ClientLevel level;

    static void forget() {
        ENTRIES.clear();
        level = null;
        snapshot = List.of();
        running = false;
        heard = false;
    }
    /**
     * Replaced whole and never mutated, so a reader holding an old list keeps a consistent view.
     */
    private static volatile List<Info> snapshot = List.of();
    private static boolean running;

    /**
     * True once any payload arrived for this level; fromScan uses it to decide whether missing
     * spore and ley mean zero or unknown (NaN).
     */
    private static boolean heard;
    private GiantTrees() {
    }

    public static List<Info> all() {
        checkLevel();
        return snapshot;
    }

    /**
     * Compares squared distances to each tree's axis, radius inclusive; on equal distance the
     * later tree in the snapshot wins. Returns null when nothing lies within radius.
     */
    public static Info nearest(double x, double z, double radius) {
        Info best = null;
        double bestDist = radius * radius;
        for (Info info : all()) {
            double dx = info.axisX() - x;
            double dz = info.axisZ() - z;
            double dist = dx * dx + dz * dz;
            if (dist <= bestDist) {
                bestDist = dist;
                best = info;
            }
        }
        return best;
    }

    public static boolean fieldRunning() {
        checkLevel();
        return heard && running;
    }

    private static void checkLevel() {
        ClientLevel now = Minecraft.m_91087_().f_91073_;
        if (now != level) {
            level = now;
            ENTRIES.clear();
            snapshot = List.of();

            heard = false;
            running = false;
        }
    }

    /**
     * Entries are walked from the end so remove(i) does not shift entries not yet visited. An
     * entry first claims a payload slot with the same origin, and only if it was already from the
     * server. A scan-only entry instead claims the closest unused slot within MATCH of its trunk
     * base. The used array stops one server tree from being claimed twice.
     */
    public static void accept(GiantTreesPayload payload) {
        checkLevel();
        heard = true;
        running = payload.running();

        boolean[] used = new boolean[payload.x().length];
        for (int i = ENTRIES.size() - 1; i >= 0; i--) {
            Entry entry = ENTRIES.get(i);
            int match = -1;
            for (int s = 0; s < payload.x().length; s++) {
                if (used[s]) {
                    continue;
                }
                if (entry.fromServer && entry.originX == payload.x()[s]
                        && entry.originZ == payload.z()[s]) {
                    match = s;
                    break;
                }
            }
            if (match < 0 && !entry.fromServer && entry.scanned) {
                match = closest(payload, used, entry.baseX(), entry.baseZ());
            }
            if (match >= 0) {
                used[match] = true;
                entry.fromServer = true;
                entry.originX = payload.x()[match];
                entry.originZ = payload.z()[match];
                entry.spore = payload.spore()[match];
                entry.ley = payload.ley()[match];
            } else if (entry.scanned) {
                entry.fromServer = false;
                entry.spore = 0f;
                entry.ley = 0f;
            } else {

                // A server-only tree that the server dropped has no scan data left to keep.
                ENTRIES.remove(i);
            }
        }

        // Payload trees that no entry claimed become server-only entries whose axis is the block
        // center of the origin.
        for (int s = 0; s < payload.x().length; s++) {
            if (used[s]) {
                continue;
            }
            Entry entry = new Entry();
            entry.fromServer = true;
            entry.originX = payload.x()[s];
            entry.originZ = payload.z()[s];
            entry.axisX = entry.originX + 0.5;
            entry.axisZ = entry.originZ + 0.5;
            entry.spore = payload.spore()[s];
            entry.ley = payload.ley()[s];
            ENTRIES.add(entry);
        }
        publish();
    }

    /**
     * Squared distance from each unused payload block center; returns -1 when none is within
     * MATCH, and the later slot wins ties.
     */
    private static int closest(GiantTreesPayload payload, boolean[] used, double x, double z) {
        int best = -1;
        double bestDist = MATCH * MATCH;
        for (int s = 0; s < payload.x().length; s++) {
            if (used[s]) {
                continue;
            }
            double dx = payload.x()[s] + 0.5 - x;
            double dz = payload.z()[s] + 0.5 - z;
            double dist = dx * dx + dz * dz;
            if (dist <= bestDist) {
                bestDist = dist;
                best = s;
            }
        }
        return best;
    }

    /**
     * Scans with no top or a trunk under 16 blocks tall are ignored. A scan first replaces the
     * nearest scanned entry whose axis lies within SAME_AXIS. Failing that, it attaches to the
     * nearest server-only unscanned entry within MATCH of the profile's bottom center, so the
     * server origin and values are kept. Otherwise it becomes a new local entry.
     */
    static void fromScan(double cx, double cz, int baseY, int topY, double radius,
            Long2ObjectOpenHashMap<byte[]> sections) {
        checkLevel();
        if (topY == Integer.MIN_VALUE || topY - baseY < 16) {
            return;
        }
        Profile profile = measure(cx, cz, baseY, topY, sections);

        Entry match = null;
        double bestDist = SAME_AXIS * SAME_AXIS;
        for (Entry entry : ENTRIES) {
            if (!entry.scanned) {
                continue;
            }
            double dx = entry.axisX - cx;
            double dz = entry.axisZ - cz;
            if (dx * dx + dz * dz <= bestDist) {
                bestDist = dx * dx + dz * dz;
                match = entry;
            }
        }
        if (match == null) {
            double serverDist = MATCH * MATCH;
            for (Entry entry : ENTRIES) {
                if (entry.scanned || !entry.fromServer) {
                    continue;
                }
                double dx = entry.originX + 0.5 - profile.cx[0];
                double dz = entry.originZ + 0.5 - profile.cz[0];
                if (dx * dx + dz * dz <= serverDist) {
                    serverDist = dx * dx + dz * dz;
                    match = entry;
                }
            }
        }
        if (match == null) {
            match = new Entry();
            match.originX = (int) Math.floor(profile.cx[0]);
            match.originZ = (int) Math.floor(profile.cz[0]);
            // Once the server has spoken, a tree it did not list has zero values; before that they
            // stay NaN as unknown.
            if (heard) {
                match.spore = 0f;
                match.ley = 0f;
            }
            ENTRIES.add(match);
        }
        match.scanned = true;
        match.axisX = cx;
        match.axisZ = cz;
        match.baseY = baseY;
        match.topY = topY;
        match.crownRadius = radius;
        match.profile = profile;
        forgetFar();
        publish();
    }

    /**
     * Does nothing without a player. Server-only entries are measured from their origin block
     * center.
     */
    private static void forgetFar() {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (player == null) {
            return;
        }
        double limit = FORGET * FORGET;
        ENTRIES.removeIf(entry -> {
            double dx = entry.axisX - player.m_20185_();
            double dz = entry.axisZ - player.m_20189_();
            return dx * dx + dz * dz > limit;
        });
    }

    private static void publish() {
        List<Info> infos = new ArrayList<>(ENTRIES.size());
        for (Entry entry : ENTRIES) {
            infos.add(entry.info());
        }
        snapshot = Collections.unmodifiableList(infos);
    }

    /**
     * Each section array holds 16×16×16 bytes ordered y, then z, then x, and 1 marks wood. For
     * block (17, 35, -1) the section is (1, 2, -1) and the index is 3<<8 | 15<<4 | 1 = 1009. A
     * missing section counts as no wood.
     */
    private static boolean wood(Long2ObjectOpenHashMap<byte[]> sections, int x, int y, int z) {
        byte[] data = sections.get(SectionPos.m_123209_(x >> 4, y >> 4, z >> 4));
        return data != null && data[(y & 15) << 8 | (z & 15) << 4 | (x & 15)] == 1;
    }

    private static Profile measure(double dx, double dz, int baseY, int topY,
            Long2ObjectOpenHashMap<byte[]> sections) {
        final int reach = 12;
        // Base 64 and top 100 give 19 bands, the last at y 100.
        int bands = (topY - baseY) / Profile.STEP + 1;
        float[] cx = new float[bands];
        float[] cz = new float[bands];
        float[][] radius = new float[Profile.VEINS][bands];

        double px = dx;
        double pz = dz;
        // Bands are measured top-down, each disc search centered on the previous band's centroid,
        // starting from the scan axis. This lets the center follow a leaning trunk; a band with no
        // wood inside the radius-12 disc keeps the previous center.
        for (int band = bands - 1; band >= 0; band--) {
            int y = baseY + band * Profile.STEP;

            double sx = 0;
            double sz = 0;
            int count = 0;
            int ox = (int) Math.floor(px);
            int oz = (int) Math.floor(pz);
            for (int i = -reach; i <= reach; i++) {
                for (int j = -reach; j <= reach; j++) {
                    if (i * i + j * j > reach * reach) {
                        continue;
                    }
                    if (wood(sections, ox + i, y, oz + j)) {
                        sx += ox + i + 0.5;
                        sz += oz + j + 0.5;
                        count++;
                    }
                }
            }
            if (count > 0) {
                px = sx / count;
                pz = sz / count;
            }
            cx[band] = (float) px;
            cz[band] = (float) pz;

            for (int dir = 0; dir < Profile.VEINS; dir++) {
                double angle = Profile.angle(dir);
                double ca = Math.cos(angle);
                double sa = Math.sin(angle);
                float edge = Float.NaN;
                boolean seen = false;

                // Marches outward in half-block steps up to 20 blocks and records the first
                // distance where wood gives way to non-wood. If no wood is met, or wood never
                // ends, the edge stays NaN.
                for (double r = 0; r <= reach + 8; r += 0.5) {
                    boolean solid = wood(sections, (int) Math.floor(px + ca * r), y,
                            (int) Math.floor(pz + sa * r));
                    if (solid) {
                        seen = true;
                    } else if (seen) {
                        edge = (float) r;
                        break;
                    }
                }
                radius[dir][band] = edge;
            }
        }
        return new Profile(baseY, cx, cz, radius);
    }
}
