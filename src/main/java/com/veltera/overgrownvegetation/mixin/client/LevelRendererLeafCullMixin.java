/*
 * Keeps leaf face culling current. After LevelRenderer.blockChanged, when
 * OvergrownLeavesBlock.faceCull is 2 and either the old or the new state's m_60734_ is an
 * OvergrownLeavesBlock, the corners of the surrounding box are passed to m_109494_ so neighbouring
 * leaves are rebuilt.
 */
package com.veltera.overgrownvegetation.mixin.client;

import com.veltera.overgrownvegetation.block.OvergrownLeavesBlock;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * 叶子方块变化时（{@code faceCull == 2} 模式），把周围 ±2 格标脏重建，让邻近叶子的面剔除跟着更新。
 */
@Mixin(LevelRenderer.class)
public abstract class LevelRendererLeafCullMixin {

    @Inject(method = "blockChanged", at = @At("TAIL"), require = 0)
    private void overgrownvegetation$leafCullDirty(BlockGetter level, BlockPos pos,
                                                   BlockState oldState, BlockState newState,
                                                   int flags, CallbackInfo ci) {
        // Any other faceCull value leaves blockChanged as vanilla.
        if (OvergrownLeavesBlock.faceCull != 2) return;
        if (oldState.m_60734_() instanceof OvergrownLeavesBlock
                || newState.m_60734_() instanceof OvergrownLeavesBlock) {
            // The box is pos ±2 on each axis, 5×5×5 blocks. For pos (10, 64, -3) the corners are
            // (8, 62, -5) and (12, 66, -1).
            int px = pos.m_123341_(), py = pos.m_123342_(), pz = pos.m_123343_();
            // 周围 ±2 格标脏
            ((LevelRenderer) (Object) this).m_109494_(px - 2, py - 2, pz - 2,
                    px + 2, py + 2, pz + 2);
        }
    }
}
