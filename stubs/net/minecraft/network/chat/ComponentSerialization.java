// Stand-in for Minecraft's ComponentSerialization: components really encoded to and decoded from a buffer (see README).
package net.minecraft.network.chat;

import java.util.List;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.network.codec.StreamCodec;

public class ComponentSerialization {
    // The stand-in's own binary layout (the game writes NBT): contents, style, then the siblings.
    public static final StreamCodec<RegistryFriendlyByteBuf, Component> TRUSTED_STREAM_CODEC = new StreamCodec<>() {
        @Override
        public Component decode(RegistryFriendlyByteBuf buf) {
            return readComponent(buf);
        }

        @Override
        public void encode(RegistryFriendlyByteBuf buf, Component value) {
            writeComponent(buf, value);
        }
    };
    public static final StreamCodec<RegistryFriendlyByteBuf, Component> STREAM_CODEC = TRUSTED_STREAM_CODEC;

    private static final int LITERAL = 0;
    private static final int TRANSLATABLE = 1;
    private static final int ARG_COMPONENT = 0;
    private static final int ARG_STRING = 1;
    private static final int ARG_INT = 2;
    private static final int ARG_LONG = 3;
    private static final int ARG_FLOAT = 4;
    private static final int ARG_DOUBLE = 5;
    private static final int ARG_BOOLEAN = 6;

    private static void writeComponent(RegistryFriendlyByteBuf buf, Component component) {
        ComponentContents contents = component.getContents();
        if (contents instanceof TranslatableContents translatable) {
            buf.writeByte(TRANSLATABLE);
            buf.writeUtf(translatable.getKey());
            buf.writeBoolean(translatable.getFallback() != null);
            if (translatable.getFallback() != null) {
                buf.writeUtf(translatable.getFallback());
            }
            Object[] args = translatable.getArgs();
            buf.writeVarInt(args.length);
            for (Object arg : args) {
                writeArg(buf, arg);
            }
        } else {
            StringBuilder text = new StringBuilder();
            contents.appendPlainText(text);
            buf.writeByte(LITERAL);
            buf.writeUtf(text.toString());
        }
        writeStyle(buf, component.getStyle());
        List<Component> siblings = component.getSiblings();
        buf.writeVarInt(siblings.size());
        for (Component sibling : siblings) {
            writeComponent(buf, sibling);
        }
    }

    private static MutableComponent readComponent(RegistryFriendlyByteBuf buf) {
        int kind = buf.readByte();
        MutableComponent component;
        if (kind == TRANSLATABLE) {
            String key = buf.readUtf();
            String fallback = buf.readBoolean() ? buf.readUtf() : null;
            int count = buf.readVarInt();
            Object[] args = count == 0 ? TranslatableContents.NO_ARGS : new Object[count];
            for (int i = 0; i < count; i++) {
                args[i] = readArg(buf);
            }
            component = MutableComponent.create(new TranslatableContents(key, fallback, args));
        } else if (kind == LITERAL) {
            component = MutableComponent.create(PlainTextContents.create(buf.readUtf()));
        } else {
            throw new IllegalStateException("Unknown component contents " + kind);
        }
        component.setStyle(readStyle(buf));
        int siblings = buf.readVarInt();
        for (int i = 0; i < siblings; i++) {
            component.append(readComponent(buf));
        }
        return component;
    }

    private static void writeArg(RegistryFriendlyByteBuf buf, Object arg) {
        if (arg instanceof Component component) {
            buf.writeByte(ARG_COMPONENT);
            writeComponent(buf, component);
        } else if (arg instanceof Integer || arg instanceof Short || arg instanceof Byte) {
            buf.writeByte(ARG_INT);
            buf.writeInt(((Number) arg).intValue());
        } else if (arg instanceof Long l) {
            buf.writeByte(ARG_LONG);
            buf.writeLong(l);
        } else if (arg instanceof Float f) {
            buf.writeByte(ARG_FLOAT);
            buf.writeFloat(f);
        } else if (arg instanceof Double d) {
            buf.writeByte(ARG_DOUBLE);
            buf.writeDouble(d);
        } else if (arg instanceof Boolean b) {
            buf.writeByte(ARG_BOOLEAN);
            buf.writeBoolean(b);
        } else {
            buf.writeByte(ARG_STRING);
            buf.writeUtf(String.valueOf(arg));
        }
    }

    private static Object readArg(RegistryFriendlyByteBuf buf) {
        int kind = buf.readByte();
        return switch (kind) {
            case ARG_COMPONENT -> readComponent(buf);
            case ARG_STRING -> buf.readUtf();
            case ARG_INT -> buf.readInt();
            case ARG_LONG -> buf.readLong();
            case ARG_FLOAT -> buf.readFloat();
            case ARG_DOUBLE -> buf.readDouble();
            case ARG_BOOLEAN -> buf.readBoolean();
            default -> throw new IllegalStateException("Unknown component argument " + kind);
        };
    }

    // Each optional value: 0 unset, 1 false, 2 true; the colour as a flag and its rgb.
    private static void writeStyle(RegistryFriendlyByteBuf buf, Style style) {
        TextColor color = style.getColor();
        buf.writeBoolean(color != null);
        if (color != null) {
            buf.writeUtf(color.serialize());
            buf.writeInt(color.getValue());
        }
        writeFlag(buf, style.bold);
        writeFlag(buf, style.italic);
        writeFlag(buf, style.underlined);
        writeFlag(buf, style.strikethrough);
        writeFlag(buf, style.obfuscated);
    }

    private static Style readStyle(RegistryFriendlyByteBuf buf) {
        Style style = Style.EMPTY;
        if (buf.readBoolean()) {
            String name = buf.readUtf();
            int rgb = buf.readInt();
            net.minecraft.ChatFormatting named = net.minecraft.ChatFormatting.getByName(name);
            style = style.withColor(named != null && named.isColor() ? TextColor.fromLegacyFormat(named) : TextColor.fromRgb(rgb));
        }
        return style.withBold(readFlag(buf)).withItalic(readFlag(buf)).withUnderlined(readFlag(buf))
                .withStrikethrough(readFlag(buf)).withObfuscated(readFlag(buf));
    }

    private static void writeFlag(RegistryFriendlyByteBuf buf, Boolean flag) {
        buf.writeByte(flag == null ? 0 : flag ? 2 : 1);
    }

    private static Boolean readFlag(RegistryFriendlyByteBuf buf) {
        int value = buf.readByte();
        return value == 0 ? null : value == 2;
    }
}
