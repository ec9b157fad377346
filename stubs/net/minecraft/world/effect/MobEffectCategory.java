// Stand-in for Minecraft's MobEffectCategory: plain, only what the mod calls (see README).
package net.minecraft.world.effect;

public enum MobEffectCategory {
    BENEFICIAL,
    HARMFUL,
    NEUTRAL
}
