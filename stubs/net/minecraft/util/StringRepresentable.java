// Stand-in for Minecraft's StringRepresentable (names of enum values in states and saves): plain (see README).
package net.minecraft.util;

public interface StringRepresentable {
    String getSerializedName();
}
