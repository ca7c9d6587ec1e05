// Stand-in for Forge 1.20.1's net.minecraftforge.common.ForgeConfigSpec (plain host stand-in, not the real class).
package net.minecraftforge.common;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.apache.commons.lang3.tuple.Pair;

/**
 * A config spec: the entries a Builder defined, each with a default, a comment and a check. Values read
 * their default until the spec has been loaded from a file; a loaded entry that fails its check falls back
 * to the default. Files are plain TOML-ish: {@code [section]} headers and {@code key = value} lines.
 */
public class ForgeConfigSpec {
    private final List<ConfigValue<?>> values;
    private final Map<String, List<String>> sectionComments;
    private final Map<String, Object> loaded = new LinkedHashMap<>();
    private boolean isLoaded;
    private Path file;

    private ForgeConfigSpec(List<ConfigValue<?>> values, Map<String, List<String>> sectionComments) {
        this.values = values;
        this.sectionComments = sectionComments;
        for (ConfigValue<?> v : values) v.spec = this;
    }

    public boolean isLoaded() {
        return isLoaded;
    }

    /** Reads the file (a missing file loads nothing), keeping valid entries; then writes it back complete. */
    public synchronized void load(Path file) throws IOException {
        Map<String, String> raw = new LinkedHashMap<>();
        if (Files.exists(file)) {
            String section = "";
            for (String line : Files.readAllLines(file)) {
                String t = line.trim();
                if (t.isEmpty() || t.startsWith("#")) continue;
                if (t.startsWith("[") && t.endsWith("]")) {
                    section = t.substring(1, t.length() - 1).trim();
                    continue;
                }
                int eq = t.indexOf('=');
                if (eq < 0) continue;
                String key = t.substring(0, eq).trim();
                raw.put(section.isEmpty() ? key : section + "." + key, t.substring(eq + 1).trim());
            }
        }
        this.file = file;
        loaded.clear();
        for (ConfigValue<?> v : values) {
            String text = raw.get(v.dottedPath());
            if (text == null) continue;
            Object parsed = v.parse(text);
            // An entry that fails to parse or fails its check keeps reading its default; Forge's
            // correction clamps an out-of-range number to the nearest bound of its range instead.
            if (parsed != null && v.validator.test(parsed)) loaded.put(v.dottedPath(), parsed);
        }
        isLoaded = true;
        writeTo(file);
    }

    /** Writes the spec back to the file it was loaded from (nothing before it was loaded). */
    public synchronized void save() {
        if (file == null) return;
        try {
            writeTo(file);
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    /** Writes every entry (its current value) with its comments, grouped by section. */
    private synchronized void writeTo(Path file) throws IOException {
        StringBuilder out = new StringBuilder();
        String section = null;
        for (ConfigValue<?> v : values) {
            List<String> path = v.path;
            String sec = String.join(".", path.subList(0, path.size() - 1));
            if (!sec.equals(section)) {
                section = sec;
                if (!sec.isEmpty()) {
                    out.append('\n');
                    for (String c : sectionComments.getOrDefault(sec, List.of())) out.append("# ").append(c).append('\n');
                    out.append('[').append(sec).append("]\n");
                }
            }
            for (String c : v.comment) out.append("# ").append(c).append('\n');
            out.append(path.get(path.size() - 1)).append(" = ").append(format(v.get())).append('\n');
        }
        if (file.getParent() != null) Files.createDirectories(file.getParent());
        Files.writeString(file, out.toString());
    }

    private static String format(Object value) {
        if (value instanceof String || value instanceof Enum<?>) return quote(value.toString());
        if (value instanceof List<?> list) {
            List<String> parts = new ArrayList<>();
            for (Object o : list) parts.add(format(o));
            return "[" + String.join(", ", parts) + "]";
        }
        return String.valueOf(value);
    }

    private static String quote(String s) {
        return '"' + s.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }

    private static String unquote(String s) {
        s = s.trim();
        if (s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"")) {
            return s.substring(1, s.length() - 1).replace("\\\"", "\"").replace("\\\\", "\\");
        }
        return s;
    }

    /** Splits a list body at the commas outside quotes. */
    private static List<String> splitList(String s) {
        List<String> parts = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        boolean inQuote = false;
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch == '"' && (i == 0 || s.charAt(i - 1) != '\\')) inQuote = !inQuote;
            if (ch == ',' && !inQuote) {
                if (!cur.toString().isBlank()) parts.add(cur.toString().trim());
                cur.setLength(0);
            } else {
                cur.append(ch);
            }
        }
        if (!cur.toString().isBlank()) parts.add(cur.toString().trim());
        return parts;
    }

    public static class Builder {
        private final List<String> currentPath = new ArrayList<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private final Map<String, List<String>> sectionComments = new LinkedHashMap<>();
        private List<String> pendingComment = List.of();

        public Builder comment(String... comment) {
            this.pendingComment = Arrays.asList(comment);
            return this;
        }

        /**
         * Ignores the key, so the next entry carries no translation key; Forge stores it with the
         * entry for the config screen.
         */
        public Builder translation(String translationKey) {
            return this;
        }

        public Builder push(String path) {
            List<String> parts = Arrays.asList(path.split("\\."));
            return push(parts);
        }

        public Builder push(List<String> path) {
            currentPath.addAll(path);
            if (!pendingComment.isEmpty()) {
                sectionComments.put(String.join(".", currentPath), pendingComment);
                pendingComment = List.of();
            }
            return this;
        }

        public Builder pop() {
            return pop(1);
        }

        public Builder pop(int count) {
            if (count > currentPath.size()) throw new IllegalArgumentException("pop() past the root");
            for (int i = 0; i < count; i++) currentPath.remove(currentPath.size() - 1);
            return this;
        }

        private <V extends ConfigValue<?>> V add(V value) {
            for (ConfigValue<?> v : values) {
                if (v.path.equals(value.path)) throw new IllegalArgumentException("config entry defined twice: " + value.dottedPath());
            }
            values.add(value);
            pendingComment = List.of();
            return value;
        }

        private List<String> pathOf(String name) {
            List<String> p = new ArrayList<>(currentPath);
            p.addAll(Arrays.asList(name.split("\\.")));
            return Collections.unmodifiableList(p);
        }

        @SuppressWarnings("unchecked")
        public <T> ConfigValue<T> define(String path, T defaultValue) {
            Class<?> type = defaultValue.getClass();
            return add(new ConfigValue<>(pathOf(path), pendingComment, defaultValue, o -> type.isInstance(o), text -> {
                if (defaultValue instanceof String) return (T) unquote(text);
                if (defaultValue instanceof Integer) return (T) Integer.valueOf(text.trim());
                if (defaultValue instanceof Long) return (T) Long.valueOf(text.trim());
                if (defaultValue instanceof Double) return (T) Double.valueOf(text.trim());
                if (defaultValue instanceof Boolean) return (T) Boolean.valueOf(text.trim());
                return null;
            }));
        }

        public <T> ConfigValue<T> define(String path, T defaultValue, Predicate<Object> validator) {
            ConfigValue<T> v = define(path, defaultValue);
            // Adds the validator on top of the type check of the two-argument define; in Forge
            // this overload uses the given validator alone.
            v.validator = v.validator.and(validator);
            return v;
        }

        public BooleanValue define(String path, boolean defaultValue) {
            return add(new BooleanValue(pathOf(path), pendingComment, defaultValue));
        }

        public IntValue defineInRange(String path, int defaultValue, int min, int max) {
            return add(new IntValue(pathOf(path), withRange(min, max), defaultValue, min, max));
        }

        public LongValue defineInRange(String path, long defaultValue, long min, long max) {
            return add(new LongValue(pathOf(path), withRange(min, max), defaultValue, min, max));
        }

        public DoubleValue defineInRange(String path, double defaultValue, double min, double max) {
            return add(new DoubleValue(pathOf(path), withRange(min, max), defaultValue, min, max));
        }

        private List<String> withRange(Object min, Object max) {
            List<String> c = new ArrayList<>(pendingComment);
            // Always writes the range as "min ~ max", even at an integer's extreme values, where
            // Forge writes a bound such as "> min" instead.
            c.add("Range: " + min + " ~ " + max);
            return c;
        }

        public <E extends Enum<E>> EnumValue<E> defineEnum(String path, E defaultValue) {
            List<String> c = new ArrayList<>(pendingComment);
            c.add("Allowed Values: " + String.join(", ", Arrays.stream(defaultValue.getDeclaringClass().getEnumConstants()).map(Enum::name).toList()));
            return add(new EnumValue<>(pathOf(path), c, defaultValue));
        }

        @SuppressWarnings("unchecked")
        public <T> ConfigValue<List<? extends T>> defineList(String path, List<? extends T> defaultValue, Predicate<Object> elementValidator) {
            Predicate<Object> valid = o -> o instanceof List<?> l && l.stream().allMatch(elementValidator);
            Object sample = defaultValue.isEmpty() ? "" : defaultValue.get(0);
            return add(new ConfigValue<>(pathOf(path), pendingComment, defaultValue, valid, text -> {
                String t = text.trim();
                if (!t.startsWith("[") || !t.endsWith("]")) return null;
                List<Object> out = new ArrayList<>();
                for (String part : splitList(t.substring(1, t.length() - 1))) {
                    if (sample instanceof Integer) out.add(Integer.valueOf(part));
                    else if (sample instanceof Long) out.add(Long.valueOf(part));
                    else if (sample instanceof Double) out.add(Double.valueOf(part));
                    else if (sample instanceof Boolean) out.add(Boolean.valueOf(part));
                    else out.add(unquote(part));
                }
                return (List<? extends T>) out;
            }));
        }

        public <T> Pair<T, ForgeConfigSpec> configure(Function<Builder, T> consumer) {
            T o = consumer.apply(this);
            return Pair.of(o, this.build());
        }

        public ForgeConfigSpec build() {
            if (!currentPath.isEmpty()) throw new IllegalStateException("push() without pop(): " + currentPath);
            return new ForgeConfigSpec(List.copyOf(values), new LinkedHashMap<>(sectionComments));
        }
    }

    public static class ConfigValue<T> implements Supplier<T> {
        final List<String> path;
        final List<String> comment;
        private final T defaultValue;
        private final Function<String, T> parser;
        Predicate<Object> validator;
        private ForgeConfigSpec spec;

        ConfigValue(List<String> path, List<String> comment, T defaultValue, Predicate<Object> validator, Function<String, T> parser) {
            this.path = path;
            this.comment = List.copyOf(comment);
            this.defaultValue = defaultValue;
            this.validator = validator;
            this.parser = parser;
        }

        String dottedPath() {
            return String.join(".", path);
        }

        T parse(String text) {
            try {
                return parser.apply(text);
            } catch (RuntimeException e) {
                return null;
            }
        }

        public List<String> getPath() {
            return path;
        }

        public T getDefault() {
            return defaultValue;
        }

        /** The loaded value, or the default while the spec is not loaded or the file lacked the entry. */
        @Override
        @SuppressWarnings("unchecked")
        public T get() {
            // Before a spec is built, this returns the default; Forge's config value throws in
            // that case.
            if (spec == null) return defaultValue;
            synchronized (spec) {
                Object v = spec.loaded.get(dottedPath());
                return v == null ? defaultValue : (T) v;
            }
        }

        /** Writes the spec back to the file it was loaded from (nothing before it was loaded). */
        public void save() {
            // Does nothing while the value belongs to no spec, where Forge's config value throws.
            if (spec != null) spec.save();
        }

        public void set(T value) {
            if (spec == null) throw new IllegalStateException("config value set before its spec was built: " + dottedPath());
            // Rejects a value that fails the entry's check; Forge's set stores the value without
            // checking it.
            if (!validator.test(value)) throw new IllegalArgumentException("invalid value for " + dottedPath() + ": " + value);
            synchronized (spec) {
                spec.loaded.put(dottedPath(), value);
            }
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(List<String> path, List<String> comment, boolean defaultValue) {
            super(path, comment, defaultValue, o -> o instanceof Boolean, text -> {
                String t = text.trim();
                return t.equals("true") ? Boolean.TRUE : t.equals("false") ? Boolean.FALSE : null;
            });
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(List<String> path, List<String> comment, int defaultValue, int min, int max) {
            super(path, comment, defaultValue, o -> o instanceof Integer i && i >= min && i <= max, text -> Integer.valueOf(text.trim()));
        }
    }

    public static class LongValue extends ConfigValue<Long> {
        LongValue(List<String> path, List<String> comment, long defaultValue, long min, long max) {
            super(path, comment, defaultValue, o -> o instanceof Long l && l >= min && l <= max, text -> Long.valueOf(text.trim()));
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue(List<String> path, List<String> comment, double defaultValue, double min, double max) {
            super(path, comment, defaultValue, o -> o instanceof Double d && d >= min && d <= max, text -> Double.valueOf(text.trim()));
        }
    }

    public static class EnumValue<E extends Enum<E>> extends ConfigValue<E> {
        EnumValue(List<String> path, List<String> comment, E defaultValue) {
            // The enum name must match its case exactly here, while Forge by default reads enum
            // names with case ignored.
            super(path, comment, defaultValue, o -> defaultValue.getDeclaringClass().isInstance(o),
                    text -> Enum.valueOf(defaultValue.getDeclaringClass(), unquote(text)));
        }
    }
}
