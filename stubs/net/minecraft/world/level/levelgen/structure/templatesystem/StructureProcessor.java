// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessor (plain host stand-in, not the real class).
package net.minecraft.world.level.levelgen.structure.templatesystem;

import net.minecraft.world.level.block.state.BlockState;

/** Changes or drops blocks of a template as it is placed. */
public abstract class StructureProcessor {
    /** The state to place instead of this one; null drops the block. */
    public abstract BlockState process(BlockState state);
}
