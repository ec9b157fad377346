package com.cybero.world.kingdom;

import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BiomeTags;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.levelgen.structure.Structure;

/**
 * Kingdoms laid over the overworld. Every cell of a coarse grid has one seeded
 * seat; the biome around that seat decides whether the cell is a villager
 * kingdom, an illager dominion or the wilds. Positions belong to the nearest
 * seat after a noise warp, so borders wander. Everything is a pure function of
 * the world seed and the biome source, cached per cell.
 */
public final class Kingdoms {

    private Kingdoms() {}

    /** Spacing of the kingdom grid, in blocks. */
    public static final int CELL = 1500;

    /** Amplitude of the domain warp applied to territory borders, in blocks. */
    private static final double WOBBLE = 200.0;

    /** Scale of the border warp noise, in blocks. */
    private static final double WOBBLE_SCALE = 650.0;

    /** Share of land cells that become villager kingdoms. */
    private static final double VILLAGER_SHARE = 0.55;

    /** Share of land cells that become illager dominions. */
    private static final double ILLAGER_SHARE = 0.25;

    public enum Type { VILLAGER, ILLAGER, WILD }

    /** Building style of a kingdom. */
    public enum Style { HALF_TIMBERED, STONE_DARK_OAK, SANDSTONE, NORDIC }

    /** One banner layer: a pattern and its colour. */
    public record Layer(String pattern, DyeColor color) {}

    /**
     * Everything about one kingdom. {@code seat} is the cell's seeded seat;
     * {@code heart} is an open-land spot near the seat on villager lands, the
     * seat otherwise.
     */
    public record Kingdom(int gx, int gz, Type type, Style style, String name, DyeColor main,
                          DyeColor trim, List<Layer> banner, BlockPos seat, BlockPos heart) {

        /** The kingdom's grid id: "gx,gz". */
        public String id() {
            return gx + "," + gz;
        }

        public boolean isVillager() {
            return type == Type.VILLAGER;
        }

        /** For arrival titles: "Kingdom of <name>", "Dominion of <name>", "The Wilds". */
        public String title() {
            return switch (type) {
                case VILLAGER -> "Kingdom of " + name;
                case ILLAGER -> "Dominion of " + name;
                case WILD -> "The Wilds";
            };
        }
    }

    /** A noise-biome sampler: block coords → the world's biome holder. */
    @FunctionalInterface
    public interface BiomeAt {
        Holder<Biome> at(int x, int z);
    }

    private record CacheKey(long seed, int source, int gx, int gz) {}

    private static final Map<CacheKey, Kingdom> CACHE = new ConcurrentHashMap<>();

    /** A cell's seat: a seeded point within the middle of the cell. */
    public static BlockPos seat(long seed, int gx, int gz) {
        // The offset runs from 0.2 to 0.8 of CELL, which is 300 to 1200 blocks into a 1500-block
        // cell. This keeps each seat at least 600 blocks from its neighbours' seats.
        int ox = (int) (CELL * (0.2 + 0.6 * unit(hash(seed, gx, gz, 1))));
        int oz = (int) (CELL * (0.2 + 0.6 * unit(hash(seed, gx, gz, 2))));
        return new BlockPos(gx * CELL + ox, 0, gz * CELL + oz);
    }

    /** The kingdom at a grid cell, at generation time. */
    public static Kingdom of(Structure.GenerationContext context, int gx, int gz) {
        // The biome source's identity hash is part of the cache key, so kingdoms built against
        // different sources for the same seed are cached apart.
        return of(context.seed(), biomes(context), System.identityHashCode(context.biomeSource()), gx, gz);
    }

    /** The kingdom cell a position falls in (wobble-adjusted nearest seat), without building the kingdom. */
    public static int[] cellAt(long seed, int x, int z) {
        // Warp the point before the nearest-seat test so borders bend. The second octave has a
        // third of the scale and 0.4 of the weight, so the shift stays within about 1.4 times
        // WOBBLE, roughly 280 blocks.
        double wx = x + WOBBLE * (noise(seed, x, z, WOBBLE_SCALE, 11) + 0.4 * noise(seed, x, z, WOBBLE_SCALE / 3, 12));
        double wz = z + WOBBLE * (noise(seed, x, z, WOBBLE_SCALE, 13) + 0.4 * noise(seed, x, z, WOBBLE_SCALE / 3, 14));
        // floorDiv, not plain division, so negative coordinates fall in the right cell; for
        // example -1 maps to cell -1.
        int cx = Math.floorDiv((int) Math.floor(wx), CELL);
        int cz = Math.floorDiv((int) Math.floor(wz), CELL);
        int[] best = null;
        double bd = Double.MAX_VALUE;
        // Seats sit between 0.2 and 0.8 of their cell, so the nearest seat to a warped point
        // always lies in its own cell or one of the eight neighbours.
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                BlockPos c = seat(seed, cx + dx, cz + dz);
                double d = (c.getX() - wx) * (c.getX() - wx) + (c.getZ() - wz) * (c.getZ() - wz);
                if (d < bd) {
                    bd = d;
                    best = new int[] {cx + dx, cz + dz};
                }
            }
        }
        return best;
    }

    /** The kingdom at {@code (x,z)}: this position's cell, then {@link #of}'s build. */
    public static Kingdom at(long seed, BiomeAt biomes, int sourceId, int x, int z) {
        int[] cell = cellAt(seed, x, z);
        return of(seed, biomes, sourceId, cell[0], cell[1]);
    }

    /** Live-server form: keyed by the generator's biome source; null outside the overworld. */
    public static Kingdom at(ServerLevel level, BlockPos pos) {
        // Callers must handle null here, because nothing is built outside the overworld.
        if (level.dimension() != Level.OVERWORLD) return null;
        return at(level.getSeed(), biomes(level),
                System.identityHashCode(level.getChunkSource().getGenerator().getBiomeSource()), pos.getX(), pos.getZ());
    }

    /** Generation-time form. */
    public static Kingdom at(Structure.GenerationContext context, int x, int z) {
        return at(context.seed(), biomes(context), System.identityHashCode(context.biomeSource()), x, z);
    }

    /** Generation-time sampler: the context's biome source, read at y=64. */
    public static BiomeAt biomes(Structure.GenerationContext context) {
        Climate.Sampler sampler = context.randomState().sampler();
        BiomeSource source = context.biomeSource();
        // QuartPos converts block coordinates to the biome grid, where each quart is four blocks.
        // The height is fixed at y=64, so only x and z vary.
        return (x, z) -> source.getNoiseBiome(QuartPos.fromBlock(x), QuartPos.fromBlock(64), QuartPos.fromBlock(z), sampler);
    }

    /** Server sampler: the live chunk generator's own source and sampler, read at y=64. */
    public static BiomeAt biomes(ServerLevel level) {
        BiomeSource source = level.getChunkSource().getGenerator().getBiomeSource();
        Climate.Sampler sampler = level.getChunkSource().randomState().sampler();
        return (x, z) -> source.getNoiseBiome(QuartPos.fromBlock(x), QuartPos.fromBlock(64), QuartPos.fromBlock(z), sampler);
    }

    public static Kingdom of(long seed, BiomeAt biomes, int sourceId, int gx, int gz) {
        // Make reads neighbours through the separate BASICS map, never back through CACHE.
        // ConcurrentHashMap forbids changing the same map from inside computeIfAbsent, so a
        // neighbour lookup routed through CACHE here could fail or deadlock.
        return CACHE.computeIfAbsent(new CacheKey(seed, sourceId, gx, gz),
                k -> make(seed, biomes, sourceId, gx, gz));
    }

    /** The type and style a cell is built from — enough for the neighbour name check, which needs no colours. */
    private record Basics(Type type, Style style) {}

    private record BasicsKey(long seed, int source, int gx, int gz) {}

    private static final Map<BasicsKey, Basics> BASICS = new ConcurrentHashMap<>();

    private static Basics basics(long seed, BiomeAt biomes, int sourceId, int gx, int gz) {
        // This cache holds only type and style, so the neighbour name check in make can read
        // nearby cells without building their full kingdoms.
        return BASICS.computeIfAbsent(new BasicsKey(seed, sourceId, gx, gz), k -> {
            Holder<Biome> land = landNear(biomes, seat(seed, gx, gz));
            double roll = unit(hash(seed, gx, gz, 3));
            // A cell with no land near its seat is always wild. Otherwise a roll below 0.55 gives
            // a villager kingdom, below 0.80 an illager dominion, and anything higher the wilds.
            Type type = land == null ? Type.WILD : roll < VILLAGER_SHARE ? Type.VILLAGER : roll < VILLAGER_SHARE + ILLAGER_SHARE ? Type.ILLAGER : Type.WILD;
            return new Basics(type, land == null ? Style.HALF_TIMBERED : styleOf(land, hash(seed, gx, gz, 4)));
        });
    }

    /** Only the base name, before clashes with neighbours are resolved. */
    private static String firstName(long seed, BiomeAt biomes, int sourceId, int gx, int gz) {
        Basics b = basics(seed, biomes, sourceId, gx, gz);
        // Illager names are drawn with a null style; wild cells get an empty name, which also
        // skips the clash loop in make.
        return b.type() == Type.WILD ? "" : KingdomNames.kingdom(
                b.type() == Type.ILLAGER ? null : b.style(), new Random(hash(seed, gx, gz, 6)));
    }

    private static Kingdom make(long seed, BiomeAt biomes, int sourceId, int gx, int gz) {
        BlockPos seat = seat(seed, gx, gz);
        Basics basics = basics(seed, biomes, sourceId, gx, gz);
        Type type = basics.type();
        Style style = basics.style();
        // Illager lands draw from their own palette; the rest take the cell's main colour and a matching trim.
        Random heraldry = new Random(hash(seed, gx, gz, 5));
        DyeColor main;
        DyeColor trim;
        if (type == Type.ILLAGER) {
            main = ILLAGER_MAINS[heraldry.nextInt(ILLAGER_MAINS.length)];
            trim = ILLAGER_TRIMS[heraldry.nextInt(ILLAGER_TRIMS.length)];
        } else {
            main = mainColor(seed, gx, gz);
            DyeColor[] trims = TRIMS.get(main);
            // TRIMS has an entry for every colour in MAINS, so this lookup always finds an array.
            trim = trims[heraldry.nextInt(trims.length)];
        }
        List<Layer> banner = KingdomBanners.layers(heraldry, main, trim);
        // If a neighbouring cell shares the base name, the cell with the higher salt-7 hash takes a second name.
        String name = firstName(seed, biomes, sourceId, gx, gz);
        // Of two clashing neighbours, only the one with the higher salt-7 hash renames, so the
        // other keeps the base name.
        for (int dx = -1; dx <= 1 && !name.isEmpty(); ++dx) {
            for (int dz = -1; dz <= 1; ++dz) {
                if ((dx != 0 || dz != 0) && name.equals(firstName(seed, biomes, sourceId, gx + dx, gz + dz))
                        && hash(seed, gx, gz, 7) > hash(seed, gx + dx, gz + dz, 7)) {
                    name = KingdomNames.kingdom(type == Type.ILLAGER ? null : style,
                            new Random(hash(seed, gx, gz, 8)));
                }
            }
        }
        // Only villager kingdoms run the heart search; other types use the seat itself.
        return new Kingdom(gx, gz, type, style, name, main, trim, banner, seat, type == Type.VILLAGER ? heart(biomes, seat) : seat);
    }

    /** A village's name, seeded by its chunk and shaped by its kingdom's style. */
    public static String villageName(long seed, int chunkX, int chunkZ, Style style) {
        // Salt 77 keeps village names independent of the kingdom hashes, which use salts 1 to 8
        // per cell.
        return KingdomNames.village(style, new Random(hash(seed, chunkX, chunkZ, 77)));
    }

    /** How far from the seat the heart search reaches, in blocks. */
    public static final int HEART_SEARCH = 480;

    /** Radius of the open land checked around a heart candidate, in blocks. */
    private static final int HEART_AREA = 72;

    /**
     * Searches rings around the seat, 48 blocks apart, for the nearest spot whose
     * centre and eight surrounding points are open land; failing that, the spot
     * with the fewest bad samples. Deterministic — same seed, same heart.
     */
    static BlockPos heart(BiomeAt biomes, BlockPos seat) {
        BlockPos best = seat;
        int bestBad = Integer.MAX_VALUE;
        for (int r = 0; r <= HEART_SEARCH; r += 48) {
            // The centre needs just one sample. Later rings take 16 points each, and r runs from 0
            // to 480 in steps of 48, which gives 11 rings.
            int ways = r == 0 ? 1 : 16; // nearest ring first
            for (int k = 0; k < ways; ++k) {
                double a = 2 * Math.PI * k / ways;
                int x = seat.getX() + (int) Math.round(Math.cos(a) * r);
                int z = seat.getZ() + (int) Math.round(Math.sin(a) * r);
                int bad = 0;
                for (int j = 0; j < 9; ++j) { // eight compass points 72 blocks out, then the centre
                    double b = 2 * Math.PI * j / 8;
                    int d = j == 8 ? 0 : HEART_AREA;
                    if (!openLand(biomes.at(x + (int) Math.round(Math.cos(b) * d), z + (int) Math.round(Math.sin(b) * d))))
                        bad += j == 8 ? 3 : 1; // a bad centre weighs three times
                }
                // The first spot with no bad samples wins, so the heart is the nearest fully open
                // spot on the ring order.
                if (bad == 0) return new BlockPos(x, 0, z);
                // A strict less-than means ties keep the earlier, nearer candidate.
                if (bad < bestBad) { bestBad = bad; best = new BlockPos(x, 0, z); }
            }
        }
        return best;
    }

    /** Open land: no water, beach, hills, swamp, stony shore, eroded badlands, or mountains other than meadow and cherry grove. */
    private static boolean openLand(Holder<Biome> b) {
        return isLand(b) && !b.is(BiomeTags.IS_BEACH) && !b.is(BiomeTags.IS_HILL)
                && !b.is(Biomes.SWAMP) && !b.is(Biomes.MANGROVE_SWAMP) && !b.is(Biomes.STONY_SHORE)
                && !b.is(Biomes.ERODED_BADLANDS)
                && (!b.is(BiomeTags.IS_MOUNTAIN) || b.is(Biomes.MEADOW) || b.is(Biomes.CHERRY_GROVE));
    }

    /**
     * The land biome at the seat, or else the first land found on rings of 350
     * and 700 blocks around it (deterministic) — or none, and the cell reads as
     * wild.
     */
    private static Holder<Biome> landNear(BiomeAt biomes, BlockPos seat) {
        Holder<Biome> here = biomes.at(seat.getX(), seat.getZ());
        if (isLand(here)) return here;
        for (int r : new int[] {350, 700}) {
            for (int k = 0; k < 8; ++k) {
                double a = Math.PI * k / 4;
                // This truncates toward zero, unlike the rounding in heart. Both are
                // deterministic, but the sample points differ slightly.
                Holder<Biome> b = biomes.at(seat.getX() + (int) (Math.cos(a) * r), seat.getZ() + (int) (Math.sin(a) * r));
                if (isLand(b)) return b;
            }
        }
        return null;
    }

    private static boolean isLand(Holder<Biome> b) {
        return !b.is(BiomeTags.IS_OCEAN) && !b.is(BiomeTags.IS_DEEP_OCEAN)
                && !b.is(BiomeTags.IS_RIVER) && !b.is(Biomes.MUSHROOM_FIELDS);
    }

    /** Building style for a biome: sandstone where hot or dry, nordic where cold or taiga, else a seeded pick of the temperate two. */
    static Style styleOf(Holder<Biome> b, long h) {
        // Sandstone checks come first, so a hot biome tagged as taiga still gets sandstone.
        float temp = b.value().getBaseTemperature();
        if (b.is(Biomes.DESERT) || b.is(BiomeTags.IS_BADLANDS) || b.is(BiomeTags.IS_SAVANNA) || temp >= 1.5f)
            return Style.SANDSTONE;
        if (temp < 0.3f || b.is(BiomeTags.IS_TAIGA))
            return Style.NORDIC;
        // The salt-4 hash splits temperate cells evenly between the two styles.
        return unit(h) < 0.50 ? Style.HALF_TIMBERED : Style.STONE_DARK_OAK;
    }

    /** Main colours; each 3x3 block of cells uses all nine, so adjacent cells never share one. */
    private static final DyeColor[] MAINS = {DyeColor.RED, DyeColor.BLUE, DyeColor.GREEN,
            DyeColor.PURPLE, DyeColor.BLACK, DyeColor.CYAN, DyeColor.BROWN,
            DyeColor.MAGENTA, DyeColor.ORANGE};

    /** Trim colours allowed for each main colour. */
    private static final Map<DyeColor, DyeColor[]> TRIMS = Map.of(
            DyeColor.RED, new DyeColor[] {DyeColor.WHITE, DyeColor.YELLOW, DyeColor.BLACK},
            DyeColor.BLUE, new DyeColor[] {DyeColor.WHITE, DyeColor.YELLOW, DyeColor.LIGHT_BLUE, DyeColor.ORANGE},
            DyeColor.GREEN, new DyeColor[] {DyeColor.WHITE, DyeColor.YELLOW, DyeColor.ORANGE},
            DyeColor.PURPLE, new DyeColor[] {DyeColor.WHITE, DyeColor.YELLOW, DyeColor.PINK, DyeColor.LIGHT_BLUE},
            DyeColor.BLACK, new DyeColor[] {DyeColor.WHITE, DyeColor.YELLOW, DyeColor.RED, DyeColor.ORANGE},
            DyeColor.CYAN, new DyeColor[] {DyeColor.WHITE, DyeColor.YELLOW, DyeColor.ORANGE, DyeColor.BLACK},
            DyeColor.BROWN, new DyeColor[] {DyeColor.WHITE, DyeColor.YELLOW, DyeColor.ORANGE, DyeColor.LIGHT_GRAY},
            DyeColor.MAGENTA, new DyeColor[] {DyeColor.WHITE, DyeColor.YELLOW, DyeColor.BLACK},
            DyeColor.ORANGE, new DyeColor[] {DyeColor.WHITE, DyeColor.BLACK, DyeColor.BLUE, DyeColor.BROWN});

    /** Illager main colours. */
    private static final DyeColor[] ILLAGER_MAINS = {DyeColor.BLACK, DyeColor.GRAY, DyeColor.BROWN};
    /** Illager trim colours. */
    private static final DyeColor[] ILLAGER_TRIMS = {DyeColor.RED, DyeColor.LIGHT_GRAY, DyeColor.PURPLE};

    /** A cell's main colour is determined by its 3x3 block position, shuffled by seed. */
    static DyeColor mainColor(long seed, int gx, int gz) {
        DyeColor[] shuffled = MAINS.clone();
        // The generator is seeded only by the world seed, so every cell shares one permutation,
        // and the 3x3 tiling stays consistent across the world.
        Random r = new Random(seed ^ 0x6b696e67646f6dL); // "kingdom"
        for (int i = shuffled.length - 1; i > 0; --i) {
            int j = r.nextInt(i + 1);
            DyeColor t = shuffled[i];
            shuffled[i] = shuffled[j];
            shuffled[j] = t;
        }
        // floorMod keeps the index in 0..8 for negative cells too; for example gx = -1 gives 2.
        // Cells one step apart differ mod 3 on at least one axis, so they always land on different
        // slots of the shuffled nine.
        return shuffled[Math.floorMod(gx, 3) + 3 * Math.floorMod(gz, 3)];
    }

    // --- deterministic hashing (splitmix64-style) ---

    static long hash(long seed, long a, long b, long salt) {
        // Multiplication binds before xor, so the salt is scrambled first and then folded into the
        // seed.
        long h = seed ^ -7046029254386353131L * (salt + 1);
        h = mix(h ^ a * -4658895280553007687L);
        h = mix(h ^ b * -7723592293110705685L);
        return mix(h);
    }

    private static long mix(long z) {
        z = (z ^ (z >>> 30)) * -4658895280553007687L;
        z = (z ^ (z >>> 27)) * -7723592293110705685L;
        return z ^ (z >>> 31);
    }

    static double unit(long h) {
        // A double holds 53 significant bits, so every value is exact and strictly below 1.
        return (h >>> 11) * (1.0 / (1L << 53)); // map the high 53 bits to [0,1)
    }

    // --- smooth noise for territory borders (value noise, seeded) ---

    static double noise(long seed, double x, double z, double scale, long salt) {
        double gx = x / scale, gz = z / scale;
        long x0 = (long) Math.floor(gx), z0 = (long) Math.floor(gz);
        double fx = gx - x0, fz = gz - z0;
        // Smoothstep flattens the slope at each lattice edge, so borders show no visible creases
        // between noise cells.
        fx = fx * fx * (3 - 2 * fx); // smoothstep
        fz = fz * fz * (3 - 2 * fz);
        double a = unit(hash(seed, x0, z0, salt));
        double b = unit(hash(seed, x0 + 1, z0, salt));
        double c = unit(hash(seed, x0, z0 + 1, salt));
        double d = unit(hash(seed, x0 + 1, z0 + 1, salt));
        double value = (a * (1 - fx) + b * fx) * (1 - fz) + (c * (1 - fx) + d * fx) * fz;
        // Bilinear blending keeps the value in [0,1], and this stretches it to [-1,1] so the warp
        // can push either way.
        return value * 2 - 1; // [-1, 1]
    }
}
