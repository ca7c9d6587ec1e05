// Stand-in for Minecraft 1.20.1's net.minecraft.client.sounds.WeighedSoundEvents (plain host stand-in, not the real class).
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;

/** The sounds of one sound event, one picked at random by weight each time it plays. */
public class WeighedSoundEvents {
    private final List<Sound> list = new ArrayList<>();
    private final Component subtitle;

    public WeighedSoundEvents(ResourceLocation location, String subtitle) {
        this.subtitle = subtitle == null ? null : Component.translatable(subtitle);
    }

    public Sound m_213718_(RandomSource random) {
        int total = 0;
        for (Sound sound : list) total += sound.m_7789_();
        if (total <= 0) return SoundManager.f_120344_;
        int pick = random.nextInt(total);
        for (Sound sound : list) {
            pick -= sound.m_7789_();
            if (pick < 0) return sound;
        }
        return SoundManager.f_120344_;
    }

}
