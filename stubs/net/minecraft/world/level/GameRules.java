// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.GameRules (plain host stand-in, not the real class).
package net.minecraft.world.level;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

/** The game rules of a level, each starting at its default. */
public class GameRules {
    private static final Map<Key<?>, Supplier<? extends Value<?>>> DEFAULTS = new LinkedHashMap<>();

    public static final Key<BooleanValue> RULE_DOFIRETICK = bool("doFireTick", true);
    public static final Key<BooleanValue> RULE_MOBGRIEFING = bool("mobGriefing", true);
    public static final Key<BooleanValue> f_46132_ = RULE_MOBGRIEFING;
    public static final Key<BooleanValue> RULE_DOMOBSPAWNING = bool("doMobSpawning", true);
    public static final Key<BooleanValue> f_46134_ = RULE_DOMOBSPAWNING;
    public static final Key<IntegerValue> RULE_MAX_ENTITY_CRAMMING = integer("maxEntityCramming", 24);
    public static final Key<IntegerValue> f_46149_ = RULE_MAX_ENTITY_CRAMMING;
    public static final Key<BooleanValue> RULE_WEATHER_CYCLE = bool("doWeatherCycle", true);
    public static final Key<BooleanValue> f_46150_ = RULE_WEATHER_CYCLE;
    public static final Key<IntegerValue> RULE_RANDOMTICKING = integer("randomTickSpeed", 3);
    public static final Key<BooleanValue> RULE_DAYLIGHT = bool("doDaylightCycle", true);

    private final Map<Key<?>, Value<?>> rules = new LinkedHashMap<>();

    public GameRules() {
        DEFAULTS.forEach((k, v) -> rules.put(k, v.get()));
    }

    private static Key<BooleanValue> bool(String id, boolean def) {
        Key<BooleanValue> k = new Key<>(id);
        DEFAULTS.put(k, () -> new BooleanValue(def));
        return k;
    }

    private static Key<IntegerValue> integer(String id, int def) {
        Key<IntegerValue> k = new Key<>(id);
        DEFAULTS.put(k, () -> new IntegerValue(def));
        return k;
    }

    @SuppressWarnings("unchecked")
    public <T extends Value<T>> T getRule(Key<T> key) { return (T) rules.get(key); }

    public boolean getBoolean(Key<BooleanValue> key) { return getRule(key).get(); }
    public boolean m_46207_(Key<BooleanValue> key) { return getBoolean(key); }
    public int getInt(Key<IntegerValue> key) { return getRule(key).get(); }
    public int m_46215_(Key<IntegerValue> key) { return getInt(key); }

    public static final class Key<T extends Value<T>> {
        private final String id;

        Key(String id) { this.id = id; }

        public String getId() { return id; }
        @Override public String toString() { return id; }
    }

    public abstract static class Value<T extends Value<T>> {
        @Override public abstract String toString();
    }

    public static class BooleanValue extends Value<BooleanValue> {
        private boolean value;

        public BooleanValue(boolean value) { this.value = value; }

        public boolean get() { return value; }
        /**
         * Here, as in IntegerValue.set, the server is ignored and nothing is told of the change.
         * Minecraft's set runs the rule's change callback with the server.
         */
        public void set(boolean value, net.minecraft.server.MinecraftServer server) { this.value = value; }
        @Override public String toString() { return Boolean.toString(value); }
    }

    public static class IntegerValue extends Value<IntegerValue> {
        private int value;

        public IntegerValue(int value) { this.value = value; }

        public int get() { return value; }
        public void set(int value, net.minecraft.server.MinecraftServer server) { this.value = value; }
        @Override public String toString() { return Integer.toString(value); }
    }
}
