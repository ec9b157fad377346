// Stand-in for Minecraft's Control: plain, only what the mod calls (see README).
package net.minecraft.world.entity.ai.control;

public interface Control {
}
