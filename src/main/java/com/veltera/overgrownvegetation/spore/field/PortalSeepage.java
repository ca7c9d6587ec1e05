/*
 * For each linked portal pair in the corruption data, marks both ends' chunk cells as watched by
 * the overworld and nether spore fields. When the configured seep percent is positive, it also
 * moves a share of the nether cell's concentration into the overworld cell. The nether side is
 * queued as a removal on the nether field's INPUTS. The overworld side is added straight away
 * through emitCell.
 */
package com.veltera.overgrownvegetation.spore.field;

import com.veltera.overgrownvegetation.corruption.PortalCorruptionData;
import com.veltera.overgrownvegetation.data.DesignData;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;

public final class PortalSeepage {

    private PortalSeepage() {}

    static void afterUpdate(MinecraftServer server) {
        PortalCorruptionData data = PortalCorruptionData.get(server);
        // Packed positions alternate overworld and nether ends, and the loop's i + 1 bound skips
        // an unpaired trailing element.
        long[] pairs = data.pairs();
        if (pairs.length == 0) return;

        // Turns the configured percent into a fraction, so 5 becomes 0.05.
        double percent = DesignData.sporeField().portalSeepPercent() / 100.0;
        // pairs holds packed positions: overworld end, nether end, ...
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            BlockPos overworldTunnel = BlockPos.m_122022_(pairs[i]);
            BlockPos netherTunnel = BlockPos.m_122022_(pairs[i + 1]);
            // The arithmetic shift turns a block coordinate into a chunk coordinate and floors
            // negatives, so x = -1 gives chunk -1 and x = 31 gives chunk 1.
            int oX = overworldTunnel.m_123341_() >> 4;
            int oZ = overworldTunnel.m_123343_() >> 4;
            int nX = netherTunnel.m_123341_() >> 4;
            int nZ = netherTunnel.m_123343_() >> 4;

            SporeFieldServer.watch(oX, oZ);
            NetherSporeFieldServer.watch(nX, nZ);

            // Watching still happens when seeping is switched off.
            if (percent <= 0) continue;

            // Move a share of the nether cell's spores into the overworld cell.
            SporeFieldServer.Cell netherCell = NetherSporeFieldServer.cell(nX, nZ);
            double pct = netherCell == null ? 0 : netherCell.conc() * percent;
            if (pct > 0) {
                // Final copies are needed because the lambda captures them and runs later against
                // the nether field.
                final int fnX = nX, fnZ = nZ;
                final double fPct = pct;
                NetherSporeFieldServer.INPUTS.add(field -> field.extractAround(fnX, fnZ, 0, fPct));
                SporeFieldServer.emitCell(oX, oZ, pct);
            }
        }
    }

}
