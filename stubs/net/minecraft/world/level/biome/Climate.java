// Stand-in for Minecraft's Climate: plain, only what the mod calls (see README).
package net.minecraft.world.level.biome;

/** Climate sampling. The climate noises are not rebuilt: a sampler only carries the seed it was made for. */
public final class Climate {
    private Climate() {
    }

    public static Sampler empty() {
        return new Sampler(0L);
    }

    public record Sampler(long seed) {
    }
}
