// Stand-in for Minecraft's StructurePiecesBuilder: plain, only what the mod calls (see README).
package net.minecraft.world.level.levelgen.structure.pieces;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;

/** Collects the pieces a structure's generation stub lays out. */
public class StructurePiecesBuilder {
    private final List<StructurePiece> pieces = new ArrayList<>();

    public void addPiece(StructurePiece piece) {
        this.pieces.add(piece);
    }

    @Nullable
    public StructurePiece findCollisionPiece(BoundingBox box) {
        for (StructurePiece piece : this.pieces) {
            if (piece.getBoundingBox().intersects(box)) {
                return piece;
            }
        }
        return null;
    }

    /** The box around all pieces; there must be at least one. */
    public BoundingBox getBoundingBox() {
        return BoundingBox.encapsulatingBoxes(this.pieces.stream().map(StructurePiece::getBoundingBox)::iterator)
                .orElseThrow(() -> new IllegalStateException("Unable to calculate boundingbox without pieces"));
    }

    public void offsetPiecesVertically(int dy) {
        for (StructurePiece piece : this.pieces) {
            piece.move(0, dy, 0);
        }
    }

    public void clear() {
        this.pieces.clear();
    }

    public boolean isEmpty() {
        return this.pieces.isEmpty();
    }

    public PiecesContainer build() {
        return new PiecesContainer(this.pieces);
    }
}
