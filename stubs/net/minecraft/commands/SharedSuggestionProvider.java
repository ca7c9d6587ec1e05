// Stand-in for Minecraft 1.20.1's net.minecraft.commands.SharedSuggestionProvider (plain host stand-in, not the real class).
package net.minecraft.commands;

import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

/** Suggestion helpers. */
public interface SharedSuggestionProvider {
    /** Suggests each candidate that starts with what was typed. */
    static CompletableFuture<Suggestions> suggest(Iterable<String> candidates, SuggestionsBuilder builder) {
        String typed = builder.getRemaining().toLowerCase(Locale.ROOT);
        for (String c : candidates) if (c.toLowerCase(Locale.ROOT).startsWith(typed)) builder.suggest(c);
        return builder.buildFuture();
    }
    static CompletableFuture<Suggestions> suggest(String[] candidates, SuggestionsBuilder builder) { return suggest(java.util.Arrays.asList(candidates), builder); }
    static CompletableFuture<Suggestions> m_82967_(Iterable<String> candidates, SuggestionsBuilder builder) { return suggest(candidates, builder); }
    static CompletableFuture<Suggestions> m_82967_(String[] candidates, SuggestionsBuilder builder) { return suggest(candidates, builder); }
}
