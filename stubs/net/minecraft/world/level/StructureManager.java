// Stand-in for Minecraft's StructureManager: plain, only what the mod calls (see README).
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import it.unimi.dsi.fastutil.longs.LongSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.StructureAccess;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;

/**
 * A level's view of its structures: the starts each chunk holds and the references each chunk keeps
 * to the starts whose boxes reach into it (both stored in the chunks).
 */
public class StructureManager {
    private final LevelAccessor level;
    private final WorldOptions worldOptions;

    public StructureManager(LevelAccessor level, WorldOptions worldOptions) {
        this.level = level;
        this.worldOptions = worldOptions;
    }

    public boolean shouldGenerateStructures() {
        return this.worldOptions.generateStructures();
    }

    public RegistryAccess registryAccess() {
        return this.level.registryAccess();
    }

    /** The valid starts (of structures passing the test) referenced from the chunk. */
    public List<StructureStart> startsForStructure(ChunkPos chunkPos, Predicate<Structure> predicate) {
        Map<Structure, LongSet> references = this.level.getChunk(chunkPos.x, chunkPos.z).getAllReferences();
        // Both startsForStructure overloads hand back a plain mutable ArrayList, where the game's
        // StructureManager builds and returns immutable lists, so a caller here could add to or
        // remove from the result without an error.
        List<StructureStart> starts = new ArrayList<>();
        for (Map.Entry<Structure, LongSet> entry : references.entrySet()) {
            if (predicate.test(entry.getKey())) {
                this.fillStartsForStructure(entry.getKey(), entry.getValue(), starts);
            }
        }
        return starts;
    }

    /** The valid starts of one structure referenced from the section's chunk. */
    public List<StructureStart> startsForStructure(SectionPos sectionPos, Structure structure) {
        LongSet references = this.level.getChunk(sectionPos.x(), sectionPos.z()).getReferencesForStructure(structure);
        List<StructureStart> starts = new ArrayList<>();
        this.fillStartsForStructure(structure, references, starts);
        return starts;
    }

    private void fillStartsForStructure(Structure structure, LongSet references, List<StructureStart> out) {
        for (long reference : references) {
            ChunkPos from = new ChunkPos(reference);
            ChunkAccess chunk = this.level.getChunk(from.x, from.z);
            StructureStart start = this.getStartForStructure(SectionPos.bottomOf(chunk), structure, chunk);
            if (start != null && start.isValid()) {
                out.add(start);
            }
        }
    }

    @Nullable
    public StructureStart getStartForStructure(SectionPos sectionPos, Structure structure, StructureAccess access) {
        return access.getStartForStructure(structure);
    }

    public void setStartForStructure(SectionPos sectionPos, Structure structure, StructureStart start, StructureAccess access) {
        access.setStartForStructure(structure, start);
    }

    public void addReferenceForStructure(SectionPos sectionPos, Structure structure, long reference, StructureAccess access) {
        access.addReferenceForStructure(structure, reference);
    }

    public void addReference(StructureStart start) {
        // Only the start's own reference count is raised here, since this stub holds no structure
        // check; the game's addReference also increments the reference in its StructureCheck for
        // the start's chunk and structure.
        start.addReference();
    }

    /** The start of the structure whose overall box holds the position, or INVALID_START. */
    public StructureStart getStructureAt(BlockPos pos, Structure structure) {
        for (StructureStart start : this.startsForStructure(SectionPos.of(pos), structure)) {
            if (start.getBoundingBox().isInside(pos)) {
                return start;
            }
        }
        return StructureStart.INVALID_START;
    }

    /** The start of a structure in the tag with a piece at the position, or INVALID_START. */
    public StructureStart getStructureWithPieceAt(BlockPos pos, TagKey<Structure> tag) {
        return this.getStructureWithPieceAt(pos, holder -> holder.is(tag));
    }

    public StructureStart getStructureWithPieceAt(BlockPos pos, Structure structure) {
        return this.getStructureWithPieceAt(pos, holder -> holder.value() == structure);
    }

    public StructureStart getStructureWithPieceAt(BlockPos pos, Predicate<Holder<Structure>> predicate) {
        Registry<Structure> registry = this.registryAccess().registryOrThrow(Registries.STRUCTURE);
        for (StructureStart start : this.startsForStructure(new ChunkPos(pos), s -> predicate.test(registry.wrapAsHolder(s)))) {
            if (this.structureHasPieceAt(pos, start)) {
                return start;
            }
        }
        return StructureStart.INVALID_START;
    }

    public boolean structureHasPieceAt(BlockPos pos, StructureStart start) {
        for (StructurePiece piece : start.getPieces()) {
            if (piece.getBoundingBox().isInside(pos)) {
                return true;
            }
        }
        return false;
    }

    public boolean hasAnyStructureAt(BlockPos pos) {
        SectionPos section = SectionPos.of(pos);
        return !this.level.getChunk(section.x(), section.z()).getAllReferences().isEmpty();
    }
}
