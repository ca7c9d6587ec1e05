// Stand-in for authlib's com.mojang.authlib.GameProfile (plain host stand-in, not the real class).
package com.mojang.authlib;

import java.util.UUID;

/** A player's id and name. */
public class GameProfile {
    private final UUID id;
    private final String name;
    public GameProfile(UUID id, String name) { this.id = id; this.name = name; }
    public UUID getId() { return id; }
    public String getName() { return name; }
    @Override public boolean equals(Object o) { return o instanceof GameProfile g && java.util.Objects.equals(g.id, id) && java.util.Objects.equals(g.name, name); }
    @Override public int hashCode() { return java.util.Objects.hash(id, name); }
    @Override public String toString() { return "GameProfile{id=" + id + ", name=" + name + "}"; }
}
