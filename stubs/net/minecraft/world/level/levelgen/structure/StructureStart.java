// Stand-in for Minecraft's StructureStart: plain, only what the mod calls (see README).
package net.minecraft.world.level.levelgen.structure;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.pieces.PiecesContainer;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;

/** One planned structure: the structure, the chunk it starts in, its pieces and how often it is referenced. */
public final class StructureStart {
    public static final String INVALID_START_ID = "INVALID";
    public static final StructureStart INVALID_START = new StructureStart(null, new ChunkPos(0, 0), 0, new PiecesContainer(List.of()));

    @Nullable
    private final Structure structure;
    private final PiecesContainer pieceContainer;
    private final ChunkPos chunkPos;
    private int references;
    @Nullable
    private volatile BoundingBox cachedBoundingBox;

    public StructureStart(@Nullable Structure structure, ChunkPos chunkPos, int references, PiecesContainer pieceContainer) {
        this.structure = structure;
        this.chunkPos = chunkPos;
        this.references = references;
        this.pieceContainer = pieceContainer;
    }

    /** Reads a start saved by {@link #createTag}; null when the tag names an unknown structure. */
    @Nullable
    public static StructureStart loadStaticStart(StructurePieceSerializationContext context, CompoundTag tag, long seed) {
        // The seed parameter is never read in this stub; Minecraft uses it to regenerate ocean
        // monument pieces after loading.
        String id = tag.getString("id");
        if (INVALID_START_ID.equals(id)) {
            return INVALID_START;
        }
        Registry<Structure> registry = context.registryAccess().registryOrThrow(Registries.STRUCTURE);
        Structure structure = registry.get(ResourceLocation.parse(id));
        if (structure == null) {
            return null;
        }
        ChunkPos chunkPos = new ChunkPos(tag.getInt("ChunkX"), tag.getInt("ChunkZ"));
        int references = tag.getInt("references");
        // An exception from loading the pieces propagates out of this method here, while Minecraft
        // catches it, logs it and returns null for the start.
        PiecesContainer pieces = PiecesContainer.load(tag.getList("Children", 10), context);
        return new StructureStart(structure, chunkPos, references, pieces);
    }

    public BoundingBox getBoundingBox() {
        BoundingBox box = this.cachedBoundingBox;
        if (box == null) {
            box = this.structure.adjustBoundingBox(this.pieceContainer.calculateBoundingBox());
            this.cachedBoundingBox = box;
        }
        return box;
    }

    /**
     * Lets every piece that reaches into {@code box} place its part, pivoting on the first piece's
     * centre at its floor, then gives the structure its after-place call.
     */
    public void placeInChunk(WorldGenLevel level, StructureManager structureManager, ChunkGenerator generator,
            RandomSource random, BoundingBox box, ChunkPos chunkPos) {
        List<StructurePiece> pieces = this.pieceContainer.pieces();
        if (pieces.isEmpty()) {
            return;
        }
        BoundingBox first = pieces.get(0).boundingBox;
        BlockPos center = first.getCenter();
        BlockPos pivot = new BlockPos(center.getX(), first.minY(), center.getZ());
        for (StructurePiece piece : pieces) {
            if (piece.getBoundingBox().intersects(box)) {
                piece.postProcess(level, structureManager, generator, random, box, chunkPos, pivot);
            }
        }
        this.structure.afterPlace(level, structureManager, generator, random, box, chunkPos, this.pieceContainer);
    }

    public CompoundTag createTag(StructurePieceSerializationContext context, ChunkPos chunkPos) {
        CompoundTag tag = new CompoundTag();
        if (!this.isValid()) {
            tag.putString("id", INVALID_START_ID);
            return tag;
        }
        Registry<Structure> registry = context.registryAccess().registryOrThrow(Registries.STRUCTURE);
        // String.valueOf turns a structure with no registry key into the id "null" in this stub;
        // Minecraft calls toString on the key, which throws when the key is missing.
        tag.putString("id", String.valueOf(registry.getKey(this.structure)));
        tag.putInt("ChunkX", chunkPos.x);
        tag.putInt("ChunkZ", chunkPos.z);
        tag.putInt("references", this.references);
        tag.put("Children", this.pieceContainer.save(context));
        return tag;
    }

    public boolean isValid() {
        return !this.pieceContainer.isEmpty();
    }

    public ChunkPos getChunkPos() {
        return this.chunkPos;
    }

    public boolean canBeReferenced() {
        return this.references < this.getMaxReferences();
    }

    public void addReference() {
        this.references++;
    }

    public int getReferences() {
        return this.references;
    }

    protected int getMaxReferences() {
        return 1;
    }

    public Structure getStructure() {
        return this.structure;
    }

    public List<StructurePiece> getPieces() {
        return this.pieceContainer.pieces();
    }
}
