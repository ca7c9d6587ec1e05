// Stand-in for Minecraft 1.20.1's com.mojang.blaze3d.platform.InputConstants (plain host stand-in, not the real class).
package com.mojang.blaze3d.platform;

import java.util.HashMap;
import java.util.Map;

public class InputConstants {

    public record Key(Type type, int value) {
    }

    public enum Type {
        KEYSYM, SCANCODE, MOUSE;

        private final Map<Integer, Key> keys = new HashMap<>();

        public Key m_84895_(int value) { return keys.computeIfAbsent(value, v -> new Key(this, v)); }
        public Key getOrCreate(int value) { return m_84895_(value); }
    }
}
