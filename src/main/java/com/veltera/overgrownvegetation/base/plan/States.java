/*
 * Encodes block states as strings made of a block id and an optional bracketed list of key=value
 * pairs, and parses, edits and rotates them. props parses into a LinkedHashMap and build writes
 * the map back, so edits keep property order, except that rotate re-adds side-named keys at the
 * end.
 */
package com.veltera.overgrownvegetation.base.plan;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * <p>方块状态用字符串表示：「方块 id + 可选的 [属性=值,…]」
 * （{@code "overgrown_vegetation:military_concrete_base1[north=true,south=true]"}）。</p>
 *
 * <p>属性按传入 / 写入的顺序输出，不做排序。</p>
 */
public final class States {

    /** 空气方块。 */
    public static final String AIR = "minecraft:air";

    /**
     * Takes props as alternating key, value pairs: of("a:b", "north", "true") gives
     * "a:b[north=true]", and with no pairs the bare id comes back.
     */
    public static String of(String id, String... props) {
        if (props.length == 0) return id;
        StringBuilder sb = new StringBuilder(id).append('[');
        for (int i = 0; i < props.length; i += 2) {
            if (i > 0) sb.append(',');
            sb.append(props[i]).append('=').append(props[i + 1]);
        }
        return sb.append(']').toString();
    }

    public static String id(String state) {
        int i = state.indexOf('[');
        return i < 0 ? state : state.substring(0, i);
    }

    /** 属性表；保持写入顺序，重组出来的串与原串同序。 */
    public static Map<String, String> props(String state) {
        Map<String, String> out = new LinkedHashMap<>();
        int i = state.indexOf('[');
        if (i < 0) return out;
        // Assumes the string ends with ']' and drops its last character; a state such as "x[]"
        // yields an empty map.
        String body = state.substring(i + 1, state.length() - 1);
        if (body.isEmpty()) return out;
        for (String kv : body.split(",")) {
            int eq = kv.indexOf('=');
            out.put(kv.substring(0, eq), kv.substring(eq + 1));
        }
        return out;
    }

    public static String prop(String state, String key) {
        return props(state).get(key);
    }

    /** 把属性表重新写回（空表退化成只有方块 id）。 */
    public static String build(String id, Map<String, String> props) {
        if (props.isEmpty()) return id;
        StringBuilder sb = new StringBuilder(id).append('[');
        boolean first = true;
        for (Map.Entry<String, String> e : props.entrySet()) {
            if (!first) sb.append(',');
            first = false;
            sb.append(e.getKey()).append('=').append(e.getValue());
        }
        return sb.append(']').toString();
    }

    /** 换掉一个属性（不存在则追加；值不落在该属性允许的集合里，调用方自己避免）。 */
    public static String with(String state, String key, String value) {
        // An existing key keeps its place in the map, and a new key is appended last.
        Map<String, String> p = props(state);
        p.put(key, value);
        return build(id(state), p);
    }

    /**
     * 顺时针旋转 {@code quarters} 个 90°（负数逆时针）。只管属性字典：{@code facing} 走
     * {@link Facing#rotateCw}，{@code axis} 与 {@code rotation} 做对应换算，按方位命名的
     * 属性（north/east/…）整组跟着转；其余属性原样保留。
     */
    public static String rotate(String state, int quarters) {
        // floorMod folds any count into 0–3, so -1 becomes 3 clockwise turns; a full turn, or a
        // state with no properties, returns the input unchanged.
        int q = Math.floorMod(quarters, 4);
        if (q == 0 || state.indexOf('[') < 0) return state;

        Map<String, String> in = props(state);
        Map<String, String> out = new LinkedHashMap<>(in);

        String facing = in.get("facing");
        if (facing != null) {
            Facing f = Facing.byName(facing);
            if (f != null) out.put("facing", f.rotateCw(q).serialized());
        }
        String axis = in.get("axis");
        // Only odd quarter turns swap x and z; y and other values stay as they are.
        if (axis != null && (q & 1) == 1) {
            if (axis.equals("x")) out.put("axis", "z");
            else if (axis.equals("z")) out.put("axis", "x");
        }
        String rotation = in.get("rotation");
        if (rotation != null) {
            try {
                int r = Integer.parseInt(rotation); // 0–15 档
                // Sixteen steps make a full turn, so each quarter adds 4: r = 14 with q = 1 gives
                // 18 mod 16 = 2.
                out.put("rotation", Integer.toString(Math.floorMod(r + 4 * q, 16)));
            } catch (NumberFormatException ignored) {
                // 非数字档保持原样
            }
        }
        // 按方位命名的一组属性（north=…,east=…）：方位跟着转，数值随之移动。
        boolean hasSides = false;
        for (Facing f : Facing.values()) {
            if (in.containsKey(f.serialized())) {
                hasSides = true;
                break;
            }
        }
        if (hasSides) {
            // Every side key is removed first, so a side whose value moved elsewhere does not
            // linger: north=true alone, turned once, leaves only its rotated key.
            for (Facing f : Facing.values()) out.remove(f.serialized());
            for (Facing f : Facing.values()) {
                String v = in.get(f.serialized());
                if (v != null) out.put(f.rotateCw(q).serialized(), v);
            }
        }
        return build(id(state), out);
    }

    private States() {}
}
