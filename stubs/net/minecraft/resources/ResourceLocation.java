// Stand-in for Minecraft 1.20.1's net.minecraft.resources.ResourceLocation (plain host stand-in, not the real class).
package net.minecraft.resources;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

/** A namespaced id "namespace:path". */
public class ResourceLocation implements Comparable<ResourceLocation> {
    public static final String DEFAULT_NAMESPACE = "minecraft";
    public static final Codec<ResourceLocation> CODEC = Codec.STRING.comapFlatMap(ResourceLocation::read, ResourceLocation::toString);
    public static final Codec<ResourceLocation> f_135803_ = CODEC;

    private final String namespace;
    private final String path;

    public ResourceLocation(String namespace, String path) {
        // Bad ids throw IllegalArgumentException in this stub, whereas vanilla throws
        // ResourceLocationException, so code that catches only that type will not catch these.
        if (!isValidNamespace(namespace)) throw new IllegalArgumentException("Non [a-z0-9_.-] character in namespace of location: " + namespace + ":" + path);
        if (!isValidPath(path)) throw new IllegalArgumentException("Non [a-z0-9/._-] character in path of location: " + namespace + ":" + path);
        this.namespace = namespace;
        this.path = path;
    }

    public ResourceLocation(String id) { this(split(id)[0], split(id)[1]); }

    private static String[] split(String id) {
        int i = id.indexOf(':');
        if (i < 0) return new String[]{DEFAULT_NAMESPACE, id};
        return new String[]{i == 0 ? DEFAULT_NAMESPACE : id.substring(0, i), id.substring(i + 1)};
    }

    public static ResourceLocation fromNamespaceAndPath(String namespace, String path) { return new ResourceLocation(namespace, path); }
    public static ResourceLocation withDefaultNamespace(String path) { return new ResourceLocation(DEFAULT_NAMESPACE, path); }
    public static ResourceLocation parse(String id) { return new ResourceLocation(id); }
    /** The parsed id, or null when it is not a valid id. */
    public static ResourceLocation tryParse(String id) {
        if (id == null) return null;
        String[] p = split(id);
        return isValidNamespace(p[0]) && isValidPath(p[1]) ? new ResourceLocation(p[0], p[1]) : null;
    }
    public static ResourceLocation m_135820_(String id) { return tryParse(id); }

    public static DataResult<ResourceLocation> read(String id) {
        ResourceLocation rl = tryParse(id);
        return rl != null ? DataResult.success(rl) : DataResult.error(() -> "Not a valid resource location: " + id);
    }

    public static boolean isValidNamespace(String ns) {
        // An empty namespace is rejected in this stub, whereas vanilla's check accepts it; split
        // never yields an empty namespace, so only the two-argument constructor can reach this
        // case.
        if (ns.isEmpty()) return false;
        for (int i = 0; i < ns.length(); i++) {
            char c = ns.charAt(i);
            if (!(c == '_' || c == '-' || c == '.' || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9'))) return false;
        }
        return true;
    }
    public static boolean isValidPath(String p) {
        for (int i = 0; i < p.length(); i++) {
            char c = p.charAt(i);
            if (!(c == '_' || c == '-' || c == '.' || c == '/' || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9'))) return false;
        }
        return true;
    }

    public String getNamespace() { return namespace; }
    public String m_135827_() { return getNamespace(); }
    public String getPath() { return path; }
    public String m_135815_() { return getPath(); }
    public ResourceLocation withPath(String newPath) { return new ResourceLocation(namespace, newPath); }
    public ResourceLocation withPath(java.util.function.UnaryOperator<String> f) { return withPath(f.apply(path)); }
    public ResourceLocation m_247266_(java.util.function.UnaryOperator<String> f) { return withPath(f); }
    public ResourceLocation m_266382_(String suffix) { return withSuffix(suffix); }
    public ResourceLocation withSuffix(String suffix) { return withPath(path + suffix); }

    @Override public String toString() { return namespace + ":" + path; }
    @Override public boolean equals(Object o) {
        return this == o || (o instanceof ResourceLocation r && namespace.equals(r.namespace) && path.equals(r.path));
    }
    @Override public int hashCode() { return 31 * namespace.hashCode() + path.hashCode(); }
    @Override public int compareTo(ResourceLocation o) {
        int c = path.compareTo(o.path);
        return c != 0 ? c : namespace.compareTo(o.namespace);
    }
}
