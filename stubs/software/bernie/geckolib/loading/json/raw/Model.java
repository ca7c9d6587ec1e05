// Stand-in for GeckoLib 4's software.bernie.geckolib.loading.json.raw.Model (plain host stand-in, not the real class).
package software.bernie.geckolib.loading.json.raw;

import com.google.gson.JsonObject;

/** A geo model file as read: its JSON. */
public class Model {
    private final JsonObject json;

    public Model(JsonObject json) {
        this.json = json;
    }

    public JsonObject json() { return json; }
}
