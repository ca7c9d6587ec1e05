// Stand-in for GeckoLib 4's software.bernie.geckolib.loading.FileLoader (plain host stand-in, not the real class).
package software.bernie.geckolib.loading;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import software.bernie.geckolib.loading.json.raw.Model;

/** Reads GeckoLib files from the resources. */
public final class FileLoader {
    private FileLoader() {
    }

    /**
     * Here the Model constructor builds the raw model from the parsed JSON object, instead of the
     * Gson deserialization GeckoLib uses.
     */
    public static Model loadModelFile(ResourceLocation location, ResourceManager manager) {
        return new Model(loadFile(location, manager));
    }

    public static JsonObject loadFile(ResourceLocation location, ResourceManager manager) {
        try (Reader reader = new InputStreamReader(manager.getResourceOrThrow(location).open(), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException("Couldn't load " + location, e);
        }
    }
}
