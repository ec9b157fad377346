// Stand-in for Minecraft's WorldGenLevel: the level that structure pieces are placed into (see README).
package net.minecraft.world.level;

public interface WorldGenLevel extends ServerLevelAccessor {
    long getSeed();

    default boolean ensureCanWrite(net.minecraft.core.BlockPos pos) {
        return true;
    }
}
