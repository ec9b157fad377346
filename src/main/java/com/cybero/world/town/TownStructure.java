/*
 * Lays out a walled town with its outer fields as a structure and places it near a chunk.
 * findGenerationPoint builds a fixed plan of walls, buildings and roads around the origin, sized
 * from the style's templates. It then tries candidate centres on a grid and turns every part by
 * one random rotation. Each candidate must pass biome, kingdom, terrain, castle and village
 * checks. For the first that passes, every part is snapped to one ground level, and a stub adds
 * the ground, the roads, the buildings with the barracks' jail, and the town's people. A per-call
 * height cache is shared by every terrain check across all candidates.
 */
package com.cybero.world.town;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.cybero.CybeRo;
import com.cybero.entity.village.GuardEntity;
import com.cybero.registry.ModStructures;
import com.cybero.world.SearchBudget;
import com.cybero.world.castle.RoyalCastles;
import com.cybero.world.dragon.DragonKeepStructure;
import com.cybero.world.kingdom.Kingdoms;
import com.cybero.world.village.VillageBuildingPiece;
import com.cybero.world.village.VillagePathPiece;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.QuartPos;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.BuiltinStructureSets;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePiecesBuilder;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

public class TownStructure extends Structure {
    /**
     * Reads the usual structure settings plus a style string, which picks the template folder in
     * templateId.
     */
    public static final MapCodec<TownStructure> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            settingsCodec(i),
            Codec.STRING.fieldOf("style").forGetter(s -> s.style)
    ).apply(i, TownStructure::new));

    /**
     * S is the wall's half-extent in plan coordinates: wall pieces fill -S+8 to S-8 along each
     * side and sit just past ±S across it. MID_Z is the z of the main east-west street.
     */
    static final int S = 55, MID_Z = 0;
    private static final int STREET = 1;
    /**
     * MAX_SPREAD caps the gap between the lowest and highest building ground in fit. MAX_OUT caps
     * parts centred outside valid biomes. MAX_WATER caps water hits, counted per part in fit and
     * per sample in roughlyFits.
     */
    private static final int MAX_SPREAD = 40, MAX_OUT = 16, MAX_WATER = 4;
    /**
     * Built once: 25 candidate offsets tried in order by findGenerationPoint.
     */
    private static final int[][] TRIES = tries();
    /**
     * Reach passed to DragonKeepStructure.villagesNear when looking for vanilla villages.
     */
    private static final int VILLAGE_REACH = 15;
    /**
     * Clearance added on every side of the town's box before testing it against village boxes.
     */
    public static final int VILLAGE_MARGIN = 16;

    public static final ResourceKey<StructureSet> SET = ResourceKey.create(Registries.STRUCTURE_SET, CybeRo.id("towns"));

    // Setback per building; the barracks' jail sits another JAIL_DROP below it
    private static final Map<String, Integer> UNDER = Map.of(
            "bakery", 4, "merchant_house", 4, "inn", 4, "barracks", 4);

    // Outward shift per wall piece
    private static final Map<String, Integer> STAKE = Map.of(
            "palisade", 1, "palisade_short", 1,
            "tower_wall", 5, "gatehouse", 5);

    // Pieces whose templates come from the village set
    private static final Set<String> FROM_VILLAGE = Set.of("animal_pen");

    // Where a tower's sentry stands, in the tower template's coordinates
    static final BlockPos TOWER_SENTRY = new BlockPos(3, 9, 3);

    // Pieces kept only where their ground lies within OPTIONAL_DROP of the town's level
    private static final Set<String> OPTIONAL = Set.of(
            "field_wheat", "field_carrots", "field_potatoes", "field_beetroots",
            "animal_pen");
    /**
     * With a town level of 70, a field whose ground samples at 84 is kept, and one at 85 is left
     * out.
     */
    private static final int OPTIONAL_DROP = 14;

    /**
     * The jail's template origin goes this far below the barracks' origin, which already sits
     * UNDER lower. At level 70 the barracks origin is at 66 and the jail's is at 60.
     */
    public static final int JAIL_DROP = 6; // built under the barracks

    // The market's bell, in the market template's coordinates
    static final BlockPos BELL = new BlockPos(12, 2, 6);

    /**
     * x and z each take -64, -32, 0, 32 and 64, giving 25 offsets. Sorting by squared distance
     * gives (0,0) first, then the four at 32, then the diagonals at 2048. List.sort is stable, so
     * ties keep their x-major order.
     */
    private static int[][] tries() {
        // Every offset on a 32-grid, nearest first
        List<int[]> out = new ArrayList<>();
        for (int x = -64; x <= 64; x += 32)
            for (int z = -64; z <= 64; z += 32)
                out.add(new int[]{x, z});
        out.sort(Comparator.comparingInt(t -> t[0] * t[0] + t[1] * t[1]));
        return out.toArray(int[][]::new);
    }

    public TownStructure(StructureSettings settings, String style) {
        super(settings);
        this.style = style;
    }

    private final String style;

    @Override
    public StructureType<?> type() {
        return ModStructures.TOWN.get();
    }

    /**
     * Returns the first candidate centre that passes every check, cheapest checks first, or empty.
     */
    protected Optional<GenerationStub> findGenerationPoint(GenerationContext context) {
        // No search at all once the shared budget reports spent.
        if (SearchBudget.spent()) return Optional.empty();
        // Null when a template is missing or a wall side doesn't close.
        List<Part> plan = plan(context);
        if (plan == null) return Optional.empty();

        // One rotation is drawn per call and used for every candidate.
        Rotation rotation = Rotation.getRandom(context.random());
        // Loaded lazily, only once a candidate has passed every cheaper test, and then reused for
        // later candidates.
        List<BoundingBox> villages = null;

        // Keyed by packed x/z. Candidates 32 blocks apart overlap heavily, so roughlyFits, fit and
        // ground reuse each other's samples here.
        Map<Long, Integer> heightCache = new HashMap<>();
        // Spans only the mandatory named parts (walls and buildings); roads and optional fields
        // are left out.
        BoundingBox planBox = BoundingBox.encapsulatingBoxes(plan.stream()
                        .filter(p -> p.name != null && !OPTIONAL.contains(p.name))
                        .map(Part::box).toList())
                .orElseThrow();
        // Made into a Part so the same turned() maths rotates and moves it for each candidate.
        Part quick = Part.path(planBox.minX(), planBox.minZ(), planBox.maxX(), planBox.maxZ());

        for (int[] off : TRIES) {
            int x = context.chunkPos().getMiddleBlockX() + off[0];
            int z = context.chunkPos().getMiddleBlockZ() + off[1];
            // Quick biome test at the candidate centre, just above sea level.
            if (!inBiomes(context, x, context.chunkGenerator().getSeaLevel() + 4, z)) continue;
            // Only inside villager kingdoms
            if (!Kingdoms.at(context, x, z).isVillager()) continue;
            // A 25-sample terrain pass on the turned plan box, before the costlier per-part fit.
            if (!roughlyFits(context, heightCache, quick.turned(rotation, x, z).box)) continue;

            List<Part> placed = fit(context, heightCache, plan, rotation, x, z);
            if (placed == null) continue;

            // Covers everything placed, roads and any kept fields included.
            BoundingBox all = BoundingBox.encapsulatingBoxes(placed.stream().map(Part::box).toList()).orElseThrow();
            if (RoyalCastles.reserved(context, all)) continue;

            if (villages == null) villages = DragonKeepStructure.villagesNear(context, VILLAGE_REACH,
                    List.of(BuiltinStructureSets.VILLAGES));
            // A village box touching the town's box, grown by VILLAGE_MARGIN on each side in x and
            // z, rejects the candidate.
            if (villages.stream().anyMatch(v -> v.intersects(all.minX() - VILLAGE_MARGIN, all.minZ() - VILLAGE_MARGIN,
                    all.maxX() + VILLAGE_MARGIN, all.maxZ() + VILLAGE_MARGIN))) continue;

            // The market is a mandatory part, so it is present whenever fit succeeds.
            Part market = placed.stream().filter(p -> "market".equals(p.name)).findFirst().orElseThrow();
            BlockPos bell = worldPos(context, market, BELL);
            // fit gave every part the same y, so the market's y is the town level.
            return Optional.of(new GenerationStub(new BlockPos(x, market.y, z), builder -> addPieces(builder, context, placed, all, bell)));
        }
        return Optional.empty();
    }

    /**
     * Runs when the stub's pieces are generated, with the parts and bell worked out in
     * findGenerationPoint.
     */
    private void addPieces(StructurePiecesBuilder builder, GenerationContext context,
                                   List<Part> placed, BoundingBox all, BlockPos bell) {
        // The ground first
        builder.addPiece(new TownGroundPiece(all, placed.get(0).y));
        // Roads are the parts with no name.
        for (Part p : placed) if (p.name == null)
            builder.addPiece(new VillagePathPiece(p.box));
        // Vertical extent of the buildings, jail included, used for the people piece's box.
        int min = Integer.MAX_VALUE, max = Integer.MIN_VALUE;
        for (Part p : placed) if (p.name != null) {
            int under = UNDER.getOrDefault(p.name, 0);
            builder.addPiece(new VillageBuildingPiece(context.structureTemplateManager(),
                    templateId(p.name), p.rotation, templatePosition(context, p), bell, under));
            // The lowest block is the level minus the setback.
            min = Math.min(min, p.y - under);
            if ("barracks".equals(p.name)) {
                // The jail, dug in under the barracks
                builder.addPiece(new VillageBuildingPiece(context.structureTemplateManager(),
                        templateId("jail"), p.rotation,
                        templatePosition(context, p).below(JAIL_DROP), bell, 0, true));
                // The jail's origin lies JAIL_DROP under the barracks' origin, which is already
                // UNDER below the level.
                min = Math.min(min, p.y - under - JAIL_DROP);
            }
            // Each building is taken to reach 30 above the level.
            max = Math.max(max, p.y + 30);
        }
        // Everyone the buildings imply (TownPeoplePiece)
        builder.addPiece(new TownPeoplePiece(
                new BoundingBox(all.minX(), min, all.minZ(), all.maxX(), max, all.maxZ()),
                people(context, placed, bell)));
    }

    /** The town's guards, villagers, builders and prisoners, read off its layout. */
    private List<TownPeoplePiece.Person> people(GenerationContext context, List<Part> placed, BlockPos bell) {
        // Guards come from towers and from per-building posts, plus the barracks' jail guards.
        // Villagers come from the market and barn, builders from the yard, and prisoners from the
        // jail.
        List<TownPeoplePiece.Person> out = new ArrayList<>();
        // Post guards cycle through every guard kind in declaration order.
        GuardEntity.Kind[] kinds = GuardEntity.Kind.values();
        // Counts posts across the whole town, so the kinds rotate town-wide rather than restarting
        // for each building.
        int n = 0;
        for (Part p : placed) {
            if (p.name == null) continue;
            int under = UNDER.getOrDefault(p.name, 0);
            // Every tower keeps a crossbow sentry
            if (p.name.startsWith("tower")) {
                // The prefix matches both tower_corner and tower_wall. The sentry faces the
                // tower's turned north.
                BlockPos at = worldPos(context, p, TOWER_SENTRY);
                out.add(new TownPeoplePiece.Person(TownPeoplePiece.Role.GUARD,
                        TownPeoplePiece.guardKind(GuardEntity.Kind.CROSSBOW, p.rotation.rotate(Direction.NORTH)), at, at));
            }
            // The posts each building mans, by kind rotation
            List<BlockPos> posts = switch (p.name) {
                // Posts are in template coordinates; worldPos applies the building's rotation and
                // setback.
                case "gatehouse" -> List.of(new BlockPos(6, 1, 7), new BlockPos(24, 1, 7));
                // The setback is added back, so at level 70 the template origin is at 66 and local
                // y 5 lands at 71, one above the level.
                case "barracks" -> List.of(new BlockPos(7, 1 + under, 3), new BlockPos(9, 1 + under, 3));
                case "market" -> List.of(new BlockPos(10, 1, 6), new BlockPos(14, 1, 6),
                        new BlockPos(4, 1, 12), new BlockPos(20, 1, 12));
                case "town_hall" -> List.of(new BlockPos(9, 1, 1));
                case "inn" -> List.of(new BlockPos(8, 1 + under, 1));
                case "field_barn" -> List.of(new BlockPos(6, 1, 4));
                case "field_potatoes" -> List.of(new BlockPos(5, 1, 1));
                case "town_treasury" -> List.of(new BlockPos(4, 1, 0));
                case "town_stables" -> List.of(new BlockPos(8, 1, 1));
                default -> List.<BlockPos>of();
            };
            for (BlockPos post : posts) {
                BlockPos at = worldPos(context, p, post);
                // With k kinds, the first post in the town gets kind 0, the second kind 1,
                // wrapping after k.
                GuardEntity.Kind kind = kinds[n++ % kinds.length];
                out.add(new TownPeoplePiece.Person(TownPeoplePiece.Role.GUARD, kind.ordinal(), at, at));
            }
            // Villagers at the market and the barn, builders in the yard
            if ("market".equals(p.name)) for (int[] spot : new int[][]{
                    {5, 11}, {6, 8}, {9, 5}, {15, 5}, {18, 7},
                    {18, 10}, {19, 13}, {18, 16}, {15, 19}, {12, 20}}) {
                BlockPos at = worldPos(context, p, new BlockPos(spot[0], 1, spot[1]));
                // Villagers are given the bell as their second position.
                out.add(new TownPeoplePiece.Person(TownPeoplePiece.Role.VILLAGER, 0, at, bell));
            }
            if ("field_barn".equals(p.name)) for (int x : new int[]{4, 8}) {
                BlockPos at = worldPos(context, p, new BlockPos(x, 1, 6));
                out.add(new TownPeoplePiece.Person(TownPeoplePiece.Role.VILLAGER, 0, at, bell));
            }
            if ("builders_yard".equals(p.name)) for (int z : new int[]{3, 5, 7, 9}) {
                // The first three stand at x 15 for z 3, 5 and 7; the last goes to (17, 1, 5).
                BlockPos at = worldPos(context, p, new BlockPos(z == 9 ? 17 : 15, 1, z == 9 ? 5 : z));
                out.add(new TownPeoplePiece.Person(TownPeoplePiece.Role.BUILDER, 0, at, bell));
            }
            // The barracks' cells hold this town's prisoners, watched by the
            // barracks' guards
            if ("barracks".equals(p.name)) {
                // Jail coordinates are turned with the barracks' rotation, about the jail's own
                // origin.
                StructurePlaceSettings rot = new StructurePlaceSettings().setRotation(p.rotation);
                BlockPos jail = templatePosition(context, p).below(JAIL_DROP);
                // Jail supplies positions in its own coordinates; this function turns them and
                // offsets them to the jail's origin.
                out.addAll(Jail.prisoners(
                        local -> StructureTemplate.calculateRelativePosition(rot, local).offset(jail)));
                out.addAll(Jail.guards(
                        local -> StructureTemplate.calculateRelativePosition(rot, local).offset(jail),
                        p.rotation));
            }
        }
        return out;
    }

    /**
     * For example, animal_pen resolves under village/<style>/ and market under town/<style>/.
     */
    ResourceLocation templateId(String name) {
        // Borrowed pieces come from the village templates
        return CybeRo.id((FROM_VILLAGE.contains(name) ? "village/" : "town/") + style + "/" + name);
    }

    /** Where the template's origin goes so its turned box's corner lands on the
     *  part's, minus the building's setback. */
    private BlockPos templatePosition(GenerationContext context, Part p) {
        // Loads the template so its turned bounding box can be measured.
        StructureTemplate t = context.structureTemplateManager().getOrCreate(templateId(p.name));
        // Turning about the origin can push the box negative. A 180° turn of a template 10 wide
        // gives x from -9 to 0, so the origin moves to the part's minX plus 9.
        BoundingBox atOrigin = t.getBoundingBox(new StructurePlaceSettings().setRotation(p.rotation), BlockPos.ZERO);
        return new BlockPos(
                p.box.minX() - atOrigin.minX(),
                p.y - UNDER.getOrDefault(p.name, 0),
                p.box.minZ() - atOrigin.minZ());
    }

    /** Where a point in the template's own (unturned) coordinates lands in the
     *  world, setback included. */
    private BlockPos worldPos(GenerationContext context, Part p, BlockPos local) {
        // The same rotation settings as placement, so a local point lands where the placed
        // template puts it.
        return StructureTemplate.calculateRelativePosition(
                new StructurePlaceSettings().setRotation(p.rotation), local)
                .offset(templatePosition(context, p));
    }

    /**
     * Builds the town in plan coordinates, centred on the origin, with each box at y 0. Parts come
     * in order: towers, wall pieces, buildings, then roads.
     */
    private List<Part> plan(GenerationContext context) {
        Plan plan = new Plan(context);

        // The walls, gates centered, towers at every corner
        plan.add("tower_corner", 0, 48, -60, true);
        plan.add("tower_corner", 1, 48, 48, true);
        plan.add("tower_corner", 2, -60, 48, true);
        plan.add("tower_corner", 3, -60, -60, true);
        // North and south get longW, with a tower_wall mid-run. East and west get gateW, with its
        // gatehouse.
        String[] longW = {"palisade_short", "palisade", "palisade", "palisade", "palisade",
                "tower_wall", "palisade", "palisade", "palisade", "palisade", "palisade_short"};
        String[] gateW = {"palisade_short", "palisade", "palisade", "palisade",
                "gatehouse", "palisade", "palisade", "palisade", "palisade_short"};
        for (String side : new String[]{"north", "south", "east", "west"}) {
            // Each side's run starts at -47 and must end at 48, so its pieces cover -47 to 47.
            int cursor = -S + 8;
            for (String pc : !side.equals("north") && !side.equals("south") ? gateW : longW) {
                // The template's unturned x is its length along the wall, whichever side it goes
                // on.
                Vec3i sz = plan.size(pc);
                if (sz == null) return null;
                plan.onWall(pc, side, cursor, sz);
                cursor += sz.getX();
            }
            // A run that doesn't add up to exactly 95 blocks would leave a gap or overlap, so the
            // whole plan is dropped.
            if (cursor != S - 7) {
                CybeRo.LOGGER.error("The town's {} wall doesn't fit: {}", side, cursor);
                return null;
            }
        }

        int d = MID_Z;
        // Each row gives a name, the avenue the building faces, and its plan box's min x and min
        // z.
        Object[][] buildings = {
                // The middle: market facing north, its hall facing south
                {"market", "north", -12, d - 12}, {"town_hall", "south", -9, d - 26},
                {"town_treasury", "north", -6, d + 14},
                // Craft and service houses along the streets
                {"bakery", "south", -44, d - 15}, {"butcher", "south", -31, d - 12},
                {"cartographer", "south", 18, d - 13}, {"fletcher", "south", 33, d - 13},
                {"inn", "north", -42, d + 2}, {"apothecary", "north", -24, d + 2},
                {"merchant_house", "north", 14, d + 2}, {"granary", "north", 33, d + 2},
                {"barracks", "south", -44, d - 31}, {"builders_yard", "south", 18, d - 30},
                {"town_stables", "north", -42, d + 19}, {"town_smithy", "north", 14, d + 19},
                // Gardens filling the yards
                {"orchard", "north", -40, -46}, {"garden", "north", -24, -45},
                {"town_well", "north", -2, -36}, {"haystack", "north", 9, -32},
                {"garden", "north", 18, -45}, {"orchard", "north", 30, -46},
                {"garden", "north", -40, 31}, {"orchard", "north", -28, 31},
                {"town_well", "north", -2, 27}, {"orchard", "north", 14, 32},
                {"garden", "north", 32, 32}, {"haystack", "north", -20, 19},
                // The fields outside the walls
                {"field_barn", "south", 63, d - 13}, {"field_wheat", "south", 78, d - 15},
                {"field_carrots", "north", 63, d + 3}, {"animal_pen", "north", 82, d + 3},
                {"field_potatoes", "south", -79, d - 15}, {"field_beetroots", "north", -79, d + 3},
        };
        for (Object[] b : buildings)
            if (!plan.facing((String) b[0], (String) b[1], (Integer) b[2], (Integer) b[3])) return null;

        // The streets
        int[][] roads = {
                {-49, d - 1, -13, d + 1}, {13, d - 1, 49, d + 1},
                {61, d - 1, 95, d + 1}, {-80, d - 1, -61, d + 1},
                {-17, d - 17, -15, d - 2}, {15, d - 17, 17, d - 2},
                {-44, d - 18, -15, d - 16}, {15, d - 18, 44, d - 16},
                {-11, d + 13, -9, d + 17}, {8, d + 13, 10, d + 17},
                {-44, d + 16, -9, d + 18}, {8, d + 16, 44, d + 18},
        };
        // Roads go last, so they never affect the ground checks in fit, which only sample named
        // parts.
        for (int[] r : roads) plan.parts.add(Part.path(r[0], r[1], r[2], r[3]));

        return plan.parts;
    }

    /** Collects the town's parts in plan coordinates. A template missing from
     *  the template manager stops the plan. */
    private final class Plan {
        final List<Part> parts = new ArrayList<>();
        private final GenerationContext context;

        Plan(GenerationContext context) {
            this.context = context;
        }

        /**
         * The unturned template size, or null (logged) when the style has no such template.
         */
        net.minecraft.core.Vec3i size(String name) {
            Optional<StructureTemplate> t = context.structureTemplateManager().get(templateId(name));
            if (t.isEmpty()) {
                CybeRo.LOGGER.error("Town template {} is missing", templateId(name));
                return null;
            }
            return t.get().getSize();
        }

        /**
         * rot indexes Rotation.values(): NONE, CLOCKWISE_90, CLOCKWISE_180, COUNTERCLOCKWISE_90.
         * An odd rot swaps width and depth. A 10×6 template at rot 1 placed at (5,7) spans x 5 to
         * 10 and z 7 to 16.
         */
        void add(String name, int rot, int x1, int z1, boolean wall) {
            Vec3i sz = size(name);
            // A missing template adds nothing here; the caller decides whether to stop.
            if (sz == null) return;
            int w = rot % 2 == 0 ? sz.getX() : sz.getZ();
            int h = rot % 2 == 0 ? sz.getZ() : sz.getX();
            parts.add(new Part(name, Rotation.values()[rot],
                    new BoundingBox(x1, 0, z1, x1 + w - 1, 0, z1 + h - 1), 0, wall));
        }

        /**
         * The avenue maps to a rotation: east 1, south 2, west 3; north or any other string gives
         * 0. Returns false only when the template is missing.
         */
        boolean facing(String name, String avenue, int x, int z) {
            if (size(name) == null) return false;
            add(name, switch (avenue) {
                case "east" -> 1;
                case "south" -> 2;
                case "west" -> 3;
                default -> 0;
            }, x, z, false);
            return true;
        }

        /**
         * STAKE pushes the piece outward. A north palisade starts at z -56; a south one of depth d
         * starts at 56 - d + 1, so its outer edge lies at 56. East and west mirror this in x.
         */
        void onWall(String name, String side, int x, Vec3i sz) {
            int s = STAKE.get(name);
            switch (side) {
                case "north" -> add(name, 0, x, -S - s, true);
                case "south" -> add(name, 2, x, S + 1 - sz.getZ() + s, true);
                case "east" -> add(name, 1, S + 1 - sz.getZ() + s, x, true);
                default -> add(name, 3, -S - s, x, true);
            }
        }
    }

    /** Cheap pass over a handful of points: too broken ground fails the spot. */
    private boolean roughlyFits(GenerationContext context, Map<Long, Integer> cache, BoundingBox all) {
        // Samples a 5×5 grid that includes the box's edges: for x from 100 to 212 the columns are
        // 100, 128, 156, 184 and 212.
        int sea = context.chunkGenerator().getSeaLevel();
        int water = 0, out = 0, min = Integer.MAX_VALUE, max = Integer.MIN_VALUE;
        for (int ix = 0; ix < 5; ix++) for (int iz = 0; iz < 5; iz++) {
            int x = all.minX() + (all.maxX() - all.minX()) * ix / 4;
            int z = all.minZ() + (all.maxZ() - all.minZ()) * iz / 4;
            int y = top(context, cache, x, z);
            // The ocean-floor heightmap gives the seabed in water, so a top below sea level marks
            // water. Those samples stay out of the land spread.
            if (y < sea) water++;
            else {
                min = Math.min(min, y);
                max = Math.max(max, y);
            }
            // Underwater samples have their biome tested at sea level.
            if (!inBiomes(context, x, Math.max(y, sea), z)) out++;
            // At most four water samples out of 25 are allowed, so min and max always hold land
            // heights by the final test.
            if (water > MAX_WATER || out > 10) return false;
        }
        return max - min <= 48;
    }

    /** Snap every piece to the median ground level of the buildings, or give up.
     *  Optional plan pieces (fields, the pen) ride along only where they sit
     *  near it. */
    private List<Part> fit(GenerationContext context, Map<Long, Integer> cache, List<Part> plan,
                           Rotation rotation, int cx, int cz) {
        // Turns each part to the candidate and samples ground only for named, non-optional parts;
        // roads pass straight through.
        List<Part> placed = new ArrayList<>();
        List<Integer> levels = new ArrayList<>();
        int min = Integer.MAX_VALUE, max = Integer.MIN_VALUE, out = 0, water = 0;
        List<Part> optional = new ArrayList<>();
        for (Part part : plan) {
            Part turned = part.turned(rotation, cx, cz);
            // Optional parts are judged only after the town level is known.
            if (turned.name != null && OPTIONAL.contains(turned.name)) {
                optional.add(turned);
                continue;
            }
            if (turned.name != null) {
                Ground g = ground(context, cache, turned.box);
                if (!g.inBiomes) out++;
                if (g.water) water++;
                min = Math.min(min, g.level);
                max = Math.max(max, g.level);
                // Fails as soon as any limit is exceeded, skipping the rest of the parts.
                if (out > MAX_OUT || water > MAX_WATER || max - min > MAX_SPREAD) return null;
                levels.add(g.level);
            }
            placed.add(turned);
        }
        levels.sort(Integer::compareTo);
        // Median of the sampled levels; with an even count, the upper middle is taken.
        int level = levels.get(levels.size() / 2);
        for (Part part : optional)
            if (Math.abs(ground(context, cache, part.box).level - level) <= OPTIONAL_DROP)
                placed.add(part);
        // Every part, roads included, takes the single town level.
        placed.replaceAll(p -> p.at(level));
        return placed;
    }

    private record Ground(int level, int spread, boolean water, boolean inBiomes) {
    }

    /**
     * Samples the centre and four corners. Each height below sea level marks water and is raised
     * to sea level, and the level is the median of the five. Heights 60, 62, 64, 70, 71 with sea
     * at 63 give level 64 and water true.
     */
    private Ground ground(GenerationContext context, Map<Long, Integer> cache, BoundingBox b) {
        int sea = context.chunkGenerator().getSeaLevel();
        int cx = (b.minX() + b.maxX()) / 2, cz = (b.minZ() + b.maxZ()) / 2;
        int[][] corners = {{cx, cz}, {b.minX(), b.minZ()}, {b.maxX(), b.minZ()}, {b.minX(), b.maxZ()}, {b.maxX(), b.maxZ()}};
        int[] ys = new int[corners.length];
        boolean water = false;
        for (int i = 0; i < corners.length; i++) {
            int y = top(context, cache, corners[i][0], corners[i][1]);
            water |= y < sea;
            ys[i] = Math.max(y, sea);
        }
        // ys[0] still holds the centre sample here; after the sort it would be the lowest.
        boolean in = inBiomes(context, cx, ys[0], cz);
        Arrays.sort(ys);
        return new Ground(ys[ys.length / 2], ys[ys.length - 1] - ys[0], water, in);
    }

    private int top(GenerationContext context, Map<Long, Integer> cache, int x, int z) {
        // BlockPos.asLong with y 0 packs x and z into one key.
        return cache.computeIfAbsent(BlockPos.asLong(x, 0, z),
                k -> context.chunkGenerator().getFirstOccupiedHeight(x, z,
                        Heightmap.Types.OCEAN_FLOOR_WG, context.heightAccessor(), context.randomState()));
    }

    private boolean inBiomes(GenerationContext context, int x, int y, int z) {
        // Biomes are sampled at quart resolution, so block coordinates are divided into 4-block
        // cells first.
        return context.validBiome().test(context.biomeSource().getNoiseBiome(
                QuartPos.fromBlock(x), QuartPos.fromBlock(y), QuartPos.fromBlock(z),
                context.randomState().sampler()));
    }

    /** One building, wall, or stretch of road, in plan coordinates, then in the
     *  world once its rotation is applied and the level snapped. */
    record Part(String name, Rotation rotation, BoundingBox box, int y, boolean wall) {
        /**
         * A null name marks a road. The corners are ordered so either pair of ends works.
         */
        static Part path(int x1, int z1, int x2, int z2) {
            return new Part(null, Rotation.NONE,
                    new BoundingBox(Math.min(x1, x2), 0, Math.min(z1, z2),
                            Math.max(x1, x2), 0, Math.max(z1, z2)), 0, false);
        }

        /**
         * Turns both corners about the plan origin and re-sorts them, since a turn swaps which is
         * min. A box from x 0 to 9 and z 0 to 4 turned CLOCKWISE_90 spans x -4 to 0 and z 0 to 9,
         * before shifting by the candidate centre.
         */
        Part turned(Rotation rot, int cx, int cz) {
            BlockPos first = turnPoint(box.minX(), box.minZ(), rot);
            BlockPos second = turnPoint(box.maxX(), box.maxZ(), rot);
            BoundingBox shifted = new BoundingBox(
                    Math.min(first.getX(), second.getX()) + cx, 0, Math.min(first.getZ(), second.getZ()) + cz,
                    Math.max(first.getX(), second.getX()) + cx, 0, Math.max(first.getZ(), second.getZ()) + cz);
            // The part's own facing is combined with the town's rotation.
            return new Part(name, rotation.getRotated(rot), shifted, y, wall);
        }

        Part at(int level) {
            return new Part(name, rotation, box, level, wall);
        }

        /**
         * Plan boxes are flat, so y is dropped.
         */
        private static BlockPos turnPoint(int x, int z, Rotation rot) {
            return switch (rot) { // mirrors BlockPos#rotate
                case NONE -> new BlockPos(x, 0, z);
                case CLOCKWISE_90 -> new BlockPos(-z, 0, x);
                case CLOCKWISE_180 -> new BlockPos(-x, 0, -z);
                case COUNTERCLOCKWISE_90 -> new BlockPos(z, 0, -x);
            };
        }
    }
}
