// Stand-in for Forge 1.20.1's net.minecraftforge.client.event.RegisterGuiOverlaysEvent (plain host stand-in, not the real class).
package net.minecraftforge.client.event;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.event.IModBusEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

public class RegisterGuiOverlaysEvent extends Event implements IModBusEvent {
    private final Map<ResourceLocation, IGuiOverlay> overlays = new LinkedHashMap<>();

    /** Adds an overlay, named in the loading mod's namespace, drawn just above the other one. */
    public void registerAbove(ResourceLocation other, String id, IGuiOverlay overlay) {
        overlays.put(new ResourceLocation(FMLJavaModLoadingContext.get().getModId() + ":" + id), overlay);
    }

    /** Adds an overlay, named in the loading mod's namespace, drawn just below the other one. */
    public void registerBelow(ResourceLocation other, String id, IGuiOverlay overlay) {
        overlays.put(new ResourceLocation(FMLJavaModLoadingContext.get().getModId() + ":" + id), overlay);
    }
}
