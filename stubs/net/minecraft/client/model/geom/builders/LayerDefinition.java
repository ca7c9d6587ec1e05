// Stand-in for Minecraft 1.20.1's net.minecraft.client.model.geom.builders.LayerDefinition (plain host stand-in, not the real class).
package net.minecraft.client.model.geom.builders;

import net.minecraft.client.model.geom.ModelPart;

/**
 * Holds a mesh with its texture size; bakeRoot bakes the mesh's root part with that size.
 */
public class LayerDefinition {
    private final MeshDefinition mesh;
    private final int texWidth;
    private final int texHeight;

    private LayerDefinition(MeshDefinition mesh, int texWidth, int texHeight) {
        this.mesh = mesh;
        this.texWidth = texWidth;
        this.texHeight = texHeight;
    }

    public static LayerDefinition create(MeshDefinition mesh, int texWidth, int texHeight) {
        return new LayerDefinition(mesh, texWidth, texHeight);
    }

    public ModelPart bakeRoot() { return mesh.getRoot().bake(texWidth, texHeight); }
}
