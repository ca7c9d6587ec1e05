// Stand-in for Forge 1.20.1's net.minecraftforge.client.model.geometry.IGeometryLoader (plain host stand-in, not the real class).
package net.minecraftforge.client.model.geometry;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

/** Reads a custom geometry from the JSON of a model file. */
public interface IGeometryLoader<T extends IUnbakedGeometry<T>> {
    T read(JsonObject jsonObject, JsonDeserializationContext deserializationContext) throws JsonParseException;
}
