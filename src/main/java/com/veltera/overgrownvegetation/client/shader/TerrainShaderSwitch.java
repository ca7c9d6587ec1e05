/*
 * Decides once per run whether the built-in terrain shader pack is left out, and otherwise offers
 * that pack as a client resource pack. stripped() caches the answer from readNone(), which trusts
 * the loaded client config and falls back to scanning the config file's text when the config is
 * not ready yet. onAddPackFinders runs on the mod bus. It ignores non-client pack types and the
 * stripped case, finds resourcepacks/terrain_shaders inside the mod's own file, and hands the
 * event a source that yields that one pack.
 */
package com.veltera.overgrownvegetation.client.shader;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.config.OvergrownClientConfig;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.PathPackResources;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackSource;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.AddPackFindersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLPaths;

@Mod.EventBusSubscriber(modid = "overgrown_vegetation",
        bus = Mod.EventBusSubscriber.Bus.MOD,
        value = Dist.CLIENT)
public final class TerrainShaderSwitch {

    /** 地形シェーダーの差し替えを外すか。一度読んだら起動中は変えない。 */
    private static volatile Boolean stripped;

    /**
     * The first call fixes the answer for the rest of the run, so a later change to visualEffects
     * has no effect until restart. The log line appears only on the call that resolves the value
     * to true.
     */
    public static boolean stripped() {
        // Reads the volatile field once into a local so the null check and the return see the same
        // value.
        Boolean s = stripped;
        if (s == null) {
            s = readNone();
            stripped = s;
            if (s) {
                OvergrownVegetation.LOGGER.info(
                        "段「なし」で起動したので、地形のシェーダーの差し替えと Sodium への差し込みを外す");
            }
        }
        return s;
    }

    /** クライアント設定の「段」が「なし」か。設定が読み込まれていなければ(ごく初期だけ)ファイルを直接読む。 */
    private static boolean readNone() {
        try {
            // Returns true exactly when visualEffects is false. A RuntimeException from touching
            // the config falls through to the file scan instead of failing.
            if (OvergrownClientConfig.SPEC.isLoaded()) {
                return !OvergrownClientConfig.CLIENT.visualEffects.get();
            }
        } catch (RuntimeException ignored) {
            // 未初期化ならファイルを読む
        }
        try {
            java.nio.file.Path file = FMLPaths.CONFIGDIR.get()
                    .resolve("overgrown_vegetation-client.toml");
            // A missing file counts as not stripped, so the pack is still added.
            if (!Files.isRegularFile(file)) {
                return false;
            }
            // The first trimmed line starting with visualEffects decides. For example,
            // "visualEffects = false" gives " false" after '=', which trims to "false", so the
            // result is true. A matching line without '=' gives false.
            for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                String t = line.trim();
                if (t.startsWith("visualEffects")) {
                    int eq = t.indexOf('=');
                    return eq >= 0 && t.substring(eq + 1).trim().startsWith("false");
                }
            }
        } catch (Exception e) {
            // Any read or parse error is logged and treated as not stripped.
            OvergrownVegetation.LOGGER.warn(
                    "クライアント設定の visualEffects を読めなかった(差し込みは入れる)", e);
        }
        // Reached when no visualEffects line exists, which keeps the default of adding the pack.
        return false;
    }

    /**
     * 内蔵の地形シェーダーを、リソースパックとして一覧へ出す。
     * 既定で有効なので、付ける前に入っていたレイヤーの上へ積もる。
     */
    @SubscribeEvent
    public static void onAddPackFinders(AddPackFindersEvent event) {
        // The event also fires for other pack types; only client resources receive the shader
        // pack.
        if (event.getPackType() != PackType.CLIENT_RESOURCES || stripped()) {
            return;
        }
        // Resolves the pack directory inside the overgrown_vegetation mod file, not from the
        // game's resourcepacks folder.
        Path terrain = ModList.get()
                .getModFileById("overgrown_vegetation")
                .getFile()
                .findResource("resourcepacks", "terrain_shaders");
        // The factory opens a PathPackResources over the resolved directory each time the pack is
        // opened under an id.
        Pack pack = Pack.m_245429_(
                "builtin/overgrown_vegetation_terrain_shaders",
                Component.m_237115_("pack.overgrown_vegetation.terrain_shaders"),
                true,
                id -> new PathPackResources(id, terrain, true),
                PackType.CLIENT_RESOURCES,
                Pack.Position.TOP,
                PackSource.f_10528_);
        // A null pack is not passed on, so the repository never receives null.
        if (pack == null) {
            OvergrownVegetation.LOGGER.warn(
                    "地形のシェーダーの内蔵パック(resourcepacks/terrain_shaders)を読めなかった");
            return;
        }
        // The source hands the same prebuilt pack to each consumer it is given.
        event.addRepositorySource(consumer -> consumer.accept(pack));
    }

    private TerrainShaderSwitch() {
    }
}
