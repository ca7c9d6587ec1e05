/*
 * A falling block for burnt wasteland ground. On a random tick it reverts to dirt with a 1 in 3
 * chance, but only when its biome is neither burnt wasteland nor overgrown-like. While the block
 * above is air, its client-side animation tick sometimes adds smoke and small flames.
 */
package com.veltera.overgrownvegetation.purify;

import com.mojang.serialization.MapCodec;
import com.veltera.overgrownvegetation.registry.ModBiomes;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FallingBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/**
 * 焼けた土。焼けた荒地の地表に敷かれる落下ブロック。
 *
 * <p>焼けた荒地や植生バイオームの外では、ランダムティックで 1/3 の確率で普通の土へ戻る。
 */
public class BurntSoilBlock extends FallingBlock {
	public static final MapCodec<BurntSoilBlock> CODEC = simpleCodec(BurntSoilBlock::new);

	private static final int DUST_COLOR = 0xff34352f;

	public BurntSoilBlock(BlockBehaviour.Properties properties) {
		super(properties);
	}

	@Override
	protected MapCodec<? extends FallingBlock> codec() {
		return CODEC;
	}

	@Override
	public int getDustColor(BlockState state, BlockGetter level, BlockPos pos) {
		return DUST_COLOR;
	}

	@Override
	protected void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
		Holder<Biome> biome = level.getBiome(pos);
		// Inside these biomes the soil is kept, so burnt ground lasts as long as the biome does
		// and begins to revert only after the chunk's biome changes.
		if (biome.is(ModBiomes.BURNT_WASTELAND) || ModBiomes.isOvergrownLike(biome)) return;
		// 焼けた荒地・植生バイオームの外では、いずれ普通の土へ戻る。
		if (random.nextInt(3) == 0) {
			level.setBlock(pos, Blocks.DIRT.defaultBlockState(), Block.UPDATE_ALL);
		}
	}

	/**
	 * 上が空気なら、表面から煙と小さな炎のパーティクルをときどき立ち上らせる。
	 */
	@Override
	public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) {
		super.animateTick(state, level, pos, random);
		if (!level.getBlockState(pos.above()).isAir()) return;
		// Particles start at a random point across the top face, just above it at y + 1.02, and
		// drift slowly upward.
		double x = pos.getX() + random.nextDouble();
		double z = pos.getZ() + random.nextDouble();
		double y = pos.getY() + 1.02D;
		// Each animation tick has a 1 in 14 chance of smoke and, separately, a 1 in 90 chance of a
		// small flame.
		if (random.nextInt(14) == 0) {
			level.addParticle(ParticleTypes.SMOKE, x, y, z, 0.0D, 0.015D, 0.0D);
		}
		if (random.nextInt(90) == 0) {
			level.addParticle(ParticleTypes.SMALL_FLAME, x, y, z, 0.0D, 0.01D, 0.0D);
		}
	}
}
