/*
 * Decides at load time which of the mod's mixins are applied, based on the mods in Forge's loading
 * list and a debug system property. onLoad caches whether Sodium or Embeddium is present.
 * shouldApplyMixin then filters each mixin by its name relative to PREFIX. postApply scans the
 * transformed target for the calls listed in OPTIONAL_HANDLERS and logs a warning for each one
 * that is absent. Mixins outside PREFIX are always applied and never checked.
 */
package com.veltera.overgrownvegetation;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraftforge.fml.loading.LoadingModList;

import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

/**
 * 導入されている MOD(Sodium / Embeddium)に応じて、自前の Mixin を適用するかを選ぶ。
 */
public final class OvergrownMixinPlugin implements IMixinConfigPlugin {

    /**
     * Names are compared relative to this prefix, so
     * com.veltera.overgrownvegetation.mixin.client.sodium.Foo becomes client.sodium.Foo in every
     * check below.
     */
    private static final String PREFIX = "com.veltera.overgrownvegetation.mixin.";

    /** チャンク描画を差し替える MOD。いずれかがあれば chunkRendererReplaced() が true になる。 */
    private static final List<String> CHUNK_RENDERER_MODS = List.of("sodium", "embeddium");

    /**
     * 本体のチャンク描画経路に当たる Mixin のサブ名。
     * チャンク描画を差し替える MOD の導入時は適用しない。
     */
    private static final Set<String> VANILLA_CHUNK_RENDER = Set.of();

    private boolean chunkRendererReplaced;

    @Override
    public void onLoad(String mixinPackage) {
        // Cached once here, so shouldApplyMixin, which runs once per mixin, reads this field
        // instead of querying the mod list each time.
        chunkRendererReplaced = chunkRendererReplaced();
    }

    /**
     * チャンク描画を差し替える MOD が導入されているか。
     */
    public static boolean chunkRendererReplaced() {
        LoadingModList mods = LoadingModList.get();
        // A null mod list counts as no replacement renderer. Otherwise the result is true as soon
        // as either sodium or embeddium has a mod file.
        return mods != null && CHUNK_RENDERER_MODS.stream().anyMatch(id -> mods.getModFileById(id) != null);
    }

    /** デバッグ用: client. 配下の Mixin を Accessor/Invoker 以外スキップする。 */
    private static final boolean SKIP_CLIENT = Boolean.getBoolean("ov.mixin.skipClient");

    @Override
    public boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
        if (!mixinClassName.startsWith(PREFIX)) {
            return true;
        }
        // Checks run in this order: the debug skip, then the sodium-only rule, then the renderer
        // rule. A client.sodium mixin returns before reaching the last return.
        String name = mixinClassName.substring(PREFIX.length());
        // Accessor/Invoker は他の Mixin から参照されるため残す。
        if (SKIP_CLIENT && name.startsWith("client.")) {
            // With -Dov.mixin.skipClient=true, client.FooMixin is dropped while client.FooAccessor
            // and client.FooInvoker still apply. Boolean.getBoolean treats any value other than
            // true (in any letter case) as false.
            if (!name.endsWith("Accessor") && !name.endsWith("Invoker")) {
                return false;
            }
        }
        // client.sodium. 配下は Sodium 導入時のみ(Embeddium が併せてある場合は除く)。
        if (name.startsWith("client.sodium.")) {
            // Example: sodium alone gives true; sodium with embeddium, embeddium alone, or a null
            // mod list gives false.
            LoadingModList mods = LoadingModList.get();
            return mods != null
                    && mods.getModFileById("sodium") != null
                    && mods.getModFileById("embeddium") == null;
        }
        // チャンク描画系の Mixin は、本体レンダラを差し替える MOD の導入時は適用しない。
        return !chunkRendererReplaced || !VANILLA_CHUNK_RENDER.contains(name);
    }

    @Override
    public String getRefMapperConfig() {
        return null;
    }

    @Override
    public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {
    }

    @Override
    public List<String> getMixins() {
        return null;
    }

    @Override
    public void preApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {
    }

    /**
     * Mixin のサブ名 → 適用後の対象クラスに呼び出しとして残るはずのハンドラ名。
     * 見つからなければ警告を出す。
     */
    private static final Map<String, List<String>> OPTIONAL_HANDLERS = Map.of(
            "client.LevelRendererCaveCloudsMixin", List.of(
                    "overgrown_vegetation$surfaceFogForClouds",
                    "overgrown_vegetation$caveFogAfterClouds"));

    @Override
    public void postApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {
        if (!mixinClassName.startsWith(PREFIX)) {
            return;
        }
        List<String> handlers = OPTIONAL_HANDLERS.get(mixinClassName.substring(PREFIX.length()));
        if (handlers == null) {
            return;
        }
        for (String handler : handlers) {
            boolean found = false;
            outer:
            for (MethodNode method : targetClass.methods) {
                Iterator<AbstractInsnNode> iterator = method.instructions.iterator();
                while (iterator.hasNext()) {
                    AbstractInsnNode insn = iterator.next();
                    // Matches on the end of the called method's name, so a call named
                    // x$overgrown_vegetation$caveFogAfterClouds also counts. The labelled break
                    // stops at the first match across all methods of the class.
                    if (insn instanceof MethodInsnNode mc && mc.name.endsWith(handler)) {
                        found = true;
                        break outer;
                    }
                }
            }
            // Each missing handler gets its own warning, so both handlers of
            // LevelRendererCaveCloudsMixin can be reported for a single target.
            if (!found) {
                LoggerFactory.getLogger("OvergrownVegetation").warn(
                        "{} の {} を {} に差せなかった(ほかの MOD が呼び出しを差し替えている)。"
                                + "地下モードで洞窟の口から見える雲は黒い霧のままになる",
                        mixinClassName, handler, targetClassName);
            }
        }
    }
}
