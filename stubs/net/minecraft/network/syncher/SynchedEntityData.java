// Stand-in for Minecraft's SynchedEntityData: plain, only what the mod calls (see README).
package net.minecraft.network.syncher;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

// A typed map from accessor id to value; set() tells the holder, as the game does on a change.
public class SynchedEntityData {
    private static final Map<Class<?>, Integer> ID_REGISTRY = new HashMap<>();

    private final SyncedDataHolder entity;
    private final Map<Integer, DataItem<?>> itemsById;
    private boolean isDirty;

    private SynchedEntityData(SyncedDataHolder entity, Map<Integer, DataItem<?>> items) {
        this.entity = entity;
        this.itemsById = items;
    }

    // Ids count up along the class hierarchy, so a subclass's ids follow its superclass's.
    public static <T> EntityDataAccessor<T> defineId(Class<? extends SyncedDataHolder> clazz, EntityDataSerializer<T> serializer) {
        synchronized (ID_REGISTRY) {
            int id;
            if (ID_REGISTRY.containsKey(clazz)) {
                id = ID_REGISTRY.get(clazz) + 1;
            } else {
                int found = 0;
                Class<?> c = clazz;
                while (c.getSuperclass() != null) {
                    c = c.getSuperclass();
                    if (ID_REGISTRY.containsKey(c)) {
                        found = ID_REGISTRY.get(c) + 1;
                        break;
                    }
                }
                id = found;
            }
            // No upper bound is checked here; the game throws an IllegalArgumentException once an
            // id would exceed 254.
            ID_REGISTRY.put(clazz, id);
            return serializer.createAccessor(id);
        }
    }

    private <T> DataItem<T> getItem(EntityDataAccessor<T> accessor) {
        @SuppressWarnings("unchecked")
        DataItem<T> item = (DataItem<T>) itemsById.get(accessor.id());
        if (item == null) {
            throw new IllegalArgumentException("Data value id " + accessor.id() + " is not defined for " + entity);
        }
        return item;
    }

    public <T> T get(EntityDataAccessor<T> accessor) {
        return getItem(accessor).value;
    }

    public <T> void set(EntityDataAccessor<T> accessor, T value) {
        set(accessor, value, false);
    }

    public <T> void set(EntityDataAccessor<T> accessor, T value, boolean force) {
        DataItem<T> item = getItem(accessor);
        if (force || !Objects.equals(value, item.value)) {
            item.value = value;
            item.dirty = true;
            isDirty = true;
            entity.onSyncedDataUpdated(accessor);
        }
    }

    public boolean isDirty() {
        return isDirty;
    }

    public boolean hasItem(EntityDataAccessor<?> accessor) {
        return itemsById.containsKey(accessor.id());
    }

    public static class DataItem<T> {
        final EntityDataAccessor<T> accessor;
        T value;
        private final T initialValue;
        boolean dirty;

        public DataItem(EntityDataAccessor<T> accessor, T value) {
            this.accessor = accessor;
            this.initialValue = value;
            this.value = value;
        }

        public EntityDataAccessor<T> getAccessor() { return accessor; }
        public T getValue() { return value; }
        public boolean isSetToDefault() { return Objects.equals(initialValue, value); }
    }

    public static class Builder {
        private final SyncedDataHolder entity;
        private final Map<Integer, DataItem<?>> itemsById = new HashMap<>();

        public Builder(SyncedDataHolder entity) {
            this.entity = entity;
        }

        public <T> Builder define(EntityDataAccessor<T> accessor, T value) {
            if (itemsById.containsKey(accessor.id())) {
                throw new IllegalArgumentException("Duplicate id value for " + accessor.id() + "!");
            }
            itemsById.put(accessor.id(), new DataItem<>(accessor, value));
            return this;
        }

        /**
         * Ids left undefined go unnoticed here until get or set throws; the game's build throws
         * when any id counted for the holder's class was not defined.
         */
        public SynchedEntityData build() {
            return new SynchedEntityData(entity, itemsById);
        }
    }
}
