package com.veltera.overgrownvegetation.mixin.client;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.veltera.overgrownvegetation.client.CorruptionAtmosphere;
import com.veltera.overgrownvegetation.client.worldevent.Eclipse;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * With require = 0, an injection whose target is not found is skipped instead of failing to load.
 */
@Mixin(ClientLevel.class)
public abstract class ClientLevelEclipseMixin {

    /** Pulls the sky darkening down toward 0.2 as the eclipse deepens, after a climax biome's darker sky. */
    @ModifyReturnValue(method = "getSkyDarken(F)F", at = @At("RETURN"), require = 0)
    private float overgrown_vegetation$eclipseSkyDarken(float skyDarken, float partialTick) {
        skyDarken = CorruptionAtmosphere.climaxSkyDarken(skyDarken);
        float dark = Eclipse.dark(partialTick);
        // Linear blend toward 0.2: skyDarken 1.0 with dark 0.5 gives 0.6. A value already at or
        // below 0.2 is never raised.
        return dark > 0.0F && skyDarken > 0.2F ? skyDarken + (0.2F - skyDarken) * dark : skyDarken;
    }

    /** Scales the sky colour down by the eclipse darkness. */
    @ModifyReturnValue(method = "getSkyColor", at = @At("RETURN"), require = 0)
    private Vec3 overgrown_vegetation$eclipseSkyColor(Vec3 skyColor, Vec3 cameraPos, float partialTick) {
        float dark = Eclipse.dark(partialTick);
        // With dark 0.25, each channel keeps 75%; dark 1 gives black.
        return dark > 0.0F ? skyColor.m_82490_(1.0F - dark) : skyColor;
    }

    /** Darkens the clouds, to at most a tenth of their colour. */
    @ModifyReturnValue(method = "getCloudColor", at = @At("RETURN"), require = 0)
    private Vec3 overgrown_vegetation$eclipseCloudColor(Vec3 cloudColor, float partialTick) {
        float dark = Eclipse.dark(partialTick);
        // With dark 1, the clouds keep 10% of their colour; dark 0.5 keeps 55%.
        return dark > 0.0F ? cloudColor.m_82490_(1.0F - 0.9F * dark) : cloudColor;
    }

    /** Stars out in daylight; can only ever raise the brightness. */
    @ModifyReturnValue(method = "getStarBrightness", at = @At("RETURN"), require = 0)
    private float overgrown_vegetation$eclipseStars(float brightness, float partialTick) {
        float dark = Eclipse.dark(partialTick);
        // dark 1 gives at least 0.5 and dark 0.5 gives 0.125, since the floor grows with the
        // square.
        return dark > 0.0F ? Math.max(brightness, 0.5F * dark * dark) : brightness;
    }
}
