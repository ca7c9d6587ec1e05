// Stand-in for GeckoLib 4's software.bernie.geckolib.loading.object.GeometryTree (plain host stand-in, not the real class).
package software.bernie.geckolib.loading.object;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.List;
import software.bernie.geckolib.loading.json.raw.Model;

/**
 * The first geometry of a model file: its texture size and its bones in file order (each bone
 * JSON names its parent).
 */
public record GeometryTree(int textureWidth, int textureHeight, List<JsonObject> bones) {
    public static GeometryTree fromModel(Model model) {
        JsonArray geometries = model.json().getAsJsonArray("minecraft:geometry");
        JsonObject geometry = geometries.get(0).getAsJsonObject();
        JsonObject description = geometry.getAsJsonObject("description");
        int width = description != null && description.has("texture_width") ? description.get("texture_width").getAsInt() : 64;
        int height = description != null && description.has("texture_height") ? description.get("texture_height").getAsInt() : 64;
        List<JsonObject> bones = new ArrayList<>();
        if (geometry.has("bones")) {
            for (JsonElement bone : geometry.getAsJsonArray("bones")) bones.add(bone.getAsJsonObject());
        }
        return new GeometryTree(width, height, bones);
    }
}
