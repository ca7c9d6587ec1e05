// Stand-in for Forge 1.20.1's net.minecraftforge.client.event.TextureStitchEvent (plain host stand-in, not the real class).
package net.minecraftforge.client.event;

import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.event.IModBusEvent;

public class TextureStitchEvent extends Event implements IModBusEvent {
    private final TextureAtlas atlas;

    public TextureStitchEvent(TextureAtlas atlas) {
        this.atlas = atlas;
    }

    public TextureAtlas getAtlas() {
        return atlas;
    }

    public static class Post extends TextureStitchEvent {
        public Post(TextureAtlas map) {
            super(map);
        }
    }
}
