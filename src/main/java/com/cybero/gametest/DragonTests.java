/*
 * Live game tests for the fire dragon. Each test builds a scene, drives the dragon into a plan or
 * onto a target, then checks the outcome after a delay or by polling every tick until a pass
 * condition or its own failure deadline. Open-ground tests call field to force-load and wipe a
 * patch in their own lane, spawn the dragon with dragon and inert targets with dummy, and call
 * release with the same floor position when they finish, so that the same square of chunks is
 * unforced. The keep and village-placement tests skip field and generate structures directly from
 * the level's own generator, seed and registries. Each test discards the entities it made before
 * it succeeds.
 */
package com.cybero.gametest;

import com.cybero.CybeRo;
import com.cybero.block.DragonfireBlock;
import com.cybero.block.ScorchedEarthBlock;
import com.cybero.entity.dragon.DragonFire;
import com.cybero.entity.dragon.DragonFireballEntity;
import com.cybero.entity.dragon.FireDragonEntity;
import com.cybero.entity.dragon.FirestormEntity;
import com.cybero.entity.village.GuardEntity;
import com.cybero.entity.village.KnightEntity;
import com.cybero.registry.ModBlocks;
import com.cybero.registry.ModEntityTypes;
import com.cybero.world.dragon.DragonAttacks;
import com.cybero.world.dragon.DragonKeepStructure;
import com.cybero.world.dragon.DragonLairs;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.monster.Husk;
import net.minecraft.world.entity.monster.Pillager;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.BuiltinStructureSets;
import net.minecraft.world.level.levelgen.structure.BuiltinStructures;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Live-sim tests for the fire dragon: flight and patrol, fireballs, breath, the hunt, sleep, the
 * strafe, the dive, the village raid, the keep and its treasury, each all the way through.
 *
 * Each test that needs open ground runs in its own force-loaded field, one lane apart from the
 * others, so the simulations don't touch.
 */
@GameTestHolder("sundered_realms")
@PrefixGameTestTemplate(false)
public final class DragonTests {
    /**
     * No instances are made; the game-test framework only calls the static test methods.
     */
    private DragonTests() {
    }

    /**
     * A force-loaded, freshly wiped grass patch for one simulation. Lanes are 512 blocks apart
     * along z; the x moves along with the clock.
     */
    private static BlockPos field(GameTestHelper helper, int cell) {
        ServerLevel level = helper.getLevel();
        // The lane's x comes from the wall clock: whole seconds modulo 2000, times 256, plus 8. At
        // second 1234 of the cycle this is 8 + 1234 * 256 = 315912, so runs a second apart use
        // fresh ground, and x stays between 8 and 511752.
        int cx = 8 + (int) (System.currentTimeMillis() / 1000L % 2000L) * 256;
        // The y of 0 is only a placeholder, because the returned position takes its height from
        // the heightmap below. For cell 3, z is 128008 + 3 * 512 = 129544.
        BlockPos start = new BlockPos(cx, 0, 128008 + cell * 512);
        // The reach is read back from this start's z, so release can rebuild the same square from
        // the floor position alone.
        int reach = reach(start);
        // Block coordinates shift right by four to give chunk coordinates, and a square of (2 *
        // reach + 1)² chunks is forced. That is 361 chunks at reach 9 and 121 at reach 5.
        for (int a = (start.getX() >> 4) - reach; a <= (start.getX() >> 4) + reach; a++) {
            for (int b = (start.getZ() >> 4) - reach; b <= (start.getZ() >> 4) + reach; b++) {
                level.setChunkForced(a, b, true);
            }
        }
        // The cleared slab is 49 by 49 blocks and runs from y -64 up to y -44, centered on the
        // lane start.
        for (BlockPos pos : BlockPos.betweenClosed(start.offset(-24, -64, -24), start.offset(24, -44, 24))) {
            int y = pos.getY();
            // The layers from the bottom are bedrock at -64, dirt at -63 and -62, grass at -61,
            // and air from -60 up to -44.
            Block want = y == -64 ? Blocks.BEDROCK : y < -61 ? Blocks.DIRT : y == -61 ? Blocks.GRASS_BLOCK : Blocks.AIR;
            // Only blocks that differ are rewritten. Flag 2 sends each change to clients without
            // neighbour updates, so the wipe does not set off physics in the blocks around it.
            if (!level.getBlockState(pos).is(want)) {
                level.setBlock(pos, want.defaultBlockState(), 2);
            }
        }
        // The MOTION_BLOCKING heightmap gives the first free y above the highest blocking block at
        // the center. Over the wiped slab, that is the air just above the grass unless something
        // stands above the cleared layers.
        int top = level.getHeight(Heightmap.Types.MOTION_BLOCKING, start.getX(), start.getZ());
        return new BlockPos(start.getX(), top, start.getZ());
    }

    /** How many chunks round a lane's center are forced; the lanes where the dragon flies far get more. */
    private static int reach(BlockPos start) {
        // This inverts the z formula in field, so it gives a whole cell number only for starts
        // made there. For example, z 139784 gives (139784 - 128008) / 512 = 23.
        int cell = (start.getZ() - 128008) / 512;
        // Cell 23 is the crowd test, whose target line runs 48 blocks deep, so it gets the widest
        // square.
        if (cell == 23) {
            return 10;
        }
        // The cells given 9 are patrol (0), dive (3), raid (5), strafe (6), hunt (8), carry (22)
        // and the big-village attack (24). Every other cell gets 5.
        return cell == 0 || cell == 3 || cell == 5 || cell == 6 || cell == 8 || cell == 22 || cell == 24 ? 9 : 5;
    }

    /** Unforces the chunks {@link #field} forced round this center. */
    private static void release(GameTestHelper helper, BlockPos start) {
        // Tests pass their floor here, which has the same x and z as the start field used, so
        // reach and the chunk square match those that field forced.
        int reach = reach(start);
        for (int a = (start.getX() >> 4) - reach; a <= (start.getX() >> 4) + reach; a++) {
            for (int b = (start.getZ() >> 4) - reach; b <= (start.getZ() >> 4) + reach; b++) {
                helper.getLevel().setChunkForced(a, b, false);
            }
        }
    }

    /**
     * Spawns a fire dragon at the given point with zero yaw and pitch and the spawn initialisation
     * a command spawn gets. It forces the plan "fly" when awake and "resting" otherwise, and it
     * does this before the dragon joins the level, so its first tick already runs under that plan.
     */
    private static FireDragonEntity dragon(GameTestHelper helper, Vec3 at, boolean awake) {
        ServerLevel level = helper.getLevel();
        FireDragonEntity dragon = ModEntityTypes.FIRE_DRAGON.get().create(level);
        dragon.moveTo(at.x, at.y, at.z, 0, 0);
        dragon.finalizeSpawn(level, level.getCurrentDifficultyAt(BlockPos.containing(at)),
                MobSpawnType.COMMAND, null);
        dragon.forcePlan(awake ? "fly" : "resting");
        level.addFreshEntity(dragon);
        return dragon;
    }

    /**
     * Spawns a target that stands still: a mob of the given type with its maximum health set to
     * the given value, full health, no AI and persistence required.
     */
    private static <T extends Mob> T dummy(GameTestHelper helper, EntityType<T> type, Vec3 at, double health) {
        T mob = type.create(helper.getLevel());
        mob.moveTo(at.x, at.y, at.z, 0, 0);
        // The base maximum health is raised first, because setHealth clamps to the current
        // maximum. A husk set to 200 would otherwise be capped at its default of 20.
        mob.getAttribute(Attributes.MAX_HEALTH).setBaseValue(health);
        mob.setHealth((float) health);
        // Without AI, the target neither wanders nor fights back, so any health it loses comes
        // from the dragon or its fire.
        mob.setNoAi(true);
        // Persistence keeps the mob from despawning while the simulation runs.
        mob.setPersistenceRequired();
        helper.getLevel().addFreshEntity(mob);
        return mob;
    }

    /**
     * It flies: on patrol it stays more than six blocks above the ground and actually moves.
     */
    @GameTest(template = "empty_test", timeoutTicks = 260)
    public static void dragonFliesWithoutCrashing(GameTestHelper helper) {
        // Cell 0 has a reach of 9 chunks, which leaves room for the patrol to range.
        BlockPos floor = field(helper, 0);
        Vec3 start = Vec3.atBottomCenterOf(floor).add(0, 24, 0);
        FireDragonEntity dragon = dragon(helper, start, true);
        // Hunger is set low before the patrol plan is forced; the perch test does the same, while
        // the hunt test sets 0.9.
        dragon.setHunger(0.1F);
        dragon.forcePlan("patrol");
        List<Double> sampled = new ArrayList<>();
        // A height is only recorded on ticks when the brain description starts with "PATROL".
        // Heights from any other phase therefore never affect the minimum checked below.
        helper.onEachTick(() -> {
            if (dragon.describeBrain().startsWith("PATROL")) {
                sampled.add(dragon.getY() - floor.getY());
            }
        });
        // The check runs at tick 240 of the 260-tick timeout. An empty sample list gives a minimum
        // of 0, but the first assertion already fails that case.
        helper.runAfterDelay(240, () -> {
            double min = sampled.stream().mapToDouble(Double::doubleValue).min().orElse(0);
            double moved = dragon.position().distanceTo(start);
            // More than 100 of the 240 ticks must have been spent patrolling.
            helper.assertTrue(dragon.isAlive() && sampled.size() > 100,
                    "it didn't patrol: " + dragon.describeBrain());
            // Every sampled height counts as distance above the floor, so one dip to six blocks or
            // less fails the test.
            helper.assertTrue(min > 6, "it came down to " + min + " blocks above the ground");
            // Two ways to pass: the dragon ends more than 20 blocks from where it started, or it
            // moved at all and patrolled for more than 200 ticks. A dragon that circles back to 15
            // blocks away after 210 patrol ticks still passes.
            helper.assertTrue(moved > 20 || dragon.position().distanceTo(start) > 0 && sampled.size() > 200,
                    "it didn't go anywhere (" + moved + " blocks)");
            // The dragon is discarded and the chunks are unforced before succeed, so the next run
            // in this lane starts clear.
            dragon.discard();
            release(helper, floor);
            helper.succeed();
        });
    }

    /**
     * Its fireball: it bursts and hurts what takes the blast, blasts a crater in the ground, and
     * leaves dragonfire or scorched earth, without hurting the dragon that threw it.
     */
    @GameTest(template = "empty_test", timeoutTicks = 300)
    public static void fireballBurstsAndBurns(GameTestHelper helper) {
        // The husk gets 200 health so that a burst cannot kill it, and the check can still read
        // the damage it took.
        BlockPos floor = field(helper, 1);
        Vec3 spot = Vec3.atBottomCenterOf(floor);
        // The dragon rests 20 blocks west of the husk. It never throws anything itself; it is only
        // passed as the fireball's owner, so the self-damage check below has an owner to test.
        FireDragonEntity dragon = dragon(helper, spot.add(-20, 0, 0), false);
        Husk husk = dummy(helper, EntityType.HUSK, spot, 200);
        // The burst point is the block under the husk's feet, which is the top ground block.
        BlockPos bursts = floor.below();
        // Thrown by the dragon from ten blocks off, at the husk.
        Vec3 mouth = spot.add(-10, 2, 0);
        whenRunning(helper, BlockPos.containing(mouth), () -> {
            // The velocity points from the mouth to one block above the husk's feet, at 1.7 blocks
            // per tick. The offset is (10, -1, 0); normalised and scaled, that is about (1.69,
            // -0.17, 0), so the ten blocks take about six ticks.
            Vec3 thrown = spot.add(0, 1, 0).subtract(mouth).normalize().scale(1.7);
            helper.getLevel().addFreshEntity(
                    new DragonFireballEntity(helper.getLevel(), dragon, mouth, thrown, false, false));
            // The 35-tick wait gives the burst, the crater and the ground fire time to appear
            // before check reads them.
            helper.runAfterDelay(35, () -> check(helper, husk, dragon, bursts, floor));
        });
    }

    /** Runs once, from the fifth tick on, as soon as entities at the position are ticking. */
    private static void whenRunning(GameTestHelper helper, BlockPos at, Runnable then) {
        // A one-element array lets the tick lambda change the flag. The framework keeps calling
        // the lambda every tick, and the flag is what makes then run only once.
        boolean[] done = {false};
        helper.onEachTick(() -> {
            // Both the tick count and the ticking state are tested on each call, so the throw
            // waits until both are true. An entity added where entities do not tick yet would just
            // hang there.
            if (!done[0] && helper.getTick() >= 5 && helper.getLevel().isPositionEntityTicking(at)) {
                done[0] = true;
                then.run();
            }
        });
    }

    private static void check(GameTestHelper helper, Husk husk, FireDragonEntity dragon, BlockPos bursts,
            BlockPos floor) {
        // The failure message gathers the husk's position, the block under it, any fireballs still
        // flying within 40 blocks and the dragon's state, so a miss can be told apart from a
        // fireball that never burst.
        helper.assertTrue(husk.getHealth() < 200,
                "the fireball didn't hurt the husk (husk at " + husk.position()
                        + ", ground " + helper.getLevel().getBlockState(BlockPos.containing(husk.position()).below())
                        + "; fireballs left " + helper.getLevel().getEntitiesOfClass(
                                DragonFireballEntity.class, husk.getBoundingBox().inflate(40)).stream()
                        .map(f -> f.position().toString()).toList()
                        + "; dragon " + dragon.position() + " " + dragon.describeBrain() + ")");
        // Only exact full health passes, so any damage at all to the owner fails the test.
        helper.assertTrue(dragon.getHealth() == dragon.getMaxHealth(),
                "the dragon's own fireball hurt it");
        int blasted = 0;
        int burning = 0;
        // One 13-by-7-by-13 scan around the burst point serves both counts.
        for (BlockPos pos : BlockPos.betweenClosed(bursts.offset(-6, -3, -6), bursts.offset(6, 3, 6))) {
            BlockState state = helper.getLevel().getBlockState(pos);
            // A block counts as blasted only at or below the burst height and strictly closer than
            // 3 blocks. It must be air or any fire, because a blasted block may already hold fire.
            // The grass block at the burst point and three of its neighbours gone already make the
            // four needed.
            if (pos.getY() <= bursts.getY() && pos.closerThan(bursts, 3)
                    && (state.isAir() || state.getBlock() instanceof BaseFireBlock)) {
                blasted++;
            }
            if (state.getBlock() instanceof DragonfireBlock || state.getBlock() instanceof ScorchedEarthBlock) {
                burning++;
            }
        }
        // Both counts must reach four. The dragonfire count takes any dragonfire or scorched-earth
        // block in the whole scan box, not just inside the crater.
        helper.assertTrue(blasted >= 4, "the fireball blasted no crater (" + blasted + " blocks gone)");
        helper.assertTrue(burning >= 4, "the fireball left no dragonfire or scorched earth (" + burning + ")");
        CybeRo.LOGGER.info("fireball test: {} ground blocks blasted, {} dragonfire / scorched earth",
                blasted, burning);
        husk.discard();
        dragon.discard();
        release(helper, floor);
        helper.succeed();
    }

    /**
     * Its breath: hurts its target, and leaves dragonfire and scorched earth on the ground.
     */
    @GameTest(template = "empty_test", timeoutTicks = 260)
    public static void breathBurnsAndScorches(GameTestHelper helper) {
        // The dragon rests on the spot; the plan forced at tick 5 has to turn it toward the husk 9
        // blocks along +z.
        BlockPos floor = field(helper, 2);
        Vec3 spot = Vec3.atBottomCenterOf(floor);
        FireDragonEntity dragon = dragon(helper, spot, false);
        Husk husk = dummy(helper, EntityType.HUSK, spot.add(0, 0, 9), 200);
        // Tick 5 leaves the freshly added dragon a few ticks in the level before its target and
        // plan are forced.
        helper.runAfterDelay(5, () -> {
            dragon.forceTarget(husk, false);
            dragon.forcePlan("breath");
        });
        // After 95 ticks of breath, the husk must have lost health, and the ground must show both
        // dragonfire and scorched earth.
        helper.runAfterDelay(100, () -> {
            helper.assertTrue(husk.getHealth() < 200, "the breath didn't hurt the husk");
            int dragonfire = 0;
            int scorched = 0;
            // The scanned box is 17 wide in x and reaches from 2 blocks behind the dragon to 20
            // blocks ahead along +z. That covers the husk at 9 and the ground past it. The else-if
            // counts each block only once.
            for (BlockPos pos : BlockPos.betweenClosed(floor.offset(-8, -2, -2), floor.offset(8, 3, 20))) {
                BlockState state = helper.getLevel().getBlockState(pos);
                if (state.getBlock() instanceof DragonfireBlock) {
                    dragonfire++;
                } else if (state.getBlock() instanceof ScorchedEarthBlock) {
                    scorched++;
                }
            }
            CybeRo.LOGGER.info("breath test: {} dragonfire, {} scorched earth", dragonfire, scorched);
            helper.assertTrue(dragonfire > 0, "the breath left no dragonfire");
            helper.assertTrue(scorched > 0, "the breath left no scorched earth");
            husk.discard();
            dragon.discard();
            release(helper, floor);
            helper.succeed();
        });
    }

    /**
     * The dragon's breath reaching a tree: less than a quarter of its blocks are left.
     */
    @GameTest(template = "empty_test", timeoutTicks = 260)
    public static void breathTurnsTreesToDust(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        BlockPos floor = field(helper, 16);
        Vec3 spot = Vec3.atBottomCenterOf(floor);
        // The tree stands 22 blocks along +z, between the dragon and the husk at 32, so the breath
        // toward the husk passes through it.
        BlockPos stump = floor.offset(0, 0, 22);
        List<BlockPos> tree = new ArrayList<>();
        // The trunk is seven logs, from the stump up to six above it.
        for (int y = 0; y < 7; y++) {
            level.setBlock(stump.above(y), Blocks.OAK_LOG.defaultBlockState(), 2);
            tree.add(stump.above(y));
        }
        // The crown is the 5-by-5-by-4 box from four to seven blocks above the stump. Only air is
        // filled, so the three trunk logs at those heights stay logs. Over clear ground, that is
        // 97 persistent leaves, which do not decay on their own, and 104 tracked blocks in all.
        for (BlockPos pos : BlockPos.betweenClosed(stump.offset(-2, 4, -2), stump.offset(2, 7, 2))) {
            if (level.getBlockState(pos).isAir()) {
                level.setBlock(pos, Blocks.OAK_LEAVES.defaultBlockState().setValue(LeavesBlock.PERSISTENT, true), 2);
                // betweenClosed reuses one mutable position, so each one kept must be copied with
                // immutable.
                tree.add(pos.immutable());
            }
        }
        FireDragonEntity dragon = dragon(helper, spot, false);
        // The husk gets 400 health and stands 10 blocks past the tree, so the breath keeps going
        // long enough to reach the tree.
        Husk husk = dummy(helper, EntityType.HUSK, spot.add(0, 0, 32), 400);
        helper.runAfterDelay(5, () -> {
            dragon.forceTarget(husk, false);
            dragon.forcePlan("breath");
        });
        // The tree's remains are cleared and the chunks released before the assertion. A failure
        // then leaves no logs or leaves behind in the lane.
        helper.runAfterDelay(130, () -> {
            // Anything other than air counts as left, including fire, ash or charred blocks that
            // replaced the tree.
            long left = tree.stream().filter(pos -> !level.getBlockState(pos).isAir()).count();
            CybeRo.LOGGER.info("dust test: {} of the tree's {} blocks left", left, tree.size());
            husk.discard();
            dragon.discard();
            // Clear away what is left of the tree.
            for (BlockPos pos : tree) {
                // Every tracked position is set back to air, whatever now stands there.
                level.setBlock(pos, Blocks.AIR.defaultBlockState(), 2);
            }
            release(helper, floor);
            // The limit uses integer division: with 104 blocks it is 104 / 4 = 26, so at most 25
            // may be left.
            helper.assertTrue(left < tree.size() / 4, left + " of the tree's " + tree.size() + " blocks left");
            helper.succeed();
        });
    }

    /**
     * Smashing: planks, glass, leaves, dirt and stone bricks break, while obsidian, iron and a
     * chest stay standing.
     */
    @GameTest(template = "empty_test", timeoutTicks = 60)
    public static void dragonSmashesOnlySoftBlocks(GameTestHelper helper) {
        BlockPos floor = field(helper, 11);
        ServerLevel level = helper.getLevel();
        // The dragon rests 12 blocks west. Smash is called on it directly, so where it stands only
        // matters as the one that smashes.
        FireDragonEntity dragon = dragon(helper, Vec3.atBottomCenterOf(floor).add(-12, 0, 0), false);
        BlockPos wall = floor.offset(4, 0, 0);
        // The first five courses are expected to break and the last three to stand. The count and
        // the checks below depend on this order.
        BlockState[] courses = {
                Blocks.OAK_PLANKS.defaultBlockState(),
                Blocks.GLASS.defaultBlockState(),
                Blocks.OAK_LEAVES.defaultBlockState(),
                Blocks.DIRT.defaultBlockState(),
                Blocks.STONE_BRICKS.defaultBlockState(),
                Blocks.OBSIDIAN.defaultBlockState(),
                Blocks.IRON_BLOCK.defaultBlockState(),
                Blocks.CHEST.defaultBlockState(),
        };
        for (int i = 0; i < courses.length; i++) {
            level.setBlockAndUpdate(wall.offset(0, 0, i), courses[i]);
        }
        // The two-tick delay lets the placed wall settle into the level before the smash.
        helper.runAfterDelay(2, () -> {
            // The box starts as the first wall block and is stretched 7 blocks along +z, which
            // covers all eight courses. The returned number is how many blocks broke, and it must
            // be exactly 5.
            int broken = dragon.smash(new AABB(wall)
                    .expandTowards(0, 0, courses.length - 1), 20);
            boolean soft = true;
            // The five soft courses from planks to stone bricks must all be air.
            for (int i = 0; i < 5; i++) {
                soft &= level.getBlockState(wall.offset(0, 0, i)).isAir();
            }
            // Obsidian, iron and the chest must each still be the same block at its own spot.
            boolean hard = level.getBlockState(wall.offset(0, 0, 5)).is(Blocks.OBSIDIAN)
                    && level.getBlockState(wall.offset(0, 0, 6)).is(Blocks.IRON_BLOCK)
                    && level.getBlockState(wall.offset(0, 0, 7)).is(Blocks.CHEST);
            helper.assertTrue(soft && hard && broken == 5, "smashed " + broken
                    + ": the soft ones and the stone gone " + soft + ", the obsidian, the iron and the chest still there " + hard);
            // All eight spots are cleared afterwards, whether they broke or not.
            for (int i = 0; i < courses.length; i++) {
                level.setBlockAndUpdate(wall.offset(0, 0, i), Blocks.AIR.defaultBlockState());
            }
            dragon.discard();
            release(helper, floor);
            helper.succeed();
        });
    }

    /**
     * Digging: a foe shut in a stone brick room; the dragon goes for it and breaks the room open
     * before it hurts it.
     */
    @GameTest(template = "empty_test", timeoutTicks = 1200)
    public static void dragonDigsOutAHiddenFoe(GameTestHelper helper) {
        // The box is centered 12 blocks east of the dragon's floor.
        BlockPos floor = field(helper, 13);
        ServerLevel level = helper.getLevel();
        BlockPos cell = floor.offset(12, 0, 0);
        // A stone box, 5 across and 5 tall, walled all round and roofed over.
        for (BlockPos pos : BlockPos.betweenClosed(cell.offset(-2, 0, -2), cell.offset(2, 4, 2))) {
            // A block belongs to the shell when it is on an outer x or z face, or on the roof
            // layer. That is 16 edge blocks on each of the four wall layers plus a 25-block roof,
            // 89 in all. The inside is 3 by 3 by 4 of air, and the box has no floor of its own; it
            // stands on the grass.
            boolean shell = Math.abs(pos.getX() - cell.getX()) == 2 || Math.abs(pos.getZ() - cell.getZ()) == 2
                    || pos.getY() == cell.getY() + 4;
            level.setBlockAndUpdate(pos, shell ? Blocks.STONE_BRICKS.defaultBlockState() : Blocks.AIR.defaultBlockState());
        }
        Vec3 spot = Vec3.atBottomCenterOf(floor);
        FireDragonEntity dragon = dragon(helper, spot, false);
        // The dragon's lair is set to its own floor.
        dragon.setLair(floor);
        Husk husk = dummy(helper, EntityType.HUSK, Vec3.atBottomCenterOf(cell), 200);
        // Only a target is forced here, with no plan, so the dragon has to choose on its own how
        // to reach the husk.
        helper.runAfterDelay(5, () -> dragon.forceTarget(husk, false));
        // The first tick the husk has lost health, the test counts the bricks still standing and
        // passes only if at least one is gone.
        helper.onEachTick(() -> {
            if (husk.getHealth() < 200) {
                // The count covers the whole box, but only stone bricks are counted, so air inside
                // does not matter.
                int left = 0;
                for (BlockPos pos : BlockPos.betweenClosed(cell.offset(-2, 0, -2), cell.offset(2, 4, 2))) {
                    left += level.getBlockState(pos).is(Blocks.STONE_BRICKS) ? 1 : 0;
                }
                CybeRo.LOGGER.info("dig test: the hidden husk hurt at tick {} ({}), {} of 89 stone bricks left",
                        helper.getTick(), husk.getLastDamageSource() == null ? "?" : husk.getLastDamageSource().getMsgId(),
                        left);
                // The whole shell is 89 bricks.
                helper.assertTrue(left < 89, "it hurt the husk without opening the room");
                // Clear the room away.
                for (BlockPos pos : BlockPos.betweenClosed(cell.offset(-2, 0, -2), cell.offset(2, 4, 2))) {
                    level.setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
                }
                husk.discard();
                dragon.discard();
                release(helper, floor);
                helper.succeed();
            }
        });
        // The explicit failure at tick 1190 reports the dragon's brain and position, which the
        // plain 1200-tick timeout would not.
        helper.runAfterDelay(1190, () -> helper.assertTrue(false,
                "it never dug the husk out: " + dragon.describeBrain() + " at " + dragon.position()));
    }

    /**
     * The fire's aftermath: burnt-out dragonfire leaves ash, and a scorched tree is left with
     * charred logs and ashen leaves.
     */
    @GameTest(template = "empty_test", timeoutTicks = 200)
    public static void fireLeavesAshAndCharredTrees(GameTestHelper helper) {
        BlockPos floor = field(helper, 12);
        ServerLevel level = helper.getLevel();

        // Dragonfire at age 15 on stone should burn out into ash.
        BlockPos burnt = floor.offset(3, 0, 0);
        level.setBlockAndUpdate(burnt, Blocks.STONE.defaultBlockState());
        // The dragonfire is placed already at age 15 on top of stone, so it only has to burn out.
        // The block under the fire is what the ash check reads after it.
        level.setBlockAndUpdate(burnt.above(), DragonfireBlock.of(false).setValue(DragonfireBlock.AGE, 15));

        // A tree: a log pillar and its leaves.
        BlockPos stem = floor.offset(-6, 0, 0);
        // The trunk is five logs, from the stem up to four above it.
        for (int y = 0; y < 5; y++) {
            level.setBlockAndUpdate(stem.above(y), Blocks.OAK_LOG.defaultBlockState());
        }
        // The leaves fill the 5-by-5-by-3 box from three to five blocks up, 75 spots minus the two
        // log spots, so 73 leaves over clear ground.
        for (BlockPos pos : BlockPos.betweenClosed(stem.offset(-2, 3, -2), stem.offset(2, 5, 2))) {
            if (level.getBlockState(pos).isAir()) {
                level.setBlockAndUpdate(pos, Blocks.OAK_LEAVES.defaultBlockState().setValue(LeavesBlock.PERSISTENT, true));
            }
        }

        // Scorch round the tree's crown.
        helper.runAfterDelay(2, () -> DragonFire.scorch(
                level, Vec3.atCenterOf(stem.above(3)), 3.5, level.getRandom(), false));

        // The array holds three counts: charred logs, oak leaves still green, and ashen leaves.
        int[] sampled = new int[3];
        // The tree is counted at tick 20, 18 ticks after the scorch. Changes after that, such as
        // ashen leaves falling and turning to ash as tested further down, don't affect these
        // numbers.
        helper.runAfterDelay(20, () -> {
            for (BlockPos pos : BlockPos.betweenClosed(stem.offset(-2, 0, -2), stem.offset(2, 5, 2))) {
                sampled[0] += level.getBlockState(pos).is(ModBlocks.CHARRED_LOG.get()) ? 1 : 0;
                sampled[1] += level.getBlockState(pos).is(Blocks.OAK_LEAVES) ? 1 : 0;
                sampled[2] += level.getBlockState(pos).is(ModBlocks.ASHEN_LEAVES.get()) ? 1 : 0;
            }
        });
        // The ash check waits until tick 120, giving the aged dragonfire time to burn out.
        helper.runAfterDelay(120, () -> {
            boolean ash = level.getBlockState(burnt.above()).is(ModBlocks.ASH.get());
            int charred = sampled[0];
            int greenLeaves = sampled[1];
            int ashen = sampled[2];
            CybeRo.LOGGER.info("ash test: ash {}, {} charred logs, {} ashen leaves, {} leaves left",
                    ash, charred, ashen, greenLeaves);
            helper.assertTrue(ash, "the burnt-out dragonfire left no ash: " + level.getBlockState(burnt.above()));
            // At least two logs must be charred, fewer than 30 of the 73 leaves may stay green,
            // and more than 20 must have turned ashen.
            helper.assertTrue(charred >= 2 && greenLeaves < 30 && ashen > 20,
                    charred + " charred logs, " + ashen + " ashen leaves, " + greenLeaves + " leaves left");

            release(helper, floor);
            helper.succeed();
        });
    }

    /** Perching: told to perch, it lands on top of the stone pillar near it. */
    @GameTest(template = "empty_test", timeoutTicks = 1000)
    public static void dragonPerchesOnHighGround(GameTestHelper helper) {
        BlockPos floor = field(helper, 7);
        ServerLevel level = helper.getLevel();
        // A 5-by-5 stone brick pillar, 16 blocks tall.
        BlockPos column = floor.offset(16, 0, 0);
        // The pillar is 5 by 5 and fills heights 0 to 15 above the floor, 16 blocks in all,
        // centered 16 blocks east of the dragon.
        for (BlockPos pos : BlockPos.betweenClosed(column.offset(-2, 0, -2), column.offset(2, 15, 2))) {
            level.setBlockAndUpdate(pos, Blocks.STONE_BRICKS.defaultBlockState());
        }
        // The target is where the dragon would stand on the pillar: the bottom center of the block
        // just above its top layer.
        Vec3 top = Vec3.atBottomCenterOf(column.above(16));
        FireDragonEntity dragon = dragon(helper, Vec3.atBottomCenterOf(floor), false);
        helper.runAfterDelay(5, () -> {
            dragon.setHunger(0.1F);
            // forcePlan returns whether the plan began, and the test fails at once if it did not.
            helper.assertTrue(dragon.forcePlan("perch"), "the perch didn't start");
        });
        helper.onEachTick(() -> {
            // To pass, the dragon must be on the ground, no more than half a block below the
            // pillar's top surface and within 3 blocks of its center. Standing on the grass beside
            // the pillar cannot meet the height rule.
            if (dragon.onGround() && dragon.getY() > top.y - 0.5 && dragon.position().distanceTo(top) < 3) {
                CybeRo.LOGGER.info("perch test: on the pillar at tick {}", helper.getTick());
                dragon.discard();
                release(helper, floor);
                helper.succeed();
            }
        });
        // This fails with the dragon's brain, its position and the perch point, 10 ticks before
        // the framework's own timeout.
        helper.runAfterDelay(990, () -> helper.assertTrue(false,
                "it never perched on the pillar: " + dragon.describeBrain() + " at " + dragon.position()
                        + ", the perch at " + top));
    }

    /**
     * The hunt: a hungry dragon catches a cow, eats it near home, and eating fills it.
     */
    @GameTest(template = "empty_test", timeoutTicks = 1800)
    public static void hungryDragonEatsAtHome(GameTestHelper helper) {
        BlockPos floor = field(helper, 8);
        Vec3 spot = Vec3.atBottomCenterOf(floor);
        FireDragonEntity dragon = dragon(helper, spot, false);
        // The cow is 40 blocks east with 10 health, so the hunt must take the dragon away from
        // home and back.
        Cow cow = dummy(helper, EntityType.COW, spot.add(40, 0, 0), 10);
        // This flag latches the first time the cow rides the dragon, and stays true after the cow
        // is removed.
        boolean[] held = {false};
        // Hunger 0.9 is set before the hunt is forced, so the later check below 0.6 can only pass
        // if eating lowered it.
        helper.runAfterDelay(5, () -> {
            dragon.setHunger(0.9F);
            helper.assertTrue(dragon.forcePlan("hunt"), "the hunt didn't start");
        });
        helper.onEachTick(() -> {
            if (cow.getVehicle() == dragon) {
                held[0] = true;
            }
            // A removed cow counts as eaten only after it was held. A cow that disappears without
            // ever being carried never passes the test.
            if (held[0] && cow.isRemoved()) {
                double away = dragon.position().distanceTo(spot);
                CybeRo.LOGGER.info("hunt test: the cow eaten at tick {}, {} blocks from home, hunger {}",
                        helper.getTick(), String.format("%.1f", away), String.format("%.2f", dragon.getHunger()));
                // Home is the spawn spot, so the dragon must be within 20 blocks of it when the
                // cow goes.
                helper.assertTrue(away < 20, "it ate the cow " + away + " blocks from home");
                helper.assertTrue(dragon.getHunger() < 0.6F, "eating didn't fill it: " + dragon.getHunger());
                dragon.discard();
                release(helper, floor);
                helper.succeed();
            }
        });
        helper.runAfterDelay(1790, () -> helper.assertTrue(false,
                (held[0] ? "it caught the cow but never ate it: " : "it never caught the cow: ")
                        + dragon.describeBrain() + " at " + dragon.position()));
    }

    /** Its long sleep: a slumbering dragon is still asleep 300 ticks later. */
    @GameTest(template = "empty_test", timeoutTicks = 400)
    public static void longSleepLastsTheDay(GameTestHelper helper) {
        // The dragon starts resting, and the slumber plan is forced at tick 5.
        BlockPos floor = field(helper, 10);
        FireDragonEntity dragon = dragon(helper, Vec3.atBottomCenterOf(floor), false);
        // forcePlan must report that the long sleep began.
        helper.runAfterDelay(5, () -> helper.assertTrue(dragon.forcePlan("slumber"), "the long sleep didn't start"));
        // At tick 300, some 295 ticks after slumber began, the dragon must still be in SLEEP mode
        // and report slumbering.
        helper.runAfterDelay(300, () -> {
            helper.assertTrue(dragon.getMode() == FireDragonEntity.Mode.SLEEP && dragon.isSlumbering(),
                    "it didn't sleep on: " + dragon.describeBrain());
            dragon.discard();
            release(helper, floor);
            helper.succeed();
        });
    }

    /**
     * Its strafing pass: from the air it burns its target and leaves dragonfire on the ground.
     */
    @GameTest(template = "empty_test", timeoutTicks = 900)
    public static void strafeBurnsItsTarget(GameTestHelper helper) {
        BlockPos floor = field(helper, 6);
        Vec3 spot = Vec3.atBottomCenterOf(floor);
        // The dragon starts awake and flying, 40 blocks west and 22 up, so the strafe starts from
        // the air.
        FireDragonEntity dragon = dragon(helper, spot.add(-40, 22, 0), true);
        Husk husk = dummy(helper, EntityType.HUSK, spot, 200);
        // The peak speed is kept only for the log line; no assertion reads it.
        double[] peak = {0};
        helper.runAfterDelay(5, () -> {
            dragon.forceTarget(husk, false);
            helper.assertTrue(dragon.forcePlan("strafe"), "the strafe didn't start");
        });
        helper.onEachTick(() -> {
            peak[0] = Math.max(peak[0], dragon.getDeltaMovement().length());
            // The first tick the husk has lost health ends the test, and the dragonfire is counted
            // right then.
            if (husk.getHealth() < 200) {
                int fires = 0;
                // The count covers a 41-by-6-by-41 box around the floor, so fire anywhere along
                // the pass counts.
                for (BlockPos pos : BlockPos.betweenClosed(floor.offset(-20, -2, -20), floor.offset(20, 3, 20))) {
                    if (helper.getLevel().getBlockState(pos).getBlock() instanceof DragonfireBlock) {
                        fires++;
                    }
                }
                CybeRo.LOGGER.info("strafe test: the husk burnt at tick {}, {} dragonfire, fastest {} blocks a tick",
                        helper.getTick(), fires, String.format("%.2f", peak[0]));
                helper.assertTrue(fires > 0, "the strafe left no fire on the ground");
                husk.discard();
                dragon.discard();
                release(helper, floor);
                helper.succeed();
            }
        });
        helper.runAfterDelay(890, () -> helper.assertTrue(false,
                "the strafe never burnt the husk: " + dragon.describeBrain() + " at " + dragon.position()));
    }

    /**
     * A crowd: five villagers in a line 48 blocks deep; the strafe at the first burns at least
     * four of them.
     */
    @GameTest(template = "empty_test", timeoutTicks = 1000)
    public static void fireRunSweepsACrowd(GameTestHelper helper) {
        BlockPos floor = field(helper, 23);
        Vec3 spot = Vec3.atBottomCenterOf(floor);
        FireDragonEntity dragon = dragon(helper, spot.add(-40, 22, 0), true);
        List<Villager> defenders = new ArrayList<>();
        // Each pair gives an x and z offset. The five villagers stand 12 blocks apart along +z,
        // from 0 to 48 deep, and weave up to 3 blocks to either side.
        double[][] crowd = {{0, 0}, {3, 12}, {-3, 24}, {2, 36}, {-2, 48}};
        for (double[] off : crowd) {
            defenders.add(dummy(helper, EntityType.VILLAGER, spot.add(off[0], 0, off[1]), 200));
        }
        // This keeps the last brain description mentioning a crowd run, for the log and the
        // failure message. It stays "no crowd run" if none appeared.
        String[] crowdRun = {"no crowd run"};
        helper.runAfterDelay(5, () -> {
            dragon.forceTarget(defenders.get(0), false);
            helper.assertTrue(dragon.forcePlan("strafe"), "the strafe didn't start");
        });
        helper.onEachTick(() -> {
            String describe = dragon.describeBrain();
            if (describe.contains("crowd run")) {
                crowdRun[0] = describe;
            }
            // A villager counts as burnt once it has lost any health; each starts at 200 and has
            // no AI.
            int burnt = (int) defenders.stream().filter(v -> v.getHealth() < 200).count();
            // Four of the five pass, even though only the first was the target; the dragon has to
            // reach others along the line.
            if (burnt >= 4) {
                CybeRo.LOGGER.info("crowd test: {} of 5 burnt at tick {} ({})",
                        burnt, helper.getTick(), crowdRun[0]);
                defenders.forEach(Entity::discard);
                dragon.discard();
                release(helper, floor);
                helper.succeed();
            }
        });
        helper.runAfterDelay(990, () -> helper.assertTrue(false,
                "the fire run burnt only " + defenders.stream().filter(v -> v.getHealth() < 200).count()
                        + " of the 5 villagers: " + crowdRun[0] + "; now "
                        + dragon.describeBrain() + " at " + dragon.position()));
    }

    /**
     * The carry: a knight snatched in a dive faces the way the dragon faces, and the dragon turns
     * smoothly while it holds it.
     */
    @GameTest(template = "empty_test", timeoutTicks = 700)
    public static void carriedKnightHangsStill(GameTestHelper helper) {
        BlockPos floor = field(helper, 22);
        Vec3 spot = Vec3.atBottomCenterOf(floor);
        ServerLevel level = helper.getLevel();
        FireDragonEntity dragon = dragon(helper, spot.add(-30, 24, 0), true);
        // The knight is made directly rather than through dummy, so it keeps its AI and default
        // health, with only persistence added.
        KnightEntity knight = ModEntityTypes.KNIGHT.get().create(level);
        knight.moveTo(spot.x, spot.y, spot.z, 0, 0);
        knight.finalizeSpawn(level, level.getCurrentDifficultyAt(floor), MobSpawnType.COMMAND, null);
        knight.setPersistenceRequired();
        level.addFreshEntity(knight);
        Husk husk = dummy(helper, EntityType.HUSK, spot.add(14, 0, 8), 400);
        int[] riding = {0};
        // NaN marks that no yaw has been seen yet, so the first carried tick counts as a turn of
        // 0.
        float[] lastYaw = {Float.NaN};
        helper.runAfterDelay(5, () -> {
            dragon.forceTarget(knight, false);
            helper.assertTrue(dragon.forcePlan("dive"), "the dive didn't start");
        });
        // The turn and facing checks run on every tick the knight rides the dragon, and fail the
        // test at once if either breaks.
        helper.onEachTick(() -> {
            if (knight.getVehicle() == dragon) {
                riding[0]++;
                // While carrying, the dragon turns less than 12 degrees a tick, and the knight
                // faces exactly as it does.
                float turned = Float.isNaN(lastYaw[0]) ? 0
                        : Math.abs(Mth.wrapDegrees(dragon.getYRot() - lastYaw[0]));
                // The previous yaw is updated before the check, so the next tick compares against
                // this tick.
                lastYaw[0] = dragon.getYRot();
                // wrapDegrees folds the difference into the range -180 to 180. A move from 179 to
                // -179 degrees is then a 2-degree turn, not 358.
                helper.assertTrue(turned < 12, "the dragon swung round " + turned + " degrees in a tick carrying the knight");
                // Both the knight's head yaw and its body yaw must be within a degree of the
                // dragon's yaw.
                helper.assertTrue(Math.abs(Mth.wrapDegrees(knight.getYRot() - dragon.getYRot())) < 1
                                && Math.abs(Mth.wrapDegrees(knight.yBodyRot - dragon.getYRot())) < 1,
                        "the carried knight turned in its claws: " + knight.getYRot() + " / " + knight.yBodyRot
                                + ", the dragon " + dragon.getYRot());
            } else if (riding[0] >= 10) {
                // The test passes once the knight is no longer riding after at least 10 carried
                // ticks, so a brief grab does not count.
                knight.discard();
                husk.discard();
                dragon.discard();
                release(helper, floor);
                helper.succeed();
            }
        });
        helper.runAfterDelay(690, () -> helper.assertTrue(false,
                "the dragon never caught the knight: " + dragon.describeBrain() + " at " + dragon.position()));
    }

    /**
     * The stomp: a foe standing five blocks off is hurt by it.
     */
    @GameTest(template = "empty_test", timeoutTicks = 200)
    public static void stompHurtsWhatStandsNear(GameTestHelper helper) {
        BlockPos floor = field(helper, 9);
        Vec3 spot = Vec3.atBottomCenterOf(floor);
        FireDragonEntity dragon = dragon(helper, spot, false);
        // The husk stands 5 blocks along +z, the way a dragon spawned with yaw 0 faces.
        Husk husk = dummy(helper, EntityType.HUSK, spot.add(0, 0, 5), 200);
        helper.runAfterDelay(5, () -> {
            dragon.forceTarget(husk, false);
            helper.assertTrue(dragon.forcePlan("stomp_right"), "the stomp didn't start: " + dragon.describeBrain());
        });
        // The check comes 55 ticks after the stomp is forced; any lost health passes.
        helper.runAfterDelay(60, () -> {
            helper.assertTrue(husk.getHealth() < 200, "the stomp didn't hurt the husk: " + dragon.describeBrain());
            husk.discard();
            dragon.discard();
            release(helper, floor);
            helper.succeed();
        });
    }

    /**
     * The tail slam: it hits its target for more than 10 damage.
     */
    @GameTest(template = "empty_test", timeoutTicks = 200)
    public static void tailSlamHitsWhatIsBehind(GameTestHelper helper) {
        BlockPos floor = field(helper, 19);
        Vec3 spot = Vec3.atBottomCenterOf(floor);
        FireDragonEntity dragon = dragon(helper, spot, false);
        // The husk is 28 blocks along -z and 3 to the side. The dragon spawns with yaw 0, which
        // faces +z, so the target starts behind it.
        Husk husk = dummy(helper, EntityType.HUSK, spot.add(-3, 0, -28), 200);
        helper.runAfterDelay(5, () -> {
            dragon.forceTarget(husk, false);
            helper.assertTrue(dragon.forcePlan("tail_slam"), "the tail slam didn't start: " + dragon.describeBrain());
        });
        helper.runAfterDelay(60, () -> {
            // Health below 190 means more than 10 damage taken from the 200 the husk started with.
            helper.assertTrue(husk.getHealth() < 190, "the tail slam didn't hit the husk: "
                    + husk.getHealth() + " " + dragon.describeBrain());
            husk.discard();
            dragon.discard();
            release(helper, floor);
            helper.succeed();
        });
    }

    /**
     * Its dive: it catches its prey in the claws, and later lets go of it or kills it.
     */
    @GameTest(template = "empty_test", timeoutTicks = 700)
    public static void diveSnatchesAnAnimal(GameTestHelper helper) {
        BlockPos floor = field(helper, 3);
        Vec3 spot = Vec3.atBottomCenterOf(floor);
        // The dragon starts flying, 30 blocks west and 26 up, above the cow.
        FireDragonEntity dragon = dragon(helper, spot.add(-30, 26, 0), true);
        Cow cow = dummy(helper, EntityType.COW, spot, 10);
        boolean[] held = {false};
        // No plan is forced here, unlike the carry test. Only the target is set, with true as the
        // second argument, which no other test uses.
        helper.runAfterDelay(5, () -> dragon.forceTarget(cow, true));
        // The flag latches on the first tick the cow rides the dragon.
        helper.onEachTick(() -> {
            if (cow.getVehicle() == dragon) {
                held[0] = true;
            }
            // After a catch, the test passes when the cow dies or is no longer riding anything.
            if (held[0] && (!cow.isAlive() || cow.getVehicle() == null)) {
                dragon.discard();
                cow.discard();
                release(helper, floor);
                helper.succeed();
            }
        });
        helper.runAfterDelay(690, () -> helper.assertTrue(held[0],
                "the dragon never caught the cow: " + dragon.describeBrain() + " at " + dragon.position()
                        + ", the cow at " + cow.position()));
    }

    /**
     * The raid: roofs round the bell burn or a sheep is taken.
     */
    @GameTest(template = "empty_test", timeoutTicks = 1500)
    public static void raidBurnsTheVillage(GameTestHelper helper) {
        BlockPos floor = field(helper, 5);
        ServerLevel level = helper.getLevel();
        // A bell and six plank huts round it, their roofs tracked.
        level.setBlockAndUpdate(floor, Blocks.BELL.defaultBlockState());
        List<BlockPos> roofs = new ArrayList<>();
        // There are six huts, each centered at its offset from the bell, so every hut is 5 by 5
        // and lies 10 to 16 blocks from the bell.
        for (int[] off : new int[][]{{12, 0}, {-12, 4}, {0, 14}, {4, -13}, {-10, -10}, {14, 12}}) {
            BlockPos corner = floor.offset(off[0] - 2, 0, off[1] - 2);
            for (BlockPos pos : BlockPos.betweenClosed(corner, corner.offset(4, 4, 4))) {
                // Only the four walls and the roof layer are planks. The inside stays as it was,
                // and the hut has no floor.
                boolean shell = pos.getX() == corner.getX() || pos.getX() == corner.getX() + 4
                        || pos.getZ() == corner.getZ() || pos.getZ() == corner.getZ() + 4
                        || pos.getY() == corner.getY() + 4;
                if (shell) {
                    level.setBlockAndUpdate(pos, Blocks.OAK_PLANKS.defaultBlockState());
                    // Only roof-layer blocks are tracked, 25 per hut and 150 in all.
                    if (pos.getY() == corner.getY() + 4) {
                        roofs.add(pos.immutable());
                    }
                }
            }
        }
        // Four sheep with 8 health stand in a row from 6 to 12 blocks east and 4 blocks north of
        // the bell. That is clear of the hut at (12, 0), whose walls span z -2 to 2.
        List<Mob> sheep = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            sheep.add(dummy(helper, EntityType.SHEEP, Vec3.atBottomCenterOf(floor).add(6 + i * 2, 0, -4), 8));
        }
        Vec3 spot = Vec3.atBottomCenterOf(floor);
        // The dragon starts flying 70 blocks west and 30 up, and it must cross that distance on
        // its own after the raid starts.
        FireDragonEntity dragon = dragon(helper, spot.add(-70, 30, 0), true);
        helper.runAfterDelay(5, () -> dragon.startRaid(spot));
        helper.onEachTick(() -> {
            // A roof block counts as burnt when it is no longer planks or has fire on top of it.
            long burnt = roofs.stream().filter(pos -> !level.getBlockState(pos).is(Blocks.OAK_PLANKS)
                    || level.getBlockState(pos.above()).getBlock() instanceof BaseFireBlock).count();
            // A sheep counts as taken when it is dead or riding the dragon.
            long taken = sheep.stream().filter(mob -> !mob.isAlive() || mob.getVehicle() == dragon).count();
            // Either three burnt roof blocks or one taken sheep pass the test.
            if (burnt >= 3 || taken >= 1) {
                CybeRo.LOGGER.info("raid test: {} roof blocks burning or gone, {} sheep taken", burnt, taken);
                dragon.discard();
                sheep.forEach(Entity::discard);
                release(helper, floor);
                helper.succeed();
            }
        });
        helper.runAfterDelay(1490, () -> helper.assertTrue(false,
                "nothing burned and nothing was taken: " + dragon.describeBrain() + " at " + dragon.position()));
    }

    /**
     * The keep gets built with its gold, diamonds and loot chests, its dragon comes to its hoard
     * and perches high above it, and stays when the player nearby turns spectator.
     */
    @GameTest(template = "empty_test", timeoutTicks = 400)
    public static void keepIsBuiltAndItsDragonComes(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        Structure keep = level.registryAccess().registryOrThrow(Registries.STRUCTURE)
                .get(CybeRo.id("dragon_keep"));
        // The assertion throws when the structure is missing, so the code below never sees a null.
        helper.assertTrue(keep != null, "the structure sundered_realms:dragon_keep isn't registered");

        // Up to 24 tries at chunks far out, moving with the clock, until one generates.
        ChunkGenerator generator = level.getChunkSource().getGenerator();
        int cell = (int) (System.currentTimeMillis() / 1000L % 2000L);
        StructureStart start = null;
        // The loop stops at the first valid start. With all 24 attempts used, start holds the last
        // invalid one and the assertion below fails.
        for (int attempt = 0; attempt < 24 && (start == null || !start.isValid()); attempt++) {
            // Each attempt changes both the seed and the chunk, and every biome is accepted. With
            // clock cell 10, the third attempt (attempt 2) tries chunk (4000 + 80 + 74, 9000 + 58)
            // = (4154, 9058) with seed + 2.
            start = keep.generate(
                    level.registryAccess(), generator, generator.getBiomeSource(), level.getChunkSource().randomState(),
                    level.getStructureManager(), level.getSeed() + attempt,
                    new ChunkPos(4_000 + cell * 8 + attempt * 37, 9_000 + attempt * 29), 0, level, biome -> true);
        }
        helper.assertTrue(start.isValid(), "no keep generated");
        BoundingBox box = start.getBoundingBox();

        // Force the chunks round the keep, register it in them and place it chunk by chunk.
        ChunkPos placed = start.getChunkPos();
        List<ChunkPos> pinned = new ArrayList<>();
        // Every chunk the keep's box touches is forced, plus a ring of one chunk around it.
        for (int cx = (box.minX() >> 4) - 1; cx <= (box.maxX() >> 4) + 1; cx++) {
            for (int cz = (box.minZ() >> 4) - 1; cz <= (box.maxZ() >> 4) + 1; cz++) {
                pinned.add(new ChunkPos(cx, cz));
                level.setChunkForced(cx, cz, true);
            }
        }
        // Only the start's own chunk gets the structure start. Every chunk gets a reference to it,
        // so the level's structure lookups find the keep from any of them.
        for (ChunkPos chunk : pinned) {
            if (chunk.equals(placed)) {
                level.getChunk(chunk.x, chunk.z).setStartForStructure(keep, start);
            }
            level.getChunk(chunk.x, chunk.z).addReferenceForStructure(keep, placed.toLong());
            // Each call places only what falls inside this chunk's full-height column, so the keep
            // is built one chunk at a time.
            start.placeInChunk(level, level.structureManager(), generator, level.getRandom(),
                    new BoundingBox(chunk.getMinBlockX(), level.getMinBuildHeight(), chunk.getMinBlockZ(),
                            chunk.getMaxBlockX(), level.getMaxBuildHeight(), chunk.getMaxBlockZ()), chunk);
        }

        int goldBlocks = 0;
        int lootChests = 0;
        int diamonds = 0;
        // The whole box is scanned once. The else-if order puts gold and raw gold first, then
        // diamond blocks, and only then reads the block entity for a chest with a loot table.
        for (BlockPos pos : BlockPos.betweenClosed(box.minX(), box.minY(), box.minZ(), box.maxX(), box.maxY(), box.maxZ())) {
            BlockState state = level.getBlockState(pos);
            if (state.is(Blocks.GOLD_BLOCK) || state.is(Blocks.RAW_GOLD_BLOCK)) {
                goldBlocks++;
            } else if (state.is(Blocks.DIAMOND_BLOCK)) {
                diamonds++;
            } else if (level.getBlockEntity(pos) instanceof ChestBlockEntity chest
                    && chest.getLootTable() != null) {
                lootChests++;
            }
        }
        // The hoard position comes from the first piece of the start.
        BlockPos hoard = DragonLairs.hoardOf(start.getPieces().get(0));
        CybeRo.LOGGER.info("KEEP BUILT at {}: {} gold blocks, {} diamond blocks, {} treasure chests, hoard {}",
                box.getCenter(), goldBlocks, diamonds, lootChests, hoard);
        // Gold must lie between 80 and 135 blocks. Chests and diamonds each accept one of two
        // exact counts.
        helper.assertTrue(goldBlocks >= 80 && goldBlocks <= 135, goldBlocks + " gold blocks");
        helper.assertTrue(lootChests == 23 || lootChests == 37, lootChests + " chests with loot");
        helper.assertTrue(diamonds == 4 || diamonds == 16, diamonds + " diamond blocks");
        // The hoard's top must rest on something, not float over air.
        BlockState below = level.getBlockState(hoard.below());
        helper.assertTrue(!below.isAir(), "nothing under the hoard's top: " + below);

        // A player near the keep; after a while its dragon should be at its hoard.
        ServerPlayer observer = helper.makeMockServerPlayerInLevel();
        // The mock player is put 70 blocks east and 3 up from the hoard. Nothing in this test
        // spawns a dragon, so the keep's dragon has to appear on its own.
        observer.teleportTo(level, hoard.getX() + 70.5, hoard.getY() + 3, hoard.getZ() + 0.5, 0, 0);
        helper.runAfterDelay(120, () -> {
            // Only dragons within 120 blocks of the hoard whose lair is this hoard are counted.
            List<FireDragonEntity> summoned = level.getEntitiesOfClass(FireDragonEntity.class,
                    new AABB(hoard).inflate(120),
                    d -> hoard.equals(d.getLair()));
            int count = summoned.size();
            BlockPos perch = count == 1 ? summoned.get(0).perch() : null;
            CybeRo.LOGGER.info("keep test: the perch at {}, {} above the hoard", perch, perch == null ? "-" : perch.getY() - hoard.getY());
            // On failure, the dragons, the player and the forced chunks are cleaned up before
            // asserting. The first assertion reports a wrong count; the second fires when there is
            // exactly one dragon but its perch is missing or less than 60 above the hoard.
            if (count != 1 || perch == null || perch.getY() - hoard.getY() < 60) {
                summoned.forEach(Entity::discard);
                level.getServer().getPlayerList().remove(observer);
                pinned.forEach(chunk -> level.setChunkForced(chunk.x, chunk.z, false));
                helper.assertTrue(count == 1, count + " dragons at the keep");
                helper.assertTrue(false, "its perch isn't the tower's top: " + perch);
            }
            // The dragon must stay when its player turns spectator.
            observer.setGameMode(GameType.SPECTATOR);
            // If the checks passed, there is exactly one dragon, so index 0 is safe to read.
            FireDragonEntity dragon = summoned.get(0);
            // After 80 spectator ticks, the dragon must not have been removed. The cleanup runs
            // before the assertion, so it happens either way.
            helper.runAfterDelay(80, () -> {
                boolean alive = !dragon.isRemoved();
                dragon.discard();
                level.getServer().getPlayerList().remove(observer);
                pinned.forEach(chunk -> level.setChunkForced(chunk.x, chunk.z, false));
                helper.assertTrue(alive, "the keep's dragon vanished when its player turned spectator");
                helper.succeed();
            });
        });
    }

    /**
     * The keep's placement rule: no keep generates within 31 blocks of a village, and some near
     * one are refused.
     */
    @GameTest(template = "empty_test", timeoutTicks = 100)
    public static void keepStaysAwayFromVillages(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        ChunkGenerator generator = level.getChunkSource().getGenerator();
        Structure keep = level.registryAccess().registryOrThrow(Registries.STRUCTURE).get(CybeRo.id("dragon_keep"));
        Structure village = level.registryAccess().registryOrThrow(Registries.STRUCTURE).get(BuiltinStructures.VILLAGE_PLAINS);
        StructureSet villages = level.registryAccess().registryOrThrow(Registries.STRUCTURE_SET).get(BuiltinStructureSets.VILLAGES);
        helper.assertTrue(keep != null && village != null && villages != null, "missing structures");

        // A plains village at a chunk of the villages' own grid, far out and moving with the clock.
        RandomSpreadStructurePlacement grid = (RandomSpreadStructurePlacement) villages.placement();
        // The clock moves the test region so repeated runs don't hit the same village site.
        int region = (int) (System.currentTimeMillis() / 1000L % 2000L);
        // The coordinates passed are whole multiples of the grid spacing, so this picks the one
        // candidate chunk of grid cell (6000 + region * 3, 12000). With region 5, that is grid
        // cell (6015, 12000).
        ChunkPos anchor = grid.getPotentialStructureChunk(
                level.getSeed(), (6000 + region * 3) * grid.spacing(), 12000 * grid.spacing());
        // The village is generated with its own set's seed and every biome accepted, so the site
        // should hold it.
        StructureStart settlement = village.generate(
                level.registryAccess(), generator, generator.getBiomeSource(), level.getChunkSource().randomState(),
                level.getStructureManager(), level.getSeed(), anchor, 0, level, biome -> true);
        helper.assertTrue(settlement.isValid(), "no village generated at " + anchor);
        // The village's extent is the union of all its pieces' boxes; orElseThrow only fails on a
        // start with no pieces.
        BoundingBox villageBox = BoundingBox.encapsulatingBoxes(
                settlement.getPieces().stream().map(StructurePiece::getBoundingBox).toList()).orElseThrow();

        // Keeps tried at chunks round the village.
        int kept = 0;
        int refused = 0;
        // There are ten trial chunks. The offset (0, 0) is the village's own chunk, and the
        // farthest is 16 chunks away on both axes.
        for (int[] off : new int[][]{{0, 0}, {3, 0}, {-3, 2}, {0, -4}, {6, 6}, {-8, 0}, {0, 9}, {12, -3}, {-14, 6}, {16, 16}}) {
            StructureStart site = keep.generate(
                    level.registryAccess(), generator, generator.getBiomeSource(), level.getChunkSource().randomState(),
                    level.getStructureManager(), level.getSeed(),
                    new ChunkPos(anchor.x + off[0], anchor.z + off[1]), 0, level, biome -> true);
            // A keep that does not generate counts as refused. No placement check is made for it.
            if (!site.isValid()) {
                refused++;
                continue;
            }
            kept++;
            BoundingBox wall = site.getPieces().get(0).getBoundingBox();
            // The clearance is 31 blocks on every side, so the keep's first piece may not overlap
            // the village box grown by 31 in x and z.
            int gap = 31;
            // The overlap test uses only x and z, so height plays no part.
            helper.assertTrue(!wall.intersects(villageBox.minX() - gap, villageBox.minZ() - gap,
                            villageBox.maxX() + gap, villageBox.maxZ() + gap),
                    "a keep " + off[0] + ", " + off[1] + " chunks from a village stands too close: keep " + wall
                            + ", village " + villageBox);
            // A keep placed on the village's own chunk fails even if its box were somehow clear.
            helper.assertTrue(off[0] != 0 || off[1] != 0, "a keep was placed right on a village");
        }
        CybeRo.LOGGER.info("village test: village {} at {}, keeps round it: {} placed clear of it, {} refused",
                villageBox, anchor, kept, refused);
        // At least one of the ten sites must be refused, so the rule is shown to act.
        helper.assertTrue(refused > 0, "no keep was refused round a village");
        helper.succeed();
    }

    /**
     * The treasury: its chests carry loot and its seals stand; a blast doesn't break into it,
     * and once its dragon dies the seals go and it is no longer sealed.
     */
    @GameTest(template = "empty_test", timeoutTicks = 300)
    public static void treasuryOpensWhenItsDragonDies(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        BlockPos floor = field(helper, 14);
        // Only the stone keep template's treasury, with a margin of 8, is placed.
        BlockPos corner = floor.offset(-105, 4, -50);
        // The template comes from the structure manager; orElse(null) turns a missing template
        // into the assertion failure below.
        StructureTemplate template =
                level.getStructureManager().get(CybeRo.id("dragon_keep/stone")).orElse(null);
        helper.assertTrue(template != null, "no template dragon_keep/stone");
        // The placement box is the treasury grown by 8 blocks on every side, so only that part of
        // the template is placed.
        BoundingBox only = BoundingBox.fromCorners(corner.offset(DragonKeepStructure.TREASURY_MIN),
                corner.offset(DragonKeepStructure.TREASURY_MAX)).inflatedBy(8);
        // The corner is both the position and the pivot, and flag 2 sends changes to clients
        // without neighbour updates.
        template.placeInWorld(level, corner, corner,
                new StructurePlaceSettings().setBoundingBox(only),
                level.getRandom(), 2);
        // The hoard and treasury are offsets from the corner taken from the keep's constants, the
        // same ones used to cut the placement box.
        BlockPos hoard = corner.offset(DragonKeepStructure.HOARD);
        BoundingBox treasury = BoundingBox.fromCorners(corner.offset(DragonKeepStructure.TREASURY_MIN),
                corner.offset(DragonKeepStructure.TREASURY_MAX));
        DragonLairs lairs = DragonLairs.get(level);
        // The lair is registered with its treasury before the counts, so the seal checks below use
        // this lair.
        lairs.add(hoard, treasury);
        int loaded = 0;
        int paving = 0;
        // Chests are only counted when they have a loot table. Diamond blocks are counted only
        // when the spot is not such a chest.
        for (BlockPos pos : BlockPos.betweenClosed(treasury.minX(), treasury.minY(), treasury.minZ(), treasury.maxX(), treasury.maxY(), treasury.maxZ())) {
            if (level.getBlockEntity(pos) instanceof ChestBlockEntity c && c.getLootTable() != null) {
                loaded++;
            } else if (level.getBlockState(pos).is(Blocks.DIAMOND_BLOCK)) {
                paving++;
            }
        }
        // The expected counts are exact: 10 chests, 12 diamond blocks and 42 seals.
        int sealed = seals(level, treasury);
        CybeRo.LOGGER.info("treasury test: {} chests, {} diamond blocks, {} seals", loaded, paving, sealed);
        helper.assertTrue(loaded == 10, loaded + " chests in the treasury");
        helper.assertTrue(paving == 12, paving + " diamond blocks in the treasury");
        helper.assertTrue(sealed == 42, sealed + " seals");

        // A TNT-strength blast against the treasury wall must not break in.
        BlockPos breach = corner.offset(114, 4, 50);
        // The breach is at the corner plus (114, 4, 50), which is the floor plus (9, 8, 0). The
        // blast goes off two blocks east of the breach block's center.
        level.explode(null, breach.getX() + 2.5, breach.getY() + 0.5, breach.getZ() + 0.5, 4.0F,
                Level.ExplosionInteraction.TNT);
        // Both the breach block and the one north of it must still be solid after the blast.
        helper.assertTrue(!level.getBlockState(breach).isAir() && !level.getBlockState(breach.north()).isAir(),
                "a blast broke into the sealed treasury");
        // The block west of the breach must read as sealed.
        helper.assertTrue(lairs.isSealed(breach.west()), "the treasury isn't sealed");

        // After the dragon's death is reported, the seals are polled each tick until all are gone.
        // The treasury must then no longer read as sealed, and the lair is removed.
        lairs.dragonDied(hoard);
        helper.onEachTick(() -> {
            if (seals(level, treasury) == 0) {
                helper.assertTrue(!lairs.isSealed(breach.west()), "still sealed with its dragon dead");
                lairs.remove(hoard);
                release(helper, floor);
                helper.succeed();
            }
        });
        // The failure path also removes the lair, so no registration outlives a failed run.
        helper.runAfterDelay(290, () -> {
            lairs.remove(hoard);
            helper.assertTrue(false, seals(level, treasury) + " seals still stand with its dragon dead");
        });
    }

    private static int seals(ServerLevel level, BoundingBox box) {
        int count = 0;
        // The scan reaches one block past the box in x and z but keeps its height. For a
        // 10-by-5-by-10 treasury, it reads 12 by 5 by 12.
        for (BlockPos pos : BlockPos.betweenClosed(box.minX() - 1, box.minY(), box.minZ() - 1,
                box.maxX() + 1, box.maxY(), box.maxZ() + 1)) {
            if (level.getBlockState(pos).is(ModBlocks.DRAGON_SEAL.get())) {
                count++;
            }
        }
        return count;
    }

    /**
     * Fighting back: an iron golem that hurts the dragon gets hurt in turn.
     */
    @GameTest(template = "empty_test", timeoutTicks = 600)
    public static void dragonFightsBackWhatHurtsIt(GameTestHelper helper) {
        BlockPos floor = field(helper, 15);
        Vec3 spot = Vec3.atBottomCenterOf(floor);
        FireDragonEntity dragon = dragon(helper, spot, false);
        // The golem stands 9 blocks along +z with 400 health and no AI, so it cannot strike first
        // or strike back.
        IronGolem golem = dummy(helper, EntityType.IRON_GOLEM, spot.add(0, 0, 9), 400);
        // At tick 10, the dragon takes 6 damage from a mob-attack source naming the golem, so the
        // golem is the one that hurt it.
        helper.runAfterDelay(10, () -> dragon.hurt(
                helper.getLevel().damageSources().mobAttack(golem), 6));
        // Any lost health on the golem passes; the log records the dragon's state at that tick.
        helper.onEachTick(() -> {
            if (golem.getHealth() < 400) {
                CybeRo.LOGGER.info("fight-back test: the golem hurt at tick {}: {}",
                        helper.getTick(), dragon.describeBrain());
                golem.discard();
                dragon.discard();
                release(helper, floor);
                helper.succeed();
            }
        });
        helper.runAfterDelay(590, () -> helper.assertTrue(false,
                "it never hit the golem: " + dragon.describeBrain()));
    }

    /**
     * The civilization rule: the dragon goes for a villager it sees, unprovoked, and never for
     * the zombie standing nearer.
     */
    @GameTest(template = "empty_test", timeoutTicks = 600)
    public static void dragonAttacksAVillagerOnSight(GameTestHelper helper) {
        BlockPos floor = field(helper, 17);
        Vec3 spot = Vec3.atBottomCenterOf(floor);
        FireDragonEntity dragon = dragon(helper, spot, false);
        // The villager stands 14 blocks along +z, and the zombie only 8 along +x, so the zombie is
        // nearer.
        Villager villager = dummy(helper, EntityType.VILLAGER, spot.add(0, 0, 14), 400);
        Zombie outsider = dummy(helper, EntityType.ZOMBIE, spot.add(8, 0, 0), 400);
        // No target is forced. The zombie check runs on every tick, so targeting it at any moment
        // fails the test, even after the villager has been hit.
        helper.onEachTick(() -> {
            helper.assertFalse(dragon.getTarget() == outsider,
                    "it went for the zombie: " + dragon.describeBrain());
            if (villager.getHealth() < 400) {
                CybeRo.LOGGER.info("civilization test: the villager hurt at tick {}: {}",
                        helper.getTick(), dragon.describeBrain());
                villager.discard();
                outsider.discard();
                dragon.discard();
                release(helper, floor);
                helper.succeed();
            }
        });
        helper.runAfterDelay(590, () -> helper.assertTrue(false,
                "it never hurt the villager: " + dragon.describeBrain()));
    }

    /**
     * The boundary of the civilization rule: a pillager may take the dragon as its target, a
     * zombie may not.
     */
    @GameTest(template = "empty_test", timeoutTicks = 100)
    public static void civilizationFightsBackOthersDont(GameTestHelper helper) {
        BlockPos floor = field(helper, 18);
        Vec3 spot = Vec3.atBottomCenterOf(floor);
        FireDragonEntity dragon = dragon(helper, spot, false);
        // Both mobs get 40 health and no AI, and both stand 12 blocks from the dragon.
        Pillager pillager = dummy(helper, EntityType.PILLAGER, spot.add(0, 0, 12), 40);
        Zombie zombie = dummy(helper, EntityType.ZOMBIE, spot.add(12, 0, 0), 40);
        // Both set their target to the dragon on the same tick. The assertions read the targets
        // back right away, showing whether each assignment held.
        helper.runAfterDelay(2, () -> {
            pillager.setTarget(dragon);
            zombie.setTarget(dragon);
            helper.assertTrue(pillager.getTarget() == dragon, "the pillager couldn't fight the dragon");
            // The zombie's target must read null straight after being set to the dragon.
            helper.assertTrue(zombie.getTarget() == null, "the zombie took the dragon as its target");
            helper.assertTrue(FireDragonEntity.isCivilization(pillager) && !FireDragonEntity.isCivilization(zombie),
                    "civilization wrong");
            pillager.discard();
            zombie.discard();
            dragon.discard();
            release(helper, floor);
            helper.succeed();
        });
    }

    /**
     * The firestorm: once started, its gusts burn a husk standing at its center.
     */
    @GameTest(template = "empty_test", timeoutTicks = 300)
    public static void firestormGustBurns(GameTestHelper helper) {
        BlockPos floor = field(helper, 21);
        ServerLevel level = helper.getLevel();
        Vec3 heart = Vec3.atBottomCenterOf(floor);
        // The start call returns whether a storm began, and the test fails at once if it did not.
        helper.assertTrue(FirestormEntity.start(level, heart), "no firestorm began");

        // The husk is placed at the storm's center only after the start succeeds, with 400 health
        // so that a gust leaves it alive to read.
        Husk husk = dummy(helper, EntityType.HUSK, heart, 400);
        helper.onEachTick(() -> {
            if (husk.getHealth() < 400) {
                CybeRo.LOGGER.info("firestorm test: the gust burnt the husk at tick {}", helper.getTick());
                // Firestorm entities within 8 blocks of the floor are discarded so the storm does
                // not outlive the test.
                level.getEntitiesOfClass(FirestormEntity.class, new AABB(floor).inflate(8))
                        .forEach(Entity::discard);
                husk.discard();
                release(helper, floor);
                helper.succeed();
            }
        });
        helper.runAfterDelay(290, () -> helper.assertTrue(false, "no gust burnt the husk"));
    }

    /**
     * Ashen leaves: a single one four blocks up falls and turns to ash on the ground.
     */
    @GameTest(template = "empty_test", timeoutTicks = 400)
    public static void ashenLeavesDropAndTurnToAsh(GameTestHelper helper) {
        BlockPos floor = field(helper, 20);
        ServerLevel level = helper.getLevel();

        // The leaf sits four blocks above the floor, with air between.
        BlockPos canopy = floor.above(4);
        level.setBlockAndUpdate(canopy, ModBlocks.ASHEN_LEAVES.get().defaultBlockState());

        helper.onEachTick(() -> {
            // Both must hold on the same tick: the leaf's spot is air and ash lies at floor level.
            if (level.getBlockState(canopy).isAir() && level.getBlockState(floor).is(ModBlocks.ASH.get())) {
                CybeRo.LOGGER.info("ashen leaves test: fallen and turned to ash by tick {}", helper.getTick());
                // The ash is cleared before release so the lane starts clear next time.
                level.setBlockAndUpdate(floor, Blocks.AIR.defaultBlockState());

                release(helper, floor);
                helper.succeed();
            }
        });
        helper.runAfterDelay(390, () -> helper.assertTrue(false,
                "the leaf didn't fall into ash: " + level.getBlockState(canopy) + " / " + level.getBlockState(floor)));
    }

    /**
     * Landing: told to land by its target, it comes down and hurts it on the ground.
     */
    @GameTest(template = "empty_test", timeoutTicks = 900)
    public static void landsAndFightsOnTheGround(GameTestHelper helper) {
        BlockPos floor = field(helper, 4);
        Vec3 spot = Vec3.atBottomCenterOf(floor);
        FireDragonEntity dragon = dragon(helper, spot.add(-30, 20, 0), true);
        Husk husk = dummy(helper, EntityType.HUSK, spot, 400);
        // The flag latches the first tick the dragon is in GROUND mode, so it only has to have
        // landed once.
        boolean[] landed = {false};
        helper.runAfterDelay(5, () -> {
            dragon.forceTarget(husk, false);
            // The plan is forced without checking the result, unlike most tests here.
            dragon.forcePlan("land");
        });
        helper.onEachTick(() -> {
            if (dragon.getMode() == FireDragonEntity.Mode.GROUND) {
                landed[0] = true;
            }
            // The test passes on any tick after landing when the husk has lost any of its 400
            // health.
            if (landed[0] && husk.getHealth() < 400) {
                husk.discard();
                dragon.discard();
                release(helper, floor);
                helper.succeed();
            }
        });
        helper.runAfterDelay(890, () -> helper.assertTrue(false,
                "landed " + landed[0] + ", husk " + husk.getHealth() + ": " + dragon.describeBrain()));
    }

    /** A bell with beds round it: the first eight on a ring of 10, any more on a ring of 14. */
    private static void hamlet(ServerLevel level, BlockPos bell, int beds) {
        level.setBlockAndUpdate(bell, Blocks.BELL.defaultBlockState());
        for (int i = 0; i < beds; i++) {
            // Each bed is 45 degrees from the next. Beds from the ninth on are turned a further
            // 0.3 radians, so they do not line up with the inner ring.
            double angle = i * Math.PI * 2 / 8 + (i >= 8 ? 0.3 : 0);
            double reach = i >= 8 ? 14 : 10;
            // The offsets are rounded to whole blocks. Bed 1 lands at (7, 0, 7); bed 8, at 0.3
            // radians on the 14 ring, lands at (13, 0, 4); bed 9 at (7, 0, 12).
            BlockPos spot = bell.offset((int) Math.round(Math.cos(angle) * reach), 0,
                    (int) Math.round(Math.sin(angle) * reach));
            // Only the head half of each bed is placed, as one block. Calling this again with more
            // beds rewrites the first ones in place and adds the rest.
            level.setBlockAndUpdate(spot, Blocks.RED_BED.defaultBlockState()
                    .setValue(BedBlock.PART, BedPart.HEAD));
        }
    }

    /**
     * A big village attacked: the attack starts once, its villagers hear the bell and hide, one
     * dragon from the lair comes and fights there, and a later call finds the lair resting.
     */
    @GameTest(template = "empty_test", timeoutTicks = 700)
    public static void dragonAttacksABigVillage(GameTestHelper helper) {
        BlockPos floor = field(helper, 24);
        ServerLevel level = helper.getLevel();
        // Eight beds round the bell.
        hamlet(level, floor, 8);
        // Three villagers near the bell.
        List<Villager> villagers = new ArrayList<>();
        // The three villagers are made directly, not through dummy, so they keep their AI and can
        // react to the bell.
        for (int i = 0; i < 3; i++) {
            Villager villager = EntityType.VILLAGER.create(level);
            villager.moveTo(floor.getX() + 3.5 + i * 2, floor.getY(), floor.getZ() - 3.5, 0, 0);
            villager.setPersistenceRequired();
            level.addFreshEntity(villager);
            villagers.add(villager);
        }
        // A lair 500 blocks east, with no treasury.
        BlockPos hoard = floor.offset(500, 0, 0);
        DragonLairs lairs = DragonLairs.get(level);
        // The lair is 500 blocks east and has no treasury. The search later only reaches 200
        // blocks from the village, so a dragon found there has come from the lair.
        lairs.add(hoard, null);
        // A player by the bell.
        ServerPlayer player = helper.makeMockServerPlayerInLevel();
        // The player stands 4.5 blocks east of the bell.
        player.teleportTo(level, floor.getX() + 4.5, floor.getY(), floor.getZ() + 0.5, 0, 0);

        // The summoned list is filled later and shared with done, so one cleanup covers both the
        // failure path and the final check.
        List<FireDragonEntity> summoned = new ArrayList<>();
        // The cleanup discards the dragons and villagers, removes the lair, drops the player and
        // unforces the lane's chunks.
        Runnable done = () -> {
            summoned.forEach(Entity::discard);
            villagers.forEach(Entity::discard);
            lairs.remove(hoard);
            level.getServer().getPlayerList().remove(player);
            release(helper, floor);
        };
        helper.runAfterDelay(5, () -> {
            boolean big = DragonAttacks.isBig(level, floor);
            // The first attack must start, and a second on the same tick must be refused as
            // already under attack.
            DragonLairs.Outcome called = lairs.attack(level, floor, false);
            // A second attack while this one stands is refused.
            DragonLairs.Outcome again = lairs.attack(level, floor, false);
            // All three villagers must already have a heard-bell time in their brain on the same
            // tick the attack started.
            long hidden = villagers.stream()
                    .filter(v -> v.getBrain().hasMemoryValue(MemoryModuleType.HEARD_BELL_TIME))
                    .count();
            // On any mismatch, cleanup runs first, because fail throws and ends the callback.
            if (!big || called != DragonLairs.Outcome.STARTED || again != DragonLairs.Outcome.UNDER_ATTACK
                    || hidden < 3) {
                done.run();
                helper.fail("big " + big + ", attack " + called + ", a second one " + again
                        + ", " + hidden + " of 3 hiding");
            }
        });
        // Later: exactly one dragon from the lair, fighting, and the lair now resting.
        helper.runAfterDelay(465, () -> {
            // This runs 460 ticks after the attack started, and finds dragons within 200 blocks of
            // the village whose lair is this hoard.
            summoned.addAll(level.getEntitiesOfClass(FireDragonEntity.class,
                    new AABB(floor).inflate(200),
                    d -> hoard.equals(d.getLair())));
            // Passing needs exactly one dragon that is fighting someone.
            boolean raiding = summoned.size() == 1 && summoned.get(0).isFightingAnyone();
            String brain = summoned.isEmpty() ? "-" : summoned.get(0).describeBrain() + " at " + summoned.get(0).position();
            // A third call after the raid must find the lair resting.
            DragonLairs.Outcome aftermath = lairs.attack(level, floor, false);
            // Cleanup runs before the assertions, so a failure leaves nothing behind.
            done.run();
            helper.assertTrue(summoned.size() == 1, summoned.size() + " dragons came");
            helper.assertTrue(raiding, "the dragon doesn't raid the village: " + brain);
            helper.assertTrue(aftermath == DragonLairs.Outcome.RESTING, "attacked again: " + aftermath);
            helper.succeed();
        });
    }

    /** The size rule with its lower edge: a hamlet of three beds is left alone. */
    @GameTest(template = "empty_test", timeoutTicks = 60)
    public static void onlyBigVillagesAreAttacked(GameTestHelper helper) {
        BlockPos floor = field(helper, 25);
        ServerLevel level = helper.getLevel();
        // Three beds on the 10-block ring.
        hamlet(level, floor, 3);
        // At tick 3 the hamlet must not count as big, and asking for an attack must return SMALL.
        helper.runAfterDelay(3, () -> {
            boolean big = DragonAttacks.isBig(level, floor);
            DragonLairs.Outcome called = DragonLairs.get(level).attack(level, floor, false);
            // Grown to ten beds, it counts as big.
            hamlet(level, floor, 10);
            // Three ticks after growing to ten beds, the same position must count as big.
            helper.runAfterDelay(3, () -> {
                boolean big10 = DragonAttacks.isBig(level, floor);
                // The chunks are released before the assertions, so a failure leaves them unforced
                // too.
                release(helper, floor);
                helper.assertTrue(!big && called == DragonLairs.Outcome.SMALL, "the hamlet: " + called);
                helper.assertTrue(big10, "10 beds don't make a big village");
                helper.succeed();
            });
        });
    }

    private static GuardEntity guardAt(ServerLevel level, BlockPos at, GuardEntity.Kind kind) {
        GuardEntity guard = ModEntityTypes.GUARD.get().create(level);
        guard.moveTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, 0, 0);
        guard.finalizeSpawn(level, level.getCurrentDifficultyAt(at), MobSpawnType.COMMAND, null);
        // The kind is applied after finalizeSpawn.
        guard.equip(kind);
        // The guard's home is the block it stands on.
        guard.setHome(at);
        guard.setPersistenceRequired();
        level.addFreshEntity(guard);
        return guard;
    }

    /**
     * Guards and a dragon in the air: a crossbow guard shoots one hanging ten blocks up, while a
     * sword guard doesn't go for it up there.
     */
    @GameTest(template = "empty_test", timeoutTicks = 400)
    public static void crossbowGuardShootsADragon(GameTestHelper helper) {
        BlockPos floor = field(helper, 26);
        ServerLevel level = helper.getLevel();
        GuardEntity bowman = guardAt(level, floor, GuardEntity.Kind.CROSSBOW);
        // A swordsman beside it must not target the dragon while it is high up.
        GuardEntity sworder = guardAt(level, floor.offset(-3, 0, 0), GuardEntity.Kind.SWORD);
        // The dragon is 18 blocks east and 10 up from the bowman, which is 11 up from the
        // swordsman's floor level and above the six-block line checked below.
        FireDragonEntity dragon = dragon(helper, Vec3.atBottomCenterOf(floor).add(18, 10, 0), true);
        // Without AI it hangs where it was put.
        dragon.setNoAi(true);
        // This cleanup is shared by the failure, success and timeout paths.
        Runnable done = () -> {
            dragon.discard(); bowman.discard(); sworder.discard(); release(helper, floor);
        };
        helper.onEachTick(() -> {
            // The swordsman rule only applies while the dragon is at least 6 blocks above it.
            // Targeting the dragon when it is lower is not a failure.
            if (dragon.getY() - sworder.getY() >= 6 && sworder.getTarget() == dragon) {
                done.run();
                helper.fail("the swordsman went for the dragon up in the air");
            }
            // Any loss of health passes. The source of the damage is not checked.
            if (dragon.getHealth() < dragon.getMaxHealth()) {
                done.run();
                helper.succeed();
            }
        });
        // At tick 390 the test fails and reports the bowman's current target.
        helper.runAfterDelay(390, () -> {
            LivingEntity who = bowman.getTarget();
            done.run();
            helper.fail("the dragon was never hit; the archer's target: " + who);
        });
    }
}
