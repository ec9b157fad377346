// Stand-in for Minecraft's Overlay: something shown over everything, such as the loading overlay (see README).
package net.minecraft.client.gui.screens;

public abstract class Overlay {
    public boolean isPauseScreen() {
        // The real Overlay returns false here.
        return true;
    }
}
