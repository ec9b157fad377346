// Stand-in for Minecraft's Font: text widths from a fixed advance per character; no glyphs are drawn (see README).
package net.minecraft.client.gui;

import net.minecraft.network.chat.FormattedText;

public class Font {
    /** The default font's line height in GUI pixels. */
    public final int lineHeight = 9;
    // The stand-in has no glyph sheet: most default-font glyphs advance 6 pixels (5 wide plus 1 of spacing).
    private static final int ADVANCE = 6;

    public int width(String text) {
        return text.codePointCount(0, text.length()) * ADVANCE;
    }

    public int width(FormattedText text) {
        return width(text.getString());
    }
}
