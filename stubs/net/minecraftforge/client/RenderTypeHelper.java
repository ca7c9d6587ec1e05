// Stand-in for Forge 1.20.1's net.minecraftforge.client.RenderTypeHelper (plain host stand-in, not the real class).
package net.minecraftforge.client;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.Sheets;

public final class RenderTypeHelper {
    /** The entity render type for drawing a block model outside the level; the stand-in host draws nothing. */
    public static RenderType getEntityRenderType(RenderType chunkRenderType, boolean cull) {
        return Sheets.cutoutBlockSheet();
    }
}
