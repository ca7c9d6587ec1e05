// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.storage.LevelStorageSource (plain host stand-in, not the real class).
package net.minecraft.world.level.storage;

import java.nio.file.Path;

/** The folder that holds the saved worlds. */
public class LevelStorageSource {
    private final Path baseDir;

    public LevelStorageSource(Path baseDir) {
        this.baseDir = baseDir;
    }



    /** Access to one world's folder. */
    public class LevelStorageAccess implements AutoCloseable {
        private final Path levelDirectory;

        LevelStorageAccess(Path levelDirectory) {
            this.levelDirectory = levelDirectory;
        }


        /** The folder of a dimension's data inside the level folder. */
        public Path m_197394_(net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> dimension) {
            if (dimension == net.minecraft.world.level.Level.OVERWORLD) return levelDirectory;
            return levelDirectory.resolve("dimensions").resolve(dimension.location().getNamespace()).resolve(dimension.location().getPath());
        }

        @Override
        public void close() {}
    }
}
