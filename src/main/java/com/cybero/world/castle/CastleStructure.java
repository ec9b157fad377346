package com.cybero.world.castle;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.cybero.CybeRo;
import com.cybero.entity.village.GuardEntity;
import com.cybero.entity.village.PrisonerEntity;
import com.cybero.registry.ModStructures;
import com.cybero.world.SearchBudget;
import com.cybero.world.dragon.DragonKeepStructure;
import com.cybero.world.kingdom.Kingdoms;
import com.cybero.world.town.TownGroundPiece;
import com.cybero.world.town.TownPeoplePiece;
import com.cybero.world.village.VillageBuildingPiece;
import com.cybero.world.village.VillagePathPiece;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.BuiltinStructureSets;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePiecesBuilder;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

/**
 * A whole castle built from the templates of one style: either a walled fort or a royal castle.
 * Both are placed only in villager kingdoms, on land that is flat and dry enough.
 */
public class CastleStructure extends Structure {
    /**
     * Only the kinds "fort" and "royal" produce a castle; any other kind gets no plan, and
     * findGenerationPoint then returns empty. The style picks the template folder used by
     * templateId.
     */
    public static final MapCodec<CastleStructure> CODEC = RecordCodecBuilder.mapCodec(instance ->
            instance.group(
                    Structure.settingsCodec(instance),
                    Codec.STRING.fieldOf("style").forGetter(s -> s.style),
                    Codec.STRING.fieldOf("kind").forGetter(s -> s.kind)
            ).apply(instance, CastleStructure::new));

    /** Distance from the fort's centre to its wall line. */
    static final int FORT_OUT = 22;
    /** Largest difference in ground level between the fort's pieces. */
    private static final int MAX_SPREAD = 24;
    /** Most fort pieces allowed to stand partly over water. */
    private static final int MAX_WATER = 2;
    /** Chance that a plate knight who is not a captain carries a shield. */
    private static final float SHIELD_CHANCE = 0.3f;
    /** Distance from the royal castle's centre to its wall line. */
    static final int ROYAL_OUT = 63;
    /** How far the dungeon is sunk below the castle's ground level. */
    public static final int DUNGEON_DROP = 13;
    /** Pieces that lie underground and are left out when measuring the land. */
    private static final Set<String> UNDERGROUND = Set.of("castle_dungeon");
    /** Offsets from the chunk middle tried for a royal castle, the middle first. */
    private static final int[][] ROYAL_TRIES = {{0, 0}, {8, 0}, {-8, 0}, {0, 8}, {0, -8},
            {8, 8}, {-8, 8}, {8, -8}, {-8, -8}};
    /** A spread this small without a village clash ends the search; above the maximum no castle is built. */
    private static final int ROYAL_GOOD_SPREAD = 16;
    private static final int ROYAL_MAX_SPREAD = 56;

    /**
     * Per-thread flag, so a call to anywhere on one generation thread does not change how royal
     * castles pick their kingdom on other threads.
     */
    private static final ThreadLocal<Boolean> ANYWHERE = ThreadLocal.withInitial(() -> false);

    private final String style;
    private final String kind;

    public CastleStructure(Structure.StructureSettings settings, String style, String kind) {
        super(settings);
        this.style = style;
        this.kind = kind;
    }

    @Override
    public StructureType<?> type() {
        return ModStructures.CASTLE.get();
    }

    public boolean isFort() {
        return "fort".equals(kind);
    }

    public boolean isRoyal() {
        return "royal".equals(kind);
    }

    /**
     * Runs {@code what} with royal castles taking the kingdom at their own chunk instead of
     * looking for a kingdom's heart.
     */
    public static <T> T anywhere(Supplier<T> what) {
        // The finally block resets the flag even when the supplier throws, so later searches on
        // this thread look for a kingdom's heart again.
        ANYWHERE.set(true);
        try {
            return what.get();
        } finally {
            ANYWHERE.set(false);
        }
    }

    @Override
    protected Optional<GenerationStub> findGenerationPoint(Structure.GenerationContext context) {
        // Once the shared search budget is used up, every castle search gives up at once, before
        // any template or height is read.
        if (SearchBudget.spent()) {
            return Optional.empty();
        }

        if (isRoyal()) {
            return royalGenerationPoint(context);
        }

        // Royal castles were handled above, so any kind other than fort leaves the plan null here.
        List<Part> plan = isFort() ? fortPlan(context) : null;
        if (plan == null) {
            return Optional.empty();
        }
        // The rotation is drawn from the context's random before the kingdom check. Later draws
        // from the same random, such as a plate knight's weapon and shield in people, come after
        // it in the sequence.
        Rotation turn = Rotation.getRandom(context.random());
        int cx = context.chunkPos().getMiddleBlockX();
        int cz = context.chunkPos().getMiddleBlockZ();

        // Forts are built only in villager kingdoms.
        if (!Kingdoms.at(context, cx, cz).isVillager()) {
            return Optional.empty();
        }

        // Cache of ground heights keyed by (x, 0, z), so corners shared by neighbouring pieces are
        // read from the generator only once.
        Map<Long, Integer> land = new HashMap<>();
        List<Part> world = fit(context, land, plan, turn, cx, cz);
        if (world == null) {
            return Optional.empty();
        }
        // The fort plan always has parts once it is not null, so the union of boxes exists.
        BoundingBox all = BoundingBox.encapsulatingBoxes(world.stream().map(Part::box).toList()).orElseThrow();
        // fit gives every part the same y, so the first part's y is the castle's ground level.
        int level = world.get(0).y;
        return Optional.of(new GenerationStub(new BlockPos(cx, level, cz),
                builder -> addPieces(builder, context, world, all)));
    }

    /**
     * A royal castle is tried at several offsets and the best one is kept; a fort is tried only at
     * the chunk middle.
     */
    private Optional<GenerationStub> royalGenerationPoint(Structure.GenerationContext context) {
        List<Part> plan = royalPlan(context);
        if (plan == null) {
            return Optional.empty();
        }
        int x0 = context.chunkPos().getMiddleBlockX();
        int z0 = context.chunkPos().getMiddleBlockZ();

        // Normally the castle belongs to the kingdom whose heart lies in this chunk; when built
        // anywhere, to the kingdom at the chunk.
        Kingdoms.Kingdom kingdom = ANYWHERE.get() ? Kingdoms.at(context, x0, z0) : RoyalCastles.heartIn(context);
        // A null kingdom means no heart lies in this chunk, or no kingdom was found at it.
        if (kingdom == null || !kingdom.isVillager()) {
            return Optional.empty();
        }

        Rotation turn = Rotation.getRandom(context.random());
        Map<Long, Integer> land = new HashMap<>();
        List<BoundingBox> villages = null;

        // Try each offset and keep the flattest, driest spot that stays clear of villages.
        Fit best = null;
        // Lower scores are better. Each wet building costs as much as 2 blocks of spread, and a
        // village clash adds 1000. For example, spread 20 with 1 wet building scores 22, which
        // beats a flat spot that clashes, at 1000 or more.
        int bestScore = Integer.MAX_VALUE;
        for (int[] offset : ROYAL_TRIES) {
            // The budget is checked before every offset, so a long search can stop partway and
            // build nothing.
            if (SearchBudget.spent()) {
                return Optional.empty();
            }
            // All offsets share the land cache, so heights already read for one offset are reused
            // by the next.
            Fit fit = measure(context, land, plan, turn, x0 + offset[0], z0 + offset[1]);

            // The castle should not overlap a nearby village.
            if (villages == null) {
                // Nearby villages are looked up once, on the first try, and then reused for every
                // offset.
                villages = DragonKeepStructure.villagesNear(context, 15, List.of(BuiltinStructureSets.VILLAGES));
            }
            boolean clash = villages.stream()
                    .anyMatch(v -> v.intersects(fit.all.minX(), fit.all.minZ(), fit.all.maxX(), fit.all.maxZ()));

            // A clash only ranks a spot lower. If every offset clashes, the lowest-scoring one is
            // still kept.
            int score = fit.spread + 2 * fit.water + (clash ? 1000 : 0);
            if (score < bestScore) {
                best = fit;
                bestScore = score;
            }
            // The first offset that is clear of villages and has a spread of 16 or less is taken
            // without trying the rest, so the middle wins whenever it is good enough.
            if (!clash && fit.spread <= ROYAL_GOOD_SPREAD) {
                break;
            }
        }
        // After at least one try, best is never null, because every score is below
        // Integer.MAX_VALUE. Only a spread above 56 rejects the castle here.
        if (best == null || best.spread > ROYAL_MAX_SPREAD) {
            CybeRo.LOGGER.info(
                    "No royal castle for the {}: the land at its heart {} is too hilly ({})",
                    kingdom.title(), kingdom.heart().toShortString(), best == null ? "-" : best.spread);
            return Optional.empty();
        }

        Fit chosen = best;
        int level = chosen.world.get(0).y;
        // The start is the centre of the placed bounds, not the chunk middle, because the chosen
        // offset and the turned pieces move the castle away from it.
        BlockPos middle = chosen.all.getCenter();
        return Optional.of(new GenerationStub(new BlockPos(middle.getX(), level, middle.getZ()),
                builder -> addPieces(builder, context, chosen.world, chosen.all)));
    }

    private void addPieces(StructurePiecesBuilder builder, Structure.GenerationContext context,
                           List<Part> world, BoundingBox all) {
        int level = world.get(0).y;
        // The ground piece spans the whole castle and is added first, before the paths and
        // buildings.
        builder.addPiece(new TownGroundPiece(all, level));

        for (Part p : world) {
            // Paths are flattened to a single layer at the castle's level. Only buildings have
            // names.
            if (p.name == null) {
                builder.addPiece(new VillagePathPiece(new BoundingBox(
                        p.box.minX(), level, p.box.minZ(), p.box.maxX(), level, p.box.maxZ())));
            }
        }

        // The bell is found once and shared as the home point of every servant and builder.
        BlockPos bell = bell(context, world);
        for (Part p : world) {
            if (p.name != null) {
                // The last argument marks underground pieces, which currently means only the
                // dungeon.
                builder.addPiece(new VillageBuildingPiece(context.structureTemplateManager(),
                        templateId(p.name), p.rotation, templatePosition(context, p), bell, 0,
                        UNDERGROUND.contains(p.name)));
            }
        }

        // The castle's people, in a piece spanning the whole castle from below the dungeon to above the towers.
        builder.addPiece(new TownPeoplePiece(new BoundingBox(all.minX(), level - 16, all.minZ(),
                all.maxX(), level + 40, all.maxZ()), people(context, world, bell)));
    }

    /** The first bell found in the castle's templates, or a spot above the castle's centre if there is none. */
    private BlockPos bell(Structure.GenerationContext context, List<Part> world) {
        for (Part p : world) {
            if (p.name == null) continue;
            // getOrCreate is used here, while Plan.size uses get. Every name in the world already
            // passed size while the plan was made.
            StructureTemplate template = context.structureTemplateManager().getOrCreate(templateId(p.name));
            StructurePlaceSettings settings = new StructurePlaceSettings().setRotation(p.rotation);
            for (StructureTemplate.StructureBlockInfo bi
                    : template.filterBlocks(templatePosition(context, p), settings, Blocks.BELL)) {
                // Only the first bell of the first building in world order is used; any others are
                // ignored.
                return bi.pos();
            }
        }
        BoundingBox all = BoundingBox.encapsulatingBoxes(world.stream().map(Part::box).toList()).orElseThrow();
        // If no template has a bell, the point one block above the ground at the middle of the
        // bounds is used instead.
        return new BlockPos(all.getCenter().getX(), world.get(0).y + 1, all.getCenter().getZ());
    }

    private List<TownPeoplePiece.Person> people(Structure.GenerationContext context, List<Part> world, BlockPos bell) {
        RandomSource random = context.random();
        List<TownPeoplePiece.Person> people = new ArrayList<>();
        for (Part p : world) {
            if (p.name == null) {
                continue;
            }
            CastleSpots.Piece spots = CastleSpots.of(style, p.name);
            // The piece's door, which night-watch knights keep to.
            BlockPos door = spots.door() == null ? null : worldPos(context, p, spots.door());
            for (CastleSpots.Spot spot : spots.spots()) {
                BlockPos at = worldPos(context, p, spot.at());
                // A spot's facing is written for the untouched template, so it is turned by the
                // piece's own rotation.
                Direction watch = spot.watch() == null ? null : p.rotation.rotate(spot.watch());
                TownPeoplePiece.Person person;
                // The third and fourth arguments are the spawn spot and the home spot. Guards,
                // horses, kings and knights stay at their own spot, while servants and builders go
                // home to the bell.
                switch (spot.who()) {
                    case "guard" -> person = new TownPeoplePiece.Person(
                            TownPeoplePiece.Role.GUARD,
                            TownPeoplePiece.guardKind(guardKind(spot.kind()), watch), at, at);
                    case "servant" -> person = new TownPeoplePiece.Person(
                            TownPeoplePiece.Role.VILLAGER, 0, at, bell);
                    case "builder" -> person = new TownPeoplePiece.Person(
                            TownPeoplePiece.Role.BUILDER, 0, at, bell);
                    case "horse" -> person = new TownPeoplePiece.Person(
                            TownPeoplePiece.Role.HORSE, 0, at, at);
                    case "king" -> person = new TownPeoplePiece.Person(
                            TownPeoplePiece.Role.KING, 0, at, at);
                    case "knight" -> person = new TownPeoplePiece.Person(
                            spot.mounted() ? TownPeoplePiece.Role.MOUNTED_KNIGHT : TownPeoplePiece.Role.KNIGHT,
                            0, at, at);
                    case "plate_knight" -> {
                        // A captain always carries a shield; a night watch is tied to the piece's door.
                        boolean axe = random.nextBoolean();
                        // A captain never draws the shield chance, but the axe is drawn for every
                        // plate knight, so each one uses the same number of random draws before
                        // the shield.
                        boolean shield = spot.captain() || random.nextFloat() < SHIELD_CHANCE;
                        person = new TownPeoplePiece.Person(
                                spot.mounted() ? TownPeoplePiece.Role.MOUNTED_PLATE_KNIGHT
                                        : TownPeoplePiece.Role.PLATE_KNIGHT,
                                TownPeoplePiece.knightKind(spot.captain(), spot.night(), axe, shield, watch),
                                at, spot.night() && door != null ? door : at);
                    }
                    case "prisoner" -> {
                        PrisonerEntity.Kind kind = prisonerKind(spot.kind());
                        BlockPos chain = spot.chain() == null ? null : worldPos(context, p, spot.chain());
                        person = new TownPeoplePiece.Person(TownPeoplePiece.Role.PRISONER,
                                kind.ordinal() | (chain != null ? 8 : 0), at,
                                chain != null ? chain : at);
                    }
                    default -> {
                        // An unknown role is logged and skipped; the rest of the piece's people
                        // are still placed.
                        CybeRo.LOGGER.warn("Castle piece {}: who is \"{}\"?", p.name, spot.who());
                        person = null;
                    }
                }
                if (person != null) {
                    people.add(person);
                }
            }
        }
        return people;
    }

    private static GuardEntity.Kind guardKind(String kind) {
        try {
            // An unknown guard kind falls back to a sword guard, so a wrong name in the spot data
            // still places a guard.
            return GuardEntity.Kind.valueOf(kind.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return GuardEntity.Kind.SWORD;
        }
    }

    private static PrisonerEntity.Kind prisonerKind(String kind) {
        try {
            return PrisonerEntity.Kind.valueOf(kind.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            // An unknown prisoner kind falls back to PIGLIN.
            return PrisonerEntity.Kind.PIGLIN;
        }
    }

    ResourceLocation templateId(String name) {
        return CybeRo.id("castle/" + style + "/" + name);
    }

    /** Where to put a piece's origin so that its turned bounding box lands on its planned spot. */
    private BlockPos templatePosition(Structure.GenerationContext context, Part p) {
        StructureTemplate template = context.structureTemplateManager().getOrCreate(templateId(p.name));
        // A turned template's box may start at negative x or z when placed at the origin.
        // Subtracting its minimum moves the turned box onto p.box. For example, an atOrigin.minX
        // of -6 with a p.box.minX of 100 puts the origin at x 106.
        BoundingBox atOrigin = template.getBoundingBox(new StructurePlaceSettings().setRotation(p.rotation), BlockPos.ZERO);
        // The dungeon is sunk below the ground level; everything else stands on it.
        return new BlockPos(p.box.minX() - atOrigin.minX(), p.y - ("castle_dungeon".equals(p.name) ? DUNGEON_DROP : 0),
                p.box.minZ() - atOrigin.minZ());
    }

    /** The world position of a point inside this piece's turned template. */
    private BlockPos worldPos(Structure.GenerationContext context, Part p, BlockPos local) {
        // The point is turned the way the template is, then moved to the piece's origin, so spots
        // follow the piece's rotation.
        return StructureTemplate.calculateRelativePosition(
                new StructurePlaceSettings().setRotation(p.rotation), local).offset(templatePosition(context, p));
    }

    /** Plans a fort turned at 0 with the yard on the origin; null if any piece is missing or a wall doesn't fit. */
    @Nullable
    private List<Part> fortPlan(Structure.GenerationContext context) {
        Plan plan = new Plan(context);
        int o = FORT_OUT;

        Vec3i tower = plan.size("fort_tower");
        if (tower == null) return null;
        // This mirrors the west tower. With o = 22 and a tower 7 wide, far is 22 + 3 - 6 = 19, so
        // the tower spans x 19 to 25, matching -25 to -19.
        int far = o + 3 - (tower.getX() - 1);
        plan.add("fort_tower", 0, -o - 3, -o - 3);
        plan.add("fort_tower", 1, far, -o - 3);
        plan.add("fort_tower", 2, far, far);
        plan.add("fort_tower", 3, -o - 3, far);

        String[] side = {"castle_wall_short", "castle_wall", "castle_wall_short", "castle_wall", "castle_wall_short"};
        for (String wall : new String[]{"north", "east", "west"}) {
            // Each side runs from -16 to 16, which is 33 blocks. The loop ends at 17 only when the
            // five pieces' widths add up to 33.
            int a = -16;
            for (String name : side) {
                Vec3i size = plan.size(name);
                if (size == null) return null;
                plan.onWall(name, wall, a, o, size);
                a += size.getX();
            }
            if (a != 17) {
                CybeRo.LOGGER.error("The fort's {} wall doesn't fit: {}", wall, a);
                return null;
            }
        }

        Vec3i gate = plan.size("fort_gatehouse");
        Vec3i wall = plan.size("castle_wall");
        if (gate == null || wall == null) return null;
        // The south side is a wall, then the gatehouse centred on x = 0, then another wall. Its
        // length is not checked the way the other sides are.
        plan.onWall("castle_wall", "south", -16, o, wall);
        // Turned twice, the gatehouse's far edge lies at o + 3, the same outer line as the towers.
        plan.add("fort_gatehouse", 2, -gate.getX() / 2, o + 3 - (gate.getZ() - 1));
        plan.onWall("castle_wall", "south", gate.getX() / 2 + 1, o, wall);

        // A missing template for any building cancels the whole fort.
        if (!plan.facing("fort_keep", "south", -8, -18)) return null;
        if (!plan.facing("fort_stable", "west", 9, 1)) return null;
        if (!plan.facing("fort_yard", "north", -17, 1)) return null;
        if (!plan.facing("fort_well", "north", 3, 8)) return null;
        if (!plan.facing("fort_woodpile", "east", 13, -16)) return null;

        // Paths are given as two corners in plan space; Part.path puts them in order.
        plan.parts.add(Part.path(-1, -1, 1, 14));
        plan.parts.add(Part.path(2, 2, 8, 4));
        plan.parts.add(Part.path(-2, 6, -2, 8));

        return plan.parts;
    }

    /** How far each royal wall piece stands out beyond the wall line. */
    private static final java.util.Map<String, Integer> OUTER_ROW = java.util.Map.of(
            "royal_wall", 0, "royal_wall_short", 0, "castle_tower_wall", 5, "castle_gatehouse", 6);

    /** Plans the royal castle turned at 0 with the yard on the origin; null if any piece is missing or a wall doesn't fit. */
    @Nullable
    private List<Part> royalPlan(Structure.GenerationContext context) {
        Plan plan = new Plan(context);
        int o = ROYAL_OUT;

        // The wall pieces of each side in order along it; the gatehouse stands in the south wall.
        String w = "royal_wall", s = "royal_wall_short", t = "castle_tower_wall";
        // Map.of has no fixed order of entries, so the sides may be placed in any order. Only the
        // wall parts' positions in the list change.
        java.util.Map<String, String[]> runs = java.util.Map.of(
                "north", new String[]{s, t, w, w, s, s, w, s, s, w, w, t, s},
                "south", new String[]{w, s, s, s, w, "castle_gatehouse", w, s, s, s, w},
                "east",  new String[]{w, w, w, w, w, t, w, w, w, w, w},
                "west",  new String[]{w, w, w, w, w, t, w, w, w, w, w});

        // Corner towers are rotated 0 to 3 clockwise turns, one per corner. The corners mirror
        // each other only if the tower is 17 wide: -o - 6 + 17 - 1 = -o + 10.
        if (plan.size("castle_tower_corner") == null) return null;
        plan.add("castle_tower_corner", 0, -o - 6, -o - 6);
        plan.add("castle_tower_corner", 1, o - 10, -o - 6);
        plan.add("castle_tower_corner", 2, o - 10, o - 10);
        plan.add("castle_tower_corner", 3, -o - 6, o - 10);

        for (java.util.Map.Entry<String, String[]> run : runs.entrySet()) {
            // Each side runs from -52 to 52, which is 105 blocks. The pieces in a run must add up
            // to exactly that.
            int a = -52;
            for (String name : run.getValue()) {
                Vec3i size = plan.size(name);
                if (size == null) return null;
                // OUTER_ROW must hold every name used in runs; a name missing from it would unbox
                // null.
                plan.onRow(name, run.getKey(), a, o, OUTER_ROW.get(name), size);
                a += size.getX();
            }
            if (a != 53) {
                CybeRo.LOGGER.error("The royal castle's {} wall doesn't fit: {}", run.getKey(), a);
                return null;
            }
        }

        if (!plan.facing("castle_keep", "south", -28, -57)) return null;
        // The dungeon shares the keep's footprint and rotation.
        Part keep = plan.parts.get(plan.parts.size() - 1);
        plan.parts.add(new Part("castle_dungeon", keep.rotation, keep.box, 0));
        Object[][] buildings = {
                {"castle_great_hall", "east", -55, -50},
                {"castle_barracks", "west", 37, -50},
                {"castle_lodge", "east", -50, -6},
                {"castle_smithy", "west", 38, -6},
                {"castle_garden", "north", -54, 14},
                {"castle_well", "south", -4, 0},
                {"castle_lists", "north", -56, 30},
                {"castle_stables", "north", 20, 30}
        };
        for (Object[] b : buildings) {
            // Each row is name, front, x, z; the casts fail if a row is written with other types.
            if (!plan.facing((String) b[0], (String) b[1], (Integer) b[2], (Integer) b[3])) return null;
        }

        // Paths through the yard.
        int[][] roads = {{-1, 9, 1, 52}, {-6, -2, 6, 10}, {-1, -8, 1, -3},
                {-37, 1, -7, 3}, {7, 1, 37, 3}, {-35, -48, -33, 0}, {33, -48, 35, 0},
                {-36, -32, -34, -30}, {34, -32, 36, -30}, {-45, 11, -7, 13}, {2, 37, 21, 39},
                {-8, 35, -2, 39}};
        for (int[] r : roads) {
            plan.parts.add(Part.path(r[0], r[1], r[2], r[3]));
        }

        return plan.parts;
    }

    /** A castle's plan: buildings at 0-3 turns and paths, laid out around the origin. */
    private final class Plan {
        final List<Part> parts = new ArrayList<>();
        private final Structure.GenerationContext context;

        Plan(Structure.GenerationContext context) {
            this.context = context;
        }

        /** Template size at turn 0, or null (logged) if the template is missing. */
        @Nullable
        Vec3i size(String name) {
            Optional<StructureTemplate> template = context.structureTemplateManager()
                    .get(templateId(name));
            if (template.isEmpty()) {
                CybeRo.LOGGER.error("Castle template {} is missing", templateId(name));
                return null;
            }
            return template.get().getSize();
        }

        void add(String name, int turns, int x0, int z0) {
            Vec3i size = size(name);
            if (size == null) return;
            // An odd number of quarter turns swaps width and depth.
            int w = turns % 2 == 0 ? size.getX() : size.getZ();
            int d = turns % 2 == 0 ? size.getZ() : size.getX();
            // The order of Rotation.values() is NONE, CLOCKWISE_90, CLOCKWISE_180,
            // COUNTERCLOCKWISE_90, so turns counts clockwise quarter turns. A turn count outside 0
            // to 3 would go out of the array's range.
            parts.add(new Part(name, Rotation.values()[turns],
                    new BoundingBox(x0, 0, z0, x0 + w - 1, 0, z0 + d - 1), 0));
        }

        /** Adds a building turned to face {@code front}; false if its template is missing. */
        boolean facing(String name, String front, int x0, int z0) {
            if (size(name) == null) return false;
            // Any front other than east, south or west is treated as north.
            int i = switch (front) {
                case "east" -> 1;
                case "south" -> 2;
                case "west" -> 3;
                default -> 0;
            };
            add(name, i, x0, z0);
            return true;
        }

        /** Places a wall piece on the given side, {@code row} blocks further out than {@code out}. */
        void onRow(String name, String side, int along, int out, int row, Vec3i size) {
            int d = size.getZ();
            switch (side) {
                case "north" -> add(name, 0, along, -out - row);
                // On the south and east, turning makes the depth run inward, so the start is set
                // back by d - 1 to keep the outer face on the line.
                case "south" -> add(name, 2, along, out + row - d + 1);
                case "east" -> add(name, 1, out + row - d + 1, along);
                default -> add(name, 3, -out - row, along);
            }
        }

        /** Places a wall piece on the given side, {@code out} blocks from the centre. */
        void onWall(String name, String side, int along, int out, Vec3i size) {
            int d = size.getZ();
            switch (side) {
                case "north" -> add(name, 0, along, -out);
                case "south" -> add(name, 2, along, out - d + 1);
                case "east" -> add(name, 1, out - d + 1, along);
                default -> add(name, 3, -out, along);
            }
        }
    }

    /**
     * Turns the plan, moves it to (cx, cz) and sets every piece to the median ground level of the
     * buildings; null if too many buildings stand over water or the ground varies too much.
     */
    @Nullable
    private List<Part> fit(Structure.GenerationContext context, Map<Long, Integer> land, List<Part> plan,
                           Rotation turn, int cx, int cz) {
        int sea = context.chunkGenerator().getSeaLevel();
        List<Part> world = new ArrayList<>();
        List<Integer> levels = new ArrayList<>();
        int min = Integer.MAX_VALUE;
        int max = Integer.MIN_VALUE;
        int water = 0;

        for (Part p : plan) {
            Part turned = p.turned(turn, cx, cz);
            if (turned.name != null) {
                BoundingBox b = turned.box;
                // The centre and the four corners of the building.
                int[][] spots = {{(b.minX() + b.maxX()) / 2, (b.minZ() + b.maxZ()) / 2},
                        {b.minX(), b.minZ()}, {b.maxX(), b.minZ()}, {b.minX(), b.maxZ()}, {b.maxX(), b.maxZ()}};
                int[] heights = new int[spots.length];
                boolean wet = false;
                for (int k = 0; k < spots.length; k++) {
                    int top = top(context, land, spots[k][0], spots[k][1]);
                    wet |= top < sea;
                    // Ground under water counts as one below sea level, so a spot under the sea
                    // scores the same as a beach.
                    heights[k] = Math.max(top, sea) - 1;
                }
                Arrays.sort(heights);
                water += wet ? 1 : 0;
                // The building's ground is the median of its sampled heights.
                int ground = heights[heights.length / 2];
                min = Math.min(min, ground);
                max = Math.max(max, ground);
                // The limits are checked as each building is measured, so a bad spot is given up
                // before the rest of the plan is read.
                if (water > MAX_WATER || max - min > MAX_SPREAD) return null;
                levels.add(ground);
            }
            world.add(turned);
        }
        levels.sort(Integer::compare);
        // The castle's level is the median of the buildings' grounds. Paths and every part are
        // then set to it.
        int level = levels.get(levels.size() / 2);
        world.replaceAll(part -> part.at(level));
        return world;
    }

    /** A placed royal plan with its bounds, the spread of its ground levels and its count of wet buildings. */
    private record Fit(List<Part> world, BoundingBox all, int spread, int water) {}

    /**
     * Like {@link #fit} but leaves out underground pieces, reports what it found and always returns,
     * for picking the best spot offered.
     */
    private Fit measure(Structure.GenerationContext context, Map<Long, Integer> land, List<Part> plan,
                        Rotation turn, int cx, int cz) {
        int sea = context.chunkGenerator().getSeaLevel();
        List<Part> world = new ArrayList<>();
        List<Integer> levels = new ArrayList<>();
        int min = Integer.MAX_VALUE;
        int max = Integer.MIN_VALUE;
        int water = 0;

        for (Part p : plan) {
            Part turned = p.turned(turn, cx, cz);
            // The dungeon is left out so that its footprint, which is the keep's, is not counted
            // twice.
            if (turned.name != null && !UNDERGROUND.contains(turned.name)) {
                BoundingBox b = turned.box;
                // The centre and the four corners of the building.
                int[][] spots = {{(b.minX() + b.maxX()) / 2, (b.minZ() + b.maxZ()) / 2},
                        {b.minX(), b.minZ()}, {b.maxX(), b.minZ()}, {b.minX(), b.maxZ()}, {b.maxX(), b.maxZ()}};
                int[] heights = new int[spots.length];
                boolean wet = false;
                for (int k = 0; k < spots.length; k++) {
                    // Heights are read on a 4-block grid.
                    int top = top(context, land, spots[k][0] & ~3, spots[k][1] & ~3);
                    wet |= top < sea;
                    heights[k] = Math.max(top, sea) - 1;
                }
                Arrays.sort(heights);
                water += wet ? 1 : 0;
                // The building's ground is the median of its sampled heights.
                int ground = heights[heights.length / 2];
                min = Math.min(min, ground);
                max = Math.max(max, ground);
                levels.add(ground);
            }
            world.add(turned);
        }
        levels.sort(Integer::compare);
        int level = levels.get(levels.size() / 2);
        world.replaceAll(part -> part.at(level));
        BoundingBox all = BoundingBox.encapsulatingBoxes(world.stream().map(Part::box).toList()).orElseThrow();
        // The limits are only reported here; royalGenerationPoint decides whether they are
        // acceptable.
        return new Fit(world, all, max - min, water);
    }

    private int top(Structure.GenerationContext context, Map<Long, Integer> land, int x, int z) {
        // The key ignores height, so each column is read only once per search.
        return land.computeIfAbsent(BlockPos.asLong(x, 0, z), key -> context.chunkGenerator()
                .getFirstOccupiedHeight(x, z, Heightmap.Types.OCEAN_FLOOR_WG, context.heightAccessor(),
                        context.randomState()));
    }

    /** A planned piece: a named template, or a path when name is null. */
    record Part(@Nullable String name, Rotation rotation, BoundingBox box, int y) {
        static Part path(int x1, int z1, int x2, int z2) {
            return new Part(null, Rotation.NONE, new BoundingBox(Math.min(x1, x2), 0, Math.min(z1, z2),
                    Math.max(x1, x2), 0, Math.max(z1, z2)), 0);
        }

        Part turned(Rotation turn, int cx, int cz) {
            // A quarter turn maps a box's corners onto corners, so turning two opposite corners
            // and ordering them gives the whole turned box.
            BlockPos a = turnPoint(box.minX(), box.minZ(), turn);
            BlockPos b = turnPoint(box.maxX(), box.maxZ(), turn);
            BoundingBox moved = new BoundingBox(
                    Math.min(a.getX(), b.getX()) + cx, 0, Math.min(a.getZ(), b.getZ()) + cz,
                    Math.max(a.getX(), b.getX()) + cx, 0, Math.max(a.getZ(), b.getZ()) + cz);
            // The piece's own turn is added to the castle's turn, so its template is rotated to
            // match its moved box.
            return new Part(name, rotation.getRotated(turn), moved, y);
        }

        Part at(int ground) {
            return new Part(name, rotation, box, ground);
        }

        private static BlockPos turnPoint(int x, int z, Rotation turn) {
            return switch (turn) {
                case NONE -> new BlockPos(x, 0, z);
                // A clockwise turn maps (x, z) to (-z, x). For example, (3, 1) becomes (-1, 3).
                case CLOCKWISE_90 -> new BlockPos(-z, 0, x);
                case CLOCKWISE_180 -> new BlockPos(-x, 0, -z);
                case COUNTERCLOCKWISE_90 -> new BlockPos(z, 0, -x);
            };
        }
    }
}
