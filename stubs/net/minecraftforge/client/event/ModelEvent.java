// Stand-in for Forge 1.20.1's net.minecraftforge.client.event.ModelEvent (plain host stand-in, not the real class).
package net.minecraftforge.client.event;

import java.util.Map;
import java.util.Set;

import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.client.model.geometry.IGeometryLoader;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.event.IModBusEvent;

public abstract class ModelEvent extends Event {
    /** Posted after models were baked; listeners may replace baked models. */
    public static class ModifyBakingResult extends ModelEvent implements IModBusEvent {
        private final Map<ResourceLocation, BakedModel> models;

        public ModifyBakingResult(Map<ResourceLocation, BakedModel> models) {
            this.models = models;
        }

        public Map<ResourceLocation, BakedModel> getModels() {
            return models;
        }
    }

    /** Collects extra models to load and bake. */
    public static class RegisterAdditional extends ModelEvent implements IModBusEvent {
        private final Set<ResourceLocation> models;

        public RegisterAdditional(Set<ResourceLocation> models) {
            this.models = models;
        }

        public void register(ResourceLocation model) {
            models.add(model);
        }
    }

    /** Collects custom geometry loaders by name. */
    public static class RegisterGeometryLoaders extends ModelEvent implements IModBusEvent {
        private final Map<ResourceLocation, IGeometryLoader<?>> loaders;
        private final String defaultNamespace;

        public RegisterGeometryLoaders(Map<ResourceLocation, IGeometryLoader<?>> loaders, String defaultNamespace) {
            this.loaders = loaders;
            this.defaultNamespace = defaultNamespace;
        }

        public void register(String name, IGeometryLoader<?> loader) {
            // The namespace is the one passed to the constructor, unlike Forge, which uses the
            // namespace of the mod whose listener is running.
            ResourceLocation key = new ResourceLocation(defaultNamespace + ":" + name);
            if (loaders.putIfAbsent(key, loader) != null) throw new IllegalStateException("Geometry loader already registered: " + key);
        }
    }
}
