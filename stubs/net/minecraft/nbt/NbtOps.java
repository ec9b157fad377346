// Stand-in for Minecraft's NbtOps: codecs read and write NBT through it (see README).
package net.minecraft.nbt;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.IntStream;
import java.util.stream.LongStream;
import java.util.stream.Stream;

public class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps INSTANCE = new NbtOps();
    // A list whose elements differ in type holds each one wrapped in a compound under this key, as the game does.
    private static final String WRAPPER_MARKER = "";

    protected NbtOps() {
    }

    @Override
    public Tag empty() {
        return EndTag.INSTANCE;
    }

    @Override
    public Tag createNumeric(Number number) {
        return DoubleTag.valueOf(number.doubleValue());
    }

    @Override
    public Tag createByte(byte value) {
        return ByteTag.valueOf(value);
    }

    @Override
    public Tag createShort(short value) {
        return ShortTag.valueOf(value);
    }

    @Override
    public Tag createInt(int value) {
        return IntTag.valueOf(value);
    }

    @Override
    public Tag createLong(long value) {
        return LongTag.valueOf(value);
    }

    @Override
    public Tag createFloat(float value) {
        return FloatTag.valueOf(value);
    }

    @Override
    public Tag createDouble(double value) {
        return DoubleTag.valueOf(value);
    }

    @Override
    public Tag createBoolean(boolean value) {
        return ByteTag.valueOf(value);
    }

    @Override
    public Tag createString(String value) {
        return StringTag.valueOf(value);
    }

    /**
     * A stream whose elements are all ByteTag, IntTag or LongTag still becomes a ListTag here,
     * while the game's NbtOps packs it into a ByteArrayTag, IntArrayTag or LongArrayTag.
     */
    @Override
    public Tag createList(Stream<Tag> input) {
        List<Tag> elements = input.toList();
        ListTag list = new ListTag();
        boolean mixed = elements.stream().map(Tag::getId).distinct().count() > 1;
        for (Tag tag : elements) {
            if (mixed) {
                list.add(wrapElement(tag));
            } else {
                list.add(tag);
            }
        }
        return list;
    }

    private static CompoundTag wrapElement(Tag tag) {
        if (tag instanceof CompoundTag compound && !(compound.size() == 1 && compound.contains(WRAPPER_MARKER))) {
            return compound;
        }
        CompoundTag wrapper = new CompoundTag();
        wrapper.put(WRAPPER_MARKER, tag);
        return wrapper;
    }

    private static Tag unwrapElement(Tag tag) {
        if (tag instanceof CompoundTag compound && compound.size() == 1) {
            Tag inner = compound.get(WRAPPER_MARKER);
            if (inner != null) {
                return inner;
            }
        }
        return tag;
    }

    @Override
    public Tag createMap(Stream<Pair<Tag, Tag>> map) {
        CompoundTag tag = new CompoundTag();
        map.forEach(pair -> tag.put(pair.getFirst().getAsString(), pair.getSecond()));
        return tag;
    }

    @Override
    public DataResult<Number> getNumberValue(Tag input) {
        return input instanceof NumericTag numeric ? DataResult.success(numeric.getAsNumber())
                : DataResult.error(() -> "Not a number: " + input);
    }

    @Override
    public DataResult<String> getStringValue(Tag input) {
        return input instanceof StringTag string ? DataResult.success(string.getAsString())
                : DataResult.error(() -> "Not a string: " + input);
    }

    @Override
    public DataResult<Stream<Tag>> getStream(Tag input) {
        if (input instanceof ListTag list) {
            List<Tag> elements = new ArrayList<>(list.size());
            boolean wrapped = list.getElementType() == Tag.TAG_COMPOUND;
            for (Tag tag : list) {
                elements.add(wrapped ? unwrapElement(tag) : tag);
            }
            return DataResult.success(elements.stream());
        }
        if (input instanceof ByteArrayTag array) {
            byte[] data = array.getAsByteArray();
            return DataResult.success(IntStream.range(0, data.length).mapToObj(i -> ByteTag.valueOf(data[i])));
        }
        if (input instanceof IntArrayTag array) {
            return DataResult.success(IntStream.of(array.getAsIntArray()).mapToObj(IntTag::valueOf));
        }
        if (input instanceof LongArrayTag array) {
            return DataResult.success(LongStream.of(array.getAsLongArray()).mapToObj(LongTag::valueOf));
        }
        return DataResult.error(() -> "Not a list: " + input);
    }

    @Override
    public DataResult<Stream<Pair<Tag, Tag>>> getMapValues(Tag input) {
        if (input instanceof CompoundTag compound) {
            List<Pair<Tag, Tag>> entries = new ArrayList<>();
            for (String key : compound.getAllKeys()) {
                entries.add(Pair.of(StringTag.valueOf(key), compound.get(key)));
            }
            return DataResult.success(entries.stream());
        }
        return DataResult.error(() -> "Not a map: " + input);
    }

    @Override
    public String toString() {
        return "NBT";
    }
}
