// Stand-in for Minecraft 1.20.1's net.minecraft.client.player.LocalPlayer (plain host stand-in, not the real class).
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;

public class LocalPlayer extends AbstractClientPlayer {
    public final ClientPacketListener f_108617_;
    private boolean flashOnSetHealth;

    public LocalPlayer(ClientLevel level, GameProfile profile, ClientPacketListener connection) {
        super(level, profile);
        this.f_108617_ = connection;
    }

    /** Takes the health the server reports; a drop makes the hearts flash. */
    public void hurtTo(float health) {
        if (flashOnSetHealth) {
            flashOnSetHealth = false;
        }
        setHealth(health);
    }
}
