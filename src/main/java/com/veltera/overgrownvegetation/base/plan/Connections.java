package com.veltera.overgrownvegetation.base.plan;

import java.util.Map;

/**
 * Derives connectivity properties for shape blocks from their neighbours: bars and panes join
 * bars, walls and full cubes; walls join walls, bars, full cubes and fitting fence gates, and turn
 * {@code tall} under a full cube; fences join fences, full cubes and fitting fence gates.
 * Everything else passes through untouched.
 *
 * <p>{@link #resolveAll} applies this to every connecting cell of a painted canvas.
 */
public final class Connections {

    /** Reads the block-state string at a local position. */
    public interface Reader {
        String get(int x, int y, int z);
    }

    /** Whether {@link #resolve} can change this state's properties. */
    public static boolean connects(String state) {
        return Shapes.isBars(state) || Shapes.isWall(state) || Shapes.isFence(state);
    }

    /** Returns {@code state} with connectivity properties derived from its neighbours. */
    public static String resolve(String state, Reader r, int x, int y, int z) {
        if (Shapes.isBars(state)) {
            Map<String, String> p = States.props(state);
            // conn is indexed by Facing ordinal. The straight-run test expects exactly four
            // facings, with ordinals 0/2 and 1/3 opposite each other.
            for (Facing f : Facing.values()) {
                String n = r.get(x + f.dx, y, z + f.dz);
                boolean connect = Shapes.isBars(n) || Shapes.isWall(n) || Shapes.isFullCube(n);
                p.put(f.serialized(), Boolean.toString(connect));
            }
            // Only supplies a default. An existing waterlogged value is kept.
            p.putIfAbsent("waterlogged", "false");
            return States.build(States.id(state), p);
        }
        if (Shapes.isWall(state)) {
            Map<String, String> p = States.props(state);
            String above = r.get(x, y + 1, z);
            // A full cube directly above makes every connected side tall. Otherwise connected
            // sides are low.
            boolean aboveFull = Shapes.isFullCube(above);
            boolean[] conn = new boolean[4];
            for (Facing f : Facing.values()) {
                String n = r.get(x + f.dx, y, z + f.dz);
                boolean connect = Shapes.isWall(n) || Shapes.isBars(n) || Shapes.isFullCube(n)
                        || gateAccepts(n, f);
                conn[f.ordinal()] = connect;
                p.put(f.serialized(), connect ? (aboveFull ? "tall" : "low") : "none");
            }
            // A straight run: connected on exactly one pair of opposite sides.
            boolean straightA = conn[0] && conn[2] && !conn[1] && !conn[3];
            boolean straightB = conn[1] && conn[3] && !conn[0] && !conn[2];
            // Only a straight run may drop its post. Ends, corners, junctions and lone walls
            // always keep up=true.
            boolean freeSpot = straightA || straightB;
            // A wall above with its post up, or a light or wire on top, keeps this post up.
            boolean barrierAbove = Shapes.isWall(above) && "true".equals(States.prop(above, "up"));
            String aboveId = States.id(above);
            // Matches ids such as JAMMING_LAMP, floodlights and BARBED_WIRE. A wall under them
            // keeps its post.
            boolean hasTerrainTop = aboveId.contains("lantern") || aboveId.contains("torch")
                    || aboveId.contains("floodlight") || aboveId.contains("_lamp")
                    || aboveId.endsWith(":barbed_wire");
            p.put("up", Boolean.toString(!freeSpot || barrierAbove || hasTerrainTop));
            p.putIfAbsent("waterlogged", "false");
            return States.build(States.id(state), p);
        }
        if (Shapes.isFence(state)) {
            Map<String, String> p = States.props(state);
            for (Facing f : Facing.values()) {
                String n = r.get(x + f.dx, y, z + f.dz);
                boolean connect = Shapes.isFence(n) || Shapes.isFullCube(n) || gateAccepts(n, f);
                p.put(f.serialized(), Boolean.toString(connect));
            }
            p.putIfAbsent("waterlogged", "false");
            return States.build(States.id(state), p);
        }
        return state;
    }

    /** Whether a neighbour is a fence gate whose span lines up with the direction {@code f}. */
    private static boolean gateAccepts(String state, Facing f) {
        if (!Shapes.isFenceGate(state)) {
            return false;
        }
        // A missing or unknown facing gives null, and then the gate joins nothing.
        Facing gate = Facing.byName(States.prop(state, "facing"));
        // A gate facing north or south spans east–west, so it joins a neighbour only when f points
        // east or west, and vice versa.
        return gate != null && (gate.dx == 0) != (f.dx == 0);
    }

    /** Resolves every connecting cell of a painted canvas, in place. */
    public static void resolveAll(Blueprint.Builder b) {
        // Neighbour tests read ids only, which resolving never changes, so scan order does not
        // affect them. The up value read from a wall above is its resolved one, because higher
        // layers are resolved first.
        for (int y = b.h - 1; y >= 0; y--) {
            for (int z = 0; z < b.d; z++) {
                for (int x = 0; x < b.w; x++) {
                    String state = b.get(x, y, z);
                    if (connects(state)) {
                        b.set(x, y, z, resolve(state, b::get, x, y, z));
                    }
                }
            }
        }
    }

    private Connections() {
    }
}
