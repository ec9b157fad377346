/*
 * Game tests for the half-timbered village structure. One test plans many villages through
 * VillagePlacer and checks their pieces. Another builds one village in the test level and inspects
 * its blocks and mobs. A third places a single farm piece inside a stone shell, and a fourth
 * compares spawn-spot statistics with the vanilla village set on a separately built overworld
 * generator. Planning goes through generate, generateNear and villagerKingdomChunk, which walk
 * east along x until Kingdoms reports a villager kingdom; the built-village test calls
 * clearEarlierVillage before placing and export afterwards.
 */
package com.cybero.gametest;

import com.cybero.CybeRo;
import com.cybero.entity.village.BuilderEntity;
import com.cybero.entity.village.GuardEntity;
import com.cybero.world.kingdom.Kingdoms;
import com.cybero.world.village.VillageBuildingPiece;
import com.cybero.world.village.VillageGuards;
import com.cybero.world.village.VillagePeoplePiece;
import com.cybero.world.village.VillagePlacer;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.entity.animal.Sheep;
import net.minecraft.world.entity.animal.horse.Horse;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.MultiNoiseBiomeSource;
import net.minecraft.world.level.biome.MultiNoiseBiomeSourceParameterLists;
import net.minecraft.world.level.block.AbstractBannerBlock;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BannerBlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.BuiltinStructureSets;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Game tests for the half-timbered villages: their plans, a built village,
 * a farm placed in the dark, and how often villages appear compared to vanilla.
 */
@GameTestHolder("sundered_realms")
@PrefixGameTestTemplate(false)
public final class VillageTests {
    /**
     * Number of villages villagesAreComplete plans; sample i starts at chunk x = i * 30, so the 40
     * samples start at x 0 through 1170, all on row z 2000.
     */
    private static final int SAMPLES = 40;

    /**
     * Building names, taken after the last slash of a template name, that every village must
     * contain exactly once; any other building piece counts as a house.
     */
    private static final List<String> EXPECTED = List.of("green", "smithy", "treasury", "farm_a", "farm_b", "watchtower", "animal_pen", "stable");

    private VillageTests() {}

    /** Plans the i-th sample village, starting from a chunk spaced out along the x axis. */
    static StructureStart generate(ServerLevel level, Structure village, int i) {
        // Example: i = 3 starts the search at chunk (90, 2000).
        return generateNear(level, village, new ChunkPos(i * 30, 2000));
    }

    /**
     * Plans a village in the neighbourhood of a chunk, trying up to eight
     * villager-kingdom chunks before giving up.
     */
    static StructureStart generateNear(ServerLevel level, Structure village, ChunkPos chunk) {
        // Each try first moves to a villager-kingdom chunk, then plans there; after a failed plan
        // it steps six chunks east of that chunk, so the next search begins beyond the spot that
        // just failed. After eight failures the invalid start is returned, which callers check
        // with isValid.
        for (int tries = 0; tries < 8; tries++) {
            chunk = villagerKingdomChunk(level, chunk);
            StructureStart start = generateAt(level, village, chunk);
            if (start.isValid()) return start;
            chunk = new ChunkPos(chunk.x + 6, chunk.z);
        }
        return StructureStart.INVALID_START;
    }

    /** Plans a village on a chunk through the village placer. */
    static StructureStart generateAt(ServerLevel level, Structure village, ChunkPos chunk) {
        return VillagePlacer.plan(level, village, chunk);
    }

    /** The first chunk from here, stepping six chunks at a time along x, that's in a villagers' kingdom. */
    static ChunkPos villagerKingdomChunk(ServerLevel level, ChunkPos chunk) {
        // Up to 400 candidates are tried, step 0 being the given chunk itself, so the search
        // reaches 2394 chunks east; the kingdom is read at the chunk's middle block at y 0. If
        // none qualifies, the given chunk comes back unchanged and planning is attempted there
        // anyway.
        for (int step = 0; step < 400; step++) {
            ChunkPos candidate = new ChunkPos(chunk.x + step * 6, chunk.z);
            if (Kingdoms.at(level, candidate.getMiddleBlockPosition(0)).isVillager()) return candidate;
        }
        return chunk;
    }

    /**
     * Registry.get yields null when the id isn't registered, which villagesAreComplete asserts
     * against before planning.
     */
    static Structure village(ServerLevel level) {
        return level.registryAccess().registryOrThrow(Registries.STRUCTURE).get(CybeRo.id("village_half_timbered"));
    }

    /**
     * Runs in the flat test world. Every sample must plan a village that has
     * each expected building once, six houses, no two buildings overlapping,
     * and its villagers and guards.
     */
    @GameTest(template = "empty_test")
    public static void villagesAreComplete(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        Structure village = village(level);
        helper.assertTrue(village != null, "the structure sundered_realms:village_half_timbered isn't registered");
        // Counts samples that planned at all; invalid ones are skipped here and caught only by the
        // final total check.
        int valid = 0;
        for (int i = 0; i < SAMPLES; i++) {
            StructureStart start = generate(level, village, i);
            if (!start.isValid()) continue;
            valid++;
            Map<String, Integer> counts = new HashMap<>();
            List<BoundingBox> boxes = new ArrayList<>();
            boolean people = false;
            for (StructurePiece piece : start.getPieces()) {
                if (piece instanceof VillageBuildingPiece part) {
                    // Keeps the last path segment of the template name, e.g.
                    // village/half_timbered/farm_a becomes farm_a.
                    String name = part.templateName().substring(part.templateName().lastIndexOf('/') + 1);
                    counts.merge(name, 1, Integer::sum);
                    // Each new building is checked against every box collected so far, so every
                    // pair of buildings is tested once.
                    for (BoundingBox other : boxes) {
                        helper.assertTrue(!other.intersects(piece.getBoundingBox()), "village " + i + ": " + name + " overlaps another building");
                    }
                    boxes.add(piece.getBoundingBox());
                }
                // Becomes true once any people piece appears, wherever it falls among the pieces.
                people |= piece instanceof VillagePeoplePiece;
            }
            for (String name : EXPECTED) {
                helper.assertTrue(counts.getOrDefault(name, 0) == 1, "village " + i + " has no " + name);
            }
            // Relies on each expected building occurring once, as asserted just above; e.g. 14
            // building pieces minus the 8 expected names leaves 6 houses.
            int houses = boxes.size() - EXPECTED.size();
            helper.assertTrue(houses == 6, "village " + i + " has " + houses + " houses");
            helper.assertTrue(people, "village " + i + " has no villagers or guards");
        }
        CybeRo.LOGGER.info("VILLAGE TEST: {} of {} villages generated on the flat test world", valid, SAMPLES);
        // Fails when any sample fell through all eight tries in generateNear.
        helper.assertTrue(valid == SAMPLES, "only " + valid + " of " + SAMPLES + " villages generated on flat land");
        helper.succeed();
    }

    /** Places a village, writes it to an export file for diagnostics, and judges it. */
    @GameTest(template = "empty_test", timeoutTicks = 200)
    public static void villageIsBuilt(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // Plans sample 3 the same way villagesAreComplete does and hands the start to
        // VillagePlacer.record.
        StructureStart start = generate(level, village(level), 3);
        VillagePlacer.record(level, village(level), start);
        helper.assertTrue(start.isValid(), "no village generated");
        BoundingBox buildings = null;
        BlockPos bell = null;
        // Grows the union of all building boxes one piece at a time and takes the bell position
        // from the people piece; mobs and animals are not part of this box.
        for (StructurePiece piece : start.getPieces()) {
            if (piece instanceof VillageBuildingPiece) {
                buildings = buildings == null ? piece.getBoundingBox() : BoundingBox.encapsulatingBoxes(List.of(buildings, piece.getBoundingBox())).orElseThrow();
            } else if (piece instanceof VillagePeoplePiece people) {
                bell = people.bell();
            }
        }
        BoundingBox all = buildings;
        // Resets the ground from two blocks below the bell upward, over the buildings plus a
        // four-block margin, so blocks and mobs left by an earlier run in this spot aren't
        // counted.
        clearEarlierVillage(level, all.inflatedBy(4), bell.getY() - 2);
        // Places the start chunk by chunk over every chunk the building box touches; x >> 4 turns
        // a block coordinate into its chunk, e.g. block 100 into chunk 6 and block -1 into chunk
        // -1. The full-height box given to placeInChunk limits each call to that chunk, and
        // getChunk loads it first.
        for (int cx = all.minX() >> 4; cx <= all.maxX() >> 4; cx++) {
            for (int cz = all.minZ() >> 4; cz <= all.maxZ() >> 4; cz++) {
                ChunkPos chunk = new ChunkPos(cx, cz);
                level.getChunk(cx, cz);
                start.placeInChunk(level, level.structureManager(), level.getChunkSource().getGenerator(), level.getRandom(),
                        new BoundingBox(chunk.getMinBlockX(), level.getMinBuildHeight(), chunk.getMinBlockZ(),
                                chunk.getMaxBlockX(), level.getMaxBuildHeight(), chunk.getMaxBlockZ()),
                        chunk);
            }
        }
        BlockPos bellPos = bell;
        helper.assertTrue(level.getBlockState(bellPos).is(Blocks.BELL), "no bell at " + bellPos.toShortString());
        int beds = 0, lootChests = 0;
        Kingdoms.Kingdom kingdom = Kingdoms.at(level, bellPos);
        helper.assertTrue(kingdom.isVillager(), "the village was built outside a villager kingdom: " + kingdom.title());
        List<String> colors = new ArrayList<>();
        boolean kingdomBanner = false;
        // One pass over the building box. It counts bed heads only, so each two-block bed counts
        // once. One banner in the main color with as many pattern layers as the kingdom's banner
        // is enough. Chests count when their loot table path ends in treasury, which means only
        // chests whose table hasn't been rolled yet.
        for (BlockPos pos : BlockPos.betweenClosed(all.minX(), all.minY(), all.minZ(), all.maxX(), all.maxY(), all.maxZ())) {
            BlockState state = level.getBlockState(pos);
            if (state.getBlock() instanceof BedBlock bed && state.getValue(BedBlock.PART) == BedPart.HEAD) {
                beds++;
                // A bed in neither the main nor the trim color is listed rather than failing at
                // once, so a single later assertion reports every wrong color.
                if (bed.getColor() != kingdom.main() && bed.getColor() != kingdom.trim()) {
                    colors.add("a " + bed.getColor().getName() + " bed at " + pos.toShortString());
                }
            } else if (state.getBlock() instanceof AbstractBannerBlock banner) {
                kingdomBanner |= banner.getColor() == kingdom.main()
                        && level.getBlockEntity(pos) instanceof BannerBlockEntity b && b.getPatterns().layers().size() == kingdom.banner().size();
            } else if (level.getBlockEntity(pos) instanceof ChestBlockEntity chest
                    && chest.getLootTable() != null && chest.getLootTable().location().getPath().endsWith("treasury")) {
                lootChests++;
            }
        }
        // A one-block box at the bell grown by 48 on every side, 97 blocks across. Guards and
        // builders must also have the bell as their home, while villagers and animals count by
        // position alone.
        AABB area = new AABB(bellPos).inflate(48);
        int guards = level.getEntitiesOfClass(GuardEntity.class, area, g -> bellPos.equals(g.getHome())).size();
        int villagers = level.getEntitiesOfClass(Villager.class, area).size();
        int cows = level.getEntitiesOfClass(Cow.class, area).size();
        int sheep = level.getEntitiesOfClass(Sheep.class, area).size();
        int pigs = level.getEntitiesOfClass(Pig.class, area).size();
        int horses = level.getEntitiesOfClass(Horse.class, area).size();
        // Pen sheep, guards, builders and villagers must all carry the kingdom's colors.
        level.getEntitiesOfClass(Sheep.class, area, Mob::isPersistenceRequired).stream()
                .filter(penSheep -> penSheep.getColor() != kingdom.main())
                .forEach(penSheep -> colors.add("a " + penSheep.getColor().getName() + " sheep in the pen"));
        // Guards must match in both surcoat and trim; the sheep above are told apart from wild
        // ones by requiring persistence.
        level.getEntitiesOfClass(GuardEntity.class, area, g -> bellPos.equals(g.getHome()))
                .stream().filter(g -> g.getSurcoatColor() != kingdom.main() || g.getTrimColor() != kingdom.trim())
                .forEach(g -> colors.add("a guard in " + g.getSurcoatColor().getName() + " and " + g.getTrimColor().getName()));
        // Kept as a list because the builder count is asserted later.
        List<BuilderEntity> builders = level.getEntitiesOfClass(BuilderEntity.class, area, b -> bellPos.equals(b.getHome()));
        builders.stream().filter(b -> b.getCoifColor() != kingdom.main())
                .forEach(b -> colors.add("a builder in a " + b.getCoifColor().getName() + " coif"));
        // A villager whose persistent data lacks the kingdom tag, or names another kingdom, is
        // listed; the comparison uses the kingdom's id, not its title.
        level.getEntitiesOfClass(Villager.class, area).stream()
                .filter(v -> !kingdom.id().equals(v.getPersistentData().getString("sundered_realms:kingdom")))
                .forEach(v -> colors.add("a villager not of the kingdom"));
        CybeRo.LOGGER.info("VILLAGE KINGDOM: {} ({} and {}, banner {}), wrong colors: {}",
                kingdom.title(), kingdom.main().getName(), kingdom.trim().getName(), kingdom.banner(), colors);
        helper.assertTrue(colors.isEmpty(), "not in the kingdom's colors: " + String.join(", ", colors));
        helper.assertTrue(kingdomBanner, "no banner of the kingdom on the watchtower");
        CybeRo.LOGGER.info("VILLAGE ANIMALS: {} cows, {} sheep, {} pigs, {} horses", cows, sheep, pigs, horses);
        helper.assertTrue(cows >= 2 && sheep >= 2 && pigs >= 2 && horses >= 2,
                "animals: " + cows + " cows, " + sheep + " sheep, " + pigs + " pigs, " + horses + " horses");
        // Whether the bell lies within one of our village structures is only logged, not asserted.
        CybeRo.LOGGER.info("VILLAGE BUILT at {}: {} beds, {} Treasury chests, {} villagers, {} guards; part of our villages: {}",
                bellPos.toShortString(), beds, lootChests, villagers, guards,
                level.structureManager().getStructureWithPieceAt(bellPos, VillageGuards.OUR_VILLAGES).isValid());
        // Beds need only reach eight, while treasury chests, villagers, guards and builders must
        // match exactly.
        helper.assertTrue(beds >= 8, "only " + beds + " beds");
        helper.assertTrue(lootChests == 2, lootChests + " Treasury chests");
        helper.assertTrue(villagers == 8, villagers + " villagers");
        helper.assertTrue(guards == 3, guards + " guards");
        helper.assertTrue(builders.size() == 1, builders.size() + " builders");
        // Reached only when every assertion above has passed, since a failing assertion ends the
        // test.
        export(level, all, "village_export.nbt");
        helper.succeed();
    }

    /**
     * A farm placed where no sunlight reaches still gets its crops: once the
     * spot is dark, the farm is placed and must hold at least 40 crops.
     */
    @GameTest(template = "empty_test", timeoutTicks = 600)
    public static void farmKeepsItsCrops(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // A different spot far from spawn on each run.
        BlockPos corner = new BlockPos(8 + (int) ((System.currentTimeMillis() / 1000) % 200_000) * 64, 0, 48008);
        // Example: with the clock at 1,000,123 seconds, x is 8 + 123 * 64 = 7880; x stays below
        // 12.8 million and z is 48008. The corner chunk is loaded before its surface height is
        // read.
        level.getChunk(corner.getX() >> 4, corner.getZ() >> 4);
        // WORLD_SURFACE gives the y just above the topmost non-air block, so the farm's origin
        // sits on the ground.
        BlockPos at = corner.atY(level.getHeight(Heightmap.Types.WORLD_SURFACE, corner.getX(), corner.getZ()));
        VillageBuildingPiece farm = new VillageBuildingPiece(level.getStructureManager(),
                CybeRo.id("village/half_timbered/farm_a"), Rotation.NONE, at);
        BoundingBox box = farm.getBoundingBox();
        // Keep the farm's chunks loaded while the test waits for the dark.
        for (int cx = (box.minX() - 1) >> 4; cx <= (box.maxX() + 1) >> 4; cx++) {
            // The one-block margin matches the stone shell, which reaches one block past the box
            // on each horizontal side.
            for (int cz = (box.minZ() - 1) >> 4; cz <= (box.maxZ() + 1) >> 4; cz++) level.setChunkForced(cx, cz, true);
        }
        // Encase the farm's spot in stone so sunlight never reaches it.
        for (BlockPos pos : BlockPos.betweenClosed(box.minX() - 1, box.minY(), box.minZ() - 1, box.maxX() + 1, box.maxY() + 2, box.maxZ() + 1)) {
            // Flag 2 sends the change to clients without notifying neighbours; the shell fills the
            // farm's own volume as well, up to two blocks above its top.
            level.setBlock(pos, Blocks.STONE.defaultBlockState(), 2);
        }
        // A probe two blocks in from the box corner and one above its floor; its raw brightness,
        // with no sky darkening subtracted, is what the tick callback waits on.
        BlockPos inside = new BlockPos(box.minX() + 2, box.minY() + 1, box.minZ() + 2);
        // A one-element array lets the per-tick lambda record that it ran, so the farm is placed
        // only once and the delayed check can see whether it happened.
        boolean[] done = {false};
        helper.onEachTick(() -> {
            // Waits at least 20 ticks, and until the probe's light drops below 8, before placing.
            if (done[0] || helper.getTick() < 20 || level.getRawBrightness(inside, 0) >= 8) return;
            done[0] = true;
            // Places the whole farm in one call, with its own box as the limit.
            farm.postProcess(level, level.structureManager(), level.getChunkSource().getGenerator(), level.getRandom(), box, new ChunkPos(at), at);
            int crops = 0;
            for (BlockPos pos : BlockPos.betweenClosed(box.minX(), box.minY(), box.minZ(), box.maxX(), box.maxY(), box.maxZ())) {
                if (level.getBlockState(pos).getBlock() instanceof CropBlock) crops++;
            }
            CybeRo.LOGGER.info("FARM IN THE DARK: {} crops", crops);
            // Chunks are unforced before the assertion, so a failing crop count still releases
            // them.
            for (int cx = (box.minX() - 1) >> 4; cx <= (box.maxX() + 1) >> 4; cx++) {
                for (int cz = (box.minZ() - 1) >> 4; cz <= (box.maxZ() + 1) >> 4; cz++) level.setChunkForced(cx, cz, false);
            }
            helper.assertTrue(crops >= 40, "only " + crops + " crops on the farm");
            helper.succeed();
        });
        // Fires ten ticks before the 600-tick timeout, so a probe that never dims is reported with
        // its light level instead of as a plain timeout.
        helper.runAfterDelay(590, () -> helper.assertTrue(done[0], "the stone block never got dark: light " + level.getRawBrightness(inside, 0)));
    }

    /**
     * Compares, on two seeds, how densely our villages and vanilla's appear
     * within the villager kingdoms; the ratio must stay near one.
     */
    @GameTest(template = "empty_test", timeoutTicks = 400)
    public static void villagesAreRarerThanVanilla(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        RegistryAccess access = level.registryAccess();
        Registry<StructureSet> sets = access.registryOrThrow(Registries.STRUCTURE_SET);
        StructureSet ours = sets.get(CybeRo.id("villages"));
        StructureSet vanilla = sets.getOrThrow(BuiltinStructureSets.VILLAGES);
        // Both placements are cast to random spread, whose spacing and getPotentialStructureChunk
        // the sampling below uses.
        RandomSpreadStructurePlacement ourSpread = (RandomSpreadStructurePlacement) ours.placement();
        RandomSpreadStructurePlacement vanillaSpread = (RandomSpreadStructurePlacement) vanilla.placement();
        // A fresh overworld generator from the registered noise settings and the overworld biome
        // preset, independent of the flat test level, so both sets are sampled as in an ordinary
        // world.
        Holder<NoiseGeneratorSettings> noise = access.registryOrThrow(Registries.NOISE_SETTINGS).getHolderOrThrow(NoiseGeneratorSettings.OVERWORLD);
        BiomeSource biomes = MultiNoiseBiomeSource.createFromPreset(
                access.registryOrThrow(Registries.MULTI_NOISE_BIOME_SOURCE_PARAMETER_LIST).getHolderOrThrow(MultiNoiseBiomeSourceParameterLists.OVERWORLD));
        NoiseBasedChunkGenerator generator = new NoiseBasedChunkGenerator(biomes, noise);
        // Minimum y -64 with a height of 384 spans y -64 to 319.
        LevelHeightAccessor height = LevelHeightAccessor.create(-64, 384);
        Structure village = village(level);
        // A biome suits vanilla if any structure in the vanilla village set lists it.
        Predicate<Holder<Biome>> vanillaBiomes = biome -> vanilla.structures().stream()
                .anyMatch(entry -> entry.structure().value().biomes().contains(biome));
        // Half-width of the sampled square, in chunks, for both sets.
        int radius = 320;
        int ourSpots = 0, ourVillages = 0, vanillaSpots = 0, vanillaVillages = 0;
        // Both sets are sampled on the same two seeds, and the counts are summed across them.
        for (long seed : new long[] {1L, 20261013L}) {
            RandomState random = RandomState.create(noise.value(), access.lookupOrThrow(Registries.NOISE), seed);
            // Kingdom lookups sample the biome at y 64 for any column, converted to quart
            // coordinates.
            Kingdoms.BiomeAt kingdomBiomes = (bx, bz) -> biomes.getNoiseBiome(QuartPos.fromBlock(bx), QuartPos.fromBlock(64), QuartPos.fromBlock(bz), random.sampler());
            int s = vanillaSpread.spacing();
            // Region indices run from -radius / s to radius / s - 1; a spacing of 34 gives 320 /
            // 34 = 9, so regions -9 to 8, an 18 by 18 grid. rx * s is the region's corner chunk,
            // from which getPotentialStructureChunk picks the spot.
            for (int rx = -radius / s; rx < radius / s; rx++) {
                for (int rz = -radius / s; rz < radius / s; rz++) {
                    ChunkPos spot = vanillaSpread.getPotentialStructureChunk(seed, rx * s, rz * s);
                    int x = spot.getMiddleBlockX(), z = spot.getMiddleBlockZ();
                    // Only spots in a villager kingdom count; a vanilla village is then counted
                    // when the biome at the spot's surface height suits vanilla, without
                    // generating the structure.
                    if (Kingdoms.at(seed, kingdomBiomes, System.identityHashCode(biomes), x, z).isVillager()) {
                        int y = generator.getFirstOccupiedHeight(x, z, Heightmap.Types.WORLD_SURFACE_WG, height, random);
                        vanillaSpots++;
                        if (vanillaBiomes.test(biomes.getNoiseBiome(QuartPos.fromBlock(x), QuartPos.fromBlock(y), QuartPos.fromBlock(z), random.sampler()))) vanillaVillages++;
                    }
                }
            }
            s = ourSpread.spacing();
            for (int rx = -radius / s; rx < radius / s; rx++) {
                for (int rz = -radius / s; rz < radius / s; rz++) {
                    ChunkPos spot = ourSpread.getPotentialStructureChunk(seed, rx * s, rz * s);
                    if (!Kingdoms.at(seed, kingdomBiomes, System.identityHashCode(biomes), spot.getMiddleBlockX(), spot.getMiddleBlockZ()).isVillager()) continue;
                    ourSpots++;
                    // Ours runs the full structure generation at the spot, with the structure's
                    // own biome test, so a spot counts only if a valid start results.
                    StructureStart start = village.generate(access, generator, biomes, random, level.getStructureManager(), seed, spot, 0, height, village.biomes()::contains);
                    if (start.isValid()) ourVillages++;
                }
            }
        }
        // Density is the success fraction per spot divided by the area per spot in square chunks.
        // Example: 10 of 40 spots at spacing 40 gives 0.25 / 1600, about 1.56e-4; 60 of 100 at
        // spacing 34 gives 0.6 / 1156, about 5.19e-4; the ratio is 0.30, one of ours for every
        // 3.32 vanilla.
        double ourDensity = ourVillages / (ourSpots * Math.pow(ourSpread.spacing(), 2));
        double vanillaDensity = vanillaVillages / (vanillaSpots * Math.pow(vanillaSpread.spacing(), 2));
        double ratio = ourDensity / vanillaDensity;
        CybeRo.LOGGER.info("VILLAGE DENSITY in the villager kingdoms: ours {} of {} spots, vanilla {} of {}: one of ours for every {} vanilla villages",
                ourVillages, ourSpots, vanillaVillages, vanillaSpots, String.format("%.2f", 1 / ratio));
        // Accepts one of ours for every 0.7 to 1.8 vanilla villages, a ratio between about 0.556
        // and 1.429; the example above would fail.
        helper.assertTrue(ratio >= 1 / 1.8 && ratio <= 1 / 0.7,
                String.format("one of ours for every %.2f vanilla villages by this measure (wanted about 1: 2-3 in real worlds)", 1 / ratio));
        helper.succeed();
    }

    /**
     * Clears the area of anything an earlier village left: grass at the given
     * height, air above it, and no entities other than players.
     */
    static void clearEarlierVillage(ServerLevel level, BoundingBox box, int grass) {
        // Loads every chunk the box touches before blocks are written into it.
        for (int cx = box.minX() >> 4; cx <= box.maxX() >> 4; cx++) {
            for (int cz = box.minZ() >> 4; cz <= box.maxZ() >> 4; cz++) level.getChunk(cx, cz);
        }
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int x = box.minX(); x <= box.maxX(); x++) {
            for (int z = box.minZ(); z <= box.maxZ(); z++) {
                // Each column gets grass at the given height and air up to 24 blocks above the box
                // top, skipping blocks already in the wanted state. Flags 18 combine 2 and 16: the
                // change is sent to clients, and neighbours get no shape updates.
                for (int y = grass; y <= box.maxY() + 24; y++) {
                    BlockState state = y == grass ? Blocks.GRASS_BLOCK.defaultBlockState() : Blocks.AIR.defaultBlockState();
                    if (level.getBlockState(pos.set(x, y, z)) != state) level.setBlock(pos, state, 18);
                }
            }
        }
        // Block boxes are inclusive and AABBs exclusive at the top, hence the +1 and +25 that
        // cover the same blocks as the loop above; every non-player entity there, item or mob, is
        // discarded.
        AABB area = new AABB(box.minX(), grass, box.minZ(), box.maxX() + 1, box.maxY() + 25, box.maxZ() + 1);
        level.getEntitiesOfClass(Entity.class, area, e -> !(e instanceof Player)).forEach(Entity::discard);
    }

    /** Diagnostic: saves the built village, with a margin around it, as a compressed structure nbt file. */
    static void export(ServerLevel level, BoundingBox box, String file) {
        StructureTemplate template = new StructureTemplate();
        // The region starts two blocks out on each horizontal side and one block below; sizes of
        // span + 4 and span + 1 end it two blocks past maxX and maxZ, and at maxY.
        BlockPos min = new BlockPos(box.minX() - 2, box.minY() - 1, box.minZ() - 2);
        // false leaves entities out of the template, and null skips no block.
        template.fillFromWorld(level, min, new Vec3i(box.getXSpan() + 4, box.getYSpan() + 1, box.getZSpan() + 4), false, null);
        try {
            // The path is relative, so the file lands in the server's working directory; a write
            // failure is only logged and doesn't fail the test.
            NbtIo.writeCompressed(template.save(new CompoundTag()), Path.of(file));
        } catch (IOException e) {
            CybeRo.LOGGER.error("Couldn't save the village export", e);
        }
    }

}
