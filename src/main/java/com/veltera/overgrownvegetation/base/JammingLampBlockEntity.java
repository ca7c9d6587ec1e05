package com.veltera.overgrownvegetation.base;

import com.veltera.overgrownvegetation.block.RepellentLampBlock;
import com.veltera.overgrownvegetation.data.DesignData;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * 信号干扰灯的方块实体：{@link JammingLamps} 的灯表只在内存里，读入的灯在第一次 tick 时补登记；
 * 未被覆盖时每 {@code jammingIntervalTicks} 给半径内在册的造物施加干扰效果。
 */
public class JammingLampBlockEntity extends BlockEntity {

    public JammingLampBlockEntity(BlockPos pos, BlockState state) {
        super(BaseBlocks.JAMMING_LAMP_ENTITY.get(), pos, state);
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state, JammingLampBlockEntity lamp) {
        if (!(level instanceof ServerLevel serverLevel) || !RepellentLampBlock.isActive(state)) {
            return;
        }
        // The lamp table is not saved, so a lamp loaded from disk registers itself here.
        if (!JammingLamps.isRegistered(level, pos)) {
            JammingLamps.register(level, pos);
        }
        int interval = Math.max(1, DesignData.defense().jammingIntervalTicks());
        // Offsetting by the position spreads lamps over the interval instead of all firing on one
        // tick.
        if (Math.floorMod(level.getGameTime() + pos.asLong(), interval) == 0) {
            JammingLamps.applyDebuffs(serverLevel, pos);
        }
    }
}
