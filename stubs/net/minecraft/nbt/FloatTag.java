// Stand-in for Minecraft's FloatTag: plain (see README).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class FloatTag extends NumericTag {
    private final float data;

    FloatTag(float data) {
        this.data = data;
    }

    /**
     * The result is always a new tag here, while the game's valueOf returns one shared ZERO tag
     * for 0.0F, so compare with equals rather than ==.
     */
    public static FloatTag valueOf(float data) {
        return new FloatTag(data);
    }

    @Override
    public void write(DataOutput output) throws IOException {
        output.writeFloat(this.data);
    }

    @Override
    public byte getId() {
        return TAG_FLOAT;
    }

    @Override
    public FloatTag copy() {
        return this;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof FloatTag other && this.data == other.data;
    }

    @Override
    public int hashCode() {
        return Float.hashCode(this.data);
    }

    @Override
    public String getAsString() {
        return this.data + "f";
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
