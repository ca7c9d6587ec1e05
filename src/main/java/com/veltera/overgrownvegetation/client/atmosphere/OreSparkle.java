/*
 * Builds a one-byte-per-pixel mask the size of the block atlas, with ore-grain pixels set to 0xff,
 * and hands it to a shader each frame. Stitch rebuilds the mask each time the block atlas finishes
 * stitching, and a failure leaves no mask, which turns the sparkle off. build works out the atlas
 * size from one sprite, then marks every sprite whose path starts with block/ and ends with _ore.
 * mark finds grain pixels by comparing each ore against the best-matching host rock texture, or
 * against its own most common colour when no host matches well. onRenderLevel sets the OvOre
 * uniforms at the AFTER_SKY stage, passing zero strength whenever the effect is off.
 */
package com.veltera.overgrownvegetation.client.atmosphere;

import com.mojang.blaze3d.platform.NativeImage;
import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.client.VisualQuality;
import com.veltera.overgrownvegetation.client.shader.ShaderPacks;
import com.veltera.overgrownvegetation.data.AtmosphereEye;
import com.veltera.overgrownvegetation.data.DesignData;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.TextureStitchEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** 鉱石のきらめき。
 *
 * ブロックのアトラスと同じ大きさの粒の印(マスク)を作り、シェーダへ渡す。
 * マスクは各鉱石 sprite の絵から作る:
 * 母岩(石・深層岩・地獄岩…)の絵と違う画素=鉱石の粒の印。 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", value = Dist.CLIENT)
public final class OreSparkle {

    private OreSparkle() {}

    /** 粒の判定で比べ相手にする母岩。 */
    private static final String[] HOSTS = {
            "stone", "deepslate", "netherrack", "blackstone", "end_stone", "tuff",
            "granite", "diorite", "andesite", "sandstone", "basalt_side", "calcite",
            "dripstone_block"};
    /** 母岩と合う画素がこの割合未満なら母岩を使わず、最頻色からの離れで粒を拾う。 */
    private static final float HOST_MATCH = 0.20f;

    /**
     * Owned here: closed before every rebuild and whenever a build fails.
     */
    private static DynamicTexture mask;
    /**
     * Figures from the last build, reported by describe.
     */
    private static int atlasWidth;
    private static int atlasHeight;
    private static int oreSprites;
    private static int grains;

    /** ブロックのアトラスが組み上がったら印を作り直す。 */
    @Mod.EventBusSubscriber(modid = "overgrown_vegetation",
            bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class Stitch {
        private Stitch() {}

        @SubscribeEvent
        public static void onStitched(TextureStitchEvent.Post event) {
            // Other atlases are ignored.
            if (!event.getAtlas().m_118330_().equals(TextureAtlas.f_118259_)) return;
            try {
                build(event.getAtlas());
            } catch (RuntimeException e) {
                // マスクなし=きらめかないだけ。
                OvergrownVegetation.LOGGER.error("鉱石の粒の印を作れなかったので、鉱石のきらめきは出さない", e);
                close();
            }
        }
    }

    private static void close() {
        if (mask != null) {
            mask.close();
            mask = null;
        }
    }

    private static void build(TextureAtlas atlas) {
        // The old mask is released first; if no probe sprite is found, build returns with no mask.
        close();
        Map<ResourceLocation, TextureAtlasSprite> sprites = new HashMap<>();
        for (ResourceLocation rl : atlas.getTextureLocations()) {
            sprites.put(rl, atlas.m_118316_(rl));
        }
        TextureAtlasSprite probe = null;
        // HashMap order is unspecified, so any sprite at least 16 pixels wide may become the
        // probe.
        for (TextureAtlasSprite s : sprites.values()) {
            if (s.m_245424_().m_246492_() >= 16) {
                probe = s;
                break;
            }
        }
        if (probe == null) return;
        // Atlas size is the sprite's pixel width divided by its UV width; a 16-pixel sprite
        // spanning 0.0078125 of U gives 2048.
        atlasWidth = Math.round(probe.m_245424_().m_246492_() / (probe.m_118410_() - probe.m_118409_()));
        atlasHeight = Math.round(probe.m_245424_().m_245330_() / (probe.m_118412_() - probe.m_118411_()));
        // The last argument requests zeroed memory, so every pixel not marked stays 0 (no grain).
        NativeImage img = new NativeImage(NativeImage.Format.LUMINANCE, atlasWidth, atlasHeight, true);
        oreSprites = 0;
        grains = 0;
        try {
            for (Map.Entry<ResourceLocation, TextureAtlasSprite> e : sprites.entrySet()) {
                String path = e.getKey().m_135815_();
                // Matches paths such as block/iron_ore or block/deepslate_iron_ore, in any
                // namespace.
                if (!path.startsWith("block/") || !path.endsWith("_ore")) continue;
                oreSprites++;
                grains += mark(img, e.getValue(), sprites);
            }
        } catch (RuntimeException e) {
            // The image is not yet held by a texture, so it is closed here before the exception is
            // rethrown.
            img.close();
            throw e;
        }
        mask = new DynamicTexture(img);
        mask.m_117985_();
        OvergrownVegetation.LOGGER.info(
                "鉱石のきらめき: アトラス {}x{}・鉱石の絵 {} 枚・粒の画素 {}",
                atlasWidth, atlasHeight, oreSprites, grains);
    }

    /** 鉱石 sprite の粒の画素を拾って印にする。書いた画素の数を返す。 */
    private static int mark(NativeImage out, TextureAtlasSprite sprite, Map<ResourceLocation,
            TextureAtlasSprite> sprites) {
        SpriteContents c = sprite.m_245424_();
        NativeImage ref = null;
        int best = 0;
        // 母岩を探す: 同じ寸法で画素がいちばん多く合う sprite
        for (String host : HOSTS) {
            TextureAtlasSprite hs = sprites.get(ResourceLocation.withDefaultNamespace("block/" + host));
            // A host must be exactly as wide as the ore and at least as tall; only the ore's own
            // rows are compared.
            if (hs == null || hs.m_245424_().m_246492_() != c.m_246492_()
                    || hs.m_245424_().m_245330_() < c.m_245330_()) continue;
            NativeImage h = hs.m_245424_().getOriginalImage();
            int match = 0;
            for (int y = 0; y < c.m_245330_(); y++) {
                for (int x = 0; x < c.m_246492_(); x++) {
                    // A tight tolerance of 6 per channel counts pixels that are truly the same
                    // rock.
                    if (near(c.getOriginalImage().m_84985_(x, y), h.m_84985_(x, y), 6)) match++;
                }
            }
            if (match > best) {
                best = match;
                ref = h;
            }
        }
        // For a 16×16 ore the threshold is 0.20 × 256 = 51.2, so at least 52 matching pixels are
        // needed.
        boolean useRef = ref != null && best >= HOST_MATCH * c.m_246492_() * c.m_245330_();

        // 母岩のない鉱石は最頻色から離れた画素を粒とみなす
        int bg = useRef ? 0 : commonColor(c.getOriginalImage(), c.m_246492_(), c.m_245330_());

        int drawn = 0;
        for (int y = 0; y < c.m_245330_(); y++) {
            for (int x = 0; x < c.m_246492_(); x++) {
                int px = c.getOriginalImage().m_84985_(x, y);
                if (((px >>> 24) & 0xff) < 128) continue;   // 透けた画素は飛ばす
                // A pixel counts as grain when it differs from the host by more than 24, or from
                // the most common colour by more than 56, in any channel.
                boolean isGrain = useRef ? !near(px, ref.m_84985_(x, y), 24)
                        : !near(px, bg, 56);
                if (!isGrain) continue;
                int ax = sprite.m_174743_() + x;
                int ay = sprite.m_174744_() + y;
                // The bounds check skips pixels that fall outside the mask, whose size comes from
                // rounding.
                if (ax < 0 || ay < 0 || ax >= out.m_84982_() || ay >= out.m_85084_()) continue;
                out.m_166402_(ax, ay, (byte) 0xff);
                drawn++;
            }
        }
        return drawn;
    }

    private static boolean near(int argbA, int argbB, int tol) {
        // Compares the low three bytes one at a time and ignores the top byte; with tol 6, values
        // 100 and 105 pass but 100 and 107 fail.
        int a = argbA & 0xff, b = argbB & 0xff;
        if (Math.abs(a - b) > tol) return false;
        a = (argbA >> 8) & 0xff;
        b = (argbB >> 8) & 0xff;
        if (Math.abs(a - b) > tol) return false;
        a = (argbA >> 16) & 0xff;
        b = (argbB >> 16) & 0xff;
        return Math.abs(a - b) <= tol;
    }

    /** 画素の最頻色(大まかに束ねて数える)。 */
    private static int commonColor(NativeImage img, int w, int h) {
        java.util.HashMap<Integer, int[]> bins = new java.util.HashMap<>();
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int px = img.m_84985_(x, y);
                // Keeps the top three bits of each of the low three bytes, giving at most 512
                // bins; 0x47 and 0x5f both fall into 0x40.
                int key = (px & 0xe0) | (px & 0xe000) | (px & 0xe00000);
                // The first pixel seen in a bin stands for the whole bin.
                int[] b = bins.computeIfAbsent(key, k -> new int[] {0, px});
                b[0]++;
            }
        }
        int bestN = 0;
        int result = 0;
        // On a tie, the bin visited first in HashMap order wins; an empty image gives 0.
        for (int[] b : bins.values()) {
            if (b[0] > bestN) {
                bestN = b[0];
                result = b[1];
            }
        }
        return result;
    }

    /** 状態の一言(鉱石のきらめき)。 */
    public static String describe() {
        return String.format("鉱石のきらめき 印 %s アトラス %dx%d 鉱石の絵 %d 枚 粒 %d",
                mask != null, atlasWidth, atlasHeight, oreSprites, grains);
    }

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_SKY) return;
        // No uniforms can be set until this shader exists.
        ShaderInstance shader = GameRenderer.m_172640_();
        if (shader == null) return;
        AtmosphereEye.OreSparkleParams sp = DesignData.atmosphere().oreSparkle();
        boolean effective = mask != null && sp.enabled() && sp.strength() > 0f
                && VisualQuality.caveLight() && !ShaderPacks.active();
        if (!effective) {
            // 強さ 0 を渡してきらめきを消す
            shader.m_173356_("OvOre").m_5805_(0f, 0f, 1024f, 1024f);
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        Vec3 cam = event.getCamera().m_90583_();
        // The value of m_46467_ modulo 24000, plus the partial tick, divided by 20; 24010 with
        // partial 0.5 gives 0.525.
        float time = mc.f_91073_ == null ? 0f
                : (float) (((mc.f_91073_.m_46467_() % 24000L) + event.getPartialTick()) / 20.0);
        shader.m_173350_("OvOreMask", mask.m_117963_());
        shader.m_173356_("OvOre").m_5805_(sp.strength(), time, atlasWidth, atlasHeight);
        // Camera position wrapped into 0..64 on each axis, with the share value in w.
        shader.m_173356_("OvOreB").m_5805_(
                (float) (cam.f_82479_ - Math.floor(cam.f_82479_ / 64.0) * 64.0),
                (float) (cam.f_82480_ - Math.floor(cam.f_82480_ / 64.0) * 64.0),
                (float) (cam.f_82481_ - Math.floor(cam.f_82481_ / 64.0) * 64.0),
                sp.share());
    }
}
