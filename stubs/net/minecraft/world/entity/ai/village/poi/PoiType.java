// Stand-in for Minecraft's PoiType: which block states make a point of interest, its tickets and range (see README).
package net.minecraft.world.entity.ai.village.poi;

import java.util.function.Predicate;

import net.minecraft.world.level.block.state.BlockState;

/**
 * Matching states are tested by a predicate, where the game holds a set of states.
 */
public record PoiType(Predicate<BlockState> matchingStates, int maxTickets, int validRange) {
    public boolean is(BlockState state) {
        return matchingStates.test(state);
    }
}
