// Stand-in for Minecraft's Style: colour and the text formats; unset values inherit (see README).
package net.minecraft.network.chat;

import java.util.Objects;
import javax.annotation.Nullable;
import net.minecraft.ChatFormatting;

public class Style {
    public static final Style EMPTY = new Style(null, null, null, null, null, null);
    @Nullable
    final TextColor color;
    @Nullable
    final Boolean bold;
    @Nullable
    final Boolean italic;
    @Nullable
    final Boolean underlined;
    @Nullable
    final Boolean strikethrough;
    @Nullable
    final Boolean obfuscated;

    private Style(@Nullable TextColor color, @Nullable Boolean bold, @Nullable Boolean italic, @Nullable Boolean underlined,
                  @Nullable Boolean strikethrough, @Nullable Boolean obfuscated) {
        this.color = color;
        this.bold = bold;
        this.italic = italic;
        this.underlined = underlined;
        this.strikethrough = strikethrough;
        this.obfuscated = obfuscated;
    }

    private static Style create(@Nullable TextColor color, @Nullable Boolean bold, @Nullable Boolean italic,
                                @Nullable Boolean underlined, @Nullable Boolean strikethrough, @Nullable Boolean obfuscated) {
        if (color == null && bold == null && italic == null && underlined == null && strikethrough == null && obfuscated == null) {
            return EMPTY;
        }
        return new Style(color, bold, italic, underlined, strikethrough, obfuscated);
    }

    @Nullable
    public TextColor getColor() {
        return this.color;
    }

    public boolean isBold() {
        return this.bold == Boolean.TRUE;
    }

    public boolean isItalic() {
        return this.italic == Boolean.TRUE;
    }

    public boolean isUnderlined() {
        return this.underlined == Boolean.TRUE;
    }

    public boolean isStrikethrough() {
        return this.strikethrough == Boolean.TRUE;
    }

    public boolean isObfuscated() {
        return this.obfuscated == Boolean.TRUE;
    }

    public boolean isEmpty() {
        return this == EMPTY;
    }

    public Style withColor(@Nullable TextColor color) {
        return Objects.equals(this.color, color) ? this
                : create(color, this.bold, this.italic, this.underlined, this.strikethrough, this.obfuscated);
    }

    public Style withColor(@Nullable ChatFormatting formatting) {
        return this.withColor(formatting != null ? TextColor.fromLegacyFormat(formatting) : null);
    }

    public Style withColor(int rgb) {
        return this.withColor(TextColor.fromRgb(rgb));
    }

    public Style withBold(@Nullable Boolean bold) {
        return Objects.equals(this.bold, bold) ? this
                : create(this.color, bold, this.italic, this.underlined, this.strikethrough, this.obfuscated);
    }

    public Style withItalic(@Nullable Boolean italic) {
        return Objects.equals(this.italic, italic) ? this
                : create(this.color, this.bold, italic, this.underlined, this.strikethrough, this.obfuscated);
    }

    public Style withUnderlined(@Nullable Boolean underlined) {
        return Objects.equals(this.underlined, underlined) ? this
                : create(this.color, this.bold, this.italic, underlined, this.strikethrough, this.obfuscated);
    }

    public Style withStrikethrough(@Nullable Boolean strikethrough) {
        return Objects.equals(this.strikethrough, strikethrough) ? this
                : create(this.color, this.bold, this.italic, this.underlined, strikethrough, this.obfuscated);
    }

    public Style withObfuscated(@Nullable Boolean obfuscated) {
        return Objects.equals(this.obfuscated, obfuscated) ? this
                : create(this.color, this.bold, this.italic, this.underlined, this.strikethrough, obfuscated);
    }

    // A colour replaces the colour; a format turns on; RESET clears everything.
    public Style applyFormat(ChatFormatting formatting) {
        TextColor color = this.color;
        Boolean bold = this.bold;
        Boolean italic = this.italic;
        Boolean underlined = this.underlined;
        Boolean strikethrough = this.strikethrough;
        Boolean obfuscated = this.obfuscated;
        switch (formatting) {
            case OBFUSCATED -> obfuscated = true;
            case BOLD -> bold = true;
            case STRIKETHROUGH -> strikethrough = true;
            case UNDERLINE -> underlined = true;
            case ITALIC -> italic = true;
            case RESET -> {
                return EMPTY;
            }
            default -> color = TextColor.fromLegacyFormat(formatting);
        }
        return create(color, bold, italic, underlined, strikethrough, obfuscated);
    }

    public Style applyFormats(ChatFormatting... formats) {
        Style style = this;
        for (ChatFormatting formatting : formats) {
            style = style.applyFormat(formatting);
        }
        return style;
    }

    // This style over the parent: values this style leaves unset come from the parent.
    public Style applyTo(Style parent) {
        if (this == EMPTY) {
            return parent;
        }
        if (parent == EMPTY) {
            return this;
        }
        return create(this.color != null ? this.color : parent.color,
                this.bold != null ? this.bold : parent.bold,
                this.italic != null ? this.italic : parent.italic,
                this.underlined != null ? this.underlined : parent.underlined,
                this.strikethrough != null ? this.strikethrough : parent.strikethrough,
                this.obfuscated != null ? this.obfuscated : parent.obfuscated);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        return o instanceof Style other && Objects.equals(this.color, other.color) && Objects.equals(this.bold, other.bold)
                && Objects.equals(this.italic, other.italic) && Objects.equals(this.underlined, other.underlined)
                && Objects.equals(this.strikethrough, other.strikethrough) && Objects.equals(this.obfuscated, other.obfuscated);
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.color, this.bold, this.italic, this.underlined, this.strikethrough, this.obfuscated);
    }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder("{");
        if (this.color != null) {
            out.append("color=").append(this.color).append(' ');
        }
        if (this.bold != null) {
            out.append("bold=").append(this.bold).append(' ');
        }
        if (this.italic != null) {
            out.append("italic=").append(this.italic).append(' ');
        }
        if (this.underlined != null) {
            out.append("underlined=").append(this.underlined).append(' ');
        }
        if (this.strikethrough != null) {
            out.append("strikethrough=").append(this.strikethrough).append(' ');
        }
        if (this.obfuscated != null) {
            out.append("obfuscated=").append(this.obfuscated).append(' ');
        }
        return out.toString().trim() + "}";
    }
}
