// Stand-in for Forge 1.20.1's net.minecraftforge.client.ChunkRenderTypeSet (plain host stand-in, not the real class).
package net.minecraftforge.client;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.renderer.RenderType;

/** A set of chunk render layers, iterated in the order given. */
public final class ChunkRenderTypeSet implements Iterable<RenderType> {
    private static final ChunkRenderTypeSet NONE = new ChunkRenderTypeSet(Set.of());

    private final Set<RenderType> types;

    private ChunkRenderTypeSet(Set<RenderType> types) {
        this.types = types;
    }

    public static ChunkRenderTypeSet none() {
        return NONE;
    }

    public static ChunkRenderTypeSet of(RenderType... renderTypes) {
        return of(List.of(renderTypes));
    }

    public static ChunkRenderTypeSet of(java.util.Collection<RenderType> renderTypes) {
        // Iteration keeps the insertion order, unlike Forge, which iterates in chunk buffer layer
        // order whatever order the arguments had.
        return new ChunkRenderTypeSet(Collections.unmodifiableSet(new LinkedHashSet<>(renderTypes)));
    }

    public boolean isEmpty() {
        return types.isEmpty();
    }

    public boolean contains(RenderType renderType) {
        return types.contains(renderType);
    }

    public List<RenderType> asList() {
        return List.copyOf(types);
    }

    @Override
    public Iterator<RenderType> iterator() {
        return types.iterator();
    }
}
