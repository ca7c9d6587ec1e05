// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.crafting.Ingredient (plain host stand-in, not the real class).
package net.minecraft.world.item.crafting;

import java.util.Arrays;
import java.util.function.Predicate;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

public class Ingredient implements Predicate<ItemStack> {
    public static final Ingredient EMPTY = new Ingredient(new ItemStack[0]);
    private ItemStack[] items;
    private final java.util.List<net.minecraft.tags.TagKey<net.minecraft.world.item.Item>> tags = new java.util.ArrayList<>();

    protected Ingredient(ItemStack[] items) { this.items = items; }
    /** Reads {"item": id}, {"tag": id} or an array of those. */
    public static Ingredient fromJson(com.google.gson.JsonElement json, boolean allowEmpty) {
        java.util.List<ItemStack> stacks = new java.util.ArrayList<>();
        Ingredient ing = new Ingredient(new ItemStack[0]);
        java.util.List<com.google.gson.JsonElement> parts = new java.util.ArrayList<>();
        if (json.isJsonArray()) json.getAsJsonArray().forEach(parts::add); else parts.add(json);
        for (com.google.gson.JsonElement e : parts) {
            // A part that is not an object fails with Gson's IllegalStateException here, where the
            // game throws a JsonSyntaxException.
            com.google.gson.JsonObject o = e.getAsJsonObject();
            // An entry with both keys is read as an item and its tag ignored; the game rejects
            // such an entry.
            if (o.has("item")) {
                net.minecraft.resources.ResourceLocation id = new net.minecraft.resources.ResourceLocation(o.get("item").getAsString());
                stacks.add(new ItemStack(net.minecraft.core.registries.BuiltInRegistries.ITEM.getOptional(id)
                    .orElseThrow(() -> new com.google.gson.JsonSyntaxException("Unknown item '" + id + "'"))));
            } else if (o.has("tag")) {
                ing.tags.add(net.minecraft.tags.TagKey.create(net.minecraft.core.registries.Registries.ITEM, new net.minecraft.resources.ResourceLocation(o.get("tag").getAsString())));
            } else {
                throw new com.google.gson.JsonParseException("An ingredient entry needs either a tag or an item");
            }
        }
        if (stacks.isEmpty() && ing.tags.isEmpty() && !allowEmpty) throw new com.google.gson.JsonSyntaxException("Item array cannot be empty, at least one item must be defined");
        ing.items = stacks.toArray(ItemStack[]::new);
        return ing;
    }
    public static Ingredient m_288218_(com.google.gson.JsonElement json, boolean allowEmpty) { return fromJson(json, allowEmpty); }
    /** 1.21: the ingredient as {"item": id} / {"tag": id} or a list of those (an empty list is allowed). */
    public static final com.mojang.serialization.Codec<Ingredient> CODEC = codec(true);
    /** As CODEC, but an empty ingredient is an error. */
    public static final com.mojang.serialization.Codec<Ingredient> CODEC_NONEMPTY = codec(false);
    private static com.mojang.serialization.Codec<Ingredient> codec(boolean allowEmpty) {
        return com.mojang.serialization.Codec.of(new com.mojang.serialization.Codec.Enc<Ingredient>() {
            @Override public <T> com.mojang.serialization.DataResult<T> encode(com.mojang.serialization.DynamicOps<T> ops, Ingredient ing) {
                java.util.List<T> entries = new java.util.ArrayList<>();
                for (ItemStack st : ing.items) {
                    var id = net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(st.getItem());
                    entries.add(ops.createMap(java.util.Map.of("item", ops.createString(id.toString()))));
                }
                for (var tag : ing.tags) entries.add(ops.createMap(java.util.Map.of("tag", ops.createString(tag.location().toString()))));
                if (!allowEmpty && entries.isEmpty()) return com.mojang.serialization.DataResult.error(() -> "Item array cannot be empty");
                return com.mojang.serialization.DataResult.success(entries.size() == 1 ? entries.get(0) : ops.createList(entries.stream()));
            }
        }, new com.mojang.serialization.Codec.Dec<Ingredient>() {
            @Override public <T> com.mojang.serialization.DataResult<Ingredient> decode(com.mojang.serialization.DynamicOps<T> ops, T input) {
                java.util.List<T> parts = new java.util.ArrayList<>();
                var asMap = ops.getMap(input);
                if (asMap.result().isPresent()) parts.add(input);
                else {
                    var asList = ops.getStream(input);
                    if (asList.result().isEmpty()) return com.mojang.serialization.DataResult.error(() -> "Not an ingredient: " + input);
                    asList.result().get().forEach(parts::add);
                }
                Ingredient ing = new Ingredient(new ItemStack[0]);
                java.util.List<ItemStack> stacks = new java.util.ArrayList<>();
                for (T part : parts) {
                    java.util.Map<String, T> m = ops.getMap(part).result().orElse(java.util.Map.of());
                    // As in fromJson, "item" wins over "tag" here, where the game's codec rejects
                    // an entry with both.
                    if (m.containsKey("item")) {
                        String id = ops.getStringValue(m.get("item")).result().orElse("");
                        var item = net.minecraft.core.registries.BuiltInRegistries.ITEM.getOptional(new net.minecraft.resources.ResourceLocation(id));
                        if (item.isEmpty()) return com.mojang.serialization.DataResult.error(() -> "Unknown item '" + id + "'");
                        stacks.add(new ItemStack(item.get()));
                    } else if (m.containsKey("tag")) {
                        String id = ops.getStringValue(m.get("tag")).result().orElse("");
                        ing.tags.add(net.minecraft.tags.TagKey.create(net.minecraft.core.registries.Registries.ITEM, new net.minecraft.resources.ResourceLocation(id)));
                    } else {
                        return com.mojang.serialization.DataResult.error(() -> "An ingredient entry needs either a tag or an item");
                    }
                }
                ing.items = stacks.toArray(ItemStack[]::new);
                if (!allowEmpty && ing.isEmpty()) return com.mojang.serialization.DataResult.error(() -> "Item array cannot be empty");
                return com.mojang.serialization.DataResult.success(ing);
            }
        }, "Ingredient");
    }
    public static Ingredient fromNetwork(net.minecraft.network.FriendlyByteBuf buf) {
        int n = buf.readVarInt();
        ItemStack[] stacks = new ItemStack[n];
        for (int i = 0; i < n; i++) stacks[i] = buf.readItem();
        return new Ingredient(stacks);
    }
    public static Ingredient m_43940_(net.minecraft.network.FriendlyByteBuf buf) { return fromNetwork(buf); }
    public void toNetwork(net.minecraft.network.FriendlyByteBuf buf) {
        ItemStack[] all = getItems();
        buf.writeVarInt(all.length);
        for (ItemStack s : all) buf.writeItem(s);
    }
    public void m_43923_(net.minecraft.network.FriendlyByteBuf buf) { toNetwork(buf); }
    public static Ingredient of(ItemLike... items) {
        return new Ingredient(Arrays.stream(items).map(ItemStack::new).toArray(ItemStack[]::new));
    }
    public static Ingredient m_43929_(ItemLike... items) { return of(items); }
    public static final Ingredient f_43901_ = EMPTY;
    /**
     * Empty stacks are kept, so of(ItemStack.EMPTY) is not isEmpty(); the game drops empty stacks
     * first.
     */
    public static Ingredient of(ItemStack... stacks) { return new Ingredient(stacks.clone()); }
    public static Ingredient of(net.minecraft.tags.TagKey<net.minecraft.world.item.Item> tag) { Ingredient i = new Ingredient(new ItemStack[0]); i.tags.add(tag); return i; }
    public ItemStack[] getItems() {
        // With tags, a new array is built on every call, duplicates kept; the game resolves once,
        // removes duplicates and caches the array.
        if (tags.isEmpty()) return items;
        java.util.List<ItemStack> all = new java.util.ArrayList<>(java.util.Arrays.asList(items));
        for (var tag : tags) {
            net.minecraft.core.registries.BuiltInRegistries.ITEM.getTag(tag).ifPresent(set -> set.stream().forEach(h -> all.add(new ItemStack(h.value()))));
        }
        return all.toArray(ItemStack[]::new);
    }
    public boolean isEmpty() { return items.length == 0 && tags.isEmpty(); }
    public boolean m_43947_() { return isEmpty(); }
    @Override public boolean test(ItemStack stack) {
        if (stack == null) return false;
        if (isEmpty()) return stack.isEmpty();
        for (ItemStack s : items) if (s.is(stack.getItem())) return true;
        for (var tag : tags) if (stack.is(tag)) return true;
        return false;
    }
}
