// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.ai.village.poi.PoiTypes (plain host stand-in, not the real class).
package net.minecraft.world.entity.ai.village.poi;

import java.util.Map;
import java.util.Optional;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.state.BlockState;

public class PoiTypes {
    /** The registered point-of-interest type made by this block state, if any. */
    public static Optional<Holder<PoiType>> forState(BlockState state) {
        Registry<PoiType> reg = BuiltInRegistries.registry(Registries.POINT_OF_INTEREST_TYPE);
        for (Map.Entry<net.minecraft.resources.ResourceKey<PoiType>, PoiType> e : reg.entrySet()) {
            if (e.getValue().is(state)) return Optional.of(reg.getHolderOrThrow(e.getKey()));
        }
        return Optional.empty();
    }
}
