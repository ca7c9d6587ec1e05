/*
 * Lets other code call LevelChunk's updateBlockEntityTicker and removeBlockEntityTicker by casting
 * a chunk to this interface, with one keyed by block entity and the other by position.
 */
package com.veltera.overgrownvegetation.mixin;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(LevelChunk.class)
public interface LevelChunkTickerInvoker {
    /**
     * Binds to the chunk's own updateBlockEntityTicker for the given block entity.
     */
    @Invoker("updateBlockEntityTicker")
    void overgrown_vegetation$updateBlockEntityTicker(BlockEntity blockEntity);

    @Invoker("removeBlockEntityTicker")
    void overgrown_vegetation$removeBlockEntityTicker(BlockPos pos);
}
