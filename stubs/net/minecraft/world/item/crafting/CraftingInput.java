// Stand-in for Minecraft 1.21's net.minecraft.world.item.crafting.CraftingInput (plain host stand-in, not the real class).
package net.minecraft.world.item.crafting;

import java.util.List;
import net.minecraft.world.item.ItemStack;

/** Also a Container, so that 1.20.1-style crafting recipes (over containers) accept it. */
public class CraftingInput implements RecipeInput, net.minecraft.world.Container {
    private final int width, height;
    private final List<ItemStack> items;

    private CraftingInput(int width, int height, List<ItemStack> items) { this.width = width; this.height = height; this.items = items; }
    /** Trimmed to the smallest box that holds every non-empty stack, as the host's is. */
    public static CraftingInput of(int width, int height, List<ItemStack> items) {
        int left = width, right = -1, top = height, bottom = -1;
        for (int y = 0; y < height; y++) for (int x = 0; x < width; x++) {
            if (items.get(x + y * width).isEmpty()) continue;
            left = Math.min(left, x); right = Math.max(right, x); top = Math.min(top, y); bottom = Math.max(bottom, y);
        }
        List<ItemStack> kept = new java.util.ArrayList<>();
        for (int y = top; y <= bottom; y++) for (int x = left; x <= right; x++) kept.add(items.get(x + y * width));
        return new CraftingInput(Math.max(0, right - left + 1), Math.max(0, bottom - top + 1), List.copyOf(kept));
    }
    @Override public ItemStack getItem(int index) { return items.get(index); }
    public ItemStack getItem(int x, int y) { return items.get(x + y * width); }
    @Override public int size() { return items.size(); }
    @Override public int getContainerSize() { return items.size(); }
    @Override public boolean isEmpty() { for (ItemStack s : items) if (!s.isEmpty()) return false; return true; }
    /**
     * The Container mutators do nothing here: removal gives an empty stack and setItem ignores its
     * stack; the game's CraftingInput is not a Container.
     */
    @Override public ItemStack removeItem(int slot, int count) { return ItemStack.EMPTY; }
    @Override public ItemStack removeItemNoUpdate(int slot) { return ItemStack.EMPTY; }
    @Override public void setItem(int slot, ItemStack stack) { }
    public int width() { return width; }
    public int height() { return height; }
    public List<ItemStack> items() { return items; }
}
