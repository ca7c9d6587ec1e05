/*
 * After SpriteContents.increaseMipLevel, every mip level above 0 of a cover sprite is recomputed
 * from level 0 with CoverMipmap.level, using per-level coverage from DesignData.cover(). Level 0
 * is copied once into a row-major int array. Each level is then rebuilt and written back pixel by
 * pixel.
 */
package com.veltera.overgrownvegetation.mixin.client;

import com.mojang.blaze3d.platform.NativeImage;
import com.veltera.overgrownvegetation.corruption.CoverMipmap;
import com.veltera.overgrownvegetation.data.CoverTable;
import com.veltera.overgrownvegetation.data.DesignData;

import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * cover 精灵生成 mip 之后，用 {@link CoverMipmap} 从底图重算各级 mip，覆盖率取自
 * {@link DesignData#cover()}；本类只做精灵匹配与像素搬运。
 */
@Mixin(SpriteContents.class)
public abstract class SpriteContentsCoverMipMixin {

    @Shadow @Final private ResourceLocation f_243877_;
    @Shadow public NativeImage[] f_243731_;

    @Inject(method = "increaseMipLevel", at = @At("TAIL"))
    private void overgrown$coverMips(int mipLevel, CallbackInfo ci) {
        // With no array, or with only level 0, there is nothing to rebuild.
        if (f_243731_ == null || f_243731_.length < 2) return;
        // Sprites for which CoverMipmap.isCoverSprite rejects the two parts of f_243877_ keep
        // their vanilla mips.
        if (!CoverMipmap.isCoverSprite(f_243877_.m_135827_(), f_243877_.m_135815_())) return;
        NativeImage base = f_243731_[0];
        int bw = base.m_84982_(), bh = base.m_85084_();
        int[] basePixels = new int[bw * bh];
        for (int y = 0; y < bh; y++)
            for (int x = 0; x < bw; x++) basePixels[y * bw + x] = base.m_84985_(x, y);
        CoverTable table = DesignData.cover();
        for (int mip = 1; mip < f_243731_.length; mip++) {
            NativeImage img = f_243731_[mip];
            // For the check below: a 16×16 base expects 4×4 at level 2 and 1×1 at level 5, since
            // max(1, 16 >> 5) = 1.
            int w = img.m_84982_(), h = img.m_85084_();
            // 尺寸不等于 max(1, base>>mip) 时跳过，避免越界写
            if (w != Math.max(1, bw >> mip) || h != Math.max(1, bh >> mip)) continue;
            // level must return at least w × h values, indexed y × w + x like basePixels.
            int[] pixels = CoverMipmap.level(basePixels, bw, bh, mip, table.mipCoverage(mip));
            for (int y = 0; y < h; y++)
                for (int x = 0; x < w; x++) img.m_84988_(x, y, pixels[y * w + x]);
        }
    }
}
