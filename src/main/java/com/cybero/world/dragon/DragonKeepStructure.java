package com.cybero.world.dragon;

import com.mojang.serialization.MapCodec;
import com.cybero.CybeRo;
import com.cybero.registry.ModStructures;
import com.cybero.world.SearchBudget;
import com.cybero.world.castle.RoyalCastles;
import com.cybero.world.village.VillageBuildingPiece;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.QuartPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.FlatLevelSource;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.BuiltinStructureSets;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

/**
 * The dragon's keep: a single template piece whose palette is chosen by biome
 * (stone, deepslate, sandstone or snowy), placed on level, dry ground away
 * from villages, towns and reserved castle sites.
 */
public class DragonKeepStructure extends Structure {
    public static final MapCodec<DragonKeepStructure> CODEC = simpleCodec(DragonKeepStructure::new);
    public static final BlockPos HOARD = new BlockPos(81, 17, 64);
    public static final int UNDER = 9;
    public static final BlockPos TREASURY_MIN = new BlockPos(96, 0, 40);
    public static final BlockPos TREASURY_MAX = new BlockPos(114, 8, 60);

    public DragonKeepStructure(StructureSettings settings) {
        super(settings);
    }

    @Override
    public StructureType<?> type() {
        return ModStructures.DRAGON_KEEP.get();
    }

    // ----------------------------------------------------------------------
    // Size classes: hoard position, depth below ground and optional treasury
    // bounds for each keep size.
    // ----------------------------------------------------------------------

    public enum Size {
        SMALL(new BlockPos(21, 4, 14), 0, null, null),
        MIDDLE(new BlockPos(38, 12, 31), 7, new BlockPos(45, 0, 19), new BlockPos(55, 6, 31)),
        GREAT(DragonKeepStructure.HOARD, DragonKeepStructure.UNDER, DragonKeepStructure.TREASURY_MIN, DragonKeepStructure.TREASURY_MAX);

        /** The hoard position, in template coordinates. */
        public final BlockPos hoard;
        public final int under;
        /** The treasury's lower corner, or null where this size has none. */
        @Nullable
        public final BlockPos treasuryMin;
        /** The treasury's upper corner, or null where this size has none. */
        @Nullable
        public final BlockPos treasuryMax;

        Size(BlockPos hoard, int under, @Nullable BlockPos treasuryMin, @Nullable BlockPos treasuryMax) {
            this.hoard = hoard;
            this.under = under;
            this.treasuryMin = treasuryMin;
            this.treasuryMax = treasuryMax;
        }

        /**
         * Picks the size class for a span: SMALL below 60, MIDDLE below 120,
         * GREAT otherwise.
         */
        public static Size of(int span) {
            // Span thresholds are exclusive. For example, 60 gives MIDDLE and 119 gives MIDDLE,
            // while 120 gives GREAT.
            return span < 60 ? SMALL : span < 120 ? MIDDLE : GREAT;
        }
    }

    /** Village structure sets checked by {@link #villagesNear(GenerationContext, int)}. */
    public static final List<ResourceKey<StructureSet>> VILLAGE_SETS = List.of(
            BuiltinStructureSets.VILLAGES,
            ResourceKey.create(Registries.STRUCTURE_SET, CybeRo.id("villages")));
    /** Villages and towns the keep keeps its distance from. */
    private static final List<ResourceKey<StructureSet>> SETTLEMENT_SETS = List.of(
            BuiltinStructureSets.VILLAGES,
            ResourceKey.create(Registries.STRUCTURE_SET, CybeRo.id("villages")),
            ResourceKey.create(Registries.STRUCTURE_SET, CybeRo.id("towns")));
    /** Blocks kept clear around the keep's footprint. */
    public static final int VILLAGE_MARGIN = 32;
    /** Chunk radius searched for settlements. */
    private static final int VILLAGE_REACH = 16;
    private static final int MAX_SPREAD = 16;
    /** Candidate offsets from the chunk's middle, tried in order. */
    private static final int[][] TRIES = {{0, 0}, {32, 0}, {-32, 0}, {0, 32}, {0, -32}};

    /** The template for the given palette. */
    public static ResourceLocation template(String palette) {
        return CybeRo.id("dragon_keep/" + palette);
    }

    @Override
    protected Optional<GenerationStub> findGenerationPoint(GenerationContext context) {
        // A spent search budget abandons the chunk before any sampling work is done.
        if (SearchBudget.spent()) return Optional.empty();
        // One rotation is drawn per chunk and shared by every candidate offset.
        Rotation rotation = Rotation.getRandom(context.random());
        List<BoundingBox> villages = null;
        for (int[] t : TRIES) {
            int mx = context.chunkPos().getMiddleBlockX() + t[0];
            int mz = context.chunkPos().getMiddleBlockZ() + t[1];
            String palette = palette(context, mx, mz);
            // A null palette means the column's biome is not valid for this structure, so the
            // offset is skipped.
            if (palette == null) continue;
            Optional<StructureTemplate> anchorTpl = context.structureTemplateManager().get(template(palette));
            if (anchorTpl.isEmpty()) {
                CybeRo.LOGGER.error("Dragon keep template {} is missing", template(palette));
                // A missing template stops the search for this chunk entirely rather than trying
                // the other offsets.
                return Optional.empty();
            }
            // Footprint of the rotated template, centred on the candidate column.
            BoundingBox tb = anchorTpl.get().getBoundingBox(new StructurePlaceSettings().setRotation(rotation), BlockPos.ZERO);
            // Halving the span centres the footprint. For example, a span of 41 gives a corner 20
            // blocks west of mx and a far edge 20 blocks east.
            int corner_x = mx - tb.getXSpan() / 2;
            int corner_z = mz - tb.getZSpan() / 2;
            Integer floor = ground(context, corner_x, corner_z, corner_x + tb.getXSpan() - 1, corner_z + tb.getZSpan() - 1);
            if (floor == null) continue;
            // Settlements are gathered once, on the first candidate that passes the ground test,
            // and then reused for the remaining offsets.
            if (villages == null) villages = villagesNear(context, VILLAGE_REACH, SETTLEMENT_SETS);
            // Reject the site if the footprint plus margin touches a reserved castle site or a settlement.
            int x1 = corner_x + tb.getXSpan() - 1;
            int z1 = corner_z + tb.getZSpan() - 1;
            // Castle sites and settlements are tested against the footprint grown by
            // VILLAGE_MARGIN on every side, ignoring height.
            if (RoyalCastles.reserved(context,
                    new BoundingBox(corner_x - VILLAGE_MARGIN, 0, corner_z - VILLAGE_MARGIN,
                            x1 + VILLAGE_MARGIN, 0, z1 + VILLAGE_MARGIN))
                    || villages.stream().anyMatch(v -> v.intersects(corner_x - VILLAGE_MARGIN, corner_z - VILLAGE_MARGIN,
                            x1 + VILLAGE_MARGIN, z1 + VILLAGE_MARGIN))) continue;
            // Place the template so its footprint starts at the corner and its base sits 9 blocks below ground.
            BlockPos anchor = new BlockPos(corner_x - tb.minX(), floor - 9, corner_z - tb.minZ());
            // The stub is positioned at the candidate column at ground level, not at the template
            // anchor.
            return Optional.of(new GenerationStub(new BlockPos(mx, floor, mz), builder ->
                    builder.addPiece(new VillageBuildingPiece(context.structureTemplateManager(),
                            template(palette), rotation, anchor))));
        }
        return Optional.empty();
    }

    /**
     * Bounding boxes of the villages that would generate within the given
     * chunk reach of the context's chunk.
     */
    public static List<BoundingBox> villagesNear(GenerationContext context, int villageReach) {
        return villagesNear(context, villageReach, VILLAGE_SETS);
    }

    /** Memo key for one structure's generation attempt at one chunk. */
    private record Stands(Structure structure, long seed, long chunk) {}

    // Memoized village bounding boxes, per random state.
    private static final Map<RandomState, Map<Stands, Optional<BoundingBox>>> STANDS = new java.util.WeakHashMap<>();

    /**
     * Bounding boxes of the structures from the given sets that would generate
     * within the given chunk reach of the context's chunk.
     */
    public static List<BoundingBox> villagesNear(GenerationContext context, int villageReach, List<ResourceKey<StructureSet>> marginKeys) {
        List<BoundingBox> boxes = new ArrayList<>();
        var sets = context.registryAccess().registryOrThrow(Registries.STRUCTURE_SET);
        ChunkPos anchor = context.chunkPos();
        for (ResourceKey<StructureSet> key : marginKeys) {
            Holder<StructureSet> set = sets.getHolder(key).orElse(null);
            // Sets that are absent from the registry or use another placement type are skipped, as
            // their candidate chunks cannot be predicted this way.
            if (set == null || !(set.value().placement() instanceof RandomSpreadStructurePlacement rsp)) continue;
            if (!generates(context.chunkGenerator(), set)) continue;
            int spacing = rsp.spacing();
            // Walks every placement grid cell whose origin could fall within the reach. For
            // example, with spacing 34 and anchor chunk x 50, reach 16 covers chunks 34 to 66, so
            // cells 1 and 2 are tried.
            for (int gx = Math.floorDiv(anchor.x - villageReach, spacing); gx <= Math.floorDiv(anchor.x + villageReach, spacing); gx++)
            for (int gz = Math.floorDiv(anchor.z - villageReach, spacing); gz <= Math.floorDiv(anchor.z + villageReach, spacing); gz++) {
                ChunkPos slot = rsp.getPotentialStructureChunk(context.seed(), gx * spacing, gz * spacing);
                // A cell can overlap the reach while its chosen chunk lies outside it; such slots
                // are dropped so the result stays within the square reach.
                if (Math.abs(slot.x - anchor.x) > villageReach || Math.abs(slot.z - anchor.z) > villageReach) continue;
                for (var entry : set.value().structures()) {
                    Structure village = entry.structure().value();
                    // Cheap biome prefilter before the full generation attempt.
                    if (!mayStand(context, village, slot)) continue;
                    Map<Stands, Optional<BoundingBox>> bySeed;
                    // The outer map is keyed weakly by random state so memos for a discarded world
                    // can be collected; the inner map is concurrent, so only this lookup needs the
                    // lock.
                    synchronized (STANDS) { // WeakHashMap is not thread-safe
                        bySeed = STANDS.computeIfAbsent(context.randomState(), k -> new java.util.concurrent.ConcurrentHashMap<>());
                    }
                    // The seed is part of the key as well as the random state, so two levels
                    // sharing a random state but differing in seed never share an entry.
                    Stands chunk = new Stands(village, context.seed(), slot.toLong());
                    Optional<BoundingBox> b = bySeed.get(chunk);
                    // A cached empty Optional means the village was tried here and failed; only a
                    // missing entry triggers a new generation attempt.
                    if (b == null) {
                        Optional<GenerationStub> stub = village.findValidGenerationPoint(new GenerationContext(
                                context.registryAccess(), context.chunkGenerator(), context.biomeSource(),
                                context.randomState(), context.structureTemplateManager(), context.seed(),
                                slot, context.heightAccessor(), village.biomes()::contains));
                        b = stub.map(s -> s.getPiecesBuilder().getBoundingBox());
                        // Crude bound on memory: once a random state's memo passes 8192 entries it
                        // is emptied wholesale rather than trimmed, so lookups after that
                        // recompute from scratch.
                        if (bySeed.size() > 8192) bySeed.clear();
                        bySeed.put(chunk, b);
                    }
                    if (b.isPresent()) {
                        boxes.add(b.get());
                        // Only the first structure in the set that generates at this slot is
                        // counted; a slot holds at most one village.
                        break;
                    }
                }
            }
        }
        return boxes;
    }

    /**
     * Whether the village's biomes appear at the chunk's middle or 24 blocks
     * out along either axis.
     */
    private static boolean mayStand(GenerationContext context, Structure village, ChunkPos slot) {
        // The 24-block probes catch villages whose biome lies just off the chunk centre; a miss
        // here skips the costly full generation attempt.
        for (int[] d : new int[][]{{0, 0}, {24, 0}, {-24, 0}, {0, 24}, {0, -24}}) {
            int x = slot.getMiddleBlockX() + d[0];
            int z = slot.getMiddleBlockZ() + d[1];
            int y = context.chunkGenerator().getFirstOccupiedHeight(x, z, Heightmap.Types.WORLD_SURFACE_WG,
                    context.heightAccessor(), context.randomState());
            Holder<Biome> b = context.biomeSource().getNoiseBiome(
                    QuartPos.fromBlock(x), QuartPos.fromBlock(y), QuartPos.fromBlock(z), context.randomState().sampler());
            if (village.biomes().contains(b)) return true;
        }
        return false;
    }

    private static boolean generates(ChunkGenerator gen, Holder<StructureSet> set) {
        if (gen instanceof FlatLevelSource flat) {
            Optional<HolderSet<StructureSet>> overrides = flat.settings().structureOverrides();
            // On a flat world, a set counts only if the world's overrides list it; with no
            // overrides every set counts.
            return overrides.isEmpty() || overrides.get().contains(set);
        }
        return true;
    }

    private String palette(GenerationContext context, int x, int z) {
        int y = context.chunkGenerator().getFirstOccupiedHeight(x, z, Heightmap.Types.WORLD_SURFACE_WG,
                context.heightAccessor(), context.randomState());
        Holder<Biome> biome = context.biomeSource().getNoiseBiome(
                QuartPos.fromBlock(x), QuartPos.fromBlock(y), QuartPos.fromBlock(z), context.randomState().sampler());
        // Biome checks run in priority order: desert or badlands wins over snow, and snow wins
        // over mountain.
        if (!context.validBiome().test(biome)) return null;
        if (biome.is(Biomes.DESERT) || biome.is(net.minecraft.tags.BiomeTags.IS_BADLANDS)) return "sandstone";
        if (biome.value().coldEnoughToSnow(new BlockPos(x, y, z))) return "snowy";
        if (biome.is(net.minecraft.tags.BiomeTags.IS_MOUNTAIN)
                || biome.is(Biomes.WINDSWEPT_HILLS) || biome.is(Biomes.WINDSWEPT_GRAVELLY_HILLS)) return "deepslate";
        return "stone";
    }

    /**
     * The keep's ground level: the median of nine surface samples (corners,
     * edge midpoints and centre of the footprint), or null if any sample is
     * under water or the samples span more than 16 blocks.
     */
    private Integer ground(GenerationContext context, int x0, int z0, int x1, int z1) {
        ChunkGenerator gen = context.chunkGenerator();
        int[] ys = new int[9];
        int i = 0;
        // Integer division picks the midpoint. For example, from 10 to 50 it samples x 10, 30 and
        // 50.
        for (int x : new int[]{x0, (x0 + x1) / 2, x1})
        for (int z : new int[]{z0, (z0 + z1) / 2, z1}) {
            int y = gen.getFirstOccupiedHeight(x, z, Heightmap.Types.WORLD_SURFACE_WG,
                    context.heightAccessor(), context.randomState());
            int ocean = gen.getFirstOccupiedHeight(x, z, Heightmap.Types.OCEAN_FLOOR_WG,
                    context.heightAccessor(), context.randomState());
            // The ocean-floor height sits below the surface height only where fluid covers the
            // ground, so any such sample rejects the site.
            if (ocean < y) return null; // under water
            ys[i++] = y;
        }
        java.util.Arrays.sort(ys);
        // After sorting, the first and last entries are the lowest and highest samples; a spread
        // over 16 blocks rejects the site.
        if (ys[8] - ys[0] > MAX_SPREAD) return null; // a cliff within the footprint
        // The middle of nine sorted samples is the median, so one outlying column cannot shift the
        // floor.
        return ys[4];
    }
}
