// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.crafting.RecipeManager (plain host stand-in, not the real class).
package net.minecraft.world.item.crafting;

import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import java.io.IOException;
import java.nio.file.Path;
import java.util.*;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.RegistryDataLoader;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.GsonHelper;
import net.minecraft.world.level.Level;

/** The loaded recipes by type and id. */
public class RecipeManager {
    private final Map<RecipeType<?>, Map<ResourceLocation, RecipeHolder<?>>> recipes = new HashMap<>();
    private final Map<ResourceLocation, RecipeHolder<?>> byName = new HashMap<>();

    // Vanilla's serializers are in the registry before a recipe is read, as after the game's bootstrap.
    static { Objects.requireNonNull(RecipeSerializer.SHAPED_RECIPE); }

    /**
     * Loads the recipes of data/<namespace>/recipes/ under root (a folder or a jar), each file read by the
     * serializer its "type" names. A file that does not read is left out with a line saying why.
     */
    public void load(Path root) throws IOException {
        List<RecipeHolder<?>> all = new ArrayList<>();
        RegistryDataLoader.files(root, "recipes").forEach((id, json) -> {
            try {
                all.add(new RecipeHolder<Recipe<?>>(id, fromJson(id, json.getAsJsonObject())));
            } catch (RuntimeException e) {
                System.out.println("[host] recipe " + id + " left out: " + e.getMessage());
            }
        });
        replaceRecipes(all);
    }

    /** One recipe from its JSON, read by the registered serializer its "type" names. */
    public static Recipe<?> fromJson(ResourceLocation id, JsonObject json) {
        ResourceLocation type = new ResourceLocation(GsonHelper.getAsString(json, "type"));
        RecipeSerializer<?> serializer = BuiltInRegistries.registry(Registries.RECIPE_SERIALIZER).getOptional(type)
                .orElseThrow(() -> new JsonSyntaxException("Invalid or unsupported recipe type '" + type + "'"));
        return serializer.fromJson(id, json);
    }

    /** Replaces the recipes with the given ones. */
    public void replaceRecipes(Iterable<RecipeHolder<?>> all) {
        recipes.clear(); byName.clear();
        for (RecipeHolder<?> h : all) {
            recipes.computeIfAbsent(h.value().getType(), t -> new LinkedHashMap<>()).put(h.id(), h);
            byName.put(h.id(), h);
        }
    }
    public Optional<RecipeHolder<?>> byKey(ResourceLocation id) { return Optional.ofNullable(byName.get(id)); }
    /** 1.20.1 form: the recipe itself. */
    public Optional<? extends Recipe<?>> m_44043_(ResourceLocation id) { return byKey(id).map(RecipeHolder::value); }
    @SuppressWarnings("unchecked")
    public <C, T extends Recipe<C>> List<RecipeHolder<T>> getAllRecipesFor(RecipeType<T> type) {
        List<RecipeHolder<T>> out = new ArrayList<>();
        for (RecipeHolder<?> h : recipes.getOrDefault(type, Map.of()).values()) out.add((RecipeHolder<T>) h);
        return out;
    }
    public <C, T extends Recipe<C>> Optional<RecipeHolder<T>> getRecipeFor(RecipeType<T> type, C input, Level level) {
        for (RecipeHolder<T> h : getAllRecipesFor(type)) if (h.value().matches(input, level)) return Optional.of(h);
        return Optional.empty();
    }
    /** 1.20.1 form: the first matching recipe itself. */
    public <C, T extends Recipe<C>> Optional<T> m_44015_(RecipeType<T> type, C input, Level level) { return getRecipeFor(type, input, level).map(RecipeHolder::value); }
    public Collection<RecipeHolder<?>> getRecipes() { return byName.values(); }
}
