// Stand-in for Minecraft 1.20.1's net.minecraft.client.resources.model.ModelResourceLocation (plain host stand-in, not the real class).
package net.minecraft.client.resources.model;

import net.minecraft.resources.ResourceLocation;

/** A model id: a resource id plus a variant ("inventory" for item models). */
public class ModelResourceLocation extends ResourceLocation {
    private final String variant;

    public ModelResourceLocation(ResourceLocation id, String variant) {
        super(id.getNamespace(), id.getPath());
        this.variant = variant;
    }

    public static ModelResourceLocation inventory(ResourceLocation id) { return new ModelResourceLocation(id, "inventory"); }

    @Override
    public boolean equals(Object o) {
        return o instanceof ModelResourceLocation other && super.equals(other) && variant.equals(other.variant);
    }

    @Override
    public int hashCode() { return 31 * super.hashCode() + variant.hashCode(); }

    @Override
    public String toString() { return super.toString() + "#" + variant; }
}
