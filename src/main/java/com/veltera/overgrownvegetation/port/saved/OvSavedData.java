/*
 * SavedData base whose subclasses serialize with a registry lookup taken from the currently
 * running server. The vanilla one-argument save hook is sealed and forwards to the two-argument
 * save. Factory pairs a constructor with a deserializer that gets the same lookup on load.
 * computeIfAbsent passes the factory's loader and constructor to DimensionDataStorage, so saving
 * or loading without a running server throws IllegalStateException.
 */
package com.veltera.overgrownvegetation.port.saved;

import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.jetbrains.annotations.Nullable;

public abstract class OvSavedData extends SavedData {
    /**
     * Final, so subclasses implement only the two-argument save; the lookup is fetched again on
     * each save rather than stored.
     */
    public final CompoundTag m_7176_(final CompoundTag tag) {
        return this.save(tag, registries());
    }

    public abstract CompoundTag save(final CompoundTag compoundTag, final HolderLookup.Provider provider);

    public static HolderLookup.Provider registries() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server != null) {
            return server.m_206579_();
        }
        throw new IllegalStateException("SavedData used without a running server");
    }

    public record Factory<T extends SavedData>(
            Supplier<T> constructor,
            BiFunction<CompoundTag, HolderLookup.Provider, T> deserializer,
            @Nullable DataFixTypes type) {

        /**
         * The lookup is fetched when the returned function runs, not when load() is called, so
         * building the function needs no server.
         */
        public Function<CompoundTag, T> load() {
            return tag -> this.deserializer.apply(tag, registries());
        }

        @Nullable
        @Override
        public DataFixTypes type() {
            return this.type;
        }
    }

    public static <T extends SavedData> T computeIfAbsent(
            DimensionDataStorage storage,
            Factory<T> factory,
            String key) {
        // The caller's factory decides the actual type stored under key.
        return storage.m_164861_(
                factory.load(),
                factory.constructor(),
                key
        );
    }
}
