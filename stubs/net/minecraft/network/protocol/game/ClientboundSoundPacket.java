// Stand-in for Minecraft 1.20.1's net.minecraft.network.protocol.game.ClientboundSoundPacket (plain host stand-in, not the real class).
package net.minecraft.network.protocol.game;

import net.minecraft.core.Holder;
import net.minecraft.network.protocol.Packet;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;

/** A sound for a client to play. */
public class ClientboundSoundPacket implements Packet<ClientGamePacketListener> {
    private final Holder<SoundEvent> sound;
    private final SoundSource source;
    private final double x, y, z;
    private final float volume, pitch;
    private final long seed;

    public ClientboundSoundPacket(Holder<SoundEvent> sound, SoundSource source, double x, double y, double z, float volume, float pitch, long seed) {
        this.sound = sound;
        this.source = source;
        // Positions stay exact doubles in this stub, whereas vanilla stores them as whole eighths
        // of a block.
        this.x = x; this.y = y; this.z = z;
        this.volume = volume;
        this.pitch = pitch;
        this.seed = seed;
    }

    public Holder<SoundEvent> getSound() { return sound; }
    public SoundSource getSource() { return source; }
}
