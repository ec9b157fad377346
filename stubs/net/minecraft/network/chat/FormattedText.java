// Stand-in for Minecraft's FormattedText (text that can be measured and drawn): plain (see README).
package net.minecraft.network.chat;

public interface FormattedText {
    String getString();
}
