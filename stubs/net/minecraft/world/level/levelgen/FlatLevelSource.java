// Stand-in for Minecraft's FlatLevelSource: plain, only what the mod calls (see README).
package net.minecraft.world.level.levelgen;

import java.util.List;
import java.util.stream.Stream;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.HolderSet;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.biome.FixedBiomeSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.flat.FlatLevelGeneratorSettings;
import net.minecraft.world.level.levelgen.structure.StructureSet;

/** A superflat generator: the same layers in every column, from the level's floor up, one biome. */
public class FlatLevelSource extends ChunkGenerator {
    /** The overworld's floor and height, which the layers start from. */
    private static final int MIN_Y = -64;
    private static final int GEN_DEPTH = 384;

    private final FlatLevelGeneratorSettings settings;

    public FlatLevelSource(FlatLevelGeneratorSettings settings) {
        super(new FixedBiomeSource(settings.getBiome()));
        this.settings = settings;
    }

    public FlatLevelGeneratorSettings settings() {
        return this.settings;
    }

    /** Only the sets the settings allow, or every set when they name none. */
    @Override
    public ChunkGeneratorStructureState createState(HolderLookup<StructureSet> structureSets, RandomState randomState, long seed) {
        Stream<Holder<StructureSet>> sets = this.settings.structureOverrides().map(HolderSet::stream)
                .orElseGet(() -> structureSets.listElements().map(holder -> (Holder<StructureSet>) holder));
        return ChunkGeneratorStructureState.createForFlat(randomState, seed, this.biomeSource, sets);
    }

    @Override
    public int getGenDepth() {
        return GEN_DEPTH;
    }

    /** Below the top layer, as in the game's superflat (-63 for the default layers). */
    @Override
    public int getSeaLevel() {
        return MIN_Y + 1;
    }

    @Override
    public int getMinY() {
        return MIN_Y;
    }

    @Override
    public int getBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState randomState) {
        List<BlockState> layers = this.settings.getLayers();
        for (int i = Math.min(layers.size(), level.getHeight()) - 1; i >= 0; i--) {
            BlockState state = layers.get(i);
            if (state != null && type.isOpaque().test(state)) {
                return level.getMinBuildHeight() + i + 1;
            }
        }
        return level.getMinBuildHeight();
    }

    @Override
    public NoiseColumn getBaseColumn(int x, int z, LevelHeightAccessor level, RandomState randomState) {
        List<BlockState> layers = this.settings.getLayers();
        int count = Math.min(layers.size(), level.getHeight());
        BlockState[] column = new BlockState[count];
        for (int i = 0; i < count; i++) {
            BlockState state = layers.get(i);
            column[i] = state == null ? Blocks.AIR.defaultBlockState() : state;
        }
        return new NoiseColumn(level.getMinBuildHeight(), column);
    }
}
