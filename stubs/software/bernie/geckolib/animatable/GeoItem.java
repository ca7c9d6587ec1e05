// Stand-in for GeckoLib 4's software.bernie.geckolib.animatable.GeoItem (plain host stand-in, not the real class).
package software.bernie.geckolib.animatable;

import java.util.function.Consumer;
import java.util.function.Supplier;
import net.minecraft.client.Minecraft;
import software.bernie.geckolib.core.animatable.GeoAnimatable;

public interface GeoItem extends GeoAnimatable {
    /** Items have no clock of their own: the client level's time, or 0 with no level. */
    @Override
    default double getTick(Object itemStack) {
        Minecraft minecraft = Minecraft.m_91087_();
        return minecraft == null || minecraft.f_91073_ == null ? 0 : minecraft.f_91073_.getGameTime();
    }

    /** Hands the item's render provider to the consumer; an item without one hands nothing. */
    default void createRenderer(Consumer<Object> consumer) {
    }

    /** The item's render provider, as made by {@link #makeRenderer}; none by default. */
    default Supplier<Object> getRenderProvider() {
        return () -> null;
    }

    /** A supplier of the provider the item's createRenderer hands over, asked for once on first use. */
    static Supplier<Object> makeRenderer(GeoItem item) {
        Object[] provider = new Object[1];
        boolean[] made = new boolean[1];
        return () -> {
            if (!made[0]) {
                made[0] = true;
                item.createRenderer(given -> provider[0] = given);
            }
            return provider[0];
        };
    }
}
