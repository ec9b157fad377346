package com.cybero.gametest;

import com.cybero.entity.nether.NetherRiftEntity;
import com.cybero.registry.ModEntityTypes;
import com.cybero.world.Incursion;
import com.cybero.world.IncursionManager;
import com.cybero.world.NaturalIncursions;
import com.cybero.world.VillageScan;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BannerBlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Game tests for incursions: when the rifts may open, how a natural incursion
 * starts, what an unwatched incursion leaves behind, and whether every invader's
 * target can be read.
 */
@GameTestHolder("sundered_realms")
@PrefixGameTestTemplate(false)
public final class IncursionTests {

    // Chunk radius forced around a field.
    private static final int REACH = 4;

    // Distance between lanes, in chunks.
    private static final int SPACING_CHUNKS = 32;

    private static final int FLOOR_Y = 0;
    private static final int FLOOR_BASE_Z = -128008;

    private IncursionTests() {}

    /** A village parcel to itself, with the chunks around it forced so the mobs will go on. */
    private static BlockPos field(GameTestHelper test, int lane) {
        ServerLevel level = test.getLevel();
        // The X lane moves with the wall clock (second count mod 2000, times 256 blocks), so
        // repeated runs on one world land on fresh ground; e.g. second 1234 of the cycle gives x =
        // 8 + 315904.
        int x = 8 + (int) ((System.currentTimeMillis() / 1000L) % 2000L) * 256;
        // Each lane sits SPACING_CHUNKS*16 = 512 blocks further north, far beyond two REACH radii,
        // so two tests never share forced chunks.
        BlockPos center = new BlockPos(x, FLOOR_Y, FLOOR_BASE_Z - lane * SPACING_CHUNKS * 16);
        forceChunks(level, center, true);
        // The bell is set on the top motion-blocking surface, so the village stands on the ground
        // rather than inside it.
        int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING, center.getX(), center.getZ());
        return new BlockPos(center.getX(), y, center.getZ());
    }

    private static void forceChunks(ServerLevel level, BlockPos center, boolean forced) {
        // This covers a square of (2*REACH+1) = 9 by 9 chunks around the center; calling it with
        // false must follow every use, or the chunks stay loaded.
        for (int cx = (center.getX() >> 4) - REACH; cx <= (center.getX() >> 4) + REACH; cx++) {
            for (int cz = (center.getZ() >> 4) - REACH; cz <= (center.getZ() >> 4) + REACH; cz++) {
                level.setChunkForced(cx, cz, forced);
            }
        }
    }

    /**
     * A village in miniature: a bell, {@code beds} beds around it, one chest for
     * every ten ingots, and the villagers standing about with no AI at all.
     */
    private static List<Villager> village(ServerLevel level, BlockPos bell, int beds, int ingots, int people) {
        level.setBlockAndUpdate(bell, Blocks.BELL.defaultBlockState());
        int radius = 9;
        for (int i = 0; i < beds; i++) {
            // Beds are spread evenly on a circle of radius 9; with 8 beds they land every 45
            // degrees.
            double angle = Math.PI * 2 * i / beds;
            BlockPos bed = bell.offset((int) Math.round(Math.cos(angle) * radius), 0,
                    (int) Math.round(Math.sin(angle) * radius));
            // Only the head half is placed, which is enough to count as a bed without a second
            // block.
            level.setBlockAndUpdate(bed, Blocks.RED_BED.defaultBlockState().setValue(BedBlock.PART, BedPart.HEAD));
        }
        // One chest per started ten ingots: 40 ingots give 4 chests of 10, 15 would give 10 and 5.
        for (int c = 0; c * 10 < ingots; c++) {
            // Chests run in a row two blocks apart, four blocks south of the bell, clear of the
            // bed ring.
            BlockPos chest = bell.offset(-3 + c * 2, 0, radius - 5);
            level.setBlockAndUpdate(chest, Blocks.CHEST.defaultBlockState());
            if (level.getBlockEntity(chest) instanceof ChestBlockEntity box) {
                box.setItem(0, new ItemStack(Items.GOLD_INGOT, Math.min(10, ingots - c * 10)));
            }
        }
        List<Villager> villagers = new ArrayList<>();
        for (int i = 0; i < people; i++) {
            Villager villager = EntityType.VILLAGER.create(level);
            villager.moveTo(bell.getX() + 2.5 + i, bell.getY(), bell.getZ() - 2.5, 0, 0);
            // Villagers without AI stay where they are put and do not wander off or claim beds.
            villager.setNoAi(true);
            // Persistence keeps them from despawning before the incursion has run.
            villager.setPersistenceRequired();
            level.addFreshEntity(villager);
            villagers.add(villager);
        }
        return villagers;
    }

    /**
     * The conditions and the clock. The rifts stay shut until somebody has gone to
     * the Nether (unless that rule is off), stay shut the night of the first trip,
     * and afterwards open only between dusk and midnight. Also checks the gold
     * factor and that about a third of places are spared.
     */
    @GameTest(template = "empty_test", timeoutTicks = 20)
    public static void riftsOpenFromDuskToMidnight(GameTestHelper test) {
        // Day 5 begins at tick 120000; the times below are added to it.
        long day5 = 5 * 24000L;
        // nobody has been to the Nether yet
        test.assertTrue(!NaturalIncursions.opensTonight(day5 + 13000L, -1L, true),
                "opened before anyone went to the Nether");
        test.assertTrue(NaturalIncursions.opensTonight(day5 + 13000L, -1L, false),
                "the Nether rule off, yet closed");
        // not the night of the first trip, but the nights after it
        test.assertTrue(!NaturalIncursions.opensTonight(day5 + 13000L, 5L, true),
                "opened the night of the first trip");
        test.assertTrue(NaturalIncursions.opensTonight(day5 + 13000L, 4L, true),
                "closed the night after the first trip");
        // Dusk is 13000 and midnight 18000, so 17999 is the last open tick; 18000 itself is shut.
        test.assertTrue(NaturalIncursions.opensTonight(day5 + 17999L, 4L, true), "closed just before midnight");
        for (long clock : new long[]{
                6000L, 12000L, 18000L, 21000L, 23999L}) {
            test.assertTrue(!NaturalIncursions.opensTonight(day5 + clock, 4L, true),
                    "opened at " + clock);
        }
        test.assertTrue(NaturalIncursions.goldFactor(0) == 0.5 && NaturalIncursions.goldFactor(10) == 1.0
                && NaturalIncursions.goldFactor(20) == 2.0 && NaturalIncursions.goldFactor(64) == 3.0, "the gold's odds");
        // with a chance of 0.33, roughly a third of a grid of places should be spared
        long seed = test.getLevel().getSeed();
        int spared = 0;
        int all = 0;
        for (int x = -15; x < 15; x++)
            for (int z = -15; z < 15; z++) {
                all++;
                // The steps 211 and 197 scatter 900 places over the grid so they do not fall on
                // one pattern.
                if (NaturalIncursions.isSpared(seed, new BlockPos(x * 211, 64, z * 197), 0.33))
                    spared++;
            }
        double share = spared / (double)all;
        // Allows about 6 points either way around 0.33 over 900 samples.
        test.assertTrue(share > 0.27 && share < 0.39, "spared " + spared + " of " + all);
        test.succeed();
    }

    /**
     * A natural incursion starts with a rift round the village, and a second one
     * cannot be started there right after it.
     */
    @GameTest(template = "empty_test", timeoutTicks = 100)
    public static void naturalIncursionStartsAndTheVillageRests(GameTestHelper test) {
        BlockPos bell = field(test, 0);
        ServerLevel level = test.getLevel();
        List<Villager> villagers = village(level, bell, 8, 10, 2);
        // The delay lets the placed blocks and villagers settle before the village is read.
        test.runAfterDelay(3L, () -> {
            NaturalIncursions natural = NaturalIncursions.get(level);
            NaturalIncursions.Outcome first = natural.tryStart(level, bell, true);
            Incursion incursion = IncursionManager.get(level).nearest(bell, 16.0).orElse(null);
            boolean rift = !level.getEntitiesOfClass(NetherRiftEntity.class,
                    new AABB(bell).inflate(40.0)).isEmpty();
            // Asked straight after the first start, so it must report RESTING rather than start
            // again.
            NaturalIncursions.Outcome second = natural.tryStart(level, bell, false);
            // Clean-up runs before the asserts, since a failed assert ends the test and would
            // leave the incursion, villagers and forced chunks behind.
            if (incursion != null) incursion.stop(level);
            villagers.forEach(Entity::discard);
            forceChunks(level, bell, false);
            test.assertTrue(first == NaturalIncursions.Outcome.STARTED && incursion != null,
                    "it didn't start: " + first);
            test.assertTrue(rift, "no rift round the village");
            test.assertTrue(second == NaturalIncursions.Outcome.RESTING, "a second one: " + second);
            test.succeed();
        });
    }

    /**
     * An incursion that no player watches plays out off screen. When it is done the
     * rift is gone, some but not all villagers are left, and with mob griefing on,
     * half the gold is taken and a war banner is left behind.
     */
    @GameTest(template = "empty_test", timeoutTicks = 400)
    public static void abandonedIncursionIsPlunderedOffScreen(GameTestHelper test) {
        BlockPos bell = field(test, 1);
        ServerLevel level = test.getLevel();
        List<Villager> villagers = village(level, bell, 8, 40, 4);
        // A one-element array lets the lambdas below set and read the incursion.
        Incursion[] incursion = new Incursion[1];
        test.runAfterDelay(3L, () -> {
            // forget the players so that nobody is watching
            incursion[0] = IncursionManager.get(level).start(level, bell, NetherRiftEntity.Size.SMALL, false, false).incursion();
            test.assertTrue(incursion[0] != null, "no incursion");
            // Without any watching player the incursion resolves off screen, which is what this
            // test checks.
            incursion[0].forgetPlayers(level);
        });
        // check once, as soon as the incursion is done
        boolean[] checked = new boolean[1];
        // Polled each tick because the end time of an off-screen incursion is not fixed; the flag
        // makes the check run once.
        test.onEachTick(() -> {
            if (incursion[0] == null || !incursion[0].isDone() || checked[0]) return;
            checked[0] = true;
            boolean griefing = level.getGameRules().getBoolean(GameRules.RULE_MOBGRIEFING);
            int gold = VillageScan.scanGold(level, bell).ingots();
            // Removed entities can still report alive, so both are checked.
            long left = villagers.stream().filter(v -> v.isAlive() && !v.isRemoved()).count();
            boolean rift = !level.getEntitiesOfClass(NetherRiftEntity.class, new AABB(bell).inflate(48)).isEmpty();
            boolean banner = false;
            for (BlockPos near : BlockPos.betweenClosed(bell.offset(-26, -2, -26), bell.offset(26, 3, 26)))
                if (level.getBlockEntity(near) instanceof BannerBlockEntity) { banner = true; break; }
            // Clean-up comes before the asserts so a failure does not leave entities and forced
            // chunks behind.
            villagers.forEach(Entity::discard);
            forceChunks(level, bell, false);
            test.assertTrue(!rift, "the rift is still there");
            // Some villagers must fall and some must live: between one and three of four.
            test.assertTrue(left >= 1 && left <= 3, left + " of 4 villagers left");
            // Gold and the banner are only required when mob griefing is on; 40 placed, half
            // taken, leaves 20.
            test.assertTrue(!griefing || gold == 20, gold + " of 40 gold left");
            test.assertTrue(!griefing || banner, "no war banner");
            test.succeed();
        });
    }

    /**
     * Each kind of invader starts with no target, and once given one, that target
     * can be read back through {@link Incursion#targetOf}.
     */
    @GameTest(template = "empty_test", timeoutTicks = 20)
    public static void everyInvadersTargetCanBeRead(GameTestHelper test) {
        ServerLevel level = test.getLevel();
        Villager prey = test.spawn(EntityType.VILLAGER, new BlockPos(1, 2, 1));
        prey.setNoAi(true);
        List<EntityType<? extends Mob>> kinds = List.of(
                EntityType.PIGLIN, EntityType.PIGLIN_BRUTE,
                ModEntityTypes.HOGLIN_RIDER.get(),
                ModEntityTypes.PIGLIN_WARLORD.get(),
                ModEntityTypes.PIGLIN_BERSERKER.get(),
                ModEntityTypes.PIGLIN_CHIEFTAIN.get(),
                EntityType.WITHER_SKELETON, EntityType.BLAZE,
                EntityType.HOGLIN);
        int x = 3;
        for (EntityType<? extends Mob> kind : kinds) {
            // Spaced three blocks apart so the mobs do not overlap.
            Mob mob = test.spawn(kind, new BlockPos(x, 2, 3));
            mob.setNoAi(true);
            x += 3;
            test.assertTrue(Incursion.targetOf(level, mob) == null, kind + " has a target already");
            // Both the plain target and the brain's attack memory are set, because brain-driven
            // mobs keep their target in memory rather than in the field.
            mob.setTarget(prey);
            mob.getBrain().setMemory(MemoryModuleType.ATTACK_TARGET, prey);
            test.assertTrue(Incursion.targetOf(level, mob) == prey, kind + "'s target not read");
            // Each mob is removed before the next kind is tried, so only one invader is ever near
            // the prey.
            mob.discard();
        }
        prey.discard();
        test.succeed();
    }

}
