// Stand-in for Minecraft's InteractionHand: plain, only what the mod calls (see README).
package net.minecraft.world;

public enum InteractionHand {
    MAIN_HAND,
    OFF_HAND
}
