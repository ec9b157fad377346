// Stand-in for Minecraft's MutableComponent: contents, a style and appended siblings (see README).
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;
import net.minecraft.ChatFormatting;

public class MutableComponent implements Component {
    private final ComponentContents contents;
    private final List<Component> siblings;
    private Style style;

    MutableComponent(ComponentContents contents, List<Component> siblings, Style style) {
        this.contents = contents;
        this.siblings = siblings;
        this.style = style;
    }

    public static MutableComponent create(ComponentContents contents) {
        return new MutableComponent(contents, new ArrayList<>(), Style.EMPTY);
    }

    @Override
    public ComponentContents getContents() {
        return this.contents;
    }

    @Override
    public List<Component> getSiblings() {
        return this.siblings;
    }

    public MutableComponent setStyle(Style style) {
        this.style = style;
        return this;
    }

    @Override
    public Style getStyle() {
        return this.style;
    }

    public MutableComponent append(String text) {
        return text.isEmpty() ? this : this.append(Component.literal(text));
    }

    public MutableComponent append(Component sibling) {
        this.siblings.add(sibling);
        return this;
    }

    public MutableComponent withStyle(UnaryOperator<Style> modifier) {
        return this.setStyle(modifier.apply(this.getStyle()));
    }

    public MutableComponent withStyle(Style style) {
        return this.setStyle(style.applyTo(this.getStyle()));
    }

    public MutableComponent withStyle(ChatFormatting... formats) {
        return this.setStyle(this.getStyle().applyFormats(formats));
    }

    public MutableComponent withStyle(ChatFormatting format) {
        return this.setStyle(this.getStyle().applyFormat(format));
    }

    public MutableComponent withColor(int rgb) {
        return this.setStyle(this.getStyle().withColor(rgb));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        return o instanceof MutableComponent other && this.contents.equals(other.contents) && this.style.equals(other.style)
                && this.siblings.equals(other.siblings);
    }

    @Override
    public int hashCode() {
        int h = this.contents.hashCode();
        h = 31 * h + this.style.hashCode();
        return 31 * h + this.siblings.hashCode();
    }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder(this.contents.toString());
        if (!this.style.isEmpty()) {
            out.append("[style=").append(this.style).append(']');
        }
        if (!this.siblings.isEmpty()) {
            out.append("[siblings=").append(this.siblings).append(']');
        }
        return out.toString();
    }
}
