/*
 * Wraps another block inside a husk that keeps that block's state and items. canEncase decides
 * whether a state qualifies. encase empties the block's inventory, swaps in a husk whose LIGHT
 * comes from CoveredLight.dim, and hands the original state and items to OvergrownHuskBlockEntity.
 * All four shape queries borrow the captured state's shape through a cache keyed by state. When
 * the husk is replaced by a different block, its entity drops the salvage first.
 */
package com.veltera.overgrownvegetation.block;

import com.veltera.overgrownvegetation.ModTags;
import com.veltera.overgrownvegetation.corruption.CorruptionRegistry;
import com.veltera.overgrownvegetation.corruption.CoveredLight;
import com.veltera.overgrownvegetation.corruption.OvergrownLayerField;
import com.veltera.overgrownvegetation.port.capabilities.Capabilities;
import com.veltera.overgrownvegetation.port.capabilities.OvCaps;
import com.veltera.overgrownvegetation.registry.ModBlocks;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.items.IItemHandler;

public class OvergrownHuskBlock extends Block implements EntityBlock {
    /**
     * Shared by every husk and safe to read from several threads. Each distinct captured state
     * computes its shape once, and entries are never removed.
     */
    private static final Map<BlockState, VoxelShape> SHAPE_CACHE = new ConcurrentHashMap<>();
    /**
     * Holds the husk's light level, 0 to 15, which encase sets from the covered block.
     */
    public static final IntegerProperty LIGHT = IntegerProperty.m_61631_("light", 0, 15);

    public OvergrownHuskBlock(BlockBehaviour.Properties properties) {
        // The function passed here returns each state's LIGHT value, so the level that encase
        // stores is what the husk emits.
        super(properties.m_60953_(state -> state.m_61143_(LIGHT)));
        // A husk created outside encase starts at LIGHT 0.
        this.m_49959_(this.f_49792_.m_61090_().m_61124_(LIGHT, 0));
    }

    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(LIGHT);
    }

    /**
     * Rejects the state when encasing is switched off, when m_155947_ is false, when its render
     * shape is not MODEL, when it is tagged CORRUPTED or HUSK_IMMUNE, or when it is a convertible
     * container. It also rejects blocks with no registry key and blocks in the
     * overgrown_vegetation namespace. Anything left qualifies only if CorruptionRegistry reports
     * no corrupted form for it.
     */
    public static boolean canEncase(BlockState state) {
        if (!OvergrownLayerField.encase()) {
            return false;
        } else if (!state.m_155947_()) {
            return false;
        } else if (state.m_60799_() != RenderShape.MODEL) {
            return false;
        } else if (!state.m_204336_(ModTags.CORRUPTED) && !state.m_204336_(ModTags.HUSK_IMMUNE)) {
            if (OvergrownContainers.isConvertibleContainer(state)) {
                return false;
            } else {
                ResourceLocation key = BuiltInRegistries.f_256975_.m_7981_(state.m_60734_());
                if (key != null && !"overgrown_vegetation".equals(key.m_135827_())) {
                    return CorruptionRegistry.hasNoCorruptedForm(state);
                } else {
                    return false;
                }
            }
        } else {
            return false;
        }
    }

    public static void encase(LevelAccessor level, BlockPos pos, BlockState original, int flags) {
        // Contents must be taken before the block is replaced. Replacing it discards the old block
        // entity, and the entity found at pos afterwards is the husk's.
        List<ItemStack> contents = takeContents(level, pos);
        level.m_7731_(
                pos,
                ModBlocks.OVERGROWN_HUSK.get().m_49966_().m_61124_(LIGHT, CoveredLight.dim(original.m_60791_())),
                flags
        );
        // Capture is skipped if no husk entity appears, for example when the flags or the level
        // prevent it. The items taken above are then not stored here.
        if (level.m_7702_(pos) instanceof OvergrownHuskBlockEntity be) {
            be.capture(original, contents);
        }
    }

    /**
     * Returns an empty list when there is no block entity. A Container has its non-empty stacks
     * copied and is then cleared. Any other entity, in a full Level, is read through the
     * item-handler capability instead. A LevelAccessor that is not a Level yields nothing for
     * non-Container entities.
     */
    private static List<ItemStack> takeContents(LevelAccessor level, BlockPos pos) {
        List<ItemStack> result = new ArrayList<>();
        BlockEntity be = level.m_7702_(pos);
        if (be == null) {
            return result;
        } else {
            if (be instanceof Container container) {
                for (int i = 0; i < container.m_6643_(); i++) {
                    ItemStack stack = container.m_8020_(i);
                    if (!stack.m_41619_()) {
                        result.add(stack.m_41777_());
                    }
                }

                // Clearing after copying means that, when the block is replaced, the items exist
                // only in the returned copies.
                container.m_6211_();
            } else if (level instanceof Level worldLevel) {
                IItemHandler caps = OvCaps.getCapability(worldLevel, Capabilities.ItemHandler.BLOCK, pos, null);
                if (caps != null) {
                    for (int i = 0; i < caps.getSlots(); i++) {
                        // Integer.MAX_VALUE asks for the whole slot, and false makes the
                        // extraction real rather than simulated.
                        ItemStack stack = caps.extractItem(i, Integer.MAX_VALUE, false);
                        if (!stack.m_41619_()) {
                            result.add(stack);
                        } else {
                            // Slots that refuse extraction are copied instead.
                            stack = caps.getStackInSlot(i);
                            if (!stack.m_41619_()) {
                                result.add(stack.m_41777_());
                            }
                        }
                    }
                }
            }

            return result;
        }
    }

    /**
     * Each husk gets its own entity, which holds the captured state and items.
     */
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new OvergrownHuskBlockEntity(pos, state);
    }

    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved) {
        // Salvage drops only when the block itself changes, not when only LIGHT changes. It drops
        // before super, while the entity still exists.
        if (!state.m_60713_(newState.m_60734_())) {
            if (level.m_7702_(pos) instanceof OvergrownHuskBlockEntity be) {
                be.dropSalvage(level, pos);
            }

            super.m_6810_(state, level, pos, newState, moved);
        }
    }

    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // All four shape queries share one borrowed shape, so the husk looks, collides and blocks
        // view like the covered block.
        return borrowedShape(level, pos);
    }

    public VoxelShape m_5939_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return borrowedShape(level, pos);
    }

    public VoxelShape m_7952_(BlockState state, BlockGetter level, BlockPos pos) {
        return borrowedShape(level, pos);
    }

    public VoxelShape m_5909_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return borrowedShape(level, pos);
    }

    /**
     * Falls back to Shapes.m_83144_ when there is no husk entity or the captured state satisfies
     * m_60795_. Otherwise the shape is cached per captured state.
     */
    private static VoxelShape borrowedShape(BlockGetter level, BlockPos pos) {
        BlockState mimic = mimicAt(level, pos);
        return mimic != null && !mimic.m_60795_() ? SHAPE_CACHE.computeIfAbsent(
                mimic,
                OvergrownHuskBlock::computeShape
        ) : Shapes.m_83144_();
    }

    private static VoxelShape computeShape(BlockState mimic) {
        try {
            // Computed at the origin against EmptyBlockGetter, so shapes that depend on position
            // or neighbours take their context-free form. One cached value per state relies on
            // that.
            VoxelShape shape = mimic.m_60808_(EmptyBlockGetter.INSTANCE, BlockPos.f_121853_);
            // An empty shape or any thrown error falls back to Shapes.m_83144_, so the husk never
            // becomes impossible to target.
            return shape.m_83281_() ? Shapes.m_83144_() : shape;
        } catch (Throwable e) {
            return Shapes.m_83144_();
        }
    }

    @Nullable
    public static BlockState mimicAt(BlockGetter level, BlockPos pos) {
        // Returns null when pos holds no husk entity, which borrowedShape treats as no mimic.
        return level.m_7702_(pos) instanceof OvergrownHuskBlockEntity be ? be.mimic() : null;
    }

    public boolean m_7357_(BlockState state, BlockGetter level, BlockPos pos, PathComputationType type) {
        // Returns false for every path computation type.
        return false;
    }

    public boolean m_6104_(BlockState state, BlockState neighbor, Direction side) {
        // Returns false for every neighbour and side.
        return false;
    }
}
