// Stand-in for Minecraft's LongTag: plain (see README).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class LongTag extends NumericTag {
    private final long data;

    LongTag(long data) {
        this.data = data;
    }

    /**
     * The result is always a new tag here, while the game's valueOf returns cached tags for -128
     * to 1024, so compare with equals rather than ==.
     */
    public static LongTag valueOf(long data) {
        return new LongTag(data);
    }

    @Override
    public void write(DataOutput output) throws IOException {
        output.writeLong(this.data);
    }

    @Override
    public byte getId() {
        return TAG_LONG;
    }

    @Override
    public LongTag copy() {
        return this;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof LongTag other && this.data == other.data;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(this.data);
    }

    @Override
    public String getAsString() {
        return this.data + "L";
    }

    @Override
    public long getAsLong() {
        return (long) this.data;
    }

    @Override
    public int getAsInt() {
        return (int) this.data;
    }

    @Override
    public short getAsShort() {
        return (short) ((int) this.data);
    }

    @Override
    public byte getAsByte() {
        return (byte) ((int) this.data);
    }

    @Override
    public double getAsDouble() {
        return (double) this.data;
    }

    @Override
    public float getAsFloat() {
        return (float) this.data;
    }

    @Override
    public Number getAsNumber() {
        return this.data;
    }
}
