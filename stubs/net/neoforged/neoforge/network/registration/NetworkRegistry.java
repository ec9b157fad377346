// Stand-in for NeoForge's NetworkRegistry: the payload types registered by mods, with their codecs and handlers (see README).
package net.neoforged.neoforge.network.registration;

import io.netty.buffer.Unpooled;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public final class NetworkRegistry {
    /**
     * The version is stored but never checked in this stub, unlike NeoForge, which compares it
     * with the other side's when connecting.
     */
    record Registration<T extends CustomPacketPayload>(String version, CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler, boolean toClient) {
    }

    private static final Map<ResourceLocation, Registration<?>> PAYLOADS = new LinkedHashMap<>();

    private NetworkRegistry() {
    }

    static synchronized void register(Registration<?> registration) {
        if (PAYLOADS.putIfAbsent(registration.type().id(), registration) != null) {
            throw new IllegalStateException("Payload " + registration.type().id() + " is already registered");
        }
    }

    /** Whether a payload of this kind has a registered channel (a connection's hasChannel answers from it). */
    public static synchronized boolean hasChannel(CustomPacketPayload payload) {
        return PAYLOADS.containsKey(payload.type().id());
    }

    /**
     * Sends a client-bound payload to a player in process: encodes it with its codec, decodes a copy and hands the
     * copy to the handler the mod registered for the client.
     */
    @SuppressWarnings("unchecked")
    public static <T extends CustomPacketPayload> void sendToClient(ServerPlayer player, T payload) {
        Registration<T> reg;
        synchronized (NetworkRegistry.class) {
            reg = (Registration<T>) PAYLOADS.get(payload.type().id());
        }
        if (reg == null) {
            throw new IllegalStateException("Unknown payload " + payload.type().id() + ": it was never registered");
        }
        if (!reg.toClient()) {
            throw new IllegalStateException("Payload " + payload.type().id() + " may not be sent to a client");
        }
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), player.registryAccess());
        reg.codec().encode(buf, payload);
        T copy = reg.codec().decode(buf);
        if (buf.isReadable()) {
            throw new IllegalStateException("Payload " + payload.type().id() + " left " + buf.readableBytes() + " bytes unread");
        }
        reg.handler().handle(copy, new IPayloadContext() {
            @Override
            public CompletableFuture<Void> enqueueWork(Runnable task) {
                try {
                    task.run();
                    return CompletableFuture.completedFuture(null);
                } catch (RuntimeException e) {
                    return CompletableFuture.failedFuture(e);
                }
            }

            @Override
            public Player player() {
                return player;
            }
        });
    }
}
