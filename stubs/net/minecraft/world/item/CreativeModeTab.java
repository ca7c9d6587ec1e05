// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.CreativeModeTab (plain host stand-in, not the real class).
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Supplier;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.level.ItemLike;

/**
 * Builds a tab holding a title, icon supplier, item generator and the tabs placed before it.
 * Minecraft's tab runs its display-items generator to fill its tab and search lists. This stub
 * never calls the generator and exposes only the display name.
 */
public class CreativeModeTab {
    private final Component displayName;
    private final Supplier<ItemStack> iconGenerator;
    private final DisplayItemsGenerator displayItemsGenerator;
    private final List<ResourceLocation> tabsBefore;

    CreativeModeTab(Builder b) {
        this.displayName = b.displayName; this.iconGenerator = b.iconGenerator; this.displayItemsGenerator = b.displayItemsGenerator; this.tabsBefore = b.tabsBefore;
    }
    public static Builder builder() { return new Builder(); }
    public Component getDisplayName() { return displayName; }

    public static class Builder {
        private Component displayName = Component.empty();
        private Supplier<ItemStack> iconGenerator = () -> ItemStack.EMPTY;
        private DisplayItemsGenerator displayItemsGenerator = (p, o) -> { };
        private final List<ResourceLocation> tabsBefore = new ArrayList<>();

        public Builder title(Component c) { displayName = c; return this; }
        public Builder m_257941_(Component c) { return title(c); }
        public Builder icon(Supplier<ItemStack> s) { iconGenerator = s; return this; }
        public Builder m_257737_(Supplier<ItemStack> s) { return icon(s); }
        public Builder displayItems(DisplayItemsGenerator g) { displayItemsGenerator = g; return this; }
        public Builder m_257501_(DisplayItemsGenerator g) { return displayItems(g); }
        @SafeVarargs
        public final Builder withTabsBefore(ResourceKey<CreativeModeTab>... keys) { for (ResourceKey<CreativeModeTab> k : keys) tabsBefore.add(k.location()); return this; }
        public CreativeModeTab build() { return new CreativeModeTab(this); }
        public CreativeModeTab m_257652_() { return build(); }
    }

    public record ItemDisplayParameters(FeatureFlagSet enabledFeatures, boolean hasPermissions, net.minecraft.core.HolderLookup.Provider holders) { }

    @FunctionalInterface
    public interface DisplayItemsGenerator {
        void accept(ItemDisplayParameters params, Output output);
    }

    public enum TabVisibility { PARENT_AND_SEARCH_TABS, PARENT_TAB_ONLY, SEARCH_TAB_ONLY }

    @FunctionalInterface
    public interface Output {
        void accept(ItemStack stack, TabVisibility visibility);
        default void accept(ItemStack stack) { m_246342_(stack); }
        default void m_246342_(ItemStack stack) { accept(stack, TabVisibility.PARENT_AND_SEARCH_TABS); }
        default void accept(ItemLike item) { m_246326_(item); }
        default void m_246326_(ItemLike item) { accept(new ItemStack(item), TabVisibility.PARENT_AND_SEARCH_TABS); }
    }
}
