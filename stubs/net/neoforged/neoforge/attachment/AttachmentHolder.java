// Stand-in for NeoForge's AttachmentHolder: the base that chunks (and any other holder) extend to keep data attachments (see README).
package net.neoforged.neoforge.attachment;

import java.util.LinkedHashMap;
import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

public abstract class AttachmentHolder implements IAttachmentHolder {
    public static final String ATTACHMENTS_NBT_KEY = "neoforge:attachments";

    private final Map<AttachmentType<?>, Object> attachments = new LinkedHashMap<>();

    @Override
    public boolean hasData(AttachmentType<?> type) {
        return attachments.containsKey(type);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getData(AttachmentType<T> type) {
        return (T) attachments.computeIfAbsent(type, t -> type.createDefault());
    }

    @SuppressWarnings("unchecked")
    @Nullable
    @Override
    public <T> T setData(AttachmentType<T> type, T data) {
        return (T) attachments.put(type, data);
    }

    @SuppressWarnings("unchecked")
    @Nullable
    @Override
    public <T> T removeData(AttachmentType<T> type) {
        return (T) attachments.remove(type);
    }

    /** Saves the attachments that have a codec, by their registered id; null when there are none. */
    @SuppressWarnings("unchecked")
    @Nullable
    public CompoundTag serializeAttachments(HolderLookup.Provider provider) {
        CompoundTag out = new CompoundTag();
        // The provider is ignored here and values are encoded with plain NbtOps, unlike NeoForge,
        // which passes the provider to the attachment's serializer. A value whose encoding fails
        // is left out without any error.
        attachments.forEach((type, value) -> {
            ResourceLocation id = NeoForgeRegistries.ATTACHMENT_TYPES.getKey(type);
            if (type.codec() != null && id != null) {
                ((AttachmentType<Object>) type).codec().encodeStart(NbtOps.INSTANCE, value)
                        .ifSuccess(tag -> out.put(id.toString(), tag));
            }
        });
        return out.isEmpty() ? null : out;
    }

    /** Reads attachments saved by serializeAttachments; unknown ids are skipped. */
    @SuppressWarnings("unchecked")
    public void deserializeAttachments(HolderLookup.Provider provider, CompoundTag tag) {
        for (String key : tag.getAllKeys()) {
            ResourceLocation id = ResourceLocation.tryParse(key);
            AttachmentType<Object> type = id == null ? null : (AttachmentType<Object>) NeoForgeRegistries.ATTACHMENT_TYPES.get(id);
            if (type != null && type.codec() != null) {
                Tag value = tag.get(key);
                type.codec().parse(NbtOps.INSTANCE, value).ifSuccess(v -> attachments.put(type, v));
            }
        }
    }
}
