// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.storage.LevelResource (plain host stand-in, not the real class).
package net.minecraft.world.level.storage;

/** A place inside a world folder, by relative path. */
public class LevelResource {
    public static final LevelResource ROOT = new LevelResource(".");
    public static final LevelResource f_78182_ = ROOT;

    private final String id;

    public LevelResource(String id) {
        this.id = id;
    }

    public String getId() { return id; }

    @Override
    public String toString() { return "/" + id; }
}
