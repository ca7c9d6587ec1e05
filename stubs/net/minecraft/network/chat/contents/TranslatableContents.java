// Stand-in for Minecraft 1.20.1's net.minecraft.network.chat.contents.TranslatableContents (plain host stand-in, not the real class).
package net.minecraft.network.chat.contents;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;

/** A translation key with its arguments; the text comes from the en_us.json language files on the class path. */
public class TranslatableContents implements ComponentContents {
    private static Map<String, String> language;

    private final String key;
    private final String fallback;
    private final Object[] args;

    public TranslatableContents(String key, String fallback, Object[] args) {
        this.key = key;
        this.fallback = fallback;
        this.args = args;
    }

    public String getKey() { return key; }
    public String m_237508_() { return getKey(); }
    public Object[] getArgs() { return args; }
    public Object[] m_237523_() { return getArgs(); }

    /** The translated text with %s / %1$s / %% filled from the arguments. */
    @Override public String text() {
        String pattern = translations().get(key);
        if (pattern == null) pattern = fallback != null ? fallback : key;
        StringBuilder sb = new StringBuilder();
        int next = 0;
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            if (c != '%' || i + 1 >= pattern.length()) { sb.append(c); continue; }
            char d = pattern.charAt(i + 1);
            if (d == '%') { sb.append('%'); i++; continue; }
            if (d == 's') { sb.append(arg(next++)); i++; continue; }
            int j = i + 1;
            while (j < pattern.length() && Character.isDigit(pattern.charAt(j))) j++;
            if (j > i + 1 && j + 2 < pattern.length() + 1 && pattern.startsWith("$s", j)) {
                sb.append(arg(Integer.parseInt(pattern.substring(i + 1, j)) - 1));
                i = j + 1;
                continue;
            }
            // A % followed by anything other than %, s or digits with $s is copied as written in
            // this stub, whereas vanilla rejects the format and shows the whole pattern with no
            // argument filled in.
            sb.append(c);
        }
        return sb.toString();
    }

    private String arg(int i) {
        // An argument index past the end gives empty text in this stub, whereas vanilla treats it
        // as a format error and shows the unfilled pattern instead.
        if (i < 0 || i >= args.length) return "";
        Object a = args[i];
        return a instanceof Component c ? c.getString() : String.valueOf(a);
    }

    /** Every assets/<namespace>/lang/en_us.json the class loader sees (folders and jars), read once. */
    private static synchronized Map<String, String> translations() {
        if (language != null) return language;
        Map<String, String> out = new HashMap<>();
        try {
            Enumeration<URL> roots = TranslatableContents.class.getClassLoader().getResources("assets");
            while (roots.hasMoreElements()) {
                URL root = roots.nextElement();
                try {
                    if ("file".equals(root.getProtocol())) {
                        File[] spaces = new File(root.toURI()).listFiles();
                        if (spaces == null) continue;
                        for (File ns : spaces) {
                            File lang = new File(ns, "lang/en_us.json");
                            if (lang.isFile()) try (InputStream in = new java.io.FileInputStream(lang)) { read(in, out); }
                        }
                    } else if (root.openConnection() instanceof JarURLConnection jar) {
                        ZipFile zip = jar.getJarFile();
                        Enumeration<? extends ZipEntry> en = zip.entries();
                        while (en.hasMoreElements()) {
                            ZipEntry z = en.nextElement();
                            if (z.getName().startsWith("assets/") && z.getName().endsWith("/lang/en_us.json")) {
                                try (InputStream in = zip.getInputStream(z)) { read(in, out); }
                            }
                        }
                    }
                } catch (Exception ignored) {
                    // an unreadable class path entry holds no translations
                }
            }
        } catch (java.io.IOException ignored) {
            // no class path to read: every key stands for itself
        }
        language = out;
        return out;
    }

    private static void read(InputStream in, Map<String, String> out) {
        JsonElement e = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        if (!e.isJsonObject()) return;
        JsonObject o = e.getAsJsonObject();
        for (Map.Entry<String, JsonElement> m : o.entrySet()) {
            if (m.getValue().isJsonPrimitive()) out.put(m.getKey(), m.getValue().getAsString());
        }
    }

    @Override public boolean equals(Object o) {
        return o instanceof TranslatableContents t && t.key.equals(key) && java.util.Objects.equals(t.fallback, fallback) && Arrays.equals(t.args, args);
    }
    @Override public int hashCode() { return 31 * key.hashCode() + Arrays.hashCode(args); }
    @Override public String toString() { return "translation{key='" + key + "', args=" + Arrays.toString(args) + "}"; }
}
