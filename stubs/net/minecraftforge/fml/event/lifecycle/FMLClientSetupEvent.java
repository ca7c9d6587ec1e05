// Stand-in for Forge 1.20.1's net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent (plain host stand-in, not the real class).
package net.minecraftforge.fml.event.lifecycle;

public class FMLClientSetupEvent extends ParallelDispatchEvent {
}
