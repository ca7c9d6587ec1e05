// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager (plain host stand-in, not the real class).
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceLocation;

/** Templates by id, read once from data/<namespace>/structures/<path>.nbt on the class path. */
public class StructureTemplateManager {
    private final Map<ResourceLocation, Optional<StructureTemplate>> cache = new HashMap<>();

    public Optional<StructureTemplate> get(ResourceLocation id) {
        return cache.computeIfAbsent(id, this::load);
    }
    public Optional<StructureTemplate> m_230407_(ResourceLocation id) { return get(id); }

    private Optional<StructureTemplate> load(ResourceLocation id) {
        // This stub reads both folder names straight from the class path. Minecraft instead looks
        // in the world's generated folder first and then in the loaded data packs.
        for (String dir : new String[]{"structures", "structure"}) {
            String path = "/data/" + id.getNamespace() + "/" + dir + "/" + id.getPath() + ".nbt";
            try (InputStream in = StructureTemplateManager.class.getResourceAsStream(path)) {
                if (in == null) continue;
                CompoundTag tag = NbtIo.read(new java.io.DataInputStream(new java.util.zip.GZIPInputStream(in)));
                StructureTemplate t = new StructureTemplate();
                t.load(tag);
                return Optional.of(t);
            } catch (IOException e) {
                return Optional.empty();
            }
        }
        return Optional.empty();
    }
}
