/*
 * A client-bound payload for a kingdom title: a size flag, three text components and a colour,
 * encoded in record order.
 */
package com.cybero.network;

import com.cybero.CybeRo;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * A kingdom title to show on the client: a caption, a name and a line under it, in a colour.
 */
public record KingdomTitlePayload(boolean big, Component caption, Component name, Component under, int color)
        implements CustomPacketPayload {

    public static final Type<KingdomTitlePayload> TYPE = new Type<>(CybeRo.id("kingdom_title"));

    /**
     * Uses RegistryFriendlyByteBuf rather than a plain ByteBuf because the component codec works
     * on that buffer type; the colour is a fixed four-byte INT, not a variable-length integer.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, KingdomTitlePayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.BOOL, KingdomTitlePayload::big,
            ComponentSerialization.TRUSTED_STREAM_CODEC, KingdomTitlePayload::caption,
            ComponentSerialization.TRUSTED_STREAM_CODEC, KingdomTitlePayload::name,
            ComponentSerialization.TRUSTED_STREAM_CODEC, KingdomTitlePayload::under,
            ByteBufCodecs.INT, KingdomTitlePayload::color,
            KingdomTitlePayload::new);

    @Override
    public Type<KingdomTitlePayload> type() {
        return TYPE;
    }
}
