// Stand-in for Minecraft's LightLayer: sky or block light (see README).
package net.minecraft.world.level;

public enum LightLayer {
    SKY,
    BLOCK
}
