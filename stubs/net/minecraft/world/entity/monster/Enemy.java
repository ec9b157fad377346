// Stand-in for Minecraft's Enemy: plain, only what the mod calls (see README).
package net.minecraft.world.entity.monster;

public interface Enemy {
}
