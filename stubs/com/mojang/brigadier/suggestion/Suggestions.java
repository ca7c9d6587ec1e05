// Stand-in for Brigadier's com.mojang.brigadier.suggestion.Suggestions (plain host stand-in, not the real class).
package com.mojang.brigadier.suggestion;

import java.util.List;

/** A list of suggested completions. */
public class Suggestions {
    private final List<String> list;
    public Suggestions(List<String> list) { this.list = list; }
    public List<String> getList() { return list; }
    public boolean isEmpty() { return list.isEmpty(); }
}
