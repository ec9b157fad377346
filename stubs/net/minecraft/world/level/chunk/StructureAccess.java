// Stand-in for Minecraft's StructureAccess: the structure starts and references a chunk holds (see README).
package net.minecraft.world.level.chunk;

import it.unimi.dsi.fastutil.longs.LongSet;
import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

public interface StructureAccess {
    @Nullable
    StructureStart getStartForStructure(Structure structure);

    void setStartForStructure(Structure structure, StructureStart start);

    LongSet getReferencesForStructure(Structure structure);

    void addReferenceForStructure(Structure structure, long reference);

    Map<Structure, LongSet> getAllReferences();

    void setAllReferences(Map<Structure, LongSet> references);
}
