package com.cybero.world.village;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.cybero.CybeRo;
import com.cybero.registry.ModStructures;
import com.cybero.world.SearchBudget;
import com.cybero.world.castle.RoyalCastles;
import com.cybero.world.dragon.DragonKeepStructure;
import com.cybero.world.kingdom.Kingdoms;
import com.cybero.world.town.TownStructure;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.core.Vec3i;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.WorldgenRandom;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.BuiltinStructureSets;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePiecesBuilder;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

/**
 * A village built from templates of one style: a green in the middle, houses
 * facing it from all four sides, paired buildings along a street to the south
 * ending in a watchtower, and a pen and a stable to the north.
 *
 * <p>A candidate is refused unless every building stands on dry ground in a
 * valid biome inside a villager kingdom, and the whole village keeps clear of
 * towns, reserved castle ground and vanilla villages.
 */
public class VillageStructure extends Structure {

    /**
     * style is read from the structure's JSON and picks the template folder.
     */
    public static final MapCodec<VillageStructure> CODEC = RecordCodecBuilder.mapCodec(instance -> instance
        .group(
            settingsCodec(instance),
            Codec.STRING.fieldOf("style").forGetter(VillageStructure::style)
        )
        .apply(instance, VillageStructure::new)
    );

    /** The houses around the green; one of {@link #EXTRA_HOUSES} is added to make six. */
    private static final List<String> HOUSES = List.of(
        "small_house_a", "small_house_b", "library_house", "apothecary_house", "weaver_house");

    /** One of these is picked at random as the sixth house. */
    private static final List<String> EXTRA_HOUSES = List.of("small_house_a", "small_house_b");

    /** How far the paths around the green run from the centre. */
    private static final int ROAD_OUT = 10;
    /** The line the houses around the green face onto. */
    private static final int FRONT = 11;
    private static final int PLOT_OFFSET = 11;
    private static final int STREET_HALF = 1;
    private static final int STREET_GAP = 4;

    /** The most the ground levels of the buildings may differ across the village. */
    private static final int MAX_HEIGHT_SPREAD = 8;

    /** The most the ground may vary under a single building. */
    private static final int MAX_FOOTPRINT_SPREAD = 4;

    /** Offsets from the chunk middle tried as village centres. */
    private static final int[][] TRIES = {
        {0, 0}, {16, 0}, {-16, 0}, {0, 16}, {0, -16},
        {16, 16}, {-16, 16}, {16, -16}, {-16, -16}
    };

    /** Search reach for nearby vanilla villages and towns. */
    private static final int VANILLA_REACH = 12;
    /**
     * TOWN_REACH serves both as the search reach for towns and as the margin added around the
     * village box in the overlap tests.
     */
    private static final int TOWN_REACH = 16;

    private final String style;

    public VillageStructure(StructureSettings settings, String style) {
        super(settings);
        this.style = style;
    }

    public String style() {
        return style;
    }

    @Override
    public StructureType<?> type() {
        return ModStructures.VILLAGE.get();
    }

    @Override
    protected Optional<GenerationStub> findGenerationPoint(GenerationContext context) {
        // Bails out before any random draws or terrain sampling once the shared search budget is
        // used up.
        if (SearchBudget.spent()) return Optional.empty();

        WorldgenRandom random = context.random();
        // The plan is built once, before any candidate centre is tried. Every try uses the same
        // layout and differs only in turn and position. It draws from random before the per-try
        // rotations, so reordering these calls changes every generated village.
        List<Placed> plan = plan(context, random);
        if (plan == null) return Optional.empty();

        // Fetched lazily and at most once per call, only after some candidate has passed the
        // cheaper biome, kingdom and ground checks.
        List<BoundingBox> towns = null;
        List<BoundingBox> vanilla = null;

        for (int i = 0; i < TRIES.length; i++) {
            int cx = context.chunkPos().getMiddleBlockX() + TRIES[i][0];
            int cz = context.chunkPos().getMiddleBlockZ() + TRIES[i][1];
            // Cheap checks first: biome just above sea level and the kingdom at the centre.
            if (!inBiomes(context, cx, context.chunkGenerator().getSeaLevel() + 4, cz)) continue;
            if (Kingdoms.at(context, cx, cz).isVillager() == false) continue;

            // A fresh rotation is drawn for each try, so a centre rejected for one turn is not
            // retried with another.
            List<Placed> world = fit(context, plan, Rotation.getRandom(random), cx, cz);
            if (world == null) continue;

            if (towns == null) towns = DragonKeepStructure.villagesNear(context, TOWN_REACH, List.of(TownStructure.SET));
            // world always starts with the green, so the box list is never empty and orElseThrow
            // cannot fire.
            BoundingBox all = BoundingBox.encapsulatingBoxes(world.stream().map(Placed::box).toList()).orElseThrow();
            if (towns.stream().anyMatch(t -> t.intersects(all.minX() - TOWN_REACH, all.minZ() - TOWN_REACH,
                    all.maxX() + TOWN_REACH, all.maxZ() + TOWN_REACH))) continue;
            if (RoyalCastles.reserved(context, all)) continue;

            if (vanilla == null) vanilla = DragonKeepStructure.villagesNear(context, VANILLA_REACH, List.of(BuiltinStructureSets.VILLAGES));
            if (vanilla.stream().anyMatch(v -> v.intersects(all.minX() - TOWN_REACH, all.minZ() - TOWN_REACH,
                    all.maxX() + TOWN_REACH, all.maxZ() + TOWN_REACH))) continue;

            Placed green = world.get(0);
            // The bell sits two blocks above the green's ground level, at the village centre. The
            // people piece receives the same position.
            BlockPos bell = new BlockPos(cx, green.y + 2, cz);
            return Optional.of(new GenerationStub(new BlockPos(cx, green.y, cz),
                    builder -> addPieces(builder, context, world, bell)));
        }
        return Optional.empty();
    }

    /**
     * Every piece of the plan, turned, moved to the centre and set on its
     * ground level.  Null means the ground here cannot carry the village.
     */
    private List<Placed> fit(GenerationContext context, List<Placed> plan, Rotation turn, int cx, int cz) {
        Map<Long, int[]> land = new HashMap<>();

        // A quick pass over the building middles only, before the corners are sampled.
        int low = Integer.MAX_VALUE;
        int high = Integer.MIN_VALUE;
        for (Placed p : plan) {
            if (p.template == null) continue;
            BoundingBox box = p.turned(turn, cx, cz).box;
            int midX = (box.minX() + box.maxX()) / 2;
            int midZ = (box.minZ() + box.maxZ()) / 2;
            int[] middle = surface(context, land, midX, midZ);
            low = Math.min(low, middle[0]);
            high = Math.max(high, middle[0]);
            // The 16-block limit is looser than MAX_HEIGHT_SPREAD. It only rejects obviously bad
            // ground before the more costly corner sampling, and it returns as soon as any middle
            // is wet, out of biome or too uneven.
            if (middle[1] < middle[0] || high - low > 16
                    || !inBiomes(context, midX, middle[0], midZ)) return null;
        }

        List<Placed> world = new ArrayList<>();
        int min = Integer.MAX_VALUE;
        int max = Integer.MIN_VALUE;
        for (Placed p : plan) {
            Placed turned = p.turned(turn, cx, cz);
            if (p.template != null) {
                Ground ground = ground(context, land, turned.box);
                if (ground == null) return null;
                turned = turned.at(ground.level);
                min = Math.min(min, ground.level);
                max = Math.max(max, ground.level);
                // Checked as levels accumulate, so the first building that breaks either limit
                // ends the attempt without sampling the rest.
                if (ground.spread > MAX_FOOTPRINT_SPREAD || max - min > MAX_HEIGHT_SPREAD) return null;
            }
            world.add(turned);
        }
        return world;
    }

    private void addPieces(StructurePiecesBuilder builder, GenerationContext context, List<Placed> world, BlockPos bell) {
        for (Placed p : world) {
            if (p.template != null) {
                builder.addPiece(new VillageBuildingPiece(context.structureTemplateManager(), templateId(p.template),
                    p.rotation, p.templatePosition(context, this), bell));
            } else {
                builder.addPiece(new VillagePathPiece(p.box));
            }
        }
        // Added last, after every building and path.
        builder.addPiece(new VillagePeoplePiece(bell));
    }

    ResourceLocation templateId(String name) {
        // style names the template folder, so every template listed here must exist under each
        // style.
        return CybeRo.id("village/" + style + "/" + name);
    }

    /**
     * The village laid out around the origin, unturned and at y = 0.  The
     * green comes first.  Null if a template is missing.
     */
    private List<Placed> plan(GenerationContext context, WorldgenRandom random) {
        List<Placed> plan = new ArrayList<>();

        Vec3i greenSize = size(context, "green");
        if (greenSize == null) return null;
        // The green is centred on the origin.
        plan.add(Placed.building("green", Rotation.NONE, -greenSize.getX() / 2, -greenSize.getZ() / 2,
            greenSize.getX(), greenSize.getZ()));

        // Four paths forming a ring around the green.
        plan.add(Placed.path(-ROAD_OUT, -ROAD_OUT, ROAD_OUT, -8));
        plan.add(Placed.path(-ROAD_OUT, 8, ROAD_OUT, ROAD_OUT));
        // The east and west paths stop at z ±7 so they do not overlap the north and south paths,
        // which cover z 8 to 10.
        plan.add(Placed.path(-ROAD_OUT, -7, -8, 7));
        plan.add(Placed.path(8, -7, ROAD_OUT, 7));

        // The house order is derived from the structure random, so it is the same on every run.
        Random shuffle = new Random(random.nextLong());
        List<String> houses = new ArrayList<>(HOUSES);
        houses.add(EXTRA_HOUSES.get(shuffle.nextInt(EXTRA_HOUSES.size())));
        Collections.shuffle(houses, shuffle);

        int deepestSouth = FRONT;
        int deepestNorth = FRONT;
        int i = 0;
        // Two houses on the north side and two on the south, then one each west and east.
        for (int along : new int[] {-FRONT, FRONT}) {
            Placed north = facing(context, houses.get(i++), Rotation.CLOCKWISE_180, along, -FRONT);
            Placed south = facing(context, houses.get(i++), Rotation.NONE, along, FRONT);
            if (north == null || south == null) return null;
            plan.add(north);
            plan.add(south);
            // North houses lie at negative z, so -minZ is their depth from the centre. A house
            // spanning z -19 to -11 gives 19.
            deepestNorth = Math.max(deepestNorth, -north.box.minZ());
            deepestSouth = Math.max(deepestSouth, south.box.maxZ());
        }
        Placed west = facing(context, houses.get(i++), Rotation.CLOCKWISE_90, 0, -FRONT);
        Placed east = facing(context, houses.get(i), Rotation.COUNTERCLOCKWISE_90, 0, FRONT);
        if (west == null || east == null) return null;
        plan.add(west);
        plan.add(east);

        // Two rows of paired buildings along the south street; each pair's sides are swapped at random.
        int z = deepestSouth + STREET_GAP;
        for (String[] pair : new String[][] {{"smithy", "treasury"}, {"farm_a", "farm_b"}}) {
            boolean swap = random.nextBoolean();
            Placed left = alongStreet(context, pair[swap ? 1 : 0], true, z);
            Placed right = alongStreet(context, pair[swap ? 0 : 1], false, z);
            if (left == null || right == null) return null;
            plan.add(left);
            plan.add(right);
            // The next row starts behind the deeper of the two.
            z = Math.max(left.box.maxZ(), right.box.maxZ()) + STREET_GAP;
        }

        // The watchtower at the south end of the street, and the street itself.
        Vec3i tower = size(context, "watchtower");
        if (tower == null) return null;
        plan.add(Placed.building("watchtower", Rotation.NONE, -tower.getX() / 2, z, tower.getX(), tower.getZ()));
        plan.add(Placed.path(-STREET_HALF, FRONT, STREET_HALF, z - 1));

        // The pen and the stable on either side of the north street, sides picked at random.
        boolean swap = random.nextBoolean();
        int zn = -(deepestNorth + STREET_GAP);
        Placed pen = alongNorthStreet(context, swap ? "stable" : "animal_pen", true, zn);
        Placed stable = alongNorthStreet(context, swap ? "animal_pen" : "stable", false, zn);
        if (pen == null || stable == null) return null;
        plan.add(pen);
        plan.add(stable);
        // The north street runs a few blocks past the pen and the stable.
        int end = Math.min(pen.box.minZ(), stable.box.minZ()) - 6;
        plan.add(Placed.path(-STREET_HALF, end, STREET_HALF, -FRONT));
        return plan;
    }

    /** A building beside the north street, its far end on line {@code z}. */
    private Placed alongNorthStreet(GenerationContext context, String name, boolean west, int z) {
        Vec3i size = size(context, name);
        if (size == null) return null;
        // Both quarter turns swap the template's X and Z extents, so the footprint width along x
        // is the template's Z size.
        int w = size.getZ(); // -90 and 90 agree on this axis
        int d = size.getX();
        return west
            ? Placed.building(name, Rotation.CLOCKWISE_90, -2 - w + 1, z - d + 1, w, d)
            : Placed.building(name, Rotation.COUNTERCLOCKWISE_90, 2, z - d + 1, w, d);
    }

    /** A house centred on {@code along}, with its front wall on the line {@code front} facing the green. */
    private Placed facing(GenerationContext context, String name, Rotation rotation, int along, int front) {
        Vec3i size = size(context, name);
        if (size == null) return null;
        boolean turnedSideways = rotation == Rotation.CLOCKWISE_90 || rotation == Rotation.COUNTERCLOCKWISE_90;
        int w = turnedSideways ? size.getZ() : size.getX();
        int d = turnedSideways ? size.getX() : size.getZ();
        return switch (rotation) {
            case NONE -> Placed.building(name, rotation, along - w / 2, front, w, d);
            // Turned to face north, the house's maxZ lands on front. With front -11 and d 9 it
            // spans z -19 to -11, so it extends away from the green.
            case CLOCKWISE_180 -> Placed.building(name, rotation, along - w / 2, front - d + 1, w, d);
            // Here maxX lands on front, so the house extends west, away from the green.
            case CLOCKWISE_90 -> Placed.building(name, rotation, front - w + 1, along - d / 2, w, d);
            case COUNTERCLOCKWISE_90 -> Placed.building(name, rotation, front, along - d / 2, w, d);
        };
    }

    /** A building beside the south street, its near end on line {@code z}. */
    private Placed alongStreet(GenerationContext context, String name, boolean west, int z) {
        Vec3i size = size(context, name);
        if (size == null) return null;
        int w = size.getZ(); // -90 and 90 agree on this axis
        int d = size.getX();
        return west
            ? Placed.building(name, Rotation.CLOCKWISE_90, -2 - w + 1, z, w, d)
            : Placed.building(name, Rotation.COUNTERCLOCKWISE_90, 2, z, w, d);
    }

    private Vec3i size(GenerationContext context, String name) {
        Optional<StructureTemplate> template = context.structureTemplateManager().get(templateId(name));
        if (template.isEmpty()) {
            // The null propagates through plan, so one missing template stops the style from
            // producing any village.
            CybeRo.LOGGER.error("Village template {} is missing", templateId(name));
            return null;
        }
        return template.get().getSize();
    }

    /**
     * The level a building is set on and how much the ground varies under it.
     *
     * @param spread the highest sampled surface minus the lowest
     */
    private record Ground(int level, int spread) {}

    private boolean inBiomes(GenerationContext context, int x, int y, int z) {
        Holder<Biome> biome = context.biomeSource().getNoiseBiome(
            QuartPos.fromBlock(x), QuartPos.fromBlock(y), QuartPos.fromBlock(z),
            context.randomState().sampler());
        return context.validBiome().test(biome);
    }

    /** The surface of a column, sampled once and then kept in {@code land}. */
    static int[] surface(GenerationContext context, Map<Long, int[]> land, int x, int z) {
        // Keyed by column only (y is always 0 in the key), so the quick middle pass in fit and the
        // later corner pass in ground share samples instead of regenerating the noise column.
        return land.computeIfAbsent(BlockPos.asLong(x, 0, z), p -> surface(context, x, z));
    }

    /**
     * The first free level above the highest non-air block and above the
     * highest motion-blocking block.  The first is above the second where
     * the column is topped with water.
     */
    private static int[] surface(GenerationContext context, int x, int z) {
        LevelHeightAccessor height = context.heightAccessor();
        NoiseColumn column = context.chunkGenerator().getBaseColumn(x, z, height, context.randomState());
        int bottom = height.getMinBuildHeight();
        int top = bottom;
        int floor = bottom;
        for (int y = height.getMaxBuildHeight() - 1; y >= bottom; y--) {
            BlockState state = column.getBlock(y);
            // top is set only once, at the first non-air block from above. Over water it sits
            // above the water while floor sits above the sea bed, so top exceeds floor and callers
            // reject the column.
            if (top == bottom && state.isAir() == false) top = y + 1;
            // The scan stops at the first motion-blocking block, so a column with no such block
            // leaves floor at the build bottom and is rejected by the floor < top test.
            if (state.blocksMotion()) {
                floor = y + 1;
                break;
            }
        }
        return new int[] {top, floor};
    }

    private Ground ground(GenerationContext context, Map<Long, int[]> land, BoundingBox box) {
        // The middle must be in a valid biome both near sea level and at its surface.
        int midX = (box.minX() + box.maxX()) / 2;
        int midZ = (box.minZ() + box.maxZ()) / 2;
        // Checked at sea level + 4 as well as at the surface, matching the centre check in
        // findGenerationPoint.
        if (inBiomes(context, midX, context.chunkGenerator().getSeaLevel() + 4, midZ) == false) return null;
        int[] middle = surface(context, land, midX, midZ);
        if (inBiomes(context, midX, middle[0], midZ) == false) return null;

        int[][] spots = {{midX, midZ}, {box.minX(), box.minZ()}, {box.maxX(), box.minZ()},
                {box.minX(), box.maxZ()}, {box.maxX(), box.maxZ()}};
        int[] heights = new int[spots.length];
        for (int k = 0; k < spots.length; k++) {
            int[] column = k == 0 ? middle : surface(context, land, spots[k][0], spots[k][1]);
            // A wet column at any of the five spots rejects the building.
            if (column[1] < column[0]) return null;
            heights[k] = column[0];
        }
        Arrays.sort(heights);
        // The median of the middle and the four corners is the level; their range is the spread.
        return new Ground(heights[heights.length / 2], heights[heights.length - 1] - heights[0]);
    }

    /**
     * One planned piece: a template with its rotation and footprint, or a
     * path with only a footprint.
     *
     * @param y the ground level the piece is set on
     */
    record Placed(String template, Rotation rotation, BoundingBox box, int y) {

        /** A building footprint at y = 0; its level is set later with {@link #at}. */
        static Placed building(String name, Rotation rotation, int minX, int minZ, int w, int d) {
            // BoundingBox bounds are inclusive, so a footprint w wide ends at minX + w - 1.
            return new Placed(name, rotation, new BoundingBox(minX, 0, minZ, minX + w - 1, 0, minZ + d - 1), 0);
        }

        static Placed path(int x1, int z1, int x2, int z2) {
            return new Placed(null, Rotation.NONE,
                new BoundingBox(Math.min(x1, x2), 0, Math.min(z1, z2), Math.max(x1, x2), 0, Math.max(z1, z2)), 0);
        }

        /** Turned about the origin and moved to {@code cx, cz}. */
        Placed turned(Rotation turn, int cx, int cz) {
            // A quarter or half turn maps an axis-aligned rectangle to another one. Turning two
            // opposite corners and re-sorting their coordinates therefore gives the whole turned
            // footprint.
            BlockPos a = turnPoint(box.minX(), box.minZ(), turn);
            BlockPos b = turnPoint(box.maxX(), box.maxZ(), turn);
            BoundingBox moved = new BoundingBox(
                Math.min(a.getX(), b.getX()) + cx, 0, Math.min(a.getZ(), b.getZ()) + cz,
                Math.max(a.getX(), b.getX()) + cx, 0, Math.max(a.getZ(), b.getZ()) + cz);
            // The piece's own rotation is composed with the village turn, so the template faces
            // the same way relative to the green after turning.
            return new Placed(template, rotation.getRotated(turn), moved, y);
        }

        Placed at(int ground) {
            return new Placed(template, rotation, box, ground);
        }

        /** The template position that puts the rotated template's corner on the footprint's corner. */
        BlockPos templatePosition(GenerationContext context, VillageStructure structure) {
            StructureTemplate template = context.structureTemplateManager().getOrCreate(structure.templateId(this.template));
            BoundingBox atOrigin = template.getBoundingBox(new StructurePlaceSettings().setRotation(rotation), BlockPos.ZERO);
            // A rotated template's box at the origin can have negative minimums. Subtracting them
            // puts the template's corner exactly on the footprint's minimum corner.
            return new BlockPos(box.minX() - atOrigin.minX(), y, box.minZ() - atOrigin.minZ());
        }

        private static BlockPos turnPoint(int x, int z, Rotation turn) {
            return switch (turn) {
                case NONE -> new BlockPos(x, 0, z);
                // Clockwise quarter turn about the origin: (x, z) becomes (-z, x). This must agree
                // with Rotation so that footprints match the rotated templates.
                case CLOCKWISE_90 -> new BlockPos(-z, 0, x);
                case CLOCKWISE_180 -> new BlockPos(-x, 0, -z);
                case COUNTERCLOCKWISE_90 -> new BlockPos(z, 0, -x);
            };
        }
    }
}
