// Stand-in for Minecraft's Unit: plain, only what the mod calls (see README).
package net.minecraft.util;

public enum Unit {
    INSTANCE
}
