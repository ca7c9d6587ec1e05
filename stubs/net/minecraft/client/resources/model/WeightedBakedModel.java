// Stand-in for Minecraft 1.20.1's net.minecraft.client.resources.model.WeightedBakedModel (plain host stand-in, not the real class).
package net.minecraft.client.resources.model;

import java.util.List;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

/** One of several models, picked per position by weight. */
public class WeightedBakedModel implements BakedModel {
    private final List<BakedModel> list;
    private final int[] weights;
    private final int totalWeight;

    public WeightedBakedModel(List<BakedModel> list, int[] weights) {
        this.list = list;
        this.weights = weights;
        int total = 0;
        for (int w : weights) total += w;
        this.totalWeight = total;
    }

    @Override
    public List<BakedQuad> m_213637_(BlockState state, Direction side, RandomSource random) {
        if (list.isEmpty() || totalWeight <= 0) return List.of();
        // This draws with nextInt over the total weight. Minecraft instead takes the absolute
        // value of nextLong cast to int, modulo the total.
        int pick = random.nextInt(totalWeight);
        for (int i = 0; i < list.size(); i++) {
            pick -= weights[i];
            if (pick < 0) return list.get(i).m_213637_(state, side, random);
        }
        return List.of();
    }
}
