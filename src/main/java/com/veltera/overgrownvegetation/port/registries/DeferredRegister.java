package com.veltera.overgrownvegetation.port.registries;

import com.veltera.overgrownvegetation.port.attachment.AttachmentType;
import com.veltera.overgrownvegetation.port.component.DataComponentType;
import com.veltera.overgrownvegetation.port.item.OvArmorMaterial;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.RegistryObject;

import org.jetbrains.annotations.Nullable;

/**
 * NeoForge-flavoured deferred registration on top of Forge.
 *
 * <p>Two backends, chosen by registry key:
 * <ul>
 *   <li><b>Forge-backed</b> (default): entries go through Forge's
 *       {@link net.minecraftforge.registries.DeferredRegister} and are registered once
 *       {@link #register(IEventBus)} is called.
 *   <li><b>Local-backed</b> — when the key is {@link NeoForgeRegistries.Keys#ATTACHMENT_TYPES},
 *       {@link NeoForgeRegistries.Keys#DATA_COMPONENT_TYPE}, or {@link NeoForgeRegistries.Keys#ARMOR_MATERIAL}.
 *       Each supplier is evaluated on first {@link DeferredHolder#get()} (or when
 *       {@link #register(IEventBus)} forces it) and the result is {@linkplain AttachmentType#bind bound}
 *       to its {@link ResourceLocation}; registering entries after {@link #register(IEventBus)} fails.
 * </ul>
 */
public class DeferredRegister<T> {
    /** Specialised {@link DeferredRegister} for items. */
    public static class Items extends DeferredRegister<net.minecraft.world.item.Item> {
        protected Items(String modid) { super(Registries.f_256913_, modid); }

        @Override
        public <I extends net.minecraft.world.item.Item> DeferredItem<I> register(
                String name, Supplier<? extends I> sup) {
            // The cast holds because Items is Forge-backed and its createHolder builds a
            // DeferredItem for every entry.
            return (DeferredItem<I>) super.register(name, sup);
        }

        @Override
        public <I extends net.minecraft.world.item.Item> DeferredItem<I> register(
                String name, Function<ResourceLocation, ? extends I> func) {
            return (DeferredItem<I>) super.register(name, func);
        }

        @Override
        @SuppressWarnings({ "rawtypes", "unchecked" })
        protected <I extends net.minecraft.world.item.Item> DeferredHolder<net.minecraft.world.item.Item, I> createHolder(
                net.minecraft.resources.ResourceKey<net.minecraft.world.item.Item> key,
                net.minecraftforge.registries.RegistryObject<I> forge) {
            return new DeferredItem<>(key, (net.minecraftforge.registries.RegistryObject) forge);
        }

        public <I extends net.minecraft.world.item.Item> DeferredItem<I> registerItem(
                String name, java.util.function.Function<net.minecraft.world.item.Item.Properties, ? extends I> factory,
                net.minecraft.world.item.Item.Properties props) {
            // The same Properties instance is captured and handed to the factory each time the
            // supplier runs.
            return this.register(name, () -> factory.apply(props));
        }

        public <I extends net.minecraft.world.item.Item> DeferredItem<I> registerItem(
                String name, java.util.function.Function<net.minecraft.world.item.Item.Properties, ? extends I> factory) {
            return this.registerItem(name, factory, new net.minecraft.world.item.Item.Properties());
        }

        public DeferredItem<net.minecraft.world.item.Item> registerSimpleItem(String name, net.minecraft.world.item.Item.Properties props) {
            return this.registerItem(name, net.minecraft.world.item.Item::new, props);
        }

        public DeferredItem<net.minecraft.world.item.Item> registerSimpleItem(String name) {
            return this.registerSimpleItem(name, new net.minecraft.world.item.Item.Properties());
        }

        public DeferredItem<net.minecraft.world.item.BlockItem> registerSimpleBlockItem(
                String name, Supplier<? extends net.minecraft.world.level.block.Block> blockSup, net.minecraft.world.item.Item.Properties props) {
            // The block supplier is read only when the item is constructed, so the block must be
            // resolvable by then.
            return this.register(name, () -> new net.minecraft.world.item.BlockItem(blockSup.get(), props));
        }

        public DeferredItem<net.minecraft.world.item.BlockItem> registerSimpleBlockItem(
                String name, Supplier<? extends net.minecraft.world.level.block.Block> blockSup) {
            return this.registerSimpleBlockItem(name, blockSup, new net.minecraft.world.item.Item.Properties());
        }

        public DeferredItem<net.minecraft.world.item.BlockItem> registerSimpleBlockItem(
                DeferredHolder<net.minecraft.world.level.block.Block, ?> block, net.minecraft.world.item.Item.Properties props) {
            // The item takes the block's path but this register's namespace, not the block's
            // namespace.
            return this.registerSimpleBlockItem(block.getId().m_135815_(), block, props);
        }

        public DeferredItem<net.minecraft.world.item.BlockItem> registerSimpleBlockItem(
                DeferredHolder<net.minecraft.world.level.block.Block, ?> block) {
            return this.registerSimpleBlockItem(block, new net.minecraft.world.item.Item.Properties());
        }
    }
    /** Specialised {@link DeferredRegister} for blocks. */
    public static class Blocks extends DeferredRegister<net.minecraft.world.level.block.Block> {
        protected Blocks(String modid) { super(Registries.f_256747_, modid); }

        @Override
        public <B extends net.minecraft.world.level.block.Block> DeferredBlock<B> register(
                String name, Supplier<? extends B> sup) {
            // The cast holds because Blocks is Forge-backed and its createHolder builds a
            // DeferredBlock for every entry.
            return (DeferredBlock<B>) super.register(name, sup);
        }

        @Override
        public <B extends net.minecraft.world.level.block.Block> DeferredBlock<B> register(
                String name, Function<ResourceLocation, ? extends B> func) {
            return (DeferredBlock<B>) super.register(name, func);
        }

        @Override
        @SuppressWarnings({ "rawtypes", "unchecked" })
        protected <I extends net.minecraft.world.level.block.Block> DeferredHolder<net.minecraft.world.level.block.Block, I> createHolder(
                net.minecraft.resources.ResourceKey<net.minecraft.world.level.block.Block> key,
                net.minecraftforge.registries.RegistryObject<I> forge) {
            return new DeferredBlock<>(key, (net.minecraftforge.registries.RegistryObject) forge);
        }

        public <B extends net.minecraft.world.level.block.Block> DeferredBlock<B> registerBlock(
                String name, java.util.function.Function<net.minecraft.world.level.block.state.BlockBehaviour.Properties, ? extends B> factory,
                net.minecraft.world.level.block.state.BlockBehaviour.Properties props) {
            return this.register(name, () -> factory.apply(props));
        }

        public <B extends net.minecraft.world.level.block.Block> DeferredBlock<B> registerBlock(
                String name, java.util.function.Function<net.minecraft.world.level.block.state.BlockBehaviour.Properties, ? extends B> factory) {
            return this.registerBlock(name, factory, net.minecraft.world.level.block.state.BlockBehaviour.Properties.m_284310_());
        }

        public DeferredBlock<net.minecraft.world.level.block.Block> registerSimpleBlock(String name, net.minecraft.world.level.block.state.BlockBehaviour.Properties props) {
            return this.registerBlock(name, net.minecraft.world.level.block.Block::new, props);
        }

        public DeferredBlock<net.minecraft.world.level.block.Block> registerSimpleBlock(String name) {
            return this.registerSimpleBlock(name, net.minecraft.world.level.block.state.BlockBehaviour.Properties.m_284310_());
        }
    }
    /** Specialised {@link DeferredRegister} for data component types. */
    public static class DataComponents extends DeferredRegister<DataComponentType<?>> {
        protected DataComponents(String modid) { super(NeoForgeRegistries.Keys.DATA_COMPONENT_TYPE, modid); }

        /** Registers a datacomponent type. {@code operator} receives a new builder to configure (use {@code UnaryOperator.identity()} for no configuration). */
        public <D> DeferredHolder<DataComponentType<?>, DataComponentType<D>> registerComponentType(
                String name, UnaryOperator<DataComponentType.Builder<D>> operator) {
            // Each evaluation starts from a new builder, so the operator never sees a builder that
            // has already been configured.
            return this.register(name, () -> operator.apply(DataComponentType.builder()).build());
        }
    }


    protected final ResourceKey<? extends Registry<T>> registryKey;
    protected final String namespace;
    @Nullable private final net.minecraftforge.registries.DeferredRegister<T> forge;
    /** Binds locally constructed entries to their id (registries not backed by Forge), else {@code null}. */
    @Nullable private final java.util.function.BiConsumer<ResourceLocation, Object> localBinder;
    /**
     * Entries are kept in registration order, for both backends.
     */
    private final List<DeferredHolder<T, ? extends T>> entries = new ArrayList<>();
    /**
     * Set once by register(IEventBus). It makes a second bus registration throw and, for local
     * registries, makes later entries throw.
     */
    private boolean registered;

    protected DeferredRegister(ResourceKey<? extends Registry<T>> registryKey, String namespace) {
        this.registryKey = registryKey;
        this.namespace = namespace;
        this.localBinder = localBinderFor(registryKey);
        // Exactly one backend per register: a Forge DeferredRegister only when no local binder
        // matches the key.
        this.forge = this.localBinder == null
                ? net.minecraftforge.registries.DeferredRegister.create(registryKey, namespace)
                : null;
    }

    /** Attachment types, data components and armor materials are handled locally and bind their own id. */
    @Nullable
    private static java.util.function.BiConsumer<ResourceLocation, Object> localBinderFor(
            ResourceKey<?> registryKey) {
        // Keys are compared by identity, so an equal key held as a different instance falls
        // through to the Forge backend.
        if (registryKey == NeoForgeRegistries.Keys.ATTACHMENT_TYPES) {
            return (location, value) -> ((AttachmentType<?>) value).bind(location);
        }
        if (registryKey == NeoForgeRegistries.Keys.DATA_COMPONENT_TYPE) {
            return (location, value) -> ((DataComponentType<?>) value).bind(location);
        }
        if (registryKey == NeoForgeRegistries.Keys.ARMOR_MATERIAL) {
            return (location, value) -> {
                // Values that are not OvArmorMaterial are returned without any binding.
                if (value instanceof OvArmorMaterial a) a.bind(location);
            };
        }
        return null;
    }

    /** Creates a new {@link DeferredRegister} for the given registry and mod id. */
    public static <T> DeferredRegister<T> create(ResourceKey<? extends Registry<T>> registryKey, String namespace) {
        return new DeferredRegister<>(registryKey, namespace);
    }

    /** Creates a new {@link DeferredRegister} for the given registry instance and mod id. */
    public static <T> DeferredRegister<T> create(Registry<T> registry, String namespace) {
        return new DeferredRegister<>(registry.m_123023_(), namespace);
    }

    /** Allows separating blocks from the generic deferred register to allow easy registration without {@link DeferredRegister#create}. */
    public static Blocks createBlocks(String namespace) {
        return new Blocks(namespace);
    }

    /** Allows separating items from the generic deferred register to allow easy registration without {@link DeferredRegister#create}. */
    public static Items createItems(String namespace) {
        return new Items(namespace);
    }

    /** Allows separating datacomponent types from the generic deferred register to allow easy registration without {@link DeferredRegister#create}. */
    public static DataComponents createDataComponents(Object self, String namespace) {
        return new DataComponents(namespace);
    }

    /** Allows separating datacomponent types from the generic deferred register to allow easy registration without {@link DeferredRegister#create}. */
    public static DataComponents createDataComponents(String namespace) {
        return new DataComponents(namespace);
    }

    /**
     * Adds a new supplier to the list of entries to be registered with a
     * mod-specific {@link ResourceLocation} key, and returns a new object to
     * represent that item.
     *
     * @param name the name of this entry
     * @param sup  the supplier for the entry
     * @param <I>  the type of the entry
     */
    public <I extends T> DeferredHolder<T, I> register(String name, Supplier<? extends I> sup) {
        return this.register(name, loc -> sup.get());
    }

    /**
     * Adds a new function to the list of entries to be registered with a
     * mod-specific {@link ResourceLocation} key, and returns a new object to
     * represent that item.
     *
     * @param name the name of this entry
     * @param func a resource location based function that will be invoked
     *     to construct the new entry
     * @param <I>  the type of the entry
     */
    public <I extends T> DeferredHolder<T, I> register(String name, Function<ResourceLocation, ? extends I> func) {
        // Only local registries reject entries added after register(IEventBus); Forge-backed
        // entries are passed on to Forge unchanged.
        if (this.registered && this.localBinder != null) {
            throw new IllegalStateException("late registration: " + name);
        }
        // For example, namespace "modid" and name "moss" give the id modid:moss.
        ResourceLocation loc = ResourceLocation.fromNamespaceAndPath(this.namespace, name);
        ResourceKey<T> key = ResourceKey.m_135785_(this.registryKey, loc);
        DeferredHolder<T, I> holder;
        if (this.forge != null) {
            // func runs with the same id whenever Forge evaluates the entry.
            holder = createHolder(key, this.forge.register(name, () -> func.apply(loc)));
        } else {
            // Local registries: construct lazily and bind the entry to its id.
            java.util.function.BiConsumer<ResourceLocation, Object> binder = this.localBinder;
            // Binding happens inside the supplier, so it runs together with the holder's single
            // cached evaluation.
            holder = new DeferredHolder<>(key, () -> {
                I v = func.apply(loc);
                binder.accept(loc, v);
                return v;
            });
        }
        // Recorded for both backends; getEntries and the local forcing loop read this list.
        this.entries.add(holder);
        return holder;
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    protected <I extends T> DeferredHolder<T, I> createHolder(ResourceKey<T> key, RegistryObject<I> forge) {
        return (DeferredHolder) new DeferredHolder<>(key, forge);
    }

    /**
     * Adds all entries that have been added to this {@link DeferredRegister}
     * to the given mod event bus. If no intermediate manipulation of the
     * entries is required, this method should be called in the mod constructor.
     */
    public void register(IEventBus bus) {
        if (this.registered) {
            throw new IllegalStateException("already registered: " + this.registryKey);
        }
        // The flag is set before any supplier runs, so a supplier that registers into this
        // register during forcing hits the late-registration check.
        this.registered = true;
        if (this.forge != null) {
            this.forge.register(bus);
        } else {
            // Local registries: force-evaluate each supplier, which binds its id.
            for (DeferredHolder<T, ? extends T> e : this.entries) {
                // Evaluated in registration order. A throwing supplier stops the remaining ones,
                // and registered stays true.
                e.get();
            }
        }
    }

    // ---- registry aliases (built on Forge's missing-mappings event) ----

    private final java.util.Map<ResourceLocation, ResourceLocation> aliases = new java.util.LinkedHashMap<>();

    /**
     * Redirects saves referencing {@code oldName} (in this registry) to {@code newName}.
     *
     * @throws UnsupportedOperationException if this registry is local-backed (no Forge registry to map against)
     */
    public void addAlias(ResourceLocation oldName, ResourceLocation newName) {
        // Local registries have no Forge registry for the missing-mappings event to work against.
        if (this.forge == null) {
            throw new UnsupportedOperationException("alias on a local registry: " + this.registryKey);
        }
        // The listener is added only on the first alias, so the event is handled once per register
        // however many aliases exist.
        if (this.aliases.isEmpty()) {
            net.minecraftforge.common.MinecraftForge.EVENT_BUS.addListener(this::onMissingMappings);
        }
        // A later alias for the same old name replaces the earlier target.
        this.aliases.put(oldName, newName);
    }

    private void onMissingMappings(net.minecraftforge.registries.MissingMappingsEvent event) {
        net.minecraftforge.registries.ForgeRegistry<T> reg =
                net.minecraftforge.registries.RegistryManager.ACTIVE.getRegistry(this.registryKey);
        // Nothing is remapped while this registry is not in the active set.
        if (reg == null) return;
        // Each namespace of the old names is queried once, however many aliases share it.
        java.util.Set<String> namespaces = new java.util.HashSet<>();
        this.aliases.keySet().forEach(k -> namespaces.add(k.m_135827_()));
        for (String ns : namespaces) {
            for (net.minecraftforge.registries.MissingMappingsEvent.Mapping<T> mapping
                    : event.getMappings(this.registryKey, ns)) {
                ResourceLocation target = this.aliases.get(mapping.getKey());
                // A mapping is left untouched when it has no alias or when its target is absent
                // from the registry.
                T value = target == null || !reg.containsKey(target) ? null : reg.getValue(target);
                if (value != null) mapping.remap(value);
            }
        }
    }

    /** Gets an unmodifiable view of the entries registered with this {@link DeferredRegister}. */
    public Collection<DeferredHolder<T, ? extends T>> getEntries() {
        // A read-only view over the live list, so it shows entries added after this call.
        return Collections.unmodifiableList(this.entries);
    }

    /** Gets the registry key this {@link DeferredRegister} is holding entries for. */
    public ResourceKey<? extends Registry<T>> getRegistryKey() {
        return this.registryKey;
    }

    /** Gets the registry name. */
    public ResourceLocation getRegistryName() {
        return this.registryKey.m_135782_();
    }

    /** Gets the mod id associated with this {@link DeferredRegister}. */
    public String getNamespace() {
        return this.namespace;
    }
}
