package com.veltera.overgrownvegetation.ecosystem.life;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.entity.StenodictyaLobataEntity;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A cocoon hanging under leaves. It grows through its stages on scheduled
 * ticks, then an adult Stenodictya emerges; broken any other way, it
 * releases a nymph.
 */
public class EcoCocoonBlock extends Block {
	/** The adult that emerges from the cocoon. */
	private static final String STENODICTYA = "stenodictya_lobata";

	/** Growth stage; the adult emerges on the tick after stage 2. */
	public static final IntegerProperty STAGE = IntegerProperty.m_61631_("stage", 0, 2);

	/** Ticks from placement to emergence, split evenly over the three steps. */
	public static final int EMERGE_TICKS = 24000;

	private static final VoxelShape[] SHAPES = {
			Block.m_49796_(5.5, 4.5, 5.0, 10.5, 16.0, 11.0),
			Block.m_49796_(5.0, 4.0, 5.0, 11.0, 16.0, 11.0),
			Block.m_49796_(4.5, 3.0, 4.5, 11.5, 16.0, 11.5)
	};

	/**
	 * Set while emerge() removes the block, so m_6810_ does not also spawn a
	 * nymph. Removal reaches m_6810_ synchronously inside level.m_7471_, hence
	 * the guard spans exactly that call.
	 */
	private static final ThreadLocal<Boolean> EMERGING = ThreadLocal.withInitial(() -> false);

	public EcoCocoonBlock(BlockBehaviour.Properties props) {
		super(props);
		this.m_49959_(this.f_49792_.m_61090_().m_61124_(STAGE, 0));
	}

	@Override
	protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
		builder.m_61104_(STAGE);
	}

	@Override
	public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
		return SHAPES[state.m_61143_(STAGE)];
	}

	@Override
	public boolean m_7898_(BlockState state, LevelReader level, BlockPos pos) {
		return level.m_8055_(pos.m_7494_()).m_204336_(BlockTags.f_13035_);
	}

	@Override
	public BlockState m_7417_(BlockState state, Direction dir, BlockState neighbor, LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
		if (dir == Direction.UP && !m_7898_(state, level, pos)) {
			return Blocks.f_50016_.m_49966_();
		}
		return super.m_7417_(state, dir, neighbor, level, pos, neighborPos);
	}

	@Override
	public void m_6807_(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean moved) {
		super.m_6807_(state, level, pos, oldState, moved);
		if (!oldState.m_60713_(this)) {
			level.m_186460_(pos, this, EMERGE_TICKS / 3);
		}
	}

	@Override
	public void m_213897_(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
		int stage = state.m_61143_(STAGE);
		if (stage < 2) {
			level.m_7731_(pos, state.m_61124_(STAGE, stage + 1), 2);
			level.m_186460_(pos, this, EMERGE_TICKS / 3);
		} else {
			emerge(level, pos);
		}
	}

	/**
	 * Removes the cocoon silently and spawns the adult Stenodictya in its
	 * place; null if the spawn failed.
	 */
	@Nullable
	public static Mob emerge(ServerLevel level, BlockPos pos) {
		EMERGING.set(true);
		try {
			level.m_7471_(pos, false);
		} finally {
			EMERGING.set(false);
		}
		level.m_8767_(net.minecraft.core.particles.ParticleTypes.f_123790_,
				pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5, 8, 0.2, 0.3, 0.2, 0.0);
		Mob adult = spawn(level, pos, STENODICTYA);
		// tell the adult where it emerged
		if (adult instanceof StenodictyaLobataEntity stenodictya) {
			stenodictya.emergeFrom(pos);
		}
		return adult;
	}

	/**
	 * Spawns the mod mob with the given path at pos, tagged ov_eco_life.
	 * Returns null if the entity is not a Mob or was not added to the level.
	 */
	@Nullable
	static Mob spawn(ServerLevel level, BlockPos pos, String path) {
		EntityType<?> type = BuiltInRegistries.f_256780_.m_7745_(OvergrownVegetation.id(path));
		if (!(type.m_20615_(level) instanceof Mob mob)) {
			return null;
		}
		mob.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_() + 0.1, pos.m_123343_() + 0.5,
				level.f_46441_.m_188501_() * 360.0F, 0.0F);
		mob.m_6518_(level, level.m_6436_(pos), MobSpawnType.CONVERSION, null, null);
		mob.m_20049_("ov_eco_life");
		return level.m_7967_(mob) ? mob : null;
	}

	@Override
	public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved) {
		// broken other than by emergence: the nymph inside escapes
		if (!newState.m_60713_(this)
				&& !EMERGING.get() && level instanceof ServerLevel server) {
			spawn(server, pos, "stenodictya_nymph");
		}
		super.m_6810_(state, level, pos, newState, moved);
	}

	@Override
	public void m_214162_(BlockState state, Level level, BlockPos pos, RandomSource random) {
		// occasional particle below the cocoon
		if (random.m_188503_(6) != 0) {
			return;
		}
		level.m_7106_(net.minecraft.core.particles.ParticleTypes.f_123790_,
				pos.m_123341_() + 0.4 + random.m_188500_() * 0.2, pos.m_123342_() + 0.35,
				pos.m_123343_() + 0.4 + random.m_188500_() * 0.2, 0.0, -0.02, 0.0);
	}
}
