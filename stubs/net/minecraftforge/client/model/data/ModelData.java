// Stand-in for Forge 1.20.1's net.minecraftforge.client.model.data.ModelData (plain host stand-in, not the real class).
package net.minecraftforge.client.model.data;

import java.util.IdentityHashMap;
import java.util.Map;

/** Extra per-block data handed to models: values by property. */
public final class ModelData {
    public static final ModelData EMPTY = builder().build();

    private final Map<ModelProperty<?>, Object> properties;

    private ModelData(Map<ModelProperty<?>, Object> properties) {
        this.properties = properties;
    }

    public static Builder builder() {
        return new Builder(null);
    }

    public boolean has(ModelProperty<?> property) {
        return properties.containsKey(property);
    }

    @SuppressWarnings("unchecked")
    public <T> T get(ModelProperty<T> property) {
        return (T) properties.get(property);
    }

    public Builder derive() {
        return new Builder(this);
    }

    public static final class Builder {
        private final Map<ModelProperty<?>, Object> properties = new IdentityHashMap<>();

        private Builder(ModelData parent) {
            if (parent != null) properties.putAll(parent.properties);
        }

        /**
         * Stores the value without testing it against the property; Forge's builder instead
         * rejects a value that the property's predicate refuses.
         */
        public <T> Builder with(ModelProperty<T> property, T value) {
            properties.put(property, value);
            return this;
        }

        public ModelData build() {
            return new ModelData(new IdentityHashMap<>(properties));
        }
    }
}
