package com.cybero.world;

import com.cybero.CybeRo;
import com.cybero.entity.nether.NetherRiftEntity;
import com.cybero.registry.ModEntityTypes;
import com.cybero.world.village.VillageGuards;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * All active Nether Incursions (see {@link Incursion}), persisted across restarts.
 */
public class IncursionManager extends SavedData {
    private static final String NAME = "sundered_realms_incursions";

    /** Gold ingots (as counted by the village scan) at which an unforced
     *  incursion always opens a Great Rift. */
    public static final int GREAT_RIFT_GOLD = 64;
    /** Chance an unforced incursion below the gold threshold opens a Great Rift. */
    public static final float GREAT_RIFT_CHANCE = 0.10f;

    private final List<Incursion> incursions = new ArrayList<>();

    public IncursionManager() {}

    public static IncursionManager get(ServerLevel level) {
        // Loads from the level's data storage on first use, or creates an empty manager when
        // nothing is saved under NAME.
        return level.getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(IncursionManager::new, IncursionManager::load, null), NAME);
    }

    private static IncursionManager load(CompoundTag tag, HolderLookup.Provider registries) {
        IncursionManager mgr = new IncursionManager();
        // Entries that are not compounds are skipped by the typed list read.
        for (Tag t : tag.getList("Incursions", Tag.TAG_COMPOUND)) {
            mgr.incursions.add(Incursion.load((CompoundTag) t));
        }
        return mgr;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (Incursion inc : incursions) {
            list.add(inc.save());
        }
        tag.put("Incursions", list);
        return tag;
    }

    /** Advance every incursion one tick and drop the finished ones. */
    public void tick(ServerLevel level) {
        // With nothing active the tick skips setDirty, so an idle world is not rewritten on save.
        if (incursions.isEmpty()) return;
        // Iterate a snapshot so an incursion's tick can add to or remove from the live list
        // without a ConcurrentModificationException.
        for (Incursion inc : List.copyOf(incursions)) {
            inc.tick(level);
        }
        // Finished incursions are dropped only after every one has ticked, so none is skipped this
        // tick.
        incursions.removeIf(Incursion::isDone);
        // Marked dirty on every non-empty tick, since incursion state changes as it runs.
        setDirty();
    }

    public Optional<Incursion> nearest(BlockPos pos, double maxDistance) {
        // Compared squared to avoid a square root per incursion; a range of 128 becomes 16384.
        double max2 = maxDistance * maxDistance;
        return incursions.stream()
                .filter(i -> !i.isDone())
                .filter(i -> i.getCenter().distSqr(pos) <= max2)
                .min(Comparator.comparingDouble(i -> i.getCenter().distSqr(pos)));
    }

    /** Why an incursion couldn't start. */
    public enum Failure { ALREADY_ACTIVE, NO_ROOM, HELD }

    /** Outcome of {@link #start}: the new incursion, or why there isn't one. */
    public record Started(@Nullable Incursion incursion, @Nullable Failure failure) {}

    /**
     * Starts an incursion against the village nearest {@code near}.
     * {@code warning} opens the rift in its WARNING state instead of BUILDING.
     * {@code forcedSize} pins the rift size; otherwise it is rolled from the
     * village's gold.
     */
    public Started start(ServerLevel level, BlockPos near, @Nullable NetherRiftEntity.Size forcedSize, boolean warning) {
        return start(level, near, forcedSize, warning, false);
    }

    /** @param strict passed on to {@link RiftPlacement#find} */
    public Started start(ServerLevel level, BlockPos near, @Nullable NetherRiftEntity.Size forcedSize, boolean warning, boolean strict) {
        // Center the incursion on the bell when there is one.
        BlockPos center = VillageScan.findBell(level, near, 64).orElse(near);
        // The 128-block check runs from the bell-centered position, so two starts near the same
        // village resolve to one incursion.
        if (nearest(center, 128).isPresent()) {
            return new Started(null, Failure.ALREADY_ACTIVE);
        }
        // A held settlement nearby blocks the incursion.
        if (SettlementManager.get(level).nearest(center, 96.0, true).isPresent()) {
            return new Started(null, Failure.HELD);
        }

        VillageScan.Gold gold = VillageScan.scanGold(level, center);
        // A forced size wins outright; otherwise 64 or more ingots always gives GREAT, and below
        // that a 10% roll can still give GREAT.
        NetherRiftEntity.Size size = forcedSize != null ? forcedSize
                : gold.ingots() >= GREAT_RIFT_GOLD || level.getRandom().nextFloat() < GREAT_RIFT_CHANCE
                        ? NetherRiftEntity.Size.GREAT : NetherRiftEntity.Size.SMALL;

        RiftPlacement.Spot spot = RiftPlacement.find(level, center, size, level.getRandom(), strict);
        // The rift is only created when a spot was found, so a null here covers both a missing
        // spot and a failed create.
        NetherRiftEntity rift = spot == null ? null : ModEntityTypes.NETHER_RIFT.get().create(level);
        if (rift == null) {
            // No spot found in the ring, or the rift could not be created.
            return new Started(null, Failure.NO_ROOM);
        }
        // Position and size are set before the rift is added to the level, so it never appears at
        // the origin or with a default size.
        rift.moveTo(spot.pos().x, spot.pos().y, spot.pos().z, spot.yaw(), 0);
        rift.setRiftSize(size);
        level.addFreshEntity(rift);
        // State is set after the rift joins the level.
        rift.setState(warning ? NetherRiftEntity.State.WARNING : NetherRiftEntity.State.BUILDING);

        int beds = VillageScan.countBeds(level, center);
        boolean ours = level.structureManager()
                .getStructureWithPieceAt(center, VillageGuards.OUR_VILLAGES).isValid();
        Incursion incursion = new Incursion(
                center, size, rift, VillageScan.countVillagers(level, center, 64), beds, ours, gold);
        incursions.add(incursion);
        setDirty();
        // Let this spot rest from natural incursions, starting now.
        NaturalIncursions.get(level).rest(center, level.getGameTime());
        CybeRo.LOGGER.info("Nether Incursion ({} rift) starting at {}: {} gold and {} beds in the village, rift at {}",
                size, center.toShortString(), gold.ingots(), beds, BlockPos.containing(spot.pos()).toShortString());
        return new Started(incursion, null);
    }
}
