// Stand-in for Forge 1.20.1's net.minecraftforge.common.util.FakePlayerFactory (plain host stand-in, not the real class).
package net.minecraftforge.common.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.mojang.authlib.GameProfile;

import net.minecraft.server.level.ServerLevel;

/** One fake player per level and profile, made on first use. */
public class FakePlayerFactory {
    private record FakePlayerKey(ServerLevel level, GameProfile username) {
    }

    private static final Map<FakePlayerKey, FakePlayer> FAKE_PLAYERS = new ConcurrentHashMap<>();

    public static FakePlayer get(ServerLevel level, GameProfile username) {
        return FAKE_PLAYERS.computeIfAbsent(new FakePlayerKey(level, username), key -> new FakePlayer(key.level(), key.username()));
    }
}
