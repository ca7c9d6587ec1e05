// Stand-in for Forge 1.20.1's net.minecraftforge.client.extensions.common.IClientItemExtensions (plain host stand-in, not the real class).
package net.minecraftforge.client.extensions.common;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;

/** Client-side extras of an item: here only its custom item renderer. */
public interface IClientItemExtensions {
    /** The renderer for the item; null means the game's own item rendering. */
    default BlockEntityWithoutLevelRenderer getCustomRenderer() {
        return null;
    }
}
