// Stand-in for Minecraft's PiecesContainer: plain, only what the mod calls (see README).
package net.minecraft.world.level.levelgen.structure.pieces;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;

/** The pieces of one structure start, as built or as read back from a chunk. */
public record PiecesContainer(List<StructurePiece> pieces) {
    public PiecesContainer(List<StructurePiece> pieces) {
        this.pieces = List.copyOf(pieces);
    }

    public boolean isEmpty() {
        return this.pieces.isEmpty();
    }

    public boolean isInsidePiece(BlockPos pos) {
        for (StructurePiece piece : this.pieces) {
            if (piece.getBoundingBox().isInside(pos)) {
                return true;
            }
        }
        return false;
    }

    public BoundingBox calculateBoundingBox() {
        return BoundingBox.encapsulatingBoxes(this.pieces.stream().map(StructurePiece::getBoundingBox)::iterator)
                .orElseThrow(() -> new IllegalStateException("Unable to calculate boundingbox without pieces"));
    }

    public ListTag save(StructurePieceSerializationContext context) {
        ListTag list = new ListTag();
        for (StructurePiece piece : this.pieces) {
            list.add(piece.createTag(context));
        }
        return list;
    }

    /** Rebuilds each piece through the type registered under its "id"; unknown ids fail loudly. */
    public static PiecesContainer load(ListTag list, StructurePieceSerializationContext context) {
        List<StructurePiece> pieces = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            CompoundTag tag = list.getCompound(i);
            ResourceLocation id = ResourceLocation.parse(tag.getString("id"));
            StructurePieceType type = BuiltInRegistries.STRUCTURE_PIECE.get(id);
            // Minecraft lowercases the id, maps some legacy ids to current ones, and logs and
            // skips a piece whose id is unknown or whose load throws; this stub does none of these
            // and throws instead.
            if (type == null) {
                throw new IllegalStateException("Unknown structure piece id: " + id);
            }
            pieces.add(type.load(context, tag));
        }
        return new PiecesContainer(pieces);
    }
}
