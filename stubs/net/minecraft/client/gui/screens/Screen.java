// Stand-in for Minecraft's Screen: a full-screen menu with a title; not drawn (see README).
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public abstract class Screen {
    protected final Component title;

    protected Screen(Component title) {
        this.title = title;
    }

    public Component getTitle() {
        return title;
    }

    /** Whether single player pauses while the screen is open. */
    public boolean isPauseScreen() {
        return true;
    }

    /**
     * Empty here; the real Screen closes itself.
     */
    public void onClose() {
    }
}
