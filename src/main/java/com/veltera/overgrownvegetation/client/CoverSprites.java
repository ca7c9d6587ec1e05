/*
 * Builds two sprite sets for the cover from the block atlas each time it finishes stitching: one
 * from the cover texture list and one from the nether list. onStitched writes the results into the
 * volatile fields CURRENT and NETHER, and renderers read them through current() or forLevel().
 * Both fields are null until the first block-atlas stitch, and each stays null when none of its
 * names resolve. Every lookup goes through find, which turns the atlas's missing-texture answer
 * into null so callers can skip a name or substitute another sprite. The creep grid and the water
 * and sea arrays are built once per stitch and the same objects go into both sets.
 */
package com.veltera.overgrownvegetation.client;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.data.DesignData;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.texture.MissingTextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.TextureStitchEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/**
 * 覆いのテクスチャ一覧から、ブロックのアトラスにある絵を引く。
 * アトラスに無い絵は警告して飛ばす。
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class CoverSprites {

    /** 覆いの絵。side は側面、top は天面、groundTop は別に引いた天面の絵(ネザー用)。 */
    public record Set(TextureAtlasSprite[] side, TextureAtlasSprite[] top,
                      TextureAtlasSprite[][] creep, TextureAtlasSprite[] water,
                      TextureAtlasSprite[] sea,
                      @Nullable TextureAtlasSprite[] groundTop) {
        /**
         * The five-argument form leaves groundTop null, so only sets built with the full
         * constructor carry a separate ground top.
         */
        public Set(TextureAtlasSprite[] side, TextureAtlasSprite[] top,
                   TextureAtlasSprite[][] creep, TextureAtlasSprite[] water,
                   TextureAtlasSprite[] sea) {
            this(side, top, creep, water, sea, null);
        }
        /**
         * Returns the array held by the record, which is null for sets made with the five-argument
         * constructor.
         */
        public @Nullable TextureAtlasSprite[] groundTop() { return groundTop; }
    }

    private CoverSprites() {}

    /**
     * Written only by onStitched; volatile so reader threads see the newest reference after a
     * re-stitch.
     */
    private static volatile @Nullable Set CURRENT;
    /**
     * Null when no nether name resolves, in which case forLevel returns CURRENT even in the
     * nether.
     */
    private static volatile @Nullable Set NETHER;

    public static @Nullable Set current() {
        return CURRENT;
    }

    /** 描くレベルの次元を見て絵を引く。ネザーでネザーの絵があればそれを、
     *  それ以外はオーバーワールドの絵を返す。 */
    public static @Nullable Set forLevel(@Nullable Level level) {
        // Read once into a local so the null check and the return use the same value even if a
        // stitch replaces the field in between.
        Set nether = NETHER;
        if (nether != null && level != null
                && level.m_46472_() == Level.f_46429_) return nether;
        return CURRENT;
    }

    @SubscribeEvent
    public static void onStitched(TextureStitchEvent.Post event) {
        TextureAtlas atlas = event.getAtlas();
        // Only the atlas whose location equals TextureAtlas.f_118259_ is handled; any other atlas
        // returns here without touching either field.
        if (!atlas.m_118330_().equals(TextureAtlas.f_118259_)) return;
        List<TextureAtlasSprite> sides = new ArrayList<>();
        List<TextureAtlasSprite> tops = new ArrayList<>();
        // sides and tops grow together, so they always have the same length and index i in each
        // belongs to the same name.
        for (String name : DesignData.cover().textures()) {
            TextureAtlasSprite side = find(atlas, name);
            if (side == null) {
                OvergrownVegetation.LOGGER.warn(
                        "覆いの絵 textures/block/cover/{}.png がアトラスに無い(飛ばす)", name);
                continue;
            }
            TextureAtlasSprite top = find(atlas, name + "_top");
            sides.add(side);
            tops.add(top != null ? top : side);  // 上面の絵がなければ側面で代用
        }
        // 這い上がる苔の段階の絵は3系統×8段。絵がない段は null のまま。
        TextureAtlasSprite[][] creep = new TextureAtlasSprite[3][8];
        // Counted only for the log line; slots with no sprite stay null in creep. For example, if
        // only creep_1_1 to creep_1_8 exist, creepFound is 8 and rows 1 and 2 are all null.
        int creepFound = 0;
        for (int v = 0; v < creep.length; v++)
            for (int s = 0; s < creep[v].length; s++) {
                // Names count from 1, so slot [0][0] is "creep_1_1" and slot [2][7] is
                // "creep_3_8".
                creep[v][s] = find(atlas, "creep_" + (v + 1) + "_" + (s + 1));
                creepFound += creep[v][s] != null ? 1 : 0;
            }
        // 水中の絵。海の絵が無ければ川・池の絵で代用する。
        TextureAtlasSprite[] water = load(atlas, DesignData.cover().waterTextures());
        TextureAtlasSprite[] sea = load(atlas, DesignData.cover().seaTextures());
        // With no resolved cover texture CURRENT becomes null even when creep or water sprites
        // were found, so a re-stitch that loses every cover texture clears the previous set.
        CURRENT = sides.isEmpty() ? null
                : new Set(sides.toArray(new TextureAtlasSprite[0]),
                        tops.toArray(new TextureAtlasSprite[0]), creep, water,
                        sea.length > 0 ? sea : water);
        OvergrownVegetation.LOGGER.info("覆いの水中の絵 川・池 {} 枚・海 {} 枚", water.length, sea.length);
        OvergrownVegetation.LOGGER.info("這い上がる苔の段階の絵 {} 枚", creepFound);
        OvergrownVegetation.LOGGER.info("覆いの絵 {} 枚", sides.size());

        // ネザーの絵
        List<TextureAtlasSprite> nSides = new ArrayList<>();
        List<TextureAtlasSprite> nTops = new ArrayList<>();
        for (String name : DesignData.cover().netherTextures()) {
            TextureAtlasSprite side = find(atlas, name);
            if (side == null) {
                OvergrownVegetation.LOGGER.warn(
                        "ネザーの覆いの絵 textures/block/cover/{}.png がアトラスに無い(飛ばす)", name);
                continue;
            }
            TextureAtlasSprite top = find(atlas, name + "_top");
            nSides.add(side);
            nTops.add(top != null ? top : side);
        }
        // 這いの絵・水中の絵はネザーでも同じものを使う
        TextureAtlasSprite[] ns = nSides.toArray(new TextureAtlasSprite[0]);
        // The nether set passes the nether side sprites as both side and top, and hands the "_top"
        // lookups (or the side again) in as groundTop.
        NETHER = ns.length == 0 ? null
                : new Set(ns, ns, creep, water,
                        sea.length > 0 ? sea : water,
                        nTops.toArray(new TextureAtlasSprite[0]));
        OvergrownVegetation.LOGGER.info("ネザーの覆いの絵 {} 枚", ns.length);
    }

    /**
     * Resolves each name in list order, logs and drops the missing ones, and returns what was
     * found; the array may be empty but is never null.
     */
    private static TextureAtlasSprite[] load(TextureAtlas atlas, List<String> names) {
        List<TextureAtlasSprite> found = new ArrayList<>();
        for (String name : names) {
            TextureAtlasSprite s = find(atlas, name);
            if (s == null) {
                OvergrownVegetation.LOGGER.warn(
                        "覆いの水中の絵 textures/block/cover/{}.png がアトラスに無い(飛ばす)", name);
                continue;
            }
            found.add(s);
        }
        return found.toArray(new TextureAtlasSprite[0]);
    }

    /**
     * Looks up "block/cover/<name>" through OvergrownVegetation.id, and decides "missing" by
     * comparing the sprite's location with equals against the missing-texture location.
     */
    private static @Nullable TextureAtlasSprite find(TextureAtlas atlas, String name) {
        TextureAtlasSprite sprite = atlas.m_118316_(
                OvergrownVegetation.id("block/cover/" + name));
        // アトラスに無い絵は欠損テクスチャが返るので null にする
        return sprite.m_245424_().m_246162_().equals(MissingTextureAtlasSprite.m_118071_())
                ? null : sprite;
    }
}
