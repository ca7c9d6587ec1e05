// Stand-in for Minecraft 1.20.1's net.minecraft.tags.TagLoader (plain host stand-in, not the real class).
package net.minecraft.tags;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.RegistryDataLoader;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TagsUpdatedEvent;

/**
 * Binds the tags of a data pack's files, data/&lt;namespace&gt;/tags/&lt;registry folder&gt;/&lt;path&gt;.json, to the registries,
 * as a server does before it makes its levels. A file holds {@code {"replace": bool, "values": [...]}}; a value is an entry
 * id, a {@code #tag} (its contents, nested tags resolved) or {@code {"id": ..., "required": false}}. A missing optional
 * value is skipped; a missing required one (the stand-in knows only part of the vanilla entries and tags) is logged and skipped.
 */
public final class TagLoader {
    /** The registries whose tag folder keeps its plural name. */
    private static final Map<String, String> PLURAL = Map.of("block", "blocks", "item", "items", "entity_type", "entity_types",
            "fluid", "fluids", "game_event", "game_events");

    private TagLoader() {}

    /** Loads the tag files of the pack at {@code pack} (a folder or a jar), then posts TagsUpdatedEvent; a file that does not read stops the start. */
    public static void load(Path pack) throws IOException {
        List<Registry<?>> registries = new ArrayList<>();
        BuiltInRegistries.REGISTRY.forEach(registries::add);
        for (Registry<?> registry : registries) {
            if (registry instanceof MappedRegistry<?> mapped) load(pack, mapped);
        }
        MinecraftForge.EVENT_BUS.post(new TagsUpdatedEvent(RegistryAccess.BUILTIN, TagsUpdatedEvent.UpdateCause.SERVER_DATA_LOAD));
    }

    private static <T> void load(Path pack, MappedRegistry<T> registry) throws IOException {
        ResourceLocation name = registry.key().location();
        String folder = name.getNamespace().equals("minecraft") ? PLURAL.getOrDefault(name.getPath(), name.getPath())
                : name.getNamespace() + "/" + name.getPath();
        Map<ResourceLocation, JsonObject> files = new LinkedHashMap<>();
        RegistryDataLoader.files(pack, "tags/" + folder).forEach((id, json) -> files.put(id, json.getAsJsonObject()));
        Map<ResourceLocation, List<Holder<T>>> done = new HashMap<>();
        Map<TagKey<T>, List<Holder<T>>> contents = new LinkedHashMap<>();
        for (ResourceLocation id : files.keySet()) contents.put(TagKey.create(registry.key(), id), resolve(registry, files, id, done, new LinkedHashSet<>()));
        registry.bindTags(contents);
    }

    /** The contents of the tag {@code id} of the files, its #tag values resolved (each once, in {@code done}). */
    private static <T> List<Holder<T>> resolve(MappedRegistry<T> registry, Map<ResourceLocation, JsonObject> files, ResourceLocation id,
                                               Map<ResourceLocation, List<Holder<T>>> done, Set<ResourceLocation> open) {
        List<Holder<T>> known = done.get(id);
        if (known != null) return known;
        if (!open.add(id)) throw new IllegalStateException("Tag " + id + " of " + registry.key().location() + " refers to itself through " + open);
        JsonObject file = files.get(id);
        TagKey<T> key = TagKey.create(registry.key(), id);
        Set<Holder<T>> out = new LinkedHashSet<>();
        if (!(file.has("replace") && file.get("replace").getAsBoolean())) registry.getTag(key).ifPresent(set -> set.forEach(out::add));
        List<String> missing = new ArrayList<>();
        for (JsonElement value : file.getAsJsonArray("values")) {
            String ref = value.isJsonObject() ? value.getAsJsonObject().get("id").getAsString() : value.getAsString();
            boolean required = !value.isJsonObject() || !value.getAsJsonObject().has("required") || value.getAsJsonObject().get("required").getAsBoolean();
            if (ref.startsWith("#")) {
                ResourceLocation tag = new ResourceLocation(ref.substring(1));
                Optional<HolderSet.Named<T>> bound = registry.getTag(TagKey.create(registry.key(), tag));
                if (files.containsKey(tag)) out.addAll(resolve(registry, files, tag, done, open));
                else if (bound.isPresent()) bound.get().forEach(out::add);
                else if (required) missing.add(ref);
            } else {
                Optional<Holder.Reference<T>> entry = registry.getHolder(ResourceKey.create(registry.key(), new ResourceLocation(ref)));
                if (entry.isPresent()) out.add(entry.get());
                else if (required) missing.add(ref);
            }
        }
        if (!missing.isEmpty()) System.out.println("[host] tag #" + id + " (" + registry.key().location() + "): left out " + missing);
        open.remove(id);
        List<Holder<T>> list = new ArrayList<>(out);
        done.put(id, list);
        return list;
    }
}
