// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.ai.village.poi.PoiManager (plain host stand-in, not the real class).
package net.minecraft.world.entity.ai.village.poi;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Stream;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;

/** The points of interest of a level, by position. */
public class PoiManager {
    private final Map<BlockPos, PoiRecord> records = new HashMap<>();

    public PoiManager() { }
    /**
     * Replaces any record at pos with a fresh, fully free one; the real class keeps an existing
     * record of the same type.
     */
    public void add(BlockPos pos, Holder<PoiType> type) { records.put(pos.immutable(), new PoiRecord(pos, type)); }
    public void remove(BlockPos pos) { records.remove(pos); }
    /** Records whose type passes the filter within radius (a sphere) of pos, with the wanted occupancy. */
    public Stream<PoiRecord> getInRange(Predicate<Holder<PoiType>> filter, BlockPos pos, int radius, Occupancy occupancy) {
        long r2 = (long) radius * radius;
        return records.values().stream()
            .filter(r -> r.getPos().distSqr(pos) <= r2)
            .filter(r -> filter.test(r.getPoiType()))
            .filter(r -> occupancy.test.test(r));
    }
    public Stream<BlockPos> findAll(Predicate<Holder<PoiType>> filter, Predicate<BlockPos> posFilter, BlockPos pos, int radius, Occupancy occupancy) {
        return getInRange(filter, pos, radius, occupancy).map(PoiRecord::getPos).filter(posFilter);
    }
    public java.util.Optional<BlockPos> findClosest(Predicate<Holder<PoiType>> filter, Predicate<BlockPos> posFilter, BlockPos pos, int radius, Occupancy occupancy) {
        return findAll(filter, posFilter, pos, radius, occupancy).min(java.util.Comparator.comparingDouble(p -> p.distSqr(pos)));
    }
    public java.util.Optional<BlockPos> findClosest(Predicate<Holder<PoiType>> filter, BlockPos pos, int radius, Occupancy occupancy) {
        return findClosest(filter, p -> true, pos, radius, occupancy);
    }
    public java.util.Optional<BlockPos> m_27192_(Predicate<Holder<PoiType>> filter, BlockPos pos, int radius, Occupancy occupancy) { return findClosest(filter, pos, radius, occupancy); }
    public java.util.Optional<BlockPos> m_148658_(Predicate<Holder<PoiType>> filter, Predicate<BlockPos> posFilter, BlockPos pos, int radius, Occupancy occupancy) {
        return findClosest(filter, posFilter, pos, radius, occupancy);
    }
    public Stream<PoiRecord> m_27181_(Predicate<Holder<PoiType>> filter, BlockPos pos, int radius, Occupancy occupancy) { return getInRange(filter, pos, radius, occupancy); }

    public enum Occupancy {
        HAS_SPACE(PoiRecord::hasSpace), IS_OCCUPIED(PoiRecord::isOccupied), ANY(r -> true);
        final Predicate<PoiRecord> test;
        Occupancy(Predicate<PoiRecord> test) { this.test = test; }
    }
}
