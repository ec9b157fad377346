// Stand-in for Minecraft's LegacyRandomSource: the 48-bit linear congruential generator the game seeds (see README).
package net.minecraft.world.level.levelgen;

import net.minecraft.util.RandomSource;

public class LegacyRandomSource implements RandomSource {
    private static final int MODULUS_BITS = 48;
    private static final long MODULUS_MASK = (1L << MODULUS_BITS) - 1L;
    private static final long MULTIPLIER = 25214903917L;
    private static final long INCREMENT = 11L;
    private long seed;
    private double nextNextGaussian;
    private boolean haveNextNextGaussian;

    public LegacyRandomSource(long seed) {
        this.setSeed(seed);
    }

    @Override
    public RandomSource fork() {
        return new LegacyRandomSource(this.nextLong());
    }

    @Override
    public void setSeed(long seed) {
        this.seed = (seed ^ MULTIPLIER) & MODULUS_MASK;
        this.haveNextNextGaussian = false;
    }

    /**
     * A plain field update: the game's generator swaps the seed atomically and throws when two
     * threads use it at once, while here such calls go unchecked.
     */
    public int next(int bits) {
        long s = this.seed * MULTIPLIER + INCREMENT & MODULUS_MASK;
        this.seed = s;
        return (int) (s >> MODULUS_BITS - bits);
    }

    @Override
    public int nextInt() {
        return this.next(32);
    }

    @Override
    public int nextInt(int bound) {
        if (bound <= 0) {
            throw new IllegalArgumentException("Bound must be positive");
        }
        if ((bound & bound - 1) == 0) {
            return (int) ((long) bound * (long) this.next(31) >> 31);
        }
        int bits;
        int value;
        do {
            bits = this.next(31);
            value = bits % bound;
        } while (bits - value + (bound - 1) < 0);
        return value;
    }

    @Override
    public long nextLong() {
        int high = this.next(32);
        int low = this.next(32);
        return ((long) high << 32) + (long) low;
    }

    @Override
    public boolean nextBoolean() {
        return this.next(1) != 0;
    }

    @Override
    public float nextFloat() {
        return (float) this.next(24) * 5.9604645E-8F;
    }

    @Override
    public double nextDouble() {
        int high = this.next(26);
        int low = this.next(27);
        long bits = ((long) high << 27) + (long) low;
        return (double) bits * 0x1.0p-53;
    }

    // Marsaglia's polar method, keeping the second value for the next call.
    @Override
    public double nextGaussian() {
        if (this.haveNextNextGaussian) {
            this.haveNextNextGaussian = false;
            return this.nextNextGaussian;
        }
        double v1;
        double v2;
        double s;
        do {
            v1 = 2.0 * this.nextDouble() - 1.0;
            v2 = 2.0 * this.nextDouble() - 1.0;
            s = v1 * v1 + v2 * v2;
        } while (s >= 1.0 || s == 0.0);
        double multiplier = Math.sqrt(-2.0 * Math.log(s) / s);
        this.nextNextGaussian = v2 * multiplier;
        this.haveNextNextGaussian = true;
        return v1 * multiplier;
    }
}
