// Stand-in for Minecraft's LevelReader: chunk, height, biome, light and liquid queries over a level (see README).
package net.minecraft.world.level;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;

/**
 * Builds chunk, height, biome, light and fluid queries on a few abstract calls: chunk lookups
 * shift block coordinates right by 4 and biome lookups by 2, and the sky and light checks here
 * rest on the MOTION_BLOCKING heightmap and on block light emission.
 */
public interface LevelReader extends CollisionGetter, BlockAndTintGetter {
    @Nullable
    ChunkAccess getChunk(int x, int z, ChunkStatus status, boolean load);

    boolean hasChunk(int chunkX, int chunkZ);

    int getHeight(Heightmap.Types type, int x, int z);

    int getSkyDarken();

    boolean isClientSide();

    int getSeaLevel();

    DimensionType dimensionType();

    RegistryAccess registryAccess();

    /** The biome at quart coordinates (block coordinates >> 2). */
    Holder<Biome> getUncachedNoiseBiome(int quartX, int quartY, int quartZ);

    default ChunkAccess getChunk(int x, int z) {
        return getChunk(x, z, ChunkStatus.FULL, true);
    }

    default ChunkAccess getChunk(BlockPos pos) {
        return getChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }

    default boolean hasChunkAt(BlockPos pos) {
        return hasChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }

    default boolean hasChunkAt(int x, int z) {
        return hasChunk(x >> 4, z >> 4);
    }

    default <T> HolderLookup<T> holderLookup(ResourceKey<? extends Registry<? extends T>> registry) {
        return registryAccess().lookupOrThrow(registry);
    }

    default BlockPos getHeightmapPos(Heightmap.Types type, BlockPos pos) {
        return new BlockPos(pos.getX(), getHeight(type, pos.getX(), pos.getZ()), pos.getZ());
    }

    default Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ) {
        return getUncachedNoiseBiome(quartX, quartY, quartZ);
    }

    /**
     * Minecraft routes this through its biome manager, which uses the world seed to pick among
     * neighbouring quart cells; here the quart comes straight from the position, so block x 13
     * gives quart 3.
     */
    default Holder<Biome> getBiome(BlockPos pos) {
        return getNoiseBiome(pos.getX() >> 2, pos.getY() >> 2, pos.getZ() >> 2);
    }

    default boolean isEmptyBlock(BlockPos pos) {
        return getBlockState(pos).isAir();
    }

    /** Sky is seen when nothing that blocks motion (or holds fluid) stands above the position. */
    default boolean canSeeSky(BlockPos pos) {
        return dimensionType().hasSkyLight() && pos.getY() >= getHeight(Heightmap.Types.MOTION_BLOCKING, pos.getX(), pos.getZ());
    }

    /** Plain light: full sky light where the sky is seen, else none; block light is the emission at the position. */
    default int getBrightness(LightLayer layer, BlockPos pos) {
        // Minecraft reads light from its light engine, where light spreads out from its sources;
        // this stub does no spreading.
        if (layer == LightLayer.SKY) {
            return canSeeSky(pos) ? 15 : 0;
        }
        return isOutsideBuildHeight(pos) ? 0 : getBlockState(pos).getLightEmission();
    }

    default int getRawBrightness(BlockPos pos, int amount) {
        if (isOutsideBuildHeight(pos)) {
            return dimensionType().hasSkyLight() ? 15 - amount : 0;
        }
        return Math.max(getBrightness(LightLayer.SKY, pos) - amount, getBrightness(LightLayer.BLOCK, pos));
    }

    default int getMaxLocalRawBrightness(BlockPos pos) {
        return getRawBrightness(pos, getSkyDarken());
    }

    default boolean isWaterAt(BlockPos pos) {
        return getFluidState(pos).is(net.minecraft.tags.FluidTags.WATER);
    }

    default boolean containsAnyLiquid(AABB box) {
        int minX = (int) Math.floor(box.minX);
        int maxX = (int) Math.ceil(box.maxX);
        int minY = (int) Math.floor(box.minY);
        int maxY = (int) Math.ceil(box.maxY);
        int minZ = (int) Math.floor(box.minZ);
        int maxZ = (int) Math.ceil(box.maxZ);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int x = minX; x < maxX; x++) {
            for (int y = minY; y < maxY; y++) {
                for (int z = minZ; z < maxZ; z++) {
                    BlockState state = getBlockState(pos.set(x, y, z));
                    if (!state.getFluidState().isEmpty()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    default boolean noCollision(net.minecraft.world.entity.Entity entity) {
        return noCollision(entity, entity.getBoundingBox());
    }
}
