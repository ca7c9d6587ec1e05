/*
 * Registers the mod's block entity types in one deferred register, each pairing a block entity
 * constructor reference with the block or blocks from ModBlocks it belongs to. Each supplier looks
 * up its ModBlocks entry only when it runs, not when this class loads, so the blocks are resolved
 * at registration time. All entries use the same builder chain ending in m_58966_(null).
 * SPORE_DEVICE is the only one given two blocks.
 */
package com.veltera.overgrownvegetation.registry;

import com.veltera.overgrownvegetation.block.ArboraEggBlockEntity;
import com.veltera.overgrownvegetation.block.ArboraStoragePodBlockEntity;
import com.veltera.overgrownvegetation.block.BeamShieldBlockEntity;
import com.veltera.overgrownvegetation.block.BlightFernRootedBlockEntity;
import com.veltera.overgrownvegetation.block.CorruptedLianaBlockEntity;
import com.veltera.overgrownvegetation.block.DecontaminatorBlockEntity;
import com.veltera.overgrownvegetation.block.FactorExtractorBlockEntity;
import com.veltera.overgrownvegetation.block.GunTurretBlockEntity;
import com.veltera.overgrownvegetation.block.LithopleuraHuskBlockEntity;
import com.veltera.overgrownvegetation.block.OvergrownBarrelBlockEntity;
import com.veltera.overgrownvegetation.block.OvergrownChestBlockEntity;
import com.veltera.overgrownvegetation.block.OvergrownHuskBlockEntity;
import com.veltera.overgrownvegetation.block.ResearchTableBlockEntity;
import com.veltera.overgrownvegetation.block.SiegeCannonBlockEntity;
import com.veltera.overgrownvegetation.block.SporeDeviceBlockEntity;
import com.veltera.overgrownvegetation.block.SporeNodeBlockEntity;
import com.veltera.overgrownvegetation.block.SporeVentBlockEntity;
import com.veltera.overgrownvegetation.port.registries.DeferredHolder;
import com.veltera.overgrownvegetation.port.registries.DeferredRegister;
import com.veltera.overgrownvegetation.td.TargetBlockEntity;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraftforge.eventbus.api.IEventBus;

/**
 * Block entity types.
 */
public final class ModBlockEntities {
    /**
     * Uses the overgrown_vegetation namespace, so each string below becomes the path of an
     * overgrown_vegetation id.
     */
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITY_TYPES =
            DeferredRegister.create(Registries.f_256922_, "overgrown_vegetation");

    /**
     * Named for the overgrown liana but builds CorruptedLianaBlockEntity, so code expecting this
     * type must use that class; ModBlocks.OVERGROWN_LIANA.get() runs only inside the supplier.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<CorruptedLianaBlockEntity>> OVERGROWN_LIANA =
            BLOCK_ENTITY_TYPES.register(
                    "overgrown_liana",
                    () -> BlockEntityType.Builder.m_155273_(CorruptedLianaBlockEntity::new, ModBlocks.OVERGROWN_LIANA.get())
                            .m_58966_(null));

    /**
     * Bound to ModBlocks.BLIGHT_FERN_ROOTED alone, with its get() deferred into the supplier like
     * every entry here.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<BlightFernRootedBlockEntity>> BLIGHT_FERN_ROOTED =
            BLOCK_ENTITY_TYPES.register(
                    "blight_fern_rooted",
                    () -> BlockEntityType.Builder.m_155273_(BlightFernRootedBlockEntity::new, ModBlocks.BLIGHT_FERN_ROOTED.get())
                            .m_58966_(null));

    /**
     * A type of its own, separate from LITHOPLEURA_HUSK below, each husk having its own block
     * entity class and block.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<OvergrownHuskBlockEntity>> OVERGROWN_HUSK =
            BLOCK_ENTITY_TYPES.register(
                    "overgrown_husk",
                    () -> BlockEntityType.Builder.m_155273_(OvergrownHuskBlockEntity::new, ModBlocks.OVERGROWN_HUSK.get())
                            .m_58966_(null));

    /**
     * Chest and barrel are distinct types with their own classes and blocks, registered apart
     * rather than shared the way SPORE_DEVICE serves two blocks.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<OvergrownChestBlockEntity>> OVERGROWN_CHEST =
            BLOCK_ENTITY_TYPES.register(
                    "overgrown_chest",
                    () -> BlockEntityType.Builder.m_155273_(OvergrownChestBlockEntity::new, ModBlocks.OVERGROWN_CHEST.get())
                            .m_58966_(null));

    /**
     * Bound only to ModBlocks.OVERGROWN_BARREL, so placing another block does not create this
     * block entity through this type.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<OvergrownBarrelBlockEntity>> OVERGROWN_BARREL =
            BLOCK_ENTITY_TYPES.register(
                    "overgrown_barrel",
                    () -> BlockEntityType.Builder.m_155273_(OvergrownBarrelBlockEntity::new, ModBlocks.OVERGROWN_BARREL.get())
                            .m_58966_(null));

    /**
     * The egg and the storage pod below each get their own type rather than sharing one.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<ArboraEggBlockEntity>> ARBORA_EGG =
            BLOCK_ENTITY_TYPES.register(
                    "arbora_egg",
                    () -> BlockEntityType.Builder.m_155273_(ArboraEggBlockEntity::new, ModBlocks.ARBORA_EGG.get())
                            .m_58966_(null));

    /**
     * ArboraStoragePodBlockEntity is tied to ModBlocks.ARBORA_STORAGE_POD only.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<ArboraStoragePodBlockEntity>> ARBORA_STORAGE_POD =
            BLOCK_ENTITY_TYPES.register(
                    "arbora_storage_pod",
                    () -> BlockEntityType.Builder.m_155273_(ArboraStoragePodBlockEntity::new, ModBlocks.ARBORA_STORAGE_POD.get())
                            .m_58966_(null));

    /**
     * The second husk type, bound to ModBlocks.LITHOPLEURA_HUSK under the id lithopleura_husk.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<LithopleuraHuskBlockEntity>> LITHOPLEURA_HUSK =
            BLOCK_ENTITY_TYPES.register(
                    "lithopleura_husk",
                    () -> BlockEntityType.Builder.m_155273_(LithopleuraHuskBlockEntity::new, ModBlocks.LITHOPLEURA_HUSK.get())
                            .m_58966_(null));

    /**
     * Spore node and spore vent are separate types, each tied to its own ModBlocks entry.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<SporeNodeBlockEntity>> SPORE_NODE =
            BLOCK_ENTITY_TYPES.register(
                    "spore_node",
                    () -> BlockEntityType.Builder.m_155273_(SporeNodeBlockEntity::new, ModBlocks.SPORE_NODE.get())
                            .m_58966_(null));

    /**
     * SporeVentBlockEntity is bound only to ModBlocks.SPORE_VENT.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<SporeVentBlockEntity>> SPORE_VENT =
            BLOCK_ENTITY_TYPES.register(
                    "spore_vent",
                    () -> BlockEntityType.Builder.m_155273_(SporeVentBlockEntity::new, ModBlocks.SPORE_VENT.get())
                            .m_58966_(null));

    /**
     * GunTurretBlockEntity is bound only to ModBlocks.GUN_TURRET.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<GunTurretBlockEntity>> GUN_TURRET =
            BLOCK_ENTITY_TYPES.register(
                    "gun_turret",
                    () -> BlockEntityType.Builder.m_155273_(GunTurretBlockEntity::new, ModBlocks.GUN_TURRET.get())
                            .m_58966_(null));

    /**
     * TargetBlockEntity comes from the td package rather than block, but is registered here like
     * the others, bound to ModBlocks.TARGET_BLOCK.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<TargetBlockEntity>> TARGET_BLOCK =
            BLOCK_ENTITY_TYPES.register(
                    "target_block",
                    () -> BlockEntityType.Builder.m_155273_(TargetBlockEntity::new, ModBlocks.TARGET_BLOCK.get())
                            .m_58966_(null));

    /**
     * The purifier and the diffuser share this one block entity; the block's kind tells them
     * apart.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<SporeDeviceBlockEntity>> SPORE_DEVICE =
            BLOCK_ENTITY_TYPES.register(
                    "spore_device",
                    () -> BlockEntityType.Builder.m_155273_(SporeDeviceBlockEntity::new, ModBlocks.SPORE_PURIFIER.get(), ModBlocks.SPORE_DIFFUSER.get())
                            .m_58966_(null));

    /**
     * DecontaminatorBlockEntity has its own type, separate from the shared SPORE_DEVICE above.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<DecontaminatorBlockEntity>> DECONTAMINATOR =
            BLOCK_ENTITY_TYPES.register(
                    "decontaminator",
                    () -> BlockEntityType.Builder.m_155273_(DecontaminatorBlockEntity::new, ModBlocks.DECONTAMINATOR.get())
                            .m_58966_(null));

    /**
     * FactorExtractorBlockEntity is tied to ModBlocks.FACTOR_EXTRACTOR only.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<FactorExtractorBlockEntity>> FACTOR_EXTRACTOR =
            BLOCK_ENTITY_TYPES.register(
                    "factor_extractor",
                    () -> BlockEntityType.Builder.m_155273_(FactorExtractorBlockEntity::new, ModBlocks.FACTOR_EXTRACTOR.get())
                            .m_58966_(null));

    /**
     * ResearchTableBlockEntity is tied to ModBlocks.RESEARCH_TABLE only.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<ResearchTableBlockEntity>> RESEARCH_TABLE =
            BLOCK_ENTITY_TYPES.register(
                    "research_table",
                    () -> BlockEntityType.Builder.m_155273_(ResearchTableBlockEntity::new, ModBlocks.RESEARCH_TABLE.get())
                            .m_58966_(null));

    /**
     * SiegeCannonBlockEntity is tied to ModBlocks.SIEGE_CANNON only.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<SiegeCannonBlockEntity>> SIEGE_CANNON =
            BLOCK_ENTITY_TYPES.register(
                    "siege_cannon",
                    () -> BlockEntityType.Builder.m_155273_(SiegeCannonBlockEntity::new, ModBlocks.SIEGE_CANNON.get())
                            .m_58966_(null));

    /**
     * Last entry; BeamShieldBlockEntity is bound to ModBlocks.BEAM_SHIELD.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<BeamShieldBlockEntity>> BEAM_SHIELD =
            BLOCK_ENTITY_TYPES.register(
                    "beam_shield",
                    () -> BlockEntityType.Builder.m_155273_(BeamShieldBlockEntity::new, ModBlocks.BEAM_SHIELD.get())
                            .m_58966_(null));

    /**
     * The field initializers only hand suppliers to BLOCK_ENTITY_TYPES, and none of them builds a
     * BlockEntityType or reads ModBlocks itself, so the types are created through the register
     * this call attaches to the mod event bus.
     */
    public static void register(IEventBus modEvents) {
        BLOCK_ENTITY_TYPES.register(modEvents);
    }

    /**
     * Private so this class of static registrations cannot be instantiated.
     */
    private ModBlockEntities() {
    }
}
