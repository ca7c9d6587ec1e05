// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.ai.village.poi.PoiRecord (plain host stand-in, not the real class).
package net.minecraft.world.entity.ai.village.poi;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;

public class PoiRecord {
    private final BlockPos pos;
    private final Holder<PoiType> poiType;
    /**
     * Nothing here changes freeTickets, so isOccupied stays false; the real class acquires and
     * releases tickets.
     */
    private int freeTickets;

    public PoiRecord(BlockPos pos, Holder<PoiType> type) { this.pos = pos.immutable(); this.poiType = type; this.freeTickets = type.value().maxTickets(); }
    public BlockPos getPos() { return pos; }
    public BlockPos m_27257_() { return getPos(); }
    public Holder<PoiType> getPoiType() { return poiType; }
    public boolean hasSpace() { return freeTickets > 0; }
    public boolean isOccupied() { return freeTickets != poiType.value().maxTickets(); }
}
