// Stand-in for GeckoLib 4's software.bernie.geckolib.animatable.GeoItem (plain host stand-in, not the real class).
package software.bernie.geckolib.animatable;

import net.minecraft.client.Minecraft;
import software.bernie.geckolib.core.animatable.GeoAnimatable;

public interface GeoItem extends GeoAnimatable {
    /** Items have no clock of their own: the client level's time, or 0 with no level. */
    @Override
    default double getTick(Object itemStack) {
        Minecraft minecraft = Minecraft.m_91087_();
        return minecraft == null || minecraft.f_91073_ == null ? 0 : minecraft.f_91073_.getGameTime();
    }
}
