// Stand-in for Minecraft 1.20.1's net.minecraft.sounds.SoundSource (plain host stand-in, not the real class).
package net.minecraft.sounds;

/** The sound categories. */
public enum SoundSource {
    MASTER("master"), MUSIC("music"), RECORDS("record"), WEATHER("weather"), BLOCKS("block"), HOSTILE("hostile"),
    NEUTRAL("neutral"), PLAYERS("player"), AMBIENT("ambient"), VOICE("voice");
    private final String name;
    SoundSource(String name) { this.name = name; }
    public String getName() { return name; }
}
