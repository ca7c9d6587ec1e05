// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.BlockAndTintGetter (plain host stand-in, not the real class).
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

public interface BlockAndTintGetter extends BlockGetter {
    /** How much a face is darkened when drawn: top full, bottom half, the sides between. */
    default float getShade(Direction face, boolean shade) {
        if (!shade) return 1.0F;
        return switch (face) {
            case DOWN -> 0.5F;
            case UP -> 1.0F;
            case NORTH, SOUTH -> 0.8F;
            default -> 0.6F;
        };
    }

    /** Light of one kind at a position: sky light is full where the column above is open, block light is the block's own. */
    default int getBrightness(LightLayer layer, BlockPos pos) {
        if (layer == LightLayer.SKY) return skyLightAt(pos);
        return getLightEmission(pos);
    }
    default int m_45517_(LightLayer layer, BlockPos pos) { return getBrightness(layer, pos); }

    default boolean canSeeSky(BlockPos pos) { return skyLightAt(pos) >= 15; }
    default boolean m_45527_(BlockPos pos) { return canSeeSky(pos); }

    private int skyLightAt(BlockPos pos) {
        for (int y = pos.getY() + 1; y < getMaxBuildHeight(); y++) {
            if (!getBlockState(new BlockPos(pos.getX(), y, pos.getZ())).isAir()) return 0;
        }
        return 15;
    }
}
