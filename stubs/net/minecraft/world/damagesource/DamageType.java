// Stand-in for Minecraft's DamageType: plain, only what the mod calls (see README).
package net.minecraft.world.damagesource;

public record DamageType(String msgId, float exhaustion) {
}
