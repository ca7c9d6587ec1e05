package com.veltera.overgrownvegetation.organ;

/**
 * One generated block of an organ, as an offset from the organ's anchor.
 */
public record OrganCell(int x, int y, int z, Part part) {
    /**
     * Each part is placed as its own block kind when the organ is built.
     */
    public enum Part { VINE, OVERGROWN, GLAND }
}
