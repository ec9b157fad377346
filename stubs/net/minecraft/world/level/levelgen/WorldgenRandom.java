// Stand-in for Minecraft's WorldgenRandom: plain, only what the mod calls (see README).
package net.minecraft.world.level.levelgen;

import javax.annotation.Nullable;

import net.minecraft.util.RandomSource;

/** The game's world-generation random: an LCG reseeded from the world seed and a chunk or region. */
public class WorldgenRandom extends LegacyRandomSource {
    @Nullable
    private final RandomSource source;

    /** Draws from {@code source} (reseeding reseeds it), as the game's wrapper does. */
    public WorldgenRandom(RandomSource source) {
        super(0L);
        this.source = source;
    }

    public WorldgenRandom(long seed) {
        super(seed);
        this.source = null;
    }

    @Override
    public void setSeed(long seed) {
        if (this.source == null) {
            super.setSeed(seed);
        } else {
            this.source.setSeed(seed);
        }
    }

    @Override
    public int next(int bits) {
        if (this.source == null) {
            return super.next(bits);
        }
        if (this.source instanceof LegacyRandomSource legacy) {
            return legacy.next(bits);
        }
        // The game shifts nextLong right by 64 minus bits here; this stub uses nextInt, so
        // non-legacy sources give other values.
        return this.source.nextInt() >>> (32 - bits);
    }

    public long setDecorationSeed(long levelSeed, int minBlockX, int minBlockZ) {
        this.setSeed(levelSeed);
        long a = this.nextLong() | 1L;
        long b = this.nextLong() | 1L;
        long seed = (long) minBlockX * a + (long) minBlockZ * b ^ levelSeed;
        this.setSeed(seed);
        return seed;
    }

    public void setFeatureSeed(long decorationSeed, int index, int decorationStep) {
        this.setSeed(decorationSeed + (long) index + (long) (10000 * decorationStep));
    }

    public void setLargeFeatureSeed(long baseSeed, int chunkX, int chunkZ) {
        this.setSeed(baseSeed);
        long a = this.nextLong();
        long b = this.nextLong();
        this.setSeed((long) chunkX * a ^ (long) chunkZ * b ^ baseSeed);
    }

    public void setLargeFeatureWithSalt(long levelSeed, int regionX, int regionZ, int salt) {
        this.setSeed((long) regionX * 341873128712L + (long) regionZ * 132897987541L + levelSeed + (long) salt);
    }
}
