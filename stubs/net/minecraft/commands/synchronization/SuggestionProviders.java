// Stand-in for Minecraft 1.20.1's net.minecraft.commands.synchronization.SuggestionProviders (plain host stand-in, not the real class).
package net.minecraft.commands.synchronization;

import com.mojang.brigadier.suggestion.SuggestionProvider;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

/** Shared suggestion providers. */
public final class SuggestionProviders {
    private SuggestionProviders() {}

    /** The ids of the registered sound events. */
    public static final SuggestionProvider<net.minecraft.commands.CommandSourceStack> AVAILABLE_SOUNDS = (ctx, builder) -> {
        List<String> ids = new ArrayList<>();
        for (ResourceLocation id : BuiltInRegistries.SOUND_EVENT.keySet()) ids.add(id.toString());
        return SharedSuggestionProvider.suggest(ids, builder);
    };
    public static final SuggestionProvider<net.minecraft.commands.CommandSourceStack> f_121643_ = AVAILABLE_SOUNDS;
}
