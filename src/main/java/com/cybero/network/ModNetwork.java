/*
 * Registers the four client-bound payloads under one protocol version and sends them to players;
 * register takes the RegisterPayloadHandlersEvent, and each handler passes the decoded payload to
 * a client effect class.
 */
package com.cybero.network;

import com.cybero.client.CameraShake;
import com.cybero.client.GroundWave;
import com.cybero.client.KingdomTitles;
import com.cybero.client.ScreenShockwave;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Registers the mod's client-bound payloads and sends them to players.
 */
public final class ModNetwork {

    /**
     * Passed to the registrar for all four payloads.
     */
    private static final String VERSION = "1";

    private ModNetwork() {
    }

    /**
     * Sends only if the player's connection has the payload's channel.
     */
    public static void send(ServerPlayer player, CustomPacketPayload payload) {
        // A player without a connection, or whose client did not register this payload's channel,
        // is skipped rather than sent a packet it cannot decode.
        if (player.connection != null && player.connection.hasChannel(payload)) {
            PacketDistributor.sendToPlayer(player, payload);
        }
    }

    public static void register(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar registrar = event.registrar(VERSION);

        // Each handler defers its work with enqueueWork so the client effect runs on the main
        // client thread, not the network thread.
        registrar.playToClient(CameraShakePayload.TYPE,
                CameraShakePayload.STREAM_CODEC,
                (payload, ctx) -> ctx.enqueueWork(() ->
                        CameraShake.add(payload.strength(), payload.ticks())));

        registrar.playToClient(GroundWavePayload.TYPE,
                GroundWavePayload.STREAM_CODEC,
                (payload, ctx) -> ctx.enqueueWork(() ->
                        GroundWave.start(new Vec3(payload.x(), payload.y(), payload.z()),
                                payload.radius(), payload.strength())));

        registrar.playToClient(ShockwavePayload.TYPE,
                ShockwavePayload.STREAM_CODEC,
                (payload, ctx) -> ctx.enqueueWork(() ->
                        ScreenShockwave.start(new Vec3(payload.x(), payload.y(), payload.z()),
                                payload.strength())));

        registrar.playToClient(KingdomTitlePayload.TYPE, KingdomTitlePayload.STREAM_CODEC,
                (payload, ctx) -> ctx.enqueueWork(() -> KingdomTitles.show(payload)));
    }
}
