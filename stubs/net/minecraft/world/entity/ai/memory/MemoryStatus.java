// Stand-in for Minecraft's MemoryStatus: plain, only what the mod calls (see README).
package net.minecraft.world.entity.ai.memory;

public enum MemoryStatus {
    VALUE_PRESENT,
    VALUE_ABSENT,
    REGISTERED
}
