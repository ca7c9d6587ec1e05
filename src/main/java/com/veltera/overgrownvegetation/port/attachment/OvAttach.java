/*
 * Static entry point for reading and writing attachments on any object. Every call finds the
 * holder's store through store(): first the normal capability lookup, then the capability
 * dispatcher reached by reflection, which still answers once capabilities are invalidated. Holders
 * with neither get a new throwaway store, with one warning per class. Successful set calls, and
 * remove calls that return a non-null value, also flag chunk and block entity holders for saving.
 * The Supplier overloads call get() on each use and then delegate.
 */
package com.veltera.overgrownvegetation.port.attachment;

import com.veltera.overgrownvegetation.port.PortConst;

import java.lang.reflect.Method;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.ImposterProtoChunk;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraftforge.common.capabilities.CapabilityDispatcher;
import net.minecraftforge.common.capabilities.CapabilityProvider;
import net.minecraftforge.common.capabilities.ICapabilityProvider;

import org.jetbrains.annotations.Nullable;

/**
 * attachment の読み書きの入口。
 *
 * 持ち主のケイパビリティから {@link AttachmentStore} を引く。ケイパビリティが乗らない持ち主で書く
 * とメモリ上にしか残らずセーブで消える。
 */
public final class OvAttach {
    private OvAttach() {}

    /**
     * A concurrent set's add returns true only the first time, so each class is warned about once.
     */
    private static final Set<Class<?>> WARNED = ConcurrentHashMap.newKeySet();

    @Nullable
    private static final Method GET_CAPABILITIES = findGetCapabilities();

    public static <T> T getData(Object holder, Supplier<AttachmentType<T>> type) {
        return getData(holder, type.get());
    }

    public static <T> T getData(Object holder, AttachmentType<T> type) {
        // On a throwaway store the default is created each call and not kept.
        return store(holder).getOrCreate(type);
    }

    public static <T> Optional<T> getExistingData(Object holder, Supplier<AttachmentType<T>> type) {
        return getExistingData(holder, type.get());
    }

    public static <T> Optional<T> getExistingData(Object holder, AttachmentType<T> type) {
        // A stored null is reported as empty, the same as no value.
        return Optional.ofNullable(store(holder).getExisting(type));
    }

    @Nullable
    public static <T> T getExistingDataOrNull(Object holder, Supplier<AttachmentType<T>> type) {
        return store(holder).getExisting(type.get());
    }

    public static boolean hasData(Object holder, Supplier<? extends AttachmentType<?>> type) {
        return hasData(holder, type.get());
    }

    public static boolean hasData(Object holder, AttachmentType<?> type) {
        return store(holder).has(type);
    }

    @Nullable
    public static <T> T setData(Object holder, Supplier<AttachmentType<T>> type, T value) {
        return setData(holder, type.get(), value);
    }

    @Nullable
    public static <T> T setData(Object holder, AttachmentType<T> type, T value) {
        // The holder is marked even when the new value equals the old one.
        T old = store(holder).set(type, value);
        markDirty(holder);
        return old;
    }

    @Nullable
    public static <T> T removeData(Object holder, Supplier<AttachmentType<T>> type) {
        return removeData(holder, type.get());
    }

    @Nullable
    public static <T> T removeData(Object holder, AttachmentType<T> type) {
        T old = store(holder).remove(type);
        // Nothing is marked when there was no value or the stored value was null.
        if (old != null) {
            markDirty(holder);
        }
        return old;
    }

    /**
     * 持ち主からストアを引く。
     *
     * ImposterProtoChunk は包んでいる LevelChunk に置き換える。ケイパビリティで取れなければ
     * ディスパッチャを直接見る。それでも取れなければ一度だけ警告し、保存されない使い捨てのストアを返す。
     */
    static AttachmentStore store(Object holder) {
        // An ImposterProtoChunk is swapped for the LevelChunk it holds, so the data lands in that
        // chunk's store.
        Object o = holder instanceof ImposterProtoChunk ipc ? ipc.m_62768_() : holder;
        if (o instanceof ICapabilityProvider provider) {
            AttachmentStore viaCap = provider.getCapability(AttachmentStore.CAPABILITY).orElse(null);
            if (viaCap != null) {
                return viaCap;
            }
            // This path covers holders whose capabilities are invalidated, such as removed
            // entities.
            AttachmentStore viaDispatcher = fromDispatcher(o);
            if (viaDispatcher != null) {
                return viaDispatcher;
            }
        }
        if (WARNED.add(o.getClass())) {
            PortConst.LOGGER.warn("[port] attachment の持ち主になれない物 {}(読み書きは保存されない)", o.getClass().getName());
        }
        // A new store on every call, so writes here are lost and getData returns a fresh default
        // each time.
        return new AttachmentStore();
    }

    /**
     * 無効化済みのケイパビリティでも、CapabilityProvider のディスパッチャから直接ストアを引く。
     */
    @Nullable
    private static AttachmentStore fromDispatcher(Object holder) {
        // Only CapabilityProvider subclasses have a dispatcher to read.
        if (GET_CAPABILITIES == null || !(holder instanceof CapabilityProvider)) {
            return null;
        }
        try {
            CapabilityDispatcher dispatcher = (CapabilityDispatcher) GET_CAPABILITIES.invoke(holder);
            // The dispatcher is null when no capabilities were attached to the holder.
            return dispatcher == null
                    ? null
                    : dispatcher.getCapability(AttachmentStore.CAPABILITY).orElse(null);
        } catch (ReflectiveOperationException ex) {
            // Reflection errors count as not found, so store() falls back to the throwaway store.
            return null;
        }
    }

    @Nullable
    private static Method findGetCapabilities() {
        try {
            Method method = CapabilityProvider.class.getDeclaredMethod("getCapabilities");
            // Lets invoke work even when the method is not public.
            method.setAccessible(true);
            return method;
        } catch (ReflectiveOperationException | RuntimeException ex) {
            PortConst.LOGGER.warn("[port] CapabilityProvider#getCapabilities が無い({})。取り除かれた Entity の attachment は読めない",
                    ex.toString());
            return null;
        }
    }

    /**
     * 書き換えた持ち主を保存対象にする。LevelChunk と BlockEntity だけを扱う。
     */
    private static void markDirty(Object holder) {
        Object o = holder instanceof ImposterProtoChunk ipc ? ipc.m_62768_() : holder;
        // Entities, levels and any other holders get no call here.
        if (o instanceof LevelChunk chunk) {
            chunk.m_8092_(true);
        } else if (o instanceof BlockEntity be) {
            be.m_6596_();
        }
    }
}
