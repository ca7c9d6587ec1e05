// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings (plain host stand-in, not the real class).
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;

/** How a template is placed: turned, mirrored, with entities or not, through which processors. */
public class StructurePlaceSettings {
    private Mirror mirror = Mirror.NONE;
    private Rotation rotation = Rotation.NONE;
    /**
     * This flag is stored but never read in this stub. In Minecraft, isIgnoreEntities lets
     * placement skip the template's entities.
     */
    private boolean ignoreEntities;
    private final List<StructureProcessor> processors = new ArrayList<>();

    public StructurePlaceSettings setMirror(Mirror mirror) { this.mirror = mirror; return this; }
    public StructurePlaceSettings setRotation(Rotation rotation) { this.rotation = rotation; return this; }
    public StructurePlaceSettings m_74379_(Rotation rotation) { return setRotation(rotation); }
    public StructurePlaceSettings setIgnoreEntities(boolean ignore) { this.ignoreEntities = ignore; return this; }
    public StructurePlaceSettings m_74392_(boolean ignore) { return setIgnoreEntities(ignore); }
    public StructurePlaceSettings addProcessor(StructureProcessor processor) { processors.add(processor); return this; }
    public StructurePlaceSettings m_74383_(StructureProcessor processor) { return addProcessor(processor); }

    public Mirror getMirror() { return mirror; }
    public Rotation getRotation() { return rotation; }
    public List<StructureProcessor> getProcessors() { return processors; }
}
