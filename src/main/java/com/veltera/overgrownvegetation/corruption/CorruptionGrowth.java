/*
 * Picks the plant block state a corruption cycle places. randomTop, randomHanging and randomTall
 * each hand one fixed weighted list to pick and return the chosen block's state from m_49966_.
 * randomSide instead draws with equal odds from ModBlocks.sideGrowthBlocks and may then turn the
 * state to face the exposed side. The candidate lists are static and immutable, so calls share no
 * mutable state.
 */
package com.veltera.overgrownvegetation.corruption;

import com.veltera.overgrownvegetation.port.registries.DeferredBlock;
import com.veltera.overgrownvegetation.registry.ModBlocks;

import java.util.List;

import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The plant a corruption cycle grows, drawn at random from weighted candidate lists.
 */
public final class CorruptionGrowth {

    private record Candidate(DeferredBlock<Block> block, int weight) {
        /**
         * Shorthand for weight 1, so only CURLED_FERN, at weight 2, is favoured.
         */
        Candidate(DeferredBlock<Block> block) {
            this(block, 1);
        }
    }

    /** Non-hanging surface plants, growing up off the block. */
    private static final List<Candidate> TOP = List.of(
            new Candidate(ModBlocks.OVERGROWN_SPORE_BLOOM),
            new Candidate(ModBlocks.OVERGROWN_ZENMAI),
            new Candidate(ModBlocks.OVERGROWN_CURLED_FERN, 2)
    );

    /** Hanging plants, growing down off the block's underside. */
    private static final List<Candidate> HANGING = List.of(
            new Candidate(ModBlocks.OVERGROWN_WEEPING_TENDRIL),
            new Candidate(ModBlocks.OVERGROWN_DRIP_MOSS),
            new Candidate(ModBlocks.OVERGROWN_SPORE_TENDRIL)
    );

    /** Tall plants. */
    private static final List<Candidate> TALL = List.of(
            new Candidate(ModBlocks.OVERGROWN_TALL_FERN),
            new Candidate(ModBlocks.OVERGROWN_SPORE_REED)
    );

    public static BlockState randomTop(RandomSource random) {
        return pick(TOP, random).m_49966_();
    }

    public static BlockState randomHanging(RandomSource random) {
        return pick(HANGING, random).m_49966_();
    }

    public static BlockState randomTall(RandomSource random) {
        return pick(TALL, random).m_49966_();
    }

    /**
     * A wall plant ({@link ModBlocks#sideGrowthBlocks}, equal weights) growing out of a wall face
     * towards {@code exposed}. Only a horizontal face sets its facing.
     */
    public static BlockState randomSide(RandomSource random, net.minecraft.core.Direction exposed) {
        List<DeferredBlock<Block>> side = ModBlocks.sideGrowthBlocks();
        // Each side block has the same chance, because there are no weights and a single index is
        // drawn over the whole list size.
        BlockState state = side.get(random.m_188503_(side.size())).get().m_49966_();
        net.minecraft.world.level.block.state.properties.DirectionProperty facing =
                net.minecraft.world.level.block.state.properties.BlockStateProperties.f_61374_;
        // Facing is set only for a horizontal exposed direction and only when the state has that
        // property. UP or DOWN, or a block without it, returns the unchanged state.
        return exposed.m_122434_() != net.minecraft.core.Direction.Axis.Y && state.m_61138_(facing)
                ? state.m_61124_(facing, exposed) : state;
    }

    /**
     * Weighted draw: roll falls in one candidate's band of the running sum. For TOP the weights
     * are 1, 1 and 2, so total is 4; roll 0 gives SPORE_BLOOM, 1 gives ZENMAI, and 2 or 3 give
     * CURLED_FERN.
     */
    private static Block pick(List<Candidate> list, RandomSource random) {
        int total = 0;
        for (Candidate c : list) total += c.weight();
        int roll = random.m_188503_(total);
        int acc = 0;
        for (Candidate c : list) {
            acc += c.weight();
            if (roll < acc) return c.block().get();
        }
        // Reached only when roll is not below total, and then the last candidate is returned.
        return list.get(list.size() - 1).block().get();
    }

    private CorruptionGrowth() {}
}
