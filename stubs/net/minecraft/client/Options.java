// Stand-in for Minecraft's Options: the client settings the mod reads and sets (see README).
package net.minecraft.client;

public class Options {
    public boolean hideGui;
    public boolean pauseOnLostFocus = true;
    private final OptionInstance<Integer> fov = new OptionInstance<>("options.fov", 70, value -> {
    });

    private final OptionInstance<Integer> renderDistance = new OptionInstance<>("options.renderDistance", 12, value -> {
    });

    public OptionInstance<Integer> fov() {
        return fov;
    }

    public OptionInstance<Integer> renderDistance() {
        return renderDistance;
    }

    /** In chunks. */
    public int getEffectiveRenderDistance() {
        // No server view-distance cap, unlike the game.
        return renderDistance.get();
    }
}
