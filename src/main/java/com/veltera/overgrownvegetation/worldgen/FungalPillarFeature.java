/*
 * Builds a solid column of stacked horizontal discs from the origin upward, with each disc's
 * radius sliding from a base radius to a smaller top radius. The lowest rows are widened, and the
 * centre can step one block sideways at fixed layer intervals. place picks a height and refuses
 * pillars taller than six layers when TreePlacementRules reports the origin as enclosed. It then
 * fills each layer. Every block of the bottom disc is continued downward by anchorToGround until
 * it meets solid ground. Config and its codec supply all parameters, clamping happens in place.
 */
package com.veltera.overgrownvegetation.worldgen;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.veltera.overgrownvegetation.registry.ModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.FeatureConfiguration;

/**
 * 菌柱：自下而上逐层收窄的圆柱，底部外扩，可随高度轻微倾斜。
 */
public class FungalPillarFeature extends Feature<FungalPillarFeature.Config> {
    public FungalPillarFeature(Codec<Config> codec) {
        super(codec);
    }

    @Override
    public boolean place(FeaturePlaceContext<Config> context) {
        WorldGenLevel level = context.level();
        RandomSource random = context.random();
        Config config = context.config();
        BlockPos origin = context.origin();

        // Reversed bounds are swapped, and the range is inclusive: min 4, max 7 gives nextInt(4),
        // so a height of 4 to 7. The outer max keeps at least one layer even when both bounds are
        // zero or negative.
        int minHeight = Math.min(config.minHeight(), config.maxHeight());
        int maxHeight = Math.max(config.minHeight(), config.maxHeight());
        int height = Math.max(1, minHeight >= maxHeight
                ? minHeight
                : minHeight + random.nextInt(maxHeight - minHeight + 1));

        // 较高的菌柱在封闭空间内不生成
        if (height > 6 && TreePlacementRules.isEnclosed(level, origin)) {
            return false;
        }

        double baseRadius = Math.max(0.0, config.baseRadius());
        // Capping topRadius at baseRadius means only the flare can make a layer wider than the
        // base.
        double topRadius = Math.max(0.0, Math.min(baseRadius, config.topRadius()));
        int flareRows = Math.max(0, config.flareRows());
        double flare = Math.max(0.0, config.flare());
        int leanCount = Math.max(0, config.lean());

        int cx = origin.getX();
        int cz = origin.getZ();
        int lastOffX = 0;
        int lastOffZ = 0;
        // 每隔 leanInterval 层，柱心可偏移一格
        int leanInterval = Math.max(3, height / Math.max(1, leanCount + 1));

        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();

        for (int h = 0; h < height; h++) {
            // 半径从 baseRadius 过渡到 topRadius
            double t = height <= 1 ? 1.0 : (double) h / (height - 1);
            // Since t^0.8 ≥ t on 0..1, the radius narrows faster low down. With base 3, top 1 and
            // t = 0.5, the radius is about 3 − 2·0.574 ≈ 1.85.
            double radius = baseRadius + (topRadius - baseRadius) * Math.pow(t, 0.8);

            // 底部几层外扩
            if (h < flareRows) {
                // The flare fades linearly. With flare_rows 2 and flare 1, layer 0 gains 1.0 and
                // layer 1 gains 0.5.
                double flareT = 1.0 - (double) h / Math.max(1, flareRows);
                radius += flare * flareT;
            }

            // The offset persists for every layer above and only grows while its Manhattan length
            // is below lean, so the centre never drifts more than lean blocks. A step moves one
            // axis by ±1 and can undo an earlier step.
            if (leanCount > 0 && h > 0 && h % leanInterval == 0 && Math.abs(lastOffX) + Math.abs(lastOffZ) < leanCount) {
                if (random.nextBoolean()) {
                    lastOffX += random.nextBoolean() ? 1 : -1;
                } else {
                    lastOffZ += random.nextBoolean() ? 1 : -1;
                }
            }

            int y = origin.getY() + h;
            int r = Mth.ceil(radius);
            // The extra 0.5 fattens discs: radius 1 gives r = 1 and a limit of 2.25, so corners at
            // distance² 2 are kept, giving a full 3×3. Radius 0 still places the centre block.
            double radiusSq = (radius + 0.5) * (radius + 0.5);
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    if (dx * dx + dz * dz > radiusSq) {
                        continue;
                    }
                    pos.set(cx + lastOffX + dx, y, cz + lastOffZ + dz);
                    // Overwrites whatever is there.
                    level.setBlock(pos, config.pillarState(), 3);
                    // 底层向下延伸到地面，避免悬空
                    if (h == 0) {
                        anchorToGround(level, pos.immutable(), config);
                    }
                }
            }
        }
        // Reaching here always reports success.
        return true;
    }

    /**
     * 从基座向下最多 rootDepth 格填充柱体方块，遇到实心非叶方块即停止。
     */
    private static void anchorToGround(WorldGenLevel level, BlockPos basePos, Config config) {
        // Filling starts one block below the base and stops at the first block that blocks motion,
        // isn't replaceable and isn't leaves. Leaves, air and replaceable blocks get overwritten.
        // If no ground lies within rootDepth, the column simply ends there.
        int depth = Math.max(0, config.rootDepth());
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int i = 1; i <= depth; i++) {
            pos.set(basePos.getX(), basePos.getY() - i, basePos.getZ());
            BlockState state = level.getBlockState(pos);
            if (state.blocksMotion() && !state.canBeReplaced()
                    && !state.is(BlockTags.LEAVES)
                    && !state.is(ModBlocks.OVERGROWN_LEAVES.get())
                    && !state.is(ModBlocks.OVERGROWN_SWAMP_LEAVES.get())) {
                return;
            }
            level.setBlock(pos, config.pillarState(), 3);
        }
    }

    /**
     * pillarState: 柱体方块
     * minHeight/maxHeight: 高度范围
     * baseRadius: 底部半径
     * topRadius: 顶部半径(不超过 baseRadius)
     * flareRows/flare: 底部外扩的层数与幅度
     * lean: 柱心最大偏移格数
     * rootDepth: 向下延伸到地面的最大格数
     */
    public record Config(
            BlockState pillarState,
            int minHeight,
            int maxHeight,
            double baseRadius,
            double topRadius,
            int flareRows,
            double flare,
            int lean,
            int rootDepth
    ) implements FeatureConfiguration {
        /**
         * Only pillar_state and the two heights are required. Defaults are radius 1.0 to 0.0, two
         * flare rows of 1.0, lean 1 and root depth 8.
         */
        public static final Codec<Config> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                BlockState.CODEC.fieldOf("pillar_state").forGetter(Config::pillarState),
                Codec.INT.fieldOf("min_height").forGetter(Config::minHeight),
                Codec.INT.fieldOf("max_height").forGetter(Config::maxHeight),
                Codec.DOUBLE.optionalFieldOf("base_radius", 1.0).forGetter(Config::baseRadius),
                Codec.DOUBLE.optionalFieldOf("top_radius", 0.0).forGetter(Config::topRadius),
                Codec.INT.optionalFieldOf("flare_rows", 2).forGetter(Config::flareRows),
                Codec.DOUBLE.optionalFieldOf("flare", 1.0).forGetter(Config::flare),
                Codec.INT.optionalFieldOf("lean", 1).forGetter(Config::lean),
                Codec.INT.optionalFieldOf("root_depth", 8).forGetter(Config::rootDepth)
        ).apply(instance, Config::new));
    }
}
