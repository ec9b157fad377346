/*
 * Keeps a per-world record of villages owed replacement guards or builders, keyed by the bell
 * position that the dead entity called home. When a guard or builder dies, a due time one day
 * ahead and the number owed are stored. `tick` then checks each entry that has come due, and
 * spawns one replacement per day at the village's watchtower while living villagers remain nearby.
 * Guard entries also remember a watch direction to hand on to the replacement. Every change marks
 * the data dirty, so `save` and `load` carry the pending entries across restarts.
 */
package com.cybero.world.village;

import com.cybero.entity.village.GuardEntity;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;

/**
 * World-level record of villages that lost guards or builders, so replacements arrive a day later,
 * one at a time, as long as villagers still live there.
 */
public class VillageGuards extends SavedData {
    private static final String NAME = "sundered_realms_village_guards";

    /** Structures counted as this mod's villages. */
    public static final net.minecraft.tags.TagKey<net.minecraft.world.level.levelgen.structure.Structure>
            OUR_VILLAGES = net.minecraft.tags.TagKey.create(net.minecraft.core.registries.Registries.STRUCTURE,
            com.cybero.CybeRo.id("village"));
    /** Default number of guards owed to a village. */
    public static final int GUARDS = 3;
    /**
     * One full day-night cycle of game ticks: the delay before the first replacement and between
     * later ones.
     */
    private static final long REPLACE_TICKS = 24000L;
    /**
     * Due entries are scanned only on game times divisible by this, which is once every 10 seconds
     * at 20 ticks per second.
     */
    private static final int CHECK_EVERY = 200;
    /**
     * Half-width of the box around the bell that is searched for guards; the villager search in
     * `tick` inflates that box again, to 128.
     */
    private static final double VILLAGE_RADIUS = 64.0;

    /** bell position → game time at which this village gets its next guard. */
    private final Map<BlockPos, Long> due = new HashMap<>();
    /** bell position → guard count owed. */
    private final Map<BlockPos, Integer> wanted = new HashMap<>();
    /** bell position → this village's watch direction (for its replacement guards). */
    private final Map<BlockPos, Direction> watches = new HashMap<>();
    /** bell position → game time at which this village gets its next builder. */
    private final Map<BlockPos, Long> builderDue = new HashMap<>();
    /** bell position → builder count owed. */
    private final Map<BlockPos, Integer> buildersWanted = new HashMap<>();

    /** Default number of builders owed to a village. */
    public static final int BUILDERS = 1;

    /**
     * Loads the stored data on first access or creates an empty instance, then returns the same
     * object on later calls for this level.
     */
    public static VillageGuards get(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(VillageGuards::new, VillageGuards::load, null), NAME);
    }

    /** A guard died — count the ones left and owe its village a replacement. */
    public void onGuardDied(ServerLevel level, GuardEntity guard) {
        BlockPos bell = guard.getHome();
        // An entry already pending for this bell is left untouched, so further deaths neither
        // reset its timer nor recount the guards.
        if (bell == null || due.containsKey(bell)) return;
        // Only villages of ours get replacements.
        if (!village(level, bell).isValid()) return;
        // The dying guard may still be in the level, so it is excluded by identity; for example,
        // with three guards and one dying, left is 2 and 3 are owed.
        int left = level.getEntitiesOfClass(GuardEntity.class, new AABB(bell).inflate(VILLAGE_RADIUS),
                g -> g.isAlive() && g != guard && bell.equals(g.getHome())).size();
        // Keys are made immutable so that a mutable position held by the guard cannot change them
        // later.
        due.put(bell.immutable(), level.getGameTime() + REPLACE_TICKS);
        wanted.put(bell.immutable(), left + 1);
        // With no watch on the dead guard, any direction stored earlier stays and the replacement
        // may get none.
        if (guard.getWatch() != null) watches.put(bell.immutable(), guard.getWatch());
        setDirty();
    }

    /** A builder died — count the ones left and owe its village a replacement. */
    public void onBuilderDied(ServerLevel level, com.cybero.entity.village.BuilderEntity builder) {
        BlockPos bell = builder.getHome();
        if (bell == null || builderDue.containsKey(bell)) return;
        if (!village(level, bell).isValid()) return;
        // Builders are counted in a 128-block box, twice the guard radius.
        int left = level.getEntitiesOfClass(com.cybero.entity.village.BuilderEntity.class,
                new AABB(bell).inflate(128.0), b -> b.isAlive() && b != builder && bell.equals(b.getHome())).size();
        builderDue.put(bell.immutable(), level.getGameTime() + REPLACE_TICKS);
        buildersWanted.put(bell.immutable(), left + 1);
        setDirty();
    }

    /** Periodic check of the due entries, every {@link #CHECK_EVERY} ticks. */
    public void tick(ServerLevel level) {
        if (level.getGameTime() % CHECK_EVERY != 0) return;
        // Builders are processed before the empty check below, so pending builders are served even
        // when no guards are owed.
        tickBuilders(level);
        if (due.isEmpty()) return;
        Iterator<Map.Entry<BlockPos, Long>> it = due.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<BlockPos, Long> entry = it.next();
            BlockPos bell = entry.getKey();
            // Not yet due; the entry waits for a later check.
            if (level.getGameTime() < entry.getValue()) continue;
            if (!level.isPositionEntityTicking(bell)) continue; // re-checked when the building is loaded
            AABB area = new AABB(bell).inflate(VILLAGE_RADIUS);
            // Patrols only for a village still in use: a living villager nearby.
            List<GuardEntity> guards = level.getEntitiesOfClass(GuardEntity.class, area,
                    g -> g.isAlive() && bell.equals(g.getHome()));
            // Any living villager within 128 blocks counts as the village still being in use.
            boolean inUse = !level.getEntitiesOfClass(Villager.class, area.inflate(VILLAGE_RADIUS), LivingEntity::isAlive).isEmpty();
            // Entries loaded without a Wanted value fall back to the default of three guards.
            int wanted = this.wanted.getOrDefault(bell, GUARDS);
            if (inUse && guards.size() < wanted) {
                spawnGuard(level, bell, guards);
                // One guard spawns per due time; with 3 owed and 1 alive, the new count of 2
                // reschedules the entry, and the next day's guard completes it.
                if (guards.size() + 1 >= wanted) {
                    it.remove();
                    this.wanted.remove(bell);
                    watches.remove(bell);
                } else entry.setValue(level.getGameTime() + REPLACE_TICKS); // next guard a day later
            } else {
                // An abandoned or fully guarded village drops its entry, so no further guards are
                // owed.
                it.remove();
                this.wanted.remove(bell);
                watches.remove(bell);
            }
            setDirty();
        }
    }

    private void tickBuilders(ServerLevel level) {
        Iterator<Map.Entry<BlockPos, Long>> it = builderDue.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<BlockPos, Long> entry = it.next();
            BlockPos bell = entry.getKey();
            if (level.getGameTime() < entry.getValue()) continue;
            if (!level.isPositionEntityTicking(bell)) continue;
            AABB area = new AABB(bell).inflate(128.0);
            int builders = level.getEntitiesOfClass(com.cybero.entity.village.BuilderEntity.class, area,
                    b -> b.isAlive() && bell.equals(b.getHome())).size();
            boolean inUse = !level.getEntitiesOfClass(Villager.class, area, LivingEntity::isAlive).isEmpty();
            int wanted = buildersWanted.getOrDefault(bell, BUILDERS);
            // A builder spawns only while villagers live nearby and fewer builders than owed are
            // alive.
            if (inUse && builders < wanted) {
                BlockPos spot = watchtowerDoor(level, bell);
                var builder = com.cybero.registry.ModEntityTypes.BUILDER.get().create(level);
                // Creation can return null, in which case nothing spawns this round.
                if (builder != null) {
                    builder.moveTo(spot.getX() + 0.5, spot.getY(), spot.getZ() + 0.5,
                            level.random.nextFloat() * 360.0F, 0.0F);
                    net.neoforged.neoforge.event.EventHooks.finalizeMobSpawn(builder, level,
                            level.getCurrentDifficultyAt(spot), MobSpawnType.STRUCTURE, null);
                    builder.setHome(bell);
                    level.addFreshEntity(builder);
                }
            }
            // The entry is closed or rescheduled whether or not a builder spawned; so with 2 owed
            // and 0 alive, it stays and is checked again a day later.
            if (builders + 1 >= wanted) {
                it.remove();
                buildersWanted.remove(bell);
            } else entry.setValue(level.getGameTime() + REPLACE_TICKS);
            setDirty();
        }
    }

    /**
     * Chooses an equipment kind from the guards still alive, then spawns one guard of that kind at
     * the village's spawn spot.
     */
    private void spawnGuard(ServerLevel level, BlockPos bell, List<GuardEntity> living) {
        // Keep the ratio of equipment lines: the most under-represented kind wins.
        Map<GuardEntity.Kind, Integer> counts = new EnumMap<>(GuardEntity.Kind.class);
        for (GuardEntity.Kind kind : GuardEntity.Kind.values()) counts.put(kind, 0);
        for (GuardEntity g : living) {
            // Each guard is counted once: a crossbow wins over a shield, and a guard with neither
            // counts as a sword guard.
            GuardEntity.Kind kind = g.hasCrossbow()
                    ? GuardEntity.Kind.CROSSBOW : g.hasShield() ? GuardEntity.Kind.SHIELD : GuardEntity.Kind.SWORD;
            counts.merge(kind, 1, Integer::sum);
        }
        // Every kind starts at zero, so a missing kind always wins; on ties the kind declared
        // first in the enum is chosen, since the map iterates in declaration order and `min` keeps
        // the first minimum.
        GuardEntity.Kind kind = counts.entrySet().stream()
                .min(Map.Entry.comparingByValue()).orElseThrow().getKey();

        BlockPos spot = watchtowerDoor(level, bell);
        GuardEntity guard = com.cybero.registry.ModEntityTypes.GUARD.get().create(level);
        // Creation can return null, in which case no guard spawns and the caller still advances or
        // closes the entry.
        if (guard == null) return;
        guard.moveTo(spot.getX() + 0.5, spot.getY(), spot.getZ() + 0.5, level.random.nextFloat() * 360.0F, 0.0F);
        net.neoforged.neoforge.event.EventHooks.finalizeMobSpawn(guard, level, level.getCurrentDifficultyAt(spot), MobSpawnType.STRUCTURE, null);
        guard.equip(kind);
        guard.setHome(bell);
        // May be null when no watch direction was recorded for this village.
        guard.setWatch(watches.get(bell));
        level.addFreshEntity(guard);
    }

    /**
     * Where replacements appear: the village's watchtower while the bell still stands, else the
     * home position itself.
     */
    private static BlockPos watchtowerDoor(ServerLevel level, BlockPos bell) {
        // Once the bell block is gone, the stored home position itself is used.
        if (!level.getBlockState(bell).is(net.minecraft.world.level.block.Blocks.BELL)) return bell;
        StructureStart start = village(level, bell);
        for (StructurePiece piece : start.getPieces()) {
            // The first watchtower piece found sets the spot: the horizontal center of its box,
            // one block above its lowest level.
            if (piece instanceof VillageBuildingPiece building && building.templateName().endsWith("/watchtower")) {
                BoundingBox box = building.getBoundingBox();
                return new BlockPos(box.getCenter().getX(), box.minY() + 1, box.getCenter().getZ());
            }
        }
        return bell.offset(2, -1, 2); // next to the bell when there is no watchtower
    }

    private static StructureStart village(ServerLevel level, BlockPos pos) {
        // Finds the village start with a piece covering the position; where there is none, the
        // returned start is not valid, and callers check for that.
        return level.structureManager().getStructureWithPieceAt(pos, OUR_VILLAGES);
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        // One compound per pending guard entry; Wanted is written with its default when unset, so
        // a reload keeps the same count.
        ListTag list = new ListTag();
        due.forEach((bell, time) -> {
            CompoundTag t = new CompoundTag();
            t.putLong("Bell", bell.asLong());
            t.putLong("Due", time);
            t.putInt("Wanted", wanted.getOrDefault(bell, GUARDS));
            // The direction is stored as its horizontal index and restored with `from2DDataValue`
            // on load.
            if (watches.containsKey(bell)) t.putInt("Watch", watches.get(bell).get2DDataValue());
            list.add(t);
        });
        tag.put("Villages", list);
        ListTag buildersList = new ListTag();
        builderDue.forEach((bell, time) -> {
            CompoundTag t = new CompoundTag();
            t.putLong("Bell", bell.asLong());
            t.putLong("Due", time);
            t.putInt("Wanted", buildersWanted.getOrDefault(bell, BUILDERS));
            buildersList.add(t);
        });
        tag.put("Builders", buildersList);
        return tag;
    }

    /**
     * Mirrors `save`: entries without Wanted or Watch leave those maps empty, so the defaults and
     * a null watch apply.
     */
    private static VillageGuards load(CompoundTag tag, HolderLookup.Provider registries) {
        VillageGuards data = new VillageGuards();
        // Only compound elements are read from each list; a missing list yields no entries.
        for (Tag t : tag.getList("Villages", Tag.TAG_COMPOUND)) {
            CompoundTag entry = (CompoundTag) t;
            data.due.put(BlockPos.of(entry.getLong("Bell")), entry.getLong("Due"));
            if (entry.contains("Wanted")) data.wanted.put(BlockPos.of(entry.getLong("Bell")), entry.getInt("Wanted"));
            if (entry.contains("Watch")) data.watches.put(BlockPos.of(entry.getLong("Bell")),
                    Direction.from2DDataValue(entry.getInt("Watch")));
        }
        for (Tag t : tag.getList("Builders", Tag.TAG_COMPOUND)) {
            CompoundTag entry = (CompoundTag) t;
            data.builderDue.put(BlockPos.of(entry.getLong("Bell")), entry.getLong("Due"));
            if (entry.contains("Wanted")) data.buildersWanted.put(BlockPos.of(entry.getLong("Bell")), entry.getInt("Wanted"));
        }
        return data;
    }
}
