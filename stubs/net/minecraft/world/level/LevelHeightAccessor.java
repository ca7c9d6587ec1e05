// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.LevelHeightAccessor (plain host stand-in, not the real class).
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

/** Build height of a level or chunk; the two names of getHeight/getMinBuildHeight call each other, implement one. */
public interface LevelHeightAccessor {
    static LevelHeightAccessor create(int minY, int height) {
        return new LevelHeightAccessor() {
            @Override public int getHeight() { return height; }
            @Override public int getMinBuildHeight() { return minY; }
        };
    }

    /**
     * Neither height method must be overridden here: a class that overrides neither recurses until
     * StackOverflowError on the first call. The public interface leaves both abstract, so such a
     * class would not compile there.
     */
    default int getHeight() { return m_141928_(); }
    default int m_141928_() { return getHeight(); }
    default int getMinBuildHeight() { return m_141937_(); }
    default int m_141937_() { return getMinBuildHeight(); }

    default int getMaxBuildHeight() { return getMinBuildHeight() + getHeight(); }
    default int m_151558_() { return getMaxBuildHeight(); }
    default int getSectionsCount() { return getMaxSection() - getMinSection(); }
    default int m_151559_() { return getSectionsCount(); }
    default int getMinSection() { return getMinBuildHeight() >> 4; }
    default int m_151560_() { return getMinSection(); }
    default int getMaxSection() { return ((getMaxBuildHeight() - 1) >> 4) + 1; }
    default int m_151561_() { return getMaxSection(); }
    default boolean isOutsideBuildHeight(BlockPos pos) { return isOutsideBuildHeight(pos.getY()); }
    default boolean m_151570_(BlockPos pos) { return isOutsideBuildHeight(pos); }
    default boolean isOutsideBuildHeight(int y) { return y < getMinBuildHeight() || y >= getMaxBuildHeight(); }
    default boolean m_151562_(int y) { return isOutsideBuildHeight(y); }
    default int getSectionIndex(int y) { return getSectionIndexFromSectionY(y >> 4); }
    default int m_151564_(int y) { return getSectionIndex(y); }
    default int getSectionIndexFromSectionY(int sectionY) { return sectionY - getMinSection(); }
    default int m_151566_(int sectionY) { return getSectionIndexFromSectionY(sectionY); }
    default int getSectionYFromSectionIndex(int index) { return index + getMinSection(); }
    default int m_151568_(int index) { return getSectionYFromSectionIndex(index); }
}
