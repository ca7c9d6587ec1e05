// Stand-in for Minecraft 1.20.1's net.minecraft.client.resources.sounds.Sound (plain host stand-in, not the real class).
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.valueproviders.SampledFloat;

/** One sound file (or sound event reference) of a sound event. */
public class Sound {
    private final ResourceLocation location;
    private final SampledFloat volume;
    private final SampledFloat pitch;
    private final int weight;
    private final Type type;
    private final boolean stream;
    private final boolean preload;
    private final int attenuationDistance;

    public Sound(String location, SampledFloat volume, SampledFloat pitch, int weight, Type type, boolean stream,
                 boolean preload, int attenuationDistance) {
        this.location = new ResourceLocation(location);
        this.volume = volume;
        this.pitch = pitch;
        this.weight = weight;
        this.type = type;
        this.stream = stream;
        this.preload = preload;
        this.attenuationDistance = attenuationDistance;
    }

    public ResourceLocation m_119787_() { return location; }
    public ResourceLocation getLocation() { return m_119787_(); }

    /** The sound file: sounds/&lt;path&gt;.ogg in the location's namespace. */
    public ResourceLocation m_119790_() { return new ResourceLocation(location.getNamespace(), "sounds/" + location.getPath() + ".ogg"); }
    public ResourceLocation getPath() { return m_119790_(); }

    public SampledFloat m_235146_() { return volume; }
    public SampledFloat m_235147_() { return pitch; }
    public int m_7789_() { return weight; }
    public boolean m_119796_() { return stream; }
    public int m_119798_() { return attenuationDistance; }

    public enum Type {
        FILE, SOUND_EVENT
    }
}
