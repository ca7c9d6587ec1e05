// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.crafting.ShapedRecipe (plain host stand-in, not the real class).
package net.minecraft.world.item.crafting;

import com.google.gson.JsonObject;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class ShapedRecipe implements CraftingRecipe {
    private static int maxWidth = 3, maxHeight = 3;
    private final ResourceLocation id;
    private final String group;
    private final CraftingBookCategory category;
    private final int width, height;
    private final net.minecraft.core.NonNullList<Ingredient> recipeItems;
    private final ItemStack result;

    public ShapedRecipe(ResourceLocation id, String group, CraftingBookCategory category, int width, int height,
                        net.minecraft.core.NonNullList<Ingredient> items, ItemStack result) {
        this.id = id; this.group = group; this.category = category; this.width = width; this.height = height; this.recipeItems = items; this.result = result;
    }
    public int getWidth() { return width; }
    public int getHeight() { return height; }
    @Override public ResourceLocation m_6423_() { return id; }
    @Override public CraftingBookCategory category() { return category; }
    @Override public net.minecraft.core.NonNullList<Ingredient> m_7527_() { return recipeItems; }
    @Override public ItemStack m_8043_(net.minecraft.core.RegistryAccess access) { return result; }
    @Override public boolean m_8004_(int w, int h) { return w >= width && h >= height; }
    @Override public ItemStack m_5874_(net.minecraft.world.Container c, net.minecraft.core.RegistryAccess access) { return result.copy(); }
    /** The pattern matches at some offset in the grid (the grid is taken as square), mirrored or not. */
    @Override public boolean m_5818_(net.minecraft.world.Container c, net.minecraft.world.level.Level level) {
        // Takes the grid as square from the slot count, while vanilla reads the
        // CraftingContainer's own width and height, so non-square grids match differently here.
        int side = (int) Math.round(Math.sqrt(c.getContainerSize()));
        for (int ox = 0; ox <= side - width; ox++)
            for (int oy = 0; oy <= side - height; oy++)
                if (matches(c, side, ox, oy, true) || matches(c, side, ox, oy, false)) return true;
        return false;
    }
    private boolean matches(net.minecraft.world.Container c, int side, int ox, int oy, boolean mirror) {
        for (int x = 0; x < side; x++) for (int y = 0; y < side; y++) {
            int rx = x - ox, ry = y - oy;
            Ingredient ing = Ingredient.EMPTY;
            if (rx >= 0 && ry >= 0 && rx < width && ry < height) ing = recipeItems.get(mirror ? width - rx - 1 + ry * width : rx + ry * width);
            if (!ing.test(c.getItem(x + y * side))) return false;
        }
        return true;
    }

    /** Forge: lets mods raise the crafting grid limit. */
    public static void setCraftingSize(int width, int height) { if (maxWidth < width) maxWidth = width; if (maxHeight < height) maxHeight = height; }
    /** Reads {"item": id, "count": n, "nbt"?} into a stack. */
    public static ItemStack itemStackFromJson(JsonObject json) {
        ResourceLocation id = new ResourceLocation(json.get("item").getAsString());
        Item item = BuiltInRegistries.ITEM.getOptional(id).orElseThrow(() -> new IllegalArgumentException("Unknown item '" + id + "'"));
        // Vanilla throws on a count below 1, but this stub keeps it.
        int count = json.has("count") ? json.get("count").getAsInt() : 1;
        return new ItemStack(item, count);
    }
    public static ItemStack m_151274_(JsonObject json) { return itemStackFromJson(json); }

    /** Reads {"pattern": [rows], "key": {symbol: ingredient}, "result": stack}, with "group" and "category" optional. */
    public static class Serializer implements RecipeSerializer<ShapedRecipe> {
        @Override public ShapedRecipe m_6729_(ResourceLocation id, JsonObject json) {
            java.util.List<String> rows = new java.util.ArrayList<>();
            for (com.google.gson.JsonElement row : json.getAsJsonArray("pattern")) rows.add(row.getAsString());
            JsonObject key = json.getAsJsonObject("key");
            // Unlike vanilla, rows of unequal length, patterns beyond maxWidth or maxHeight and
            // unused key symbols are not rejected, and blank outer rows and columns are not
            // trimmed.
            int width = rows.get(0).length(), height = rows.size();
            net.minecraft.core.NonNullList<Ingredient> items = net.minecraft.core.NonNullList.withSize(width * height, Ingredient.EMPTY);
            for (int y = 0; y < height; y++) for (int x = 0; x < width; x++) {
                String symbol = String.valueOf(rows.get(y).charAt(x));
                if (symbol.equals(" ")) continue;
                if (!key.has(symbol)) throw new com.google.gson.JsonSyntaxException("Pattern references symbol '" + symbol + "' but it's not defined in the key");
                items.set(x + y * width, Ingredient.fromJson(key.get(symbol), false));
            }
            // An unknown category throws from valueOf here, while vanilla falls back to MISC.
            String category = json.has("category") ? json.get("category").getAsString().toUpperCase(java.util.Locale.ROOT) : "MISC";
            return new ShapedRecipe(id, json.has("group") ? json.get("group").getAsString() : "", CraftingBookCategory.valueOf(category),
                    width, height, items, itemStackFromJson(json.getAsJsonObject("result")));
        }
    }
}
