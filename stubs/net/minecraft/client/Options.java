// Stand-in for Minecraft 1.20.1's net.minecraft.client.Options (plain host stand-in, not the real class).
package net.minecraft.client;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundSource;
import org.lwjgl.glfw.GLFW;

public class Options {
    /** Read under both names; nothing here hides the GUI, so both stay false. */
    public boolean hideGui;
    public boolean f_92062_;
    public final KeyMapping keyPickItem = new KeyMapping("key.pickItem", com.mojang.blaze3d.platform.InputConstants.Type.MOUSE,
            GLFW.GLFW_MOUSE_BUTTON_MIDDLE, "key.categories.gameplay");

    /**
     * Nothing fills this map or loads or saves these options, so every source reads 1.0 and all
     * values start at their defaults; Minecraft keeps them in options.txt.
     */
    private final Map<SoundSource, Float> soundVolumes = new EnumMap<>(SoundSource.class);
    /**
     * Stays 12, as nothing changes it; Minecraft's effective distance also drops to the server's
     * limit when that is lower.
     */
    private int renderDistance = 12;
    private CameraType cameraType = CameraType.FIRST_PERSON;
    private final OptionInstance<Double> gamma = new OptionInstance<>("options.gamma", v -> null,
            (caption, v) -> m_231921_(caption, Component.literal(String.valueOf(v))),
            new OptionInstance.Enum<>(List.of(0.0, 0.5, 1.0), com.mojang.serialization.Codec.DOUBLE), 0.5, v -> { });
    private final OptionInstance<ParticleStatus> particles = new OptionInstance<>("options.particles", v -> null,
            (caption, v) -> m_231921_(caption, Component.translatable("options.particles." + v.name().toLowerCase())),
            new OptionInstance.Enum<>(List.of(ParticleStatus.values()),
                    com.mojang.serialization.Codec.STRING.xmap(ParticleStatus::valueOf, ParticleStatus::name)),
            ParticleStatus.ALL, v -> { });
    private final OptionInstance<Boolean> hideLightningFlash =
            OptionInstance.m_257874_("options.hideLightningFlashes", v -> null, false, v -> { });
    private final OptionInstance<Boolean> operatorItemsTab =
            OptionInstance.m_257874_("options.operatorItemsTab", v -> null, false, v -> { });

    public static Component m_231921_(Component caption, Component value) {
        return Component.m_237110_("options.generic_value", caption, value);
    }

    public float m_92147_(SoundSource source) { return soundVolumes.getOrDefault(source, 1.0F); }

    public int m_193772_() { return renderDistance; }
    public int getEffectiveRenderDistance() { return m_193772_(); }

    public CameraType m_92176_() { return cameraType; }
    public CameraType getCameraType() { return m_92176_(); }
    public void m_92157_(CameraType type) { this.cameraType = type; }
    public void setCameraType(CameraType type) { m_92157_(type); }

    public OptionInstance<Double> m_231927_() { return gamma; }
    public OptionInstance<Double> gamma() { return m_231927_(); }

    public OptionInstance<ParticleStatus> m_231929_() { return particles; }
    public OptionInstance<ParticleStatus> particles() { return m_231929_(); }

    public OptionInstance<Boolean> m_231935_() { return hideLightningFlash; }
    public OptionInstance<Boolean> hideLightningFlash() { return m_231935_(); }

    public OptionInstance<Boolean> m_257871_() { return operatorItemsTab; }
    public OptionInstance<Boolean> operatorItemsTab() { return m_257871_(); }
}
