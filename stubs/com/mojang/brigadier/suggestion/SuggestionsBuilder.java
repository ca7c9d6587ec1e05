// Stand-in for Brigadier's com.mojang.brigadier.suggestion.SuggestionsBuilder (plain host stand-in, not the real class).
package com.mojang.brigadier.suggestion;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

/** Collects suggestions for the text after a start position. */
public class SuggestionsBuilder {
    private final String input;
    private final int start;
    private final List<String> result = new ArrayList<>();

    public SuggestionsBuilder(String input, int start) { this.input = input; this.start = start; }

    public int getStart() { return start; }
    public String getRemaining() { return input.substring(start); }
    public SuggestionsBuilder suggest(String text) { if (!text.equals(getRemaining())) result.add(text); return this; }
    public SuggestionsBuilder suggest(int value) { result.add(Integer.toString(value)); return this; }
    /**
     * Keeps plain strings in the order added, while Brigadier adds text ranges, sorts them and
     * drops duplicates.
     */
    public Suggestions build() { return new Suggestions(new ArrayList<>(result)); }
    public CompletableFuture<Suggestions> buildFuture() { return CompletableFuture.completedFuture(build()); }
}
