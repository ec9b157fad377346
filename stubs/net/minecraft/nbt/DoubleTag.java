// Stand-in for Minecraft's DoubleTag: plain (see README).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class DoubleTag extends NumericTag {
    private final double data;

    DoubleTag(double data) {
        this.data = data;
    }

    /**
     * The result is always a new tag here, while the game's valueOf returns one shared ZERO tag
     * for 0.0, so two zero tags match by equals but not always by ==.
     */
    public static DoubleTag valueOf(double data) {
        return new DoubleTag(data);
    }

    @Override
    public void write(DataOutput output) throws IOException {
        output.writeDouble(this.data);
    }

    @Override
    public byte getId() {
        return TAG_DOUBLE;
    }

    @Override
    public DoubleTag copy() {
        return this;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof DoubleTag other && this.data == other.data;
    }

    @Override
    public int hashCode() {
        return Double.hashCode(this.data);
    }

    @Override
    public String getAsString() {
        return this.data + "d";
    }

    @Override
    public long getAsLong() {
        return (long) this.data;
    }

    @Override
    public int getAsInt() {
        return net.minecraft.util.Mth.floor(this.data);
    }

    @Override
    public short getAsShort() {
        return (short) (net.minecraft.util.Mth.floor(this.data));
    }

    @Override
    public byte getAsByte() {
        return (byte) (net.minecraft.util.Mth.floor(this.data));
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
