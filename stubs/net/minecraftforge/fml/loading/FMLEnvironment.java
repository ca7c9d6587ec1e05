// Stand-in for Forge 1.20.1's net.minecraftforge.fml.loading.FMLEnvironment (plain host stand-in, not the real class).
package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

public class FMLEnvironment {
    /** The stand-in host runs as a dedicated server. */
    public static final Dist dist = Dist.DEDICATED_SERVER;
    public static final boolean production = true;
}
