/*
 * Resolves texture locations for mob variants and applies variant updates received from the
 * server. of() reads the entity's variant code from its attachment, using 0 when it is absent or
 * out of range. It memoizes one location per base name and code, and a variant texture falls back
 * to the base texture when the resource manager lacks it. invalidate drops the memo so lookups are
 * redone, and accept writes a received variant onto the matching client entity.
 */
package com.veltera.overgrownvegetation.client;

import com.veltera.overgrownvegetation.port.attachment.OvAttach;
import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.network.MobVariantPayload;
import com.veltera.overgrownvegetation.registry.ModAttachments;
import com.veltera.overgrownvegetation.variant.MobVariant;
import com.veltera.overgrownvegetation.variant.MobVariants;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

public final class MobVariantTextures {
    private static final Map<String, ResourceLocation[]> BY_BASE = new ConcurrentHashMap<>();
    /**
     * One slot per MobVariant plus one, indexed directly by code.
     */
    private static final int SLOTS = MobVariant.values().length + 1;

    public static ResourceLocation of(Entity entity, String baseName) {
        int code = OvAttach.hasData(entity, ModAttachments.MOB_VARIANT)
                ? OvAttach.getData(entity, ModAttachments.MOB_VARIANT) : 0;
        // Out-of-range codes use slot 0.
        if (code < 0 || code >= SLOTS) {
            code = 0;
        }
        ResourceLocation[] variants = BY_BASE.get(baseName);
        // A plain get serves the common hit, and computeIfAbsent makes concurrent first callers
        // share one array.
        if (variants == null) {
            variants = BY_BASE.computeIfAbsent(baseName, name -> new ResourceLocation[SLOTS]);
        }
        ResourceLocation location = variants[code];
        if (location == null) {
            MobVariant variant = MobVariant.byCode(code);
            // Null or NORMAL variants use the base name; otherwise a suffix is appended, so base
            // "megarachne" with suffix s becomes "megarachne_s".
            String suffix = (variant == null || variant == MobVariant.NORMAL)
                    ? baseName : baseName + "_" + variant.suffix();
            location = resolve(suffix, baseName);
            variants[code] = location;
        }
        return location;
    }

    private static ResourceLocation resolve(String variantName, String baseName) {
        ResourceLocation id = OvergrownVegetation.id("textures/entity/" + variantName + ".png");
        // The base texture is returned without an existence check.
        if (variantName.equals(baseName)) {
            return id;
        }
        // A missing variant texture falls back to the base one, and that choice stays cached until
        // invalidate is called.
        if (Minecraft.getInstance().getResourceManager().getResource(id).isPresent()) {
            return id;
        }
        return OvergrownVegetation.id("textures/entity/" + baseName + ".png");
    }

    public static void invalidate() {
        BY_BASE.clear();
    }

    public static void accept(MobVariantPayload payload) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) {
            return;
        }
        Entity entity = minecraft.level.getEntity(payload.entityId());
        // Ids unknown to the client level are ignored.
        if (entity != null) {
            MobVariants.setClient(entity, payload.variant());
        }
    }

    private MobVariantTextures() {
    }
}
