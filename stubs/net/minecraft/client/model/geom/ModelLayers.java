// Stand-in for Minecraft 1.20.1's net.minecraft.client.model.geom.ModelLayers (plain host stand-in, not the real class).
package net.minecraft.client.model.geom;

import net.minecraft.resources.ResourceLocation;

public class ModelLayers {
    public static final ModelLayerLocation PLAYER = register("player");
    public static final ModelLayerLocation f_171133_ = register("chest");
    public static final ModelLayerLocation f_171134_ = register("double_chest_left");
    public static final ModelLayerLocation f_171275_ = register("double_chest_right");

    /**
     * Unlike Minecraft's, there is no set of all layers and no duplicate check.
     */
    private static ModelLayerLocation register(String name) {
        return new ModelLayerLocation(new ResourceLocation("minecraft", name), "main");
    }
}
