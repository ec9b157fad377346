/*
 * Keeps the level's captured sites as saved data under one fixed name and hands ticks down to each
 * site. `get` loads or creates the instance, `capture` records a new site, and `captureNow` builds
 * a rift and leader for a village on demand. Ruined sites stay in the list; this class never
 * removes any.
 */
package com.cybero.world;

import com.cybero.entity.nether.NetherRiftEntity;
import com.cybero.registry.ModEntityTypes;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.saveddata.SavedData;

/** Saved list of the captured sites in a level. */
public class SettlementManager extends SavedData {
    private static final String NAME = "sundered_realms_strongholds";

    private final List<Settlement> settlements = new ArrayList<>();

    public static SettlementManager get(ServerLevel level) {
        // Loads from disk or creates an empty manager the first time; the factory passes no
        // data-fix type.
        return level.getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(SettlementManager::new, SettlementManager::load, null), NAME);
    }

    private static SettlementManager load(CompoundTag tag, HolderLookup.Provider registries) {
        SettlementManager manager = new SettlementManager();
        // Entries are read in saved order and rebuilt through `Settlement.load`.
        for (Tag entry : tag.getList("Strongholds", Tag.TAG_COMPOUND)) {
            manager.settlements.add(Settlement.load((CompoundTag) entry));
        }
        return manager;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (Settlement settlement : settlements) {
            list.add(settlement.save());
        }
        tag.put("Strongholds", list);
        return tag;
    }

    /**
     * Marks itself dirty on every tick while any site exists, because each site tick changes state
     * such as `lastTick` that must be saved.
     */
    public void tick(ServerLevel level) {
        if (settlements.isEmpty()) {
            return;
        }
        for (Settlement settlement : settlements) {
            settlement.tick(level);
        }
        setDirty();
    }

    /**
     * Returns the site whose centre is closest to the position within the radius, comparing
     * squared distances. With `heldOnly` it ignores ruined sites, and it returns empty when none
     * match.
     */
    public Optional<Settlement> nearest(BlockPos pos, double radius, boolean heldOnly) {
        return settlements.stream()
                .filter(s -> !heldOnly || !s.isRuined())
                .filter(s -> s.getCenter().distSqr(pos) <= radius * radius)
                .min(Comparator.comparingDouble(s -> s.getCenter().distSqr(pos)));
    }

    public Settlement capture(ServerLevel level, BlockPos center, NetherRiftEntity.Size size,
                              NetherRiftEntity rift, @Nullable UUID leader, List<UUID> garrison) {
        Settlement settlement = new Settlement(level, center, size, rift, leader, garrison);
        settlements.add(settlement);
        setDirty();
        return settlement;
    }

    /** Captures the village around the nearest bell at once: opens a rift and spawns a leader and garrison. */
    @Nullable
    public Settlement captureNow(ServerLevel level, BlockPos near, boolean warlord) {
        // Uses the bell within 64 blocks as the centre, or the given position itself if none is
        // found.
        BlockPos center = VillageScan.findBell(level, near, 64).orElse(near);
        NetherRiftEntity.Size size = warlord ? NetherRiftEntity.Size.GREAT : NetherRiftEntity.Size.SMALL;
        RiftPlacement.Spot spot = RiftPlacement.find(level, center, size, level.getRandom(), false);
        NetherRiftEntity rift = spot == null ? null : ModEntityTypes.NETHER_RIFT.get().create(level);
        // A null spot, or a rift that could not be created, ends the capture with null before
        // anything is added.
        if (rift == null) {
            return null;
        }
        rift.moveTo(spot.pos().x, spot.pos().y, spot.pos().z, spot.yaw(), 0.0F);
        rift.setRiftSize(size);
        level.addFreshEntity(rift);
        // The rift is set open after it is added, so `reinforce` can use it right away.
        rift.setState(NetherRiftEntity.State.OPEN);
        // The site starts with no leader or garrison; `populate` fills both straight after the
        // constructor has gathered blocks and stocked chests.
        Settlement settlement = capture(level, center, size, rift, null, List.of());
        settlement.populate(level, warlord ? ModEntityTypes.PIGLIN_WARLORD.get() : ModEntityTypes.PIGLIN_CHIEFTAIN.get());
        return settlement;
    }
}
