// Stand-in for Minecraft's SpawnGroupData: plain, only what the mod calls (see README).
package net.minecraft.world.entity;

public interface SpawnGroupData {
}
