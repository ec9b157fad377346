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
 * Tells a client to shake its camera with the given strength for a number of ticks.
 */
public record CameraShakePayload(float strength, int ticks) implements CustomPacketPayload {

    public static final Type<CameraShakePayload> TYPE = new Type<>(CybeRo.id("camera_shake"));

    public static final StreamCodec<ByteBuf, CameraShakePayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.FLOAT, CameraShakePayload::strength,
            ByteBufCodecs.VAR_INT, CameraShakePayload::ticks,
            CameraShakePayload::new);

    @Override
    public Type<CameraShakePayload> type() {
        return TYPE;
    }

    /**
     * Shakes everyone standing inside {@code radius}, harder the closer they are.
     * Shakes weaker than 0.05 are not sent.
     */
    public static void around(ServerLevel level, Vec3 center, double radius, float strength, int ticks) {
        for (ServerPlayer player : level.players()) {
            double distance = player.position().distanceTo(center);
            // Strength falls off linearly to zero at the radius; e.g. strength 1 at half the
            // radius gives 0.5.
            float felt = strength * (float) (1.0 - distance / radius);
            // This also drops players at or beyond the radius, where felt is zero or negative.
            if (felt > 0.05F) {
                ModNetwork.send(player, new CameraShakePayload(felt, ticks));
            }
        }
    }
}
