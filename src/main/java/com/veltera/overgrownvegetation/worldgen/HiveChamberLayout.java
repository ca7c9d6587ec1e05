/*
 * Fills a cube of cell codes centred on the origin with one hive chamber, built entirely inside
 * the constructor in a fixed order: classify bark, shell and fill, hollow the cavity, carve the
 * chamber and its corridor, snapshot the protected cells, wind the tunnel outward, then apply
 * lining. The carving helpers share the cells and protectedCells arrays, the limitSq bound and the
 * protectActive latch, so the call order matters. markProtected must see the finished cavity,
 * chamber and corridor before carveTunnel runs, and applyLining must come last so its count
 * reflects every carved cell. The public fields are all set by the end of the constructor and read
 * back by callers.
 */
package com.veltera.overgrownvegetation.worldgen;

import java.util.function.DoubleSupplier;

/**
 * Shape of one hive chamber, builder-agnostic.
 *
 * <p>The hive is a sphere of cells centred on the origin: an outer bark layer,
 * a one-cell shell just inside the radius and fill everywhere else. A central
 * cavity is hollowed out, a wavy-rimmed chamber is carved beside it and joined
 * to the cavity by a short corridor, and a spiral tunnel runs from the chamber
 * rim out through the surface to the entrance. Fill cells bordering carved
 * space finally become lining.
 *
 * <p>All randomness comes from the supplied {@link DoubleSupplier}, so the
 * same sequence always yields the same layout.
 */
public final class HiveChamberLayout {
    /**
     * Integer radii are in cells; the entrance elevation limits are in degrees and may be given in
     * either order, since the constructor sorts them.
     */
    public record Params(
            int radius,
            int barkThickness,
            int cavityRadius,
            int chamberHalfWidth,
            int chamberHeight,

            /** Tunnel corridor cross-section radius. */
            double tunnelRadius,
            /** Corridor windiness, 0 = straight, 1 = strongly serpentine. */
            double winding,
            double tunnelTurns,
            double entranceElevationMinDeg,
            double entranceElevationMaxDeg) {}

    /**
     * Cell codes stored in cells; OUTSIDE equals the zero default of a new byte array, so cells
     * beyond the outer sphere stay OUTSIDE without being written.
     */
    public static final byte OUTSIDE = 0;
    public static final byte BARK = 1;
    public static final byte SHELL = 2;
    public static final byte FILL = 3;
    public static final byte CARVED = 4;
    public static final byte LINING = 5;

    /**
     * Shared floor level of the chamber core and the corridor, one cell below the hive centre
     * plane.
     */
    public static final int FLOOR_Y = -1;

    public final Params params;
    /**
     * Half-size of the grid: shell radius plus bark thickness, with a negative thickness treated
     * as zero.
     */
    public final int outer;
    public final int size;
    /**
     * Flat cube of side size, indexed by index(); get() is the bounds-checked reader.
     */
    public final byte[] cells;

    public final int[] chamberCenter = new int[3];
    /** Direction from the chamber toward the hive centre (radians, around Y). */
    public final double chamberFacing;
    public final double chamberAzimuth;
    /**
     * Tunnel exit point, the exit direction scaled to the shell radius and rounded, so it lies
     * near the shell rather than the bark surface.
     */
    public final int[] entrance = new int[3];
    /**
     * Spiral samples plus straight exit samples, as counted by carveTunnel.
     */
    public final int tunnelSteps;
    public final int liningCount;

    /**
     * Set by markProtected: carved cells after the corridor plus their 26 neighbours;
     * carveTunnelSphere leaves them intact once protectActive is true.
     */
    private final boolean[] protectedCells;
    /** True once the tunnel has left the chamber's surroundings; protected cells are then kept. */
    private boolean protectActive;
    /**
     * Squared carving bound; carveSphere and carveChamber skip cells beyond it, and so does the
     * tunnel except in its exit run.
     */
    private final int limitSq;

    public HiveChamberLayout(Params params, DoubleSupplier rng) {
        this.params = params;
        outer = params.radius + Math.max(0, params.barkThickness);
        size = 2 * outer + 1;
        cells = new byte[size * size * size];
        protectedCells = new boolean[cells.length];

        // Carving stays one cell inside the shell radius.
        limitSq = (params.radius - 1) * (params.radius - 1);
        int radiusSq = params.radius * params.radius;
        int outerSq = outer * outer;
        for (int x = -outer; x <= outer; x++) {
            for (int y = -outer; y <= outer; y++) {
                for (int z = -outer; z <= outer; z++) {
                    int d = x * x + y * y + z * z;
                    if (d > outerSq) {
                        continue;
                    }
                    cells[index(x, y, z)] = d > radiusSq ? BARK
                            : isShellCell(x, y, z, radiusSq)
                            ? SHELL
                            : FILL;
                }
            }
        }

        // The cavity is carved first and with no floor cut-off, so it is a full sphere.
        carveSphere(0, 0, 0, params.cavityRadius, Integer.MIN_VALUE);

        // The order of rng draws (azimuth, rim phases, lobes, elevation, side, tunnel phases)
        // fixes the layout; reordering them changes the result for the same sequence.
        double azimuth = rng.getAsDouble() * Math.PI * 2.0;
        int halfWidth = Math.max(2, params.chamberHalfWidth);
        int height = Math.max(3, params.chamberHeight);
        // Places the chamber just past the cavity; for example cavityRadius 3 and halfWidth 4 give
        // distance 8.0, and azimuth 0 puts the chamber centre at (8, -1, 0).
        double distance = params.cavityRadius + halfWidth + 1.0;
        int chamberX = (int) Math.round(Math.cos(azimuth) * distance);
        int chamberZ = (int) Math.round(Math.sin(azimuth) * distance);
        chamberCenter[0] = chamberX;
        chamberCenter[1] = FLOOR_Y;
        chamberCenter[2] = chamberZ;
        chamberAzimuth = azimuth;
        // Faces from the chamber back toward the hive centre.
        chamberFacing = Math.atan2(-chamberZ, -chamberX);

        double[] rim =
                carveChamber(chamberX, chamberZ, halfWidth, height, rng);

        // Joins chamber and cavity with a three-by-three corridor (half-width 1) as tall as the
        // chamber, running along the floor to the hive centre.
        carveCorridor(
                chamberX,
                FLOOR_Y,
                chamberZ,
                0,
                FLOOR_Y,
                0,
                1,
                height);
        // Snapshot taken before any tunnel carving, so only cavity, chamber and corridor walls are
        // protected.
        markProtected();

        double minElevation = Math.toRadians(Math.min(
                params.entranceElevationMinDeg,
                params.entranceElevationMaxDeg));
        double maxElevation = Math.toRadians(Math.max(
                params.entranceElevationMinDeg,
                params.entranceElevationMaxDeg));
        // Uniform draw between the sorted limits; equal limits give a fixed elevation.
        double elevation = minElevation +
                (maxElevation - minElevation) * rng.getAsDouble();

        // The tunnel starts on the chamber rim, a quarter turn to either side
        // of the chamber's azimuth, and winds outward in that direction.
        int side = rng.getAsDouble() < 0.5 ? 1 : -1;
        double tunnelAzimuth = azimuth + side * Math.PI / 2.0;
        // Radius measured from the chamber centre; for example halfWidth 4 and a rim of 5.2 at
        // that angle give max(3.5, 4.2) = 4.2, just inside the wavy rim.
        double startRadius = Math.max(
                halfWidth - 0.5,
                rimAt(rim, tunnelAzimuth) - 1.0);
        double startX = chamberX + Math.cos(tunnelAzimuth) * startRadius;
        double startZ = chamberZ + Math.sin(tunnelAzimuth) * startRadius;
        double[] exitDirection = new double[3];
        int steps = carveTunnel(
                startX, startZ, chamberX, chamberZ, halfWidth,
                side, elevation, exitDirection, rng);

        entrance[0] = (int) Math.round(exitDirection[0] * params.radius);
        entrance[1] = (int) Math.round(exitDirection[1] * params.radius);
        entrance[2] = (int) Math.round(exitDirection[2] * params.radius);
        tunnelSteps = steps;

        // Lining runs after all carving so the count covers the tunnel too.
        liningCount = applyLining();
    }

    /**
     * Returns -1 for coordinates outside the cube instead of throwing.
     */
    public int index(int x, int y, int z) {
        if (x < -outer || x > outer
                || y < -outer
                || y > outer
                || z < -outer
                || z > outer) {
            return -1;
        }
        // X-major layout; with outer 2 and size 5, (-2, -2, -2) maps to 0 and (2, 2, 2) to 124,
        // the last slot.
        return ((x + outer) * size + (y + outer)) * size + (z + outer);
    }

    public byte get(int x, int y, int z) {
        int i = index(x, y, z);
        return i < 0 ? OUTSIDE : cells[i];
    }

    /**
     * Only writes cells inside the outer sphere, so nothing carved ever becomes OUTSIDE space.
     */
    private void carve(int x, int y, int z) {
        int i = index(x, y, z);
        if (i >= 0 && cells[i] != OUTSIDE) {
            cells[i] = CARVED;
        }
    }

    /**
     * Scans a cube around the rounded centre and keeps cells within radius plus 0.35 of the exact
     * centre, which rounds out the voxel sphere.
     */
    private void carveSphere(double cx, double cy, double cz, double radius, int minY) {
        int extent = (int) Math.ceil(radius);
        // For radius 3 the bound is 11.2225, so the cell at offset (3, 1, 1) with squared distance
        // 11 is carved.
        double radiusSq = (radius + 0.35) * (radius + 0.35);
        int startX = (int) Math.round(cx);
        int startY = (int) Math.round(cy);
        int startZ = (int) Math.round(cz);
        for (int dx = -extent; dx <= extent; dx++) {
            for (int dy = -extent; dy <= extent; dy++) {
                for (int dz = -extent; dz <= extent; dz++) {
                    int x = startX + dx;
                    int y = startY + dy;
                    int z = startZ + dz;
                    // The limit test uses absolute coordinates, so every carved cell stays inside
                    // radius minus one from the hive centre; minY clips anything below the floor.
                    if (y < minY || x * x + y * y + z * z > limitSq) {
                        continue;
                    }
                    double ox = x - cx;
                    double oy = y - cy;
                    double oz = z - cz;
                    if (ox * ox + oy * oy + oz * oz <= radiusSq) {
                        carve(x, y, z);
                    }
                }
            }
        }
    }

    // Chambers -------------------------------------------------------------

    /**
     * Carves the chamber as a room with a wavy rim, plus a few round lobes
     * along that rim. Returns the rim profile for {@link #rimAt}.
     */
    private double[] carveChamber(
            int cx, int cz, int halfWidth, int height, DoubleSupplier rng) {
        // rim holds the base radius followed by three random phases for the harmonics in rimAt.
        double baseRadius = halfWidth + 0.8;
        double[] rim = {
            baseRadius,
            rng.getAsDouble() * Math.PI * 2.0,
            rng.getAsDouble() * Math.PI * 2.0,
            rng.getAsDouble() * Math.PI * 2.0
        };
        // The harmonics add at most 2.0, so the rim never exceeds halfWidth + 2.8, which this scan
        // extent covers.
        int extent = halfWidth + 4;
        double protectedRadiusSq = (halfWidth + 0.5) * (halfWidth + 0.5);

        // Columns inside the core are carved full height; columns in the last
        // cell before the rim get a raised floor and a lowered ceiling.
        for (int dx = -extent; dx <= extent; dx++) {
            for (int dz = -extent; dz <= extent; dz++) {
                double horizontalSq = dx * dx + dz * dz;
                boolean inCore = horizontalSq <= protectedRadiusSq;
                double angle = Math.atan2(dz, dx);
                double localRadius = rimAt(rim, angle);
                double distance = Math.sqrt(horizontalSq);
                if (!inCore && distance > localRadius) {
                    continue; // outside the rim
                }
                // Only non-core columns within one cell of the rim are shortened; for height 5 the
                // core spans y -1 to 3 and these columns y 0 to 2.
                boolean radialOpening = !inCore
                        && distance > localRadius - 1.0;
                int bottomY = radialOpening ? 0 : FLOOR_Y;
                int topY = radialOpening ? FLOOR_Y + height - 2 : FLOOR_Y + height - 1;
                for (int y = bottomY; y <= topY; y++) {
                    int x = cx + dx;
                    int z = cz + dz;
                    if (x * x + y * y + z * z > limitSq) {
                        continue;
                    }
                    carve(x, y, z);
                }
            }
        }

        // Lobes sit on the rim; any lobe reaching into the core is skipped.
        int blobCount = 2 + (int) (rng.getAsDouble() * 3.0);
        for (int i = 0; i < blobCount; i++) {
            double angle = rng.getAsDouble() * Math.PI * 2.0;
            double localRadius = rimAt(rim, angle);
            double lobeRadius = 1.4 + rng.getAsDouble() * 1.0;
            // The lobe centre sits 0.3 inside the rim along its angle, and its depth is drawn
            // between -0.4 and 0.8.
            double centerX = cx + Math.cos(angle) * (localRadius - 0.3);
            double centerZ = cz + Math.sin(angle) * (localRadius - 0.3);
            double depth = -0.4 + rng.getAsDouble() * 1.2;
            double horizontalDistance =
                    Math.hypot(centerX - cx, centerZ - cz);
            double innerEdge =
                    horizontalDistance - lobeRadius;
            // Worked example: half-width 4, rim 6.0 and lobeRadius 2.0 give 6.0 - 0.3 - 2.0 = 3.7,
            // which is below 4.5, so the lobe is skipped.
            if (innerEdge < halfWidth + 0.5) {
                continue;
            }
            // Floored at FLOOR_Y so lobes never dig below the chamber floor.
            carveSphere(centerX, depth, centerZ, lobeRadius, FLOOR_Y);
        }

        return rim;
    }

    /** Smooth three-harmonic radial profile around the vertical axis. */
    private static double rimAt(double[] rim, double angle) {
        // Amplitudes 0.9, 0.7 and 0.4 keep the result within base radius plus or minus 2.0.
        return rim[0]
                + 0.9 * Math.sin(2.0 * angle + rim[1])
                + 0.7 * Math.sin(3.0 * angle + rim[2])
                + 0.4 * Math.sin(5.0 * angle + rim[3]);
    }

    /**
     * A straight corridor of square cross-section, {@code height} cells tall
     * from its floor at each step.
     */
    private void carveCorridor(
            int fromX,
            int fromY,
            int fromZ,
            int toX,
            int toY,
            int toZ,
            int halfWidth,
            int height) {
        // Length comes from the horizontal distance only; for a chamber 8 cells away this gives 9
        // samples, one per cell.
        int length = (int) Math.ceil(Math.hypot(toX - fromX, toZ - fromZ));
        for (int step = 0; step <= length; step++) {
            // Guards the zero-length case, which carves one cross-section at the start point.
            double t = length == 0 ? 0.0 : (double) step / length;
            int x = (int) Math.round(fromX + (toX - fromX) * t);
            int z = (int) Math.round(fromZ + (toZ - fromZ) * t);
            int y = (int) Math.round(fromY + (toY - fromY) * t);
            for (int dx = -halfWidth; dx <= halfWidth; dx++) {
                for (int dz = -halfWidth; dz <= halfWidth; dz++) {
                    for (int dy = 0; dy < height; dy++) {
                        // Unlike carveSphere, this does not check limitSq; only the grid bounds
                        // and the OUTSIDE check in carve apply.
                        carve(x + dx, y + dy, z + dz);
                    }
                }
            }
        }
    }

    // Cavity tunnels --------------------------------------------------------

    /**
     * Carves a spiral tunnel from the chamber rim out through the hive surface
     * and writes the unit exit direction to {@code exitOut}. Returns the
     * number of carving steps.
     */
    private int carveTunnel(
            double startX, double startZ, int branchCenterX, int branchCenterZ,
            int branchHalfWidth, int direction,
            double entranceElevation, double[] exitOut,
            DoubleSupplier rng) {

        Params params = this.params;
        int radius = params.radius;
        // Tunnel radius is at least 1 and winding is clamped to the range 0 to 1.
        double tunnelRadius = Math.max(1.0, params.tunnelRadius);
        double winding = Math.max(0.0, Math.min(1.0, params.winding));

        // Total sweep in radians, at least a quarter turn.
        double turns = Math.PI * 2.0 * Math.max(0.25, params.tunnelTurns);
        double startAngle = Math.atan2(startZ, startX);
        double startRadius = Math.hypot(startX, startZ);
        double endAngle = startAngle + direction * turns;
        // The spiral ends three cells inside the shell radius; edgeX and endY split that end
        // radius into horizontal and vertical parts by the elevation.
        double endRadius = radius - 3.0;
        double edgeX = Math.cos(entranceElevation) * endRadius;
        double startY = 0.0;
        double endY = Math.sin(entranceElevation) * endRadius;

        // Minimum horizontal distance from the hive axis, keeping the spiral clear of the cavity
        // wall.
        double clearance = params.cavityRadius + tunnelRadius + 2.5;
        double phaseA = rng.getAsDouble() * Math.PI * 2.0;
        double phaseB = rng.getAsDouble() * Math.PI * 2.0;
        double phaseC = rng.getAsDouble() * Math.PI * 2.0;
        double amplitudeA = 0.6 + winding * 1.4;
        double amplitudeB = 0.3 + winding * 0.7;
        double amplitudeC = 0.3 + winding * 0.9;

        // Approximates path length as the arc at the average radius plus the rise; for example a
        // full turn, startRadius 8 and edgeX 17 give ceil(2π × 12.5) = 79 steps.
        int steps = (int) Math.ceil(turns * (startRadius + edgeX) * 0.5
                + Math.abs(endY - startY));
        // Horizontal distance from the chamber centre beyond which the tunnel counts as having
        // left the chamber.
        double protectRadiusSq = (branchHalfWidth + 2.0 + tunnelRadius)
                * (branchHalfWidth + 2.0 + tunnelRadius);

        // Reset so the tunnel can break into the chamber near its start, where the protected cells
        // surround the chamber.
        protectActive = false;
        int written = 0;
        double lastX = startX;
        double lastY = startY;
        double lastZ = startZ;
        for (int step = 0; step <= steps; step++) {
            double t = (double) step / steps;
            double angle = startAngle + direction * turns * t;
            // The 0.8 power moves the radius outward faster early on, and two sine wobbles scaled
            // by winding make it serpentine.
            double r = startRadius
                    + (edgeX - startRadius) * Math.pow(t, 0.8)
                    + amplitudeA * Math.sin(t * turns * 1.7 + phaseA)
                    + amplitudeB * Math.sin(t * turns * 3.3 + phaseB);
            // The smoothstep rise goes from 0 to endY, and the sin(πt) factor removes the vertical
            // wobble at both ends.
            double y = startY
                    + (endY - startY) * (t * t * (3.0 - 2.0 * t))
                    + amplitudeC * Math.sin(t * turns * 2.3 + phaseC)
                            * Math.sin(Math.PI * t);
            // The clearance floor applies first, then the sphere cap, which can pull the radius
            // back down when y is large.
            r = Math.max(clearance, r);
            // Keep the path inside a sphere of radius endRadius.
            if (r * r + y * y > endRadius * endRadius) {
                r = Math.sqrt(Math.max(0.0, endRadius * endRadius
                        - y * y));
            }
            double x = Math.cos(angle) * r;
            double z = Math.sin(angle) * r;
            // One-way latch: once set, it stays true for the rest of this tunnel.
            if (!protectActive) {
                double ex = x - branchCenterX;
                double ez = z - branchCenterZ;
                if (ex * ex + ez * ez > protectRadiusSq) {
                    protectActive = true;
                }
            }
            // Radius varies between 0.8 and 1.2 times tunnelRadius.
            double localRadius =
                    tunnelRadius * (0.8 + 0.4 * Math.abs(Math.sin(step * 0.37 + phaseC)));
            // Lifting the centre by 0.35 of the radius carves more above the path than below it.
            carveTunnelSphere(
                    x, y + localRadius * 0.35, z, localRadius,
                    branchCenterX, branchCenterZ, branchHalfWidth, false);
            lastX = x;
            lastY = y;
            lastZ = z;
            written++;
        }

        // Continue straight outward from the last point until past the bark.
        double span = Math.sqrt(lastX * lastX + lastY * lastY
                + lastZ * lastZ);
        double unitX = lastX / span;
        double unitY = lastY / span;
        double unitZ = lastZ / span;
        exitOut[0] = unitX;
        exitOut[1] = unitY;
        exitOut[2] = unitZ;
        // Runs one cell at a time to 1.5 past the outer radius; with outer 22 and span 17 that is
        // 7 spheres, at radii 18 to 24.
        int bulbSteps = (int) Math.ceil(outer + 1.5 - span);
        for (int i = 1; i <= bulbSteps; i++) {
            double sphereRadius = span + i;
            double bulbRadius = tunnelRadius * 0.95;
            // allowBulb lets these spheres pass limitSq and cut through the shell and bark.
            carveTunnelSphere(
                    unitX * sphereRadius,
                    unitY * sphereRadius + bulbRadius * 0.35,
                    unitZ * sphereRadius,
                    bulbRadius,
                    branchCenterX,
                    branchCenterZ,
                    branchHalfWidth,
                    true);
            written++;
        }
        return written;
    }

    private void carveTunnelSphere(
            double cx, double cy, double cz, double radius,
            int branchCenterX, int branchCenterZ, int branchHalfWidth,
            boolean allowBulb) {
        int extent = (int) Math.ceil(radius);
        double radiusSq = (radius + 0.35) * (radius + 0.35);
        int startX = (int) Math.round(cx);
        int startY = (int) Math.round(cy);
        int startZ = (int) Math.round(cz);
        // The cavity keeps a wall about 1.5 cells thick beyond its radius.
        double protectedRadius = params.cavityRadius + 1.5;
        double protectedSq = protectedRadius * protectedRadius;
        // The chamber column is protected horizontally at every height, not just at floor level.
        double branchProtectSq = (branchHalfWidth + 0.5) * (branchHalfWidth + 0.5);
        for (int dx = -extent; dx <= extent; dx++) {
            for (int dy = -extent; dy <= extent; dy++) {
                for (int dz = -extent; dz <= extent; dz++) {
                    int x = startX + dx;
                    int y = startY + dy;
                    int z = startZ + dz;
                    double ox = x - cx;
                    double oy = y - cy;
                    double oz = z - cz;
                    if (ox * ox + oy * oy + oz * oz > radiusSq) {
                        continue;
                    }
                    int index = index(x, y, z);
                    if (index < 0 || cells[index] == OUTSIDE) {
                        continue;
                    }
                    // Already carved cells need no write.
                    if (cells[index] == CARVED) {
                        continue;
                    }
                    int distanceSq = x * x + y * y + z * z;
                    if (!allowBulb && distanceSq > limitSq) {
                        continue;
                    }
                    if (distanceSq <= protectedSq) {
                        continue;
                    }
                    double ex = x - branchCenterX;
                    double ez = z - branchCenterZ;
                    // Protected cells block carving only after the latch is set, so the tunnel's
                    // start can still reach into the chamber.
                    if (ex * ex + ez * ez <= branchProtectSq
                            || protectActive && protectedCells[index]) {
                        continue;
                    }
                    cells[index] = CARVED;
                }
            }
        }
    }

    // Post-processing ------------------------------------------------------

    /** Marks every cell within one step of carved space as protected. */
    private void markProtected() {
        // Marks the carved cell itself as well, since the offset loops include zero.
        for (int x = -outer; x <= outer; x++) {
            for (int y = -outer; y <= outer; y++) {
                for (int z = -outer; z <= outer; z++) {
                    if (cells[index(x, y, z)] != CARVED) {
                        continue;
                    }
                    for (int dx = -1; dx <= 1; dx++) {
                        for (int dy = -1; dy <= 1; dy++) {
                            for (int dz = -1; dz <= 1; dz++) {
                                int i = index(x + dx, y + dy, z + dz);
                                if (i >= 0) {
                                    protectedCells[i] = true;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /** Turns fill cells that touch carved space into lining; returns how many. */
    private int applyLining() {
        int count = 0;
        for (int x = -outer; x <= outer; x++) {
            for (int y = -outer; y <= outer; y++) {
                for (int z = -outer; z <= outer; z++) {
                    int index = index(x, y, z);
                    // Only FILL turns to lining; SHELL and BARK keep their codes even beside
                    // carved cells.
                    if (cells[index] == FILL && touchesCarved(x, y, z)) {
                        cells[index] = LINING;
                        count++;
                    }
                }
            }
        }
        return count;
    }

    private boolean touchesCarved(int x, int y, int z) {
        for (int dx = -1; dx <= 1; dx++) {
            for (int dy = -1; dy <= 1; dy++) {
                for (int dz = -1; dz <= 1; dz++) {
                    // Checks all 26 neighbours but not the cell itself; get returns OUTSIDE beyond
                    // the grid, so edge cells need no special case.
                    if ((dx | dy | dz) != 0 && get(x + dx, y + dy, z + dz) == CARVED) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private static boolean isShellCell(int x, int y, int z, int limitSq) {
        // A cell is shell when any of its six face neighbours lies beyond the squared radius
        // passed in, which yields a one-cell-thick skin.
        return sq(x + 1, y, z) > limitSq
                || sq(x - 1, y, z) > limitSq
                || sq(x, y + 1, z) > limitSq
                || sq(x, y - 1, z) > limitSq
                || sq(x, y, z + 1) > limitSq
                || sq(x, y, z - 1) > limitSq;
    }

    private static int sq(int x, int y, int z) {
        return x * x + y * y + z * z;
    }
}
