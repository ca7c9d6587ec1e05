/*
 * Defines a multiface growth that records, in a ground state, what kind of block it first attached
 * to. When a face is added at a position that does not already hold this block, the block behind
 * that face is classified by groundOf; faces added to an existing growth keep its ground. The
 * block keeps its own spreader, built over itself, and hands it out from m_213612_.
 */
package com.veltera.overgrownvegetation.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.MultifaceBlock;
import net.minecraft.world.level.block.MultifaceSpreader;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;

import org.jetbrains.annotations.Nullable;

/**
 * A multiface cave growth whose {@code ground} state records the kind of
 * block it was placed against.
 */
public class CaveMyceliumBlock extends MultifaceBlock {

    public enum Ground implements StringRepresentable {
        STONE("stone"),
        DEEPSLATE("deepslate"),
        DIRT("dirt");

        private final String name;

        Ground(String name) {
            this.name = name;
        }

        @Override
        public String m_7912_() {
            return this.name;
        }
    }

    public static final EnumProperty<Ground> GROUND = EnumProperty.m_61587_("ground", Ground.class);

    /**
     * Created once per block instance and returned on every request.
     */
    private final MultifaceSpreader spreader = new MultifaceSpreader(this);

    public CaveMyceliumBlock(Properties properties) {
        super(properties);
        // STONE is the default until a fresh placement sets the ground.
        this.m_49959_(this.m_49966_().m_61124_(GROUND, Ground.STONE));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        // The parent is called first so MultifaceBlock's face properties stay in the state
        // alongside GROUND.
        super.m_7926_(builder);
        builder.m_61104_(GROUND);
    }

    @Override
    public MultifaceSpreader m_213612_() {
        return this.spreader;
    }

    // a fresh placement takes its ground from the block it attaches to
    @Override
    public @Nullable BlockState m_153940_(BlockState current, BlockGetter level, BlockPos pos, Direction dir) {
        BlockState state = super.m_153940_(current, level, pos, dir);
        // The block read at pos offset by dir is the one the new face rests on; a null from the
        // parent passes through unchanged.
        if (state != null && !current.m_60713_(this)) {
            state = state.m_61124_(GROUND, groundOf(level.m_8055_(pos.m_121945_(dir))));
        }
        return state;
    }

    @Override
    public boolean m_6864_(BlockState state, BlockPlaceContext context) {
        // True whenever the context's item is not this block's item; with this block's own item,
        // the parent's answer decides.
        return !context.m_43722_().m_150930_(this.m_5456_()) || super.m_6864_(state, context);
    }


    // MAIN METHODS: ground states

    /**
     * Classifies a block by its registry path and tags as deepslate, dirt or
     * stone.
     */
    public static Ground groundOf(BlockState below) {
        // Only the path part of the registry id is matched, so the namespace plays no part. Checks
        // run in order, deepslate or tuff first, then the two tags or a dirt or soil name, else
        // stone; a path containing both deepslate and dirt therefore yields DEEPSLATE.
        String id = BuiltInRegistries.f_256975_.m_7981_(below.m_60734_()).m_135815_();

        if (id.contains("deepslate") || id.contains("tuff")) {
            return Ground.DEEPSLATE;
        }
        if (below.m_204336_(BlockTags.f_144274_) || below.m_204336_(BlockTags.f_144283_)
                || id.contains("dirt") || id.contains("soil")) {
            return Ground.DIRT;
        }
        return Ground.STONE;
    }
}
