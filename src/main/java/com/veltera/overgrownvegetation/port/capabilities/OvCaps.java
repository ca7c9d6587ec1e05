/*
 * Keeps three static identity-keyed registries of capability providers, one by block, one by
 * block-entity type and one by item, filled through the package-private add methods. init posts
 * RegisterCapabilitiesEvent on the mod bus during common setup and hooks Forge's attach events, so
 * block entities and item stacks of registered types expose those providers as Forge capabilities.
 * Block queries try block providers, then block-entity providers, then whatever Forge itself
 * resolves; item queries try item providers, then Forge. Handles are matched by reference, so a
 * query must use the same BlockCapability or ItemCapability instance that was registered, such as
 * the constants in Capabilities.
 */
package com.veltera.overgrownvegetation.port.capabilities;

import com.veltera.overgrownvegetation.port.PortConst;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.event.AttachCapabilitiesEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * NeoForge 形の Capability API（{@code RegisterCapabilitiesEvent} + 強型付き BlockCapability /
 * ItemCapability）を 1.20.1 / Forge に落とし込むアブストレクション。
 *
 * <p>動作の中核は: {@link #addBlock}, {@link #addBlockEntity}, {@link #addItem} で
 * 登録を集約し、{@link #init(IEventBus)} で Forge の {@code AttachCapabilitiesEvent} に繋ぐ。
 *
 * <p>query 側は「block provider が null を返したら block entity provider へフォールバックし、
 * さらに Forge の標準 attach も確認する」という3段構え。
 */
public final class OvCaps {

    private OvCaps() {
    }

    /** Block entity にアタッチされる Capability provider の登録エントリ。 */
    private record Entry<T, C>(
            BlockCapability<T, C> cap,
            ICapabilityProvider<Object, C, T> provider) {
    }

    /** ItemStack にアタッチされる Capability provider の登録エントリ。 */
    private record ItemEntry<T, C>(
            ItemCapability<T, C> cap,
            ICapabilityProvider<ItemStack, C, T> provider) {
    }

    /** ブロック単位で登録される Capability provider。 */
    private record BlockEntry<T, C>(
            BlockCapability<T, C> cap,
            IBlockCapabilityProvider<T, C> provider) {
    }

    /**
     * Per block-entity type, entries stay in registration order, which matters because lookups
     * stop at the first entry whose handle matches.
     */
    private static final Map<BlockEntityType<?>, List<Entry<?, ?>>> BY_BE =
            new IdentityHashMap<>();

    /**
     * Per block, several providers for one handle are tried in order until one returns non-null.
     */
    private static final Map<Block, List<BlockEntry<?, ?>>> BY_BLOCK =
            new IdentityHashMap<>();

    /**
     * Per item, as with BY_BE, only the first entry matching a handle is ever used.
     */
    private static final Map<Item, List<ItemEntry<?, ?>>> BY_ITEM =
            new IdentityHashMap<>();

    /**
     * Appends rather than replaces, so registering the same handle twice for one type keeps both
     * entries, but only the earlier one is reached. The provider is widened to Object so one list
     * can hold any entry; it is only ever called with a block entity looked up through its own
     * type key.
     */
    static <T, C, BE extends BlockEntity> void addBlockEntity(
            BlockCapability<T, C> cap,
            BlockEntityType<BE> type,
            ICapabilityProvider<? super BE, C, T> provider) {
        // ICapabilityProvider<? super BE, C, T> を Object bound な内部表現まで落とす無検査キャスト。
        BY_BE.computeIfAbsent(type, k -> new ArrayList<>())
                .add(new Entry<>(cap, (ICapabilityProvider) provider));
    }

    /**
     * Unlike block-entity entries, later block entries for the same handle still get a turn when
     * earlier ones return null.
     */
    static <T, C> void addBlock(BlockCapability<T, C> cap,
                                 Block block,
                                 IBlockCapabilityProvider<T, C> provider) {
        BY_BLOCK.computeIfAbsent(block, k -> new ArrayList<>())
                .add(new BlockEntry<>(cap, provider));
    }

    /**
     * Item providers are called with a null context, both from queries and from the attached Forge
     * provider.
     */
    static <T, C> void addItem(ItemCapability<T, C> cap,
                                Item item,
                                ICapabilityProvider<ItemStack, C, T> provider) {
        BY_ITEM.computeIfAbsent(item, k -> new ArrayList<>())
                .add(new ItemEntry<>(cap, provider));
    }

    /**
     * common setup の {@code enqueueWork} で {@code RegisterCapabilitiesEvent} を mod バスに post し、
     * BE / ItemStack への attach を Forge バスに登録する。
     */
    public static void init(IEventBus modBus) {
        // 1. common setup の enqueueWork 内で登録イベントを mod バスに流す。
        modBus.addListener((FMLCommonSetupEvent event) -> {
            // enqueueWork defers the post until after the parallel setup work, so the registration
            // listeners run from the queued work.
            event.enqueueWork(() -> modBus.post(new RegisterCapabilitiesEvent()));
        });

        // 2. BE / ItemStack への Capability attach を Forge バスに登録する。
        MinecraftForge.EVENT_BUS.addGenericListener(
                BlockEntity.class, OvCaps::attachBlockEntity);
        // Both listeners are generic, so each only receives attach events for BlockEntity or
        // ItemStack respectively.
        MinecraftForge.EVENT_BUS.addGenericListener(
                ItemStack.class, OvCaps::attachItem);
        // Block provider は query 時にしか使わないので attach は不要。
    }

    // ---- 問い合わせ ----

    /**
     * 指定位置 / 面の Capability を NeoForge 同様の API で問い合わせる。
     *
     * <p>解決順: {@link #BY_BLOCK} → {@link #BY_BE} → Forge 標準 attach。
     */
    @Nullable
    @SuppressWarnings("unchecked")
    public static <T, C> T getCapability(Level level,
                                          BlockCapability<T, C> cap,
                                          BlockPos pos,
                                          @Nullable C context) {
        // The state at pos is always read; a block entity is looked up only when m_155947_ on that
        // state is true, otherwise null is passed on.
        BlockState state = level.m_8055_(pos);
        BlockEntity be = state.m_155947_() ? level.m_7702_(pos) : null;
        return getCapability(level, cap, pos, state, be, context);
    }

    /**
     * Takes state and block entity from the caller, so callers that already hold them skip the
     * level lookups; a null be ends the search after the block stage.
     */
    @Nullable
    @SuppressWarnings("unchecked")
    public static <T, C> T getCapability(Level level,
                                          BlockCapability<T, C> cap,
                                          BlockPos pos,
                                          BlockState state,
                                          @Nullable BlockEntity be,
                                          @Nullable C context) {
        List<BlockEntry<?, ?>> blockEntries = BY_BLOCK.get(state.m_60734_());
        if (blockEntries != null) {
            for (BlockEntry<?, ?> e : blockEntries) {
                // Reference comparison: a separately built handle wrapping the same Forge
                // capability does not match here.
                if (e.cap == cap) {
                    T v = ((IBlockCapabilityProvider<T, C>) e.provider)
                            .getCapability(level, pos, state, be, context);
                    // A null result falls through to the next matching block entry, then to the
                    // block-entity stage.
                    if (v != null) return v;
                }
            }
        }

        // Without a block entity neither BY_BE nor Forge can be asked, so an unanswered block
        // query yields null.
        if (be == null) return null;
        List<Entry<?, ?>> beEntries = BY_BE.get(be.m_58903_());
        if (beEntries != null) {
            for (Entry<?, ?> e : beEntries) {
                if (e.cap == cap) {
                    // The first matching block-entity entry decides the result, null included;
                    // Forge's own capabilities are not consulted in that case.
                    return ((ICapabilityProvider<Object, C, T>) e.provider)
                            .getCapability(be, context);
                }
            }
        }

        // Only a Direction context reaches Forge as the side; any other context, such as a Void or
        // null, is passed as a null side. Example: Direction.NORTH is forwarded unchanged.
        return be.getCapability(
                cap.forge(),
                context instanceof Direction dir ? dir : null
        ).resolve().orElse(null);
    }

    @Nullable
    @SuppressWarnings("unchecked")
    public static <T, C> T getCapability(ItemStack stack, ItemCapability<T, C> cap) {
        // Stacks for which m_41619_ is true never yield a capability, not even from Forge.
        if (stack.m_41619_()) return null;
        List<ItemEntry<?, ?>> entries = BY_ITEM.get(stack.m_41720_());
        if (entries != null) {
            for (ItemEntry<?, ?> e : entries) {
                if (e.cap == cap) {
                    // The first matching item entry's result is final, even when it is null.
                    return ((ICapabilityProvider<ItemStack, C, T>) e.provider)
                            .getCapability(stack, null);
                }
            }
        }
        // stack にアタッチされた Forge 標準の Capability を見る。
        return stack.getCapability(cap.forge()).resolve().orElse(null);
    }

    // ---- attach (登録済み provider を1つの Forge provider に包む) ----

    private static void attachBlockEntity(AttachCapabilitiesEvent<BlockEntity> event) {
        // Block entities whose type has no registrations get no provider at all.
        List<Entry<?, ?>> entries = BY_BE.get(event.getObject().m_58903_());
        if (entries == null) return;
        BlockEntity be = event.getObject();
        // All entries for the type are wrapped in one Forge provider under a single id; the list
        // is held by reference, so the provider reads it as it stands at query time.
        event.addCapability(PortConst.id("port_caps"),
                new net.minecraftforge.common.capabilities.ICapabilityProvider() {
                    @NotNull
                    @Override
                    public <X> LazyOptional<X> getCapability(
                            @NotNull Capability<X> cap, @Nullable Direction dir) {
                        for (Entry<?, ?> e : entries) {
                            // Matching is on the wrapped Forge Capability rather than the handle,
                            // so a different handle wrapping the same Forge capability still
                            // reaches these providers through the Forge fallback.
                            if (e.cap.forge() == cap) {
                                // The provider is called on every Forge query, not once at attach
                                // time, with the requested side as its context; the returned value
                                // is wrapped as already computed.
                                Object v = ((ICapabilityProvider<Object, Direction, Object>) e.provider)
                                        .getCapability(be, dir);
                                //noinspection unchecked
                                return v == null
                                        ? LazyOptional.empty()
                                        : (LazyOptional<X>) LazyOptional.of(() -> v);
                            }
                        }
                        // An empty result lets Forge try other providers attached to the same
                        // block entity.
                        return LazyOptional.empty();
                    }
                });
    }

    private static void attachItem(AttachCapabilitiesEvent<ItemStack> event) {
        // Same scheme as attachBlockEntity, keyed by the stack's item; stacks of items without
        // registrations get no provider.
        List<ItemEntry<?, ?>> entries = BY_ITEM.get(event.getObject().m_41720_());
        if (entries == null) return;
        ItemStack stack = event.getObject();
        event.addCapability(PortConst.id("port_caps"),
                new net.minecraftforge.common.capabilities.ICapabilityProvider() {
                    @NotNull
                    @Override
                    public <X> LazyOptional<X> getCapability(
                            @NotNull Capability<X> cap, @Nullable Direction dir) {
                        for (ItemEntry<?, ?> e : entries) {
                            if (e.cap.forge() == cap) {
                                // The Forge side argument is ignored for items, and providers get
                                // a null context.
                                Object v = ((ICapabilityProvider<ItemStack, Void, Object>) e.provider)
                                        .getCapability(stack, null);
                                //noinspection unchecked
                                return v == null
                                        ? LazyOptional.empty()
                                        : (LazyOptional<X>) LazyOptional.of(() -> v);
                            }
                        }
                        return LazyOptional.empty();
                    }
                });
    }
}
