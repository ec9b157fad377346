// Stand-in for Minecraft's RandomSource: seedable and deterministic (see README).
package net.minecraft.util;

import java.util.concurrent.atomic.AtomicLong;
import net.minecraft.world.level.levelgen.LegacyRandomSource;

public interface RandomSource {
    // Seeds of unseeded sources: a scrambled counter over the clock, so that two sources made together differ.
    AtomicLong SEED_UNIQUIFIER = new AtomicLong(8682522807148012L);

    static RandomSource create() {
        return create(SEED_UNIQUIFIER.updateAndGet(s -> s * 1181783497276652981L) ^ System.nanoTime());
    }

    static RandomSource create(long seed) {
        return new LegacyRandomSource(seed);
    }

    static RandomSource createNewThreadLocalInstance() {
        return create();
    }

    /**
     * Minecraft returns a ThreadSafeLegacyRandomSource here, while this stub returns the same kind
     * of source as create().
     */
    static RandomSource createThreadSafe() {
        return create();
    }

    RandomSource fork();

    void setSeed(long seed);

    int nextInt();

    int nextInt(int bound);

    default int nextIntBetweenInclusive(int min, int max) {
        return this.nextInt(max - min + 1) + min;
    }

    default int nextInt(int origin, int bound) {
        if (origin >= bound) {
            throw new IllegalArgumentException("bound - origin is non positive");
        }
        return origin + this.nextInt(bound - origin);
    }

    long nextLong();

    boolean nextBoolean();

    float nextFloat();

    double nextDouble();

    double nextGaussian();

    default double triangle(double center, double maxDeviation) {
        return center + maxDeviation * (this.nextDouble() - this.nextDouble());
    }

    default void consumeCount(int count) {
        for (int i = 0; i < count; i++) {
            this.nextInt();
        }
    }
}
