/*
 * Game tests that build village pieces into a live server level and watch them run at sprint
 * speed. Each test picks a spot from the wall clock, forces the chunks it needs, clears and places
 * its buildings, then uses per-tick callbacks to sample entities and collect problem strings. A
 * delayed task or a tick deadline then checks the collected problems, releases the forced chunks
 * and ends the test. Pieces are placed one chunk at a time. The village tests also reach a shared
 * village through VillagePlacer and VillageTests and damage buildings through VillageRepairs,
 * which the builder is expected to undo.
 */
package com.cybero.gametest;

import com.cybero.CybeRo;
import com.cybero.entity.village.BuilderEntity;
import com.cybero.entity.village.GuardEntity;
import com.cybero.registry.ModEntityTypes;
import com.cybero.world.village.VillageBuildingPiece;
import com.cybero.world.village.VillagePeoplePiece;
import com.cybero.world.village.VillagePlacer;
import com.cybero.world.village.VillageRepairs;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.BellBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/** Game tests of village life: the pens, a day and a night in a village, and the builder. */
@GameTestHolder("sundered_realms")
@PrefixGameTestTemplate(false)
public final class VillageLifeTests {
    /**
     * Batch name shared by the pen and the day-long village test, so the framework groups them in
     * the same run.
     */
    private static final String BATCH = "village_life";
    /**
     * Sprint length in ticks handed to the tick rate manager; it exceeds the longest watch so the
     * server keeps sprinting until a test stops it.
     */
    private static final int SPRINT = 26_000;
    /**
     * Length of the pen watch in ticks; 24,000 ticks is one full Minecraft day.
     */
    private static final int PEN_WATCH = 24_000;
    /**
     * Ticks the village test treats as its day; end-of-day checks run at this tick and the night
     * begins right after.
     */
    private static final int DAY = 6_000;
    /**
     * Ticks of night after the day; the morning checks run at DAY + NIGHT.
     */
    private static final int NIGHT = 3_000;

    // The professions the village's job blocks are meant to give.
    private static final Set<VillagerProfession> MEANT = Set.of(
            VillagerProfession.FARMER, VillagerProfession.LIBRARIAN, VillagerProfession.CLERIC,
            VillagerProfession.SHEPHERD, VillagerProfession.ARMORER, VillagerProfession.TOOLSMITH,
            VillagerProfession.WEAPONSMITH);

    /**
     * Holds only static tests and helpers, so it is never instantiated.
     */
    private VillageLifeTests() {}

    /**
     * Building an animal was found in at tick 20: its template kind, its rotation (for the log
     * line) and its placed bounds, which the animal must stay inside.
     */
    private record Home(String kind, Rotation rotation, BoundingBox box) {}

    /** Forces or releases the chunks under a box. */
    private static void forceChunks(ServerLevel level, BoundingBox box, boolean on) {
        // Walks every chunk column the box touches; shifting by 4 floors the block coordinate to
        // its chunk coordinate, so minX -5 gives chunk -1 and maxX 40 gives chunk 2. Each forced
        // chunk must be released by a matching call with on set to false.
        for (int cx = box.minX() >> 4; cx <= box.maxX() >> 4; cx++) {
            for (int cz = box.minZ() >> 4; cz <= box.maxZ() >> 4; cz++) {
                level.setChunkForced(cx, cz, on);
            }
        }
    }

    /** Places one piece chunk by chunk. */
    private static void place(ServerLevel level, StructurePiece piece) {
        // Calls postProcess once per chunk the piece overlaps, each time clipped to that chunk's
        // full-height column. A piece spanning chunks 3 to 4 in x and 7 in z is therefore written
        // in two calls, the same way world generation places it.
        BoundingBox box = piece.getBoundingBox();
        for (int cx = box.minX() >> 4; cx <= box.maxX() >> 4; cx++) {
            for (int cz = box.minZ() >> 4; cz <= box.maxZ() >> 4; cz++) {
                ChunkPos chunk = new ChunkPos(cx, cz);
                piece.postProcess(level, level.structureManager(), level.getChunkSource().getGenerator(),
                        level.getRandom(),
                        new BoundingBox(chunk.getMinBlockX(), level.getMinBuildHeight(), chunk.getMinBlockZ(),
                                chunk.getMaxBlockX(), level.getMaxBuildHeight(), chunk.getMaxBlockZ()),
                        chunk, box.getCenter());
            }
        }
    }

    /** Stands on a fence, a wall, or a fence gate. */
    private static boolean onFence(ServerLevel level, Mob mob) {
        // The block under the mob only counts while it is on the ground, so a jump over the fence
        // is not reported. Fences and walls are matched by tag and gates by block class.
        BlockState under = level.getBlockState(mob.getOnPos());
        return mob.onGround() && (under.is(BlockTags.FENCES) || under.is(BlockTags.WALLS)
                || under.getBlock() instanceof FenceGateBlock);
    }

    /** Every animal of eight pens and eight stables stays alive, at home and off the fence for a day. */
    @GameTest(template = "empty_test", timeoutTicks = PEN_WATCH + 400, batch = BATCH)
    public static void penKeepsItsAnimals(GameTestHelper helper) {
        // Builds eight animal pens and eight stables in two rows at one shared ground height,
        // records which animal starts in which building, and fails if any animal dies, leaves its
        // building or stands on its fence before a day is out.
        ServerLevel level = helper.getLevel();
        // Eight of each in two rows; the clock spreads the runs apart.
        int baseX = 8 + (int) ((System.currentTimeMillis() / 1000L) % 50_000) * 512;
        List<VillageBuildingPiece> pieces = new ArrayList<>();
        List<Home> homes = new ArrayList<>();
        // Sentinel for "not yet measured": the ground height is taken once, from the first
        // building's column, and every piece is placed on it so all floors share one level.
        int ground = -1;
        for (int i = 0; i < 8; i++) {
            // Cycles through the four rotations in enum order, so buildings i and i + 4 share a
            // rotation and each rotation is tested twice per kind.
            Rotation rotation = Rotation.values()[i % 4];
            for (String kind : List.of("animal_pen", "stable")) {
                // Pens lie on the row at z 64,016 and stables 32 blocks further at z 64,048, both
                // in the same x column for a given i.
                BlockPos at = new BlockPos(baseX + i * 32 + 16, 0, 64_000 + 16 + (kind.equals("animal_pen") ? 0 : 32));
                // Loads the chunk so the heightmap read on the next lines sees generated terrain.
                level.getChunk(at.getX() >> 4, at.getZ() >> 4);
                if (ground < 0) {
                    // The surface height is the first free block above the top solid block, so
                    // subtracting 1 puts the piece origin on the top solid block.
                    ground = level.getHeight(Heightmap.Types.WORLD_SURFACE, at.getX(), at.getZ()) - 1;
                }
                VillageBuildingPiece piece = new VillageBuildingPiece(level.getStructureManager(),
                        CybeRo.id("village/half_timbered/" + kind), rotation, at.atY(ground));
                pieces.add(piece);
                homes.add(new Home(kind, rotation, piece.getBoundingBox()));
            }
        }
        // The union of all sixteen boxes is grown by 16 blocks, so the forcing and clearing also
        // cover a margin around the rows.
        BoundingBox all = BoundingBox.encapsulatingBoxes(pieces.stream().map(StructurePiece::getBoundingBox).toList())
                .orElseThrow().inflatedBy(16);
        forceChunks(level, all, true);
        // Clears the area down to the ground level before placement, so terrain or an earlier
        // run's blocks do not stay inside the pens.
        VillageTests.clearEarlierVillage(level, all, ground);
        pieces.forEach(piece -> place(level, piece));

        level.getServer().tickRateManager().requestGameToSprint(SPRINT);
        int floorY = ground + 1;
        // Stretched 30 blocks upward so animals that were placed high or that jump are still
        // found.
        AABB area = AABB.of(all).expandTowards(0, 30, 0);
        Map<Animal, Home> homeOf = new HashMap<>();
        Map<Animal, Deque<String>> trail = new HashMap<>();
        // Sorted by label so the summary line lists the climb counts in a steady order.
        Map<String, Integer> climbs = new TreeMap<>();
        List<String> problems = new ArrayList<>();

        helper.onEachTick(() -> {
            long tick = helper.getTick();
            // Note where each animal starts.
            if (tick == 20) {
                // Only persistent animals are taken, and only those inside some building box. An
                // animal matched by no box is never watched, and the count check below reports the
                // shortfall.
                for (Animal animal : level.getEntitiesOfClass(Animal.class, area, Mob::isPersistenceRequired)) {
                    homes.stream().filter(home -> AABB.of(home.box()).contains(animal.position())).findFirst()
                            .ifPresent(home -> {
                                homeOf.put(animal, home);
                                trail.put(animal, new ArrayDeque<>());
                            });
                }
                CybeRo.LOGGER.info("PEN WATCH: {} animals", homeOf.size());
                // Sixteen buildings are expected to hold 64 animals in total; any other count is a
                // problem, but the watch still goes on for the animals it did find.
                if (homeOf.size() != 64) {
                    problems.add(homeOf.size() + " of the 64 animals found in their pen or stable at the start");
                }
            }
            // Iterates over a copy because a failing animal is removed from homeOf inside the
            // loop, which would break a live iteration over its entry set. Before tick 20 the map
            // is empty and this loop does nothing.
            for (Map.Entry<Animal, Home> entry : List.copyOf(homeOf.entrySet())) {
                Animal animal = entry.getKey();
                Home home = entry.getValue();
                String what = home.kind() + " "
                        + BuiltInRegistries.ENTITY_TYPE.getKey(animal.getType()).getPath()
                        + " (" + home.rotation() + ")";
                Deque<String> steps = trail.get(animal);
                // A position sample every 4 ticks, keeping only the last 25, leaves about 100
                // ticks of path to print when an animal fails.
                if (tick % 4 == 0) {
                    steps.addLast(String.format("t%d (%.1f, %.2f, %.1f) on %s", tick,
                            animal.getX(), animal.getY() - floorY, animal.getZ(),
                            BuiltInRegistries.BLOCK.getKey(level.getBlockState(animal.getOnPos()).getBlock()).getPath()));
                    if (steps.size() > 25) {
                        steps.removeFirst();
                    }
                }
                // Counts ticks spent standing more than 0.6 above the floor, grouped by building
                // kind and the block stood on. This feeds only the log, not the verdict.
                if (animal.onGround() && animal.getY() > floorY + 0.6) {
                    climbs.merge(home.kind() + " up on " + BuiltInRegistries.BLOCK.getKey(
                            level.getBlockState(animal.getOnPos()).getBlock()).getPath(), 1, Integer::sum);
                }
                // Checks are ordered so a dead animal is reported as died even though it may also
                // be outside its box.
                String problem = !animal.isAlive() ? "died"
                        : !AABB.of(home.box()).contains(animal.position()) ? "got out"
                        : onFence(level, animal) ? "stood on the fence" : null;
                if (problem != null) {
                    problems.add(what + " " + problem + " at tick " + tick);
                    CybeRo.LOGGER.info("PEN WATCH: {} {} at tick {}:\n    {}", what, problem, tick,
                            String.join("\n    ", steps));
                    // Once reported, an animal is dropped, so it yields at most one problem and
                    // the final log shows how many were still home.
                    homeOf.remove(animal);
                }
            }
        });

        // Runs at the end of the day: stops sprinting and releases the chunks before asserting, so
        // a failed test leaves no forced chunks behind.
        helper.runAfterDelay(PEN_WATCH, () -> {
            CybeRo.LOGGER.info("PEN WATCH after a day: {} still home; climbs (ticks above the floor): {}",
                    homeOf.size(), climbs);
            forceChunks(level, all, false);
            level.getServer().tickRateManager().stopSprinting();
            helper.assertTrue(problems.isEmpty(), String.join("; ", problems));
            helper.succeed();
        });
    }

    /**
     * One village, a day and the night after. Villagers find jobs and beds, the builder mends a hole by the
     * end of the day and a second one at night, and looks over at least six buildings in between.
     */
    @GameTest(template = "empty_test", timeoutTicks = DAY + NIGHT + 400, batch = BATCH)
    public static void villageLivesADay(GameTestHelper helper) {
        // Generates one village, places it, damages two buildings and checks through a day and a
        // night that villagers take listed jobs and beds, the builder mends the damage and
        // inspects buildings, everyone sleeps, and three guards are home by morning.
        ServerLevel level = helper.getLevel();
        // The clock spreads the runs apart.
        StructureStart start = VillageTests.generateNear(level, VillageTests.village(level),
                new ChunkPos(8 + (int) ((System.currentTimeMillis() / 1000L) % 50_000) * 30, 2_600));
        helper.assertTrue(start.isValid(), "no village generated");
        VillagePlacer.record(level, VillageTests.village(level), start);

        BoundingBox buildings = null;
        BlockPos bellAt = null;
        // The building box grows to enclose every building piece. The bell comes from the people
        // piece, and if there are several the last one wins.
        for (StructurePiece piece : start.getPieces()) {
            if (piece instanceof VillageBuildingPiece) {
                buildings = buildings == null ? piece.getBoundingBox()
                        : BoundingBox.encapsulatingBoxes(List.of(buildings, piece.getBoundingBox())).orElseThrow();
            } else if (piece instanceof VillagePeoplePiece people) {
                bellAt = people.bell();
            }
        }
        // Copied into finals so the tick lambdas can capture them.
        BoundingBox all = buildings;
        BlockPos bell = bellAt;
        forceChunks(level, all.inflatedBy(32), true);
        // Clears 4 blocks beyond the buildings, down to two blocks under the bell.
        VillageTests.clearEarlierVillage(level, all.inflatedBy(4), bell.getY() - 2);
        // Places the whole start chunk by chunk over the building box only; the 32-block forcing
        // margin just keeps the surroundings loaded for pathing entities.
        for (int cx = all.minX() >> 4; cx <= all.maxX() >> 4; cx++) {
            for (int cz = all.minZ() >> 4; cz <= all.maxZ() >> 4; cz++) {
                ChunkPos chunk = new ChunkPos(cx, cz);
                start.placeInChunk(level, level.structureManager(), level.getChunkSource().getGenerator(),
                        level.getRandom(),
                        new BoundingBox(chunk.getMinBlockX(), level.getMinBuildHeight(), chunk.getMinBlockZ(),
                                chunk.getMaxBlockX(), level.getMaxBuildHeight(), chunk.getMaxBlockZ()),
                        chunk);
            }
        }

        level.getServer().tickRateManager().requestGameToSprint(SPRINT);
        // Morning time, so the day phase starts in working hours.
        level.setDayTime(2000);
        // A villager awake outside this box, 24 blocks past the buildings horizontally and 16
        // vertically, counts as lost at night.
        AABB village = AABB.of(all).inflate(24, 16, 24);
        // Everyone belonging to the village is searched within 64 blocks of the bell.
        AABB around = new AABB(bell).inflate(64);

        Map<UUID, Villager> villagers = new HashMap<>();
        List<String> problems = new ArrayList<>();
        // First trouble per villager, keyed by UUID, so a villager stuck in a wall for many
        // seconds is listed once.
        Map<UUID, String> stuckIn = new HashMap<>();
        List<BuilderEntity> builder = new ArrayList<>();
        Set<String> lookedOver = new TreeSet<>();
        Map<String, VillageBuildingPiece> named = new HashMap<>();
        for (StructurePiece piece : start.getPieces()) {
            if (piece instanceof VillageBuildingPiece building) {
                // Keys are the template name after its last slash, so
                // "village/half_timbered/watchtower" becomes "watchtower". If two buildings share
                // a name, the later piece replaces the earlier one.
                named.put(building.templateName().substring(building.templateName().lastIndexOf('/') + 1), building);
            }
        }
        // One-element arrays give the tick lambda state it can change while the captured variable
        // stays effectively final.
        BlockPos[] swapped = new BlockPos[]{null};
        long[] mendedAt = new long[]{-1};

        helper.onEachTick(() -> {
            long tick = helper.getTick();
            if (tick == 20) {
                // Villagers and the builder are taken once at tick 20; villagers who appear later
                // are never checked, and the final asserts expect exactly 8 villagers and 1
                // builder.
                level.getEntitiesOfClass(Villager.class, around)
                        .forEach(villager -> villagers.put(villager.getUUID(), villager));
                CybeRo.LOGGER.info("VILLAGE LIFE: {} villagers", villagers.size());
                builder.addAll(level.getEntitiesOfClass(BuilderEntity.class, around,
                        candidate -> bell.equals(candidate.getHome())));
            }
            // Each distinct building the builder looks at during the day is collected; the TreeSet
            // drops repeats and keeps the names sorted.
            if (tick < DAY && !builder.isEmpty() && builder.get(0).looksAt() != null) {
                lookedOver.add(builder.get(0).looksAt());
            }
            // A hole in the watchtower, and one wall block of the library house swapped for gold,
            // a player's work the builder must not undo.
            if (tick == 200) {
                // blast returns the number of blocks it removed, which is logged below.
                int gone = VillageRepairs.blast(level, named.get("watchtower"), 2.5);
                // Takes the first expected block one level above the library house's bottom whose
                // state has a full collision shape, that is a solid wall block, and replaces it
                // with gold. The end-of-day check then requires the gold to still be there.
                for (StructureTemplate.StructureBlockInfo info : named.get("library_house").expectedBlocks(level)) {
                    if (info.pos().getY() == named.get("library_house").getBoundingBox().minY() + 1
                            && info.state().isCollisionShapeFullBlock(level, info.pos())) {
                        swapped[0] = info.pos();
                        level.setBlockAndUpdate(info.pos(), Blocks.GOLD_BLOCK.defaultBlockState());
                        break;
                    }
                }
                CybeRo.LOGGER.info("VILLAGE LIFE: a hole of {} blocks in the watchtower", gone);
            }

            // Polled every 20 ticks from the blast until day's end; only the first tick at which
            // no damage remains is kept, as mendedAt stays non-negative after that.
            if (tick > 200 && tick < DAY && mendedAt[0] < 0 && tick % 20 == 0
                    && VillageRepairs.damage(level, named.get("watchtower")).isEmpty()) {
                mendedAt[0] = tick;
                CybeRo.LOGGER.info("VILLAGE LIFE: the watchtower mended at tick {}", tick);
            }
            if (tick % 20 == 0) {
                for (Villager v : villagers.values()) {
                    // Death is checked first, so a dead villager inside a wall is recorded as
                    // died, with its last damage source.
                    if (!v.isAlive() && !stuckIn.containsKey(v.getUUID())) {
                        stuckIn.put(v.getUUID(), "died at tick " + tick + " (" + v.getLastDamageSource() + ")");
                    } else if (v.isInWall() && !stuckIn.containsKey(v.getUUID())) {
                        stuckIn.put(v.getUUID(), "stuck in a wall at " + v.blockPosition().toShortString());
                    }
                }
            }

            // End of the day: jobs, beds, the watchtower and the builder's rounds.
            if (tick == DAY) {
                Map<String, Integer> jobs = new TreeMap<>();
                int employed = 0;
                // Tallies professions by name and counts as employed anyone who is neither NONE
                // nor NITWIT. A job outside MEANT is a problem and names the job-site memory, or
                // "?" if there is none.
                for (Villager v : villagers.values()) {
                    VillagerProfession job = v.getVillagerData().getProfession();
                    jobs.merge(job.name(), 1, Integer::sum);
                    if (job != VillagerProfession.NONE && job != VillagerProfession.NITWIT) {
                        employed++;
                        if (!MEANT.contains(job)) {
                            problems.add("a villager became a " + job.name() + " (its job block at "
                                    + v.getBrain().getMemory(MemoryModuleType.JOB_SITE)
                                            .map(p -> p.pos().toShortString()).orElse("?") + ")");
                        }
                    }
                    // A missing HOME memory is read as the villager having no bed.
                    if (v.getBrain().getMemory(MemoryModuleType.HOME).isEmpty()) {
                        problems.add("a villager has no bed (at " + v.blockPosition().toShortString() + ")");
                    }
                    CybeRo.LOGGER.info("VILLAGE LIFE day: {} at {} bed {} job site {}",
                            job.name(), v.blockPosition().toShortString(),
                            v.getBrain().getMemory(MemoryModuleType.HOME)
                                    .map(p -> p.pos().toShortString()).orElse("-"),
                            v.getBrain().getMemory(MemoryModuleType.JOB_SITE)
                                    .map(p -> p.pos().toShortString()).orElse("-"));
                }
                CybeRo.LOGGER.info("VILLAGE LIFE after the day: jobs {}, {} of {} employed",
                        jobs, employed, villagers.size());
                CybeRo.LOGGER.info("VILLAGE LIFE: the builder looked over {} buildings: {}",
                        lookedOver.size(), lookedOver);
                if (mendedAt[0] < 0) {
                    problems.add("the watchtower's hole not mended by day: "
                            + VillageRepairs.damage(level, named.get("watchtower")).size() + " spots left");
                }
                // Checked only if a gold block was placed at tick 200; any other block there means
                // the builder rebuilt the original wall.
                if (swapped[0] != null && !level.getBlockState(swapped[0]).is(Blocks.GOLD_BLOCK)) {
                    problems.add("the builder undid a player's block at " + swapped[0].toShortString());
                }
                if (lookedOver.size() < 6) {
                    problems.add("the builder looked over only " + lookedOver.size() + " buildings by day: " + lookedOver);
                }
                // All but two villagers must have found a job.
                if (employed < villagers.size() - 2) {
                    problems.add("only " + employed + " of " + villagers.size() + " villagers found a job: " + jobs);
                }
                // Night falls.
                level.setDayTime(13000);
            }
            // At night: a hole in the Treasury, and a night's work owed to the builder.
            if (tick == DAY + 100) {
                // A second hole, this one at night, when the builder would otherwise rest.
                int gone = VillageRepairs.blast(level, named.get("treasury"), 2.5);
                CybeRo.LOGGER.info("VILLAGE LIFE: a hole of {} blocks in the Treasury at night", gone);
                if (!builder.isEmpty()) {
                    // Hands the builder a large work debt so it should mend at night; the next
                    // check gives it 100 ticks.
                    builder.get(0).oweWork(24_000);
                }
            }
            // Any damage left in the Treasury 100 ticks after the blast is a problem.
            if (tick == DAY + 200) {
                int left = VillageRepairs.damage(level, named.get("treasury")).size();
                CybeRo.LOGGER.info("VILLAGE LIFE: the Treasury after the catch-up: {} spots left", left);
                if (left > 0) {
                    problems.add("the night's catch-up left " + left + " spots of the Treasury");
                }
            }
            // Sampled 100 ticks before the end of the night, so villagers have had the whole night
            // to reach their beds.
            if (tick == DAY + NIGHT - 100) {
                long asleep = villagers.values().stream().filter(LivingEntity::isSleeping).count();
                // Only awake villagers outside the village box count as lost; a sleeping one is
                // never flagged, wherever its bed is.
                villagers.values().stream().filter(v -> !v.isSleeping() && !village.contains(v.position()))
                        .forEach(v -> problems.add("a villager lost at night at " + v.blockPosition().toShortString()));
                CybeRo.LOGGER.info("VILLAGE LIFE at night: {} of {} asleep", asleep, villagers.size());
                // At most one villager may be awake; with 8 that means at least 7 asleep.
                if (asleep < villagers.size() - 1) {
                    problems.add("only " + asleep + " of " + villagers.size() + " villagers asleep at night");
                }
                // The squared distance 256 means more than 16 blocks from the bell's center counts
                // as away.
                if (!builder.isEmpty() && builder.get(0).distanceToSqr(bell.getCenter()) > 256) {
                    problems.add("the builder away from the bell at night, at "
                            + builder.get(0).blockPosition().toShortString());
                }
            }
        });

        // Morning: the guards must be back home.
        helper.runAfterDelay(DAY + NIGHT, () -> {
            // Switching to morning before the guard count checks that guards are back after the
            // night.
            level.setDayTime(1000);
            // A guard counts as home if its home is this bell and it is within 32 blocks of it
            // (1024 is 32 squared).
            List<GuardEntity> guards = level.getEntitiesOfClass(GuardEntity.class, around,
                    guard -> bell.equals(guard.getHome()) && guard.distanceToSqr(bell.getCenter()) < 1024);
            CybeRo.LOGGER.info("VILLAGE LIFE end: {} villagers alive, guards home {}, troubles {}",
                    villagers.values().stream().filter(LivingEntity::isAlive).count(), guards.size(), stuckIn.values());
            forceChunks(level, all.inflatedBy(32), false);
            helper.assertTrue(villagers.size() == 8, villagers.size() + " villagers at the start");
            helper.assertTrue(guards.size() == 3, guards.size() + " guards at home at the end");
            helper.assertTrue(builder.size() == 1 && builder.get(0).isAlive(),
                    builder.size() + " builders (alive: " + builder.stream().filter(LivingEntity::isAlive).count() + ")");
            // Per-villager troubles join the problems only here, so deaths and wall cases fail the
            // test together with the other checks.
            problems.addAll(stuckIn.values());
            helper.assertTrue(problems.isEmpty(), String.join("; ", problems));
            helper.succeed();
        });
    }

    /** When the bell rings, the builder goes to hide by its bed. */
    @GameTest(template = "empty_test", timeoutTicks = 500)
    public static void builderHidesWhenTheBellRings(GameTestHelper helper) {
        // Lays a stone pad with a bell and a bed, spawns a builder homed at the bell, rings the
        // bell at tick 20 and passes once the alarmed builder stands within 3 blocks of the bed's
        // head.
        ServerLevel level = helper.getLevel();
        // A flat patch of stone with a bell and a bed.
        BlockPos corner = new BlockPos(8 + (int) ((System.currentTimeMillis() / 1000L) % 50_000) * 64, 0, 80_008);
        level.getChunk(corner.getX() >> 4, corner.getZ() >> 4);
        BlockPos floor = corner.atY(level.getHeight(Heightmap.Types.WORLD_SURFACE, corner.getX(), corner.getZ()));
        // The box spans 4 blocks behind the bell to 20 past it along x, and from one block under
        // the floor to 4 above it.
        BoundingBox box = new BoundingBox(floor.getX() - 4, floor.getY() - 1, floor.getZ() - 4,
                floor.getX() + 20, floor.getY() + 4, floor.getZ() + 6);
        forceChunks(level, box, true);
        // The bottom layer, one block below the floor height, becomes stone and everything above
        // it up to the box top becomes air, leaving a flat open pad.
        for (BlockPos pos : BlockPos.betweenClosed(box.minX(), box.minY(), box.minZ(), box.maxX(), box.minY(), box.maxZ())) {
            level.setBlockAndUpdate(pos, Blocks.STONE.defaultBlockState());
        }
        for (BlockPos pos : BlockPos.betweenClosed(box.minX(), box.minY() + 1, box.minZ(), box.maxX(), box.maxY(), box.maxZ())) {
            level.setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
        }
        BlockPos bell = floor.immutable();
        level.setBlockAndUpdate(bell, Blocks.BELL.defaultBlockState());
        // The bed's foot lies 12 blocks east of the bell and, facing east, its head is the block
        // after that; the builder is spawned 2 blocks east of the bell.
        BlockPos foot = floor.offset(12, 0, 0);
        BlockState bed = Blocks.WHITE_BED.defaultBlockState().setValue(BedBlock.FACING, Direction.EAST);
        level.setBlockAndUpdate(foot, bed);
        level.setBlockAndUpdate(foot.east(), bed.setValue(BedBlock.PART, BedPart.HEAD));

        BuilderEntity builder = ModEntityTypes.BUILDER.get().spawn(level, floor.offset(2, 0, 0), MobSpawnType.COMMAND);
        helper.assertTrue(builder != null, "no builder");
        // Setting the home to the bell ties this builder to that bell.
        builder.setHome(bell);

        helper.onEachTick(() -> {
            long tick = helper.getTick();
            // Ring the bell as a player would.
            if (tick == 20) {
                ((BellBlock) level.getBlockState(bell).getBlock()).attemptToRing(level, bell, Direction.NORTH);
            }
            if (tick == 40) {
                // Twenty ticks after the ring the builder must already be alarmed, otherwise the
                // test fails here.
                helper.assertTrue(builder.isAlarmed(), "the builder didn't hear the bell");
            }
            // The squared distance 9 means within 3 blocks of the bed head's center. The builder
            // is discarded and the chunks released before succeeding, so nothing is left in the
            // level.
            if (tick > 40 && builder.isAlarmed() && builder.distanceToSqr(foot.east().getCenter()) < 9) {
                CybeRo.LOGGER.info("BUILDER hid by the bed at tick {}", tick);
                builder.discard();
                forceChunks(level, box, false);
                helper.succeed();
            }
            // Fails 20 ticks before the 500-tick timeout, so the builder is cleaned up and the
            // failure shows where it ended up.
            if (tick == 480) {
                builder.discard();
                forceChunks(level, box, false);
                helper.fail("the builder isn't by the bed: " + builder.blockPosition().toShortString());
            }
        });
    }

    /** One builder mends holes blasted into two houses of a village. */
    @GameTest(template = "empty_test", timeoutTicks = 8_000, batch = "builders")
    public static void builderMendsTwoHouses(GameTestHelper helper) {
        // Generates a village, blasts holes in two of its houses at tick 40, and passes once both
        // have no damage left, failing at tick 7,800 otherwise.
        ServerLevel level = helper.getLevel();
        StructureStart start = VillageTests.generateNear(level, VillageTests.village(level),
                new ChunkPos(8 + (int) ((System.currentTimeMillis() / 1000L) % 50_000) * 30, 3_200));
        helper.assertTrue(start.isValid(), "no village generated");
        VillagePlacer.record(level, VillageTests.village(level), start);
        // Here the whole start's bounds are used for clearing, placement and forcing, not just the
        // building pieces.
        BoundingBox all = start.getBoundingBox();
        BlockPos bell = null;
        for (StructurePiece piece : start.getPieces()) {
            if (piece instanceof VillagePeoplePiece people) {
                bell = people.bell();
            }
        }
        // Final copy of the last people piece's bell for the lambdas.
        BlockPos bellPos = bell;
        forceChunks(level, all.inflatedBy(32), true);
        VillageTests.clearEarlierVillage(level, all.inflatedBy(4), bellPos.getY() - 2);
        for (int cx = all.minX() >> 4; cx <= all.maxX() >> 4; cx++) {
            for (int cz = all.minZ() >> 4; cz <= all.maxZ() >> 4; cz++) {
                ChunkPos chunk = new ChunkPos(cx, cz);
                start.placeInChunk(level, level.structureManager(), level.getChunkSource().getGenerator(),
                        level.getRandom(),
                        new BoundingBox(chunk.getMinBlockX(), level.getMinBuildHeight(), chunk.getMinBlockZ(),
                                chunk.getMaxBlockX(), level.getMaxBuildHeight(), chunk.getMaxBlockZ()),
                        chunk);
            }
        }
        level.getServer().tickRateManager().requestGameToSprint(10_000);
        level.setDayTime(2000);

        List<VillageBuildingPiece> houses = new ArrayList<>();
        for (StructurePiece piece : start.getPieces()) {
            // Keeps the first two building pieces whose template name contains "house"; the assert
            // below fails if the village has fewer.
            if (piece instanceof VillageBuildingPiece house && house.templateName().contains("house") && houses.size() < 2) {
                houses.add(house);
            }
        }
        helper.assertTrue(houses.size() == 2, "fewer than two houses");
        Map<String, VillageBuildingPiece> named = new HashMap<>();
        List<String> broken = new ArrayList<>();
        for (VillageBuildingPiece house : houses) {
            // Adding the box center keeps the names distinct, for example "small_house at 120, 70,
            // -40", so two houses from the same template do not overwrite each other in named.
            String name = house.templateName().substring(house.templateName().lastIndexOf('/') + 1)
                    + " at " + house.getBoundingBox().getCenter().toShortString();
            named.put(name, house);
            broken.add(name);
        }
        Map<String, Long> mended = new TreeMap<>();
        helper.onEachTick(() -> {
            long tick = helper.getTick();
            if (tick == 40) {
                for (String brokenName : broken) {
                    CybeRo.LOGGER.info("TWO HOUSES: a hole of {} blocks in the {}",
                            VillageRepairs.blast(level, named.get(brokenName), 2.5), brokenName);
                }
            }
            // Every 20 ticks after the blast, each house's remaining damage is counted and the
            // first tick it reaches zero is kept. An entry is never removed, even if damage later
            // returns.
            if (tick > 40 && tick % 20 == 0) {
                // Builders are looked up fresh each poll within 80 blocks of the bell, for the log
                // line only.
                List<BuilderEntity> builders = level.getEntitiesOfClass(BuilderEntity.class,
                        new AABB(bellPos).inflate(80), candidate -> bellPos.equals(candidate.getHome()));
                StringBuilder left = new StringBuilder();
                for (String brokenName : broken) {
                    int n = VillageRepairs.damage(level, named.get(brokenName)).size();
                    left.append(brokenName).append(' ').append(n).append(' ');
                    if (n == 0 && !mended.containsKey(brokenName)) {
                        mended.put(brokenName, tick);
                    }
                }
                // Every 200 ticks logs the first builder's position, repair target, looked-at
                // building, held item, work time and alarm state next to the damage counts.
                if (tick % 200 == 0) {
                    BuilderEntity builder = builders.isEmpty() ? null : builders.get(0);
                    CybeRo.LOGGER.info("TWO HOUSES t{}: left {}| builder at {} repairing {} looks at {} holds {} work time {} alarmed {}",
                            tick, left,
                            builder == null ? "-" : builder.blockPosition().toShortString(),
                            builder == null ? "-" : builder.repairing(),
                            builder == null ? "-" : builder.looksAt(),
                            builder == null ? "-" : builder.getMainHandItem().getItem(),
                            builder != null && builder.isWorkTime(), builder != null && builder.isAlarmed());
                }
                // Both houses mended: stops sprinting and releases the chunks before succeeding.
                if (mended.size() == broken.size()) {
                    CybeRo.LOGGER.info("TWO HOUSES: both mended (ticks {})", mended);
                    level.getServer().tickRateManager().stopSprinting();
                    forceChunks(level, all.inflatedBy(32), false);
                    helper.succeed();
                }
            }
            // Fails 200 ticks before the 8,000-tick timeout, after the same cleanup, and lists
            // whichever house was mended.
            if (tick == 7_800) {
                level.getServer().tickRateManager().stopSprinting();
                forceChunks(level, all.inflatedBy(32), false);
                helper.fail("not both mended: " + mended);
            }
        });
    }
}
