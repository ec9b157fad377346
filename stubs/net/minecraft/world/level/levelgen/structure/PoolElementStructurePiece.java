// Stand-in for Minecraft's PoolElementStructurePiece: plain, only what the mod calls (see README).
package net.minecraft.world.level.levelgen.structure;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;
import net.minecraft.world.level.levelgen.structure.pools.StructurePoolElement;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/** A jigsaw piece: one pool element at a position and rotation (jigsaw assembly itself is not rebuilt). */
public class PoolElementStructurePiece extends StructurePiece {
    protected final StructurePoolElement element;
    protected BlockPos position;
    protected final Rotation rotation;
    private final StructureTemplateManager structureTemplateManager;

    public PoolElementStructurePiece(StructureTemplateManager templates, StructurePoolElement element, BlockPos position,
            Rotation rotation, BoundingBox box) {
        super(StructurePieceType.JIGSAW, 0, box);
        this.structureTemplateManager = templates;
        this.element = element;
        this.position = position;
        this.rotation = rotation;
    }

    /** Pool elements are saved through the jigsaw pool codecs, which are not rebuilt. */
    public PoolElementStructurePiece(StructureTemplateManager templates, CompoundTag tag) {
        super(StructurePieceType.JIGSAW, tag);
        // The game's piece reads its position, rotation, pool element, ground level delta and
        // junctions back from this tag; this stub reads only the common part, then always throws.
        throw new UnsupportedOperationException("Jigsaw pool elements cannot be read back in the stand-in");
    }

    @Override
    protected void addAdditionalSaveData(StructurePieceSerializationContext context, CompoundTag tag) {
        // Only the position and rotation are written; the game's piece also saves its pool
        // element, ground level delta and junctions, which this stub does not hold.
        tag.putInt("PosX", this.position.getX());
        tag.putInt("PosY", this.position.getY());
        tag.putInt("PosZ", this.position.getZ());
        tag.putString("rotation", this.rotation.name());
    }

    @Override
    public void postProcess(WorldGenLevel level, StructureManager structureManager, ChunkGenerator generator,
            RandomSource random, BoundingBox box, ChunkPos chunkPos, BlockPos pivot) {
        this.element.place(this.structureTemplateManager, level, structureManager, generator, this.position, pivot,
                this.rotation, box, random, false);
    }

    @Override
    public void move(int x, int y, int z) {
        super.move(x, y, z);
        this.position = this.position.offset(x, y, z);
    }

    @Override
    public Rotation getRotation() {
        return this.rotation;
    }

    public StructurePoolElement getElement() {
        return this.element;
    }

    public BlockPos getPosition() {
        return this.position;
    }

    @Override
    public String toString() {
        return String.format(java.util.Locale.ROOT, "<%s | %s | %s | %s>", this.getClass().getSimpleName(),
                this.position, this.rotation, this.element);
    }
}
