package com.cybero.gametest;

import com.cybero.CybeRo;
import com.cybero.entity.village.BuilderEntity;
import com.cybero.entity.village.GuardEntity;
import com.cybero.entity.village.KingEntity;
import com.cybero.entity.village.KnightEntity;
import com.cybero.entity.village.MountedKnightEntity;
import com.cybero.entity.village.PlateKnightEntity;
import com.cybero.entity.village.PrisonerEntity;
import com.cybero.world.castle.CastleStructure;
import com.cybero.world.castle.RoyalCastles;
import com.cybero.world.kingdom.Kingdoms;
import com.cybero.world.town.TownPeoplePiece;
import com.cybero.world.village.VillageBuildingPiece;
import com.cybero.world.village.VillageGuards;
import com.cybero.world.village.VillagePlacer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.entity.ai.village.poi.PoiTypes;
import net.minecraft.world.entity.animal.horse.Horse;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.AbstractBannerBlock;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BannerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Game tests that build forts and royal castles in the test world and
 * check their parts, colors and people, and where royal castles are placed.
 */
@GameTestHolder("sundered_realms")
@PrefixGameTestTemplate(false)
public final class CastleTests {

    /** Every building a fort is made of, and how many of each. */
    private static final Map<String, Integer> FORT = Map.of(
            "fort_tower", 4,
            "castle_wall", 8,
            "castle_wall_short", 9,
            "fort_gatehouse", 1,
            "fort_keep", 1,
            "fort_stable", 1,
            "fort_yard", 1,
            "fort_well", 1,
            "fort_woodpile", 1);

    /** Every part a royal castle is made of, and how many of each. */
    private static final Map<String, Integer> ROYAL = Map.ofEntries(
            Map.entry("castle_tower_corner", 4),
            Map.entry("castle_tower_wall", 4),
            Map.entry("royal_wall", 29),
            Map.entry("royal_wall_short", 12),
            Map.entry("castle_gatehouse", 1),
            Map.entry("castle_keep", 1),
            Map.entry("castle_dungeon", 1),
            Map.entry("castle_great_hall", 1),
            Map.entry("castle_barracks", 1),
            Map.entry("castle_lodge", 1),
            Map.entry("castle_smithy", 1),
            Map.entry("castle_garden", 1),
            Map.entry("castle_well", 1),
            Map.entry("castle_lists", 1),
            Map.entry("castle_stables", 1));

    /**
     * Holds only static tests and helpers, so it is never instantiated.
     */
    private CastleTests() {
    }

    /** The fort structure from the level's registry. */
    static Structure fort(ServerLevel level) {
        // Gives null when the id isn't registered; callers assert on that rather than failing
        // here.
        return level.registryAccess().registryOrThrow(Registries.STRUCTURE)
                .get(CybeRo.id("castle_fort_half_timbered"));
    }

    /**
     * Builds a fort in a villager kingdom, trying up to eight sites around a
     * spot picked from the current time and the salt, and keeps its chunks
     * force-loaded. Returns it, so the caller can release the chunks.
     */
    static StructureStart buildFort(GameTestHelper helper, int salt) {
        ServerLevel level = helper.getLevel();
        Structure fort = fort(level);
        helper.assertTrue(fort != null,
                "the structure sundered_realms:castle_fort_half_timbered isn't registered");
        // The run number is the wall-clock second modulo 1,000,000, offset by the salt times
        // 7,919, so tests with different salts start at different spots. For example, at run
        // 123,456 and salt 0 the base chunk is x 4000 + (123456 % 400) * 16 = 8096 and z 20000 +
        // (308 % 400) * 16 = 24928.
        long run = System.currentTimeMillis() / 1_000L % 1_000_000L + salt * 7_919L;
        StructureStart start = StructureStart.INVALID_START;
        ChunkPos chunk = null;
        // Stops at the first site that gives a valid start. Each retry moves 40 chunks further
        // along x with the same z.
        for (int i = 0; i < 8 && !start.isValid(); i++) {
            chunk = VillageTests.villagerKingdomChunk(level,
                    new ChunkPos(4000 + (int) (run % 400) * 16 + i * 40, 20000 + (int) (run / 400 % 400) * 16));
            start = VillagePlacer.place(level, fort, chunk);
        }
        // Here chunk is the last site tried. It is only null if the loop never ran, which cannot
        // happen with eight tries.
        helper.assertTrue(start.isValid(), "no fort fits on the flat test world near " + chunk);
        // Keeps the fort's blocks and entities loaded while the test reads them. The caller must
        // pass false later with the same box.
        TownTests.forceChunks(level, start.getBoundingBox(), true);
        return start;
    }

    /**
     * A full, correct fort: every part the expected number of times, no
     * two parts overlapping, all at one level; its bell in a villager
     * kingdom, its beds and banners in that kingdom's colors, and the
     * people it promises (6 guards with 4 on watch, 2 knights on foot,
     * 1 mounted, 2 plate knights with 1 on the night watch, 2 servants,
     * a builder and a horse) standing within it.
     */
    @GameTest(template = "empty_test", timeoutTicks = 100, batch = "castles")
    public static void fortIsBuilt(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();

        // A salt of 0 keeps this test's sites apart from the bed test, which uses salt 1.
        StructureStart start = buildFort(helper, 0);
        Map<String, Integer> counts = new HashMap<>();
        List<Map.Entry<String, BoundingBox>> boxes = new ArrayList<>();
        List<Integer> levels = new ArrayList<>();
        TownPeoplePiece people = null;
        for (StructurePiece piece : start.getPieces()) {
            if (piece instanceof VillageBuildingPiece building) {
                // Takes the template name after the last slash. A name with no slash is kept
                // whole, because -1 + 1 is 0.
                String name = building.templateName().substring(building.templateName().lastIndexOf('/') + 1);
                counts.merge(name, 1, Integer::sum);
                // Each new part is compared with every part already seen, so every pair is checked
                // exactly once.
                for (Map.Entry<String, BoundingBox> other : boxes) {
                    helper.assertTrue(!other.getValue().intersects(piece.getBoundingBox()),
                            name + " overlaps " + other.getKey());
                }
                boxes.add(Map.entry(name, piece.getBoundingBox()));
                levels.add(building.position().getY());
            } else if (piece instanceof TownPeoplePiece p) {
                people = p;
            }
        }
        // Only names listed in FORT are checked. A part with a name outside the map adds to counts
        // but fails nothing here.
        for (Map.Entry<String, Integer> want : FORT.entrySet()) {
            helper.assertTrue(want.getValue().equals(counts.getOrDefault(want.getKey(), 0)),
                    "the fort has " + counts.getOrDefault(want.getKey(), 0) + " " + want.getKey()
                            + ", not " + want.getValue());
        }
        // Every part must share one Y. An empty list gives a count of 0, so a fort with no
        // buildings fails here too.
        helper.assertTrue(levels.stream().distinct().count() == 1,
                "the fort isn't level: " + levels);
        helper.assertTrue(people != null, "the fort has no people");

        // The villager's home is the bell, which must stand in a villager kingdom.
        BlockPos bell = people.people().stream()
                .filter(person -> person.role() == TownPeoplePiece.Role.VILLAGER)
                .findFirst().orElseThrow().home();
        helper.assertTrue(level.getBlockState(bell).is(Blocks.BELL),
                "no bell at " + bell.toShortString());
        Kingdoms.Kingdom kingdom = Kingdoms.at(level, bell);
        helper.assertTrue(kingdom.isVillager(),
                "the fort was built outside a villager kingdom: " + kingdom.title());
        helper.assertTrue(level.structureManager()
                        .getStructureWithPieceAt(bell, VillageGuards.OUR_VILLAGES).isValid(),
                "the fort isn't one of our settlements (the tag sundered_realms:village)");

        // Beds and banners must be in the kingdom's colors.
        List<String> colors = new ArrayList<>();
        int banners = 0;
        BoundingBox box = start.getBoundingBox();
        for (BlockPos pos : BlockPos.betweenClosed(box.minX(), box.minY(), box.minZ(),
                box.maxX(), box.maxY(), box.maxZ())) {
            BlockState state = level.getBlockState(pos);
            if (state.getBlock() instanceof BedBlock bed) {
                // A bed passes in either the kingdom's main color or its trim color.
                if (bed.getColor() != kingdom.main() && bed.getColor() != kingdom.trim()) {
                    colors.add("a " + bed.getColor().getName() + " bed at " + pos.toShortString());
                }
            } else if (state.getBlock() instanceof AbstractBannerBlock banner) {
                // A banner must be the main color, have a banner block entity, and carry as many
                // pattern layers as the kingdom's banner. Only the layer count is compared, not
                // the layers themselves.
                if (banner.getColor() != kingdom.main()
                        || !(level.getBlockEntity(pos) instanceof BannerBlockEntity bannerEntity)
                        || bannerEntity.getPatterns().layers().size() != kingdom.banner().size()) {
                    colors.add("a " + banner.getColor().getName() + " banner at " + pos.toShortString());
                }
                // Every banner is counted, matching or not, so the "no banners" check below is
                // independent of the color check.
                banners++;
            }
        }
        helper.assertTrue(colors.isEmpty(), "not in the kingdom's colors: " + colors);
        helper.assertTrue(banners > 0, "the fort has no banners");

        // The people in and around the fort.
        AABB area = AABB.of(start.getBoundingBox()).inflate(4.0);
        List<GuardEntity> guards = level.getEntitiesOfClass(GuardEntity.class, area);
        long sentries = guards.stream().filter(g -> g.getWatch() != null).count();
        int knights = level.getEntitiesOfClass(KnightEntity.class, area).size();
        int mounted = level.getEntitiesOfClass(MountedKnightEntity.class, area).size();
        List<PlateKnightEntity> plate = level.getEntitiesOfClass(PlateKnightEntity.class, area);
        long nightWatch = plate.stream().filter(k -> k.getNightPost() != null).count();
        int servants = level.getEntitiesOfClass(Villager.class, area).size();
        int builders = level.getEntitiesOfClass(BuilderEntity.class, area).size();
        int horses = level.getEntitiesOfClass(Horse.class, area).size();
        CybeRo.LOGGER.info("FORT BUILT at {} in {} ({} pieces): {} guards ({} sentries), {} knights,"
                        + " {} mounted, {} plate knights ({} night watch), {} servants, {} builders, {} horses",
                bell.toShortString(), kingdom.title(), start.getPieces().size(), guards.size(), sentries,
                knights, mounted, plate.size(), nightWatch, servants, builders, horses);

        // Release the forced chunks before checking the counts.
        TownTests.forceChunks(level, start.getBoundingBox(), false);

        // The chunks are released before these asserts because a failing assert throws and would
        // leave them forced.
        helper.assertTrue(guards.size() == 6 && sentries == 4,
                guards.size() + " guards, " + sentries + " sentries");
        helper.assertTrue(knights == 2 && mounted == 1,
                knights + " knights on foot, " + mounted + " mounted");
        helper.assertTrue(plate.size() == 2 && nightWatch == 1,
                plate.size() + " plate knights, " + nightWatch + " on the night watch");
        helper.assertTrue(servants == 2 && builders == 1 && horses == 1,
                servants + " servants, " + builders + " builders, " + horses + " horses");
        helper.succeed();
    }

    /**
     * By day, all six guards and the builder have a bed and at most two
     * beds are free; after dusk, the plate knight on the night watch stands
     * at its post, and the stable's horse is still alive.
     */
    @GameTest(template = "empty_test", timeoutTicks = 1_400, batch = "castles")
    public static void fortPeopleKeepTheirBedsAndWatch(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // Day time 6,000 is midday, so the bed claims below are made by day.
        level.setDayTime(6_000);

        // Salt 1 keeps this fort away from the one built by fortIsBuilt.
        StructureStart start = buildFort(helper, 1);
        AABB area = AABB.of(start.getBoundingBox()).inflate(4.0);

        // By day: the guards and the builder have claimed their beds.
        helper.runAfterDelay(500, () -> {
            long guards = level.getEntitiesOfClass(GuardEntity.class, area,
                    g -> g.getBed() != null).size();
            long builders = level.getEntitiesOfClass(BuilderEntity.class, area,
                    b -> b.getBed() != null).size();
            // Homes near the fort's center that still have room.
            int free = (int) level.getPoiManager().getCountInRange(type -> type.is(PoiTypes.HOME),
                    BlockPos.containing(area.getCenter()), 40, PoiManager.Occupancy.HAS_SPACE);
            long horses = level.getEntitiesOfClass(Horse.class, area, LivingEntity::isAlive).size();
            CybeRo.LOGGER.info("FORT BEDS: {} guards with a bed, {} builders, {} beds free,"
                    + " {} horses alive", guards, builders, free, horses);
            helper.assertTrue(guards == 6, guards + " of 6 guards have a bed");
            helper.assertTrue(builders == 1, "the builder has no bed");
            // Up to two free beds are allowed, one for each servant.
            helper.assertTrue(free <= 2, free + " beds are free (only the 2 servants' may be)");
            // Switches to past dusk here, so the night check at tick 1,300 gets 800 ticks of
            // night. That stays within the 1,400-tick timeout.
            level.setDayTime(14_000);
        });

        // Past dusk: the night watch is at its post and the horse is alive.
        helper.runAfterDelay(1_300, () -> {
            List<PlateKnightEntity> watch = level.getEntitiesOfClass(PlateKnightEntity.class, area,
                    k -> k.getNightPost() != null);
            // Exactly one knight must hold a night post and stand within a Manhattan distance of 2
            // blocks of it.
            boolean there = watch.size() == 1
                    && watch.get(0).blockPosition().distManhattan(watch.get(0).getNightPost()) <= 2;
            // When no knight is on the watch, the message shows "-". This avoids calling get(0) on
            // an empty list.
            String where = watch.isEmpty() ? "-" : watch.get(0).blockPosition().toShortString()
                    + " (post " + watch.get(0).getNightPost().toShortString() + ")";
            long horses = level.getEntitiesOfClass(Horse.class, area, LivingEntity::isAlive).size();
            // The chunks are released and the day restored before the asserts, so a failure leaves
            // neither changed.
            TownTests.forceChunks(level, start.getBoundingBox(), false);
            level.setDayTime(6_000);
            helper.assertTrue(there, "the night watch isn't on its post: " + where);
            helper.assertTrue(horses == 1, "the stable's horse died (in its stall: BUILDER_NOTES.md)");
            helper.succeed();
        });
    }

    /**
     * The royal castle, built in a villager kingdom: every part the expected
     * number of times, no two parts above ground overlapping, all at one
     * level; its bell one of our settlements, and the people it promises
     * (a king, 30 guards with 12 on watch plus 2 jailers if there is a
     * dungeon, 8 knights on foot, 6 mounted, 12 plate knights with 8 on the
     * night watch, 20 servants, 6 builders, 8 prisoners if there is a
     * dungeon, 6 horses) standing within it.
     */
    @GameTest(template = "empty_test", timeoutTicks = 200, batch = "royal_castle")
    public static void royalCastleIsBuilt(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        Structure royal = level.registryAccess().registryOrThrow(Registries.STRUCTURE)
                .get(CybeRo.id("castle_royal_half_timbered"));
        helper.assertTrue(royal != null,
                "the structure sundered_realms:castle_royal_half_timbered isn't registered");

        // Try up to six sites in villager kingdoms around a spot picked from
        // the current time.
        long run = System.currentTimeMillis() / 1_000L % 1_000_000L;
        StructureStart start = StructureStart.INVALID_START;
        ChunkPos chunk = null;
        for (int i = 0; i < 6 && !start.isValid(); i++) {
            chunk = VillageTests.villagerKingdomChunk(level,
                    new ChunkPos(8000 + (int) (run % 300) * 24 + i * 60,
                            -30000 - (int) (run / 300 % 300) * 24));
            // The lambda below needs an effectively final copy of chunk, which the loop reassigns.
            final ChunkPos at = chunk;
            start = CastleStructure.anywhere(() -> VillagePlacer.place(level, royal, at));
        }
        helper.assertTrue(start.isValid(), "no royal castle fits on the flat test world near " + chunk);
        // Released with the same box after the counts are read, before the asserts.
        TownTests.forceChunks(level, start.getBoundingBox(), true);

        Map<String, Integer> counts = new HashMap<>();
        List<Map.Entry<String, BoundingBox>> boxes = new ArrayList<>();
        List<Integer> levels = new ArrayList<>();
        TownPeoplePiece people = null;
        for (StructurePiece piece : start.getPieces()) {
            if (piece instanceof VillageBuildingPiece building) {
                String name = building.templateName().substring(building.templateName().lastIndexOf('/') + 1);
                counts.merge(name, 1, Integer::sum);
                // The dungeon lies below the rest, so it is left out of the
                // overlap and level checks.
                if (!name.equals("castle_dungeon")) {
                    for (Map.Entry<String, BoundingBox> other : boxes) {
                        helper.assertTrue(!other.getValue().intersects(piece.getBoundingBox()),
                                name + " overlaps " + other.getKey());
                    }
                    boxes.add(Map.entry(name, piece.getBoundingBox()));
                    levels.add(building.position().getY());
                }
            } else if (piece instanceof TownPeoplePiece p) {
                people = p;
            }
        }
        // As with the fort, only names listed in ROYAL are checked.
        for (Map.Entry<String, Integer> want : ROYAL.entrySet()) {
            helper.assertTrue(want.getValue().equals(counts.getOrDefault(want.getKey(), 0)),
                    "the royal castle has " + counts.getOrDefault(want.getKey(), 0) + " " + want.getKey()
                            + ", not " + want.getValue());
        }
        // A castle with nothing but a dungeon would leave this list empty and fail here. That also
        // keeps levels.get(0) below in range.
        helper.assertTrue(levels.stream().distinct().count() == 1,
                "the royal castle isn't level: " + levels);
        helper.assertTrue(people != null, "the royal castle has no people");

        // The villager's home is the bell.
        BlockPos bell = people.people().stream()
                .filter(person -> person.role() == TownPeoplePiece.Role.VILLAGER)
                .findFirst().orElseThrow().home();
        helper.assertTrue(level.getBlockState(bell).is(Blocks.BELL),
                "no bell at " + bell.toShortString());
        helper.assertTrue(level.structureManager()
                        .getStructureWithPieceAt(bell, VillageGuards.OUR_VILLAGES).isValid(),
                "the royal castle isn't one of our settlements (the tag sundered_realms:village)");

        // The people in and around the castle.
        AABB area = AABB.of(start.getBoundingBox()).inflate(4.0);
        List<GuardEntity> guards = level.getEntitiesOfClass(GuardEntity.class, area);
        long sentries = guards.stream().filter(g -> g.getWatch() != null).count();
        int kings = level.getEntitiesOfClass(KingEntity.class, area).size();
        int knights = level.getEntitiesOfClass(KnightEntity.class, area).size();
        int mounted = level.getEntitiesOfClass(MountedKnightEntity.class, area).size();
        List<PlateKnightEntity> plate = level.getEntitiesOfClass(PlateKnightEntity.class, area);
        long nightWatch = plate.stream().filter(k -> k.getNightPost() != null).count();
        int servants = level.getEntitiesOfClass(Villager.class, area).size();
        int builders = level.getEntitiesOfClass(BuilderEntity.class, area).size();
        int prisoners = level.getEntitiesOfClass(PrisonerEntity.class, area).size();
        int horses = level.getEntitiesOfClass(Horse.class, area).size();
        CybeRo.LOGGER.info("ROYAL CASTLE BUILT at {} in {} ({} pieces): {} king, {} guards"
                        + " ({} on watch), {} knights, {} mounted, {} plate knights ({} night watch),"
                        + " {} servants, {} builders, {} prisoners, {} horses",
                bell.toShortString(), Kingdoms.at(level, bell).title(), start.getPieces().size(),
                kings, guards.size(), sentries, knights, mounted, plate.size(), nightWatch,
                servants, builders, prisoners, horses);
        TownTests.forceChunks(level, start.getBoundingBox(), false);

        // The dungeon and its jailers and prisoners are there only if it
        // fits above the bottom of the world.
        boolean dungeon = levels.get(0) - 13 - 1 >= level.getMinBuildHeight();
        int jailers = dungeon ? 2 : 0;
        helper.assertTrue(kings == 1, kings + " kings");
        // The two jailers count both as guards and as guards on watch.
        helper.assertTrue(guards.size() == 30 + jailers && sentries == 12 + jailers,
                guards.size() + " guards (" + sentries + " on watch), not " + (30 + jailers) + " (" + (12 + jailers) + ")");
        helper.assertTrue(knights == 8 && mounted == 6,
                knights + " knights on foot, " + mounted + " mounted (8, 6)");
        helper.assertTrue(plate.size() == 12 && nightWatch == 8,
                plate.size() + " plate knights, " + nightWatch + " on the night watch (12, 8)");
        helper.assertTrue(servants == 20 && builders == 6,
                servants + " servants, " + builders + " builders (20, 6)");
        // Prisoners are expected only with a dungeon, while the six horses are expected either
        // way.
        helper.assertTrue(prisoners == (dungeon ? 8 : 0) && horses == 6,
                prisoners + " prisoners, " + horses + " horses");
        helper.succeed();
    }

    /**
     * The royal castles' placement is a random spread, and each villager
     * kingdom round the middle of the world has its castle start in its
     * heart's chunk, not beside it, near its seat, where /locate looks from
     * the seat; other kingdoms have no royal castle.
     */
    @GameTest(template = "empty_test", batch = "royal_castle")
    public static void royalCastlesStandAtKingdomHearts(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        ChunkGeneratorStructureState state = level.getChunkSource().getGeneratorState();
        StructurePlacement placement = level.registryAccess().registryOrThrow(Registries.STRUCTURE_SET)
                .get(CybeRo.id("royal_castles")).placement();
        helper.assertTrue(placement instanceof RandomSpreadStructurePlacement,
                "the royal castles' placement isn't ours: " + placement);
        RandomSpreadStructurePlacement spread = (RandomSpreadStructurePlacement) placement;

        long seed = level.getSeed();
        // The biome source's identity hash is passed as its id. It matches only within this
        // running server.
        int sourceId = System.identityHashCode(level.getChunkSource().getGenerator().getBiomeSource());
        int villager = 0;
        // Covers a 7 by 7 grid of kingdoms around the middle of the world, 49 in all.
        for (int gx = -3; gx <= 3; gx++) {
            for (int gz = -3; gz <= 3; gz++) {
                Kingdoms.Kingdom kingdom = Kingdoms.of(seed, Kingdoms.biomes(level), sourceId, gx, gz);
                ChunkPos castle = RoyalCastles.castleChunk(seed, gx, gz);
                if (!kingdom.isVillager()) {
                    // A kingdom that isn't a villager kingdom must get no castle chunk at all.
                    helper.assertTrue(castle == null, kingdom.title() + " has a royal castle");
                    continue;
                }
                villager++;
                // This assert throws when castle is null, so the castle.x and castle.z reads below
                // are reached only with a chunk.
                helper.assertTrue(castle != null && castle.equals(new ChunkPos(kingdom.heart())),
                        kingdom.title() + ": its castle's chunk " + castle + " isn't its heart's " + kingdom.heart());
                helper.assertTrue(placement.isStructureChunk(state, castle.x, castle.z),
                        kingdom.title() + ": no castle starts at its heart " + castle);
                // Only the chunk one step along +x is checked as a neighbor.
                helper.assertTrue(!placement.isStructureChunk(state, castle.x + 1, castle.z),
                        kingdom.title() + ": a castle starts beside its heart too");
                // 230,400 is 480 squared, so the heart must lie within 480 blocks of the seat.
                helper.assertTrue(kingdom.heart().distSqr(kingdom.seat()) <= 230_400.0,
                        kingdom.title() + "'s heart is far from its seat");
                // The chunk the placement gives for the seat's chunk must be the castle's.
                ChunkPos asked = spread.getPotentialStructureChunk(seed,
                        kingdom.seat().getX() >> 4, kingdom.seat().getZ() >> 4);
                helper.assertTrue(asked.equals(castle),
                        kingdom.title() + ": /locate would look at " + asked + ", not " + castle);
            }
        }
        // Fails if the grid has no villager kingdom, since the loop would then check no castles at
        // all.
        helper.assertTrue(villager > 0, "no villager kingdom round the middle of the world");
        helper.succeed();
    }
}
