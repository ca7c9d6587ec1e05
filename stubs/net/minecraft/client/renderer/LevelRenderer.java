// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.LevelRenderer (plain host stand-in, not the real class).
package net.minecraft.client.renderer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.state.BlockState;

public class LevelRenderer implements AutoCloseable {
    private final it.unimi.dsi.fastutil.objects.ObjectArrayList<net.minecraft.client.renderer.chunk.SectionRenderDispatcher.RenderSection> visibleSections =
            new it.unimi.dsi.fastutil.objects.ObjectArrayList<>();


    /** Packed light at a position: the larger of the block light there and the block's own glow, and the sky light. */
    public static int m_109537_(BlockAndTintGetter level, BlockState state, BlockPos pos) {
        int sky = level.getBrightness(LightLayer.SKY, pos);
        int block = Math.max(level.getBrightness(LightLayer.BLOCK, pos), state.getLightEmission());
        return LightTexture.m_109885_(block, sky);
    }
    public static int getLightColor(BlockAndTintGetter level, BlockState state, BlockPos pos) { return m_109537_(level, state, pos); }

    public static int m_109541_(BlockAndTintGetter level, BlockPos pos) { return m_109537_(level, level.getBlockState(pos), pos); }
    public static int getLightColor(BlockAndTintGetter level, BlockPos pos) { return m_109541_(level, pos); }

    /** Marks the sections covering the box for rebuilding; there are no compiled sections here. */
    public void m_109494_(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) { }
    public void setBlocksDirty(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) { m_109494_(minX, minY, minZ, maxX, maxY, maxZ); }

    /** Marks one section for rebuilding; there are no compiled sections here. */
    public void m_109770_(int sectionX, int sectionY, int sectionZ) { }

    /** Rebuilds every section (after a change to how blocks are drawn); there are no compiled sections here. */
    public void m_109818_() { }

    /** Notes a block change so the sections around it are rebuilt; there are no compiled sections here. */
    public void blockChanged(net.minecraft.world.level.BlockGetter level, BlockPos pos, BlockState oldState, BlockState newState, int flags) { }

    /** Draws the rain and snow around the camera; drawing does nothing here. */
    private void renderSnowAndRain(LightTexture lightTexture, float partialTick, double camX, double camY, double camZ) { }

    /** The sections in view, as worked out for the frame. */
    private void applyFrustum(net.minecraft.client.renderer.culling.Frustum frustum) { }

    @Override
    public void close() { }
}
