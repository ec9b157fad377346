// Stand-in for Minecraft's Position: plain, only what the mod calls (see README).
package net.minecraft.core;

public interface Position {
    double x();

    double y();

    double z();
}
