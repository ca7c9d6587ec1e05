// Stand-in for Minecraft 1.20.1's net.minecraft.core.UUIDUtil (plain host stand-in, not the real class).
package net.minecraft.core;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import java.util.UUID;
import java.util.stream.IntStream;

/** UUID forms. */
public final class UUIDUtil {
    private UUIDUtil() {}

    /** A UUID as four ints. */
    public static final Codec<UUID> CODEC = Codec.INT_STREAM.comapFlatMap(s -> {
        int[] a = s.toArray();
        if (a.length != 4) return DataResult.error(() -> "Could not read UUID array: " + a.length + " ints");
        return DataResult.success(new UUID((long) a[0] << 32 | (a[1] & 0xFFFFFFFFL), (long) a[2] << 32 | (a[3] & 0xFFFFFFFFL)));
    }, id -> {
        long m = id.getMostSignificantBits(), l = id.getLeastSignificantBits();
        return IntStream.of((int) (m >> 32), (int) m, (int) (l >> 32), (int) l);
    });
}
