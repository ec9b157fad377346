// Stand-in for Minecraft's TextColor: plain (see README).
package net.minecraft.network.chat;

import java.util.Locale;
import javax.annotation.Nullable;
import net.minecraft.ChatFormatting;

public final class TextColor {
    private final int value;
    @Nullable
    private final String name;

    private TextColor(int value, @Nullable String name) {
        this.value = value & 0xFFFFFF;
        this.name = name;
    }

    @Nullable
    public static TextColor fromLegacyFormat(ChatFormatting formatting) {
        Integer color = formatting.getColor();
        // A new instance is made on each call here; the game returns one cached instance per
        // formatting.
        return color == null ? null : new TextColor(color, formatting.getName());
    }

    public static TextColor fromRgb(int color) {
        return new TextColor(color, null);
    }

    public int getValue() {
        return this.value;
    }

    public String serialize() {
        return this.name != null ? this.name : String.format(Locale.ROOT, "#%06X", this.value);
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof TextColor other && this.value == other.value;
    }

    @Override
    public int hashCode() {
        return Integer.hashCode(this.value);
    }

    @Override
    public String toString() {
        return this.serialize();
    }
}
