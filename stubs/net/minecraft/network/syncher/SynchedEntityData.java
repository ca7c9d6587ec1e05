// Stand-in for Minecraft 1.20.1's net.minecraft.network.syncher.SynchedEntityData (plain host stand-in, not the real class).
package net.minecraft.network.syncher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import net.minecraft.world.entity.Entity;

/** An entity's synced values by accessor id; a changed value is marked dirty and reported to the entity. */
public class SynchedEntityData {
    private static final Map<Class<?>, Integer> NEXT_ID = new HashMap<>();

    private final Entity entity;
    private final Map<Integer, DataItem<?>> items = new LinkedHashMap<>();
    private boolean dirty;

    public SynchedEntityData(Entity entity) { this.entity = entity; }

    /** A new accessor for the class, numbered after the ids its superclasses took. */
    public static <T> EntityDataAccessor<T> defineId(Class<?> clazz, EntityDataSerializer<T> serializer) {
        synchronized (NEXT_ID) {
            int id;
            if (NEXT_ID.containsKey(clazz)) {
                id = NEXT_ID.get(clazz) + 1;
            } else {
                int parent = 0;
                for (Class<?> c = clazz.getSuperclass(); c != null; c = c.getSuperclass()) {
                    if (NEXT_ID.containsKey(c)) { parent = NEXT_ID.get(c) + 1; break; }
                }
                id = parent;
            }
            if (id > 254) throw new IllegalArgumentException("Data value id is too big with " + id + "! (Max is 254)");
            NEXT_ID.put(clazz, id);
            return serializer.createAccessor(id);
        }
    }
    public static <T> EntityDataAccessor<T> m_135353_(Class<?> clazz, EntityDataSerializer<T> serializer) { return defineId(clazz, serializer); }

    public <T> void define(EntityDataAccessor<T> accessor, T value) {
        // Only a duplicate id is rejected in this stub, whereas vanilla's define also rejects ids
        // above 254 and serializers that are not registered.
        if (items.containsKey(accessor.getId())) throw new IllegalArgumentException("Duplicate id value for " + accessor.getId() + "!");
        items.put(accessor.getId(), new DataItem<>(accessor, value));
    }
    public <T> void m_135372_(EntityDataAccessor<T> accessor, T value) { define(accessor, value); }

    public boolean hasItem(EntityDataAccessor<?> accessor) { return items.containsKey(accessor.getId()); }

    @SuppressWarnings("unchecked")
    private <T> DataItem<T> item(EntityDataAccessor<T> accessor) {
        DataItem<T> item = (DataItem<T>) items.get(accessor.getId());
        if (item == null) throw new NullPointerException("Unknown data item " + accessor.getId() + " of " + entity);
        return item;
    }

    public <T> T get(EntityDataAccessor<T> accessor) { return item(accessor).value; }
    public <T> T m_135370_(EntityDataAccessor<T> accessor) { return get(accessor); }

    public <T> void set(EntityDataAccessor<T> accessor, T value) { set(accessor, value, false); }
    public <T> void m_135381_(EntityDataAccessor<T> accessor, T value) { set(accessor, value); }
    public <T> void set(EntityDataAccessor<T> accessor, T value, boolean force) {
        DataItem<T> item = item(accessor);
        if (force || !Objects.equals(value, item.value)) {
            item.value = value;
            item.dirty = true;
            dirty = true;
            if (entity != null) entity.onSyncedDataUpdated(accessor);
        }
    }

    public boolean isDirty() { return dirty; }

    /** The changed values since the last call (null when none), clearing the dirty marks. */
    public List<DataValue<?>> packDirty() {
        if (!dirty) return null;
        List<DataValue<?>> out = new ArrayList<>();
        for (DataItem<?> item : items.values()) {
            if (item.dirty) {
                item.dirty = false;
                out.add(item.value());
            }
        }
        dirty = false;
        return out;
    }
    public List<DataValue<?>> m_135378_() { return packDirty(); }

    private static final class DataItem<T> {
        final EntityDataAccessor<T> accessor;
        T value;
        boolean dirty;
        DataItem(EntityDataAccessor<T> accessor, T value) { this.accessor = accessor; this.value = value; }
        DataValue<T> value() { return new DataValue<>(accessor.getId(), accessor.getSerializer(), accessor.getSerializer().copy(value)); }
    }

    /** One synced value as sent. */
    public record DataValue<T>(int id, EntityDataSerializer<T> serializer, T value) {
        public int f_252469_() { return id; }
    }

    /** Collects the definitions of a new entity's values. */
    public static class Builder {
        private final Entity entity;
        private final Map<Integer, DataItem<?>> items = new LinkedHashMap<>();

        public Builder(Entity entity) { this.entity = entity; }

        public <T> Builder define(EntityDataAccessor<T> accessor, T value) {
            if (items.containsKey(accessor.getId())) throw new IllegalArgumentException("Duplicate id value for " + accessor.getId() + "!");
            items.put(accessor.getId(), new DataItem<>(accessor, value));
            return this;
        }

        public SynchedEntityData build() {
            SynchedEntityData data = new SynchedEntityData(entity);
            data.items.putAll(items);
            return data;
        }
    }
}
