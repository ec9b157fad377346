// Stand-in for Minecraft's ListTag: a list of tags of one type, as the game keeps it (see README).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> list;
    private byte type;

    public ListTag() {
        this(new ArrayList<>(), (byte) 0);
    }

    ListTag(List<Tag> list, byte type) {
        this.list = list;
        this.type = type;
    }

    @Override
    public void write(DataOutput output) throws IOException {
        this.type = this.list.isEmpty() ? 0 : this.list.get(0).getId();
        output.writeByte(this.type);
        output.writeInt(this.list.size());
        for (Tag tag : this.list) {
            tag.write(output);
        }
    }

    @Override
    public byte getId() {
        return TAG_LIST;
    }

    public byte getElementType() {
        return this.type;
    }

    private boolean updateType(Tag tag) {
        if (tag.getId() == TAG_END) {
            return false;
        }
        if (this.type == 0) {
            this.type = tag.getId();
            return true;
        }
        return this.type == tag.getId();
    }

    @Override
    public Tag set(int index, Tag tag) {
        Tag old = this.get(index);
        if (!this.setTag(index, tag)) {
            throw new UnsupportedOperationException(String.format(Locale.ROOT, "Trying to add tag of type %d to list of %d", tag.getId(), this.type));
        }
        return old;
    }

    @Override
    public void add(int index, Tag tag) {
        if (!this.addTag(index, tag)) {
            throw new UnsupportedOperationException(String.format(Locale.ROOT, "Trying to add tag of type %d to list of %d", tag.getId(), this.type));
        }
    }

    public boolean setTag(int index, Tag tag) {
        if (this.updateType(tag)) {
            this.list.set(index, tag);
            return true;
        }
        return false;
    }

    public boolean addTag(int index, Tag tag) {
        if (this.updateType(tag)) {
            this.list.add(index, tag);
            return true;
        }
        return false;
    }

    @Override
    public Tag remove(int index) {
        Tag old = this.list.remove(index);
        if (this.list.isEmpty()) {
            this.type = 0;
        }
        return old;
    }

    @Override
    public Tag get(int index) {
        return this.list.get(index);
    }

    @Override
    public int size() {
        return this.list.size();
    }

    @Override
    public boolean isEmpty() {
        return this.list.isEmpty();
    }

    @Override
    public void clear() {
        this.list.clear();
        this.type = 0;
    }

    public CompoundTag getCompound(int index) {
        if (index >= 0 && index < this.list.size() && this.list.get(index) instanceof CompoundTag tag) {
            return tag;
        }
        return new CompoundTag();
    }

    public ListTag getList(int index) {
        if (index >= 0 && index < this.list.size() && this.list.get(index) instanceof ListTag tag) {
            return tag;
        }
        return new ListTag();
    }

    public short getShort(int index) {
        if (index >= 0 && index < this.list.size() && this.list.get(index) instanceof ShortTag tag) {
            return tag.getAsShort();
        }
        return 0;
    }

    public int getInt(int index) {
        if (index >= 0 && index < this.list.size() && this.list.get(index) instanceof IntTag tag) {
            return tag.getAsInt();
        }
        return 0;
    }

    public int[] getIntArray(int index) {
        if (index >= 0 && index < this.list.size() && this.list.get(index) instanceof IntArrayTag tag) {
            return tag.getAsIntArray();
        }
        return new int[0];
    }

    public long[] getLongArray(int index) {
        if (index >= 0 && index < this.list.size() && this.list.get(index) instanceof LongArrayTag tag) {
            return tag.getAsLongArray();
        }
        return new long[0];
    }

    public double getDouble(int index) {
        if (index >= 0 && index < this.list.size() && this.list.get(index) instanceof DoubleTag tag) {
            return tag.getAsDouble();
        }
        return 0.0;
    }

    public float getFloat(int index) {
        if (index >= 0 && index < this.list.size() && this.list.get(index) instanceof FloatTag tag) {
            return tag.getAsFloat();
        }
        return 0.0F;
    }

    public String getString(int index) {
        if (index >= 0 && index < this.list.size()) {
            Tag tag = this.list.get(index);
            return tag.getId() == TAG_STRING ? tag.getAsString() : tag.toString();
        }
        return "";
    }

    @Override
    public ListTag copy() {
        List<Tag> copied = new ArrayList<>(this.list.size());
        for (Tag tag : this.list) {
            copied.add(tag.copy());
        }
        return new ListTag(copied, this.type);
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof ListTag other && this.list.equals(other.list);
    }

    @Override
    public int hashCode() {
        return this.list.hashCode();
    }

    @Override
    public String getAsString() {
        StringBuilder out = new StringBuilder("[");
        for (int i = 0; i < this.list.size(); i++) {
            if (i != 0) {
                out.append(',');
            }
            out.append(this.list.get(i).toString());
        }
        return out.append(']').toString();
    }

    @Override
    public String toString() {
        return this.getAsString();
    }
}
