// Stand-in for Minecraft 1.20.1's net.minecraft.client.player.AbstractClientPlayer (plain host stand-in, not the real class).
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.resources.ResourceLocation;

public abstract class AbstractClientPlayer extends net.minecraft.world.entity.player.Player {
    private static final ResourceLocation DEFAULT_SKIN = new ResourceLocation("textures/entity/player/wide/steve.png");

    private PlayerSkin skin = new PlayerSkin(DEFAULT_SKIN, PlayerSkin.Model.WIDE);

    public AbstractClientPlayer(ClientLevel level, GameProfile profile) {
        super(level, BlockPos.ZERO, 0.0F, profile);
    }

    /**
     * Always the wide default skin here; the real one comes from player info.
     */
    public PlayerSkin getSkin() { return skin; }
}
