package com.veltera.overgrownvegetation.entity.cling;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

import org.jetbrains.annotations.Nullable;

/**
 * A node in the surface graph: the cell the crawler occupies and the face it clings to.
 *
 * <p>{@link #anchor} is the direction index of the clung face within the occupied cell, or
 * {@link #FOLIAGE} for a node inside a clingable foliage cell.</p>
 *
 * @param cell   the occupied cell
 * @param anchor {@link Direction#m_122411_()} index, or {@link #FOLIAGE}
 */
public record SurfaceNode(BlockPos cell, int anchor) {

    /** {@link #anchor} value for a node parked in a clingable foliage cell. */
    public static final int FOLIAGE = 6;

    /** {@link #anchor} value for a node with no clung face. */
    public static final int NONE = 7;

    /**
     * The search keys hash maps by node, so equality depends on the stored cell and anchor alone.
     */
    public SurfaceNode(BlockPos cell, int anchor) {
        this.cell = cell.m_7949_();
        this.anchor = anchor;
    }

    public static SurfaceNode of(BlockPos cell, Direction face) {
        return new SurfaceNode(cell, face.m_122411_());
    }

    public static SurfaceNode foliage(BlockPos cell) {
        return new SurfaceNode(cell, FOLIAGE);
    }

    /** The clung face, or {@code null} when the node has none. */
    @Nullable
    public Direction face() {
        // Indices 0 to 5 are faces. FOLIAGE (6) and NONE (7) both yield null.
        return anchor < 6 ? Direction.m_122376_(anchor) : null;
    }

    /** True when clinging to the floor. */
    public boolean isFloor() {
        // False for foliage and NONE nodes.
        return anchor == Direction.DOWN.m_122411_();
    }

    public boolean isFoliage() {
        return anchor == FOLIAGE;
    }

    @Override
    public String toString() {
        Direction f = face();
        // NONE nodes also print as "foliage".
        return cell.m_123341_() + "," + cell.m_123342_() + "," + cell.m_123343_()
            + ":" + (f != null ? f.m_122433_() : "foliage");
    }
}
