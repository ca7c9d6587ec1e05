/*
 * Registers one covered_ block and matching item for each vanilla id in CoveredBlockList, picking
 * the covered block's class from the vanilla block's class, and keeps lookups between covered and
 * vanilla blocks. All registration happens in the static initializer, so calling init() once is
 * enough to trigger it. The two lookup maps are built lazily from the entries on first use,
 * because they call get() on the deferred blocks, and are then cached in volatile fields.
 * vanillaState and carryScheduledTick help code that swaps a block between its vanilla and covered
 * forms keep property values and a pending tick.
 */
package com.veltera.overgrownvegetation.covered;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.registry.ModBlocks;
import com.veltera.overgrownvegetation.registry.ModItems;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.AmethystBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ButtonBlock;
import net.minecraft.world.level.block.ChainBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FenceBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.IronBarsBlock;
import net.minecraft.world.level.block.LeverBlock;
import net.minecraft.world.level.block.NetherrackBlock;
import net.minecraft.world.level.block.PoweredBlock;
import net.minecraft.world.level.block.PressurePlateBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.WallBlock;
import net.minecraft.world.level.block.WaterloggedTransparentBlock;
import net.minecraft.world.level.block.WeatheringCopperFullBlock;
import net.minecraft.world.level.block.WeightedPressurePlateBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockSetType;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.block.state.properties.WoodType;
import com.veltera.overgrownvegetation.port.registries.DeferredBlock;
import com.veltera.overgrownvegetation.port.registries.DeferredItem;

/** covered_* ブロックと対応アイテムの一括登録。元のブロックの型から機能ごとに型を決める。 */
public final class CoveredBlocks {

    /**
     * Links a vanilla block to its deferred covered block and item; the lookup methods resolve the
     * deferred handles with get() when they build their maps.
     */
    public record Entry(Block vanilla, DeferredBlock<Block> block, DeferredItem<? extends Item> item) {
    }

    /**
     * Filled by the static initializer in the order of the id list; entries() hands out this same
     * mutable list, so callers must not change it.
     */
    private static final List<Entry> ENTRIES = new ArrayList<>();

    /** 火を失った松明。The three ids below are registered once, by ModBlocks. */
    public static final DeferredBlock<Block> EXTINGUISHED_TORCH = ModBlocks.EXTINGUISHED_TORCH;

    public static final DeferredBlock<Block> EXTINGUISHED_WALL_TORCH = ModBlocks.EXTINGUISHED_WALL_TORCH;

    /** 苔に覆われた幹。 */
    public static final DeferredBlock<Block> OVERGROWN_TRUNK_BLOCK = ModBlocks.OVERGROWN_TRUNK_BLOCK;

    /**
     * Lazily built caches: covered to vanilla, and vanilla (plus waxed variants) to covered. More
     * than one thread may build a map on first use; the last write wins and volatile publishes the
     * finished map.
     */
    private static volatile Map<Block, Block> vanillaOf;
    private static volatile Map<Block, Block> coveredOf;

    static {
        for (String id : CoveredBlockList.VANILLA_IDS) {
            Block vanilla = BuiltInRegistries.BLOCK.get(ResourceLocation.withDefaultNamespace(id));
            // The default block registry returns air for an unknown id, so a missing vanilla id is
            // logged and skipped instead of producing a covered block copied from air.
            if (vanilla == Blocks.AIR) {
                OvergrownVegetation.LOGGER.error("覆われたブロックの元 minecraft:{} が無い。飛ばす。", id);
                continue;
            }
            String coveredId = "covered_" + id;
            // The supplier delays create() until the registry runs it; the id is passed so create
            // can derive wood and sound types from its prefix.
            var block = ModBlocks.BLOCKS.register(coveredId, () -> create(vanilla, id));
            var itemProps = new Item.Properties();
            // Covered items of fire-resistant vanilla items also resist fire and lava.
            if (vanilla.asItem().isFireResistant()) {
                itemProps.fireResistant();
            }

            DeferredItem<? extends Item> item;
            // Doors need a DoubleHighBlockItem so placing one sets both halves; every other block
            // gets a plain block item.
            if (vanilla instanceof DoorBlock)
                item = ModItems.ITEMS.register(coveredId,
                        () -> new net.minecraft.world.item.DoubleHighBlockItem(block.get(), itemProps));
            else
                item = ModItems.ITEMS.registerSimpleBlockItem(block, itemProps);

            ENTRIES.add(new Entry(vanilla, block, item));
        }
    }

    private CoveredBlocks() { }

    public static void init() {
        // 呼ぶとstaticイニシャライザが走り、登録が行われる
    }

    public static List<Entry> entries() {
        return ENTRIES;
    }

    /**
     * Returns null for any block that is not a covered one. The first call builds an identity map,
     * keyed by reference, by resolving each entry's deferred block.
     */
    public static Block vanillaOf(Block block) {
        Map<Block, Block> map = vanillaOf;
        if (map == null) {
            map = new IdentityHashMap<>();
            for (Entry entry : ENTRIES) map.put(entry.block().get(), entry.vanilla());
            vanillaOf = map;
        }
        return map.get(block);
    }

    /**
     * Also accepts a waxed vanilla block, since coveredByVanilla maps it to the same covered
     * block.
     */
    public static Block coveredOf(Block vanilla) { // 元のブロックに対応する覆われたブロック
        return coveredByVanilla().get(vanilla);
    }

    /** 元のブロック→覆われたブロック。蜜蝋付きの同じブロックも含む。 */
    public static Map<Block, Block> coveredByVanilla() {
        Map<Block, Block> map = coveredOf;
        if (map == null) { // 初回だけ組む
            var building = new IdentityHashMap<Block, Block>();
            for (Entry e : ENTRIES) {
                Block covered = e.block().get();
                building.put(e.vanilla(), covered);
                // 蜜蝋付きの同じブロックも同じ覆われたブロックへ
                var waxedId = ResourceLocation.withDefaultNamespace(
                        "waxed_" + BuiltInRegistries.BLOCK.getKey(e.vanilla()).getPath());
                // For an entry whose vanilla path is p, waxed_p is added only when that id is
                // registered; paths without a waxed form add nothing.
                if (BuiltInRegistries.BLOCK.containsKey(waxedId))
                    building.put(BuiltInRegistries.BLOCK.get(waxedId), covered);
            }
            // Read-only so callers of coveredByVanilla cannot alter the shared cache.
            map = Collections.unmodifiableMap(building);
            coveredOf = map;
        }
        return map;
    }

    /** ブロックが変わるとき、元のブロックに予約済みのTickを新しいブロックへ移す。 */
    public static void carryScheduledTick(LevelAccessor level, BlockPos pos,
                                          BlockState oldState, BlockState newState) {
        // A tick is scheduled only when the block really changes and the old block had one pending
        // at pos; the new tick always fires one game tick later, whatever delay the old one had.
        if (oldState.getBlock() != newState.getBlock()
                && level.getBlockTicks().hasScheduledTick(pos, oldState.getBlock()))
            level.scheduleTick(pos, newState.getBlock(), 1);
    }

    /** 覆われたブロックの状態をバニラの状態へ読み替える。覆われたブロックでなければそのまま返す。 */
    public static BlockState vanillaState(BlockState covered) {
        Block vanilla = vanillaOf(covered.getBlock());
        // Starts from the vanilla default state and copies every property both blocks share, so a
        // covered stair keeps its facing, half, shape and waterlogged values.
        return vanilla == null ? covered : sameValues(vanilla.defaultBlockState(), covered);
    }

    /** 共通のプロパティの値を写す。 */
    private static BlockState sameValues(BlockState to, BlockState from) {
        BlockState result = to;
        // Source properties the target lacks are dropped, and target properties missing from the
        // source keep their default values.
        for (Property<?> property : from.getProperties()) {
            if (result.hasProperty(property))
                result = copy(result, from, property);
        }
        return result;
    }

    /**
     * Binds the wildcard property to one type T so the value from getValue can be passed to
     * setValue.
     */
    private static <T extends Comparable<T>> BlockState copy(BlockState to, BlockState from, Property<T> p) {
        return to.setValue(p, from.getValue(p));
    }

    private static Block create(Block v, String id) {
        // Copies every behaviour setting of the vanilla block, including hardness, sound and
        // light.
        var props = BlockBehaviour.Properties.ofFullCopy(v);
        // 元が光るブロックなら、同じ状態の元の明るさを弱めて使う
        var vanillaStates = v.getStateDefinition().getPossibleStates();
        // The light function is installed only if some vanilla state emits light; each covered
        // state is mapped to the vanilla state with the same values, and that emission is passed
        // through CoveredLight.dim.
        if (vanillaStates.stream().anyMatch(s -> s.getLightEmission() > 0)) {
            props.lightLevel(covered -> CoveredLight.dim(
                    sameValues(v.defaultBlockState(), covered).getLightEmission()));
        }
        // StairBlock needs the base state of the vanilla stair, which baseOf reads, so the covered
        // stair behaves like its original.
        if (v instanceof StairBlock s) return new StairBlock(baseOf(s), props);
        if (v instanceof SlabBlock) return new SlabBlock(props);
        if (v instanceof WallBlock) return new WallBlock(props);
        // 手で開け閉めできるものは専用の型を使う
        if (v instanceof FenceGateBlock)
            return new CoveredInteractables.FenceGate(woodType(id, "_fence_gate"), props);
        if (v instanceof FenceBlock) return new FenceBlock(props);
        // A door type that cannot be opened by hand keeps a plain DoorBlock; the others use the
        // covered door class.
        if (v instanceof DoorBlock d)
            return d.type().canOpenByHand()
                    ? new CoveredInteractables.Door(d.type(), props)
                    : new DoorBlock(d.type(), props);
        if (v instanceof net.minecraft.world.level.block.TrapDoorBlock) {
            var type = setType(id, "_trapdoor");
            return type.canOpenByHand()
                    ? new CoveredInteractables.TrapDoor(type, props)
                    : new net.minecraft.world.level.block.TrapDoorBlock(type, props);
        }
        if (v instanceof LeverBlock) return new CoveredInteractables.Lever(props);
        // The heavy_ prefix selects weight 150 with the iron set type; any other weighted plate
        // gets weight 15 and the gold set type.
        if (v instanceof WeightedPressurePlateBlock)
            return id.startsWith("heavy_")
                    ? new WeightedPressurePlateBlock(150, BlockSetType.IRON, props)
                    : new WeightedPressurePlateBlock(15, BlockSetType.GOLD, props);
        if (v instanceof PressurePlateBlock)
            return new PressurePlateBlock(setType(id, "_pressure_plate"), props);
        // Set types that arrows can press keep the button pressed for 30 ticks, the others for 20.
        if (v instanceof ButtonBlock) {
            var type = setType(id, "_button");
            return new CoveredInteractables.Button(type,
                    type.canButtonBeActivatedByArrows() ? 30 : 20, props);
        }
        // CopperBulbBlock (1.21) is absent on Forge 1.20.1: the copper bulb ids are skipped above.
        if (v instanceof WaterloggedTransparentBlock)
            return new WaterloggedTransparentBlock(props);
        if (v instanceof IronBarsBlock) return new IronBarsBlock(props);
        if (v instanceof ChainBlock) return new ChainBlock(props);
        // Kept as a pillar so the axis property carries over through sameValues.
        if (v instanceof RotatedPillarBlock) return new RotatedPillarBlock(props); // 軸を持つ
        if (v instanceof PoweredBlock)
            return new PoweredBlock(props);
        if (v instanceof NetherrackBlock) return new NetherrackBlock(props);
        if (v instanceof AmethystBlock) return new AmethystBlock(props);
        // 素のBlockと風化する銅の塊はただのBlockにする
        if (v.getClass() == Block.class || v instanceof WeatheringCopperFullBlock)
            return new Block(props);
        // 知らない型は作らずに止める
        throw new IllegalStateException("覆われたブロックを作れない種類: minecraft:" + id
                + " (" + v.getClass().getName() + ")");
    }

    /** 階段を作るときに必須の基礎状態をバニラのプライベートから読む。読めなければ石。 */
    private static BlockState baseOf(StairBlock stair) {
        try {
            // Reads the private baseState field of the vanilla stair by reflection.
            BlockState base = net.minecraftforge.fml.util.ObfuscationReflectionHelper
                    .getPrivateValue(StairBlock.class, stair, "baseState");
            if (base != null) return base;
        } catch (RuntimeException e) {
            OvergrownVegetation.LOGGER.warn("階段の元のブロックを読めなかった({})。石として扱う。", stair, e);
        }
        // Reached when reading fails or yields null, so the stair is still created, with stone as
        // its base.
        return Blocks.STONE.defaultBlockState();
    }

    /** id の素材接頭辞から音の組を引く（風化した銅は銅として扱う）。 */
    private static BlockSetType setType(String id, String suffix) {
        // Example: exposed_copper_trapdoor minus _trapdoor gives exposed_copper, which the
        // anchored pattern turns into copper; oak_button minus _button stays oak.
        String prefix = id.substring(0, id.length() - suffix.length())
                .replaceFirst("^(exposed|weathered|oxidized)_copper$", "copper");
        // Matched by name against the registered set types; a missing name throws and so stops
        // registration of this block.
        return BlockSetType.values().filter(t -> t.name().equals(prefix)).findFirst()
                .orElseThrow(() -> new IllegalStateException("音の組が無い: " + id));
    }

    /** id の木の接頭辞から木の種類を引く。 */
    private static WoodType woodType(String id, String suffix) {
        // Example: spruce_fence_gate minus _fence_gate gives spruce. The id must end with the
        // suffix, or the cut yields a wrong prefix and the lookup throws.
        String prefix = id.substring(0, id.length() - suffix.length());
        return WoodType.values().filter(t -> t.name().equals(prefix)).findFirst()
                .orElseThrow(() -> new IllegalStateException("木の種類が無い: " + id));
    }
}
