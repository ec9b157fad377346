// Stand-in for Minecraft's LevelEvent: the level event ids sent with Level.levelEvent (see README).
package net.minecraft.world.level.block;

public class LevelEvent {
    public static final int SOUND_EXTINGUISH_FIRE = 1009;
    public static final int PARTICLES_DESTROY_BLOCK = 2001;
}
