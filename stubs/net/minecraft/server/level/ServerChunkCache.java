// Stand-in for Minecraft's ServerChunkCache: a server level's generator, random state and chunks; keeps chunks near players loaded (see README).
package net.minecraft.server.level;

import java.util.function.BooleanSupplier;
import javax.annotation.Nullable;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.RandomState;

public class ServerChunkCache {
    /** Chunks within this many chunks of a player are kept loaded, as the game's view distance does. */
    public static final int LOAD_RADIUS = 8;

    public final ServerLevel level;
    private final ChunkGenerator generator;
    private final RandomState randomState;
    @Nullable
    private ChunkGeneratorStructureState generatorState;

    public ServerChunkCache(ServerLevel level, ChunkGenerator generator, RandomState randomState) {
        this.level = level;
        this.generator = generator;
        this.randomState = randomState;
    }

    public ChunkGenerator getGenerator() {
        return generator;
    }

    public RandomState randomState() {
        return randomState;
    }

    public ChunkGeneratorStructureState getGeneratorState() {
        if (generatorState == null) {
            generatorState = generator.createState(level.registryAccess().lookupOrThrow(Registries.STRUCTURE_SET),
                    randomState, level.getSeed());
        }
        return generatorState;
    }

    /** The chunk when it is loaded, else null (nothing is made). */
    @Nullable
    public LevelChunk getChunkNow(int chunkX, int chunkZ) {
        return level.hasChunk(chunkX, chunkZ) ? level.getChunk(chunkX, chunkZ) : null;
    }

    @Nullable
    public ChunkAccess getChunk(int chunkX, int chunkZ, boolean load) {
        return load || level.hasChunk(chunkX, chunkZ) ? level.getChunk(chunkX, chunkZ) : null;
    }

    public boolean hasChunk(int chunkX, int chunkZ) {
        return level.hasChunk(chunkX, chunkZ);
    }

    public int getLoadedChunksCount() {
        int count = 0;
        for (LevelChunk ignored : level.loadedChunks()) {
            count++;
        }
        return count;
    }

    /** Loads the chunks around every player. */
    public void tick(BooleanSupplier hasTimeLeft) {
        // Nothing here unloads a chunk, so every chunk a player has come within the radius of
        // stays loaded, unlike Minecraft, which drops chunks no ticket holds; no mobs are spawned
        // here either, as Minecraft's chunk cache tick does.
        for (ServerPlayer player : level.players()) {
            ChunkPos center = player.chunkPosition();
            for (int dx = -LOAD_RADIUS; dx <= LOAD_RADIUS; dx++) {
                for (int dz = -LOAD_RADIUS; dz <= LOAD_RADIUS; dz++) {
                    if (!level.hasChunk(center.x + dx, center.z + dz)) {
                        level.getChunk(center.x + dx, center.z + dz);
                    }
                }
            }
        }
    }
}
