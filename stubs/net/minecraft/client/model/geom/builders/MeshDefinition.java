// Stand-in for Minecraft 1.20.1's net.minecraft.client.model.geom.builders.MeshDefinition (plain host stand-in, not the real class).
package net.minecraft.client.model.geom.builders;

import java.util.List;
import net.minecraft.client.model.geom.PartPose;

public class MeshDefinition {
    private final PartDefinition root = new PartDefinition(List.of(), PartPose.ZERO);

    public PartDefinition getRoot() { return root; }
}
