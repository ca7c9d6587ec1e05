// Stand-in for Minecraft 1.20.1's net.minecraft.client.model.geom.EntityModelSet (plain host stand-in, not the real class).
package net.minecraft.client.model.geom;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.model.geom.builders.LayerDefinition;

/** The layer definitions registered for entity models, baked on request. */
public class EntityModelSet {
    private final Map<ModelLayerLocation, LayerDefinition> roots = new HashMap<>();

    public ModelPart m_171103_(ModelLayerLocation layer) {
        LayerDefinition definition = roots.get(layer);
        if (definition == null) throw new IllegalArgumentException("No model for layer " + layer);
        return definition.bakeRoot();
    }
    public ModelPart bakeLayer(ModelLayerLocation layer) { return m_171103_(layer); }

    public void register(ModelLayerLocation layer, LayerDefinition definition) { roots.put(layer, definition); }
}
