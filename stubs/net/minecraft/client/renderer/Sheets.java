// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.Sheets (plain host stand-in, not the real class).
package net.minecraft.client.renderer;

import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.resources.model.Material;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.properties.ChestType;

/** Shared texture sheets and the materials on them. */
public class Sheets {
    public static final ResourceLocation f_110740_ = new ResourceLocation("textures/atlas/chest.png");

    public static RenderType m_110789_() { return RenderType.m_110452_(TextureAtlas.f_118259_); }
    public static RenderType cutoutBlockSheet() { return m_110789_(); }

    /** The chest texture for a chest block entity and which half it is. */
    public static Material m_110767_(BlockEntity blockEntity, ChestType chestType, boolean christmas) {
        String name = switch (chestType) {
            case LEFT -> "normal_left";
            case RIGHT -> "normal_right";
            default -> "normal";
        };
        return new Material(f_110740_, new ResourceLocation("entity/chest/" + (christmas ? name.replace("normal", "christmas") : name)));
    }
}
