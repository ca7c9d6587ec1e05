/*
 * Resolves numeric and block-state fields of grammar JSON into concrete values. resolveNumber
 * dispatches on the element's shape: a number is returned as is, a bare "$name" is looked up in
 * the symbol map, any other string is compiled by Parser into a tree of Node lambdas, and an
 * object with "d" is sampled by sampleDist. Compiled trees are cached by source text in EXPR_CACHE
 * and evaluated against whatever symbol map is passed. sampleDist resolves its own parameters back
 * through resolveNumber, so distributions can nest. All randomness is drawn from the GrammarPrng
 * argument, in a fixed order per call. pickBlockState uses the same weighted pick as "choice", and
 * normalizeState turns the chosen object into a canonical id string.
 */
package com.veltera.overgrownvegetation.worldgen.grammar;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * グラマーJSONの数値・ブロックステート解決器。演算と分布のサンプリングを行う。
 * 分布サンプリングはPrngのみを用いて決定論的。
 */
final class GrammarValue {
    /**
     * Only static members exist, so instantiation is blocked.
     */
    private GrammarValue() {
    }

    /**
     * 数値フィールドを解決する。受理する形態:
     * 数値リテラル / "$で始まる変数参照" / 式文字列 / {@code {"d":...}} 分布。nullは不可。
     * 不正な文法・未定義の変数参照は {@link IllegalArgumentException} にする。
     */
    static double resolveNumber(JsonElement el, Map<String, Double> sym, GrammarPrng prng) {
        // A JSON null element is not a primitive or object, so it reaches the final throw instead
        // of this one.
        if (el == null) throw new IllegalArgumentException("数値がありません");
        if (el.isJsonPrimitive()) {
            if (el.getAsJsonPrimitive().isNumber()) return el.getAsDouble();
            if (el.getAsJsonPrimitive().isString()) {
                String s = el.getAsString().trim();
                // A trimmed plain reference such as "$height" takes a direct map lookup and skips
                // the parser and cache, while "$height+1" fails isBareRef and is compiled as an
                // expression.
                if (isBareRef(s)) {
                    String name = s.substring(1);
                    Double v = sym.get(name);
                    if (v == null) {
                        throw new IllegalArgumentException("$" + name + " が未定義");
                    }
                    return v;
                }
                return evalExpr(s, sym);
            }
        }
        // Objects without a "d" key are not distributions and fall through to the error.
        if (el.isJsonObject() && el.getAsJsonObject().has("d")) {
            return sampleDist(el.getAsJsonObject(), sym, prng);
        }
        throw new IllegalArgumentException("数値として解釈できません: " + el);
    }

    /**
     * True only for '$' followed by one or more ASCII letters, digits or underscores, with no
     * digit first: "$h2" passes, while "$2h", "$" and "$a-b" do not.
     */
    private static boolean isBareRef(String s) {
        if (s.length() < 2 || s.charAt(0) != '$') return false;
        for (int i = 1; i < s.length(); i++) {
            char c = s.charAt(i);
            boolean ok = c == '_' || (Character.isLetterOrDigit(c) && c < 0x80);
            if (i == 1 && Character.isDigit(c)) return false;
            if (!ok) return false;
        }
        return true;
    }

    /**
     * Missing parameter keys give null and fail in resolveNumber; parameters are resolved in the
     * order written, each consuming any PRNG draws its own distribution needs.
     */
    private static double sampleDist(JsonObject d, Map<String, Double> sym, GrammarPrng prng) {
        String kind = d.get("d").getAsString();
        switch (kind) {
            case "uniformInt": {
                // Math.round rounds half up, so 2.5 becomes 3 and -2.5 becomes -2.
                long min = Math.round(resolveNumber(d.get("min"), sym, prng));
                long max = Math.round(resolveNumber(d.get("max"), sym, prng));
                // Reversed bounds are swapped, so min 5 and max 2 sample 2..5: width 4, giving 2 +
                // nextIntBounded(4).
                if (max < min) {
                    long t = min;
                    min = max;
                    max = t;
                }
                // [min,max] の一様整数。幅はintに切り詰めてPrng.nextIntBoundedに渡す。
                return min + prng.nextIntBounded((int) (max - min + 1));
            }
            case "uniformFloat": {
                double min = resolveNumber(d.get("min"), sym, prng);
                double max = resolveNumber(d.get("max"), sym, prng);
                // Bounds are not swapped; the draw is scaled linearly, so min 1, max 3 and a unit
                // draw of 0.25 give 1 + 0.25 * 2 = 1.5.
                return min + prng.nextUnit() * (max - min);
            }
            case "gaussian": {
                double mean = resolveNumber(d.get("mean"), sym, prng);
                double stddev = resolveNumber(d.get("stddev"), sym, prng);
                // Box-Muller。
                double u1 = prng.nextUnit();
                double u2 = prng.nextUnit();
                // Flooring u1 at 1e-300 keeps log away from zero, whose negative infinity would
                // make n infinite; StrictMath gives identical bits across platforms, and Math.sqrt
                // is already exactly rounded.
                double n = Math.sqrt(-2.0 * StrictMath.log(Math.max(u1, 1e-300)))
                        * StrictMath.cos(2.0 * Math.PI * u2);
                double v = mean + stddev * n;
                // Clamp bounds are read as plain numbers, not resolved expressions, and the lower
                // bound is applied first; mean 10, stddev 2 and n = 1.5 give 13, which clamp
                // [0,12] cuts to 12.
                if (d.has("clamp")) {
                    JsonArray c = d.getAsJsonArray("clamp");
                    v = Math.min(Math.max(v, c.get(0).getAsDouble()), c.get(1).getAsDouble());
                }
                return v;
            }
            case "choice": {
                JsonArray opts = d.getAsJsonArray("options");
                // Weights default to 1; with weights 1 and 3 the total is 4, a unit draw of 0.3
                // gives pick 1.2, subtracting 1 leaves 0.2, subtracting 3 gives -2.8, so the
                // second option wins.
                double total = 0;
                for (JsonElement o : opts) {
                    JsonObject oo = o.getAsJsonObject();
                    total += oo.has("weight") ? oo.get("weight").getAsDouble() : 1.0;
                }
                double pick = prng.nextUnit() * total;
                for (JsonElement o : opts) {
                    JsonObject oo = o.getAsJsonObject();
                    pick -= oo.has("weight") ? oo.get("weight").getAsDouble() : 1.0;
                    // Only the chosen option's value is resolved, so options not picked consume no
                    // draws.
                    if (pick < 0) return resolveNumber(oo.get("value"), sym, prng);
                }
                // Reached when pick never goes below zero, for example when it equals the total;
                // the last option is used, and an empty options array throws here from get(-1).
                return resolveNumber(opts.get(opts.size() - 1).getAsJsonObject().get("value"), sym, prng);
            }
            default:
                throw new IllegalArgumentException("未知の分布 d=" + kind);
        }
    }

    // ---------------------------------------------------------------------
    // 算術式パーサ（四則・括弧・単項マイナス・関数）
    // ---------------------------------------------------------------------
    private static final Map<String, Object> EXPR_CACHE = new HashMap<>();

    /**
     * The cache is shared across threads and guarded by the lock, with parsing done inside it;
     * evaluation runs outside because trees take symbols only as an argument. A source that fails
     * to parse is never stored, so it is re-parsed and throws on every call.
     */
    static double evalExpr(String expr, Map<String, Double> sym) {
        Node n;
        synchronized (EXPR_CACHE) {
            n = (Node) EXPR_CACHE.get(expr);
            if (n == null) {
                n = new Parser(expr).parse();
                EXPR_CACHE.put(expr, n);
            }
        }
        return n.eval(sym);
    }

    /**
     * Compiled expression: variable names are bound at parse time, but values are looked up at
     * each eval, so one tree serves any symbol map.
     */
    private interface Node {
        double eval(Map<String, Double> sym);
    }

    /**
     * Recursive-descent parser: the constructor tokenizes the whole source, and pos is the cursor
     * into toks. Sums are built from products, and products from primaries, all left-associative.
     */
    private static final class Parser {
        private final List<String> toks = new ArrayList<>();
        private int pos;
        private final String src;

        Parser(String src) {
            this.src = src;
            tokenize(src);
        }

        /**
         * Numbers have digits with an optional fraction and no exponent or leading dot: "2." is
         * one token that parses as 2.0, and ".5" throws.
         */
        private void tokenize(String s) {
            int i = 0, n = s.length();
            while (i < n) {
                char c = s.charAt(i);
                if (Character.isWhitespace(c)) {
                    i++;
                    continue;
                }
                // A '$' starts an identifier-like token, and parsePrimary treats that token as a
                // variable reference.
                if (c == '$' || c == '_' || isAsciiLetter(c)) {
                    int j = i + 1;
                    while (j < n && (s.charAt(j) == '_' || isAsciiLetter(s.charAt(j)) || Character.isDigit(s.charAt(j))))
                        j++;
                    toks.add(s.substring(i, j));
                    i = j;
                    continue;
                }
                if (Character.isDigit(c)) {
                    int j = i + 1;
                    while (j < n && Character.isDigit(s.charAt(j))) j++;
                    if (j < n && s.charAt(j) == '.') {
                        j++;
                        while (j < n && Character.isDigit(s.charAt(j))) j++;
                    }
                    toks.add(s.substring(i, j));
                    i = j;
                    continue;
                }
                // Commas only make sense between function arguments; anywhere else they are left
                // over and cause a parse error.
                if ("()+-*/,".indexOf(c) >= 0) {
                    toks.add(String.valueOf(c));
                    i++;
                    continue;
                }
                throw new IllegalArgumentException("式を解釈できません: " + src);
            }
        }

        private static boolean isAsciiLetter(char c) {
            return (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z');
        }

        private String peek() {
            return pos < toks.size() ? toks.get(pos) : null;
        }

        private String next() {
            return toks.get(pos++);
        }

        private void expect(String t) {
            if (!t.equals(peek())) throw new IllegalArgumentException("式: '" + t + "' が必要です (" + src + ")");
            pos++;
        }

        /**
         * Requiring every token to be consumed rejects input such as "1 2", which would otherwise
         * silently evaluate to 1.
         */
        Node parse() {
            Node n = parseAdd();
            if (pos != toks.size()) throw new IllegalArgumentException("式: 余分なトークン in " + src);
            return n;
        }

        /**
         * Left associativity gives "8-3-2" as (8-3)-2 = 3.
         */
        private Node parseAdd() {
            Node l = parseMul();
            while ("+".equals(peek()) || "-".equals(peek())) {
                String op = next();
                Node r = parseMul();
                l = bin(op, l, r);
            }
            return l;
        }

        private Node parseMul() {
            Node l = parsePrimary();
            while ("*".equals(peek()) || "/".equals(peek())) {
                String op = next();
                Node r = parsePrimary();
                l = bin(op, l, r);
            }
            return l;
        }

        private Node parsePrimary() {
            String t = peek();
            if (t == null) throw new IllegalArgumentException("式: 予期しない終端 in " + src);
            if (t.equals("(")) {
                next();
                Node inner = parseAdd();
                expect(")");
                return inner;
            }
            // Unary minus applies to a single primary and binds tighter than * and /: "-2*3" is
            // (-2)*3, "2*-3" parses, and "--2" is 2.
            if (t.equals("-")) {
                next();
                Node inner = parsePrimary();
                return sym -> -inner.eval(sym);
            }
            if (t.charAt(0) == '$') {
                next();
                String name = t.substring(1);
                return sym -> {
                    Double v = sym.get(name);
                    if (v == null) throw new IllegalArgumentException("$" + name + " が未定義");
                    return v;
                };
            }
            if (Character.isDigit(t.charAt(0))) {
                next();
                double v = Double.parseDouble(t);
                return sym -> v;
            }
            // Identifiers are only accepted as function calls; a bare name such as "pi" throws.
            if (isAsciiLetter(t.charAt(0)) || t.charAt(0) == '_') {
                next();
                if ("(".equals(peek())) {
                    next();
                    List<Node> args = new ArrayList<>();
                    // Arity is not checked here: "min(1)" compiles and throws
                    // IndexOutOfBoundsException only when evaluated, while extra arguments are
                    // ignored.
                    if (!")".equals(peek())) {
                        args.add(parseAdd());
                        while (",".equals(peek())) {
                            next();
                            args.add(parseAdd());
                        }
                    }
                    expect(")");
                    return func(t, args);
                }
                throw new IllegalArgumentException("式: 未知の識別子 " + t);
            }
            throw new IllegalArgumentException("式: 予期しないトークン " + t + " in " + src);
        }

        /**
         * Division follows double arithmetic, so dividing by zero yields infinity or NaN rather
         * than an exception.
         */
        private static Node bin(String op, Node l, Node r) {
            switch (op) {
                case "+":
                    return sym -> l.eval(sym) + r.eval(sym);
                case "-":
                    return sym -> l.eval(sym) - r.eval(sym);
                case "*":
                    return sym -> l.eval(sym) * r.eval(sym);
                case "/":
                    return sym -> l.eval(sym) / r.eval(sym);
                default:
                    throw new IllegalArgumentException("式: 不正な演算子 " + op);
            }
        }

        /**
         * round goes through Math.round's long result and rounds half up; clamp applies lo before
         * hi, so lo > hi returns hi.
         */
        private Node func(String name, List<Node> args) {
            switch (name) {
                case "min":
                    return sym -> Math.min(args.get(0).eval(sym), args.get(1).eval(sym));
                case "max":
                    return sym -> Math.max(args.get(0).eval(sym), args.get(1).eval(sym));
                case "floor":
                    return sym -> Math.floor(args.get(0).eval(sym));
                case "ceil":
                    return sym -> Math.ceil(args.get(0).eval(sym));
                case "round":
                    return sym -> Math.round(args.get(0).eval(sym));
                case "abs":
                    return sym -> Math.abs(args.get(0).eval(sym));
                case "sqrt":
                    return sym -> Math.sqrt(args.get(0).eval(sym));
                case "clamp":
                    return sym -> {
                        double v = args.get(0).eval(sym);
                        double lo = args.get(1).eval(sym);
                        double hi = args.get(2).eval(sym);
                        return Math.min(Math.max(v, lo), hi);
                    };
                default:
                    throw new IllegalArgumentException("式: 未知の関数 " + name);
            }
        }
    }

    /** 固定、または重み付き選択の配列からblockを選び、正規化した文字列を返す。 */
    static String pickBlockState(JsonElement blockSpec, GrammarPrng prng) {
        // Arrays use the same weighted pick as "choice": one draw, default weight 1, falling back
        // to the last entry. A single object consumes no draws.
        if (blockSpec.isJsonArray()) {
            JsonArray opts = blockSpec.getAsJsonArray();
            double total = 0;
            for (JsonElement e : opts) {
                JsonObject o = e.getAsJsonObject();
                total += o.has("weight") ? o.get("weight").getAsDouble() : 1;
            }
            double pick = prng.nextUnit() * total;
            for (JsonElement e : opts) {
                JsonObject o = e.getAsJsonObject();
                pick -= o.has("weight") ? o.get("weight").getAsDouble() : 1;
                if (pick < 0) return normalizeState(o);
            }
            return normalizeState(opts.get(opts.size() - 1).getAsJsonObject());
        }
        return normalizeState(blockSpec.getAsJsonObject());
    }

    /** {"block":"oak_leaves","properties":{"distance":"1"}} を決定的な "id[k=v,...]" に正規化する。 */
    static String normalizeState(JsonObject o) {
        String id = o.get("block").getAsString();
        // A namespace-less id such as "oak_leaves" becomes "minecraft:oak_leaves".
        if (id.indexOf(':') < 0) id = "minecraft:" + id;
        if (!o.has("properties")) return id;
        JsonObject props = o.getAsJsonObject("properties");
        // Sorting by key makes the output independent of JSON key order: {"b":"1","a":"x"} always
        // becomes "[a=x,b=1]".
        TreeMap<String, String> kv = new TreeMap<>(); // keyでソート
        for (java.util.Map.Entry<String, JsonElement> e : props.entrySet()) {
            kv.put(e.getKey(), e.getValue().getAsString());
        }
        // An empty properties object yields the bare id with no brackets.
        if (kv.isEmpty()) return id;
        StringBuilder sb = new StringBuilder(id).append('[');
        boolean first = true;
        for (java.util.Map.Entry<String, String> e : kv.entrySet()) {
            if (!first) sb.append(',');
            first = false;
            sb.append(e.getKey()).append('=').append(e.getValue());
        }
        return sb.append(']').toString();
    }
}
