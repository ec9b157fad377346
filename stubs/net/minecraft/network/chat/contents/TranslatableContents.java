// Stand-in for Minecraft's TranslatableContents: a translation key and its arguments (see README).
package net.minecraft.network.chat.contents;

import java.util.Arrays;
import java.util.Objects;
import javax.annotation.Nullable;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;

public class TranslatableContents implements ComponentContents {
    public static final Object[] NO_ARGS = new Object[0];
    private final String key;
    @Nullable
    private final String fallback;
    private final Object[] args;

    public TranslatableContents(String key, @Nullable String fallback, Object[] args) {
        this.key = key;
        this.fallback = fallback;
        this.args = args;
    }

    public String getKey() {
        return this.key;
    }

    @Nullable
    public String getFallback() {
        return this.fallback;
    }

    public Object[] getArgs() {
        return this.args;
    }

    // No language files are loaded, so the text is the fallback or else the key, with %s and %n$s filled in
    // from the arguments; a key without placeholders reads as the key itself, as in the game.
    @Override
    public void appendPlainText(StringBuilder out) {
        String format = this.fallback != null ? this.fallback : this.key;
        StringBuilder text = new StringBuilder();
        int next = 0;
        int i = 0;
        while (i < format.length()) {
            char c = format.charAt(i);
            // A % at the very end is kept as text here; the game rejects it as a bad format and
            // shows the whole string unformatted.
            if (c != '%' || i + 1 >= format.length()) {
                text.append(c);
                i++;
                continue;
            }
            char d = format.charAt(i + 1);
            if (d == '%') {
                text.append('%');
                i += 2;
            } else if (d == 's') {
                appendArg(text, next++);
                i += 2;
            } else {
                int j = i + 1;
                while (j < format.length() && Character.isDigit(format.charAt(j))) {
                    j++;
                }
                if (j > i + 1 && j + 1 < format.length() && format.charAt(j) == '$' && format.charAt(j + 1) == 's') {
                    appendArg(text, Integer.parseInt(format.substring(i + 1, j)) - 1);
                    i = j + 2;
                } else {
                    out.append(format);
                    return;
                }
            }
        }
        out.append(text);
    }

    private void appendArg(StringBuilder text, int index) {
        // An argument index out of range adds nothing here; the game instead shows the whole
        // format string unformatted.
        if (index < 0 || index >= this.args.length) {
            return;
        }
        Object arg = this.args[index];
        text.append(arg instanceof Component component ? component.getString() : String.valueOf(arg));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        return o instanceof TranslatableContents other && Objects.equals(this.key, other.key)
                && Objects.equals(this.fallback, other.fallback) && Arrays.equals(this.args, other.args);
    }

    @Override
    public int hashCode() {
        int h = Objects.hashCode(this.key);
        h = 31 * h + Objects.hashCode(this.fallback);
        return 31 * h + Arrays.hashCode(this.args);
    }

    @Override
    public String toString() {
        return "translation{key='" + this.key + "'" + (this.fallback != null ? ", fallback='" + this.fallback + "'" : "")
                + ", args=" + Arrays.toString(this.args) + "}";
    }
}
