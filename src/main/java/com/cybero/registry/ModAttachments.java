/*
 * Creates one saved boolean data attachment and puts it in a deferred register under the
 * "sundered_realms" namespace. Calling register attaches that register to the mod event bus so the
 * attachment type is created during registration.
 */
package com.cybero.registry;

import com.mojang.serialization.Codec;

import java.util.function.Supplier;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

public final class ModAttachments {

    /**
     * Only collects entries; none exists until register(modEventBus) has run.
     */
    public static final DeferredRegister<AttachmentType<?>> ATTACHMENT_TYPES =
            DeferredRegister.create(NeoForgeRegistries.Keys.ATTACHMENT_TYPES, "sundered_realms");

    /** Whether the town's trees have been cleared; defaults to false and is saved. */
    public static final Supplier<AttachmentType<Boolean>> TOWN_TREES_CLEARED =
            ATTACHMENT_TYPES.register("town_trees_cleared",
                    () -> AttachmentType.builder(() -> false)
                            .serialize(Codec.BOOL)
                            .build());

    private ModAttachments() {}

    /**
     * Call this once with the mod event bus during mod construction, or TOWN_TREES_CLEARED has no
     * registered type behind it.
     */
    public static void register(IEventBus modEventBus) {
        ATTACHMENT_TYPES.register(modEventBus);
    }
}
