/*
 * A client-bound payload for a screen shockwave's origin and strength, with a helper that sends it
 * to players closer than a radius, each with strength reduced by distance.
 */
package com.cybero.network;

import com.cybero.CybeRo;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/**
 * Tells a client to start a screen shockwave from a position with the given strength.
 */
public record ShockwavePayload(double x, double y, double z, float strength)
        implements CustomPacketPayload {

    public static final Type<ShockwavePayload> TYPE = new Type<>(CybeRo.id("shockwave"));

    public static final StreamCodec<ByteBuf, ShockwavePayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.DOUBLE, ShockwavePayload::x,
            ByteBufCodecs.DOUBLE, ShockwavePayload::y,
            ByteBufCodecs.DOUBLE, ShockwavePayload::z,
            ByteBufCodecs.FLOAT, ShockwavePayload::strength,
            ShockwavePayload::new);

    @Override
    public Type<ShockwavePayload> type() {
        return TYPE;
    }

    /**
     * Sent to every player within {@code radius}, weaker with distance.
     */
    public static void around(ServerLevel level, Vec3 origin, double radius, float strength) {
        for (ServerPlayer player : level.players()) {
            double distance = player.position().distanceTo(origin);
            // Strength falls linearly to 40% at the edge, so radius 20 and distance 10 give
            // strength * 0.7.
            float felt = strength * (float) (1.0 - 0.6 * distance / radius);
            // The cutoff tests distance, not felt, so strict less-than excludes players exactly at
            // the radius, and a radius of zero or below sends to nobody.
            if (distance < radius) {
                ModNetwork.send(player, new ShockwavePayload(origin.x, origin.y, origin.z, felt));
            }
        }
    }
}
