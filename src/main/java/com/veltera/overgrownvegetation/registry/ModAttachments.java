/*
 * Registers the attachment types declared here in one deferred register under the
 * overgrown_vegetation namespace, each exposed as a static holder whose type is built later from a
 * supplier. Each entry chooses a default-value factory, optionally a codec with an optional
 * predicate that decides whether a value is written, and for some state copyOnDeath. Scalar
 * counters use the stock Codec constants. The long-keyed set and the three long-to-long maps build
 * their codecs by mapping a flat LongStream in both directions. The suppliers go to
 * ATTACHMENT_TYPES, which register then attaches to the mod event bus.
 */
package com.veltera.overgrownvegetation.registry;

import com.mojang.serialization.Codec;
import com.veltera.overgrownvegetation.port.attachment.AttachmentType;
import com.veltera.overgrownvegetation.port.registries.DeferredHolder;
import com.veltera.overgrownvegetation.port.registries.DeferredRegister;
import com.veltera.overgrownvegetation.port.registries.NeoForgeRegistries;
import com.veltera.overgrownvegetation.spore.SporeExposure;
import com.veltera.overgrownvegetation.survival.Fatigue;
import com.veltera.overgrownvegetation.worldgen.SaplingRecords;

import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.eventbus.api.IEventBus;

/**
 * Data attachments for per-chunk and per-entity state. Each attachment declares
 * its default value, how it serializes and whether it is copied on death.
 */
public final class ModAttachments {
    /**
     * Every holder below is created through this register, so each attachment id takes the
     * overgrown_vegetation namespace with its string name as the path, for example
     * overgrown_vegetation:water_soak.
     */
    public static final DeferredRegister<AttachmentType<?>> ATTACHMENT_TYPES =
            DeferredRegister.create(NeoForgeRegistries.Keys.ATTACHMENT_TYPES, "overgrown_vegetation");

    /**
     * Defaults to 0 and, unlike the other integer entries, is built without any serialize call, so
     * no codec is attached to it.
     */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Integer>> WATER_SOAK = ATTACHMENT_TYPES.register(
            "water_soak",
            () -> AttachmentType.builder(() -> 0).build());

    /**
     * SporeExposure::new as the default factory gives each holder its own fresh object rather than
     * one shared instance, so changing one holder's exposure does not touch another's;
     * SporeExposure.CODEC reads and writes it.
     */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<SporeExposure>> SPORE_EXPOSURE = ATTACHMENT_TYPES.register(
            "spore_exposure",
            () -> AttachmentType.builder(SporeExposure::new)
                    .serialize(SporeExposure.CODEC)
                    .build());

    /**
     * A plain Codec.INT with no predicate, unlike MYCELIUM_SEEP, so no value test decides whether
     * the count is written.
     */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Integer>> SPROUTS_PLACED = ATTACHMENT_TYPES.register(
            "sprouts_placed",
            () -> AttachmentType.builder(() -> 0)
                    .serialize(Codec.INT)
                    .build());

    /**
     * The second argument v -> v != 0 is the same non-zero test that SWEPT_DUST_REFILL documents
     * as its save condition, so a seep of 0, the default, is left out while 3 or -1 is kept.
     */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Integer>> MYCELIUM_SEEP = ATTACHMENT_TYPES.register(
            "mycelium_seep",
            () -> AttachmentType.builder(() -> 0)
                    .serialize(Codec.INT, v -> v != 0)
                    .build());

    /**
     * Same default and codec as SPROUTS_PLACED, but a separate holder with its own id, so the two
     * counts are stored and read independently.
     */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Integer>> CAVE_SPROUTS_PLACED = ATTACHMENT_TYPES.register(
            "cave_sprouts_placed",
            () -> AttachmentType.builder(() -> 0)
                    .serialize(Codec.INT)
                    .build());

    /**
     * Integer counterpart of SWEPT_DUST_REFILL with the same non-zero predicate, so the default 0
     * is not written.
     */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Integer>> SWEPT_DUST = ATTACHMENT_TYPES.register(
            "swept_dust",
            () -> AttachmentType.builder(() -> 0)
                    .serialize(Codec.INT, v -> v != 0)
                    .build());

    /** Refill factor of swept dust; only saved when non-zero. */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Float>> SWEPT_DUST_REFILL = ATTACHMENT_TYPES.register(
            "swept_dust_refill",
            () -> AttachmentType.builder(() -> 0f)
                    .serialize(Codec.FLOAT, v -> v != 0f)
                    .build());

    /**
     * Decoding copies the stream into a fresh LongOpenHashSet, so repeated longs collapse (5, 5, 8
     * loads as {5, 8}); encoding streams toLongArray, whose order follows the hash set, not
     * insertion.
     */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<LongOpenHashSet>> OVERGROWN_LAYER = ATTACHMENT_TYPES.register(
            "overgrown_layer",
            () -> AttachmentType.builder(LongOpenHashSet::new)
                    .serialize(Codec.LONG_STREAM.xmap(s -> new LongOpenHashSet(s.toArray()), set -> java.util.Arrays.stream(set.toLongArray())))
                    .build());

    /**
     * Positions mapped to an encoded seed, serialized as a flat stream of
     * key/value pairs.
     */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Long2LongOpenHashMap>> COVER_SETTLE = ATTACHMENT_TYPES.register(
            "cover_settle",
            () -> AttachmentType.builder(Long2LongOpenHashMap::new)
                    .serialize(Codec.LONG_STREAM.xmap(s -> {
                        // The saved stream is read back as alternating key, value longs.
                        long[] a = s.toArray();
                        Long2LongOpenHashMap m = new Long2LongOpenHashMap();
                        // Stepping by 2 while i + 1 < a.length takes only complete pairs: [5, 9,
                        // 7] yields {5 -> 9} and the unpaired 7 is dropped; a repeated key keeps
                        // the value of its last pair, since put overwrites.
                        for (int i = 0; i + 1 < a.length; i += 2) m.put(a[i], a[i + 1]);
                        return m;
                    }, m -> {
                        // Two slots per entry, so a map of 2 entries fills exactly 4 longs.
                        long[] a = new long[m.size() * 2];
                        int i = 0;
                        // Key then value per entry, the pair order the decoder expects; {5 -> 9, 7
                        // -> 1} may come out as [5, 9, 7, 1] or [7, 1, 5, 9] depending on hash
                        // iteration, and either loads back to the same map.
                        for (var e : m.long2LongEntrySet()) { a[i++] = e.getLongKey(); a[i++] = e.getLongValue(); }
                        return java.util.Arrays.stream(a);
                    }))
                    .build());

    /**
     * Positions mapped to an encoded seed, serialized as a flat stream of
     * key/value pairs.
     */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Long2LongOpenHashMap>> COVER_PEELED = ATTACHMENT_TYPES.register(
            "cover_peeled",
            () -> AttachmentType.builder(Long2LongOpenHashMap::new)
                    .serialize(Codec.LONG_STREAM.xmap(s -> {
                        // Same pair-wise decoding as COVER_SETTLE, so an odd trailing long is
                        // ignored and a later duplicate key wins.
                        long[] a = s.toArray();
                        Long2LongOpenHashMap m = new Long2LongOpenHashMap();
                        for (int i = 0; i + 1 < a.length; i += 2) m.put(a[i], a[i + 1]);
                        return m;
                    }, m -> {
                        // Written as key then value per entry, the order the decoder above reads
                        // back.
                        long[] a = new long[m.size() * 2];
                        int i = 0;
                        for (var e : m.long2LongEntrySet()) { a[i++] = e.getLongKey(); a[i++] = e.getLongValue(); }
                        return java.util.Arrays.stream(a);
                    }))
                    .build());

    /**
     * Positions mapped to a value, serialized as a flat stream of key/value
     * pairs.
     */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Long2LongOpenHashMap>> COVER_CREEP = ATTACHMENT_TYPES.register(
            "cover_creep",
            () -> AttachmentType.builder(Long2LongOpenHashMap::new)
                    .serialize(Codec.LONG_STREAM.xmap(s -> {
                        // Decoding mirrors COVER_SETTLE: complete key/value pairs only, last
                        // duplicate wins.
                        long[] a = s.toArray();
                        Long2LongOpenHashMap m = new Long2LongOpenHashMap();
                        for (int i = 0; i + 1 < a.length; i += 2) m.put(a[i], a[i + 1]);
                        return m;
                    }, m -> {
                        // Entries are laid out as key, value pairs in map iteration order, two
                        // longs each.
                        long[] a = new long[m.size() * 2];
                        int i = 0;
                        for (var e : m.long2LongEntrySet()) { a[i++] = e.getLongKey(); a[i++] = e.getLongValue(); }
                        return java.util.Arrays.stream(a);
                    }))
                    .build());

    /** Size variance for plant clusters. */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Float>> SIZE_VARIANCE = ATTACHMENT_TYPES.register(
            "size_variance",
            () -> AttachmentType.builder(() -> 0f)
                    .serialize(Codec.FLOAT)
                    .build());

    /** Tracked sapling records. */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<SaplingRecords>> SAPLING_PLANTED =
            ATTACHMENT_TYPES.register(
                    "sapling_planted",
                    () -> AttachmentType.builder(SaplingRecords::new)
                            .serialize(SaplingRecords.CODEC)
                            .build());

    /**
     * Defaults to 0 and is serialized with Codec.INT without a save predicate; unlike
     * PLANT_ARMOR_TICKS it is not marked copyOnDeath.
     */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Integer>> DELAYED_HUNGER = ATTACHMENT_TYPES.register(
            "delayed_hunger",
            () -> AttachmentType.builder(() -> 0)
                    .serialize(Codec.INT)
                    .build());

    /**
     * Remaining ticks of plant armor on a player; the worn armor is kept in
     * {@link #PLANT_ARMOR_KEPT} meanwhile. Copied on death.
     */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Integer>> PLANT_ARMOR_TICKS =
            ATTACHMENT_TYPES.register("plant_armor_ticks",
                    () -> AttachmentType.builder(() -> 0)
                            .serialize(Codec.INT)
                            .copyOnDeath()
                            .build());

    /** Armor set aside while plant armor is worn. Copied on death. */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<ItemStack>> PLANT_ARMOR_KEPT =
            ATTACHMENT_TYPES.register("plant_armor_kept",
                    () -> AttachmentType.builder(() -> ItemStack.f_41583_)
                            .serialize(ItemStack.f_41582_)
                            .copyOnDeath()
                            .build());

    /** Per-mob variant index. */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Integer>> MOB_VARIANT = ATTACHMENT_TYPES.register(
            "mob_variant",
            () -> AttachmentType.builder(() -> 0)
                    .serialize(Codec.INT)
                    .build());

    /** The target this mob is hunting, or empty for none. */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<String>> HUNT_TARGET = ATTACHMENT_TYPES.register(
            "hunt_target",
            () -> AttachmentType.builder(() -> "")
                    .serialize(Codec.STRING)
                    .build());

    /** Pack id of a mob; never saved. */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Integer>> PACK_ID = ATTACHMENT_TYPES.register(
            "pack_id",
            () -> AttachmentType.builder(() -> 0)
                    .serialize(Codec.INT, v -> false) // never saved
                    .build());

    /** Erosion progress. Copied on death. */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Float>> EROSION = ATTACHMENT_TYPES.register(
            "erosion",
            () -> AttachmentType.builder(() -> 0f)
                    .serialize(Codec.FLOAT)
                    .copyOnDeath()
                    .build());

    /** Spore stage ticks remaining. */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Integer>> SPORE_STAGE_TICKS = ATTACHMENT_TYPES.register(
            "spore_stage_ticks",
            () -> AttachmentType.builder(() -> 0)
                    .serialize(Codec.INT)
                    .build());

    /** Accumulated fatigue state. */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Fatigue>> FATIGUE = ATTACHMENT_TYPES.register(
            "fatigue",
            () -> AttachmentType.builder(Fatigue::new)
                    .serialize(Fatigue.CODEC)
                    .build());

    /** Spore health relief a player has already been granted. */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Integer>> SPORE_HEALTH_RELIEF = ATTACHMENT_TYPES.register(
            "spore_health_relief",
            () -> AttachmentType.builder(() -> 0)
                    .serialize(Codec.INT)
                    .build());

    /** Mob types logged in the guidebook, by entity-type id. Copied on death. */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Set<ResourceLocation>>> GUIDEBOOK_MOBS =
            ATTACHMENT_TYPES.register(
                    "guidebook_mobs",
                    () -> AttachmentType.<Set<ResourceLocation>>builder(HashSet::new)
                            .serialize(ResourceLocation.f_135803_.listOf().<Set<ResourceLocation>>xmap(java.util.HashSet::new, java.util.List::copyOf))
                            .copyOnDeath()
                            .build());

    /** Whether the guidebook has been given to this player. Copied on death. */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Boolean>> GUIDEBOOK_GIVEN =
            ATTACHMENT_TYPES.register(
                    "guidebook_given",
                    () -> AttachmentType.builder(() -> false)
                            .serialize(Codec.BOOL)
                            .copyOnDeath()
                            .build());

    /** Original data of a corrupted spawner; empty by default. */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<net.minecraft.nbt.CompoundTag>>
            SPAWNER_ORIGINAL = ATTACHMENT_TYPES.register(
                    "spawner_original",
                    () -> AttachmentType.builder(net.minecraft.nbt.CompoundTag::new)
                            .serialize(net.minecraft.nbt.CompoundTag.f_128325_)
                            .build());

    /** Generic infection state of a mob; saved only when it reports it should be. */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<com.veltera.overgrownvegetation.infect.GenericInfected>>
            GENERIC_INFECTED = ATTACHMENT_TYPES.register(
                    "generic_infected",
                    () -> AttachmentType.builder(com.veltera.overgrownvegetation.infect.GenericInfected::new)
                            .serialize(com.veltera.overgrownvegetation.infect.GenericInfected.CODEC,
                                    com.veltera.overgrownvegetation.infect.GenericInfected::shouldSave)
                            .build());

    /** A player's research points and unlocks; kept through death. */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<com.veltera.overgrownvegetation.data.ResearchState>>
            RESEARCH = ATTACHMENT_TYPES.register(
                    "research",
                    () -> AttachmentType.builder(com.veltera.overgrownvegetation.data.ResearchState::new)
                            .serialize(com.veltera.overgrownvegetation.data.ResearchState.CODEC)
                            .copyOnDeath()
                            .build());

    /** A mob's swarm membership; NONE until a swarm takes it in. */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<com.veltera.overgrownvegetation.swarm.SwarmMembership>>
            SWARM = ATTACHMENT_TYPES.register(
                    "swarm",
                    () -> AttachmentType.builder(() -> com.veltera.overgrownvegetation.swarm.SwarmMembership.NONE)
                            .serialize(com.veltera.overgrownvegetation.swarm.SwarmMembership.CODEC)
                            .build());

    /** Runtime state of a player's worn plant armor; not saved, like WATER_SOAK. */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<com.veltera.overgrownvegetation.item.PlantArmorEvents.PlantArmorState>>
            PLANT_ARMOR_STATE = ATTACHMENT_TYPES.register(
                    "plant_armor_state",
                    () -> AttachmentType.builder(com.veltera.overgrownvegetation.item.PlantArmorEvents.PlantArmorState::new)
                            .build());

    /** Extra spore concentration of a chunk (SporeChunkBonus), 0..100; written only when non-zero. */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Double>> SPORE_CHUNK_BONUS = ATTACHMENT_TYPES.register(
            "spore_chunk_bonus",
            () -> AttachmentType.builder(() -> 0.0)
                    .serialize(Codec.DOUBLE, v -> v != 0.0)
                    .build());

    /**
     * The field initializers only hand suppliers to ATTACHMENT_TYPES and none of them builds an
     * AttachmentType itself, so the types are created through the register this call attaches to
     * the given mod event bus.
     */
    public static void register(IEventBus modEvents) {
        ATTACHMENT_TYPES.register(modEvents);
    }

    /**
     * Private so the class, a holder of static registrations, cannot be instantiated.
     */
    private ModAttachments() {
    }
}
