// Stand-in for Forge 1.20.1's net.minecraftforge.client.RenderTypeGroup (plain host stand-in, not the real class).
package net.minecraftforge.client;

import net.minecraft.client.renderer.RenderType;

/** The block and entity render types that go together for a model. */
public record RenderTypeGroup(RenderType block, RenderType entity) {
    public static final RenderTypeGroup EMPTY = new RenderTypeGroup(null, null);

    public boolean isEmpty() {
        return block == null && entity == null;
    }
}
