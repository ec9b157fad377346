/*
 * A client-bound payload carrying a ground wave's origin, radius and strength, plus a helper that
 * sends the same wave to every nearby player; the radius and strength are not scaled by each
 * player's distance.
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
 * Tells a client to start a ground wave at a position with the given radius and strength.
 */
public record GroundWavePayload(double x, double y, double z, float radius, float strength)
        implements CustomPacketPayload {

    public static final Type<GroundWavePayload> TYPE = new Type<>(CybeRo.id("ground_wave"));

    /**
     * Fields are written in this order, three doubles then two floats, and read back in the same
     * order into the constructor.
     */
    public static final StreamCodec<ByteBuf, GroundWavePayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.DOUBLE, GroundWavePayload::x,
            ByteBufCodecs.DOUBLE, GroundWavePayload::y,
            ByteBufCodecs.DOUBLE, GroundWavePayload::z,
            ByteBufCodecs.FLOAT, GroundWavePayload::radius,
            ByteBufCodecs.FLOAT, GroundWavePayload::strength,
            GroundWavePayload::new);

    @Override
    public Type<GroundWavePayload> type() {
        return TYPE;
    }

    /** Sent to every player within 96 blocks of the origin. */
    public static void around(ServerLevel level, Vec3 origin, float radius, float strength) {
        for (ServerPlayer player : level.players()) {
            // Squared distances avoid a square root: 96 * 96 is 9216, so a player 90 blocks away
            // (8100) gets the wave and one 100 blocks away (10000) does not.
            if (player.position().distanceToSqr(origin) < 96 * 96) {
                ModNetwork.send(player, new GroundWavePayload(origin.x, origin.y, origin.z,
                        radius, strength));
            }
        }
    }
}
