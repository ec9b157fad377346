// Stand-in for Minecraft's PoiManager: the points of interest of a level, kept from the blocks that are set (see README).
package net.minecraft.world.entity.ai.village.poi;

import java.util.Comparator;
import java.util.Optional;
import java.util.function.BiPredicate;
import java.util.function.Predicate;
import java.util.stream.Stream;

import com.mojang.datafixers.util.Pair;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;

public class PoiManager {
    private final Long2ObjectOpenHashMap<PoiRecord> records = new Long2ObjectOpenHashMap<>();

    /**
     * Adding where a record already exists replaces it with a fresh record whose tickets are all
     * free; the game keeps the existing record, tickets included, when the type is the same.
     */
    public void add(BlockPos pos, Holder<PoiType> type) {
        records.put(pos.asLong(), new PoiRecord(pos, type));
    }

    public void remove(BlockPos pos) {
        records.remove(pos.asLong());
    }

    /** Keeps the index in step with a block change at pos. */
    public void updateFromBlockChange(BlockPos pos, net.minecraft.world.level.block.state.BlockState oldState,
                                      net.minecraft.world.level.block.state.BlockState newState) {
        Optional<Holder<PoiType>> oldType = PoiTypes.forState(oldState);
        Optional<Holder<PoiType>> newType = PoiTypes.forState(newState);
        if (oldType.equals(newType)) {
            return;
        }
        if (oldType.isPresent()) {
            remove(pos);
        }
        newType.ifPresent(type -> add(pos, type));
    }

    public Optional<Holder<PoiType>> getType(BlockPos pos) {
        PoiRecord record = records.get(pos.asLong());
        return record == null ? Optional.empty() : Optional.of(record.getPoiType());
    }

    public boolean existsAtPosition(ResourceKey<PoiType> type, BlockPos pos) {
        PoiRecord record = records.get(pos.asLong());
        return record != null && record.getPoiType().is(type);
    }

    /**
     * Records come out in hash-map order, not the chunk-by-chunk order the game scans, so find and
     * other first-match calls may return a different point.
     */
    public Stream<PoiRecord> getInSquare(Predicate<Holder<PoiType>> typePredicate, BlockPos pos, int distance, Occupancy occupancy) {
        return records.values().stream()
                .filter(r -> Math.abs(r.getPos().getX() - pos.getX()) <= distance
                        && Math.abs(r.getPos().getZ() - pos.getZ()) <= distance)
                .filter(r -> typePredicate.test(r.getPoiType()))
                .filter(occupancy.getTest());
    }

    public Stream<PoiRecord> getInRange(Predicate<Holder<PoiType>> typePredicate, BlockPos pos, int distance, Occupancy occupancy) {
        int distanceSqr = distance * distance;
        return getInSquare(typePredicate, pos, distance, occupancy).filter(r -> r.getPos().distSqr(pos) <= distanceSqr);
    }

    public long getCountInRange(Predicate<Holder<PoiType>> typePredicate, BlockPos pos, int distance, Occupancy occupancy) {
        return getInRange(typePredicate, pos, distance, occupancy).count();
    }

    public boolean existsAtPosition(Predicate<Holder<PoiType>> typePredicate, BlockPos pos) {
        PoiRecord record = records.get(pos.asLong());
        return record != null && typePredicate.test(record.getPoiType());
    }

    public Stream<BlockPos> findAll(Predicate<Holder<PoiType>> typePredicate, Predicate<BlockPos> posPredicate,
                                    BlockPos pos, int distance, Occupancy occupancy) {
        return getInRange(typePredicate, pos, distance, occupancy).map(PoiRecord::getPos).filter(posPredicate);
    }

    public Stream<Pair<Holder<PoiType>, BlockPos>> findAllWithType(Predicate<Holder<PoiType>> typePredicate,
                                                                   Predicate<BlockPos> posPredicate, BlockPos pos,
                                                                   int distance, Occupancy occupancy) {
        return getInRange(typePredicate, pos, distance, occupancy)
                .filter(r -> posPredicate.test(r.getPos()))
                .map(r -> Pair.of(r.getPoiType(), r.getPos()));
    }

    public Stream<Pair<Holder<PoiType>, BlockPos>> findAllClosestFirstWithType(Predicate<Holder<PoiType>> typePredicate,
                                                                               Predicate<BlockPos> posPredicate, BlockPos pos,
                                                                               int distance, Occupancy occupancy) {
        return findAllWithType(typePredicate, posPredicate, pos, distance, occupancy)
                .sorted(Comparator.comparingDouble(p -> p.getSecond().distSqr(pos)));
    }

    public Optional<BlockPos> find(Predicate<Holder<PoiType>> typePredicate, Predicate<BlockPos> posPredicate,
                                   BlockPos pos, int distance, Occupancy occupancy) {
        return findAll(typePredicate, posPredicate, pos, distance, occupancy).findFirst();
    }

    public Optional<BlockPos> findClosest(Predicate<Holder<PoiType>> typePredicate, BlockPos pos, int distance,
                                          Occupancy occupancy) {
        return getInRange(typePredicate, pos, distance, occupancy).map(PoiRecord::getPos)
                .min(Comparator.comparingDouble(p -> p.distSqr(pos)));
    }

    public Optional<BlockPos> findClosest(Predicate<Holder<PoiType>> typePredicate, Predicate<BlockPos> posPredicate,
                                          BlockPos pos, int distance, Occupancy occupancy) {
        return getInRange(typePredicate, pos, distance, occupancy).map(PoiRecord::getPos).filter(posPredicate)
                .min(Comparator.comparingDouble(p -> p.distSqr(pos)));
    }

    /** Takes a ticket of the closest free point that passes both tests. */
    public Optional<BlockPos> take(Predicate<Holder<PoiType>> typePredicate,
                                   BiPredicate<Holder<PoiType>, BlockPos> combinedPredicate, BlockPos pos, int distance) {
        // The game takes the first match in its scan order rather than the nearest; here the
        // nearest by squared distance wins, with ties going to hash order.
        return getInRange(typePredicate, pos, distance, Occupancy.HAS_SPACE)
                .filter(r -> combinedPredicate.test(r.getPoiType(), r.getPos()))
                .min(Comparator.comparingDouble(r -> r.getPos().distSqr(pos)))
                .map(r -> {
                    r.acquireTicket();
                    return r.getPos();
                });
    }

    public boolean release(BlockPos pos) {
        PoiRecord record = records.get(pos.asLong());
        if (record == null) {
            throw new IllegalStateException("POI never registered at " + pos);
        }
        return record.releaseTicket();
    }

    public int getFreeTickets(BlockPos pos) {
        PoiRecord record = records.get(pos.asLong());
        return record == null ? 0 : record.getFreeTickets();
    }

    public enum Occupancy {
        HAS_SPACE(PoiRecord::hasSpace),
        IS_OCCUPIED(PoiRecord::isOccupied),
        ANY(r -> true);

        private final Predicate<? super PoiRecord> test;

        Occupancy(Predicate<? super PoiRecord> test) {
            this.test = test;
        }

        public Predicate<? super PoiRecord> getTest() {
            return test;
        }
    }
}
