/*
 * Sets up three deferred registers under the mod namespace and declares the den and cocoon blocks,
 * the den block entity type and the den POI type. The block entity and POI suppliers call
 * DEN.get(), so they rely on block registration having run first. register() attaches all three
 * registers to the event bus it is given.
 */
package com.veltera.overgrownvegetation.ecosystem.life;

import com.google.common.collect.ImmutableSet;
import com.veltera.overgrownvegetation.port.registries.DeferredBlock;
import com.veltera.overgrownvegetation.port.registries.DeferredHolder;
import com.veltera.overgrownvegetation.port.registries.DeferredRegister;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.ai.village.poi.PoiType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraftforge.eventbus.api.IEventBus;

/**
 * Life-layer registries: the den and cocoon blocks, the den block entity and
 * the den POI type.
 */
public final class EcoBlocks {
	public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("overgrown_vegetation");
	public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES = DeferredRegister.create(Registries.f_256922_, "overgrown_vegetation");
	public static final DeferredRegister<PoiType> POI_TYPES = DeferredRegister.create(Registries.f_256805_, "overgrown_vegetation");

	public static final DeferredBlock<EcoDenBlock> DEN = BLOCKS.registerBlock("fallen_log_den", EcoDenBlock::new,
			BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283856_).m_60978_(2.0F).m_60918_(SoundType.f_56736_));

	/** Canopy cocoon: no collision, destroyed when pushed. */
	public static final DeferredBlock<EcoCocoonBlock> COCOON = BLOCKS.registerBlock("canopy_cocoon", EcoCocoonBlock::new,
			BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283919_).m_60978_(0.2F)
					.m_60918_(SoundType.f_56745_).m_60955_().m_278166_(PushReaction.DESTROY));

	/**
	 * The block entity type is valid only on the den block, and it is built with a null data-fixer
	 * type.
	 */
	public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<EcoDenBlockEntity>> DEN_BE =
			BLOCK_ENTITIES.register("fallen_log_den", () -> BlockEntityType.Builder
					.m_155273_(EcoDenBlockEntity::new, new Block[]{DEN.get()}).m_58966_(null));

	/**
	 * The POI takes in every block state of the den block, with 0 max tickets and a valid range of
	 * 1.
	 */
	public static final DeferredHolder<PoiType, PoiType> DEN_POI = POI_TYPES.register("fallen_log_den",
			() -> new PoiType(ImmutableSet.copyOf(DEN.get().m_49965_().m_61056_()), 0, 1));

	public static void register(IEventBus bus) {
		// Blocks are attached first, since the block entity and POI suppliers both resolve DEN.
		BLOCKS.register(bus);
		BLOCK_ENTITIES.register(bus);
		POI_TYPES.register(bus);
	}

	private EcoBlocks() {
	}
}
