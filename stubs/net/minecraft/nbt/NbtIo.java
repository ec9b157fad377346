// Stand-in for Minecraft's NbtIo: the game's binary NBT format (named root compound, optionally gzipped) (see README).
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class NbtIo {
    public static CompoundTag readCompressed(Path path, NbtAccounter accounter) throws IOException {
        try (InputStream in = Files.newInputStream(path)) {
            return readCompressed(in, accounter);
        }
    }

    public static CompoundTag readCompressed(InputStream in, NbtAccounter accounter) throws IOException {
        DataInputStream data = new DataInputStream(new BufferedInputStream(new GZIPInputStream(in)));
        return read(data, accounter);
    }

    public static void writeCompressed(CompoundTag tag, Path path) throws IOException {
        try (OutputStream out = Files.newOutputStream(path, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING,
                StandardOpenOption.WRITE)) {
            writeCompressed(tag, out);
        }
    }

    public static void writeCompressed(CompoundTag tag, OutputStream out) throws IOException {
        DataOutputStream data = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(out)));
        write(tag, data);
        data.close();
    }

    public static void write(CompoundTag tag, Path path) throws IOException {
        try (DataOutputStream data = new DataOutputStream(new BufferedOutputStream(Files.newOutputStream(path)))) {
            write(tag, data);
        }
    }

    public static CompoundTag read(Path path) throws IOException {
        if (!Files.exists(path)) {
            return null;
        }
        try (DataInputStream data = new DataInputStream(new BufferedInputStream(Files.newInputStream(path)))) {
            return read(data, NbtAccounter.unlimitedHeap());
        }
    }

    public static CompoundTag read(DataInput input) throws IOException {
        return read(input, NbtAccounter.unlimitedHeap());
    }

    public static CompoundTag read(DataInput input, NbtAccounter accounter) throws IOException {
        Tag tag = readUnnamedTag(input, accounter);
        if (tag instanceof CompoundTag compound) {
            return compound;
        }
        throw new IOException("Root tag must be a named compound tag");
    }

    public static void write(CompoundTag tag, DataOutput output) throws IOException {
        writeUnnamedTag(tag, output);
    }

    // The root: id, an (empty) name, payload.
    public static void writeUnnamedTag(Tag tag, DataOutput output) throws IOException {
        output.writeByte(tag.getId());
        if (tag.getId() != Tag.TAG_END) {
            output.writeUTF("");
            tag.write(output);
        }
    }

    public static Tag readUnnamedTag(DataInput input, NbtAccounter accounter) throws IOException {
        byte id = input.readByte();
        if (id == Tag.TAG_END) {
            return EndTag.INSTANCE;
        }
        input.readUTF();
        // Any IOException from the payload reaches the caller unchanged here, while the game wraps
        // a failed root read in a crash-report exception.
        return readPayload(id, input, accounter);
    }

    static Tag readPayload(byte id, DataInput input, NbtAccounter accounter) throws IOException {
        switch (id) {
            case Tag.TAG_END:
                return EndTag.INSTANCE;
            case Tag.TAG_BYTE:
                accountFixed(accounter, 9);
                return ByteTag.valueOf(input.readByte());
            case Tag.TAG_SHORT:
                accountFixed(accounter, 10);
                return ShortTag.valueOf(input.readShort());
            case Tag.TAG_INT:
                accountFixed(accounter, 12);
                return IntTag.valueOf(input.readInt());
            case Tag.TAG_LONG:
                accountFixed(accounter, 16);
                return LongTag.valueOf(input.readLong());
            case Tag.TAG_FLOAT:
                accountFixed(accounter, 12);
                return FloatTag.valueOf(input.readFloat());
            case Tag.TAG_DOUBLE:
                accountFixed(accounter, 16);
                return DoubleTag.valueOf(input.readDouble());
            case Tag.TAG_BYTE_ARRAY: {
                accountFixed(accounter, 24);
                int length = input.readInt();
                accounter.accountBytes(length);
                byte[] data = new byte[length];
                input.readFully(data);
                return new ByteArrayTag(data);
            }
            case Tag.TAG_STRING: {
                accountFixed(accounter, 36);
                String s = input.readUTF();
                accounter.accountBytes(2L * s.length());
                return StringTag.valueOf(s);
            }
            case Tag.TAG_LIST: {
                accounter.pushDepth();
                try {
                    accountFixed(accounter, 37);
                    byte type = input.readByte();
                    int length = input.readInt();
                    if (type == Tag.TAG_END && length > 0) {
                        // This stub throws a checked IOException here, while the game throws its
                        // unchecked NbtFormatException for a typeless list that is not empty.
                        throw new IOException("Missing type on ListTag");
                    }
                    accounter.accountBytes(4L * length);
                    List<Tag> list = new ArrayList<>(Math.min(length, 512));
                    for (int i = 0; i < length; i++) {
                        list.add(readPayload(type, input, accounter));
                    }
                    return new ListTag(list, type);
                } finally {
                    accounter.popDepth();
                }
            }
            case Tag.TAG_COMPOUND: {
                accounter.pushDepth();
                try {
                    accountFixed(accounter, 48);
                    Map<String, Tag> map = new HashMap<>();
                    byte type;
                    while ((type = input.readByte()) != Tag.TAG_END) {
                        String key = input.readUTF();
                        accounter.accountBytes(28L + 2L * key.length());
                        Tag tag = readPayload(type, input, accounter);
                        if (map.put(key, tag) == null) {
                            accounter.accountBytes(36L);
                        }
                    }
                    return new CompoundTag(map);
                } finally {
                    accounter.popDepth();
                }
            }
            case Tag.TAG_INT_ARRAY: {
                accountFixed(accounter, 24);
                int length = input.readInt();
                accounter.accountBytes(4L * length);
                int[] data = new int[length];
                for (int i = 0; i < length; i++) {
                    data[i] = input.readInt();
                }
                return new IntArrayTag(data);
            }
            case Tag.TAG_LONG_ARRAY: {
                accountFixed(accounter, 24);
                int length = input.readInt();
                accounter.accountBytes(8L * length);
                long[] data = new long[length];
                for (int i = 0; i < length; i++) {
                    data[i] = input.readLong();
                }
                return new LongArrayTag(data);
            }
            default:
                throw new IOException("Invalid tag id: " + id);
        }
    }

    private static void accountFixed(NbtAccounter accounter, long bytes) {
        accounter.accountBytes(bytes);
    }
}
