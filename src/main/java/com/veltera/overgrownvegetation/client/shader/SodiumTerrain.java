/*
 * Builds replacement Sodium terrain shader sources from this mod's resources, then feeds this
 * mod's Ov* uniforms and samplers into whatever GL program is current when upload runs. prepare
 * reads the two mod sources and inlines #ov_import files. It expands Sodium #import lines through
 * Sodium's ShaderLoader by reflection, and keeps the result only if both define sets compile and
 * link. upload does nothing until a source is kept and no failure is recorded; it scans each new
 * program once, caches its Bindings in PROGRAMS, and copies values from same-named uniforms on
 * four GameRenderer shader instances. fail clears the sources and sets failed for the session.
 */
package com.veltera.overgrownvegetation.client.shader;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.shaders.Uniform;
import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.mixin.client.ShaderInstanceSamplerAccessor;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.io.BufferedReader;
import java.io.IOException;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Method;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraftforge.fml.ModList;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.system.MemoryStack;

/**
 * Sodium の地形シェーダーにこの MOD の演出を差し込む器。
 * 差し込むソースは自己テストを通ったときだけ残し、{@link #upload} が
 * この MOD の Ov* uniform とサンプラーを Sodium のプログラムへ流す。
 */
public final class SodiumTerrain {

    /**
     * Sodium's own opaque block-layer shader identifiers; the mod's replacements that prepare
     * reads use the same file names under the overgrown_vegetation namespace.
     */
    private static final ResourceLocation VSH = ResourceLocation.fromNamespaceAndPath(
            "sodium", "blocks/block_layer_opaque.vsh");
    private static final ResourceLocation FSH = ResourceLocation.fromNamespaceAndPath(
            "sodium", "blocks/block_layer_opaque.fsh");

    // 取り出し式(shaders/include/ の直下名)と Sodium の取り込み式。
    private static final Pattern OV_IMPORT = Pattern.compile("#ov_import <(.*)>");
    /**
     * Group 1 is the namespace and group 2 the path; because both groups are greedy, '#import
     * <a:b:c>' gives group 1 'a:b' and group 2 'c', splitting at the last colon.
     */
    private static final Pattern SODIUM_IMPORT =
            Pattern.compile("#import <(.*):(.*)>");

    // 他の描画器(Sodium 系・Iris 系)が入っているか
    private static final boolean OTHER_RENDERER = ModList.get().isLoaded("sodium")
            || ModList.get().isLoaded("embeddium")
            || ModList.get().isLoaded("rubidium")
            || ModList.get().isLoaded("iris")
            || ModList.get().isLoaded("oculus");

    private static final boolean SODIUM_OK = false;

    /**
     * Resolved once when the class loads: null when neither iris nor oculus is loaded, a
     * constant-true handle when the API cannot be reached, and otherwise a handle bound to the
     * IrisApi instance.
     */
    @Nullable
    private static final MethodHandle IRIS_PACK_IN_USE = irisPackInUseHandle();

    // Mixin の差し込み確認
    private static volatile @Nullable Boolean hooked;

    // 失敗したらこのセッションでは沈黙
    private static volatile boolean failed;
    // 自己テストを通った差し込み済みのソース
    private static @Nullable String patchedVsh;
    /**
     * prepare and fail always set or clear both sources together, so upload tests only patchedVsh
     * for null.
     */
    private static @Nullable String patchedFsh;

    // プログラムごとの Ov* uniform とサンプラーの場所
    private static final Int2ObjectOpenHashMap<Bindings> PROGRAMS = new Int2ObjectOpenHashMap<>();

    // Sodium から伝えられた現在の pass(null なら GL のブレンド状態で判断)
    private static volatile @Nullable Boolean passTranslucent;

    // 標の検算路 : 標を GL のブレンド状態から取る
    public static boolean devPassFromGl;

    // 開発用 : pass の標を入れる前にブレンドを有効にする
    public static boolean devBlendLeak;

    /**
     * upload binds units below this count through GlStateManager so its cached state follows GL,
     * and sends units at or above it straight to GL.
     */
    private static final int GL_STATE_UNITS = 12;

    private SodiumTerrain() {}

    /**
     * 地形シェーダーの演出を出せないか。削られているか、他の描画器が入っていれば出せない
     */
    public static boolean unsupported() {
        // A true result from stripped() wins; otherwise the result equals OTHER_RENDERER, so
        // loading any one of the five listed mod ids makes this true.
        if (TerrainShaderSwitch.stripped()) {
            return true;
        }
        if (!OTHER_RENDERER) {
            return false;
        }
        return true;
    }

    /**
     * Sodium への Mixin が当たっているか。初回だけ調べて覚える
     */
    private static boolean hooked() {
        // Both Sodium classes must declare a method whose name contains the given handler prefix;
        // the answer is stored in the volatile field and reused on later calls.
        Boolean cached = hooked;
        if (cached == null) {
            cached = hasHandler("net.caffeinemc.mods.sodium.client.gl.shader.ShaderLoader",
                    "ov$sodiumSource")
                    && hasHandler("net.caffeinemc.mods.sodium.client.render.chunk.shader.DefaultShaderInterface",
                    "ov$sodiumUniforms");
            // The warning is logged only on the call that computes the value, since later calls
            // read the cached answer.
            hooked = cached;
            if (!cached) {
                OvergrownVegetation.LOGGER.warn(
                        "Sodium への差し込みの Mixin が当たっていないので、地形のシェーダーの演出は出さない");
            }
        }
        return cached;
    }

    private static boolean hasHandler(String className, String prefix) {
        try {
            // Passing false loads the class without running its static initializers; a missing
            // class or a linkage failure counts as no handler.
            Class<?> target = Class.forName(className, false, SodiumTerrain.class.getClassLoader());
            for (Method method : target.getDeclaredMethods()) {
                if (method.getName().contains(prefix)) {
                    return true;
                }
            }
            return false;
        } catch (ClassNotFoundException | LinkageError e) {
            return false;
        }
    }

    private static boolean sodiumVersionOk() {
        return ModList.get().getModContainerById("sodium").map(c -> {
            String version = c.getModInfo().getVersion().toString();
            // A plain prefix test on the version string, so '0.8.3' passes while '0.7.9' and
            // '0.80' fail; an absent sodium container yields false without logging.
            boolean known = version.startsWith("0.8.");
            if (!known) {
                OvergrownVegetation.LOGGER.info("Sodium {} は差し込みを試していない版"
                        + "(0.8.x だけ)なので、地形のシェーダーの演出は出さない", version);
            }
            return known;
        }).orElse(false);
    }

    private static @Nullable MethodHandle irisPackInUseHandle() {
        if (!ModList.get().isLoaded("iris") && !ModList.get().isLoaded("oculus")) {
            return null;
        }
        try {
            Class<?> api = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
            // getInstance is called once here and isShaderPackInUse is bound to its result, so the
            // handle takes no arguments; on failure the constant-true fallback makes a pack count
            // as in use.
            Object instance = api.getMethod("getInstance").invoke(null);
            return MethodHandles.publicLookup()
                    .findVirtual(api, "isShaderPackInUse", MethodType.methodType(boolean.class))
                    .bindTo(instance);
        } catch (ReflectiveOperationException | LinkageError e) {
            OvergrownVegetation.LOGGER.warn(
                    "Iris の API が見つからない。シェーダーパックを使っているものとして扱う", e);
            return MethodHandles.constant(boolean.class, true);
        }
    }

    private static boolean irisPackInUse() {
        if (IRIS_PACK_IN_USE == null) {
            return false;
        }
        try {
            // invokeExact needs the boolean cast to match the ()boolean handle type exactly; a
            // mismatch would throw, and the catch turns that into true.
            return (boolean) IRIS_PACK_IN_USE.invokeExact();
        } catch (Throwable t) {
            // 呼び出しに失敗したならパック有りの側に寄せる
            return true;
        }
    }

    /**
     * Sodium の地形シェーダーのソースの差し換え。いまは差し込むものがない
     *
     * @return 常に null
     */
    public static @Nullable String patchSource(ResourceLocation source) {
        return null;
    }

    /**
     * 差し込むソースを組み、自己テストを通ったときだけ残す
     */
    private static void prepare() {
        // Clearing the sources and the program cache first means that if anything below fails,
        // upload sees no source and stops, and no Bindings from earlier programs survive.
        patchedVsh = null;
        patchedFsh = null;
        synchronized (PROGRAMS) {
            PROGRAMS.clear();
        }
        try {
            String vsh = expandOv(read(ResourceLocation.fromNamespaceAndPath(
                    "overgrown_vegetation", "shaders/sodium/block_layer_opaque.vsh")));
            String fsh = expandOv(read(ResourceLocation.fromNamespaceAndPath(
                    "overgrown_vegetation", "shaders/sodium/block_layer_opaque.fsh")));
            // selfTest issues GL calls, so prepare has to run on a thread with a current GL
            // context.
            String error = selfTest(vsh, fsh);
            if (error != null) {
                fail("差し込む地形のシェーダーが試しのコンパイルで通らなかった: " + error, null);
                return;
            }
            patchedVsh = vsh;
            patchedFsh = fsh;
            OvergrownVegetation.LOGGER.info("Sodium の地形のシェーダーにこの MOD の演出を差し込んだ");
        } catch (IOException | RuntimeException e) {
            fail("Sodium の地形のシェーダーへの差し込みを作れなかった", e);
        }
    }

    private static String read(ResourceLocation location) throws IOException {
        // An absent resource throws IOException rather than yielding an empty string.
        Optional<Resource> resource = Minecraft.m_91087_().m_91098_()
                .m_213713_(location);
        if (resource.isEmpty()) {
            // Each line gets a trailing newline, so lines 'a' and 'b' read back as 'a\nb\n'.
            throw new IOException("見つからない: " + location);
        }
        try (BufferedReader reader = resource.get().m_215508_()) {
            return reader.lines()
                    .reduce(new StringBuilder(), (b, l) -> b.append(l).append('\n'),
                            StringBuilder::append)
                    .toString();
        }
    }

    /** #ov_import 行を shaders/include/ の中身で置き換える(#version 行は除く) */
    private static String expandOv(String source) throws IOException {
        StringBuilder out = new StringBuilder();
        // The -1 limit keeps trailing empty strings, so the newline that ends read's output yields
        // a final empty element and one extra newline: 'a\n' becomes 'a\n\n'.
        for (String line : source.split("\n", -1)) {
            // Matching runs on the trimmed line, so indented directives are expanded too, but the
            // directive must fill the whole line.
            Matcher m = OV_IMPORT.matcher(line.trim());
            if (!m.matches()) {
                out.append(line).append('\n');
                continue;
            }
            // The START and END markers are GLSL comments, so the inlined text stays valid source
            // while showing where each include begins and ends.
            out.append("// START ").append(line.trim()).append('\n');
            // shaders/include は default namespace、取り出し式は file 名だけの形
            ResourceLocation file = ResourceLocation.withDefaultNamespace(
                    "shaders/include/" + m.group(1));
            // Included text is not scanned for #ov_import again, so only one level is expanded;
            // #version lines are dropped because the outer source keeps its own.
            for (String li : read(file).split("\n", -1)) {
                if (!li.trim().startsWith("#version")) {
                    out.append(li).append('\n');
                }
            }
            out.append("// END ").append(line.trim()).append('\n');
        }
        return out.toString();
    }

    /**
     * 固い・半透明と切り抜きの二通りの定義で、コンパイルとリンクが通るか確かめる
     *
     * @return エラーの言葉、問題がなければ null
     */
    private static @Nullable String selfTest(String vsh, String fsh) {
        // The two passes differ only in USE_FRAGMENT_DISCARD; the first failure returns at once
        // with its label, so a solid or translucent error hides any cutout error.
        for (boolean cutout : new boolean[] {false, true} ) {
            List<String> defines = new ArrayList<>();
            defines.add("#define USE_FOG");
            defines.add("#define USE_FOG_SMOOTH");
            if (cutout) {
                defines.add("#define USE_FRAGMENT_DISCARD");
            }
            defines.add("#define USE_VERTEX_COMPRESSION");
            defines.add("#define MAX_TEXTURE_LOD_BIAS 4.0");
            String error = testProgram(assemble(vsh, defines), assemble(fsh, defines));
            if (error != null) {
                return (cutout ? "[切り抜き] " : "[固い・半透明] ") + error;
            }
        }
        return null;
    }

    /** Sodium の取り込みを展開し、定義を先頭行の次に入れる */
    private static String assemble(String source, List<String> defines) {
        List<String> head = new ArrayList<>();
        expandSodium(source, head);
        // Index 1 relies on the first expanded line being #version: ['#version 330', 'x'] becomes
        // ['#version 330', '#define USE_FOG', …, 'x'].
        head.addAll(1, defines); // 1 = #version の次
        return String.join("\n", head);
    }

    /** Sodium の取り込み式を Sodium の原文に置き換える */
    private static void expandSodium(String source, List<String> out) {
        // Unlike expandOv, lines are not trimmed, so only #import at column 0 is expanded;
        // expansion recurses, so imports inside Sodium's own sources are resolved as well.
        for (String line : source.split("\n", -1)) {
            Matcher m = SODIUM_IMPORT.matcher(line);
            if (line.startsWith("#import") && m.matches()) {
                expandSodium(sodiumOriginal(
                        ResourceLocation.fromNamespaceAndPath(m.group(1), m.group(2))), out);
            } else {
                out.add(line);
            }
        }
    }

    private static String sodiumOriginal(ResourceLocation location) {
        try {
            Class<?> loader = Class.forName(
                    "net.caffeinemc.mods.sodium.client.gl.shader.ShaderLoader", false,
                    SodiumTerrain.class.getClassLoader());
            // getShaderSource is static, hence the null receiver; an exception thrown inside it
            // arrives as InvocationTargetException, a ReflectiveOperationException, and so also
            // becomes IllegalStateException.
            return (String) loader.getMethod("getShaderSource", ResourceLocation.class)
                    .invoke(null, location);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Sodium のシェーダー " + location + " を読めない", e);
        }
    }

    /** 試しにコンパイルしてリンクまで通す */
    private static @Nullable String testProgram(String vsh, String fsh) {
        // Both shaders are created before the try, and the finally deletes them and any program on
        // every path, so a test leaves no GL objects behind.
        int v = compile(GL20.GL_VERTEX_SHADER, vsh);
        int f = compile(GL20.GL_FRAGMENT_SHADER, fsh);
        int program = 0;
        try {
            String bad = log(v);
            if (bad != null) {
                return "vsh: " + bad;
            }
            bad = log(f);
            if (bad != null) {
                return "fsh: " + bad;
            }
            program = GL20.glCreateProgram();
            GL20.glAttachShader(program, v);
            GL20.glAttachShader(program, f);
            // Attribute slots 0 to 3 and fragment output 0 are bound before linking, because such
            // bindings take effect only at the next link.
            GL20.glBindAttribLocation(program, 0, "a_Position");
            GL20.glBindAttribLocation(program, 1, "a_Color");
            GL20.glBindAttribLocation(program, 2, "a_TexCoord");
            GL20.glBindAttribLocation(program, 3, "a_LightAndData");
            GL30.glBindFragDataLocation(program, 0, "fragColor");
            GL20.glLinkProgram(program);
            return GL20.glGetProgrami(program, GL20.GL_LINK_STATUS) == GL11.GL_FALSE
                    ? "link: " + GL20.glGetProgramInfoLog(program)
                    : null;
        } finally {
            if (program != 0) {
                GL20.glDeleteProgram(program);
            }
            GL20.glDeleteShader(v);
            GL20.glDeleteShader(f);
        }
    }

    /**
     * Compile status is not read here; testProgram checks it through log afterwards, vertex shader
     * first.
     */
    private static int compile(int type, String source) {
        int shader = GL20.glCreateShader(type);
        GL20.glShaderSource(shader, source);
        GL20.glCompileShader(shader);
        return shader;
    }

    private static @Nullable String log(int shader) {
        return GL20.glGetShaderi(shader, GL20.GL_COMPILE_STATUS) == GL11.GL_FALSE
                ? GL20.glGetShaderInfoLog(shader) : null;
    }

    /**
     * failed is assigned only here and never cleared in this class, so once set, upload returns at
     * its first check for the rest of the session.
     */
    private static void fail(String message, @Nullable Throwable cause) {
        failed = true;
        patchedVsh = null;
        patchedFsh = null;
        if (cause != null) {
            OvergrownVegetation.LOGGER.error(message + "。このセッションでは Sodium の元のシェーダーのまま(演出なし)", cause);
        } else {
            OvergrownVegetation.LOGGER.error(message + "。このセッションでは Sodium の元のシェーダーのまま(演出なし)");
        }
        // 地形を組み直させる
        Minecraft mc = Minecraft.m_91087_();
        // The terrain rebuild runs inside the task passed to m_6937_, and f_91060_ is null-checked
        // when the task runs, not when it is queued.
        mc.m_6937_(() -> {
            if (mc.f_91060_ != null) {
                mc.f_91060_.m_109818_();
            }
        });
    }

    /**
     * プログラムごとの Ov* uniform とサンプラーの場所、pass の標の場所
     */
    private record Bindings(String[] names, int[] locations,
                            String[] samplers, int[] samplerLocations, int passLocation) {
        /**
         * passLocation is not considered, so a program with ovSodiumPass but no Ov* uniform or
         * sampler counts as empty, and upload then skips the pass flag too.
         */
        boolean empty() {
            return names.length == 0 && samplers.length == 0;
        }
    }

    /**
     * Sodium の地形パスの pass を覚える(null なら GL のブレンド状態で判断)
     */
    public static void notePass(@Nullable Boolean translucent) {
        // The value stays until the next call; null makes upload fall back to reading GL_BLEND.
        passTranslucent = translucent;
    }

    public static void upload() {
        if (patchedVsh == null || failed) {
            return;
        }
        try {
            // Works on whatever program is bound at call time, so it has to be called after Sodium
            // binds its terrain program; 0 means no program is bound.
            int program = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
            if (program == 0) {
                return;
            }
            Bindings bindings;
            synchronized (PROGRAMS) {
                // scan runs once per program id; the entry is then reused until prepare clears the
                // map.
                bindings = PROGRAMS.computeIfAbsent(program, SodiumTerrain::scan);
            }
            if (bindings.empty()) {
                return;
            }
            // Searched in this order: the first instance holding a uniform or sampler of that name
            // supplies it, and null entries are skipped.
            ShaderInstance[] sources = {
                    GameRenderer.m_172640_(),
                    GameRenderer.m_172643_(),
                    GameRenderer.m_172646_(),
                    GameRenderer.m_172649_()
            };
            for (int i = 0; i < bindings.names.length; i++) {
                // Uniforms with no match in any instance are left at their current value.
                Uniform source = find(sources, bindings.names[i]);
                if (source != null) {
                    put(bindings.locations[i], source);
                }
            }
            // The active unit is saved and later restored on both GlStateManager and GL, so the
            // caller's active unit is unchanged after sampler binding.
            int previous = GlStateManager._getActiveTexture();
            for (int i = 0; i < bindings.samplers.length; i++) {
                // Ov* のサンプラーはユニット 2 から順に割り当てる
                int unit = 2 + i;
                GL20.glUniform1i(bindings.samplerLocations[i], unit);
                int texture = textureId(sources, bindings.samplers[i]);
                if (texture > 0) {
                    // GlStateManager が管理しないユニットは GL へじかに
                    if (unit >= GL_STATE_UNITS) {
                        GL13.glActiveTexture(GL13.GL_TEXTURE0 + unit);
                        GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
                    } else {
                        GlStateManager._activeTexture(GL13.GL_TEXTURE0 + unit);
                        GL13.glActiveTexture(GL13.GL_TEXTURE0 + unit);
                        // Binding 0 first keeps GlStateManager from skipping the bind when its
                        // cache already shows this texture on the unit.
                        GlStateManager._bindTexture(0);
                        GlStateManager._bindTexture(texture);
                    }
                }
            }
            GlStateManager._activeTexture(previous);
            GL13.glActiveTexture(previous);
            // glGetUniformLocation returns -1 when the program has no ovSodiumPass, and then no
            // flag is sent.
            if (bindings.passLocation >= 0) {
                if (devBlendLeak) {
                    GL11.glEnable(GL11.GL_BLEND);
                }
                // devPassFromGl forces the GL_BLEND fallback even after notePass supplied a value;
                // devBlendLeak's enabled blend changes the flag only on that fallback path, where
                // it yields 1.
                Boolean pass = devPassFromGl ? null : passTranslucent; // 標の検算路: null → GL
                boolean translucent = pass != null
                        ? pass
                        : GL11.glIsEnabled(GL11.GL_BLEND);
                GL20.glUniform1i(bindings.passLocation, translucent ? 1 : 0);
            }
        } catch (RuntimeException e) {
            fail("Sodium の地形のシェーダーへ uniform を流せなかった", e);
        }
    }

    /**
     * Walks active uniforms by index and keeps names beginning with 'Ov'; lowercase ovSodiumPass
     * is not matched there and is looked up separately at the end.
     */
    private static Bindings scan(int program) {
        List<String> names = new ArrayList<>();
        List<Integer> locations = new ArrayList<>();
        List<String> samplers = new ArrayList<>();
        List<Integer> samplerLocations = new ArrayList<>();
        int count = GL20.glGetProgrami(program, GL20.GL_ACTIVE_UNIFORMS);
        try (MemoryStack stack = MemoryStack.stackPush()) {
            // One-int stack buffers reused on every iteration; only type is read.
            IntBuffer size = stack.mallocInt(1);
            IntBuffer type = stack.mallocInt(1);
            for (int i = 0; i < count; i++) {
                String name = GL20.glGetActiveUniform(program, i, size, type);
                if (name.startsWith("Ov")) {
                    int location = GL20.glGetUniformLocation(program, name);
                    if (location >= 0) {
                        // Only sampler2D goes to the sampler lists; every other Ov* type, other
                        // sampler types included, goes to the value lists.
                        if (type.get(0) == GL20.GL_SAMPLER_2D) {
                            samplers.add(name);
                            samplerLocations.add(location);
                        } else {
                            names.add(name);
                            locations.add(location);
                        }
                    }
                }
            }
        }
        return new Bindings(names.toArray(String[]::new),
                locations.stream().mapToInt(Integer::intValue).toArray(),
                samplers.toArray(String[]::new),
                samplerLocations.stream().mapToInt(Integer::intValue).toArray(),
                GL20.glGetUniformLocation(program, "ovSodiumPass"));
    }

    private static @Nullable Uniform find(ShaderInstance[] sources, String name) {
        for (ShaderInstance source : sources) {
            if (source != null) {
                Uniform uniform = source.m_173348_(name);
                if (uniform != null) {
                    return uniform;
                }
            }
        }
        return null;
    }

    /**
     * Type codes 0 to 3 are sent as ints and 4 to 7 as floats; higher codes are not sent at all.
     */
    private static void put(int location, Uniform uniform) {
        int type = uniform.m_166759_();
        int count = uniform.m_166758_();
        if (type <= 3) {
            // duplicate gives its own position and limit, so the Uniform's buffer state is
            // untouched; the limit restricts the call to count values.
            IntBuffer buffer = uniform.m_166760_().duplicate();
            buffer.position(0).limit(count);
            // count picks the vector width, and any count above 3 goes through the 4-wide call;
            // with count 2 the call sends one two-component value.
            switch (count) {
                case 1 -> GL20.glUniform1iv(location, buffer);
                case 2 -> GL20.glUniform2iv(location, buffer);
                case 3 -> GL20.glUniform3iv(location, buffer);
                default -> GL20.glUniform4iv(location, buffer);
            }
        } else if (type <= 7) {
            FloatBuffer buffer = uniform.m_166761_().duplicate();
            buffer.position(0).limit(count);
            switch (count) {
                case 1 -> GL20.glUniform1fv(location, buffer);
                case 2 -> GL20.glUniform2fv(location, buffer);
                case 3 -> GL20.glUniform3fv(location, buffer);
                default -> GL20.glUniform4fv(location, buffer);
            }
        }
    }

    /**
     * Returns the first id found across the instances in order, or 0 when none matches; upload
     * binds only ids above 0.
     */
    private static int textureId(ShaderInstance[] sources, String sampler) {
        for (ShaderInstance source : sources) {
            if (source != null) {
                Object attached = ((ShaderInstanceSamplerAccessor) source).ov$samplerMap()
                        .get(sampler);
                // A map value may be a raw int texture id or an AbstractTexture whose id comes
                // from m_117963_; values of other types are passed over and the search moves to
                // the next instance.
                if (attached instanceof Integer id) {
                    return id;
                }
                if (attached instanceof AbstractTexture texture) {
                    return texture.m_117963_();
                }
            }
        }
        return 0;
    }
}
