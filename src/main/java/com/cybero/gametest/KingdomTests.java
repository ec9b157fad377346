/*
 * Game tests for how kingdoms are laid over the world: that they follow the seed, how the land is
 * shared out, their size, and their names, colors and banners; that villages are limited to
 * villager kingdoms; the on-screen title; and the name filter. Most checks call Kingdoms directly
 * with a biome lookup that answers plains everywhere, together with the identity hash of that
 * lookup as the source argument. The other checks go through the server level. The tests share no
 * state. Each builds its own inputs, asserts, and then calls succeed.
 */
package com.cybero.gametest;

import com.cybero.CybeRo;
import com.cybero.event.KingdomEvents;
import com.cybero.network.KingdomTitlePayload;
import com.cybero.world.kingdom.KingdomNames;
import com.cybero.world.kingdom.Kingdoms;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/** Kingdoms come from the seed, share out the land, and carry names, colors and banners. */
@GameTestHolder("sundered_realms")
@PrefixGameTestTemplate(false)
public final class KingdomTests {

    /**
     * Pattern ids a banner layer may use. The check strips a "minecraft:" prefix first, so both
     * namespaced and bare ids are accepted.
     */
    private static final Set<String> LOOM = Set.of(
            "stripe_center", "stripe_middle", "cross", "straight_cross", "border",
            "rhombus", "circle", "triangle_bottom", "half_vertical", "half_horizontal",
            "triangles_bottom", "stripe_top", "stripe_downright", "stripe_downleft");
    /**
     * A subset of LOOM that must never appear, so a layer passes only if its pattern is in LOOM
     * and not in this set, leaving twelve usable patterns.
     */
    private static final Set<String> CROSSES = Set.of("cross", "straight_cross");

    private KingdomTests() {}

    /**
     * Looks up the plains holder once and returns a lookup giving it for every x and z.
     * registryOrThrow and getHolderOrThrow throw if the biome is absent.
     */
    private static Kingdoms.BiomeAt plains(ServerLevel level) {
        Holder<Biome> plains = level.registryAccess().registryOrThrow(Registries.BIOME)
                .getHolderOrThrow(Biomes.PLAINS);
        return (x, z) -> plains;
    }

    /** Same seed same kingdoms, far apart everywhere, and a different seed is a different world. */
    @GameTest(template = "empty_test")
    public static void kingdomsComeFromTheSeed(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        Kingdoms.BiomeAt plains = plains(level);
        // The same source value goes to both seeds below, so any difference between the two
        // kingdoms comes from the seed alone.
        int source = System.identityHashCode(plains);
        // A fixed seed makes the 500 sample points repeat on every run; each coordinate falls in
        // -100000 to 99999.
        Random random = new Random(7);
        int differ = 0;
        for (int i = 0; i < 500; i++) {
            int x = random.nextInt(200_000) - 100_000, z = random.nextInt(200_000) - 100_000;
            Kingdoms.Kingdom a = Kingdoms.at(level, new BlockPos(x, 64, z));
            // Two calls for the same position must give equal kingdoms, which shows the result
            // does not depend on call order or any cached state.
            Kingdoms.Kingdom b = Kingdoms.at(level, new BlockPos(x, 64, z));
            helper.assertTrue(a.equals(b), "the same place gave two kingdoms");
            Kingdoms.Kingdom here = Kingdoms.at(level.getSeed(), plains, source, x, z);
            Kingdoms.Kingdom other = Kingdoms.at(level.getSeed() + 1, plains, source, x, z);
            // A point counts as differing when either the title or the main color changes; more
            // than 400 of the 500 points, over 80%, must differ.
            differ += here.title().equals(other.title()) && here.main() == other.main() ? 0 : 1;
        }
        helper.assertTrue(differ > 400, "another seed gave nearly the same kingdoms (" + differ + " of 500 differ)");
        helper.succeed();
    }

    /** The land is shared out among villager, illager and wild kingdoms.
     *  Every kingdom has a name, two colors, and a banner; and no two that touch share a name. */
    @GameTest(template = "empty_test")
    public static void kingdomsShareOutTheLand(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        Kingdoms.BiomeAt plains = plains(level);
        int source = System.identityHashCode(plains);
        Map<Kingdoms.Type, Integer> types = new HashMap<>();
        int cells = 0;
        Set<String> names = new HashSet<>();
        // A 61 by 61 grid of kingdom cells, 3721 in all, addressed by grid coordinates through
        // Kingdoms.of rather than by block position.
        for (int gx = -30; gx <= 30; gx++) {
            for (int gz = -30; gz <= 30; gz++) {
                Kingdoms.Kingdom k = Kingdoms.of(level.getSeed(), plains, source, gx, gz);
                types.merge(k.type(), 1, Integer::sum);
                cells++;
                if (k.type() != Kingdoms.Type.WILD) {
                    names.add(k.name());
                    // One capital followed by at least one lowercase letter: "Ab" passes, while
                    // "A" and "AB" fail.
                    helper.assertTrue(k.name().matches("[A-Z][a-z]+"), "a strange name: '" + k.name() + "'");
                    helper.assertTrue(k.main() != k.trim(), k.title() + ": main and trim the same color");
                    // The banner must have one or two layers.
                    helper.assertTrue(!k.banner().isEmpty() && k.banner().size() <= 2,
                            k.title() + ": a banner of " + k.banner().size() + " layers");
                    for (Kingdoms.Layer layer : k.banner()) {
                        helper.assertTrue(LOOM.contains(layer.pattern().replace("minecraft:", "")),
                                k.title() + "'s banner needs a pattern item: " + layer.pattern());
                        helper.assertTrue(!CROSSES.contains(layer.pattern().replace("minecraft:", "")),
                                k.title() + "'s banner has a cross: " + layer.pattern()); // this game does not do crosses
                    }
                }
                // Runs only for non-wild kingdoms. The 3 by 3 block includes the cell itself, and
                // n == k compares references, so an instance identical to k is excused.
                for (int dx = -1; dx <= 1 && k.type() != Kingdoms.Type.WILD; dx++)
                    for (int dz = -1; dz <= 1; dz++) {
                        Kingdoms.Kingdom n = Kingdoms.of(level.getSeed(), plains, source, gx + dx, gz + dz);
                        helper.assertTrue(n == k || !n.name().equals(k.name()),
                                "two neighbors share the name " + k.name());
                    }
                if (k.isVillager()) for (int dx = -1; dx <= 1; dx++)
                    for (int dz = -1; dz <= 1; dz++) {
                        Kingdoms.Kingdom n = Kingdoms.of(level.getSeed(), plains, source, gx + dx, gz + dz);
                        // Touching villager kingdoms must differ in main color; a non-villager
                        // neighbor is never checked.
                        helper.assertTrue(n == k || !n.isVillager() || n.main() != k.main(),
                                k.title() + " and its neighbor " + n.title() + " are both " + k.main().getName());
                    }
            }
        }

        // log a few kingdoms' banners to look at
        for (int gx = 0; gx < 4; gx++) for (int gz = 0; gz < 4; gz++) {
            Kingdoms.Kingdom k = Kingdoms.of(level.getSeed(), plains, source, gx, gz);
            // Layers are logged as pattern=color joined by spaces, or an empty string when the
            // banner has none.
            CybeRo.LOGGER.info("KINGDOM BANNER: {} | {} | {} | {}", k.title(), k.main().getName(),
                    k.trim().getName(),
                    k.banner().stream().map(l -> l.pattern() + "=" + l.color().getName())
                            .reduce((a, b) -> a + " " + b).orElse(""));
        }

        // Shares of the grid, for example 2047 villager cells of 3721 gives 0.550.
        double villager = types.getOrDefault(Kingdoms.Type.VILLAGER, 0) / (double) cells;
        double illager = types.getOrDefault(Kingdoms.Type.ILLAGER, 0) / (double) cells;
        double wild = types.getOrDefault(Kingdoms.Type.WILD, 0) / (double) cells;
        CybeRo.LOGGER.info("KINGDOMS: {} cells, villager {}, illager {}, wild {}, {} different names",
                cells, String.format("%.3f", villager), String.format("%.3f", illager), String.format("%.3f", wild), names.size());
        // Each share must lie within 0.04 of its target, so villager must be between 0.51 and
        // 0.59, illager between 0.21 and 0.29, and wild between 0.16 and 0.24.
        helper.assertTrue(Math.abs(villager - 0.55) < 0.04
                        && Math.abs(illager - 0.25) < 0.04
                        && Math.abs(wild - 0.2) < 0.04,
                "the land isn't shared out 55 / 25 / 20: " + types);
        // Distinct names must exceed 80% of non-wild cells; with 3000 non-wild cells more than
        // 2400 names are needed.
        helper.assertTrue(names.size() > 0.8 * (cells - types.getOrDefault(Kingdoms.Type.WILD, 0)),
                "too many kingdoms with the same name: " + names.size() + " names");

        // and they are big places: about 1500 blocks across
        Random random = new Random(11);
        Map<String, Integer> hits = new HashMap<>();
        int samples = 40_000, span = 30_000;
        for (int i = 0; i < samples; i++) {
            // Random points in a 30000-block square; each is mapped to the cell it falls in, and
            // distinct cells are counted by their "x,z" key.
            int[] cell = Kingdoms.cellAt(level.getSeed(), random.nextInt(span), random.nextInt(span));
            hits.merge(cell[0] + "," + cell[1], 1, Integer::sum);
        }
        // Mean area is the square's area over the number of regions hit: 400 regions gives
        // 900000000 / 400 = 2250000 square blocks, whose square root is 1500.
        double meanArea = (double) span * span / hits.size();
        double across = Math.sqrt(meanArea);
        CybeRo.LOGGER.info("KINGDOMS: {} regions in {} blocks square, about {} blocks across",
                hits.size(), span, (int) across);
        // Accepts a typical width between 1275 and 1725 blocks.
        helper.assertTrue(across > 0.85 * 1500 && across < 1.15 * 1500,
                "kingdoms about " + (int) across + " blocks across");
        helper.succeed();
    }

    /** Villages are built only in villager kingdoms. */
    @GameTest(template = "empty_test", timeoutTicks = 400)
    public static void villagesOnlyInVillagerKingdoms(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        Structure village = VillageTests.village(level);
        // built counts valid starts anywhere; refused counts invalid starts only where the chunk's
        // kingdom is not villager.
        int built = 0, refused = 0;
        for (int i = 0; i < 160; i++) {
            // x steps by 47 from -3000 to 4473, and z cycles through seven rows 61 apart; for i =
            // 8 that is chunk (-2624, 3561).
            ChunkPos chunk = new ChunkPos(i * 47 - 3000, 3500 + i % 7 * 61);
            Kingdoms.Kingdom here = Kingdoms.at(level, chunk.getMiddleBlockPosition(0));
            StructureStart start = VillageTests.generateAt(level, village, chunk);
            if (start.isValid()) {
                built++;
                BlockPos middle = start.getBoundingBox().getCenter();
                // Passes if either the chunk's kingdom or the kingdom at the center of the
                // village's bounding box is villager.
                helper.assertTrue(here.isVillager() || Kingdoms.at(level, middle).isVillager(),
                        "a village built in " + here.title() + " at " + middle.toShortString()); // a chunk can lap its neighbor
            } else if (!here.isVillager()) refused++;
        }
        CybeRo.LOGGER.info("KINGDOMS: {} villages built, {} refused outside the villager kingdoms", built, refused);
        // Both counts must exceed 20, so the test has really seen villages placed and villages
        // turned away.
        helper.assertTrue(built > 20 && refused > 20, built + " built, " + refused + " refused");
        helper.succeed();
    }

    /** A villager kingdom gets a big title; wild land does not. */
    @GameTest(template = "empty_test")
    public static void titlesOnScreen(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        Kingdoms.Kingdom kingdom = null, wild = null;
        // Samples points 1499 blocks apart along z = 7000, at most 200 of them, stopping once both
        // kinds are found. The first of each kind is kept.
        for (int i = 0; i < 200 && (kingdom == null || wild == null); i++) {
            Kingdoms.Kingdom k = Kingdoms.at(level, new BlockPos(i * 1499, 64, 7000));
            kingdom = kingdom == null && k.isVillager() ? k : kingdom;
            wild = wild == null && k.type() == Kingdoms.Type.WILD ? k : wild;
        }
        helper.assertTrue(kingdom != null && wild != null, "no villager kingdom or wild land found");
        KingdomTitlePayload big = KingdomEvents.regionTitle(kingdom);
        KingdomTitlePayload small = KingdomEvents.regionTitle(wild);
        // The pattern variable key is bound only when the caption is translatable, and the &&
        // chain stops before getKey otherwise.
        helper.assertTrue(big.big() && big.name().getString().equals(kingdom.name())
                        && big.caption().getContents() instanceof TranslatableContents key
                        && key.getKey().equals("sundered_realms.kingdom.kingdom_of"),
                "the kingdom's title: " + big);
        helper.assertTrue(!small.big(), "wild land shows a big title");
        helper.succeed();
    }

    /** No kingdom or village name of any style is an unwelcome one, and known bad names are caught. */
    @GameTest(template = "empty_test")
    public static void namesAreNotDemonic(GameTestHelper helper) {
        // Four village styles plus null. Only non-null styles also get village names.
        Kingdoms.Style[] styles = {
                Kingdoms.Style.HALF_TIMBERED, Kingdoms.Style.STONE_DARK_OAK,
                Kingdoms.Style.SANDSTONE, Kingdoms.Style.NORDIC, null // null stands for the illagers
        };
        for (Kingdoms.Style style : styles) {
            StringBuilder kingdoms = new StringBuilder(), villages = new StringBuilder();
            for (int i = 0; i < 20_000; i++) {
                // A fresh Random(i) for each name makes every name reproducible from i alone. The
                // kingdom and the village names use separate generators with the same seed.
                String kingdom = KingdomNames.kingdom(style, new Random(i));
                helper.assertTrue(!KingdomNames.unwelcome(kingdom), "an unwelcome name: " + kingdom);
                if (style != null) {
                    String village = KingdomNames.village(style, new Random(i));
                    helper.assertTrue(!KingdomNames.unwelcome(village), "an unwelcome village name: " + village);
                    if (i < 12) villages.append(i > 0 ? ", " : "").append(village);
                }
                // The first twelve names are joined with commas for the log.
                if (i < 12) kingdoms.append(i > 0 ? ", " : "").append(kingdom);
            }
            CybeRo.LOGGER.info("KINGDOM NAMES {}: {} | villages: {}",
                    style == null ? "ILLAGER" : style, kingdoms, villages);
        }
        // Known bad names the filter itself must reject, apart from generation never producing
        // one.
        for (String bad : new String[]{"Belzubad", "Baalzan", "Shellvale", "Lucifmoor"}) {
            helper.assertTrue(KingdomNames.unwelcome(bad), bad + " got through");
        }
        helper.succeed();
    }
}
