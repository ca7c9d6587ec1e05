/*
 * Holds every attachment value for one holder in a single map keyed by AttachmentType instance,
 * and turns it to and from one NBT compound. Each saved entry sits under its type's id string.
 * Entries whose key has no bound type or no codec are kept in a side compound and written back
 * first on save, so they survive a load and save. The store exposes itself through a single
 * LazyOptional under one capability.
 */
package com.veltera.overgrownvegetation.port.attachment;

import com.veltera.overgrownvegetation.port.PortConst;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.CapabilityManager;
import net.minecraftforge.common.capabilities.CapabilityToken;
import net.minecraftforge.common.capabilities.ICapabilitySerializable;
import net.minecraftforge.common.util.LazyOptional;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * 全カテゴリ(entity / block entity / chunk / level)で共通のケイパビリティ本体。
 *
 * 全ての {@link AttachmentType} の値を 1 本のマップで持つ。
 *
 * 未知キーは落とさず抱えて書き戻す。
 */
public final class AttachmentStore implements ICapabilitySerializable<CompoundTag> {
    public static final Capability<AttachmentStore> CAPABILITY =
            CapabilityManager.get(new CapabilityToken<>() {});

    public static final ResourceLocation KEY = PortConst.id("attachments");

    /**
     * Identity map: keys match only the exact AttachmentType instance, never an equal one.
     */
    private final Map<AttachmentType<?>, Object> values = new IdentityHashMap<>();
    @Nullable
    private CompoundTag unknown;
    /**
     * Built once and returned for every matching capability query.
     */
    private final LazyOptional<AttachmentStore> self = LazyOptional.of(() -> this);

    @SuppressWarnings("unchecked")
    <T> T getOrCreate(AttachmentType<T> type) {
        Object value = values.get(type);
        // Creates the default lazily and stores it, so later calls return the same object. If the
        // supplier returns null, null is stored, has() turns true, and every call asks the
        // supplier again.
        if (value == null) {
            value = type.defaultValue.get();
            values.put(type, value);
        }
        return (T) value;
    }

    @Nullable
    @SuppressWarnings("unchecked")
    <T> T getExisting(AttachmentType<T> type) {
        // Never creates a value; a stored null and an absent type both give null.
        return (T) values.get(type);
    }

    boolean has(AttachmentType<?> type) {
        return values.containsKey(type);
    }

    @Nullable
    @SuppressWarnings("unchecked")
    <T> T set(AttachmentType<T> type, T value) {
        // Returns the previous value, or null when there was none.
        return (T) values.put(type, value);
    }

    @Nullable
    @SuppressWarnings("unchecked")
    <T> T remove(AttachmentType<T> type) {
        return (T) values.remove(type);
    }

    boolean isEmpty() {
        return values.isEmpty();
    }

    /**
     * 保存可能な値だけを codec で往復させて複製する。死亡時は copyOnDeath の型だけを写す。
     */
    void copyFrom(AttachmentStore other, boolean wasDeath) {
        // On death the other store's unknown entries are not carried over; otherwise they replace
        // this store's.
        if (!wasDeath && other.unknown != null) {
            unknown = other.unknown.m_6426_();
        }
        for (Map.Entry<AttachmentType<?>, Object> entry : other.values.entrySet()) {
            AttachmentType<?> type = entry.getKey();
            // Types without a codec or an id are skipped, and on death so are types without
            // copyOnDeath.
            if (!type.isSerializable() || (wasDeath && !type.copyOnDeath)) {
                continue;
            }
            // Encoding and then parsing yields a value not shared with the other store; if either
            // step fails the type is skipped and any value already here stays.
            Object copied = roundTrip(type, entry.getValue());
            if (copied != null) {
                values.put(type, copied);
            }
        }
    }

    @Nullable
    @SuppressWarnings("unchecked")
    private static <T> T roundTrip(AttachmentType<T> type, Object value) {
        // result() drops partial results, so any codec error ends as null.
        return type.codec.encodeStart(NbtOps.f_128958_, (T) value)
                .result()
                .flatMap(nbt -> type.codec.parse(NbtOps.f_128958_, nbt).result())
                .orElse(null);
    }

    @Override
    public @NotNull <C> LazyOptional<C> getCapability(@NotNull Capability<C> cap, @Nullable Direction side) {
        // Returns this store only when asked for CAPABILITY; the side is ignored.
        return CAPABILITY.orEmpty(cap, self);
    }

    @Override
    public CompoundTag serializeNBT() {
        // Unknown entries go in first, so a known type written under the same key takes its place.
        CompoundTag root = unknown != null ? unknown.m_6426_() : new CompoundTag();
        for (Map.Entry<AttachmentType<?>, Object> entry : values.entrySet()) {
            write(root, entry.getKey(), entry.getValue());
        }
        return root;
    }

    @SuppressWarnings("unchecked")
    private static <T> void write(CompoundTag root, AttachmentType<T> type, Object value) {
        if (!type.isSerializable()) {
            return;
        }
        T typed = (T) value;
        // Values the predicate rejects are not written, so after a load the type is absent and
        // getOrCreate gives a fresh default.
        if (!type.shouldSerialize.test(typed)) {
            return;
        }
        // resultOrPartial logs the error and still writes a partial result when the codec gives
        // one.
        type.codec.encodeStart(NbtOps.f_128958_, typed)
                .resultOrPartial(err -> PortConst.LOGGER.error("attachment {} を保存できない: {}", type.id(), err))
                .ifPresent(tag -> root.m_128365_(type.id().toString(), tag));
    }

    @Override
    public void deserializeNBT(CompoundTag tag) {
        // Clearing both parts makes a load replace the current contents rather than merge with
        // them.
        values.clear();
        unknown = null;
        for (String key : tag.m_128431_()) {
            ResourceLocation id = ResourceLocation.m_135820_(key);
            AttachmentType<?> type = id == null ? null : AttachmentType.byId(id);
            // A key is kept as unknown when it does not give an id, no type is bound to that id,
            // or the bound type has no codec.
            if (type == null || type.codec == null) {
                if (unknown == null) {
                    unknown = new CompoundTag();
                }
                unknown.m_128365_(key, tag.m_128423_(key).m_6426_());
                continue;
            }
            read(type, tag.m_128423_(key));
        }
    }

    private <T> void read(AttachmentType<T> type, Tag tag) {
        // On a parse failure the error is logged and the type is left absent.
        type.codec.parse(NbtOps.f_128958_, tag)
                .resultOrPartial(err -> PortConst.LOGGER.error("attachment {} を読めない: {}", type.id(), err))
                .ifPresent(value -> values.put(type, value));
    }
}
