// Stand-in for Minecraft 1.20.1's net.minecraft.client.sounds.SoundManager (plain host stand-in, not the real class).
package net.minecraft.client.sounds;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.valueproviders.ConstantFloat;

/** Keeps the registered sound events and the sounds now playing; nothing is heard here. */
public class SoundManager {
    public static final Sound f_120344_ = new Sound("minecraft:empty", ConstantFloat.m_146458_(1.0F),
            ConstantFloat.m_146458_(1.0F), 1, Sound.Type.FILE, false, false, 16);
    public static final Sound f_271451_ = new Sound("minecraft:intentionally_empty", ConstantFloat.m_146458_(1.0F),
            ConstantFloat.m_146458_(1.0F), 1, Sound.Type.FILE, false, false, 16);

    private final Map<ResourceLocation, WeighedSoundEvents> registry = new HashMap<>();
    private final Set<SoundInstance> playing = new LinkedHashSet<>();

    public WeighedSoundEvents m_120384_(ResourceLocation location) { return registry.get(location); }

    public void m_120367_(SoundInstance sound) {
        // A sound stays in this set until stop is called, and nothing here removes it when it
        // ends, unlike Minecraft's sound engine.
        if (sound.m_6775_(this) != null) playing.add(sound);
    }
    public void play(SoundInstance sound) { m_120367_(sound); }

    public void m_120399_(SoundInstance sound) { playing.remove(sound); }
    public void stop(SoundInstance sound) { m_120399_(sound); }

    public boolean m_120403_(SoundInstance sound) { return playing.contains(sound); }
    public boolean isActive(SoundInstance sound) { return m_120403_(sound); }
}
