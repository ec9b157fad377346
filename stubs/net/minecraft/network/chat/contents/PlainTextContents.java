// Stand-in for Minecraft's PlainTextContents (literal text): plain (see README).
package net.minecraft.network.chat.contents;

import net.minecraft.network.chat.ComponentContents;

public interface PlainTextContents extends ComponentContents {
    PlainTextContents EMPTY = new PlainTextContents() {
        @Override
        public String text() {
            return "";
        }

        @Override
        public String toString() {
            return "empty";
        }
    };

    static PlainTextContents create(String text) {
        return text.isEmpty() ? EMPTY : new PlainTextContents.LiteralContents(text);
    }

    String text();

    /**
     * The game reads contents through visit methods; this stub appends the text directly instead.
     */
    @Override
    default void appendPlainText(StringBuilder out) {
        out.append(this.text());
    }

    record LiteralContents(String text) implements PlainTextContents {
        @Override
        public String toString() {
            return "literal{" + this.text + "}";
        }
    }
}
