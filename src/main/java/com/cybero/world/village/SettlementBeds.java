package com.cybero.world.village;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.village.poi.PoiTypes;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

/**
 * Sleeping claims on the beds placed by the settlement buildings' templates. A bed head is
 * claimed by taking its HOME point of interest and freed again by releasing it.
 */
public final class SettlementBeds {
    /** Buildings with guard beds. */
    public static final Set<String> GUARD_BEDS = Set.of(
            "barracks", "castle_gatehouse", "castle_tower_corner", "castle_tower_wall",
            "fort_gatehouse", "fort_tower");
    /** Buildings with watchmen's bunks in the towers. */
    public static final Set<String> WATCH_BEDS = Set.of(
            "castle_gatehouse", "castle_tower_corner", "castle_tower_wall",
            "fort_gatehouse", "fort_tower");
    /** Buildings with knight bunks. */
    public static final Set<String> KNIGHT_BEDS = Set.of(
            "castle_barracks", "fort_keep");
    /** Buildings with builder quarters. */
    public static final Set<String> BUILDER_BEDS = Set.of(
            "builders_yard", "castle_lodge", "fort_stable");

    private SettlementBeds() {}

    /** Whether the settlement has any of the given buildings; matches on the last template path segment. */
    public static boolean has(StructureStart settlement, Set<String> buildings) {
        // Matches on the text after the last '/', so a name with no '/' is compared whole.
        return settlement.getPieces().stream()
                .anyMatch(p -> p instanceof VillageBuildingPiece b
                        && buildings.contains(b.templateName().substring(
                                b.templateName().lastIndexOf('/') + 1)));
    }

    /** Claims the nearest free bed head of the named building; returns {@code null} when none is free. */
    @Nullable
    public static BlockPos claim(ServerLevel level, StructureStart settlement, String building, BlockPos near) {
        return claim(level, settlement, Set.of(building), near);
    }

    /** Claims the nearest free head among the given building names in this settlement. */
    @Nullable
    public static BlockPos claim(ServerLevel level, StructureStart settlement, Set<String> buildings, BlockPos near) {
        List<BlockPos> heads = new ArrayList<>();
        for (StructurePiece piece : settlement.getPieces()) {
            if (piece instanceof VillageBuildingPiece b
                    && buildings.contains(b.templateName().substring(b.templateName().lastIndexOf('/') + 1))) {
                for (StructureTemplate.StructureBlockInfo info : b.expectedBlocks(level)) {
                    BlockState state = info.state();
                    // Only HEAD halves are gathered, so each bed counts once.
                    if (state.getBlock() instanceof BedBlock && state.getValue(BedBlock.PART) == BedPart.HEAD) {
                        heads.add(info.pos());
                    }
                }
            }
        }
        // Nearest first by squared distance from near; equal distances keep piece order since
        // List.sort is stable.
        heads.sort(Comparator.comparingDouble(near::distSqr));
        for (BlockPos head : heads) {
            // Unloaded heads are skipped; take with radius 1 and an exact position match claims
            // only this bed's HOME point, and fails if it is already taken or absent.
            if (level.isLoaded(head) && level.getPoiManager()
                    .take(type -> type.is(PoiTypes.HOME), (type, pos) -> pos.equals(head), head, 1)
                    .isPresent()) {
                return head;
            }
        }
        return null;
    }

    /** Frees a claimed bed head. */
    public static void release(ServerLevel level, @Nullable BlockPos head) {
        // Null or unloaded heads are ignored, and release is called only where a HOME point still
        // exists.
        if (head != null && level.isLoaded(head)
                && level.getPoiManager().existsAtPosition(PoiTypes.HOME, head)) {
            level.getPoiManager().release(head);
        }
    }
}
