// Stand-in for Minecraft's EntityDataSerializer: plain, only what the mod calls (see README).
package net.minecraft.network.syncher;

import java.util.function.UnaryOperator;

public interface EntityDataSerializer<T> {
    T copy(T value);

    default EntityDataAccessor<T> createAccessor(int id) {
        return new EntityDataAccessor<>(id, this);
    }

    static <T> EntityDataSerializer<T> forValueType() {
        return value -> value;
    }

    static <T> EntityDataSerializer<T> withCopy(UnaryOperator<T> copier) {
        return copier::apply;
    }
}
