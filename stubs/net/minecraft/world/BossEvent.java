// Stand-in for Minecraft 1.20.1's net.minecraft.world.BossEvent (plain host stand-in, not the real class).
package net.minecraft.world;

import java.util.UUID;
import net.minecraft.network.chat.Component;

/**
 * Unlike the public class, this stub keeps no darken-screen, boss-music or world-fog flags.
 */
public abstract class BossEvent {
    private final UUID id;
    protected Component name;
    protected float progress;
    protected BossBarColor color;
    protected BossBarOverlay overlay;

    public BossEvent(UUID id, Component name, BossBarColor color, BossBarOverlay overlay) {
        this.id = id; this.name = name; this.color = color; this.overlay = overlay; this.progress = 1.0F;
    }
    public UUID getId() { return id; }
    public Component getName() { return name; }
    public void setName(Component name) { this.name = name; }
    public float getProgress() { return progress; }
    public void setProgress(float p) { this.progress = p; }
    public BossBarColor getColor() { return color; }
    public void setColor(BossBarColor c) { this.color = c; }
    public BossBarOverlay getOverlay() { return overlay; }
    public void setOverlay(BossBarOverlay o) { this.overlay = o; }

    public enum BossBarColor { PINK, BLUE, RED, GREEN, YELLOW, PURPLE, WHITE }
    public enum BossBarOverlay { PROGRESS, NOTCHED_6, NOTCHED_10, NOTCHED_12, NOTCHED_20 }
}
