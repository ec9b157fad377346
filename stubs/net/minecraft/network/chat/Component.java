// Stand-in for Minecraft's Component (chat text): plain, only what the mod calls (see README).
package net.minecraft.network.chat;

import com.mojang.brigadier.Message;
import java.util.List;
import javax.annotation.Nullable;
import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.TranslatableContents;

public interface Component extends Message, FormattedText {
    Style getStyle();

    ComponentContents getContents();

    List<Component> getSiblings();

    // The plain text: the contents, then each sibling in order.
    @Override
    default String getString() {
        StringBuilder out = new StringBuilder();
        this.appendString(out);
        return out.toString();
    }

    default String getString(int maxLength) {
        String text = this.getString();
        return text.length() <= maxLength ? text : text.substring(0, maxLength);
    }

    private void appendString(StringBuilder out) {
        this.getContents().appendPlainText(out);
        for (Component sibling : this.getSiblings()) {
            sibling.appendString(out);
        }
    }

    default MutableComponent plainCopy() {
        return MutableComponent.create(this.getContents());
    }

    default MutableComponent copy() {
        MutableComponent copy = MutableComponent.create(this.getContents()).setStyle(this.getStyle());
        for (Component sibling : this.getSiblings()) {
            copy.append(sibling);
        }
        return copy;
    }

    static Component nullToEmpty(@Nullable String text) {
        return text != null ? literal(text) : empty();
    }

    static MutableComponent literal(String text) {
        return MutableComponent.create(PlainTextContents.create(text));
    }

    static MutableComponent translatable(String key) {
        return MutableComponent.create(new TranslatableContents(key, null, TranslatableContents.NO_ARGS));
    }

    static MutableComponent translatable(String key, Object... args) {
        return MutableComponent.create(new TranslatableContents(key, null, args));
    }

    static MutableComponent translatableWithFallback(String key, @Nullable String fallback) {
        return MutableComponent.create(new TranslatableContents(key, fallback, TranslatableContents.NO_ARGS));
    }

    static MutableComponent translatableWithFallback(String key, @Nullable String fallback, Object... args) {
        return MutableComponent.create(new TranslatableContents(key, fallback, args));
    }

    static MutableComponent empty() {
        return MutableComponent.create(PlainTextContents.EMPTY);
    }
}
