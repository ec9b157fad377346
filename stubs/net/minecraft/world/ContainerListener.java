// Stand-in for Minecraft's ContainerListener: told when a SimpleContainer changes (see README).
package net.minecraft.world;

public interface ContainerListener {
    void containerChanged(Container container);
}
