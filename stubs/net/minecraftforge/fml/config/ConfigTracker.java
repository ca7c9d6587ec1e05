// Stand-in for Forge 1.20.1's net.minecraftforge.fml.config.ConfigTracker (plain host stand-in, not the real class).
package net.minecraftforge.fml.config;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.event.config.ModConfigEvent;

/** Keeps the registered configs; the host loads those of one type from a folder and tells the mod bus. */
public class ConfigTracker {
    public static final ConfigTracker INSTANCE = new ConfigTracker();

    private final List<ModConfig> configs = new ArrayList<>();

    public synchronized void track(ModConfig config) {
        configs.add(config);
    }

    public synchronized List<ModConfig> configs() {
        return List.copyOf(configs);
    }

    /** Loads (and writes back complete) each config of the type from dir, posting ModConfigEvent.Loading. */
    public void loadConfigs(ModConfig.Type type, Path dir, IEventBus modBus) {
        for (ModConfig config : configs()) {
            if (config.getType() != type) continue;
            try {
                config.getSpec().load(dir.resolve(config.getFileName()));
            } catch (IOException e) {
                throw new UncheckedIOException("config " + config.getFileName(), e);
            }
            modBus.post(new ModConfigEvent.Loading(config));
        }
    }
}
