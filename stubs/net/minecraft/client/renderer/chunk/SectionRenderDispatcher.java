// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.chunk.SectionRenderDispatcher (plain host stand-in, not the real class).
package net.minecraft.client.renderer.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;

/** Builds and keeps the compiled chunk sections. */
public class SectionRenderDispatcher {
    /** One 16³ section of the level, as compiled for drawing. */
    public class RenderSection {
        private final BlockPos.MutableBlockPos origin = new BlockPos.MutableBlockPos(-1, -1, -1);

        public BlockPos getOrigin() { return origin; }

        /** The section's 16³ box. */
        public AABB getBoundingBox() {
            return new AABB(origin.getX(), origin.getY(), origin.getZ(), origin.getX() + 16, origin.getY() + 16, origin.getZ() + 16);
        }
    }
}
