// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.blockentity.BrightnessCombiner (plain host stand-in, not the real class).
package net.minecraft.client.renderer.blockentity;

import it.unimi.dsi.fastutil.ints.Int2IntFunction;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.world.level.block.DoubleBlockCombiner;
import net.minecraft.world.level.block.entity.BlockEntity;

/** Light for a block that may be one half of a double block: the brighter of the two halves. */
public class BrightnessCombiner<S extends BlockEntity> implements DoubleBlockCombiner.Combiner<S, Int2IntFunction> {
    @Override
    public Int2IntFunction acceptDouble(S first, S second) {
        return packedLight -> {
            int a = LevelRenderer.m_109541_(first.getLevel(), first.getBlockPos());
            int b = LevelRenderer.m_109541_(second.getLevel(), second.getBlockPos());
            int block = Math.max(a & 0xFFFF, b & 0xFFFF);
            int sky = Math.max(a >> 16 & 0xFFFF, b >> 16 & 0xFFFF);
            return block | sky << 16;
        };
    }

    @Override
    public Int2IntFunction acceptSingle(S single) { return packedLight -> packedLight; }

    @Override
    public Int2IntFunction acceptNone() { return packedLight -> packedLight; }
}
