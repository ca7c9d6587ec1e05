// Stand-in for Minecraft 1.20.1's net.minecraft.server.packs.repository.Pack (plain host stand-in, not the real class).
package net.minecraft.server.packs.repository;

import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;

/** A pack the game can enable: its id, title and how its files are opened. */
public class Pack {
    private final String id;
    private final Component title;
    private final boolean required;
    private final ResourcesSupplier resources;
    private final PackType type;
    private final Position defaultPosition;
    private final PackSource packSource;

    private Pack(String id, Component title, boolean required, ResourcesSupplier resources, PackType type, Position position, PackSource source) {
        this.id = id;
        this.title = title;
        this.required = required;
        this.resources = resources;
        this.type = type;
        this.defaultPosition = position;
        this.packSource = source;
    }

    /** The pack (the stand-in reads no pack metadata, so every pack is accepted). */
    public static Pack readMetaAndCreate(String id, Component title, boolean required, ResourcesSupplier resources, PackType type,
                                         Position position, PackSource source) {
        return new Pack(id, title, required, resources, type, position, source);
    }
    public static Pack m_245429_(String id, Component title, boolean required, ResourcesSupplier resources, PackType type,
                                 Position position, PackSource source) {
        return readMetaAndCreate(id, title, required, resources, type, position, source);
    }

    public String getId() { return id; }
    public PackResources open() { return resources.open(id); }

    /** Opens a pack's files by its id. */
    @FunctionalInterface
    public interface ResourcesSupplier {
        PackResources open(String id);
    }

    /** Where a new pack goes in the list. */
    public enum Position { TOP, BOTTOM }
}
