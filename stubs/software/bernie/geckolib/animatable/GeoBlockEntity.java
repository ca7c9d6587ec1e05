// Stand-in for GeckoLib 4's software.bernie.geckolib.animatable.GeoBlockEntity (plain host stand-in, not the real class).
package software.bernie.geckolib.animatable;

import net.minecraft.world.level.block.entity.BlockEntity;
import software.bernie.geckolib.core.animatable.GeoAnimatable;

public interface GeoBlockEntity extends GeoAnimatable {
    /** The block entity's level time; 0 before it is placed in a level. */
    @Override
    default double getTick(Object blockEntity) {
        BlockEntity be = (BlockEntity) blockEntity;
        return be.getLevel() == null ? 0 : be.getLevel().getGameTime();
    }

    default void triggerAnim(String controllerName, String animName) {
        getAnimatableInstanceCache().getManagerForId(0).tryTriggerAnimation(controllerName, animName);
    }
}
