// Stand-in for Minecraft 1.20.1's net.minecraft.util.ExtraCodecs (plain host stand-in, not the real class).
package net.minecraft.util;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import java.util.List;

/** More codecs. */
public final class ExtraCodecs {
    private ExtraCodecs() {}

    public static final Codec<Integer> POSITIVE_INT = Codec.INT.flatXmap(ExtraCodecs::positive, ExtraCodecs::positive);
    /** JSON kept as its text. */
    public static final Codec<JsonElement> JSON = Codec.STRING.xmap(JsonParser::parseString, JsonElement::toString);

    private static DataResult<Integer> positive(Integer v) {
        return v > 0 ? DataResult.success(v) : DataResult.error(() -> "Value must be positive: " + v);
    }

    public static <T> Codec<List<T>> nonEmptyList(Codec<List<T>> codec) {
        return codec.flatXmap(ExtraCodecs::nonEmpty, ExtraCodecs::nonEmpty);
    }
    private static <T> DataResult<List<T>> nonEmpty(List<T> l) {
        return l.isEmpty() ? DataResult.error(() -> "List must have contents") : DataResult.success(l);
    }
}
