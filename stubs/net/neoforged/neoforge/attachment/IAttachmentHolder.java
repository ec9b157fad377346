// Stand-in for NeoForge's IAttachmentHolder: reads and writes data attachments by type (see README).
package net.neoforged.neoforge.attachment;

import java.util.function.Supplier;
import javax.annotation.Nullable;

public interface IAttachmentHolder {
    boolean hasData(AttachmentType<?> type);

    /** The value, created from the type's default (and kept) when absent. */
    <T> T getData(AttachmentType<T> type);

    /** Sets the value; returns the previous one or null. */
    @Nullable
    <T> T setData(AttachmentType<T> type, T data);

    @Nullable
    <T> T removeData(AttachmentType<T> type);

    default boolean hasData(Supplier<? extends AttachmentType<?>> type) {
        return hasData(type.get());
    }

    default <T> T getData(Supplier<AttachmentType<T>> type) {
        return getData(type.get());
    }

    @Nullable
    default <T> T setData(Supplier<AttachmentType<T>> type, T data) {
        return setData(type.get(), data);
    }

    @Nullable
    default <T> T removeData(Supplier<AttachmentType<T>> type) {
        return removeData(type.get());
    }
}
