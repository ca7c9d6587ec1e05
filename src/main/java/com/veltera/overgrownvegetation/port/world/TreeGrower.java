/*
 * Tree grower built from optional feature keys for a 2x2 mega tree, a normal tree and a flowering
 * tree, and registered by name so a codec can map names to growers and back. Growing first tries
 * the mega tree through an inner AbstractMegaTreeGrower that reads the same keys, then falls back
 * to the parent's single-sapling path.
 */
package com.veltera.overgrownvegetation.port.world;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.grower.AbstractMegaTreeGrower;
import net.minecraft.world.level.block.grower.AbstractTreeGrower;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;

import org.jetbrains.annotations.Nullable;

public class TreeGrower extends AbstractTreeGrower {
    /**
     * Filled by every constructor call; a later grower with the same name replaces the earlier
     * entry.
     */
    private static final Map<String, TreeGrower> BY_NAME = new ConcurrentHashMap<>();

    /**
     * Decoding a name with no grower built yet gives an error result, so growers must exist before
     * data naming them is decoded.
     */
    public static final Codec<TreeGrower> CODEC = Codec.STRING.comapFlatMap(
            string -> Optional.ofNullable(BY_NAME.get(string))
                    .map(DataResult::success)
                    .orElseGet(() -> DataResult.error(() -> "Unknown tree grower " + string)),
            treeGrower -> treeGrower.name
    );
    private final String name;
    private final Optional<ResourceKey<ConfiguredFeature<?, ?>>> megaTree;
    private final Optional<ResourceKey<ConfiguredFeature<?, ?>>> tree;
    private final Optional<ResourceKey<ConfiguredFeature<?, ?>>> flowers;

    private final AbstractMegaTreeGrower mega;

    public TreeGrower(final String name, final Optional<ResourceKey<ConfiguredFeature<?, ?>>> megaTree, final Optional<ResourceKey<ConfiguredFeature<?, ?>>> tree, final Optional<ResourceKey<ConfiguredFeature<?, ?>>> flowers) {
        this.name = name;
        this.megaTree = megaTree;
        this.tree = tree;
        this.flowers = flowers;

        // The inner grower supplies the 2x2 placement logic; it returns the mega key, or null when
        // absent, and defers to this grower's single-tree choice.
        this.mega = new AbstractMegaTreeGrower() {
            @Nullable
            protected ResourceKey<ConfiguredFeature<?, ?>> m_213566_(final RandomSource rand) {
                return TreeGrower.this.megaTree.orElse(null);
            }

            @Nullable
            protected ResourceKey<ConfiguredFeature<?, ?>> m_213888_(final RandomSource randomSource, final boolean hasFlowers) {
                return TreeGrower.this.m_213888_(randomSource, hasFlowers);
            }
        };

        BY_NAME.put(name, this);
    }

    public String name() {
        return this.name;
    }

    @Nullable
    protected ResourceKey<ConfiguredFeature<?, ?>> m_213888_(final RandomSource rand, final boolean flowering) {
        return flowering && this.flowers.isPresent() ? this.flowers.get() : this.tree.orElse(null);
    }

    @Override
    public boolean m_213817_(
            final ServerLevel level,
            final ChunkGenerator chunkGen,
            final BlockPos pos,
            final BlockState blockState,
            final RandomSource rand
    ) {
        // Offsets 0 and -1 on each axis cover the four 2x2 squares containing pos, tried in order
        // (0,0), (0,-1), (-1,0), (-1,-1); the first matching square decides, and its result is
        // returned even if placement fails.
        if(this.megaTree.isPresent()) {
            for(int x = 0; x >= -1; x--) {
                for (int z = 0; z >= -1; z--) {
                    if(AbstractMegaTreeGrower.m_59998_(blockState, level, pos, x, z)) {
                        return this.mega.m_222896_(level, chunkGen, pos, blockState, rand, x, z);
                    }
                }
            }
        }
        // Reached when there is no mega key or no 2x2 square matches.
        return super.m_213817_(level, chunkGen, pos, blockState, rand);
    }
}
