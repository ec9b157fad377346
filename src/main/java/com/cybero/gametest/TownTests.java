/*
 * Game tests that place the half-timbered town on the test world and check what it builds.
 * townIsBuilt picks a spot from the clock and places the town near a villager-kingdom chunk. It
 * then walks the town's pieces to count buildings, check overlaps and the wall's height, find the
 * bell through the first villager's home, and count the entities around it. townsPerKingdom
 * samples the towns structure set on a separate overworld generator over two seeds and scales the
 * hits to towns per kingdom. The tree and bed tests share buildTown, which pins the town's chunks
 * loaded, and each of them lets the chunks go with forceChunks(..., false).
 */
package com.cybero.gametest;

import com.cybero.CybeRo;
import com.cybero.entity.village.BuilderEntity;
import com.cybero.entity.village.GuardEntity;
import com.cybero.world.kingdom.Kingdoms;
import com.cybero.world.town.TownGroundPiece;
import com.cybero.world.town.TownPeoplePiece;
import com.cybero.world.town.TownTrees;
import com.cybero.world.village.VillageBuildingPiece;
import com.cybero.world.village.VillageGuards;
import com.cybero.world.village.VillagePlacer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.horse.Horse;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.MultiNoiseBiomeSource;
import net.minecraft.world.level.biome.MultiNoiseBiomeSourceParameterLists;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Registers the tests under the sundered_realms namespace; with the prefix turned off, the
 * template name "empty_test" is used as written rather than prefixed with the class name.
 */
@GameTestHolder("sundered_realms")
@PrefixGameTestTemplate(false)
public final class TownTests {

	/** How many of each building a town is built with. */
	private static final Map<String, Integer> EXPECTED = Map.ofEntries(
			Map.entry("palisade", 28),
			Map.entry("palisade_short", 8),
			Map.entry("tower_wall", 2),
			Map.entry("tower_corner", 4),
			Map.entry("gatehouse", 2),
			Map.entry("market", 1), Map.entry("town_hall", 1), Map.entry("town_treasury", 1),
			Map.entry("bakery", 1), Map.entry("butcher", 1), Map.entry("cartographer", 1),
			Map.entry("fletcher", 1), Map.entry("inn", 1), Map.entry("apothecary", 1),
			Map.entry("merchant_house", 1), Map.entry("granary", 1), Map.entry("barracks", 1),
			Map.entry("jail", 1), Map.entry("builders_yard", 1), Map.entry("town_stables", 1),
			Map.entry("town_smithy", 1), Map.entry("orchard", 4), Map.entry("garden", 4),
			Map.entry("town_well", 2), Map.entry("haystack", 2),
			Map.entry("field_wheat", 1), Map.entry("field_carrots", 1),
			Map.entry("field_potatoes", 1), Map.entry("field_beetroots", 1),
			Map.entry("field_barn", 1), Map.entry("animal_pen", 1));

	/** The wall pieces, all laid true on one level. */
	private static final List<String> WALL = List.of(
			"palisade", "palisade_short", "tower_wall", "tower_corner", "gatehouse");

	/**
	 * Holds only static tests and helpers, so it is never instantiated.
	 */
	private TownTests() {
	}

	/**
	 * Looks the structure up by id in the level's structure registry; get gives null when it is
	 * absent, which townIsBuilt asserts against.
	 */
	static Structure town(ServerLevel level) {
		return level.registryAccess().registryOrThrow(Registries.STRUCTURE)
				.get(CybeRo.id("town_half_timbered"));
	}

	@GameTest(template = "empty_test", timeoutTicks = 600, batch = "towns")
	public static void townIsBuilt(GameTestHelper helper) {
		// Everything below runs within the 600-tick timeout, because the test waits on nothing and
		// ends with succeed().
		ServerLevel level = helper.getLevel();
		Structure town = town(level);
		helper.assertTrue(town != null, "the structure sundered_realms:town_half_timbered isn't registered");
		// Seconds since the epoch, modulo a million, so that runs pick different spots. Example:
		// run 123456 gives x (123456 % 400) * 16 = 4096 and z 12000 + (308 % 400) * 16 = 16928,
		// before the retry shift.
		long run = (System.currentTimeMillis() / 1000) % 1_000_000;
		StructureStart start = StructureStart.INVALID_START;
		ChunkPos at = null;
		// Up to 8 tries, each moved 40 chunks further along x, stopping at the first valid start.
		for (int i = 0; i < 8 && !start.isValid(); i++) {
			at = VillageTests.villagerKingdomChunk(level,
					new ChunkPos((int) (run % 400) * 16 + i * 40, 12000 + (int) (run / 400 % 400) * 16));
			start = VillagePlacer.place(level, town, at);
		}
		// When all 8 tries fail, the message names the last chunk tried.
		helper.assertTrue(start.isValid(), "no town fits on the flat test world near " + at);

		// Counts per building name, boxes seen so far for the overlap check, the Y of each wall
		// piece, and the box enclosing every building.
		Map<String, Integer> counts = new HashMap<>();
		List<Map.Entry<String, BoundingBox>> boxes = new ArrayList<>();
		List<Integer> wallLevels = new ArrayList<>();
		BoundingBox all = null;
		TownPeoplePiece people = null;
		for (StructurePiece piece : start.getPieces()) {
			if (piece instanceof VillageBuildingPiece building) {
				// Keeps the text after the last '/'; a name with no slash gives -1 + 1 = 0 and is
				// kept whole.
				String name = building.templateName()
						.substring(building.templateName().lastIndexOf('/') + 1);
				counts.merge(name, 1, Integer::sum);
				// Each new box is tested against the ones already added, so every pair of
				// buildings is checked exactly once.
				for (Map.Entry<String, BoundingBox> other : boxes) {
					// The jail and the barracks may touch; no other buildings may overlap.
					boolean jail = name.equals("jail") && other.getKey().equals("barracks")
							|| name.equals("barracks") && other.getKey().equals("jail");
					helper.assertTrue(jail || !other.getValue().intersects(piece.getBoundingBox()),
							name + " overlaps " + other.getKey());
				}
				boxes.add(Map.entry(name, piece.getBoundingBox()));
				if (WALL.contains(name)) {
					wallLevels.add(building.position().getY());
				}
				// Grows to cover every building; it stays null only with no building pieces, and
				// in that case the count checks below fail before it is used.
				all = all == null ? piece.getBoundingBox()
						: BoundingBox.encapsulatingBoxes(List.of(all, piece.getBoundingBox())).orElseThrow();
			} else if (piece instanceof TownPeoplePiece p) {
				people = p;
			}
		}
		// Only names in EXPECTED are checked, and a missing name counts as 0; a name that appears
		// but is not listed goes unchecked.
		for (Map.Entry<String, Integer> want : EXPECTED.entrySet()) {
			helper.assertTrue(counts.getOrDefault(want.getKey(), 0).equals(want.getValue()),
					"the town has " + counts.getOrDefault(want.getKey(), 0) + " " + want.getKey()
							+ ", not " + want.getValue());
		}
		// Every wall piece must share one Y; an empty list gives a distinct count of 0 and also
		// fails.
		helper.assertTrue(wallLevels.stream().distinct().count() == 1, "the wall isn't level: " + wallLevels);
		helper.assertTrue(people != null, "the town has no people");
		// The bell is the home of the first person with the VILLAGER role; orElseThrow fails the
		// test if there is none.
		BlockPos bell = people.people().stream()
				.filter(p -> p.role() == TownPeoplePiece.Role.VILLAGER).findFirst().orElseThrow().home();
		helper.assertTrue(level.getBlockState(bell).is(net.minecraft.world.level.block.Blocks.BELL),
				"no bell at " + bell.toShortString());
		var kingdom = Kingdoms.at(level, bell);
		helper.assertTrue(kingdom.isVillager(), "the town was built outside a villager kingdom: " + kingdom.title());
		// The structure covering the bell must carry the VillageGuards.OUR_VILLAGES tag.
		helper.assertTrue(level.structureManager().getStructureWithPieceAt(bell,
				VillageGuards.OUR_VILLAGES).isValid(),
				"the town isn't one of our settlements (the tag sundered_realms:village)");

		// Widened by 4 blocks on each side so that entities standing just past the outermost
		// pieces are still counted.
		AABB area = AABB.of(all).inflate(4);
		int villagers = level.getEntitiesOfClass(Villager.class, area).size();
		List<GuardEntity> guards = level.getEntitiesOfClass(GuardEntity.class, area);
		// Only builders whose home is this bell count, so builders belonging to other settlements
		// in the area are left out.
		int builders = level.getEntitiesOfClass(BuilderEntity.class, area,
				b -> bell.equals(b.getHome())).size();
		int horses = level.getEntitiesOfClass(Horse.class, area).size();
		long homed = guards.stream().filter(g -> g.getHome() != null).count();
		CybeRo.LOGGER.info("TOWN BUILT at {} in {} ({} pieces): {} villagers, {} guards ({} with a home),"
						+ " {} builders, {} horses",
				bell.toShortString(), kingdom.title(), start.getPieces().size(),
				villagers, guards.size(), homed, builders, horses);
		helper.assertTrue(villagers == 12, villagers + " villagers, not 12");
		// A sentry is a guard with a watch post who stands more than 5 blocks above the bell.
		long sentries = guards.stream().filter(g -> g.getWatch() != null && g.getY() > bell.getY() + 5).count();
		// All 22 guards must be present and each must have a home.
		helper.assertTrue(guards.size() == 22 && homed == 22,
				guards.size() + " guards (" + homed + " with a home)");
		helper.assertTrue(sentries == 6, sentries + " sentries up on the towers, not 6");
		helper.assertTrue(builders == 4, builders + " builders, not 4");
		helper.assertTrue(horses >= 3, horses + " horses, not the stables' 3");
		// Runs only after every check has passed, so only a town that passed is exported.
		VillageTests.export(level, all, "town_export.nbt");
		helper.succeed();
	}

	/** A kingdom's area, in chunks. */
	private static final double KINGDOM_CHUNKS = Math.pow(87.5, 2);

	/**
	 * Counts how many towns the placement gives a villager kingdom, over the spots of two
	 * whole seeds, and expects that to stay between 0.7 and 4.
	 */
	@GameTest(template = "empty_test", timeoutTicks = 24000, batch = "town_density")
	public static void townsPerKingdom(GameTestHelper helper) {
		ServerLevel level = helper.getLevel();
		RegistryAccess access = level.registryAccess();
		StructureSet set = access.registryOrThrow(Registries.STRUCTURE_SET)
				.get(CybeRo.id("towns"));
		helper.assertTrue(set != null, "no structure set sundered_realms:towns");
		// Assumes the set uses random-spread placement; any other placement type throws
		// ClassCastException here.
		RandomSpreadStructurePlacement spread = (RandomSpreadStructurePlacement) set.placement();
		Holder<NoiseGeneratorSettings> noise = access.registryOrThrow(Registries.NOISE_SETTINGS)
				.getHolderOrThrow(NoiseGeneratorSettings.OVERWORLD);
		BiomeSource biomes = MultiNoiseBiomeSource.createFromPreset(access
				.registryOrThrow(Registries.MULTI_NOISE_BIOME_SOURCE_PARAMETER_LIST)
				.getHolderOrThrow(MultiNoiseBiomeSourceParameterLists.OVERWORLD));
		// A plain overworld generator to try the towns against, apart from the test world.
		NoiseBasedChunkGenerator generator = new NoiseBasedChunkGenerator(biomes, noise);
		// Starts at Y -64 and is 384 blocks tall, so it spans -64 to 319.
		LevelHeightAccessor height = LevelHeightAccessor.create(-64, 384);
		Structure town = town(level);
		// Measured in chunks: with a spacing of 40, 280 / 40 = 7, so rx and rz run from -7 to 6,
		// which gives 196 regions per seed.
		int radius = 280;
		int spots = 0;
		int towns = 0;
		for (long seed : new long[]{1L, 20261013L}) {
			// The noise state is rebuilt for each seed, so the biome lookup and the generation
			// both follow that seed.
			RandomState random = RandomState.create(noise.value(), access.lookupOrThrow(Registries.NOISE), seed);
			// Samples the noise biome at Y 64, converting block coordinates to quarter
			// coordinates.
			Kingdoms.BiomeAt kingdomBiomes = (x, z) -> biomes.getNoiseBiome(
					QuartPos.fromBlock(x), QuartPos.fromBlock(64), QuartPos.fromBlock(z), random.sampler());
			int sp = spread.spacing();
			for (int rx = -radius / sp; rx < radius / sp; rx++) {
				for (int rz = -radius / sp; rz < radius / sp; rz++) {
					// Each region's candidate chunk; only candidates whose middle block lies in a
					// villager kingdom count as spots.
					ChunkPos at = spread.getPotentialStructureChunk(seed, rx * sp, rz * sp);
					if (Kingdoms.at(seed, kingdomBiomes, System.identityHashCode(biomes),
							at.getMiddleBlockX(), at.getMiddleBlockZ()).isVillager()) {
						spots++;
						// Generates with reference count 0 and accepts a biome only if the town's
						// biome set contains it; an invalid start means the town did not fit
						// there.
						StructureStart start = town.generate(access, generator, biomes, random,
								level.getStructureManager(), seed, at, 0, height, town.biomes()::contains);
						if (start.isValid()) {
							towns++;
						}
					}
				}
			}
		}
		// Each spot stands for a spacing-squared area of chunks, so towns / (spots * spacing^2)
		// gives towns per chunk, and multiplying by KINGDOM_CHUNKS gives towns per kingdom.
		// Example: 30 towns on 200 spots at spacing 40 gives 30 * 7656.25 / 320000 ≈ 0.72. With no
		// spots the result is 0/0 = NaN, so the check fails.
		double perKingdom = towns * KINGDOM_CHUNKS / (spots * Math.pow(spread.spacing(), 2));
		CybeRo.LOGGER.info("TOWN DENSITY in the villager kingdoms: {} towns on {} spots"
						+ " (spacing {}): {} per kingdom",
				towns, spots, spread.spacing(), String.format("%.2f", perKingdom));
		helper.assertTrue(perKingdom >= 0.7 && perKingdom <= 4.0,
				String.format("%.2f towns per kingdom (about 1 measured: the open land runs out)", perKingdom));
		helper.succeed();
	}

	/**
	 * Cleaning the town's chunks cuts a wild oak and loose leaves, and leaves the oak on
	 * the bank past the town's area and the orchards' trees standing.
	 */
	@GameTest(template = "empty_test", timeoutTicks = 400, batch = "towns")
	public static void wildTreesAreClearedFromTheTown(GameTestHelper helper) {
		ServerLevel level = helper.getLevel();
		// Salt 3 keeps this town's spot apart from the one used by the bed test.
		StructureStart start = buildTown(helper, 3);
		// The ground piece supplies the town's area and its ground level, top.
		TownGroundPiece ground = start.getPieces().stream()
				.filter(p -> p instanceof TownGroundPiece).map(p -> (TownGroundPiece) p)
				.findFirst().orElseThrow();
		BoundingBox area = ground.area();
		int top = ground.level();
		List<VillageBuildingPiece> buildings = start.getPieces().stream()
				.filter(p -> p instanceof VillageBuildingPiece).map(p -> (VillageBuildingPiece) p).toList();
		// Open grass away from every building, for the wild oak.
		BlockPos wild = null;
		// Walks a 3-block grid at least 20 blocks inside the area. It takes the first grass block
		// whose 7x9x7 room above it touches no building.
		for (int x = area.minX() + 20; x < area.maxX() - 20 && wild == null; x += 3) {
			for (int z = area.minZ() + 20; z < area.maxZ() - 20 && wild == null; z += 3) {
				BoundingBox room = new BoundingBox(x - 3, top, z - 3, x + 3, top + 8, z + 3);
				if (buildings.stream().noneMatch(b -> b.getBoundingBox().intersects(room))
						&& level.getBlockState(new BlockPos(x, top, z)).is(Blocks.GRASS_BLOCK)) {
					wild = new BlockPos(x, top, z);
				}
			}
		}
		helper.assertTrue(wild != null, "no open grass in the town for a wild tree");
		// The bank, just past the town's area.
		BlockPos bank = new BlockPos(area.maxX() + 12, top, (area.minZ() + area.maxZ()) / 2);
		// Loose leaves with no log under them, high over the ground.
		BlockPos loose = bank.offset(0, 10, -14);
		oak(level, wild);
		oak(level, bank);
		for (int dx = -1; dx <= 1; dx++) {
			for (int dz = -1; dz <= 1; dz++) {
				level.setBlock(loose.offset(dx, 0, dz), Blocks.OAK_LEAVES.defaultBlockState(), Block.UPDATE_CLIENTS);
			}
		}
		// Counted before cleaning, so the second count shows whether TownTrees.clean touched the
		// orchards.
		int orchardBefore = 0;
		for (VillageBuildingPiece b : buildings) {
			if (b.templateName().endsWith("orchard")) {
				orchardBefore += countTree(level, b.getBoundingBox());
			}
		}

		// Clean every chunk inside the ground's box, leaving out the edge chunks.
		BoundingBox box = ground.getBoundingBox();
		// Block coordinates are shifted right by 4 to give chunk coordinates, and the first and
		// last chunks are skipped. Example: minX 100 and maxX 300 give chunks 6 and 18, so chunks
		// 7 to 17 are cleaned.
		for (int cx = (box.minX() >> 4) + 1; cx < (box.maxX() >> 4); cx++) {
			for (int cz = (box.minZ() >> 4) + 1; cz < (box.maxZ() >> 4); cz++) {
				TownTrees.clean(level, new ChunkPos(cx, cz), start);
			}
		}

		int orchardAfter = 0;
		for (VillageBuildingPiece b : buildings) {
			if (b.templateName().endsWith("orchard")) {
				orchardAfter += countTree(level, b.getBoundingBox());
			}
		}
		CybeRo.LOGGER.info("TOWN TREES: wild oak in town {}, on the bank {}, loose leaves {};"
						+ " orchards {} -> {}",
				countTree(level, around(wild)), countTree(level, around(bank)), countTree(level, around(loose)),
				orchardBefore, orchardAfter);
		// The chunks are let go here, ahead of the checks that follow.
		forceChunks(level, start.getBoundingBox(), false);
		helper.assertTrue(countTree(level, around(wild)) == 0,
				"the wild oak in the town is still there");
		helper.assertTrue(countTree(level, around(loose)) == 0,
				"the loose leaves over the bank are still there");
		// An oak placed on clear ground has 5 logs, 24 leaves on each of the two lower layers and
		// 13 on the top layer, 66 blocks in all, so more than 20 means it still stands.
		helper.assertTrue(countTree(level, around(bank)) > 20,
				"the wild oak on the bank was cut");
		helper.assertTrue(orchardBefore > 20 && orchardAfter == orchardBefore,
				"the orchards' trees were touched (" + orchardBefore + " -> " + orchardAfter + ")");
		helper.succeed();
	}

	/**
	 * Builds a 5-log trunk with leaves on layers 4 to 6 in a 5x5 square, trimmed to a diamond on
	 * the top layer. Leaves are placed only into air, so the trunk is kept, and their DISTANCE is
	 * 1 plus their Chebyshev distance from the trunk, either 2 or 3.
	 */
	private static void oak(ServerLevel level, BlockPos ground) {
		for (int y = 1; y <= 5; y++) {
			level.setBlock(ground.above(y), Blocks.OAK_LOG.defaultBlockState(), Block.UPDATE_CLIENTS);
		}
		for (int dx = -2; dx <= 2; dx++) {
			for (int dz = -2; dz <= 2; dz++) {
				for (int y = 4; y <= 6; y++) {
					BlockPos p = ground.offset(dx, y, dz);
					if (level.getBlockState(p).isAir() && (y < 6 || Math.abs(dx) + Math.abs(dz) <= 2)) {
						level.setBlock(p, Blocks.OAK_LEAVES.defaultBlockState()
								.setValue(LeavesBlock.DISTANCE, 1 + Math.max(Math.abs(dx), Math.abs(dz))), Block.UPDATE_CLIENTS);
					}
				}
			}
		}
	}

	/**
	 * A 5x5 column from one block below p to seven blocks above, which covers a whole tree from
	 * oak, whose top leaves sit 6 blocks up.
	 */
	private static BoundingBox around(BlockPos p) {
		return new BoundingBox(p.getX() - 2, p.getY() - 1, p.getZ() - 2,
				p.getX() + 2, p.getY() + 7, p.getZ() + 2);
	}

	/**
	 * Counts blocks tagged as logs or leaves, with both corners of the box included.
	 */
	private static int countTree(ServerLevel level, BoundingBox box) {
		int n = 0;
		for (BlockPos p : BlockPos.betweenClosed(box.minX(), box.minY(), box.minZ(),
				box.maxX(), box.maxY(), box.maxZ())) {
			BlockState state = level.getBlockState(p);
			if (state.is(BlockTags.LOGS) || state.is(BlockTags.LEAVES)) {
				n++;
			}
		}
		return n;
	}

	/** Places one town on a fresh flat spot, and forces its chunks loaded. */
	static StructureStart buildTown(GameTestHelper helper, int salt) {
		ServerLevel level = helper.getLevel();
		// The salt shifts the run by multiples of 7919, so salt 3 adds 23757. X is shifted by
		// -3200 and z is negative, away from the positive-z band used by townIsBuilt.
		long run = (System.currentTimeMillis() / 1000) % 1_000_000 + salt * 7919L;
		StructureStart start = StructureStart.INVALID_START;
		ChunkPos at = null;
		for (int i = 0; i < 8 && !start.isValid(); i++) {
			at = VillageTests.villagerKingdomChunk(level,
					new ChunkPos((int) (run % 400) * 16 - 3200 + i * 40, -12000 - (int) (run / 400 % 400) * 16));
			start = VillagePlacer.place(level, town(level), at);
		}
		helper.assertTrue(start.isValid(), "no town fits on the flat test world near " + at);
		// The chunks stay forced until the caller lets them go with forceChunks(..., false).
		forceChunks(level, start.getBoundingBox(), true);
		return start;
	}

	/** Loads, or lets go of, every chunk the given box touches. */
	static void forceChunks(ServerLevel level, BoundingBox box, boolean forced) {
		for (int cx = box.minX() >> 4; cx <= (box.maxX() >> 4); cx++) {
			for (int cz = box.minZ() >> 4; cz <= (box.maxZ() >> 4); cz++) {
				level.setChunkForced(cx, cz, forced);
			}
		}
	}

	/** The town's bell: the home of its first villager. */
	static BlockPos bellOf(StructureStart start) {
		for (StructurePiece piece : start.getPieces()) {
			if (piece instanceof TownPeoplePiece people) {
				return people.people().stream()
						.filter(p -> p.role() == TownPeoplePiece.Role.VILLAGER).findFirst().orElseThrow().home();
			}
		}
		throw new AssertionError("the town has no people");
	}

	/**
	 * Every guard gets a bunk of his own and every builder a bed, and once night falls
	 * the builders sleep in them.
	 */
	@GameTest(template = "empty_test", timeoutTicks = 2400, batch = "towns")
	public static void townPeopleKeepTheirBeds(GameTestHelper helper) {
		ServerLevel level = helper.getLevel();
		// Midday, so nobody starts out asleep.
		level.setDayTime(6_000L);
		StructureStart start = buildTown(helper, 1);
		// Called only for its check that the town has a people piece with a villager; the position
		// is not used.
		bellOf(start);

		AABB area = AABB.of(start.getBoundingBox());
		// Once they have settled, check the beds, then let night fall.
		helper.runAfterDelay(500, () -> {
			List<GuardEntity> guards = level.getEntitiesOfClass(GuardEntity.class, area);
			List<BuilderEntity> builders = level.getEntitiesOfClass(BuilderEntity.class, area);
			long bunks = guards.stream().filter(g -> g.getBed() != null).count();
			long beds = builders.stream().filter(b -> b.getBed() != null).count();
			CybeRo.LOGGER.info("TOWN BEDS: {} of {} guards have a bunk, {} of {} builders a bed",
					bunks, guards.size(), beds, builders.size());
			// Let go of the chunks before a failing check ends the test.
			if (bunks != 16 || beds != 4) {
				forceChunks(level, start.getBoundingBox(), false);
			}
			helper.assertTrue(bunks == 16, bunks + " of " + guards.size() + " guards have a bunk");
			helper.assertTrue(beds == 4, beds + " of " + builders.size() + " builders have a bed");
			// No two guards share a bunk.
			long distinct = guards.stream().map(GuardEntity::getBed)
					.filter(Objects::nonNull).distinct().count();
			helper.assertTrue(distinct == 16, "two guards share a bunk");
			// 14000 is after dusk, so the builders have night to go to bed.
			level.setDayTime(14_000L);
		});
		// Check every 100 ticks through the night: pass as soon as all four builders sleep,
		// and judge whatever is left at the last check.
		for (int t = 600; t <= 2300; t += 100) {
			// A copy the lambda can capture, since t changes as the loop runs.
			int tick = t;
			helper.runAfterDelay(t, () -> {
				List<BuilderEntity> builders = level.getEntitiesOfClass(BuilderEntity.class, area);
				long asleep = builders.stream().filter(LivingEntity::isSleeping).count();
				// Returns early unless all four builders sleep or this is the last check.
				if (asleep < 4 && tick < 2300) {
					return;
				}
				CybeRo.LOGGER.info("TOWN NIGHT: {} of {} builders asleep in their beds ({} ticks after dark)",
						asleep, builders.size(), tick - 500);
				for (BuilderEntity b : builders) {
					BlockPos bed = b.getBed();
					if (bed != null) {
						// Logs each builder's bed, the block at that bed, where the builder
						// sleeps, and which living entities within a block claim that bed as their
						// sleeping spot.
						CybeRo.LOGGER.info("TOWN NIGHT: builder {} bed {} {} sleeping at {};"
										+ " in that bed: {}",
								b.getId(), bed, level.getBlockState(bed), b.getSleepingPos().orElse(null),
								level.getEntitiesOfClass(LivingEntity.class, new AABB(bed).inflate(1),
										e -> e.getSleepingPos().map(bed::equals).orElse(false)).stream()
									.map(e -> e.getType().toShortString() + " " + e.getId()).toList());
					}
					if (!b.isSleeping()) {
						// For a builder still awake, logs how far it is from its bed (-1 with no
						// bed), its current path and whether that path reaches, and its alarm and
						// work state.
						CybeRo.LOGGER.info("TOWN NIGHT: awake at {} bed {} ({} away),"
										+ " path {}, {}",
								b.blockPosition(), bed, bed == null ? -1
										: String.format("%.1f", Math.sqrt(b.distanceToSqr(bed.getCenter()))),
								b.getNavigation().getPath() == null ? "none"
										: b.getNavigation().getPath().getEndNode() + " reaches "
										+ b.getNavigation().getPath().canReach(),
								"alarmed " + b.isAlarmed() + ", working " + b.isWorkTime());
					}
				}
				// The test ends here, so the chunks pinned by buildTown have to be let go
				// here, by hand.
				forceChunks(level, start.getBoundingBox(), false);
				// Sets the level's clock back to midday before the final check.
				level.setDayTime(6_000L);
				helper.assertTrue(asleep == 4, asleep + " of " + builders.size() + " builders asleep");
				helper.succeed();
			});
		}
	}
}
