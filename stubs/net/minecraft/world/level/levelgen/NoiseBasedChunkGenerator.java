// Stand-in for Minecraft's NoiseBasedChunkGenerator: plain, only what the mod calls (see README).
package net.minecraft.world.level.levelgen;

import net.minecraft.core.Holder;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;

/**
 * The noise generator's type and settings. Noise terrain is not rebuilt: every column is bedrock at
 * the floor and the settings' default block up to the sea level (dry, flat land).
 */
public final class NoiseBasedChunkGenerator extends ChunkGenerator {
    private final Holder<NoiseGeneratorSettings> settings;

    public NoiseBasedChunkGenerator(BiomeSource biomeSource, Holder<NoiseGeneratorSettings> settings) {
        super(biomeSource);
        this.settings = settings;
    }

    public Holder<NoiseGeneratorSettings> generatorSettings() {
        return this.settings;
    }


    @Override
    public int getGenDepth() {
        return this.settings.value().height();
    }

    @Override
    public int getSeaLevel() {
        return this.settings.value().seaLevel();
    }

    @Override
    public int getMinY() {
        return this.settings.value().minY();
    }

    /**
     * Bedrock lies only on the single floor layer, and everything up to and including the sea
     * level is the default block, so the default fluid is never placed; the game's surface rules
     * instead spread bedrock over several bottom layers and fill low ground with fluid.
     */
    private BlockState stateAt(int y, int floor) {
        if (y == floor) {
            return Blocks.BEDROCK.defaultBlockState();
        }
        return y <= this.getSeaLevel() ? this.settings.value().defaultBlock() : Blocks.AIR.defaultBlockState();
    }

    @Override
    public int getBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState randomState) {
        int floor = Math.max(level.getMinBuildHeight(), this.getMinY());
        int top = Math.min(level.getMaxBuildHeight(), this.getMinY() + this.getGenDepth()) - 1;
        for (int y = top; y >= floor; y--) {
            if (type.isOpaque().test(this.stateAt(y, floor))) {
                return y + 1;
            }
        }
        return level.getMinBuildHeight();
    }

    @Override
    public NoiseColumn getBaseColumn(int x, int z, LevelHeightAccessor level, RandomState randomState) {
        int floor = Math.max(level.getMinBuildHeight(), this.getMinY());
        BlockState[] column = new BlockState[level.getHeight()];
        for (int i = 0; i < column.length; i++) {
            int y = level.getMinBuildHeight() + i;
            column[i] = y < floor ? Blocks.AIR.defaultBlockState() : this.stateAt(y, floor);
        }
        return new NoiseColumn(level.getMinBuildHeight(), column);
    }
}
