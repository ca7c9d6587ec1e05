package com.veltera.overgrownvegetation.port;

import net.minecraft.resources.ResourceLocation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shared constants of the port layer: {@link #MODID} is duplicated here so the framework
 * layer never imports the mod's gameplay root class.
 */
public final class PortConst {
    public static final String MODID = "overgrown_vegetation";

    /**
     * The logger name is its own string and does not follow MODID.
     */
    public static final Logger LOGGER = LoggerFactory.getLogger("OvergrownVegetation");

    public static ResourceLocation id(String path) {
        // Every id is put in the mod's namespace. For example, id("x") gives
        // overgrown_vegetation:x.
        return ResourceLocation.fromNamespaceAndPath(MODID, path);
    }

    private PortConst() {}
}
