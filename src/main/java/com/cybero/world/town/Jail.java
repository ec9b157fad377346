package com.cybero.world.town;

import com.cybero.entity.village.GuardEntity;
import com.cybero.entity.village.PrisonerEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.UnaryOperator;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Rotation;

/**
 * The town's jail: twelve cells in two rows, two guards and the prisoners held in the cells.
 * Positions are in the building's own coordinates until turned into world positions.
 */
public final class Jail {

    /**
     * Holds only static data and helpers, so it is never instantiated.
     */
    private Jail() {}

    /** The floor height people stand at inside the jail. */
    public static final int WALK_Y = 1;

    /** The twelve cells, as {@code {x, z}} of each cell's corner. */
    public static final int[][] CELLS = {
            {1, 11}, {5, 11}, {9, 11}, {18, 11}, {22, 11}, {26, 11},
            {1, 18}, {5, 18}, {9, 18}, {18, 18}, {22, 18}, {26, 18}};

    /** Cells whose prisoner is chained up by the bars. */
    public static final Set<Integer> CHAINED = Set.of(2, 4, 7, 9, 11);

    /** The prisoners, keyed by the cell each is held in. */
    public static final Map<Integer, PrisonerEntity.Kind> PRISONERS = Map.of(
            0, PrisonerEntity.Kind.PILLAGER,
            10, PrisonerEntity.Kind.VINDICATOR,
            6, PrisonerEntity.Kind.VILLAGER,
            2, PrisonerEntity.Kind.PIGLIN,
            4, PrisonerEntity.Kind.PIGLIN,
            7, PrisonerEntity.Kind.PIGLIN,
            9, PrisonerEntity.Kind.PIGLIN,
            11, PrisonerEntity.Kind.PIGLIN);

    /** The cell's middle — where an unchained prisoner stands. */
    public static BlockPos middle(int cell) {
        // One block in from the corner on both axes; cell 0 at {1, 11} gives (2, 1, 12).
        return new BlockPos(CELLS[cell][0] + 1, WALK_Y, CELLS[cell][1] + 1);
    }

    /** The spot by the cell's bars — where a chained prisoner stands. */
    public static BlockPos byTheBars(int cell) {
        // The front row (z 11) has its bars two blocks in and the back row (z 18) at its corner
        // row. Cell 0 gives (2, 1, 13) and cell 6 {1, 18} gives (2, 1, 18).
        int cz = CELLS[cell][1];
        return new BlockPos(CELLS[cell][0] + 1, WALK_Y, cz == 11 ? cz + 2 : cz); // bars face the corridor between the rows
    }

    /** A guard's post (before turning the building), which way he faces, and his kind. */
    private static final Object[][] GUARD_POSTS = {
            {new BlockPos(14, WALK_Y, 16), Direction.WEST, GuardEntity.Kind.SHIELD},
            {new BlockPos(16, WALK_Y, 16), Direction.EAST, GuardEntity.Kind.SWORD}};

    /** The jail's guards, placed in the world. */
    public static List<TownPeoplePiece.Person> guards(UnaryOperator<BlockPos> toWorld, Rotation turn) {
        // One person per GUARD_POSTS entry, in the order they are listed there.
        List<TownPeoplePiece.Person> people = new ArrayList<>();
        for (Object[] post : GUARD_POSTS) {
            BlockPos at = toWorld.apply((BlockPos) post[0]);
            // Only the facing is rotated here; the position's rotation is left to toWorld.
            Direction watch = turn.rotate((Direction) post[1]);
            people.add(new TownPeoplePiece.Person(TownPeoplePiece.Role.GUARD,
                    TownPeoplePiece.guardKind((GuardEntity.Kind) post[2], watch), at, at));
        }
        return people;
    }

    /** The jail's prisoners, placed in the world. */
    public static List<TownPeoplePiece.Person> prisoners(UnaryOperator<BlockPos> toWorld) {
        // The list order follows Map.of iteration, which is unspecified, so callers should not
        // rely on it.
        List<TownPeoplePiece.Person> people = new ArrayList<>();
        for (var e : PRISONERS.entrySet()) {
            int cell = e.getKey();
            boolean chained = CHAINED.contains(cell);
            BlockPos home = toWorld.apply(middle(cell));
            // A chained prisoner stands by the bars but keeps the cell's middle as home; an
            // unchained one has both the same.
            BlockPos at = chained ? toWorld.apply(byTheBars(cell)) : home;
            // The kind's ordinal, with bit 8 set for a chained prisoner.
            people.add(new TownPeoplePiece.Person(TownPeoplePiece.Role.PRISONER,
                    e.getValue().ordinal() | (chained ? TownPeoplePiece.CHAINED : 0), at, home));
        }
        return people;
    }
}
