package com.veltera.overgrownvegetation.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A pillar stem that now and then gives off particles from the sides of the lowest block of an
 * upright column.
 */
public class StrangledStemBlock extends RotatedPillarBlock {
    public StrangledStemBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public void m_214162_(BlockState state, Level level, BlockPos pos, RandomSource random) {
        // Only upright columns emit, and only on about one animate tick in twelve.
        if (state.m_61143_(f_55923_) != Direction.Axis.Y || random.m_188503_(12) != 0) return;
        if (level.m_8055_(pos.m_7495_()).m_60713_(this)) return; // only the lowest block of a column emits
        Direction out = Direction.Plane.HORIZONTAL.m_235690_(random);
        // 0.55 puts the particle just outside the chosen face. The ±0.3 jitter applies only along
        // that face, e.g. facing east gives x + 1.05 with z spread ±0.3.
        double x = pos.m_123341_() + 0.5 + out.m_122429_() * 0.55 + (random.m_188500_() - 0.5) * 0.6 * Math.abs(out.m_122431_());
        double z = pos.m_123343_() + 0.5 + out.m_122431_() * 0.55 + (random.m_188500_() - 0.5) * 0.6 * Math.abs(out.m_122429_());
        // Height is 0.2 to 0.7 above the block's bottom.
        double y = pos.m_123342_() + 0.2 + random.m_188500_() * 0.5;
        level.m_7106_(ParticleTypes.f_123803_, x, y, z, 0, 0, 0);
    }
}
