// Stand-in for Minecraft's ComponentContents: what a component says before its style and siblings (see README).
package net.minecraft.network.chat;

public interface ComponentContents {
    // Appends the plain text of these contents (Component.getString walks the tree with it).
    void appendPlainText(StringBuilder out);
}
