package com.veltera.overgrownvegetation.siege;

import com.veltera.overgrownvegetation.config.OvergrownVegetationConfig;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

/**
 * Pure, world-free geometry of the beam shield panel: ray-vs-panel blocking and the collision boxes.
 *
 * <h2>Frame</h2> with azimuth {@code a}, the panel normal is {@link CannonBallistics#direction direction}({@code 0}, a) = (sin a, 0, -cos a) and its face axis is {@code direction(0, a + 90)}.
 */
public final class BeamShieldGeometry {

    /**
     * Panel face width, in nominal units ({@link #scale() s = 1}).
     */
    public static final double PANEL_WIDTH_UNITS = 48;
    /**
     * Glass bottom edge, in units.
     */
    public static final double PANEL_BOTTOM_UNITS = 6;
    /**
     * Height of one animation stage, in units.
     */
    public static final double STAGE_HEIGHT_UNITS = 30;
    /**
     * Stage rise, in units.
     */
    public static final double STAGE_RISE = 26;
    /**
     * Glass top edge, in units.
     */
    public static final double PANEL_TOP_UNITS = 88;
    /**
     * Panel dimensions in blocks (3 x 5.5 at nominal scale).
     */
    public static final double PANEL_WIDTH = PANEL_WIDTH_UNITS / 16.0;
    /**
     * At scale 1 the glass spans 0.375 to 5.5 blocks above the block's bottom, and the panel is 3
     * blocks wide.
     */
    public static final double PANEL_BOTTOM = PANEL_BOTTOM_UNITS / 16.0;
    public static final double PANEL_TOP = PANEL_TOP_UNITS / 16.0;
    // The panel is a single plane with no thickness.

    /**
     * Global collision-box scale.
     */
    public static double scale() {
        return OvergrownVegetationConfig.COMMON.shieldScale.get();
    }

    /**
     * The plane's unit normal.
     */
    public static Vec3 normal(double azimuthDeg) {
        return CannonBallistics.direction(0, azimuthDeg);
    }

    /**
     * The plane's face axis in world space.
     */
    public static Vec3 right(double azimuthDeg) {
        return CannonBallistics.direction(0, azimuthDeg + 90);
    }

    /**
     * World anchor on the plane: {@code pos}'s bottom-center lifted by the scaled bottom edge.
     */
    public static Vec3 panelBase(BlockPos pos, double azimuthDeg) {
        // At scale 1 the anchor sits 0.375 blocks above the block's bottom centre. This puts it on
        // the glass's bottom edge.
        return Vec3.atBottomCenterOf(pos).add(0, PANEL_BOTTOM * scale(), 0);
    }

    /**
     * Whether a ray crosses the panel plane, inside its face width, between the scaled bottom and top edges.
     */
    public static boolean blocks(BlockPos pos, double azimuthDeg, Vec3 startWorld, Vec3 endWorld) {
        double s = scale();
        Vec3 o = panelBase(pos, azimuthDeg);
        Vec3 n = normal(azimuthDeg);
        double d0 = startWorld.subtract(o).dot(n);
        double d1 = endWorld.subtract(o).dot(n);
        // A point exactly on the plane counts as the negative side. A segment from d0 = 0 to d1 >
        // 0 therefore still counts as crossing.
        if (d0 == d1 || (d0 > 0) == (d1 > 0)) return false; // parallel, or not separated by the plane
        // With opposite signs this lies in 0..1. For example, d0 = 2 and d1 = -1 give t = 2/3.
        double t = d0 / (d0 - d1); // crossing fraction along start→end
        if (t < 0 || t > 1) return false;                            // crossing outside this step
        Vec3 hit = startWorld.add(endWorld.subtract(startWorld).scale(t));
        // Half-width check along the face, then height above the block's bottom.
        if (Math.abs(hit.subtract(o).dot(right(azimuthDeg))) > PANEL_WIDTH * s * 0.5) return false;
        // Height is measured from the block's bottom, not from the anchor, so both edges are
        // compared at their full scaled height.
        double h = hit.y - Vec3.atBottomCenterOf(pos).y;
        return h >= PANEL_BOTTOM * s && h <= PANEL_TOP * s;
    }

    /**
     * Handle click zone in body-local blocks.
     */
    public static final SiegeStructureShape.Box HANDLE_ZONE = new SiegeStructureShape.Box(-2.0, -0.85, 0.4, 1.5, -1.7, -0.3);
    /**
     * Button click zone in body-local blocks.
     */
    public static final SiegeStructureShape.Box BUTTON_ZONE = new SiegeStructureShape.Box(-2.0, -0.85, 0.4, 1.1, 0.3, 1.1);

    /**
     * Collision boxes in body-local blocks. {@code bladeGrowth} extends the panel box; at full growth it reaches {@link #PANEL_TOP_UNITS}.
     */
    public static List<SiegeStructureShape.Box> collisionBoxes(float bladeGrowth) {
        // The panel box top is (36 + 52 * growth) / 16. Growth 0 gives 2.25 blocks and growth 1
        // gives 5.5, matching PANEL_TOP_UNITS.
        return List.of(
                new SiegeStructureShape.Box(-30 / 16.0, 0, 0, 6 / 16.0, -26 / 16.0, 26 / 16.0),
                new SiegeStructureShape.Box(0, 5 / 16.0, 0, 11 / 16.0, -26 / 16.0, 26 / 16.0),
                new SiegeStructureShape.Box(-30 / 16.0, 5 / 16.0, 0, 12 / 16.0, -26 / 16.0, -22 / 16.0),
                new SiegeStructureShape.Box(-30 / 16.0, 5 / 16.0, 0, 12 / 16.0, 22 / 16.0, 26 / 16.0),
                new SiegeStructureShape.Box(-26 / 16.0, -19 / 16.0, 6 / 16.0, 15 / 16.0, -14 / 16.0, -7 / 16.0),
                new SiegeStructureShape.Box(-26 / 16.0, -19 / 16.0, 6 / 16.0, 13 / 16.0, 7 / 16.0, 14 / 16.0),
                // the panel itself, growing with the deployment
                new SiegeStructureShape.Box(-3 / 16.0, 3 / 16.0, 6 / 16.0, (36.0 + 52.0 * bladeGrowth) / 16.0, -24 / 16.0, 24 / 16.0));
    }

    /**
     * Block template for the collision boxes at full growth.
     */
    public static List<BlockPos> template() {
        // Full growth is used so the template covers the panel at its tallest.
        return SiegeStructureShape.template(collisionBoxes(1f), scale(), 4, 6);
    }

    private BeamShieldGeometry() {
    }
}
