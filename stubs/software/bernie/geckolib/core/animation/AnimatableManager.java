// Stand-in for GeckoLib 4's software.bernie.geckolib.core.animation.AnimatableManager (plain host stand-in, not the real class).
package software.bernie.geckolib.core.animation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.object.DataTicket;

/** The controllers of one animated instance, and data kept with it. */
public class AnimatableManager<T extends GeoAnimatable> {
    /**
     * Unlike GeckoLib's manager, this stub keeps no last-update time or first-tick flag; it holds
     * only the controllers and the extra data.
     */
    private final Map<String, AnimationController<T>> animationControllers;
    private final Map<DataTicket<?>, Object> extraData = new HashMap<>();

    @SuppressWarnings("unchecked")
    public AnimatableManager(GeoAnimatable animatable) {
        List<AnimationController<? extends GeoAnimatable>> controllers = new ArrayList<>();
        animatable.registerControllers(new ControllerRegistrar(controllers));
        Map<String, AnimationController<T>> byName = new LinkedHashMap<>();
        for (AnimationController<? extends GeoAnimatable> controller : controllers) {
            byName.put(controller.getName(), (AnimationController<T>) controller);
        }
        this.animationControllers = byName;
    }

    public Map<String, AnimationController<T>> getAnimationControllers() { return animationControllers; }

    public <D> void setData(DataTicket<D> ticket, D data) { extraData.put(ticket, data); }

    @SuppressWarnings("unchecked")
    public <D> D getData(DataTicket<D> ticket) { return (D) extraData.get(ticket); }

    /** Starts a triggerable animation on the named controller, or on every controller that has it when the name is null. */
    public void tryTriggerAnimation(String controllerName, String animName) {
        for (AnimationController<T> controller : animationControllers.values()) {
            if ((controllerName == null || controller.getName().equals(controllerName))
                    && controller.tryTriggerAnimation(animName)) {
                return;
            }
        }
    }

    public void stopTriggeredAnimation(String controllerName, String animName) {
        for (AnimationController<T> controller : animationControllers.values()) {
            if (controllerName == null || controller.getName().equals(controllerName)) controller.stopTriggeredAnimation(animName);
        }
    }

    public record ControllerRegistrar(List<AnimationController<? extends GeoAnimatable>> controllers) {
        public ControllerRegistrar add(AnimationController<?>... controllers) {
            for (AnimationController<?> controller : controllers) this.controllers.add(controller);
            return this;
        }

        public ControllerRegistrar remove(String name) {
            this.controllers.removeIf(controller -> controller.getName().equals(name));
            return this;
        }
    }
}
