// Stand-in for Minecraft's ParticleOptions: plain, only what the mod calls (see README).
package net.minecraft.core.particles;

public interface ParticleOptions {
    ParticleType<?> getType();
}
